/*
 * Key listener that hands the key to the engine's keyHandler, optionally only after the typed
 * entry commits successfully; with no keyHandler the key is ignored.
 */
package uk.co.cylavik.engine;

public class ForwardKeyAction implements KeyListener {
	
	public ForwardKeyAction(CalculatorEngine engine, boolean requireCommit) {
		this.engine = engine;
		this.requireCommit = requireCommit;
	}

	@Override
	public void onKey(Key key) {
		if (engine.keyHandler != null) {
			// With requireCommit the key is forwarded only when commitEntry returns true; without
			// it, always.
			if (!requireCommit || engine.commitEntry()) {
				engine.keyHandler.handleKey(key);
			}
		}
	}

	final CalculatorEngine engine;
	final boolean requireCommit;
}
