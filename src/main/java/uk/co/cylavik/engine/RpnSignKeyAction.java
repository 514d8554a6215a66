/*
 * Sign-change key listener: changes the sign of the typed entry where allowed, and otherwise
 * applies SGN to the top value through functionAction.
 */
package uk.co.cylavik.engine;

class RpnSignKeyAction implements KeyListener {

	RpnSignKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		// The integer engine routes SGN through the unary action even during entry; otherwise an
		// active entry takes the key.
		if (calc.entryBuffer.isActive()) {
			if (calc.preferences.isIntegerEngine()) {
				calc.functionAction.onKey(Key.SGN);
			} else {
				calc.entryBuffer.onKey(key);
			}
		} else {
			calc.functionAction.onKey(Key.SGN);
		}
	}
	
	private final RpnKeyHandler calc;
}
