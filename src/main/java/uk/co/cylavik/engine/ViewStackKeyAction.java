package uk.co.cylavik.engine;

class ViewStackKeyAction implements KeyListener {

	ViewStackKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		// Ignored without a key handler; forwards VSTK whatever key arrived.
		if (calc.keyHandler != null) {
			calc.keyHandler.handleKey(Key.VSTK);
		}
	}
	
	private final RpnKeyHandler calc;
}
