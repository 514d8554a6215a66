/*
 * Key listener for the degrees-minutes-seconds key. It either gives the key to the entry being
 * typed or converts the top stack value between a plain real and an Angle. A typed entry with a
 * decimal point, seconds, exponent or fraction is committed first, so that the conversion applies
 * to it.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.Angle;
import uk.co.cylavik.angle.CalcValue;

class DmsKeyAction implements KeyListener {
	DmsKeyAction(CalculatorEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onKey(Key key) {
		// If editing a degree entry in basic mode, the entry takes the key
		if (engine.isBasicMode() && engine.entryBuffer.hasDegree()) {
			engine.entryBuffer.onKey(key);
			return;
		}
		
		// Check for entries we should convert to angles
		boolean entry = (engine.entryBuffer.hasDecimalPoint()
				|| engine.entryBuffer.hasSeconds()
				|| engine.entryBuffer.hasExponent()
				|| engine.entryBuffer.hasFraction());
		
		// Called for its side effect; its result is ignored.
		if (entry) {
			engine.commitEntry();
		}

		if (engine.entryBuffer.isActive()) {
			// Editing a number
			engine.entryBuffer.onKey(key);
		} else {
			// Converting a number
			CalcValue top = engine.getTopValue();
			// An error on top is left as it is.
			if (!top.isError()) {
				// A plain Angle on top goes back to bits; anything else, or any committed decimal,
				// seconds, exponent or fraction entry, is wrapped as an Angle.
				if (!entry && top instanceof Angle) {
					// Toggling: an Angle becomes its real value, so a second press turns it back
					// into an Angle.
					engine.enterValue(engine.arithmetic.toReal(top), false);
				} else {
					engine.enterValue(new Angle(engine.arithmetic.toReal(top)), false);
				}
			}
		}
	}

	private final CalculatorEngine engine;
}
