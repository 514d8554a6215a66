/*
 * Key listener bound to one radix: pressing it commits any entry and switches the preferences to
 * that radix; when that radix is already set, it does nothing.
 */
package uk.co.cylavik.engine;

public class SetRadixAction implements KeyListener {

	public SetRadixAction(CalculatorEngine engine, int radix) {
		this.engine = engine;
		this.radix = radix;
	}

	@Override
	public void onKey(Key key) {
		// Only on a real change: the result of commitEntry is ignored before the radix is switched.
		if (engine.preferences.getRadix() != radix) {
			engine.commitEntry();
			engine.preferences.setRadix(radix);
		}
	}

	final CalculatorEngine engine;
	final int radix;
}
