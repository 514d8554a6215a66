/*
 * Runs calculator arithmetic on integers held to a fixed bit width and signedness, reporting any
 * result that leaves the range instead of wrapping it. The constructor derives the bounds, the
 * modulus and a rounding mode once. Every operation then follows one path: a SpecialValue operand
 * is returned as is, each operand is rounded and range-checked by toCheckedInteger, the
 * CalcInteger operation runs, and toResult checks the result. Any ArithmeticException on that path
 * becomes a SpecialValue carrying its message, so callers get an error value rather than an
 * exception.
 */
package uk.co.cylavik.calc.engine;

import uk.co.cylavik.angle.CalcInteger;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.IntegerConvMode;
import uk.co.cylavik.math.RoundingMode;

/**
 * Fixed-width integer interpreter.
 *
 * <p>Values are stored as {@link CalcInteger} but are checked against the
 * configured width and signedness before being accepted as results.
 */
public class FixedContext extends NumericContext {
	/**
	 * Width in bits; it sets the range below and is passed to the shift and rotate operations so
	 * they act within that width.
	 */
	public final int bits;
	public final boolean signed;
	/**
	 * Rounding applied whenever a non-integer value becomes an integer, both in coerce and in
	 * toCheckedInteger.
	 */
	public final RoundingMode roundingMode;
	/**
	 * Number of distinct values at this width, 2 to the power bits; parse subtracts it to read a
	 * signed two's-complement pattern.
	 */
	public final CalcInteger modulus;
	/**
	 * Inclusive bounds that every operand and result is checked against: for 8 bits, -128 and 127
	 * when signed, 0 and 255 when unsigned.
	 */
	public final CalcInteger minValue;
	public final CalcInteger maxValue;
	private final boolean overflowed = false;

	public FixedContext(int radix, int bits, boolean signed, IntegerConvMode convMode) {
		super(radix);
		this.signed = signed;
		this.bits = bits;
		// The range is computed in a long, and signed mode splits it in half with zero taking one
		// slot of the upper half. For 8 bits the range is 256, so signed min is -128 and max is
		// 127.
		long range = 1L << bits;
		long min;
		long maxVal;
		if (signed) {
			min = -(range >> 1);
			maxVal = (range >> 1) - 1;
		} else {
			min = 0;
			maxVal = range - 1;
		}
		this.modulus = CalcInteger.of(range);
		this.minValue = CalcInteger.of(min);
		this.maxValue = CalcInteger.of(maxVal);
		// TRN selects DOWN; every other conversion mode rounds with HALF_UP.
		this.roundingMode = convMode == IntegerConvMode.TRN ? RoundingMode.DOWN : RoundingMode.HALF_UP;
	}

	@Override
	public CalcValue parse(String text) {
		try {
			// Text is read in the context radix. In signed mode a value above maxValue is taken as a
			// two's-complement pattern and reduced by one modulus. For 8 bits, 255 becomes -1 and
			// 383 becomes 127, while 384 is still too large and fails.
			CalcInteger value = CalcInteger.parseRadix(text, radix);
			// Only signed mode gets this reinterpretation; unsigned text is returned as read, and
			// its range is enforced later, when the value reaches coerce or an operation.
			if (signed && value.compare(maxValue) > 0) {
				value = value.subtract(modulus);
				if (value.compare(maxValue) > 0) {
					throw new ArithmeticException("Integer out of range");
				}
			}
			return value;
		} catch (NumberFormatException ex) {
			return new SpecialValue(ex.getMessage());
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue coerce(CalcValue value) {
		// Error values pass through, so an earlier failure reaches the caller unchanged.
		if (value instanceof SpecialValue) {
			return value;
		}
		// An integer needs no rounding and is only range-checked; fit reports an out-of-range
		// value as an error value instead of throwing.
		if (value instanceof CalcInteger) {
			return fit((CalcInteger) value, false);
		}
		try {
			// Other values are first rounded with roundingMode; a conversion that throws becomes
			// an error value.
			return fit(value.toInteger(roundingMode), false);
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue zero() {
		return CalcInteger.ZERO;
	}

	@Override
	public CalcValue one() {
		return CalcInteger.ONE;
	}

	@Override
	public CalcValue negate(CalcValue value) {
		if (value instanceof SpecialValue) {
			return value;
		}
		try {
			// Negation can leave the range: in 8-bit signed mode, negating -128 gives 128, which
			// toResult turns into an error value.
			return toResult(toCheckedInteger(value).negate());
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue reciprocal(CalcValue value) {
		if (value instanceof SpecialValue) {
			return value;
		}
		try {
			// One is divided by the checked operand as integers, and whatever the division returns
			// is range-checked like any result.
			return toResult(CalcInteger.ONE.divide(toCheckedInteger(value)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue add(CalcValue a, CalcValue b) {
		// Error operands take priority and the left one is checked first, so a failing left
		// operand hides an error on the right.
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			// Operands are checked before adding and the sum after, so in 8-bit signed mode 100 +
			// 100 = 200 exceeds 127 and yields an out-of-range error instead of wrapping to -56.
			return toResult(toCheckedInteger(a).add(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue subtract(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).subtract(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue multiply(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).multiply(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue divide(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).divide(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue modulo(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).floorMod(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	/**
	 * Square and cube reuse pow with a fixed exponent, so they share its checks and error
	 * handling; sqrt and cbrt likewise go through root.
	 */
	@Override
	public CalcValue square(CalcValue value) {
		return pow(value, CalcInteger.TWO);
	}

	@Override
	public CalcValue cube(CalcValue value) {
		return pow(value, CalcInteger.THREE);
	}

	@Override
	public CalcValue sqrt(CalcValue value) {
		return root(value, CalcInteger.TWO);
	}

	@Override
	public CalcValue cbrt(CalcValue value) {
		return root(value, CalcInteger.THREE);
	}

	@Override
	public CalcValue pow(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			// The exponent is range-checked like any operand, so it must also fit the width.
			return toResult(toCheckedInteger(a).power(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue root(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			// intRoot keeps the result an integer, which every value in this context must be.
			return toResult(toCheckedInteger(a).intRoot(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitNot(CalcValue value) {
		if (value instanceof SpecialValue) {
			return value;
		}
		try {
			return toResult(toCheckedInteger(value).bitNot());
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitAnd(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitAnd(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitNand(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitNand(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitOr(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitOr(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitXor(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitXor(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitNor(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitNor(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue bitXnor(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).bitXnor(toCheckedInteger(b)));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue shiftLeft(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			// The width is passed along so the shift works within bits; the shifted value still
			// goes through the range check.
			return toResult(toCheckedInteger(a).shiftLeft(toCheckedInteger(b), bits));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue shiftRight(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).shiftRight(toCheckedInteger(b), bits));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue shiftRightUnsigned(CalcValue a, CalcValue b) {
		if (a instanceof SpecialValue) {
			return a;
		}
		if (b instanceof SpecialValue) {
			return b;
		}
		try {
			return toResult(toCheckedInteger(a).shiftRightUnsigned(toCheckedInteger(b), bits));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue rotateLeft(CalcValue value) {
		if (value instanceof SpecialValue) {
			return value;
		}
		try {
			// Rotation moves by one position within bits, and the rotated result is range-checked
			// like any other.
			return toResult(toCheckedInteger(value).rotateLeftOne(bits));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	@Override
	public CalcValue rotateRight(CalcValue value) {
		if (value instanceof SpecialValue) {
			return value;
		}
		try {
			return toResult(toCheckedInteger(value).rotateRightOne(bits));
		} catch (ArithmeticException ex) {
			return new SpecialValue(ex.getMessage());
		}
	}

	// Converts to an integer, rejecting values outside the configured width.
	private CalcInteger toCheckedInteger(CalcValue value) {
		// Rounding happens before the bounds check, so a value such as 127.4 can be accepted at
		// 8-bit signed width once rounded to 127. Throwing here instead of returning an error
		// value lets each operation's catch convert the failure together with its message.
		CalcInteger integer = value.toInteger(roundingMode);
		if (integer.compare(maxValue) > 0 || integer.compare(minValue) < 0) {
			throw new ArithmeticException("Integer out of range");
		}
		return integer;
	}

	private CalcValue toResult(CalcInteger value) {
		// Results are never wrapped here; an out-of-range result becomes an error value.
		return fit(value, false);
	}

	// Out-of-range values are either wrapped into the configured width or reported as an error.
	private CalcValue fit(CalcInteger value, boolean wrap) {
		// Both bounds are inclusive, so minValue and maxValue themselves are accepted.
		if (value.compare(maxValue) > 0 || value.compare(minValue) < 0) {
			if (wrap) {
				value = value.floorMod(modulus);
				if (signed && value.compare(maxValue) > 0) {
					value = value.subtract(modulus);
				}
				return value;
			}
			return new SpecialValue("Integer out of range");
		}
		return value;
	}
}
