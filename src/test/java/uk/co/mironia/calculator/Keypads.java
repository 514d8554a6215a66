/*
 * Test helpers that find the on-screen button for a Key by checking keypad1 and then keypad2, and
 * click buttons in order, running the main looper after each click so posted work completes.
 */
package uk.co.mironia.calculator;

import org.robolectric.shadows.ShadowLooper;

import uk.co.cylavik.engine.Key;
import uk.co.mironia.calculator.keypad.CalcButton;

/** Test helper: a key's on-screen button, on whichever keypad holds it, and taps on those buttons. */
public final class Keypads {

	private Keypads() {
	}

	/** Null when neither keypad shows the key. */
	public static CalcButton button(CalculatorActivity activity, Key key) {
		CalcButton button = activity.keypad1.findButton(key);
		return button != null ? button : activity.keypad2.findButton(key);
	}

	public static void press(CalculatorActivity activity, Key... keys) {
		for (Key key : keys) {
			// A key found on neither keypad gives null here, and the click then throws
			// NullPointerException.
			button(activity, key).performClick();
			ShadowLooper.idleMainLooper();
		}
	}
}
