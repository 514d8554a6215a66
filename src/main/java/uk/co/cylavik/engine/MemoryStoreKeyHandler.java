/*
 * Memory store key listener: commits any typed entry and, when commitEntry returns true, copies
 * the top stack value into memory slot 0.
 */
package uk.co.cylavik.engine;

class MemoryStoreKeyHandler implements KeyListener {
	MemoryStoreKeyHandler(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// Memory slot 0 is set only if the top value is not an error after any entry is committed.
		if (engine.commitEntry()) {
			engine.setMemoryItem(0, engine.getTopValue());
		}
	}

	private final CalculatorEngine engine;
}
