/*
 * Key listener for constant keys: asks the engine to resolve the pressed key to a value and shows
 * that value.
 */
package uk.co.cylavik.engine;

class ConstantKeyAction implements KeyListener {
	ConstantKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// The key is passed through applyConstant first, and the value it returns is shown.
		engine.showValue(engine.applyConstant(key));
	}

	private final CalculatorEngine engine;
}
