/*
 * Robolectric tests that drive the settings and customization preference screens as a user would
 * and then check the calculator that reads them. openSettings() and back() share the calc and
 * request fields and must be called in that order: the calculator starts the settings screen for a
 * result and is paused, and back() hands the result to it and resumes it, so the new settings
 * apply on return. tap() clicks a preference row by key, choose() stands in for a list dialog's
 * choice, and okLatest() presses OK on the newest alert dialog and returns whatever dialog is
 * newest afterwards, which lets a test follow a chain of dialogs.
 */
package uk.co.mironia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mironia.calculator.Keypads.press;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import uk.co.cylavik.calc.IntegerConvMode;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.Key;
import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.RealCalc.R;

/** The settings and customization screens, driven as a user would and read back in the calculator. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings() and used by back(), so each test opens one settings screen at a time.
     */
    private ActivityController<Calculator> calc;
    private ShadowActivity.IntentForResult request;

    /** Menu → Settings, after closing the first run's About: the calculator starts the screen for a result and pauses. */
    private MyPreferences openSettings() {
        calc = Robolectric.buildActivity(Calculator.class).setup();
        // A first run shows About at startup; it is closed first so the menu click and later
        // getLatestDialog calls are not confused by it.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(calc.get()).clickMenuItem(0);
        // Captures the intent the calculator started for a result; the settings activity is built
        // from it so its extras reach that screen.
        request = shadowOf(calc.get()).getNextStartedActivityForResult();
        // Pausing the calculator matches what happens when another activity is opened on top of
        // it.
        calc.pause();
        return Robolectric.buildActivity(MyPreferences.class, request.intent).setup().get();
    }

    /** Back: the screen finishes and the framework hands its result to the calculator before it resumes. */
    private Calculator back(MyPreferences prefs) {
        prefs.finish();
        // The result is delivered before resume, the order the framework uses, so the calculator's
        // result handling runs before it resumes; RESULT_CANCELED is what the Back button
        // produces.
        shadowOf(calc.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        calc.resume();
        ShadowLooper.idleMainLooper();
        return calc.get();
    }

    /** A tap on the preference's row in the screen's list. */
    private static void tap(PreferenceActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are compared by identity with findPreference, because the adapter also holds
            // category rows; a key not shown at the top level ends in fail().
            if (rows.getItem(i) == screen.findPreference(key)) {
                // Null parent and view are enough for PreferenceScreen to open or toggle the
                // preference at position i.
                root.onItemClick(null, null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row for " + key);
    }

    /** What the list dialog does when a row is picked: it asks the change listener, then stores. */
    private static void choose(ListPreference list, String value) {
        Preference.OnPreferenceChangeListener listener = list.getOnPreferenceChangeListener();
        // The listener may refuse the value by returning false, and then the stored value stays
        // unchanged; with no listener the value is always stored.
        if (listener == null || listener.onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    private static AlertDialog okLatest() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // May return the same dialog when pressing OK opens nothing new, so callers check its
        // title, message or visibility.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // These dialogs show their message in a custom view that is a single TextView.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    @Test
    public void rpnChosenInSettingsGivesRpnKeypadAndStackRows() {
        MyPreferences prefs = openSettings();
        // The default of true means the test fails if the extra "P" is absent, not only when it is
        // true.
        assertFalse(request.intent.getBooleanExtra("P", true));
        choose((ListPreference) prefs.findPreference("calcType"), "RPN");
        choose((ListPreference) prefs.findPreference("rpnView"), "3");
        String plusOnly = prefs.getString(R.string.realcalc_plus_only);
        // Each preference marked Plus-only must be disabled and show the shared Plus-only summary
        // string.
        for (String key : new String[] {"rpnStyle", "widgetCalcType", "forceOrientation", "swapFrnDms",
                "customizationScreen", "swapKeypadsLandscape"}) {
            assertFalse(key, prefs.findPreference(key).isEnabled());
            assertEquals(key, plusOnly, prefs.findPreference(key).getSummary());
        }
        Calculator a = back(prefs);
        // An ENTER key on either keypad shows the calculator switched to RPN.
        assertNotNull(a.keypad1.findButton(Key.ENTER) != null ? a.keypad1.findButton(Key.ENTER) : a.keypad2.findButton(Key.ENTER));
        assertEquals(3, a.display.getDisplayRows());
    }

    @Test
    public void displayFormatDialogChangesTheDisplay() {
        MyPreferences prefs = openSettings();
        tap(prefs, "displayFormat");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The 12-digit choice is disabled in this dialog.
        assertFalse(dialog.findViewById(R.id.digits_12).isEnabled());
        dialog.findViewById(R.id.style_std).performClick();
        dialog.findViewById(R.id.dp_comma).performClick();
        dialog.findViewById(R.id.dg_space).performClick();
        okLatest();
        Calculator a = back(prefs);
        press(a, Key.KP1, Key.KP2, Key.KP3, Key.KP4, Key.PNT, Key.KP5, Key.EQU);
        // Standard style with a comma decimal point and space grouping turns 1234.5 into "1
        // 234,5"; trim removes padding in the display line.
        assertEquals("1 234,5", a.display.getLineText(0).trim());
    }

    @Test
    public void feedbackDialogStoresWhatTheKeypadUsesAndTestPlaysIt() {
        MyPreferences prefs = openSettings();
        tap(prefs, "buttonFeedback");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The shadow vibrator records the length of the last vibration, so 0 below means nothing
        // has vibrated yet.
        Vibrator vibrator = (Vibrator) prefs.getSystemService(Context.VIBRATOR_SERVICE);
        dialog.findViewById(R.id.sound_long_click).performClick();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        ((SeekBar) dialog.findViewById(R.id.vibrate_length)).setProgress(8);
        dialog.findViewById(R.id.sound_enabled).performClick();
        dialog.findViewById(R.id.test).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A touch down on the test button plays the feedback now set, and the bar at progress 8
        // gives a 40 ms vibration.
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        okLatest();
        // OK stores the vibration length under "button-feedback" in the "settings" file, which the
        // keypads read on return.
        assertEquals(40, prefs.getSharedPreferences("settings", 0).getInt("button-feedback", 0));
        Calculator a = back(prefs);
        assertEquals(40, a.keypad1.getButtonFeedback().vibrateMillis);
        // Both keypads are checked so feedback from one stored setting reaches keypad1 and keypad2
        // alike.
        assertEquals(2, a.keypad2.getButtonFeedback().soundMode);
        assertFalse(a.keypad1.getButtonFeedback().longClickFeedback);
    }

    @Test
    public void switchesTakeEffectOnReturn() {
        MyPreferences prefs = openSettings();
        // Each tap flips a switch from its default; turning statePersist off is what makes the
        // restarted activity below start empty.
        for (String key : new String[] {"keepScreenOn", "longClick", "swapPercent", "statePersist", "radixModesEnabled"}) {
            tap(prefs, key);
        }
        choose((ListPreference) prefs.findPreference("integerConvMode"), "RND");
        Calculator a = back(prefs);
        assertTrue(a.display.getKeepScreenOn());
        assertFalse(a.keypad1.isLongClickEnabled());
        assertTrue(a.keypad2.isSwapPercent());
        assertTrue(a.calcEngine.getModeManager().isRadixModesEnabled());
        assertEquals(IntegerConvMode.RND, a.calcEngine.getModeManager().getIntegerConvMode());
        press(a, Key.KP7, Key.EQU);
        // Destroying the calculator and building a new one shows "0." rather than the 7 entered,
        // since persistence is now off.
        calc.pause().stop().destroy();
        assertEquals("0.", Robolectric.buildActivity(Calculator.class).setup().get().display.getLineText(0).trim());
    }

    @Test
    public void customDataHelpExportImportReset() throws Exception {
        // The exported and imported files live in external storage, which has to be reported as
        // mounted for these actions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CustomizationPreferences screen = Robolectric.buildActivity(CustomizationPreferences.class).setup().get();
        tap(screen, "customDataHelp");
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) help.findViewById(R.id.contents)).getText().toString()
                .startsWith(screen.getResources().obtainTypedArray(R.array.customization).getString(0)));
        ((ViewGroup) help.findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertFalse(help.isShowing());
        // Reset starts disabled because no custom data file has been imported yet.
        assertFalse(screen.findPreference("customDataReset").isEnabled());

        tap(screen, "customDataExport");
        okLatest();
        // Export asks for the write permission only after its confirmation is accepted.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A cancelled request comes back with no results and counts as denied.
        screen.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(screen.getString(R.string.custom_export_denied), message((AlertDialog) ShadowDialog.getLatestDialog()));
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        File exported = new File(Environment.getExternalStorageDirectory(), "realcalc/data.xml");
        assertEquals(TextFileReader.readRawResource(screen, R.raw.data), TextFileReader.readFile(exported));

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(screen, "customDataImport");
        assertEquals(screen.getString(R.string.custom_import_ok), message(okLatest()));
        assertTrue(screen.findPreference("customDataReset").isEnabled());
        CalcEngine engine = new CalcEngine(false);
        // Parsing the imported private copy with a new engine and finding no error proves the copy
        // is well-formed custom data.
        engine.loadCustomConversions(screen.openFileInput("data.xml"));
        assertNull(engine.getCustomData().getError());

        // Overwrites the export with XML that does not close its tags, so the next import fails.
        Files.write(exported.toPath(), "<realcalc><conversions><oops></realcalc>".getBytes(StandardCharsets.UTF_8));
        tap(screen, "customDataImport");
        AlertDialog failed = okLatest();
        assertEquals(screen.getString(R.string.custom_import_failed), shadowOf(failed).getTitle().toString());
        // The failure dialog stays on screen after OK on the confirmation.
        assertTrue(failed.isShowing());

        tap(screen, "customDataReset");
        okLatest();
        // Reset deletes the private data.xml and disables itself again.
        assertFalse(screen.getFileStreamPath("data.xml").exists());
        assertFalse(screen.findPreference("customDataReset").isEnabled());
    }

    @Test
    public void importKeepsCharactersSplitAcrossReadBlocks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CustomizationPreferences screen = Robolectric.buildActivity(CustomizationPreferences.class).setup().get();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<realcalc><!--";
        StringBuilder text = new StringBuilder(head);
        // Every character before this point is ASCII, so padding to 1023 characters puts the two
        // UTF-8 bytes of the character appended next at byte offsets 1023 and 1024, across a
        // 1024-byte boundary.
        while (text.length() < 1023) {
            text.append(' ');
        }
        text.append("\u00b0--></realcalc>");
        File file = new File(Environment.getExternalStorageDirectory(), "realcalc/data.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        tap(screen, "customDataImport");
        okLatest();
        // The private copy, decoded as UTF-8, must match the source exactly; a reader that decoded
        // each 1024-byte block on its own would break the split character.
        assertEquals(text.toString(), new String(Files.readAllBytes(screen.getFileStreamPath("data.xml").toPath()), StandardCharsets.UTF_8));
    }
}
