/*
 * Builds the settings screen from the preferences resource over the shared preferences named
 * "settings", then removes or disables entries according to the plus and full-screen flags. The
 * flags come from the launching intent or the saved state, and onSaveInstanceState writes them
 * back under the same keys. The calc-type list's change listener is also invoked once at creation
 * with the stored value. applyCalcType adds and removes the RPN-specific entries using preferences
 * held in fields, so those fields must be set in onCreate first.
 */
package uk.co.mironia.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.WindowManager;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.mironia.calculator.settings.PrefsSettings;
import uk.co.cylavik.calc.CalcType;

public class MyPreferences extends PreferenceActivity {
    private PreferenceCategory calcModeCategory;
    private ListPreference calcTypeList;
    private Preference rpnStylePref;
    private Preference rpnViewPref;
    private Preference rpnUndoPref;
    private Preference autoRepeatPref;
    private boolean plusMode = false;
    boolean fullScreen = false;
    /**
     * Held as a field so the same listener handles later changes and is also called directly in
     * onCreate.
     */
    private Preference.OnPreferenceChangeListener changeListener = new CalcModeChangeListener(this);
    private PrefsSettings settingsRepairer;

    /**
     * Loads the preferences from XML and adjusts them to the plus and
     * full-screen flags.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before addPreferencesFromResource so the inflated preferences use the
        // "settings" file, which is the same file cleared on failure below.
        getPreferenceManager().setSharedPreferencesName("settings");
        // The plus and full-screen flags come from the saved state if there is one,
        // otherwise from the launching intent.
        if (savedInstanceState != null) {
            // The second argument keeps the field's false default when a key is absent.
            plusMode = savedInstanceState.getBoolean("P", plusMode);
            fullScreen = savedInstanceState.getBoolean("full-screen", fullScreen);
        } else {
            Intent intent = getIntent();
            plusMode = intent.getBooleanExtra("P", plusMode);
            fullScreen = intent.getBooleanExtra("full-screen", fullScreen);
        }
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // If inflating throws, the stored settings are cleared and committed, and the
        // screen closes. The fields below then stay null, so nothing after this block may run.
        try {
            addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e) {
            DebugLog.warn(e, "Corrupt preferences");
            // Wraps the same "settings" file the preference manager uses, so the clear and commit
            // act on the values that failed to inflate.
            settingsRepairer = new PrefsSettings(getSharedPreferences("settings", MODE_PRIVATE));
            settingsRepairer.clear();
            settingsRepairer.commit();
            finish();
            return;
        }
        // Each key is expected in the resource, because a missing one gives null and a later call
        // on it throws.
        calcModeCategory = (PreferenceCategory) findPreference("calcmode");
        PreferenceCategory displayCategory = (PreferenceCategory) findPreference("display");
        calcTypeList = (ListPreference) findPreference("calcType");
        rpnStylePref = findPreference("rpnStyle");
        rpnViewPref = findPreference("rpnView");
        rpnUndoPref = findPreference("rpnUndoRestoreEntry");
        autoRepeatPref = findPreference("autoRepeatMode");

        calcTypeList.setOnPreferenceChangeListener(changeListener);

        // Fixup the calcType options depending on the current value
        final String calcTypeValue = calcTypeList.getValue();
        // Setting a listener does not fire it for the current value, so it is called by hand once.
        changeListener.onPreferenceChange(calcTypeList, calcTypeValue);
        // Show at most one of the two full-screen options
        Preference fullScreenPref = findPreference("fullScreenMode");
        Preference fullScreenPlusPref = findPreference("fullScreenModePlus");
        // The tablet UI takes precedence over plus mode, and both full-screen entries are removed
        // whatever plusMode holds.
        if (VersionCompat.isTabletUi()) {
            displayCategory.removePreference(fullScreenPref);
            displayCategory.removePreference(fullScreenPlusPref);
        } else if (plusMode) {
            // Remove the full screen option, leaving just the "plus" full-screen option
            displayCategory.removePreference(fullScreenPref);
        } else {
            // Remove the "plus" full screen option
            displayCategory.removePreference(fullScreenPlusPref);
        }
        // If we're not in plus mode, disable some of the options.
        ((DisplayFormatPreference) findPreference("displayFormat")).setFormatEnabled(plusMode);
        // Unlike the full-screen entries, these stay visible but are disabled.
        if (!plusMode) {
            disablePlusOnly("widgetCalcType");
            disablePlusOnly("forceOrientation");
            disablePlusOnly("swapFrnDms");
            disablePlusOnly("customizationScreen");
            disablePlusOnly("swapKeypadsLandscape");
        }
        // Only in plus mode does the customization entry get a click handler; otherwise the block
        // above leaves it disabled with no handler.
        if (plusMode) {
            Preference customizationPreference = findPreference("customizationScreen");
            customizationPreference.setOnPreferenceClickListener(new CustomizationClickListener(this));
        }
        // Only packages whose name ends in "Dev" keep the colour theme entry.
        if (!getPackageName().endsWith("Dev")) {
            Preference colorTheme = findPreference("colorTheme");
            displayCategory.removePreference(colorTheme);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as current while it is in the foreground, and onPause clears it, so
        // the two calls must stay paired.
        WindowTracker.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WindowTracker.setCurrentActivity(null);
    }

    /**
     * Keeps the plus and full-screen flags when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the flags are lost when the activity
        // is recreated.
        outState.putBoolean("P", plusMode);
        outState.putBoolean("full-screen", fullScreen);
    }

    /**
     * Greys out the entry and replaces its summary with the plus-only text.
     */
    private void disablePlusOnly(final String key) {
        final Preference preference = findPreference(key);
        preference.setEnabled(false);
        preference.setSummary(R.string.realcalc_plus_only);
        // A check box shows summaryOn or summaryOff in place of the plain summary when those are
        // set, so both are overwritten.
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference cb = (CheckBoxPreference) preference;
            cb.setSummaryOff(R.string.realcalc_plus_only);
            cb.setSummaryOn(R.string.realcalc_plus_only);
        }
    }

    /**
     * For RPN the RPN entries are shown and auto-repeat is hidden; every other type does the
     * reverse.
     */
    void applyCalcType(final CalcType type) {
        switch (type) {
            case RPN:
                calcModeCategory.removePreference(autoRepeatPref);
                calcModeCategory.addPreference(rpnStylePref);
                calcModeCategory.addPreference(rpnViewPref);
                calcModeCategory.addPreference(rpnUndoPref);
                // Nothing here re-enables the style entry, which holds because plusMode is set
                // only in onCreate.
                if (!plusMode) {
                    /*
                     * RPN style is a plus-only feature
                     */
                    rpnStylePref.setSummary(R.string.realcalc_plus_only);
                    rpnStylePref.setEnabled(false);
                }
                break;
            default:
                // Any type other than RPN takes this branch.
                calcModeCategory.addPreference(autoRepeatPref);
                calcModeCategory.removePreference(rpnStylePref);
                calcModeCategory.removePreference(rpnViewPref);
                calcModeCategory.removePreference(rpnUndoPref);
                break;
        }
    }
}
