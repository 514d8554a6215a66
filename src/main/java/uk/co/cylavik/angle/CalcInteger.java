/*
 * Holds a calculator integer as a long and gives it exact arithmetic, integer roots, bitwise
 * logic, and shifts and rotates confined to a chosen word width. Values never change: each
 * operation returns a new instance or an existing one. The constructor rejects Long.MIN_VALUE, so
 * negating any held value stays in range. The width-limited shifts and rotates work on the low
 * bits of the long and sign-extend through maskToWidth. apply and canDisplay take their radix,
 * two's-complement modulus and limits from NumberFormat.
 */
package uk.co.cylavik.angle;

import java.util.Locale;

import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.math.ArithmeticUtils;
import uk.co.cylavik.math.OverflowException;
import uk.co.cylavik.math.RoundingMode;

public class CalcInteger extends CalcValue implements Orderable {

	/**
	 * Shared instances; multiply returns ZERO when either operand is zero, and divide returns it
	 * when the dividend is zero.
	 */
	public static final CalcInteger ZERO = new CalcInteger(0);
	public static final CalcInteger ONE = new CalcInteger(1);
	public static final CalcInteger TWO = new CalcInteger(2);
	public static final CalcInteger THREE = new CalcInteger(3);
	public static final CalcInteger TEN = new CalcInteger(10);

	private final long value;

	@Override
	public int compareTo(Object obj) {
		 // An argument that is not a CalcInteger fails the cast with ClassCastException.
		 return compare((CalcInteger) obj);
	}

	@Override
	public CalcValue absoluteValue() {
		return abs();
	}

	@Override
	public CalcValue negated() {
		return negate();
	}

	public static CalcInteger parse(String str) {
		// check for base prefix
		// if no prefix is present default to decimal
		int radix = 10;
		// Text before a '#' at index 1 or later is the radix, so "16#FF" parses FF in base 16 to
		// 255. With no '#', hash is -1 and substring(0) keeps the whole string. A '#' at index 0
		// is dropped and the rest is read in decimal.
		int hash = str.indexOf('#');
		if (hash >= 1) {
			radix = Integer.parseInt(str.substring(0, hash));
		}
		str = str.substring(hash+1);
		return parseRadix(str, radix);
	}

	public static CalcInteger parseRadix(String str, int radix) {
		// Long.parseLong accepts a leading sign and throws NumberFormatException for digits
		// invalid in the radix or values beyond long. The text of Long.MIN_VALUE parses, but the
		// constructor then rejects it.
		return new CalcInteger(Long.parseLong(str, radix));
	}

	public static CalcInteger of(long n) {
		return new CalcInteger(n);
	}

	private CalcInteger(long n) {
		// -Long.MIN_VALUE overflows back to itself, so refusing it lets negate and abs compute
		// -value for any held value.
		if (n == Long.MIN_VALUE) {
			throw new ArithmeticException("CalcInt value out of range");
		}
		this.value = n;
	}

	public int compare(CalcInteger other) {
		return Long.compare(value, other.value);
	}

	@Override
	public CalcInteger toInteger(RoundingMode roundingMode) {
		return this;
	}

	@Override
	public CalcReal toRadix(int radix) {
		return CalcReal.ofLong(value, radix);
	}

	@Override
	public int roundToInt(RoundingMode roundingMode) {
		// Values outside int range throw instead of being truncated by the cast; the rounding mode
		// plays no part because the value is already whole.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new ArithmeticException("Out of int range");
		}
		return (int)value;
	}

	@Override
	public double toDouble() {
		// Widening to double is exact only up to 2^53 in magnitude; larger values round to the
		// nearest double.
		return value;
	}

	@Override
	public int signum() {
		return Long.signum(value);
	}

	@Override
	public boolean isOne() {
		return value == 1;
	}

	@Override
	public boolean isWhole() {
		return true;
	}

	@Override
	public boolean fitsInt() {
		return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
	}

	public CalcInteger negate() {
		// Zero returns this, so negating ZERO yields the same instance.
		return value != 0 ? new CalcInteger(-value) : this;
	}

	public CalcInteger abs() {
		return value < 0 ? new CalcInteger(-value) : this;
	}

	public CalcInteger add(CalcInteger other) {
		// A zero operand returns the other operand's instance unchanged; otherwise the long sum is
		// wrapped in a new instance.
		return other.isZero() ? this : isZero() ? other : new CalcInteger(value + other.value);
	}

	public CalcInteger subtract(CalcInteger other) {
		return other.isZero() ? this : isZero() ? other.negate() : new CalcInteger(value - other.value);
	}

	public CalcInteger multiply(CalcInteger other) {
		return isZero() || other.isZero() ? ZERO : other.isOne() ? this : isOne() ? other : new CalcInteger(value * other.value);
	}

	public CalcInteger divide(CalcInteger other) {
		if (other.isZero()) {
			throw new ArithmeticException("Division by zero");
		}
		// Long division truncates toward zero, for example -7 / 2 gives -3.
		return isZero() ? ZERO : other.isOne() ? this : new CalcInteger(value / other.value);
	}

	public CalcInteger floorMod(CalcInteger other) {
		return new CalcInteger(ArithmeticUtils.floorMod(value, other.value));
	}

	public CalcInteger power(CalcInteger other) {
		return new CalcInteger(ArithmeticUtils.safePower(value, other.value));
	}

	public CalcInteger intRoot(CalcInteger index) {
		// A zeroth root is undefined. The root of zero is zero for a positive index, while a
		// negative index would take the reciprocal of zero.
		if (index.signum() == 0) {
			throw new ArithmeticException("Zeroth root");
		} else if (this.signum() == 0) {
			if (index.signum() < 0) {
				throw new ArithmeticException("Division by zero");
			} else {
				return this;
			}
		}
		long num = this.value;
		long root = index.value;
		boolean negative = num < 0;
		if (negative) {
			// An even root of a negative number has no real value. An odd one takes the root of
			// the magnitude and restores the sign at the end, so -27 with index 3 gives -3.
			if ((root & 1) == 0) {
				throw new ArithmeticException("Complex root");
			} else {
				num = -num;
			}
		}
		// A negative index takes the root for the positive index and then inverts it. So 4 with
		// index -2 gives 1 / 2 = 0 by integer division, while 1 gives 1.
		boolean usingReciprocal = root < 0;
		if (usingReciprocal) {
			root = -root;
		}
		CalcReal inverseRoot = CalcReal.ofLong(1, 10).divide(CalcReal.ofLong(root, 10));
		// Computes num to the power 1/root as a CalcReal and rounds half up, which can land one
		// above the true root's floor. Example: 26 with index 3 gives about 2.962, rounded to 3.
		long result = CalcReal.ofLong(num, 10).power(inverseRoot).roundToLong(RoundingMode.HALF_UP);
		// correct for rounding errors
		try {
			// Steps back once when the rounded root overshoots: 3^3 = 27 > 26, so the result for
			// 26 becomes 2, while 27 keeps 3.
			if (ArithmeticUtils.safePower(result, root) > num) {
				--result;
			}
		} catch (OverflowException e) {
			--result; // result is probably one too large
		}
		if (usingReciprocal) {
			result = 1 / result; // integer inversion
		}
		return new CalcInteger(negative ? -result : result);
	}

	public CalcInteger bitNot() {
		return new CalcInteger(~value);
	}

	public CalcInteger bitAnd(CalcInteger other) {
		return new CalcInteger(value & other.value);
	}

	public CalcInteger bitNand(CalcInteger other) {
		return new CalcInteger(~(value & other.value));
	}

	public CalcInteger bitOr(CalcInteger other) {
		return new CalcInteger(value | other.value);
	}

	public CalcInteger bitNor(CalcInteger other) {
		return new CalcInteger(~(value | other.value));
	}

	public CalcInteger bitXor(CalcInteger other) {
		return new CalcInteger(value ^ other.value);
	}

	public CalcInteger bitXnor(CalcInteger other) {
		return new CalcInteger(~(value ^ other.value));
	}

	public CalcInteger shiftLeft(CalcInteger count, int bits) {
		return new CalcInteger(shiftLeftBits(value, count.value, bits));
	}

	public CalcInteger shiftRight(CalcInteger count, int bits) {
		return new CalcInteger(shiftRightBits(value, count.value, bits));
	}

	public CalcInteger shiftRightUnsigned(CalcInteger count, int bits) {
		return new CalcInteger(shiftRightUnsignedBits(value, count.value, bits));
	}

	public CalcInteger rotateLeftOne(int bits) {
		return new CalcInteger(rotateLeftBits(value, 1, bits));
	}

	public CalcInteger rotateRightOne(int bits) {
		return new CalcInteger(rotateRightBits(value, 1, bits));
	}

	/**
	 * bits is the word width, and results are sign-extended to it. A negative count shifts the
	 * other way. Counts of bits or more give 0 because Java masks long shift counts to six
	 * bits. Example, 8-bit: 0x40 << 1 = 0x80, which becomes -128.
	 */
	private long shiftLeftBits(long num, long count, int bits) {
		if (count < -bits) {
			return shiftRightBits(num, bits, bits); // everything gets shifted out right side
		} else if (count < 0) {
			return shiftRightBits(num, -count, bits);
		} else if (count < bits) {
			return maskToWidth(num << (int) count, bits);
		} else {
			return 0L;
		}
	}

	/**
	 * Arithmetic shift within the width. A negative count shifts left, and counts of bits or more
	 * leave only the sign, -1 or 0. Example, 8-bit: -128 >> 3 gives -16.
	 */
	private long shiftRightBits(long num, long count, int bits) {
		if (count < -bits) {
			return shiftLeftBits(num, bits, bits); // everything gets shifted out left side to 0
		} else if (count < 0) {
			return shiftLeftBits(num, -count, bits);
		} else if (count >= bits) { // limit case to avoid Java shift overflow
			return num < 0 ? -1L : 0L;
		} else {
			return num >> (int) count; // auto-maintain sign bit
		}
	}

	/**
	 * Logical shift within the width: the value is first cut to its low bits so that sign bits
	 * above the width are not shifted in. Example, 8-bit: -128 is 0x80, and 0x80 >>> 1 = 0x40 =
	 * 64. Counts of bits or more give 0.
	 */
	private long shiftRightUnsignedBits(long num, long count, int bits) {
		if (count < -bits) {
			return shiftLeftBits(num, bits, bits); // everything gets shifted out left side to 0
		} else if (count < 0) {
			return shiftLeftBits(num, -count, bits);
		} else if (count < bits) {
			// maskToWidth sign-extends here only when count is 0, since any positive shift clears
			// the top bit of the width.
			return maskToWidth((lowMask(bits) & num) >>> (int) count, bits);
		} else {
			return 0L;
		}
	}

	/**
	 * Rotates the low bits of the width left; bits pushed past the top come back in at the bottom.
	 */
	private long rotateLeftBits(long num, long count, int bits) {
		// Brings any count, including a negative one, into 0..bits-1. Example, 8-bit: rotating
		// by 9 is rotating by 1.
		count = (int)ArithmeticUtils.floorMod(count, bits);
		if (count != 0) {
			long limitMask = lowMask(bits);
			// The first term brings the top count bits down to the bottom, and the second shifts
			// the rest up inside the mask. Example, 8-bit: 0x81 rotated by 1 gives 0x01 | 0x02 =
			// 0x03.
			num = maskToWidth((num & limitMask) >>> (bits - count) | limitMask & num << count, bits);
		}
		return num;
	}

	private long rotateRightBits(long num, long count, int bits) {
		// Rotating right by c equals rotating left by -c, which rotateLeftBits reduces again; so,
		// on 8 bits, right by 1 becomes left by 7.
		return rotateLeftBits(num, -(int)ArithmeticUtils.floorMod(count, bits), bits);
	}

	/**
	 * Keeps the low bits of the width and copies its top bit into every higher bit. Example,
	 * 16-bit: 0x1FFFF becomes 0xFFFF, whose sign bit is set, so the result is -1.
	 */
	private long maskToWidth(long val, int bits) {
		val &= lowMask(bits);
		// apply sign bits if necessary
		if ((val & signBit(bits)) != 0) { // need to sign extend
			val |= ~lowMask(bits);
		}
		return val;
	}

	private long lowMask(int bits) {
		// Java masks a long shift count to six bits, so 1L << 64 would be 1 and give a mask of 0.
		// The full width is therefore special-cased to all ones.
		return bits == 64 ? -1L : (1L << bits) - 1L;
	}

	private long signBit(int bits) {
		return 1L << (bits - 1);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	@Override
	public boolean apply(StringBuilder buf, NumberFormat format) {
		if (!format.integerMode) {
			// Outside integer mode the value is converted to a real in the format's radix, which
			// then does the formatting.
			return toRadix(format.radix).apply(buf, format);
		} else {
			// With two's complement, a negative value is shown as value plus the modulus. With a
			// modulus of 256, for example, -1 prints in radix 16 as FF.
			long v = signum() < 0 && format.twosComplement ? value + format.modulus.value : value;
			// Locale.US keeps the upper-casing of letter digits the same under every default
			// locale.
			buf.append(Long.toString(v, format.radix).toUpperCase(Locale.US));
			if (format.trailingPoint) {
				buf.append(".");
			}
			format.applyGrouping(buf);
			return true;
		}
	}

	@Override
	public boolean canDisplay(NumberFormat format) {
		// Both limits are inclusive.
		return compare(format.minInteger) >= 0 && compare(format.maxInteger) <= 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof CalcInteger)) {
			return false;
		} else {
			return value == ((CalcInteger)obj).value;
		}
	}

	@Override
	public int hashCode() {
		// Folds the high half into the low half, the same result as Long.hashCode, so equal values
		// hash equally.
		return (int)(value ^ (value >>> 32));
	}

}
