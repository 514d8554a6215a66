/*
 * Memory recall key listener: reads memory slot 0 from the device, converted through the engine's
 * current arithmetic, and shows it.
 */
package uk.co.cylavik.engine;

class MemoryRecallKeyHandler implements KeyListener {
	MemoryRecallKeyHandler(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// The key is ignored; this always shows memory slot 0 recalled through the current
		// arithmetic.
		engine.showValue(engine.device.memory.recall(0, engine.arithmetic));
	}
	
	private final CalculatorEngine engine;
}
