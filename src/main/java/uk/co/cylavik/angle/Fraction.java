/*
 * Represents an exact rational number as a reduced long numerator over a positive long
 * denominator, plus a form that only changes how it is written. New values go through the
 * constructor, which moves the sign to the numerator, reduces by the gcd and stores zero as 0/1,
 * so equals can compare the fields directly. The two-argument constructor takes its form from the
 * static defaultForm, which setDefaultForm changes for every later value; computed results
 * therefore carry the current default rather than an operand's form. Text is parsed from "n/d" or
 * "w/n/d" and written by appendValue, and apply and canDisplay check it against NumberFormat
 * limits.
 */
package uk.co.cylavik.angle;

import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.math.ArithmeticUtils;
import uk.co.cylavik.math.RoundingMode;

public class Fraction extends CalcValue implements Orderable {

	public static final Fraction ZERO = new Fraction(0, 1);
	public static final Fraction ONE = new Fraction(1, 1);
	public static final Fraction TEN = new Fraction(10, 1);

	/**
	 * Read by every call to the two-argument constructor; changing it affects only values created
	 * afterwards.
	 */
	private static FractionForm defaultForm = FractionForm.MIXED;

	private final long numerator;
	private final long denominator;
	private final FractionForm form;

	@Override
	public int compareTo(Object obj) {
		return compare((Fraction) obj);
	}

	@Override
	public CalcValue absoluteValue() {
		return abs();
	}

	@Override
	public CalcValue negated() {
		return negate();
	}

	public static Fraction parse(String str) {
		try {
			int slash = str.indexOf('/');
			// One slash means improper "n/d" and two mean mixed "w/n/d"; text with no slash is
			// rejected.
			int secondSlash = slash < 0 ? -1 : str.indexOf('/', slash+1);
			if (slash < 0) {
				throw new NumberFormatException("Invalid fraction format");
			} else if (secondSlash < 0) {
				long num = Long.parseLong(str.substring(0, slash));
				long den = Long.parseLong(str.substring(slash+1));
				// The sign belongs on the numerator, as in "-7/3". A zero denominator passes here
				// and then fails in the constructor with ArithmeticException.
				if (den < 0) {
					throw new NumberFormatException("Invalid fraction format");
				}
				return new Fraction(num, den, FractionForm.IMPROPER);
			} else {
				// The leading minus applies to the whole mixed value. For "-2/1/3", whole is 2,
				// num 1 and den 3, so the improper numerator is 1 + 3 * 2 = 7 and the result is
				// -7/3.
				boolean negative = str.startsWith("-");
				long whole = Long.parseLong(str.substring(negative ? 1 : 0, slash));
				long num = Long.parseLong(str.substring(slash+1, secondSlash));
				long den = Long.parseLong(str.substring(secondSlash+1));
				if (num < 0 || den < 0) {
					throw new NumberFormatException("Invalid fraction format");
				}
				long improperNumerator = num + den * whole;
				return new Fraction(negative ? -improperNumerator : improperNumerator, den, FractionForm.MIXED);
			}
		} catch (IndexOutOfBoundsException e) {
			// Bad substring bounds are reported as the same NumberFormatException as other
			// malformed text.
			throw new NumberFormatException("Invalid fraction format");
		}
	}

	public static void setDefaultForm(FractionForm form) {
		Fraction.defaultForm = form;
	}

	public Fraction(long num, long den) {
		this(num, den, defaultForm);
	}

	public Fraction(long num, long den, FractionForm form) {
		// Long.MIN_VALUE is refused in either part because negating it overflows back to itself,
		// and both sign normalisation and negate depend on negation.
		if (den == 0) {
			throw new ArithmeticException("Division by zero");
		} else if (num == Long.MIN_VALUE) {
			throw new ArithmeticException("Fraction numerator out of range");
		} else if (den == Long.MIN_VALUE) {
			throw new ArithmeticException("Fraction denominator out of range");
		} else if (num == 0) {
			// Every zero becomes 0/1, so equals and hashCode agree for zeros such as 0/5 and 0/-3.
			this.numerator = 0;
			this.denominator = 1;
		} else {
			// reduce sign
			if (den < 0) {
				num = -num;
				den = -den;
			}
			// Dividing both parts by their gcd leaves the fraction in lowest terms, for example
			// 6/4 becomes 3/2.
			long gcd = ArithmeticUtils.gcd(num, den);
			num /= gcd;
			den /= gcd;
			this.numerator = num;
			this.denominator = den;
		}
		this.form = form;
	}

	public long getNumerator() {
		return numerator;
	}

	public long getDenominator() {
		return denominator;
	}

	public FractionForm getForm() {
		return form;
	}

	public boolean isImproper() {
		// With a reduced positive denominator this holds only when the magnitude is above one, so
		// 1/1 and -1/1 do not count.
		return Math.abs(numerator) > denominator;
	}

	public boolean isDefaultForm() {
		return form == defaultForm;
	}

	public CalcValue withDefaultForm() {
		// Form only affects writing, so the numerator and denominator carry over and the
		// constructor's reduction changes nothing.
		return form != defaultForm ? new Fraction(numerator, denominator, defaultForm) : this;
	}

	public Fraction toggleForm() {
		FractionForm newForm = this.form == FractionForm.MIXED ? FractionForm.IMPROPER : FractionForm.MIXED;
		return new Fraction(numerator, denominator, newForm);
	}

	public CalcValue asInteger(int radix) {
		// A whole value becomes a CalcReal in the given radix; any other value stays as this
		// fraction.
		return denominator == 1 ? CalcReal.ofLong(numerator, radix) : this;
	}

	@Override
	public CalcInteger toInteger(RoundingMode roundingMode) {
		return toRadix(10).toInteger(roundingMode);
	}

	@Override
	public CalcReal toRadix(int radix) {
		return CalcReal.ofLong(numerator, radix).divide(CalcReal.ofLong(denominator, radix));
	}

	@Override
	public int roundToInt(RoundingMode roundingMode) {
		return toRadix(10).roundToInt(roundingMode);
	}

	@Override
	public double toDouble() {
		return (double)numerator / (double)denominator;
	}

	public int compare(Fraction other) {
		// Cross-multiplying keeps the order because both denominators are positive: 1/3 against
		// 2/5 compares 5 with 6 and gives -1.
		long p1 = this.numerator * other.denominator;
		long p2 = other.numerator * this.denominator;
		return p1 > p2 ? +1 : p1 < p2 ? -1 : 0;
	}

	@Override
	public int signum() {
		return numerator > 0 ? 1 : numerator < 0 ? -1 : 0;
	}

	@Override
	public boolean isOne() {
		// After reduction the two parts are equal only for 1/1.
		return numerator == denominator;
	}

	@Override
	public boolean isWhole() {
		return denominator == 1;
	}

	@Override
	public boolean fitsInt() {
		return denominator == 1;
	}

	public Fraction negate() {
		// Built with the two-argument constructor, so the result takes the default form, not this
		// one's.
		return numerator != 0 ? new Fraction(-numerator, denominator) : this;
	}

	public Fraction abs() {
		return numerator < 0 ? new Fraction(-numerator, denominator) : this;
	}

	public Fraction add(Fraction other) {
		// a/b + c/d is built as (ad + cb)/bd and left to the constructor to reduce: 1/6 + 1/3
		// gives 9/18, stored as 1/2.
		return other.isZero() ? this : isZero() ? other :
				new Fraction(numerator * other.denominator + other.numerator * denominator, denominator * other.denominator);
	}

	public Fraction subtract(Fraction other) {
		return other.isZero() ? this : isZero() ? other.negate() :
				new Fraction(numerator * other.denominator - other.numerator * denominator, denominator * other.denominator);
	}

	public Fraction multiply(Fraction other) {
		return isZero() || other.isZero() ? ZERO : other.isOne() ? this : isOne() ? other :
				new Fraction(numerator * other.numerator, denominator * other.denominator);
	}

	public Fraction divide(Fraction other) {
		if (other.isZero()) {
			throw new ArithmeticException("Division by zero");
		}
		// Multiplies by the reciprocal. A negative divisor makes the new denominator negative,
		// which the constructor moves to the numerator: 1/2 divided by -1/3 gives 3/-2, stored as
		// -3/2.
		return isZero() ? ZERO : other.isOne() ? this :
				new Fraction(numerator * other.denominator, denominator * other.numerator);
	}

	/**
	 * Remainder after truncating division, so the sign follows the dividend. Example: 7/2 by 1/3
	 * gives quotient = 21/2 = 10, and the result is 7/2 - 10/3 = 1/6.
	 */
	public Fraction remainder(Fraction other) {
		if (other.isZero()) {
			throw new ArithmeticException("Division by zero");
		}
		if (isZero()) {
			return ZERO;
		}
		long quotient = numerator * other.denominator / (denominator * other.numerator);
		return subtract(other.multiply(new Fraction(quotient, 1)));
	}

	public Fraction pow(Fraction other) {
		return powRational(other.numerator, other.denominator);
	}

	public Fraction root(Fraction other) {
		// A root by p/q is the power q/p, so the root by 3 of 8/27 is the power 1/3, giving 2/3.
		return powRational(other.denominator, other.numerator);
	}

	/**
	 * Raises this to the power n/d exactly, or throws when the result is not rational.
	 */
	private Fraction powRational(long n, long d) {
		// Moving the sign to n keeps d positive; a zero d arises from a root by zero.
		if (d < 0) {
			d = -d;
			n = -n;
		}
		if (d == 0) {
			throw new ArithmeticException("Zeroth root");
		}
		if (isZero()) {
			if (n == 0) {
				throw new ArithmeticException("Zero to power zero");
			} else if (n < 0) {
				throw new ArithmeticException("Division by zero");
			} else {
				return ZERO;
			}
		} else if (n == 0) {
			return ONE;
		}
		long num, den;
		// A negative exponent inverts the base by swapping its parts and continues with -n, so
		// (2/3)^-1 becomes 3/2. A negative base puts the sign in den, which the final constructor
		// moves back.
		if (n >= 0) {
			num = this.numerator;
			den = this.denominator;
		} else {
			num = this.denominator;
			den = this.numerator;
			n = -n;
		}
		// Roots come before powers, so each part must be a perfect d-th power: (4/9)^(3/2) takes
		// the roots 2 and 3, then cubes them to 8/27.
		if (d > 1) {
			num = integerRoot(num, d);
			den = integerRoot(den, d);
		}
		if (n > 1) {
			num = ArithmeticUtils.safePower(num, n);
			den = ArithmeticUtils.safePower(den, n);
		}
		return new Fraction(num, den);
	}

	@Override
	public String toString() {
		StringBuilder buf = scratchBuffer();
		// Writes the value with no format limits, unlike apply.
		appendValue(buf);
		return buf.toString();
	}

	@Override
	public boolean apply(StringBuilder buf, NumberFormat format) {
		// denominators are limited to five digits
		if (Math.abs(numerator) <= format.maxFractionNum && denominator <= format.maxFractionDen) {
			int start = buf.length();
			int length = appendValue(buf);
			// A value within the part limits but too long replaces only what it wrote with
			// "Error." and still returns true; values outside the part limits return false.
			if (length > format.maxLength) {
				buf.setLength(start);
				buf.append("Error.");
			}
			return true;
		} else {
			buf.append("Error.");
			return false;
		}
	}

	@Override
	public boolean canDisplay(NumberFormat format) {
		// check numbers aren't too big
		// must check via conversion to string because lengths may differ
		return Math.abs(numerator) <= format.maxFractionNum && denominator <= format.maxFractionDen &&
				appendValue(scratchBuffer()) <= format.maxLength;
	}

	/**
	 * Returns the number of characters appended, less the sign: maxLength counts digit places, as
	 * for a typed entry and a real's precision. MIXED writes "whole/rem/den", for example -7/3
	 * gives "-2/1/3". When the whole part is zero, or the form is IMPROPER, it writes "num/den".
	 */
	private int appendValue(StringBuilder buf) {
		int count = buf.length();
		long num = numerator;
		if (num < 0) {
			buf.append('-');
			// The sign is added into count, so the subtraction below leaves it out. Example: -7/3
			// IMPROPER writes "-7/3" and returns 3, while MIXED writes "-2/1/3" and returns 5.
			num = -numerator;
			++count;
		}
		long whole = num / denominator;
		// A proper fraction has whole 0 and is written as num/den even in MIXED form, so 2/3 is
		// never shown as "0/2/3".
		if (whole != 0 && form == FractionForm.MIXED) {
			buf.append(whole);
			buf.append('/');
			num %= denominator;
		}
		buf.append(num);
		buf.append('/');
		buf.append(denominator);
		count = buf.length() - count;
		return count;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof Fraction)) {
			return false;
		} else {
			Fraction rhs = (Fraction)obj;
			// The form is ignored, so 7/3 mixed equals 7/3 improper; hashCode below uses the same
			// two fields.
			return numerator == rhs.numerator && denominator == rhs.denominator;
		}
	}

	@Override
	public int hashCode() {
		return (17 * 31 + (int)(numerator ^ numerator >>> 32)) * 31 + (int)(denominator ^ denominator >>> 32);
	}

	/**
	 * Returns the exact integer root of num for the given index, or throws when none exists.
	 */
	private static long integerRoot(long num, long root) {
		if (num < 0 && (root & 1) == 0) {
			throw new ArithmeticException("Complex root");
		} else if (num == 0) {
			return 0;
		} else if (root == 1) {
			return num;
		}
		// An odd root of a negative number is the negative of the root of its magnitude, so -8
		// with root 3 gives -2.
		boolean negative = num < 0;
		if (negative) {
			num = -num;
		}
		// StrictMath gives the same result on every platform. Example: 27 with root 3 gives 3.0,
		// which rounds to 3 and is kept since 3^3 = 27. By contrast, 2 with root 2 rounds to 1,
		// and since 1^2 != 2 it throws "Irrational root".
		long result = Math.round(StrictMath.pow(num, 1.0 / root));
		if (ArithmeticUtils.safePower(result, root) != num) {
			throw new ArithmeticException("Irrational root");
		}
		return negative ? -result : result;
	}

}
