package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class SignChangeAction implements KeyListener {
	SignChangeAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// Level 0 is rewritten only if the top value is immutable after any entry is committed.
		if (engine.isEditable()) {
			CalcValue ca = engine.getTopValue();
			engine.setMemoryItem(0, ca);
		}
	}

	private final CalculatorEngine engine;
}
