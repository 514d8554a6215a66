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
			engine.commitEntry();
		}
		CalcValue value = engine.getResult();
		CalcValue converted = engine.cycleAngleMode(value);
		if (key == Key.DRGC) {
			// Only a result that is not an error is replaced by the conversion.
			if (!value.isError()) {
				engine.enterValue(converted, false);
			}
		}
	}

	private final CalculatorEngine engine;
}
