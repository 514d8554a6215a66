/*
 * Advances the engine's display-mode preference one step per key, whatever the key, through STD,
 * FIX, SCI and ENG, then back to STD.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.calc.DisplayMode;

class DisplayModeCycleAction implements KeyListener {

	DisplayModeCycleAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// A mode not listed here matches no case and stays unchanged.
		switch (engine.preferences.getDisplayMode()) {
		case STD:
			engine.preferences.setDisplayMode(DisplayMode.FIX);
			break;
		case FIX:
			engine.preferences.setDisplayMode(DisplayMode.SCI);
			break;
		case SCI:
			engine.preferences.setDisplayMode(DisplayMode.ENG);
			break;
		case ENG:
			engine.preferences.setDisplayMode(DisplayMode.STD);
			break;
		}
	}

	private final CalculatorEngine engine;
}
