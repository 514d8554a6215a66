package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class SwapKeyAction implements KeyListener {

	SwapKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		CalcValue ca = calc.stack.getLastX();
		// A null last X shows nothing.
		if (ca != null) {
			calc.showValue(ca);
		}
	}
	
	private final RpnKeyHandler calc;
}
