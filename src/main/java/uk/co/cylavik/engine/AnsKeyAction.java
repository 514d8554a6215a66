package uk.co.cylavik.engine;

class AnsKeyAction implements KeyListener {
	AnsKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// Ignored without a display; forwards ANS whatever key arrived.
		if (engine.display != null) {
			engine.display.handleKey(Key.ANS);
		}
	}

	private final CalculatorEngine engine;
}
