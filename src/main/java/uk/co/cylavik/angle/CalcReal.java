/*
 * Wraps one immutable BigFloat together with the BigMath context for its radix to make a
 * calculator real. The factory methods parse or convert input into that pair. Each arithmetic or
 * function method hands the BigFloat to the context and wraps the result through the private
 * constructor, which refuses mutable values. Many methods return this unchanged when an operand is
 * zero or one, instead of calling the context. Text output goes two ways: toString writes
 * "radix#digits", which parse reads back, and apply formats by notation and then edits the text
 * for a trailing point, exponent padding and grouping.
 */
package uk.co.cylavik.angle;

import java.math.BigInteger;
import java.util.Locale;

import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.math.BigFloat;
import uk.co.cylavik.math.BigMath;
import uk.co.cylavik.math.OverflowException;
import uk.co.cylavik.math.RoundingMode;

public class CalcReal extends CalcValue implements Orderable { 
	/**
	 * Arithmetic context for this value's radix; derived values reuse it, except withRadix, which
	 * looks up the context for the new radix.
	 */
	private final BigMath context;
	private final BigFloat value; // immutable
	
	@Override
	public int compareTo(Object obj) {
		// Throws ClassCastException when obj is not a CalcReal.
		return this.compareTo((CalcReal)obj);
	}

	@Override
	public CalcValue absoluteValue() {
		return this.absolute();
	}

	@Override
	public CalcValue negated() {
		return this.negate();
	}

	/**
	 * Parse text of the form "radix#digits"; the radix defaults to 10.
	 */
	public static CalcReal parse(String text) {
		// With no '#', i is -1, so the whole text is digits; with '#' first, i is 0, the radix
		// stays 10 and the digits follow the '#'. For "16#FF", i is 2, giving radix 16 and digits
		// "FF".
		int i = text.indexOf('#');
		int radix = 10;
		
		if (i >= 1) {
			radix = Integer.parseInt(text.substring(0, i));
		}

		return new CalcReal(text.substring(i+1), radix);
	}
	
	public static CalcReal ofString(String text, int radix) {
		return new CalcReal(text, radix);
	}

	public static CalcReal ofLong(long val, int radix) {
		return new CalcReal(val, radix);
	}
	
	public static CalcReal ofBigInteger(BigInteger val, int radix) {
		return new CalcReal(val, radix);
	}

	private CalcReal(String text, int radix) {
		this.context = BigMath.getInstance(radix);
		this.value = new BigFloat(text, radix);
	}
	
	private CalcReal(BigInteger val, int radix) {
		this.context = BigMath.getInstance(radix);
		// BigInteger.toString gives lowercase letter digits; they are uppercased in a fixed locale
		// so the text does not depend on the default locale.
		this.value = new BigFloat(val.toString(radix).toUpperCase(Locale.US), radix);
	}
	
	private CalcReal(long val, int radix) {
		this.context = BigMath.getInstance(radix);
		this.value = new BigFloat(val, radix);
	}
	
	private CalcReal(BigFloat value, BigMath context) {
		this.context = context;
		this.value = value;
		// Keeps the rule that value never changes after construction, which is what lets methods
		// return this and share instances.
		if (value.isMutable()) {
			throw new IllegalArgumentException("Attempted to create a CalcReal from a mutable BigFloat");
		}
	}
	
	@Override
	public CalcInteger toInteger(RoundingMode round) {
		return CalcInteger.of(roundToLong(round));
	}

	@Override
	public CalcReal toRadix(int radix) {
		return withRadix(radix);
	}

	public Fraction toFraction() {
		// Integer.MAX_VALUE is passed as the bound; p[0] becomes the numerator and p[1] the
		// denominator.
		long[] p = context.toRationalApprox(value, Integer.MAX_VALUE);
		return new Fraction(p[0], p[1]);
	}
	
	@Override
	public int roundToInt(RoundingMode round) {
		return context.round(value, round).intValue();
	}

	long roundToLong(RoundingMode round) {
		return context.round(value, round).longValue();
	}
	
	@Override
	public double toDouble() {
		// Double.parseDouble reads only decimal text, so the value is first converted to radix 10.
		BigFloat val = context.convertRadix(value, 10);
		return Double.parseDouble(val.toString());
	}
	
	public int compareTo(CalcReal o) {
		return value.compareSigned(o.value);
	}
	
	public int radix() {
		return value.getRadix();
	}

	@Override
	public int signum() {
		return value.getSign();
	}

	@Override
	public boolean isOne() {
		return value.compareSigned(context.ONE) == 0;
	}

	@Override
	public boolean isWhole() {
		return value.isWhole();
	}

	@Override
	public boolean fitsInt() {
		return value.fitsInt();
	}

	public CalcReal withRadix(int radix) {
		// The same radix returns this; otherwise the converted value is paired with the context
		// for the new radix.
		return this.radix() == radix ? this : new CalcReal(context.convertRadix(value, radix), BigMath.getInstance(radix));
	}
	
	public CalcReal negate() {
		// Zero is returned as it is rather than negated.
		return signum() == 0 ? this : new CalcReal(context.negate(value), this.context);
	}
	
	public CalcReal absolute() {
		return signum() >= 0 ? this : new CalcReal(context.negate(value), this.context);
	}
	
	public CalcReal add(CalcReal v) {
		// The result normally uses this value's context, but when this is zero, v itself is
		// returned and keeps v's radix.
		return v.isZero() ? this : isZero() ? v : new CalcReal(context.add(value, v.value), context);
	}
	
	public CalcReal subtract(CalcReal v) {
		return v.isZero() ? this : isZero() ? v.negate() : new CalcReal(context.subtract(value, v.value), context);
	}
	
	public CalcReal multiply(CalcReal v) {
		// Returns whichever operand is zero, so a zero result keeps that operand's radix.
		return isZero() ? this : v.isZero() ? v : new CalcReal(context.multiply(value, v.value), context);
	}
	
	public CalcReal multiplyByInt(int v) {
		return signum() == 0 || v == 1 ? this : new CalcReal(context.multiplyByInt(value, v), context);
	}
	
	public CalcReal divide(CalcReal v) {
		// The divisor is checked first, so 0 divided by 0 throws rather than returning zero.
		if (v.isZero()) {
			throw new ArithmeticException("Division by zero");
		}
		return isZero() ? this : new CalcReal(context.divide(value, v.value), context);
	}
	
	public CalcReal divideByInt(int v) {
		if (v == 0) {
			throw new ArithmeticException("Division by zero");
		}
		return isZero() || v == 1 ? this : new CalcReal(context.divideByInt(value, v), context);
	}
	
	public CalcReal remainder(CalcReal v) {
		if (v.isZero()) {
			throw new ArithmeticException("Division by zero");
		}
		return isZero() ? this : new CalcReal(context.mod(value, v.value), context);
	}
	
	public CalcReal power(CalcReal power) {
		// A zero base throws for a zero or negative exponent and stays zero for a positive one,
		// without calling pow.
		if (signum() == 0) {
			if (power.signum() == 0) {
				throw new ArithmeticException("Zero to power zero");
			}
			if (power.signum() < 0) {
				throw new ArithmeticException("Division by zero");
			}
			return this; 
		}
		// 1^x is 1 and x^1 is x, so both return this without calling pow.
		if (isOne() || power.isOne()) {
			return this;
		}
		return new CalcReal(context.pow(value, power.value), context);
	}

	public CalcValue root(CalcReal power) {
		if (power.isZero()) {
			throw new ArithmeticException("Zeroth root");
		}
		if (isZero()) {
			// A zero base with a negative root power would need division by zero; with a positive
			// power the root of zero is zero itself.
			if (power.signum() < 0) {
				throw new ArithmeticException("Division by zero");
			}
			return this;
		}
 
		// The root is taken as value^(1/power). For example, a root of 8 with power 3 is pow(8,
		// 1/3), about 2, with whatever rounding 1/3 carries.
		BigFloat inverse = context.divide(context.ONE, power.value);
		return new CalcReal(context.pow(value, inverse), context);
	}
	
	public CalcReal exp() {
		return new CalcReal(context.exp(value), context);
	}

	public CalcReal ln() {
		return new CalcReal(context.ln(value), context);
	}

	public CalcReal log10() {
		return new CalcReal(context.log10(value), context);
	}

	public CalcReal sin() {
		return new CalcReal(context.sin(value), context);
	}

	public CalcReal cos() {
		return new CalcReal(context.cos(value), context);
	}

	public CalcReal tan() {
		return new CalcReal(context.tan(value), context);
	}

	public CalcReal asin() {
		return new CalcReal(context.asin(value), context);
	}

	public CalcReal acos() {
		return new CalcReal(context.acos(value), context);
	}

	public CalcReal atan() {
		return new CalcReal(context.atan(value), context);
	}

	public CalcReal sinh() {
		return new CalcReal(context.sinh(value), context);
	}

	public CalcReal cosh() {
		return new CalcReal(context.cosh(value), context);
	}

	public CalcReal tanh() {
		return new CalcReal(context.tanh(value), context);
	}

	public CalcReal asinh() {
		return new CalcReal(context.asinh(value), context);
	}

	public CalcReal acosh() {
		return new CalcReal(context.acosh(value), context);
	}

	public CalcReal atanh() {
		return new CalcReal(context.atanh(value), context);
	}

	public CalcReal factorial() {
		return new CalcReal(context.factorial(value), context);
	}

	public CalcReal permutations(CalcReal other) {
		return new CalcReal(context.permutations(value, other.value), context);
	}

	public CalcReal combinations(CalcReal other) {
		return new CalcReal(context.combinations(value, other.value), context);
	}
	
	@Override
	public String toString() {
		// Radix-10 values print bare; other radixes get a "radix#" prefix, such as "16#FF", which
		// parse reads back.
		if (radix() == 10) {
			return value.toString();
		}
		return String.format(Locale.US, "%d#%s", radix(), value.toString());
	}

	@Override
	public boolean apply(StringBuilder sb, NumberFormat f) {
		try {
			switch (f.notation) {
			case STD: value.appendFormatted(sb, f.precision, f.precision-1, -4, false); break;
			case FIX: value.appendFormatted(sb, f.precision, f.decimalPlaces, Integer.MIN_VALUE, true); break;
			case SCI: value.appendSignificant(sb, f.decimalPlaces+1, true); break;
			case ENG: value.appendScientific(sb, f.decimalPlaces+1, true); break;
			}
		} catch (OverflowException e) {
			// Appends "Error." and returns false so the caller knows formatting failed; canDisplay
			// depends on this result.
			sb.append("Error.");
			return false;
		}
		if (f.trailingPoint) {
			// A point is added only when none exists, and it goes before any exponent: "1e5"
			// becomes "1.e5" and "15" becomes "15.".
			if (sb.indexOf(".") < 0) {
				int j = sb.indexOf("e");
				if (j >= 0) {
					sb.insert(j, ".");
				} else {
					sb.append(".");
				}
			}
		}
		if (f.leadingZeroExponent) {
			// Pad the exponent to three digits
			int j = sb.indexOf("e");
			if (j >= 0) {
				j++;
				if (sb.charAt(j) == '-' || sb.charAt(j) == '+') {
					j++;
				}
				// len counts the exponent digits after any sign. For example, "1.5e-7" gives len 1
				// and becomes "1.5e-007"; three or more digits are left unchanged.
				int len = sb.length()-j;
				if (len == 1) {
					sb.insert(j, "00");
				} else if (len == 2) {
					sb.insert(j, "0");
				}
			}
		}
		f.applyGrouping(sb);
		return true;
	}

	@Override
	public boolean canDisplay(NumberFormat f) {
		// Exponents below 999 are accepted without formatting; larger ones get a trial run of
		// apply into a throwaway builder, and its success is the answer.
		if (value.getExponent() < 999) {
			return true;
		}
		StringBuilder b = new StringBuilder();
		return apply(b, f);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof CalcReal) {
			CalcReal other = (CalcReal) obj;
			// Only the BigFloat is compared, not the context, which matches hashCode.
			return value.equals(other.value);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
