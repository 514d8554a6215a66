package uk.co.cylavik.angle;

import uk.co.cylavik.engine.StackMarker;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumberFormatter;
import uk.co.cylavik.math.RoundingMode;

/**
 * An abstract class representing a value on the calculator stack.
 */
public abstract class CalcValue implements NumberFormatter, StackMarker {
	/**
	 * A buffer that we can use to hold temporary copies of
	 * our value.
	 */
	protected StringBuilder buffer;
	
	/**
	 * @return true if the value represented is zero
	 */
	public final boolean isZero() { return signum() == 0; }
	
	/**
	 * @return a buffer that we can make use of for temporary computations.
	 */
	protected StringBuilder scratchBuffer() {
		// This is one builder per instance. Each call clears it, so a caller must finish with the
		// text before the next call.
		if (buffer == null) {
			buffer = new StringBuilder();
		} else {
			buffer.setLength(0);
		}
		return buffer;
	}

	/**
	 * @return a decimal String representation of our value, or "Error" if
	 * the conversion fails
	 */
	public String toDecimalString() {
		// Only ArithmeticException gives "Error", and other exceptions propagate.
		String val = "Error";
		try {
			val = toRadix(10).toString();
		} catch (ArithmeticException e) {
			// Keep the error text
		}
		return val;
	}

	public boolean isError() { 
		return false; 
	}

	/**
	 * Test whether the supplied CalcValue represents the same number
	 * as us.  Values of different classes are compared after converting
	 * both to a common radix.
	 * 
	 * @param other the value to compare
	 * @return true if the CalcValue encapsulates the same numerical value
	 * as this one.
	 */
	public final boolean sameValue(CalcValue other) {
		if (this == other) {
			return true;
		}
		// Values of the same class are compared directly with equals, with no radix conversion.
		if (this.getClass() == other.getClass()) {
			return equals(other);
		}
		
		// Convert both sides to a common radix for comparison.
		int radix = 10;
		// The common radix comes from this side first, then from other, and defaults to 10 when
		// neither matches.
		if (this instanceof CalcReal) { radix = ((CalcReal)this).radix(); } 
		else if (this instanceof Angle) { radix = ((Angle)this).radix(); }
		else if (other instanceof CalcReal) { radix = ((CalcReal)other).radix(); } 
		else if (other instanceof Angle) { radix = ((Angle)other).radix(); }

		return this.toRadix(radix).equals(other.toRadix(radix));
	}
	
	public static String serialize(CalcValue v) {
		// The one-letter prefix and colon are the same tags that fromStringOr switches on. An
		// unrecognised type is written as "E:Unknown Type" and is read back as a SpecialValue.
		return v == null ? null :
			   v instanceof CalcReal ? "R:"+v.toString() :
			   v instanceof Angle ? "D:"+v.toString() :
			   v instanceof Fraction ? "F:"+v.toString() :
			   v instanceof CalcInteger ? "I:"+v.toString() :
			   v instanceof SpecialValue ? "E:"+v.toString() : "E:Unknown Type";
	}
	
	public static CalcValue fromString(String text) {
		return fromStringOr(text, SpecialValue.DEFAULT);
	}
	
	public static CalcValue fromStringOr(String text, CalcValue def) {
		CalcValue val = def;
		// Null or empty text, or any exception while parsing, gives def.
		if (text != null && text.length() != 0) {
			try {
				// The length check guards charAt(1). An unknown tag letter falls through to the
				// untagged forms below.
				if (text.length() >= 2 && text.charAt(1) == ':') {
					char type = text.charAt(0);
					String payload = text.substring(2);
					switch (type) {
					case 'F': return Fraction.parse(payload);  
					case 'D': return Angle.parse(payload);
					case 'R': return CalcReal.parse(payload);
					case 'I': return CalcInteger.parse(payload);
					case 'E': return new SpecialValue(payload);
					default: break;
					}
				} 
				// Untagged text is read as "Fm" for a mixed-form fraction, "Fi" for a fraction,
				// and otherwise a radix-10 real. "Fm"/"Fi" cannot clash with tagged text because
				// index 1 is not ':'.
				if (text.startsWith("Fm")) {
					Fraction f = Fraction.parse(text.substring(2));
					val = new Fraction(f.getNumerator(), f.getDenominator(), FractionForm.MIXED);
				} else if (text.startsWith("Fi")) {
					val = Fraction.parse(text.substring(2));
				} else {
					val = CalcReal.ofString(text, 10);
				}
			} catch (Exception e) {
				// Ignore the error and revert to the default
			}
		}
		return val;
	}
		
	public abstract CalcInteger toInteger(RoundingMode round);
	public abstract CalcReal toRadix(int radix);

	@Override
	public abstract boolean apply(StringBuilder sb, NumberFormat f);
	public abstract boolean canDisplay(NumberFormat f);
	public abstract int signum();
	public abstract int roundToInt(RoundingMode round);
	public abstract boolean isOne();
	public abstract boolean isWhole();
	public abstract boolean fitsInt();
	@Override
	public abstract boolean equals(Object obj);
	public abstract double toDouble();
	@Override
	public abstract int hashCode();
	
	/**
	 * Get the absolute value of this CalcValue.
	 * 
	 * @return a CalcValue with the absolute value
	 */
	public abstract CalcValue absoluteValue();

	/**
	 * Obtain the negation of this CalcValue.
	 * 
	 * @return a CalcValue with the negated value
	 */
	public abstract CalcValue negated();

	/**
	 * Obtain a printable representation of this object.  This method is
	 * used for dumping our values to the serialized data, so it
	 * must preserve the value exactly.
	 */
	@Override
	public abstract String toString();
}
