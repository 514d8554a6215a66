/*
 * Last-X key listener: shows the stack's saved last X value again, as set by operations such as
 * percent.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class LastXKeyAction implements KeyListener {

	LastXKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		CalcValue lastX = calc.stack.getLastX();
		// A null last X shows nothing.
		if (lastX != null) {
			calc.showValue(lastX);
		}
	}
	
	private final RpnKeyHandler calc;
}
