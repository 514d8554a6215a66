package uk.co.cylavik.engine;

class AnsKeyAction implements KeyListener {
	AnsKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// Ignored without a key handler; forwards ANS whatever key arrived.
		if (engine.keyHandler != null) {
			engine.keyHandler.handleKey(Key.ANS);
		}
	}

	private final CalculatorEngine engine;
}
