package uk.co.cylavik.engine;

public class ForwardKeyAction implements KeyListener {
	
	public ForwardKeyAction(CalculatorEngine engine, boolean requireEditable) {
		this.engine = engine;
		this.requireEditable = requireEditable;
	}

	@Override
	public void onKey(Key key) {
		if (engine.keyHandler != null) {
			// With requireEditable the key is forwarded only when commitEntry returns true; without
			// it, always.
			if (!requireEditable || engine.commitEntry()) {
				engine.keyHandler.handleKey(key);
			}
		}
	}

	final CalculatorEngine engine;
	final boolean requireEditable;
}
