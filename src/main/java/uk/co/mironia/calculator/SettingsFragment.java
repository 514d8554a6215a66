/*
 * Builds the settings screen from the settings XML resource and adapts it to two flags set before
 * creation. fullScreenMode chooses which of two display options is kept and whether the
 * custom-data preferences and several others are enabled. useTestData sends custom-data export and
 * import to a local file instead of the system document picker. Choosing a calculator type adds or
 * removes the RPN preferences in the calc mode category. Export, import and reset go through
 * CustomDataProvider callbacks, and their Alert dialogs share one fragment tag so that a result
 * dialog replaces the progress dialog.
 */
package uk.co.mironia.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import calc.CalcType;

import com.google.android.material.snackbar.Snackbar;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileNotFoundException;

import prefs.PreferenceStore;

import androidx.activity.result.ActivityResultLauncher;

import storage.LocalDocument;

import uk.co.mironia.calculator.HelpDialog;

import uk.co.mironia.calculator.dialog.Alert;
import uk.co.cylavik.calc.data.CustomDataProvider;

public class SettingsFragment extends PreferenceFragmentCompat implements Alert.OnAlertListener {


    /**
     * Bundle key under which fullScreenMode survives recreation of the fragment.
     */
    private static final String FULL_SCREEN_MODE_KEY = "e343aa762f98863ca28d04d21dc2b6ba";
    private static final String PREF_CUSTOM_DATA_HELP = "customDataHelp";
    private static final String PREF_CUSTOM_DATA_EXPORT = "customDataExport";
    private static final String PREF_CUSTOM_DATA_IMPORT = "customDataImport";
    private static final String PREF_CUSTOM_DATA_RESET = "customDataReset";

    /**
     * Suggested name handed to the picker as the title of the new export document.
     */
    private static final String EXPORT_FILE_NAME = "realcalc-data.xml";

    private CustomDataProvider customData;
    private boolean useTestData;
    /**
     * Set through setFullScreenMode or restored from saved state. When false, the custom-data
     * preferences are disabled and get no click listeners.
     */
    private boolean fullScreenMode;
    private Preference autoRepeatPref;
    private Preference rpnUndoPref;
    private Preference rpnViewPref;
    private Preference rpnStylePref;
    private PreferenceCategory calcModeCategory;
    /**
     * Progress or result dialog currently shown under the shared tag. Result dialogs replace it,
     * and it is looked up again by tag when the field is null.
     */
    private Alert alert;
    /**
     * Document chosen for the latest export, broadcast for media scanning once the export
     * finishes.
     */
    private Uri exportUri;
    /**
     * Result code passed to the export and import handlers in test-data mode. The default is
     * Activity.RESULT_OK, so the test path proceeds as if the document picker succeeded.
     */
    private int importExportResultCode = Activity.RESULT_OK;

    /**
     * Click handler for the export preference, returning true to mark the click handled. In test
     * mode the result is posted to a Handler, so it arrives later, as a picker result would, and
     * it carries the configurable importExportResultCode.
     */
    private boolean exportData(Preference preference) {
        if (useTestData) {
            // Test mode: export to a local file instead of the document picker
            new Handler().post(() -> {
                // Test export and test import both use test-data.xml, so a test export followed by
                // a test import reads back the same file.
                File outputFile = new File(C1().getFilesDir(), "test-data.xml");
                LocalDocument file = LocalDocument.fromFile(outputFile);
                onExportResult(importExportResultCode, new Intent().setData(file.getUri()));
            });
        } else {
            // The user picks where to create a new XML document; the result returns through
            // exportLauncher to onExportResult.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            intent.putExtra(Intent.EXTRA_TITLE, EXPORT_FILE_NAME);
            exportLauncher.launch(intent);
        }
        return true;
    }

    /**
     * Completion callback of customData.exportTo. It does nothing when A() returns null. Otherwise
     * it broadcasts exportUri for scanning and replaces the progress alert with an error alert if
     * e is non-null, or with a success alert if not.
     */
    private void onExportFinished(Exception e) {
        Context context = A();
        if (context == null) {
            return;
        }
        if (alert == null) {
            alert = (Alert) z().findFragmentByTag("f8c34b71266cd572c9e0daa815f8f054");
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(exportUri);
        A1().sendBroadcast(intent);

        if (e != null) {
            Alert.create(1)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_title)
                    .setMessage(e0(R.string.export_failed))
                    .replace(alert, this, "f8c34b71266cd572c9e0daa815f8f054");
        } else {
            Alert.create(1)
                    .setTitle(R.string.export_complete_title)
                    .setMessage(e0(R.string.export_complete))
                    .replace(alert, this, "f8c34b71266cd572c9e0daa815f8f054");
        }

    }

    /**
     * Shared by the picker result and the test path. A non-OK code or null data counts as a
     * cancellation and only shows a snackbar. Otherwise a progress alert opens and the export
     * starts with the URI and its grant flags.
     */
    private void onExportResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            alert = Alert.create(0)
                    .setTitle(R.string.export_title)
                    .setMessage(e0(R.string.exporting))
                    .setProgress()
                    .show(this, "f8c34b71266cd572c9e0daa815f8f054");
            exportUri = data.getData();
            // exportUri is stored first so onExportFinished can broadcast it.
            customData.exportTo(data.getData(), data.getFlags(),
                    e -> onExportFinished(e));
        } else {
            showSnackbar("Export cancelled");
        }
    }

    /**
     * Mirror of exportData for import, except the picker accepts any text MIME type, not only XML.
     */
    private boolean importData(Preference preference) {
        if (useTestData) {
            // Test mode: import from a local file instead of the document picker
            new Handler().post(() -> {
                File inputFile = new File(C1().getFilesDir(), "test-data.xml");
                LocalDocument file = LocalDocument.fromFile(inputFile);
                onImportResult(importExportResultCode, new Intent().setData(file.getUri()));
            });
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/*");
            importLauncher.launch(intent);
        }
        return true;
    }

    /**
     * The reset preference is refreshed before reporting, since a finished import may change
     * whether custom data exists. FileNotFoundException gets a fixed message, any other exception
     * shows its own message, and null means success.
     */
    private void onImportFinished(Exception e) {
        Context context = A();
        if (context == null) {
            return;
        }
        if (alert == null) {
            alert = (Alert) z().findFragmentByTag("f8c34b71266cd572c9e0daa815f8f054");
        }
        updateResetPreference();
        if (e instanceof FileNotFoundException) {
            Alert.create(1)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_title)
                    .setMessage(e0(R.string.import_file_not_found))
                    .replace(alert, this, "f8c34b71266cd572c9e0daa815f8f054");
        } else if (e != null) {
            Alert.create(1)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.import_failed_title)
                    .setMessage(e.getMessage())
                    .replace(alert, this, "f8c34b71266cd572c9e0daa815f8f054");
        } else {
            Alert.create(1)
                    .setTitle(R.string.import_title)
                    .setMessage(e0(R.string.import_complete))
                    .replace(alert, this, "f8c34b71266cd572c9e0daa815f8f054");
        }

    }

    private void onImportResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            alert = Alert.create(0)
                    .setTitle(R.string.import_title)
                    .setMessage(e0(R.string.importing))
                    .setProgress()
                    .show(this, "f8c34b71266cd572c9e0daa815f8f054");
            customData.importFrom(data.getData(), data.getFlags(),
                    e -> onImportFinished(e));
        } else {
            showSnackbar("Import cancelled");
        }
    }

    /**
     * Only asks for confirmation; the reset runs when onAlertResult later receives this dialog's
     * tag.
     */
    private boolean confirmReset(Preference preference) {
        Alert.create(2)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.reset_title)
                .setMessage(e0(R.string.reset_confirm))
                .show(this, "ef525a3a10c8a3b87630d08faae855e8");
        return true;
    }

    private void showSnackbar(String msg) {
        // In test mode a positive duration of 50 ms is used instead of the short preset.
        int duration = useTestData ? 50 : Snackbar.LENGTH_SHORT;
        Snackbar.make(D1(), msg, duration).show();
    }

    private void resetCustomData() {
        // The callback's argument is ignored; the reset preference is refreshed whatever the
        // outcome.
        customData.reset(e -> updateResetPreference());
    }

    /**
     * Lays out the calc mode category for the chosen type. A value that does not name a CalcType
     * constant leaves the layout unchanged, yet true is still returned, so the preference stores
     * it.
     */
    private final Preference.OnPreferenceChangeListener calcTypeListener = (preference, newValue) -> {
        if (newValue instanceof String) {
            try {
                CalcType newCalcType = CalcType.valueOf((String) newValue);
                applyCalcMode(newCalcType);
            } catch (IllegalArgumentException ignored) {
            }
        }

        return true;
    };
    /**
     * Registered as field initializers, during construction, because registerForActivityResult
     * must be called before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onExportResult(result.getResultCode(), result.getData()));
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onImportResult(result.getResultCode(), result.getData()));

    /**
     * Keys missing from the XML are skipped silently.
     */
    private void setClickListener(String key, Preference.OnPreferenceClickListener listener) {
        Preference p = findPreference(key);
        if (p != null) {
            p.setOnPreferenceClickListener(listener);
        }
    }

    /**
     * Reset is enabled only while the provider reports custom data. This runs after
     * initialization, after every import, and after a reset.
     */
    private void updateResetPreference() {
        Preference p = findPreference(PREF_CUSTOM_DATA_RESET);
        if (p != null) {
            p.setEnabled(customData.hasCustomData());
        }
    }

    /**
     * RPN shows the style, view and undo preferences and hides auto-repeat; any other type does
     * the reverse. The fields keep references to preferences while they are detached, so they can
     * be added back later. Outside full-screen mode the RPN style stays visible but disabled, with
     * a fixed summary.
     */
    private void applyCalcMode(CalcType calcType) {
        if (calcType == CalcType.RPN) {
            calcModeCategory.removePreference(autoRepeatPref);
            calcModeCategory.addPreference(rpnStylePref);
            calcModeCategory.addPreference(rpnViewPref);
            calcModeCategory.addPreference(rpnUndoPref);
            if (fullScreenMode) {
                rpnStylePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            } else {
                rpnStylePref.setSummaryProvider(null);
                rpnStylePref.setSummary(R.string.unavailable_summary);
                rpnStylePref.setEnabled(false);
            }
        } else {
            calcModeCategory.addPreference(autoRepeatPref);
            calcModeCategory.removePreference(rpnStylePref);
            calcModeCategory.removePreference(rpnViewPref);
            calcModeCategory.removePreference(rpnUndoPref);
        }
    }

    /**
     * The summary provider is cleared first because a preference with a provider rejects
     * setSummary. Checkboxes also get the same on and off text, so toggling cannot change the
     * summary.
     */
    private void disablePreference(String key) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(false);
            pref.setSummaryProvider(null);
            pref.setSummary(R.string.unavailable_summary);
            if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference cbPref = (CheckBoxPreference) pref;
                cbPref.setSummaryOn(R.string.unavailable_summary);
                cbPref.setSummaryOff(R.string.unavailable_summary);
            }
        }
    }

    private boolean showHelp(Preference preference) {
        HelpDialog help = new HelpDialog();
        help.g2(z(), "299596f3aeb60ffa8e4386501a3cf93b");
        return true;
    }

    public SettingsFragment() {
        super();
    }

    @Override
    public void F0() {
        super.F0();
    }

    /**
     * Read when export or import is clicked and when a snackbar is shown, so it affects only later
     * actions.
     */
    public void setUseTestData(boolean useTestData) {
        this.useTestData = useTestData;
    }

    @Override
    public void T0() {
        super.T0();
        // Starts provider initialization; its callback refreshes the reset preference only when
        // p0() returns true.
        customData.initialize(dataState -> {
            if (p0()) {
                updateResetPreference();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreatePreferences restores it after recreation.
        outState.putBoolean(FULL_SCREEN_MODE_KEY, fullScreenMode);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before the XML is loaded so the preferences bind to the "settings" file.
        getPreferenceManager().setSharedPreferencesName("settings");
        // A saved value overrides the one given through setFullScreenMode; the current field is
        // the fallback.
        if (savedInstanceState != null) {
            fullScreenMode
                    = savedInstanceState.getBoolean(FULL_SCREEN_MODE_KEY, fullScreenMode);
        }


        try {
            setPreferencesFromResource(R.xml.settings, rootKey);
        } catch (Exception e) {
            // Stored settings could not be loaded: clear them and close
            PreferenceStore prefs = new PreferenceStore(getPreferenceManager().getSharedPreferences());
            prefs.clear();
            prefs.commit();
            // Returning here leaves customData and the preference fields unset.
            A1().finish();
            return;
        }

        calcModeCategory = findPreference("calcmode");

        PreferenceCategory displayCategory = findPreference("display");

        ListPreference calcTypePref = findPreference("calcType");
        rpnStylePref = findPreference("rpnStyle");
        rpnViewPref = findPreference("rpnView");
        rpnUndoPref = findPreference("rpnUndoRestoreEntry");
        autoRepeatPref = findPreference("autoRepeatMode");

        if (calcTypePref != null) {
            calcTypePref.setOnPreferenceChangeListener(calcTypeListener);
            // Called once directly so the layout matches the stored type when the screen opens,
            // not only on later changes.
            calcTypeListener.onPreferenceChange(calcTypePref,
                    calcTypePref.getValue());
        }

        // Keeps exactly one of the two full-screen display options, depending on the mode.
        if (displayCategory != null) {
            if (fullScreenMode) {
                displayCategory.removePreferenceRecursively("fullScreenMode");
            } else {
                displayCategory.removePreferenceRecursively("fullScreenModePlus");
            }
        }

        DisplayPreference pref = findPreference("displayFormat");
        if (pref != null) {
            pref.onDialogClosed(fullScreenMode);
        }

        if (!fullScreenMode) {
            disablePreference("widgetCalcType");
            disablePreference("forceOrientation");
            disablePreference("swapFrnDms");
            disablePreference("swapKeypadsLandscape");
            disablePreference(PREF_CUSTOM_DATA_HELP);
            disablePreference(PREF_CUSTOM_DATA_EXPORT);
            disablePreference(PREF_CUSTOM_DATA_IMPORT);
            disablePreference(PREF_CUSTOM_DATA_RESET);
        }

        if (fullScreenMode) {
            setClickListener(PREF_CUSTOM_DATA_HELP, this::showHelp);
            setClickListener(PREF_CUSTOM_DATA_EXPORT, this::exportData);
            setClickListener(PREF_CUSTOM_DATA_IMPORT, this::importData);
            setClickListener(PREF_CUSTOM_DATA_RESET, this::confirmReset);
        }

        // Assigned last; the click handlers and the alert result use it only after this method has
        // run.
        customData = CustomDataProvider.getInstance(C1());
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // FeedbackPreference and DisplayPreference open their own dialogs with this fragment as
        // target, and DisplayDialog also receives the mode flag. Any other preference falls back
        // to the default dialog handling.
        if (preference instanceof FeedbackPreference) {
            FeedbackDialog dialog = FeedbackDialog.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.g2(O(), "c5ab851d16b7ec1b65fb8a5e7ca27e6c");
            return;
        } else if (preference instanceof DisplayPreference) {
            DisplayDialog dialog = DisplayDialog.newInstance(preference.getKey(), fullScreenMode);
            dialog.setTargetFragment(this, 0);
            dialog.g2(O(), "4c91f3545f8186b9bd44cea898452d6b");
            return;
        }

        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onAlertResult(String tag) {
        // Only the reset confirmation tag triggers an action; export and import result alerts use
        // a different tag and are ignored.
        if ("ef525a3a10c8a3b87630d08faae855e8".equals(tag)) {
            resetCustomData();
        }
    }

    @Override
    @Keep
    public void scrollToPreference(String key) {
        super.scrollToPreference(key);
    }

    /**
     * In test mode, any value other than RESULT_OK makes export and import report a cancellation.
     */
    @Keep
    public void setImportExportResultCode(int code) {
        importExportResultCode = code;
    }

    /**
     * Used by the next onCreatePreferences, unless a value saved in the instance state overrides
     * it.
     */
    public void setFullScreenMode(boolean fullScreenMode) {
        this.fullScreenMode = fullScreenMode;
    }

    @Override
    @Keep
    public void scrollToPreference(Preference preference) {
        super.scrollToPreference(preference);
    }
}
