package uk.co.cylavik.engine;

class RollKeyAction implements KeyListener {

	RollKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		// Rotates only with a top that is not an error and at least two levels.
		if (calc.commitEntry() && calc.stack.size() >= 2) {
			calc.stack.rotate();
			calc.stack.setPushed(true);
		}
	}
	
	private final RpnKeyHandler calc;
}
