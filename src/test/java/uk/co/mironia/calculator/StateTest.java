/*
 * Robolectric tests of what the calculator keeps and restores: entry, memory and history across a
 * restart, the engine across recreation, old settings moved into the "settings" file, hardware
 * keyboard input, key feedback and the RPN display's row count. launch() builds an activity and
 * closes the startup dialog if one is showing, so later getLatestDialog calls see only dialogs the
 * test opens. Preferences are committed before start() whenever a test needs the new activity to
 * read them as it is created.
 */
package uk.co.mironia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mironia.calculator.Keypads.button;
import static uk.co.mironia.calculator.Keypads.press;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.engine.Key;
import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.calculator.dialog.ListDialog;

/** State across restarts and rotation, settings migration, hardware keys, key feedback, RPN rows. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {

    /**
     * Reads or writes a named preferences file of the test application, in private mode.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the activity and closes the startup dialog (About on a first run), as a user would. */
    private static ActivityController<Calculator> launch() {
        ActivityController<Calculator> c = Robolectric.buildActivity(Calculator.class).setup();
        // A null latest dialog means nothing was shown at startup, which is the case once About
        // has been seen.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static CalculatorActivity start() {
        return launch().get();
    }

    private static String shown(CalculatorActivity a) {
        // Trimmed because the display line may be padded.
        return a.display.getLineText(0).trim();
    }

    @Test
    public void workSurvivesRestartUnlessPersistenceIsOff() {
        ActivityController<Calculator> first = launch();
        CalculatorActivity a = first.get();
        // 4 x 5 = 20 is stored in memory with MS, then 12 + 3 is left pending when the activity is
        // destroyed.
        press(a, Key.KP4, Key.MUL, Key.KP5, Key.EQU, Key.MS, Key.KP1, Key.KP2, Key.ADD, Key.KP3);
        first.pause().stop().destroy();

        CalculatorActivity b = start();
        assertEquals("3", shown(b));
        press(b, Key.EQU);
        // The pending 12 + was restored along with the entry 3, so EQU gives 15.
        assertEquals("15.", shown(b));
        press(b, Key.MR);
        assertEquals("20.", shown(b));
        press(b, Key.SHIFT, Key.EQU);
        ListDialog history = (ListDialog) ShadowDialog.getLatestDialog();
        // Two results, 20 and 15, are in history after the restart.
        assertEquals(2, history.getAdapter().getCount());

        prefs("settings").edit().putBoolean("statePersist", false).commit();
        // With persistence off, a new activity starts from "0." instead of the saved work.
        assertEquals("0.", shown(start()));
    }

    @Test
    public void rotationKeepsTheDisplayAndTheEngine() {
        ActivityController<Calculator> c = launch();
        press(c.get(), Key.KP1, Key.KP2, Key.ADD, Key.KP3);
        Object engine = c.get().getEngine();
        CalculatorActivity old = c.get();
        c.recreate();
        assertEquals("3", shown(c.get()));
        // recreate() keeps the same engine instance, so the pending 12 + survives and EQU still
        // gives 15.
        assertSame(engine, c.get().getEngine());
        List<?> listeners = ReflectionHelpers.getField(c.get().getEngine().getModeManager(), "listeners");
        // The mode manager's private listeners list must no longer hold the destroyed activity.
        assertFalse(listeners.contains(old));
        press(c.get(), Key.EQU);
        assertEquals("15.", shown(c.get()));
    }

    @Test
    public void oldSettingsAreMigrated() {
        // Keys from the default preferences file with lastVersionCode 0 are moved by the next
        // start into "settings": RPN mode, a format giving "1.234,5" and a vibration length of 30
        // ms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rpnMode", true).putString("numberFormat", ",.").putInt("feedbackLength", 30)
                .putInt("lastVersionCode", 0).putString("custom-data", "<realcalc/>").commit();
        // data.xml can't be written, so the custom data stays in the settings.
        RuntimeEnvironment.getApplication().getFileStreamPath("data.xml").mkdirs();
        CalculatorActivity a = start();
        assertEquals("<realcalc/>", prefs("settings").getString("custom-data", null));
        assertEquals(CalcType.RPN, a.getEngine().getMode());
        press(a, Key.KP1, Key.KP2, Key.KP3, Key.KP4, Key.PNT, Key.KP5);
        assertEquals("1.234,5", shown(a));
        touch(button(a, Key.KP1), MotionEvent.ACTION_DOWN, 0);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * Sends a down and an up with the same meta state, then runs the looper so the key's effect is
     * on the display.
     */
    private static void key(CalculatorActivity a, int code, int meta) {
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hardwareKeysCalculateAndHelpKeyShowsLabels() {
        CalculatorActivity a = start();
        key(a, KeyEvent.KEYCODE_2, 0);
        key(a, KeyEvent.KEYCODE_PLUS, 0);
        key(a, KeyEvent.KEYCODE_3, 0);
        // The Enter key acts as equals in this algebraic mode, so 2 + 3 shows 5.
        key(a, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("5.", shown(a));
        // Shift with slash shows the keyboard labels on the buttons, so KP2 carries "2"; a second
        // press removes them and the field is null again.
        key(a, KeyEvent.KEYCODE_SLASH, KeyEvent.META_SHIFT_ON);
        assertEquals("2", ReflectionHelpers.getField(button(a, Key.KP2), "label"));
        key(a, KeyEvent.KEYCODE_SLASH, KeyEvent.META_SHIFT_ON);
        assertNull(ReflectionHelpers.getField(button(a, Key.KP2), "label"));
    }

    @Test
    public void keyPressGivesTheSetFeedback() {
        // Both feedback values are written before start so the new keypads read them.
        prefs("settings").edit().putInt("button-feedback", 45).putInt("button-feedback:sound", 1).commit();
        CalculatorActivity a = start();
        touch(button(a, Key.KP7), MotionEvent.ACTION_DOWN, 0);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(45, shadowOf(vibrator).getMilliseconds());
        // With the stored sound setting of 1, shouldPlaySound returns false when passed false.
        assertFalse(a.keypad1.getButtonFeedback().shouldPlaySound(a, false));
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x stays at 10 and only y varies, and the event's down time and event time are both now.
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void draggingTheRpnDisplayChangesAndSavesItsRows() {
        prefs("settings").edit().putString("calcType", "RPN").commit();
        CalculatorActivity a = start();
        // The RPN display starts with 2 rows.
        assertEquals(2, a.display.getDisplayRows());
        touch(a.display, MotionEvent.ACTION_DOWN, 10);
        touch(a.display, MotionEvent.ACTION_MOVE, 400);
        touch(a.display, MotionEvent.ACTION_MOVE, 800);
        // A drag from y 10 down to 800 grows the display to 4 rows, and the new count is saved as
        // the string "4" under rpnView.
        touch(a.display, MotionEvent.ACTION_UP, 800);
        assertEquals(4, a.display.getDisplayRows());
        assertEquals("4", prefs("settings").getString("rpnView", null));
    }
}
