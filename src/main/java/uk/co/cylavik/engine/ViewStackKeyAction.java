package uk.co.cylavik.engine;

class ViewStackKeyAction implements KeyListener {

	ViewStackKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		// Ignored without a display; forwards VSTK whatever key arrived.
		if (calc.display != null) {
			calc.display.handleKey(Key.VSTK);
		}
	}
	
	private final RpnKeyHandler calc;
}
