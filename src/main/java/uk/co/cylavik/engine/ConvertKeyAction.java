package uk.co.cylavik.engine;

class ConvertKeyAction implements KeyListener {
	ConvertKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// The key is passed through applyConstant first, and the key it returns is the one
		// pressed.
		engine.pressKey(engine.applyConstant(key));
	}

	private final CalculatorEngine engine;
}
