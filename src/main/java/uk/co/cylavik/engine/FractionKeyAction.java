/*
 * Fraction key listener: while a plain integer or fraction is being typed, the key extends the
 * entry. Otherwise any entry is committed, and the top value is switched between fraction and
 * decimal form.
 */
package uk.co.cylavik.engine;

class FractionKeyAction implements KeyListener {
	FractionKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// An entry with a decimal point, exponent or degree goes through commitEntry first; its
		// result is ignored.
		if (engine.entryBuffer.isActive()) {
			if (engine.entryBuffer.hasDecimalPoint()
					|| engine.entryBuffer.hasExponent()
					|| engine.entryBuffer.hasDegree()) {
				engine.commitEntry();
			}
		}
		// Tested again because commitEntry may have ended the entry.
		if (engine.entryBuffer.isActive()) {
			// Editing a number
			engine.entryBuffer.onKey(key);
		} else {
			// Toggling the top value between fraction and decimal
			engine.toggleFraction();
		}		
	}

	private final CalculatorEngine engine;
}
