package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class DrgcKeyAction implements KeyListener {
	DrgcKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		if (key == Key.DRGC) {
			// Called for its side effect; the return value is ignored.
			engine.isEditable();
		}
		CalcValue cr = engine.getResult();
		CalcValue cc = engine.cycleAngleMode(cr);
		if (key == Key.DRGC) {
			// Only an immutable result is replaced by the conversion.
			if (!cr.isError()) {
				engine.enterValue(cc, false);
			}
		}
	}

	private final CalculatorEngine engine;
}
