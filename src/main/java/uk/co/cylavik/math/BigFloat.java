package uk.co.cylavik.math;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Arbitrary precision floating point number.
 * <p>
 * A {@code BigFloat} holds a sign, a word exponent and a fixed array of digit words.  The
 * number of digits per word, the precision and the display limits are controlled by a
 * {@link Radix} instance.
 * </p>
 * <p>
 * Instances are mutable until they are frozen; arithmetic methods operate in place on the
 * instance they are called on.  Once frozen (e.g. by {@link #normalize()}) any attempt to
 * modify the instance throws an {@link IllegalStateException}.
 * </p>
 */
public class BigFloat implements Comparable {
	/**
	 * A nonzero value is sign times the sum of digits[i]*base^(wordExponent-1-i), with each word
	 * in 0..base-1 holding group digits of the radix. For example, with a group of 3, words {12,
	 * 500, 0, 0, 0, 0} at wordExponent 1 are 12.5. Rendering and normalize throw above this
	 * exponent and turn values below its negation into zero.
	 */
	public static final int MAX_EXPONENT = 999;

	/**
	 * multiplyDigits names words 0 to 5 directly, so this count cannot change without rewriting
	 * it.
	 */
	public static final int WORDS = 6;

	private final Radix context;
	private final int[] digits = new int[WORDS];

	private boolean immutable = false;

	private int wordExponent;
	private int sign;
	/**
	 * Twice WORDS long, created on demand by checkMutable(REQUIRED) and released by freeze().
	 * subtractDigitsAt and divideWithRemainder work in it so a shifted operand keeps its low
	 * words.
	 */
	private int[] scratch;
	/**
	 * Zero means not yet cached; a hash is only stored once the instance is frozen.
	 */
	private volatile int cachedHash;

	/**
	 * Starts as a mutable zero: sign 0, exponent 0, all words 0.
	 */
	BigFloat(Radix context) {
		this.context = context;
	}

	BigFloat(BigFloat copyFrom) {
		this(copyFrom.context);
		copyFrom(copyFrom);
	}

	BigFloat(String value, Radix context) {
		this(context);
		parse(value);
	}

	/**
	 * Create a new BigFloat from a {@code long} value
	 *
	 * @param value
	 * 		any {@code long} value other than {@link Long#MIN_VALUE}
	 * @param context
	 * 		A {@link Radix} instance that defines the underlying behaviour
	 */
	BigFloat(long value, Radix context) {
		this(context);
		setLong(value);
	}

	/**
	 * Create a new, normalized and immutable BigFloat from a {@code String} value.
	 * <p>
	 * An optional sign may be followed by digits of the radix, an optional radix point and an
	 * optional decimal exponent introduced by {@code 'e'} (or {@code 'E'} for radixes below 15).
	 * </p>
	 *
	 * @param value
	 * 		a non-null string representation in the given radix
	 * @param radix
	 * 		the radix of the value
	 */
	public BigFloat(String value, int radix) {
		// normalize rounds and then freezes, so the public constructors never hand out a
		// modifiable value.
		this(value, Radix.forRadix(radix));
		normalize();
	}

	/**
	 * Create a new, normalized and immutable BigFloat from a {@code long} value
	 *
	 * @param value
	 * 		any {@code long} value other than {@link Long#MIN_VALUE}
	 * @param radix
	 * 		the radix of the value
	 */
	public BigFloat(long value, int radix) {
		this(value, Radix.forRadix(radix));
		normalize();
	}

	// Instance methods //

	/**
	 * Is this BigFloat available for modification
	 *
	 * @return {@code false} once {@link #freeze()} has been called
	 */
	public boolean isMutable() {
		return !immutable;
	}

	/**
	 * Get the radix of this instance
	 *
	 * @return the radix of the {@link Radix} context
	 */
	public int getRadix() {
		return context.radix;
	}

	/**
	 * Get the sign value of this instance, as indicated by a value of -1, 0, or +1
	 *
	 * @return an integer {@code x}, with {@code -1 <= x <= 1}
	 */
	public int getSign() {
		return sign;
	}

	/**
	 * Exponent of this instance counted in whole digit words.
	 *
	 * @return the number of words before the radix point
	 */
	int getWordExponent() {
		return wordExponent;
	}

	/**
	 * The exponent value of the leading digit for this number, where positive and negative
	 * values represent whole or fractional numbers, respectively.
	 *
	 * @return the exponent, or zero for a zero value
	 */
	public int getExponent() {
		// With a group of 3, word 12 at wordExponent 1 has one leading zero digit, giving 3-1-1 =
		// 1 for the value 12.
		return sign == 0 ? 0 : wordExponent*context.group - leadingZeroDigits() - 1;
	}

	/**
	 * Number of significant digits held, discounting leading and trailing zeroes
	 *
	 * @return the digit count, or zero for a zero value
	 */
	public int getDigitCount() {
		// With a group of 3 and words {12, 0, 0, 0, 0, 0} this is 18-1-15 = 2.
		return sign == 0 ? 0 : context.group*WORDS - leadingZeroDigits() - trailingZeroDigits();
	}

	/**
	 * Is the value a whole number
	 *
	 * @return <code>true</code> for zero, for values whose digits all lie before the radix point,
	 * 			or where all fractional digits are zero
	 */
	public boolean isWhole() {
		boolean ans = false;

		// A nonzero value with a word exponent of 0 or less has only fractional digits, so ans
		// stays false.
		if (sign == 0 || wordExponent >= WORDS) {
			ans = true;
		} else if (wordExponent > 0) {
			ans = true;
			for (int i=wordExponent; i<WORDS; i++) {
				if (digits[i] != 0) {
					ans = false;
					break;
				}
			}
		}

		return ans;
	}

	/**
	 * The value can be expressed as an integer without information loss
	 *
	 * @return <code>true</code> if the value is a whole number that is inside the range
	 * 			-{@link Integer#MAX_VALUE} to {@link Integer#MAX_VALUE}
	 */
	public boolean fitsInt() {
		boolean ans = false;
		if (isWhole()) {
			try {
				// Overflow?
				long longValue = longValue();
				// The range is symmetric, so Integer.MIN_VALUE is reported as not fitting.
				ans = longValue >= (-Integer.MAX_VALUE) && longValue <= Integer.MAX_VALUE;
			}

			catch (ArithmeticException e) {
				// Overflow
			}
		}
		return ans;
	}

	/**
	 * A string representation of this value, using a {@code '.'} as the radix point
	 *
	 * @return a string form with prefixed {@code '-'} for negative values.  Large and small
	 * 			exponents (outside the radix's display limits) are shown in exponential form.
	 */
	public String toString() {
		String ans;
		if (sign == 0) {
			ans = "0";
		} else {
			StringBuilder sb = new StringBuilder();
			int highest = highestNonZeroIndex();

			for (int i=0; i<=highest; i++) {
				// Inner words keep their leading zeroes so each fills a full group; only the last
				// word drops its trailing zeroes.
				appendWord(sb, digits[i], i > 0, i < highest);
			}
			int length = sb.length();
			int exponent = getExponent();

			// Exponents from displayWidth upward use the form d.ddde+N.
			if (exponent >= context.displayWidth) {
				if (length > 1) {
					sb.insert(1, '.');
				}
				sb.append("e+");
				sb.append(exponent);
			} else if (exponent >= 0) {
				// Pads with zeroes until the whole number part is complete, then places the point
				// only if fraction digits remain.
				while (length <= exponent) {
					sb.append("0");
					length++;
				}
				if (length > exponent+1) {
					sb.insert(exponent+1, '.');
				}
			} else if (exponent >= context.minExponent) {
				// For exponent -3 and digits "12" this inserts two zeroes and then "0.", giving
				// 0.0012.
				for (int i=-1; i>exponent; i--) {
					sb.insert(0, '0');
				}
				sb.insert(0, "0.");
			} else {
				if (length > 1) {
					sb.insert(1, '.');
				}
				sb.append("e");
				sb.append(exponent);
			}

			if (sign < 0) {
				sb.insert(0, '-');
			}
			ans = sb.toString();
		}
		return ans;
	}

	/**
	 * Compare the value of two BigFloat instances for algebraic order.
	 *
	 * @param other
	 * 		Object form of another BigFloat, cast internally to this type and therefore
	 * 		will throw a {@link ClassCastException} if it isn't a BigFloat
	 * @return as for the {@link Comparable} contract
	 */
	public int compareTo (Object other) {
		return compareSigned((BigFloat) other);
	}

	/**
	 * Compare the magnitude of this value with {@code other}, ignoring the signs for compare
	 *
	 * @param other
	 * 		another BigFloat
	 * @return +1 if the magnitude of {@code this} is higher than {@code other}, zero if they
	 * 			are identical, or -1 if {@code other}'s magnitude is higher
	 */
	public int compareMagnitude(BigFloat other) {
		int ans;
		if (this == other) {
			ans = 0;
		} else {
			if (context.radix != other.context.radix) {
				throw new IllegalArgumentException("Cannot compare values of different radix");
			} else if (sign == 0) {
				ans = other.sign == 0 ? 0 : -1;
			} else if (other.sign == 0) {
				ans = 1;
			} else {
				// The word exponents differ, so the arrays are compared at that offset, and
				// missing words count as zero.
				ans = compareArraysAt(digits, other.digits, wordExponent-other.wordExponent);
			}
		}
		return ans;
	}

	/**
	 * Compare the signed value of this value with {@code other}
	 *
	 * @param other
	 * 		another BigFloat
	 * @return as for {@link #compareTo(Object)}
	 * @see #compareTo(Object)
	 */
	public int compareSigned(BigFloat other) {
		int ans;

		if (this == other) {
			ans = 0;
		} else if (context.radix != other.context.radix) {
			throw new IllegalArgumentException("Cannot compare values of different radix");
		} else if (sign != 0 || other.sign != 0) {
			if (sign > other.sign) {
				ans = 1;
			} else if (sign < other.sign) {
				ans = -1;
			} else {
				int offset = wordExponent-other.wordExponent;
				// With equal nonzero signs, multiplying by the sign reverses the magnitude order
				// for negatives.
				ans = sign*compareArraysAt(digits, other.digits, offset);
			}
		} else {
			ans = 0;
		}
		return ans;
	}


	/**
	 * The whole number part of the value as an {@code int}
	 *
	 * @return the {@code int} value
	 * @throws ArithmeticException
	 * 		if the value does not fit in an {@code int}
	 */
	public int intValue() {
		long longValue = longValue();
		if (longValue < -Integer.MAX_VALUE || longValue > Integer.MAX_VALUE) {
			throw new ArithmeticException("Value out of integer range");
		}
		return (int) longValue;
	}

	/**
	 * The whole number part of the value as a {@code long}
	 *
	 * @return the {@code long} value
	 * @throws ArithmeticException
	 * 		if the value does not fit in a {@code long}
	 */
	public long longValue() {
		long ans = 0L;

		if (sign != 0) {
			if (wordExponent > 0) {
				for (int i=0; i<wordExponent; i++) {
					// Only words before the radix point are read, so the fraction is truncated
					// toward zero. Each word carries the sign, so negative values accumulate
					// downwards.
					ans = ArithmeticUtils.safeAdd(ArithmeticUtils.safeMultiply(ans, context.base), digits[i]*sign);
				}

				// Long.MIN_VALUE is rejected too, matching setLong, which cannot take it.
				if (ans == Long.MIN_VALUE) {
					throw new ArithmeticException("Value out of long range");
				}
			}
		}

		return ans;
	}

	/**
	 * Conversion of the whole number part of the value into a BigInteger.
	 *
	 * @return BigInteger of the whole number part
	 */
	public BigInteger toBigInteger() {
		BigInteger ans;

		if (sign == 0 || wordExponent <= 0) {
			ans = BigInteger.ZERO;
		} else {
			BigInteger base = BigInteger.valueOf(context.base);
			ans = BigInteger.ZERO;

			int useDigits = Math.min(wordExponent, WORDS);
			for (int i=0; i<useDigits; i++) {
				ans = ans.multiply(base).add(BigInteger.valueOf(digits[i]));
			}
			// Words beyond WORDS are zero, so the integer is scaled up by
			// base^(wordExponent-WORDS).
			if (wordExponent > WORDS) {
				ans = ans.multiply(base.pow(wordExponent-useDigits));
			}
			if (sign < 0) {
				ans = ans.negate();
			}
		}
		return ans;
	}

	// Equality and hashing

	/**
	 * Equivalence test for this BigFloat
	 *
	 * @param other
	 * 		any object, only a BigFloat instance or sub-class will be tested for equivalence
	 * @return <code>true</code> if <code>other</code> represents the exact same value, and is
	 * of the same radix
	 */
	public boolean equals(Object other) {
		boolean ans = false;

		if (other == this) {
			ans = true;
		} else if (other instanceof BigFloat) {
			BigFloat that = (BigFloat) other;

			// Compares the stored form field by field, using the same fields that hashCode mixes,
			// so equal instances hash alike.
			if (this.context.radix == that.context.radix
					&& this.sign == that.sign && this.wordExponent == that.wordExponent) {
				ans = Arrays.equals(that.digits, this.digits);
			}
		}

		return ans;
	}

	/**
	 * Standard {@link Object#hashCode()} method, computed from the fields that define
	 * the value (and radix) of this instance.  Only cached once the instance is immutable.
	 *
	 * @return integer hash that aligns with the {@link #equals(Object)} outcome
	 */
	public int hashCode() {
		int ans = cachedHash;

		if (ans == 0) {
			ans = 31*17 + context.radix;
			ans = 31*ans + sign;
			ans = 31*ans + wordExponent;
			ans = 31*ans + Arrays.hashCode(digits);

			// A mutable value may still change, so its hash is recomputed on each call. A hash
			// that works out to zero is never cached.
			if (immutable) {
				cachedHash = ans;
			}
		}

		return ans;
	}

	/**
	 * Creates a new instance whose value is equal to the unit-in-the-last-place (ULP) of the value
	 *
	 * @return a new immutable BigFloat whose value is one unit of the last digit of the
	 * 			radix's precision, or zero for a zero value
	 */
	public BigFloat unitInLastPlace() {
		BigFloat ans = new BigFloat(context);

		if (sign != 0) {
			ans.sign = 1;
			// This is the exponent of the last digit within the precision. With a group of 3,
			// exponent 4 and precision 10 it is -5. floorDiv gives -2 and column 1, so the word is
			// powers[1] at wordExponent -1, which is 1e-5 in radix 10.
			int exponent = getExponent()-context.precision+1;
			int quotient = floorDiv(exponent, context.group);
			int colIndex = exponent - quotient*context.group;
			ans.wordExponent = quotient+1;

			// Use the precomputed radix powers
			ans.digits[0] = context.powers[colIndex];
		}

		return ans.freeze();
	}

	/**
	 * Render the value with at most a given number of digits, switching to exponential form
	 * when the exponent is outside the range {@code minExponent} to {@code significantDigits-1}
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param significantDigits
	 * 		the maximum number of digits shown
	 * @param minPlaces
	 * 		the number of places after the "." point
	 * @param minExponent
	 * 		the lowest exponent shown without exponential form
	 * @param padTrailingZeros
	 * 		if <code>true</code> then trailing zero digits are shown
	 */
	public void appendFormatted(StringBuilder builder, int significantDigits, int minPlaces, int minExponent, boolean padTrailingZeros) {
		if (significantDigits < 1) {
			throw new IllegalArgumentException("Number of display digits must be at least one");
		}
		if (minPlaces < 0 || minPlaces >= significantDigits) {
			throw new IllegalArgumentException("Number of places must be in the range 0 to digits-1");
		}
		int exponent = getExponent();
		BigFloat rounder;

		if (exponent >= significantDigits || exponent < minExponent) {
			appendSignificant(builder, minPlaces+1, padTrailingZeros);
		} else {
			// Round to the digits available for the whole number part and the places
			exponent++;
			rounder = roundedTo(Math.min(exponent+minPlaces, significantDigits), RoundingMode.HALF_UP);

			// Rounding may carry into a new digit, for example 9.99 to 10.0, so the exponent is
			// read again and may now require exponential form.
			exponent = rounder.getExponent();
			if (exponent >= significantDigits) {
				rounder.appendSignificant(builder, minPlaces+1, padTrailingZeros);
			} else {
				// Whole digits plus places must stay within significantDigits.
				int availableDigits = exponent > 0
						? Math.min(minPlaces, significantDigits-1-exponent) : minPlaces;
				rounder.appendPlaces(builder, availableDigits, padTrailingZeros);
			}
		}
	}

	/**
	 * Render the value in plain form, rounded to a number of places after the "." point
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param places
	 * 		the number of places after the "." point
	 * @param padTrailingZeros
	 * 		if {@code true} then trailing zero places are shown
	 */
	public void appendPlaces(StringBuilder builder, int places, boolean padTrailingZeros) {
		if (places < 0) {
			throw new IllegalArgumentException("Number of places must be >= 0");
		}

		// The digit count is the whole digits plus places; for a fraction, the zeroes after the
		// point use up part of it.
		BigFloat rounded = roundedTo(getExponent()+1+places, RoundingMode.HALF_UP);
		int exponent = rounded.getExponent();

		if (padTrailingZeros) {
			// Whole number digits plus all places
			int desiredDigits = Math.max(0, exponent)+places + 1;
			rounded.appendPlain(builder, desiredDigits);
		} else {
			// Without padding, this is at least the whole digits for exponent >= 0, otherwise the
			// significant digits plus the leading zeroes.
			int digits = exponent >= 0 ? Math.max(exponent+1, rounded.getDigitCount())
					: rounded.getDigitCount()-exponent;
			rounded.appendPlain(builder, digits);
		}
	}

	/**
	 * Render with exponential style, and a maximum number of digits
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param digits
	 * 		the total number of significant digits that are shown
	 * @param padTrailingZeros
	 * 		if {@code true} then trailing zero digits are shown
	 */
	public void appendSignificant(StringBuilder builder, int digits, boolean padTrailingZeros) {
		if (digits < 1) {
			throw new IllegalArgumentException("Number of significant digits must be at least one");
		}
		BigFloat rounded = roundedTo(digits, RoundingMode.HALF_UP);
		rounded.appendExponential(builder, padTrailingZeros ? digits : Math.max(1, rounded.getDigitCount()), 1);
	}

	/**
	 * Render with exponential style using exponents that are multiples of three, and a maximum
	 * number of digits
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param digits
	 * 		the total number of significant digits that are shown
	 * @param padTrailingZeros
	 * 		if <code>true</code> then trailing zero digits are shown
	 */
	public void appendScientific(StringBuilder builder, int digits, boolean padTrailingZeros) {
		if (digits < 1) {
			throw new IllegalArgumentException("Number of significant digits must be at least one");
		}
		BigFloat rounded = roundedTo(digits, RoundingMode.HALF_UP);
		rounded.appendExponential(builder, padTrailingZeros ? digits : Math.max(1, rounded.getDigitCount()), 3);
	}

	// Private instance helpers //

	/**
	 * Get a copy of this value, rounded to a target digit count
	 *
	 * @param digits
	 * 		maximum number of digits
	 * @return a BigFloat instance rounded to the requested size, this instance if no rounding
	 * 			is needed, or zero if the exponent is below the range
	 */
	private BigFloat roundedTo(int digits, RoundingMode mode) {
		BigFloat ans;

		// A value that is already short enough is returned as it is, which may be this mutable
		// instance.
		if (sign == 0 || getDigitCount() <= digits) {
			ans = this;
		} else {
			// Round to a lower digit count
			ans = new BigFloat(this).round(digits, mode).freeze();
		}

		int exponent = ans.getExponent();
		// Rounding may have carried the exponent past the limit.
		if (exponent > MAX_EXPONENT) {
			throw new OverflowException("Exponent out of range");
		} else if (exponent < -MAX_EXPONENT) {
			// Below the range the result flushes to zero instead of throwing.
			ans = new BigFloat(0, context);
		}

		return ans;
	}

	/**
	 * Write with plain style, controlling the number of digits.  Uses sign character prefix
	 * if necessary.
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param digits
	 * 		number of digits, including leading zeroes of fractional values
	 */
	private void appendPlain(StringBuilder builder, int digits) {
		if (sign < 0) {
			builder.append('-');
		}

		int exponent = getExponent();
		int leadingZeroes = 0;

		// The zero before the point counts towards digits. "." is written here only when more
		// zeroes follow; otherwise appendDigitString inserts it at index 0.
		if (exponent < 0) {
			// We expect to get a leading "0."
			leadingZeroes = Math.min(digits, -exponent);
			builder.append('0');

			if (leadingZeroes > 1) {
				builder.append('.');
				for (int i=1; i<leadingZeroes; i++) {
					builder.append('0');
				}
			}

			digits -= leadingZeroes;
		}
		appendDigitString(builder, digits, exponent+1);
	}

	/**
	 * Write in exponential format
	 *
	 * @param builder
	 * 		where the string representation is added
	 * @param digits
	 * 		number of digits
	 * @param exponentStep
	 * 		the written exponent is a multiple of this value
	 */
	private void appendExponential(StringBuilder builder, int digits, int exponentStep) {
		if (sign < 0) {
			builder.append('-');
		}

		// Compute step-down exponent
		int exponent = getExponent();
		// Steps the exponent down to a multiple of exponentStep, so exponentMod+1 digits precede the
		// point. With exponentStep 3, exponent 4 gives 12.345e3 and exponent -2 gives 12e-3.
		int exponentMod = (int) ArithmeticUtils.floorMod(exponent, exponentStep);
		exponent -= exponentMod;
		exponentMod++;

		// Always writes at least the digits before the point.
		appendDigitString(builder, digits < exponentMod ? exponentMod : digits, exponentMod);
		builder.append('e');
		builder.append(exponent);
	}

	/**
	 * Write a fixed number of digits
	 *
	 * @param builder
	 * 		where the digit string is sent
	 * @param digits
	 * 		the total number of digits to be placed
	 * @param decimalIndex
	 * 		the position of the "." character yet to be inserted
	 */
	private void appendDigitString(StringBuilder builder, int digits, int decimalIndex) {
		int digitIndex = 0;
		int wordIndex = 0;
		if (sign == 0) {
			while (digitIndex < digits) {
				if (digitIndex==decimalIndex) {
					builder.append('.');
				}
				builder.append('0');
				digitIndex++;
			}
		} else {
			int powerIndex;
			int v;
			int digit;
			int wordValue;
			boolean isLeading = true;
			while (digitIndex < digits) {
				// Words past the array read as zero, so trailing zeroes can be padded out to the
				// requested count.
				wordValue = wordIndex < WORDS ? this.digits[wordIndex] : 0;

				for (powerIndex=context.group-1; powerIndex>= 0; powerIndex--) {
					v = context.powers[powerIndex];
					digit = (wordValue)/v;

					// Zeroes ahead of the first nonzero digit are skipped, and decimalIndex counts
					// only the digits written.
					if (!isLeading || digit > 0) {
						if (digitIndex==decimalIndex) {
							builder.append('.');
						}
						builder.append(Radix.DIGIT_CHARS[digit]);

						isLeading = false;
						digitIndex++;
						if (digitIndex == digits) {
							// Only leaves the column loop; the outer loop then ends because
							// digitIndex equals digits.
							break;
						}
					}

					wordValue -= digit*v;
				}
				wordIndex++;
			}
		}
	}

	/**
	 * Turn off mutability of this instance.
	 *
	 * @return this instance, whose {@link #isMutable()} will return {@code false}.
	 */
	BigFloat freeze() {
		immutable = true;
		scratch = null; // Scratch space is no longer needed
		return this;
	}

	BigFloat copyFrom(BigFloat other) {
		// Copies sign, exponent and words only; this instance keeps its own context and frozen
		// state.
		checkMutable(Requirement.NOT_REQUIRED);
		sign = other.sign;
		wordExponent = other.wordExponent;
		System.arraycopy(other.digits, 0, digits, 0, WORDS);

		return this;
	}

	/**
	 * Initialise the value from a simple {@code long} value
	 *
	 * @param value
	 * 		the {@code long} value to be used, other than {@link Long#MIN_VALUE}
	 * @return this instance
	 */
	BigFloat setLong(long value) {
		checkMutable(Requirement.NOT_REQUIRED);
		if (value == Long.MIN_VALUE) {
			// Its negation overflows, so it cannot be turned into a magnitude.
			throw new IllegalArgumentException("Cannot set register to Long.MIN_VALUE");
		}

		sign = 0;
		wordExponent = 0;
		Arrays.fill(digits, 0);

		if (value != 0) {
			sign = value > 0 ? 1 : -1;
			if (value < 0) {
				value = -value;
			}
			// A value below base fits a single word. Larger values are prepended lowest word
			// first, which leaves a nonzero leading word.
			if (value < context.base) {
				wordExponent = 1;
				digits[0] = (int) value;
			} else {
				while (value > 0) {
					prependWord ((int) (value%context.base));
					value /= context.base;
				}
			}
		}

		return this;
	}

	/**
	 * Set the value of this instance based on a string representation
	 *
	 * @param value
	 * 		see {@link #BigFloat(String, int)}
	 */
	BigFloat parse(String value) {
		checkMutable(Requirement.NOT_REQUIRED);
		int windowLimit = value.length();
		if (windowLimit == 0) {
			throw new NumberFormatException("Empty string value");
		}

		try {
			int index = 0;
			int sign;

			// Sign is the only prefix we expect
			if (value.charAt(0) == '-') {
				index++;
				sign = -1;
			} else if (value.charAt(0) == '+') {
				index++;
				sign = 1;
			} else {
				sign = 1;
			}

			char c;
			// Sized to the whole string, which is enough for every digit it can hold.
			char[] mantissaChars = new char[windowLimit];
			int mantissaLength = 0;
			boolean afterDecimalPoint = false;
			boolean appliedDigits = false;
			boolean ignoringLeadingZeroes = true;
			boolean foundExponent = false;
			// Counts the digits before the point, less any zeroes right after the point that
			// precede the first nonzero digit, so the value is 0.mantissa times radix^exponent.
			int exponent = 0;

			// Parse the digits and decimal point
			while (index < windowLimit && !foundExponent) {
				c = value.charAt(index++);

				// 'E' marks the exponent only below radix 15; from 15 up it goes to the digit
				// branch. Lowercase 'e' always marks the exponent.
				if (c == 'e' || (c == 'E' && context.radix < 15)) {
					foundExponent = true;
				} else if (c == '.') {
					if (afterDecimalPoint) {
						throw new NumberFormatException("Cannot parse '" + value +" as a BigFloat");
					}
					afterDecimalPoint = true;
				} else if (ignoringLeadingZeroes && c == '0') {
					appliedDigits = true;
					if (afterDecimalPoint) {
						exponent--;
					}
				} else {
					int digit = Radix.DIGIT_VALUES[c];
					if (digit < 0 || digit >= context.radix) {
						throw new NumberFormatException("Cannot parse '" + value +" as a BigFloat in radix " + context.radix);
					}

					mantissaChars[mantissaLength++] = c;
					appliedDigits = true;
					ignoringLeadingZeroes = false;

					// Digits before the radix point raise the exponent
					if (!afterDecimalPoint) {
						exponent++;
					}
				}
			}

			if (foundExponent) {
				int exponentSign;
				int exponentDigit;
				int exponentValue = 0;

				// An 'e' at the end of the string throws IndexOutOfBoundsException here, which the
				// catch turns into NumberFormatException.
				if (value.charAt(index) == '+') {
					exponentSign = 1;
					index++;
				} else if (value.charAt(index) == '-') {
					exponentSign = -1;
					index++;
				} else {
					exponentSign = 1;
				}

				// mantissaChars.length equals the string length, so this rejects a sign with no
				// exponent digits after it.
				if (index == mantissaChars.length) {
					throw new NumberFormatException("Cannot parse '" + value +" as a BigFloat");
				}

				// We only permit decimal exponents
				while (index < mantissaChars.length) {
					c = value.charAt(index++);
					exponentDigit = Radix.DIGIT_VALUES[c];
					if (exponentDigit < 0 || exponentDigit > 9) {
						throw new NumberFormatException("Cannot parse '" + value +" as a BigFloat");
					}

					exponentValue = exponentValue*10 + exponentDigit;
				}

				exponent += exponentValue*exponentSign;
			}

			if (!appliedDigits) {
				throw new NumberFormatException("Cannot parse '" + value + " as a BigFloat");
			}

			setLong(0);

			// No mantissa digits is a zero value.
			if (mantissaLength > 0) {
				this.sign = sign;
				// Shifts the exponent so floorDiv yields the word exponent and colIndex the column
				// of the first digit. With a group of 3, "12.5" has exponent 2, and 4 gives
				// wordExponent 1 and column 1, so the words are 12 and 500.
				exponent += context.group-1;
				int colIndex;
				int digit;
				int wordIndex = 0;
				wordExponent = floorDiv(exponent, context.group);
				colIndex = exponent-context.group*wordExponent;
				index = 0;
				// Digits beyond WORDS words are not stored; the loop below uses them only for
				// rounding.
				while (index < mantissaLength && wordIndex < WORDS) {
					digit = Radix.DIGIT_VALUES[mantissaChars[index++]];

					digits[wordIndex] += digit*context.powers[colIndex];

					if (colIndex > 0) {
						colIndex--;
					} else {
						wordIndex++;
						colIndex = context.group-1;
					}
				}

				// Round on the mantissa digits that did not fit
				int radixRound = context.radix / 2;
				while (index < mantissaLength) {
					int nextDigit = Radix.DIGIT_VALUES[mantissaChars[index++]];

					if (nextDigit < radixRound) {
						break;
					}
					if (!context.isEven() && nextDigit <= radixRound) {
						// Exactly half, the following digits decide
						continue;
					}
					// Adds one unit at the lowest word; a carry out of word 0 becomes a new
					// leading word.
					int carry = addCarry(digits, 1, WORDS-1);
					if (carry > 0) {
						// Rolled over at top column
						prependWord (carry);
					}
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NumberFormatException("Cannot parse '" + value + " as a BigFloat");
		}

		return this;
	}

	/**
	 * Give this instance an absolute value
	 */
	BigFloat abs() {
		checkMutable(Requirement.NOT_REQUIRED);
		if (sign < 0) {
			sign = +1;
		}
		return this;
	}

	/**
	 * Negate the value of this instance
	 *
	 * @return this instance
	 */
	BigFloat negate() {
		checkMutable(Requirement.NOT_REQUIRED);
		// Zero stays zero.
		sign = -sign;
		return this;
	}

	/**
	 * Add a BigFloat value to this instance
	 * <p>
	 * If the other instance is negligible against this one it is treated as a noop
	 * </p>
	 *
	 * @param other
	 * 		another instance of any sign or magnitude
	 * @return this instance
	 */
	BigFloat add(BigFloat other) {
		// REQUIRED because subtractDigitsAt works in the scratch array.
		checkMutable(Requirement.REQUIRED);
		// An operand at least WORDS words below the other is ignored, so the offset passed below
		// always has a magnitude under WORDS.
		if (!other.isNegligibleAgainst(this)) {
			if (!this.isNegligibleAgainst(other)) {
				if (sign == other.sign) {
					addDigitsAt(other.digits, wordExponent-other.wordExponent);
				} else {
					subtractDigitsAt(other.digits, wordExponent-other.wordExponent);
				}
			} else {
				// This value is zero or negligible, so the result is the other value.
				copyFrom(other);
			}
		}

		return this;
	}

	/**
	 * Subtract a BigFloat value from this instance
	 * <p>
	 * If the other instance is negligible against this one it is treated as a noop
	 * </p>
	 *
	 * @param other
	 * 		another instance of any sign or magnitude
	 * @return this instance
	 */
	BigFloat subtract(BigFloat other) {
		checkMutable(Requirement.REQUIRED);
		if (!other.isNegligibleAgainst(this)) {
			if (!this.isNegligibleAgainst(other)) {
				if (sign == other.sign) {
					subtractDigitsAt(other.digits, wordExponent-other.wordExponent);
				} else {
					addDigitsAt(other.digits, wordExponent-other.wordExponent);
				}
			} else {
				copyFrom(other);
				// This value is zero or negligible, so the result is minus the other value.
				negate();
			}
		}

		return this;
	}

	/**
	 * Multiply by an int value
	 *
	 * @param value
	 * 		<code>value * this</code> assigned back to this instance
	 * @return this instance
	 */
	BigFloat multiplyByInt(int value) {
		checkMutable(Requirement.NOT_REQUIRED);

		if (this.sign == 0 || value == 0) {
			// setLong resets the exponent along with the sign and words.
			setLong(0);
		} else {
			// Widened to long so negating Integer.MIN_VALUE does not overflow.
			long use = value;
			if (use < 0) {
				use = -use;
				sign = -sign;
			}

			if (use > 1) {
				long total = 0;
				for (int i=WORDS-1; i>=0; i--) {
					total += digits[i]*use;
					digits[i] = (int) (total % context.base);
					total /= context.base;
				}

				// The carry above the top word is prepended, dropping the lowest words.
				while (total > 0) {
					prependWord ((int) (total % context.base));
					total /= context.base;
				}
			}
		}

		return this;
	}

	/**
	 * Multiply by another BigFloat instance
	 *
	 * @param other
	 * 		<code>other * this</code> assigned back to this value
	 * @return this instance
	 */
	BigFloat multiply(BigFloat other) {
		checkMutable(Requirement.NOT_REQUIRED);

		if (sign ==0 || other.sign == 0) {
			setLong(0);
		} else {
			sign *= other.sign;
			wordExponent += other.wordExponent;
			// multiplyDigits returns -1 when the product's top word was zero and it shifted the
			// words up.
			wordExponent += multiplyDigits (digits, other.digits);
		}

		return this;
	}

	/**
	 * Divide by a integer value
	 * <p>
	 * Result is truncated, with no recorded remainder
	 * </p>
	 *
	 * @param value
	 * 		non-zero divisor; values outside {@code -base < value < base} are divided
	 * 		as a BigFloat
	 * @return this instance, or the result of {@link #divide(BigFloat)}
	 */
	BigFloat divideByInt(int value) {
		checkMutable(Requirement.NOT_REQUIRED);

		BigFloat ans = this;

		if (value == 0) {
			throw new ArithmeticException("Division by zero");
		} else if (value <= -context.base || value >= context.base) {
			// A divisor of base or more does not fit in one word, so it goes through the general
			// division.
			ans = divide(new BigFloat(value, context));
		} else {
			if (this.sign != 0) {
				long dividend;
				long total = 0;

				if (value < 0) {
					sign = -sign;
					value = -value;
				}

				// Long division word by word from the top. The remainder carries into the next
				// word and is discarded at the end.
				for (int i=0; i<WORDS; i++) {
					dividend = total*context.base+digits[i];
					total = dividend % value;
					dividend /= value;
					digits[i] = (int) dividend;
				}

				// The leading quotient word is zero when value exceeds digits[0]. Shifting up and
				// filling the last word from the remainder keeps a full set of words.
				if (digits[0] == 0) {
					// We have zero to pull down from the last word
					removeLeadingWord();
					digits[WORDS-1] = (int) (total*context.base/value);
				}
			}
		}

		return ans;
	}

	/**
	 * Divide this instance by another
	 *
	 * @param divisor
	 * 		the BigFloat instance cannot have a zero value
	 */
	BigFloat divide(BigFloat divisor) {
		return divideWithRemainder(divisor, null, false);
	}

	/**
	 * Long division by words, reducing the dividend held in scratch. With integerOnly it stops at
	 * the radix point, and the scratch contents become the remainder, which takes the dividend's
	 * sign.
	 */
	BigFloat divideWithRemainder(BigFloat divisor, BigFloat remainder, boolean integerOnly) {
		checkMutable(Requirement.REQUIRED);
		if (remainder != null) {
			remainder.checkMutable(Requirement.NOT_REQUIRED);
		}

		int incomingSign;
		int incomingExponent;

		if (divisor.sign == 0) {
			throw new ArithmeticException("Division by zero");
		} else if (this.sign == 0) {
			if (remainder != null) {
				remainder.setLong(0);
			}
			return this;
		}

		incomingSign = sign;
		incomingExponent = wordExponent;

		// Clears all of scratch so the words below the dividend start at zero.
		Arrays.fill(scratch, 0);
		System.arraycopy(digits, 0, scratch, 0, WORDS);
		this.sign *= divisor.sign;
		// Aligning the divisor with the dividend's first word gives a quotient word at place
		// base^(ea-eb), that is, word exponent ea-eb+1.
		this.wordExponent = wordExponent+1-divisor.wordExponent;
		Arrays.fill(digits, 0);

		boolean needZero = true;
		long partial;
		int quotient;

		int dividendIndex = 0;
		int quotientIndex = 0;
		final int trialDivisor = divisor.digits[0]+1;

		while (quotientIndex < WORDS && (!integerOnly || quotientIndex < wordExponent)) {
			// The divisor still fits if the word just above the aligned position is nonzero or the
			// aligned slice is at least as large.
			if (compareDigitsAt(scratch, divisor.digits, dividendIndex) < 0) {
				// Divisor no longer fits at this position, move on
				dividendIndex++;
				if (needZero) {
					// No quotient digit yet, reduce the exponent
					wordExponent--;
				} else {
					quotientIndex++;
				}
				continue;
			}

			// Estimate the quotient word from the top of the remaining dividend
			if (dividendIndex == 0) {
				partial = scratch[0];
			} else {
				// The remainder can reach one word above the aligned position, so the estimate
				// uses two words.
				partial = (long) scratch[dividendIndex-1]*context.base+scratch[dividendIndex];
			}

			// Dividing by the divisor's leading word plus one underestimates, so the subtraction
			// never goes negative. The loop repeats at the same position until the divisor no
			// longer fits.
			quotient = (int) (partial/trialDivisor);

			// The estimate may be too low, but never too high
			if (quotient == 0) {
				// The compare above showed the divisor fits, so at least one is subtracted and the
				// loop always progresses.
				quotient = 1;
			}

			subtractScaled(scratch, divisor.digits, quotient, dividendIndex);

			digits[quotientIndex] += quotient;
			needZero = false;
		}

		if (needZero) {
			setLong(0);
		}

		if (remainder != null) {
			// -1 means nothing remains, so the remainder is zero.
			int removed = trimLeadingZeroWords(scratch);

			if (removed >= 0) {
				remainder.sign = incomingSign;
				// Each removed leading zero word lowers the remainder's exponent by one.
				remainder.wordExponent = incomingExponent-removed;
				System.arraycopy(scratch, 0, remainder.digits, 0, WORDS);
			} else {
				remainder.setLong(0L);
			}
		}

		return this;
	}

	/**
	 * Multiply by a power of the radix
	 *
	 * @param power
	 * 		a whole number power. For a radix of 10, a power of 3 would convert "0.25" into
	 * 		"250"
	 * @return this instance
	 */
	BigFloat multiplyRadixPower(int power) {
		checkMutable(Requirement.NOT_REQUIRED);
		if (sign != 0) {
			int quotient;
			int exponent = power;

			// Division and remainder
			quotient = floorDiv(exponent, context.group);
			exponent -= quotient*context.group;

			wordExponent += quotient;
			if (exponent != 0) {
				multiplyByInt(context.powers[exponent]);
			}
		}

		return this;
	}

	/**
	 * Truncate to a whole number by clearing all digits after the radix point.
	 *
	 * @return this instance
	 */
	BigFloat clearUnusedDigits() {
		checkMutable(Requirement.NOT_REQUIRED);
		// No word lies before the point, so no whole part is left.
		if (wordExponent <= 0) {
			setLong(0);
		} else if (wordExponent < WORDS) {
			Arrays.fill(digits, wordExponent, WORDS, 0);
		}

		return this;
	}

	/**
	 * Rounds to the context precision, checks the exponent limits, then freezes and returns this
	 * instance. The limits are checked after rounding because a carry may raise the exponent.
	 */
	BigFloat normalize() {
		checkMutable(Requirement.NOT_REQUIRED);

		round(context.precision, RoundingMode.HALF_UP);
		int lastDigits = lastPrecisionDigits();

		// When the last digits of the precision are near a boundary, round them away
		if (lastDigits > context.spread || lastDigits < context.threshold) {
			round(context.precision-context.pivot, RoundingMode.HALF_UP);
		}

		// Check that the normalization hasn't pushed us outside of the exponent range
		int exponent = getExponent();
		if (exponent > MAX_EXPONENT) {
			throw new OverflowException("Exponent out of range");
		} else if (exponent < -MAX_EXPONENT) {
			setLong(0);
		}

		// Freeze this returned instance
		return freeze();
	}

	/**
	 * The last {@code pivot} digits within the precision, as a number
	 */
	private int lastPrecisionDigits() {
		int pad = leadingZeroDigits();
		// colIndex is the digit position just past the precision, which requires quotient to lie
		// in 1..WORDS-1. With a group of 3, precision 10 and no leading zeroes, quotient is 3 and
		// remainder 1, and dividing d2*base+d3 by powers[2] ends at the tenth digit.
		int colIndex = context.precision+pad;
		int quotient = colIndex/context.group;
		int remainder = colIndex % context.group;

		// Combine the two words around the end of the precision
		long quadDigit = digits[quotient-1]*(long)(context.base)
				+digits[quotient];

		// Drop the digits after the precision and keep the pivot digits before it
		return (int) (quadDigit/(context.powers[context.group-remainder])
				 % (context.powers[context.pivot]));
	}

	/**
	 * Round the instance to a number of significant digits
	 *
	 * @param places
	 * 		the number of significant digits to keep.  If negative, the value becomes zero,
	 * 		or for {@link RoundingMode#UP} a power of the radix above the value.
	 * @return this instance with rounding applied
	 */
	BigFloat round(int places, RoundingMode mode) {
		checkMutable(Requirement.NOT_REQUIRED);

		if (sign==0) {
			wordExponent = 0; // Ensure normalized zero
		} else if (places < 0) {
			// Every digit is dropped.
			if (mode == RoundingMode.UP) {
				setRadixPower(getExponent()+1-places);
			} else {
				setLong(0);
			}
		} else {
			// A carry out of the top word becomes a new leading word.
			int addcarry = computeRoundCarry(places, mode);
			if (addcarry > 0) {
				prependWord (addcarry);
			}

			// Rounded down to zero, so need to ensure a properly zero formed value
			if (digits[0] == 0) {
				setLong(0);
			}
		}

		return this;
	}

	/**
	 * Drop the digits after a number of significant digits, rounding as requested
	 *
	 * @param places
	 * 		number of significant digits to keep
	 * @return the carry out of the leading word
	 */
	private int computeRoundCarry(int places, RoundingMode mode) {
		int carry = 0;
		boolean needAdd = true;

		// colIndex becomes the column of the first dropped digit in word quotient, and v is the
		// place value of the lowest kept column. mask is the dropped part of that word. With a
		// group of 3, keeping one digit of word 456 gives v 100 and mask 56: rounding down gives
		// 400, rounding up adds 44 for 500.
		int colIndex = leadingZeroDigits()+places;
		int quotient = colIndex/context.group;
		colIndex -= context.group*quotient;
		int v = context.powers[context.group-colIndex];

		// A cut beyond the last word drops nothing.
		if (quotient < WORDS) {
			int mask = digits[quotient] % v;

			if (mode == RoundingMode.UP) {
				if (mask == 0) {
					needAdd = false;
					for (int i=quotient+1; i<WORDS; i++) {
						if (digits[i] != 0) {
							needAdd = true;
							break;
						}
					}
				}
			} else if (mode == RoundingMode.HALF_UP || mode == RoundingMode.HALF_DOWN) {
				// Compare the dropped digits with a half, word by word
				int testMask = v/2;
				int dropped = mask;
				int i = quotient;
				needAdd = false;
				while (dropped >= testMask) {
					// An exact half rounds up at once only for HALF_UP with an even radix;
					// otherwise the next word is compared with half of base.
					if (dropped > testMask || (mode == RoundingMode.HALF_UP && context.isEven())) {
						needAdd = true;
						break;
					}
					if (++i == WORDS) {
						break;
					}
					dropped = digits[i];
					testMask = context.base>>1;
				}
			} else {
				needAdd = false;
			}

			// Words after the cut are cleared before the carry is added.
			Arrays.fill(digits, quotient+1, WORDS, 0);
			if (needAdd) {
				carry = addCarry(digits, v-mask, quotient);
			} else {
				// Rounding down, we just omit all digits
				digits[quotient] -= mask;
			}
		}

		return carry;
	}

	/**
	 * Sets the magnitude to radix^power and keeps the sign. With a group of 3, power 4 gives word
	 * powers[1] at word exponent 2.
	 */
	private void setRadixPower(int power) {
		int remainder;
		int quotient = floorDiv(power, context.group);

		// Division and remainder
		remainder = power-(quotient*context.group);

		Arrays.fill(digits, 0);
		digits[0] = context.powers[remainder];
		wordExponent = quotient+1;
	}

	/**
	 * For the purposes of add and subtraction, determine if this instance is negligible
	 * against {@code that}.  This logically means that this value lies entirely below the
	 * lowest digit of the other.
 	 *
	 * @param that
	 * 		a BigFloat.  Note that zero instances are handled.
	 * @return <code>true</code> if this instance is zero, or both are non-zero and this
	 * 		instance is at least {@link #WORDS} words below {@code that}
	 */
	boolean isNegligibleAgainst(BigFloat that) {
		boolean ans;
		if (this.context.radix != that.context.radix) {
			throw new IllegalArgumentException("Cannot compare values of different radix");
		} else if (this.sign == 0) {
			ans = true;
		} else if (that.sign == 0) {
			ans = false;
		} else {
			// At WORDS words apart, the two digit windows share no position.
			ans = that.wordExponent-this.wordExponent >= WORDS;
		}

		return ans;
	}

	/**
	 * Natural logarithm.  The precision is low as it is computed from the first three words
	 * using double arithmetic, but the order of the result is accurate for very large values.
	 *
	 * @return double precision estimate of the natural logarithm
	 */
	double log() {
		if (this.sign <= 0) {
			throw new ArithmeticException("Cannot get log of non-positive value");
		}

		// Treats the first three words as an integer and scales it by base^(wordExponent-3).
		double log = Math.log(((double) digits[0]*context.base+digits[1])*context.base+digits[2]);
		log += (wordExponent-3)*Math.log(context.base);
		return log;
	}

	// Private helper methods //

	// Add magnitudes, with the addend offset by a number of words
	private void addDigitsAt(int[] addend, int offset) {
		// Callers keep -offset below WORDS; shifting this value down drops its lowest words.
		if (offset < 0) {
			// Need to shift current digits down and adjust the exponent
			shiftDown(-offset);
			offset = 0;
		}

		long v;
		// Addend words that fall below the last word are dropped.
		int addendIndex = WORDS-1-offset;
		int digitIndex = WORDS-1;
		long carry = 0;

		while (digitIndex >= 0) {
			if (addendIndex >= 0) {
				carry += addend[addendIndex--];
			} else if (carry == 0) {
				break;
			}
			v = digits[digitIndex]+carry;

			carry = floorDivLong(v, context.base);
			digits[digitIndex] = (int) (v - context.base*carry);
			digitIndex--;
		}

		// A carry out of word 0 becomes the new leading word, dropping the lowest word.
		if (carry > 0) {
			prependWord ((int) carry);
		}
	}

	// Subtract magnitudes, with the subtrahend offset by a number of words
	// (uses the scratch space)
	private void subtractDigitsAt(int[] subtrahend, int offset) {
		Arrays.fill(scratch, 0);
		if (offset < 0) {
			// Scratch is twice WORDS long, so the shifted value keeps its low words until the
			// result is trimmed.
			System.arraycopy(digits, 0, scratch, -offset, WORDS);
			this.wordExponent -= offset;
			offset = 0;
		} else {
			System.arraycopy(digits, 0, scratch, 0, WORDS);
		}

		int subtrahendIndex = -offset;
		int digitIndex = 0;
		int diff;
		int startIndex;
		int aligned;

		while (digitIndex < scratch.length) {
			// The first differing aligned word decides which magnitude is larger, since every word
			// lies in 0..base-1.
			diff = scratch[digitIndex];

			if (subtrahendIndex >= 0 && subtrahendIndex < WORDS) {
				diff -= subtrahend[subtrahendIndex];
			}

			if (diff == 0) {
				// Equal leading words cancel out
				scratch[digitIndex] = 0;
				subtrahendIndex++;
				digitIndex++;
				continue;
			} else if (diff > 0) {
				// This value is bigger, our sign remains the same
				diff = 1;
			} else {
				// The subtrahend is bigger, our sign is flipped
				diff = -1;
			}

			sign *= diff;

			// Subtract the smaller magnitude from the larger, from the lowest word upwards
			startIndex = scratch.length - 1;
			aligned = startIndex - offset;
			long colDiff;
			long carry = 0L;

			while (startIndex >= digitIndex) {
				// Multiplying by diff subtracts the smaller magnitude from the larger, so the
				// result is not negative.
				colDiff = (scratch[startIndex]*diff);

				if (aligned >= 0 && aligned < subtrahend.length) {
					colDiff -= subtrahend[aligned]*diff;
				}

				colDiff += carry;
				carry = floorDivLong(colDiff, context.base);

				colDiff -= (context.base)*carry;
				scratch[startIndex] = (int) colDiff;

				aligned--;
				startIndex--;
			}

			// Leading words that cancelled out lower the exponent; only the top WORDS words are
			// kept.
			wordExponent -= trimLeadingZeroWords(scratch);

			System.arraycopy(scratch, 0, digits, 0, WORDS);
			return;
		}

		// Subtraction resolved to zero
		sign = 0;
		wordExponent = 0;
	}

	// Multiply the word arrays column by column, from the least significant column upwards
	private int multiplyDigits(int[] target, int[] multiplicand) {
		// Words i and j multiply into word i+j+1 of a twelve-word product. Columns below word 6
		// contribute only their carries, and their digits are dropped. wrappedLeast keeps word 6
		// in case the result must shift up. Each target word is written only after the last column
		// that reads it from either array, so both arguments may be the same array.
		long wrapped =
				((((((long) target[5]*multiplicand[5])/context.base
						+((long) target[5]*multiplicand[4]+(long) target[4]*multiplicand[5]))/context.base
						+((long) target[5]*multiplicand[3]+(long) target[4]*multiplicand[4]+(long) target[3]*multiplicand[5]))/context.base
						+((long) target[5]*multiplicand[2]+(long) target[4]*multiplicand[3]
						+(long) target[3]*multiplicand[4] + (long) target[2]*multiplicand[5]))/context.base
						+((long) target[5]*multiplicand[1]+(long) target[4]*multiplicand[2]+(long) target[3]*multiplicand[3]
						+(long) target[2]*multiplicand[4] + (long) target[1]*multiplicand[5]))/context.base
						+((long) target[5]*multiplicand[0]+(long) target[4]*multiplicand[1]+(long) target[3]*multiplicand[2]
						+(long) target[2]*multiplicand[3] + (long) target[1]*multiplicand[4]+(long) target[0]*multiplicand[5]);
		int wrappedLeast = (int) (wrapped % context.base);
		wrapped /= context.base;

		wrapped += ((long) target[4]*multiplicand[0]+(long) target[3]*multiplicand[1]+(long) target[2]*multiplicand[2]
				+(long) target[1]*multiplicand[3] + (long) target[0]*multiplicand[4]);
		target[5] = (int) (wrapped % context.base);
		wrapped /= context.base;

		wrapped += ((long) target[3]*multiplicand[0]+(long) target[2]*multiplicand[1]
				+(long) target[1]*multiplicand[2] + (long) target[0]*multiplicand[3]);
		target[4] = (int) (wrapped % context.base);
		wrapped /= context.base;

		wrapped += ((long) target[2]*multiplicand[0]+(long) target[1]*multiplicand[1] + (long) target[0]*multiplicand[2]);
		target[3] = (int) (wrapped % context.base);
		wrapped /= context.base;

		wrapped += ((long) target[1]*multiplicand[0] + (long) target[0]*multiplicand[1]);
		target[2] = (int) (wrapped % context.base);
		wrapped /= context.base;

		wrapped += ((long) target[0]*multiplicand[0]);
		target[1] = (int) (wrapped % context.base);
		wrapped /= context.base;

		int ans;

		// A nonzero final carry is the top word; otherwise the product starts one word lower.
		if (wrapped > 0L) {
			target[0] = (int) wrapped;
			ans = 0;
		} else {
			// No carry into the top word, shift up and keep the extra low word
			System.arraycopy(target, 1, target, 0, WORDS-1);
			target[WORDS-1] = wrappedLeast;
			ans = -1;
		}

		return ans;
	}

	// Calculation helpers //

	private int compareDigitsAt(int dividend[], int divisor[], int offset) {
		int ans = 0;
		// Reads WORDS words from offset, so offset must stay within the scratch length minus
		// WORDS.
		if (offset > 0 && dividend[offset-1] > 0) {
			ans = 1;
		} else {
			for (int i=0; i<divisor.length; i++) {
				if (dividend[i+offset] > divisor[i]) {
					ans = 1;
					break;
				} else if (dividend[i+offset] < divisor[i]) {
					ans = -1;
					break;
				}
			}
		}
		return ans;
	}

	private void subtractScaled(int[] dividend, int[] divisor, int multiplier, int multOffset) {
		// Begin at the last term of the divisor
		int index = divisor.length-1;
		int resultIndex = index+multOffset;
		long acc = 0L;
		long v;

		while (index >= 0) {
			// Borrows propagate upwards through floorDivLong, keeping each word in 0..base-1.
			v = acc + dividend[resultIndex]-(multiplier*(long) divisor[index]);
			acc = floorDivLong(v, context.base);

			dividend[resultIndex] = (int) (v - (context.base)*acc);
			index--;
			resultIndex--;
		}

		// Carry into the word before the highest subtracted word
		if (resultIndex >= 0) {
			dividend[resultIndex] = (int) acc + dividend[resultIndex];
		}
	}

	// Setters and self-adjusters //

	private void shiftDown(int amount) {
		// Requires 0 <= amount <= WORDS.
		System.arraycopy(digits, 0, digits, amount, WORDS-amount);
		Arrays.fill(digits, 0, amount, 0);

		wordExponent += amount;
	}

	private void prependWord(int value) {
		// The lowest word is lost.
		System.arraycopy(digits, 0, digits, 1, WORDS-1);
		digits[0] = value;
		wordExponent++;
	}

	private void removeLeadingWord() {
		System.arraycopy(digits, 1, digits, 0, WORDS-1);
		digits[WORDS-1] = 0;
		wordExponent--;
	}

	private void checkMutable(Requirement ensureScratch) {
		if (immutable) {
			throw new IllegalStateException("Attempt to modify an immutable BigFloat");
		} else if (ensureScratch == Requirement.REQUIRED && scratch == null) {
			// Twice WORDS so a value shifted by up to WORDS words still fits.
			scratch = new int[WORDS*2];
		}
	}

	// Analysis

	private int highestNonZeroIndex() {
		int ans = -1;
		for (int i=WORDS-1; i>=0; i--) {
			// Words are never negative, so > 0 finds the last nonzero word.
			if (digits[i] > 0) {
				ans = i;
				break;
			}
		}
		return ans;
	}


	/**
	 * Number of zero digits before the first non-zero digit.
	 *
	 * @return the leading zero digit count, or -1 if all digits are zero
	 */
	private int leadingZeroDigits() {
		int ans = 0;

		for (int i=0; i<WORDS; i++) {
			if (digits[i] != 0) {
				// Counts the zeroes above the first nonzero digit of the word. With a group of 3,
				// word 12 is below powers[2] but not below powers[1], giving one.
				int zeroCount = context.group-1;
				int low = digits[i];

				while (zeroCount > 0) {
					if (low < context.powers[zeroCount]) {
						// This digit is zero
						ans++;
						zeroCount--;
					} else {
						// Reached the first non-zero digit
						break;
					}
				}

				return ans;
			} else {
				ans += context.group;
			}
		}

		return -1;
	}

	/**
	 * Number of zero digits at the end of the digit words (measured from the least
	 * significant digit upwards)
	 *
	 * @return the trailing zero digit count, or -1 if all digits are zero
	 */
	private int trailingZeroDigits() {
		int ans = 0;

		for (int i=WORDS-1; i>=0; i--) {
			if (digits[i] != 0) {
				int zeroCount = 1;
				int low = digits[i];

				// Check for trailing zero digits in this word
				while (zeroCount < context.group) {
					// With a group of 3, word 120 is divisible by powers[1] but not by powers[2],
					// giving one.
					if ((low % context.powers[zeroCount]) == 0) {
						// This digit is zero
						ans++;
						zeroCount++;
					} else {
						// Reached the lowest non-zero digit
						break;
					}
				}

				return ans;
			} else {
				ans += context.group;
			}
		}

		return -1;
	}

	private int addCarry(int[] addend, int value, int offset) {
		int digitIndex = offset;
		long carry = value;
		long v;

		// Stops once the carry is spent, leaving the higher words untouched.
		while (digitIndex >= 0 && carry != 0L) {
			v = addend[digitIndex] + carry;

			carry = floorDivLong(v, context.base);

			addend[digitIndex] = (int) (v - (context.base*carry));
			digitIndex--;
		}

		// Caller decides if a leading position should be created
		return (int) carry;
	}

	// Shared helpers //

	/**
	 * Remove leading zero words, shift all the digits down.
	 *
	 * @param input
	 * 		the array that we check and potentially shift
	 * @return the number of words removed or -1 if the array is completely empty
	 */
	private static int trimLeadingZeroWords(int[] input) {
		int ans;

		if (input[0] != 0) {
			ans = 0;
		} else {
			ans = -1;
			// Leading zero so move all the words up
			for (int i=1; i<input.length; i++) {
				if (input[i] != 0) {
					ans = i;
					System.arraycopy(input, i, input, 0, input.length-i);
					Arrays.fill(input, input.length-i, input.length, 0);
					break;
				}
			}
		}

		return ans;
	}

	private static int compareArraysAt(int[] a, int[] b, int offset) {
		int ans = 0;

		// The scan starts at whichever array is placed higher, and positions outside either array
		// read as zero.
		int aScan = offset > 0 ? 0 : offset;
		int bScan = aScan-offset;

		while (aScan < a.length || bScan < b.length) {
			int av = aScan >= 0 && aScan < a.length ? a[aScan] : 0;
			int bv = bScan >= 0 && bScan < b.length ? b[bScan] : 0;

			if (av > bv) {
				ans = 1;
				break;
			} else if (av < bv) {
				ans = -1;
				break;
			}

			aScan++;
			bScan++;
		}

		return ans;
	}


	/**
	 * Integer division that rounds towards negative infinity
	 */
	private static int floorDiv(int value, int divisor) {
		// Assumes a positive divisor: -1/3 gives -1 and -4/3 gives -2.
		return value >= 0 ? (value)/divisor : (value+1)/divisor-1;
	}

	/**
	 * Long division that rounds towards negative infinity
	 */
	private static long floorDivLong(long value, long divisor) {
		return value >= 0L ? (value)/divisor : (value+1L)/divisor-1L;
	}


	// Debug //

	String debugString() {
		StringBuilder sb = new StringBuilder();
		// '=' marks zero. Every word is padded, and the words are followed by 's' and the word
		// exponent.
		sb.append(sign > 0 ? '+' : sign < 0 ? '-' : '=');
		sb.append('[');
		for (int i=0; i<digits.length; i++) {
			if (i!=0) {
				sb.append(',');
			}
			appendWord(sb, digits[i], true, true);
		}
		sb.append("]s").append(wordExponent);
		return sb.toString();
	}

	private void appendWord(StringBuilder sb, int value, boolean leadingZeroes, boolean trailingZeroes) {
		int powerIndex;
		int v;
		int digit;
		for (powerIndex=context.group-1; powerIndex>= 0; powerIndex--) {
			v = context.powers[powerIndex];

			digit = value/v;
			// Once a digit is written, later zeroes are kept. With trailingZeroes false, output
			// stops when the rest of the word is zero.
			if (leadingZeroes || digit > 0) {
				sb.append(Radix.DIGIT_CHARS[digit]);
				leadingZeroes = true;
			}

			value -= digit*v;
			if (value==0 && !trailingZeroes) {
				break;
			}
		}
	}
}
