/*
 * Checks the extras contract of CalculatorDialog and the widget hand-off of the main screen. start
 * makes any intent explicit for CalculatorDialog and runs it through setup. ok presses OK, idles
 * the looper so the delayed finish runs, checks RESULT_OK and that the activity is finishing, and
 * returns the result intent. Keys are sent with Keypads.press on the activity's own buttons.
 */
package uk.co.mironia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mironia.calculator.Keypads.press;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.cylavik.engine.Key;
import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.settings.BundleSettings;

/** Dialog mode started for a result, and the widget hand-off extras of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogModeTest {

	private static CalculatorDialog start(Intent intent) {
		// setClass overrides any component on the intent, so only the extras decide how the dialog
		// starts.
		intent.setClass(RuntimeEnvironment.getApplication(), CalculatorDialog.class);
		return Robolectric.buildActivity(CalculatorDialog.class, intent).setup().get();
	}

	private static Intent ok(CalculatorDialog dialog) {
		dialog.findViewById(R.id.ok).performClick();
		// Idling for a second runs work posted with a delay before the result code is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
		return shadowOf(dialog).getResultIntent();
	}

	@Test
	public void rpnDialogStartsWithXAndReturnsTheStack() {
		// X=2.5 seeds the RPN X register. Typing 4 lifts it, × gives 10, and the typed 3 sits over
		// Y=10. So X returns 3, the string forms XS and YS come back too, and no Z extra is
		// returned.
		CalculatorDialog dialog = start(new Intent().putExtra("X", 2.5).putExtra("MODE", "RPN"));
		assertEquals("2.5", dialog.display.getLineText(0));
		press(dialog, Key.KP4, Key.MUL, Key.KP3);
		Intent result = ok(dialog);
		assertEquals(3.0, result.getDoubleExtra("X", 0), 0);
		assertEquals("3", result.getStringExtra("XS"));
		assertEquals("10", result.getStringExtra("YS"));
		assertTrue(!result.hasExtra("Z"));
	}

	@Test
	public void standardDialogReturnsTheComputedX() {
		// XS passes the starting X as a string; 2.5 + 1 gives 3.5, which comes back both as the
		// double X and as the string XS.
		CalculatorDialog dialog = start(new Intent().putExtra("XS", "2.5").putExtra("MODE", "STD"));
		press(dialog, Key.ADD, Key.KP1, Key.EQU);
		Intent result = ok(dialog);
		assertEquals(3.5, result.getDoubleExtra("X", 0), 0);
		assertEquals("3.5", result.getStringExtra("XS"));
	}

	@Test
	public void modeExtrasAreShownAndCancelReturnsCanceled() {
		// RADIX 16 shows 255 as FF, fix:2 sets two places, and rad shows up in the status line.
		// NO-RESULT hides OK, so cancel is the only way out, and it gives RESULT_CANCELED.
		CalculatorDialog dialog = start(new Intent().putExtra("X", 255.0).putExtra("RADIX", 16)
				.putExtra("DISPLAY", "fix:2").putExtra("ANGLE", "rad").putExtra("NO-RESULT", true));
		assertEquals("FF.", dialog.display.getLineText(0));
		assertTrue(dialog.display.getStatusText(), dialog.display.getStatusText().contains("RAD HEX"));
		assertEquals(2, dialog.getEngine().getModeManager().getPlaces());
		assertEquals(View.GONE, dialog.findViewById(R.id.ok).getVisibility());
		dialog.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void widgetValueAndStateReachTheMainScreen() {
		ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class,
				new Intent(RuntimeEnvironment.getApplication(), Calculator.class).putExtra("widget-value", "42")).setup();
		Calculator calculator = controller.get();
		// A dialog is open when the main screen starts, and it is dismissed so the key presses
		// reach the calculator.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("42.", calculator.display.getLineText(0));
		press(calculator, Key.KP7, Key.ADD, Key.KP8);
		// Rotation keeps the work: the widget's value was applied once, at the start.
		controller.recreate();
		calculator = controller.get();
		// After recreate the open entry 8 is still there, and 42 is not applied again.
		assertEquals("8", calculator.display.getLineText(0));
		Bundle state = new Bundle();
		// The state is saved into a Bundle through BundleSettings before CLR. Sending it back as
		// widget-state with newIntent restores the pending 7 + 8, so EQU gives 15.
		calculator.getCalculatorState().saveState(new BundleSettings(state));
		press(calculator, Key.CLR);
		controller.newIntent(new Intent().putExtra("widget-state", state));
		press(calculator, Key.EQU);
		assertEquals("15.", calculator.display.getLineText(0));
	}
}
