package uk.co.cylavik.math;

import java.util.Arrays;
import java.util.Locale;

/**
 * Provides details of a radix and the correct value of this radix to use for a range of different
 * purposes.<br>
 *
 * Radix - derived properties: Group, Spread, Base
 */
public final class Radix {

	/**
	 * Maximum radix supported
	 */
	public static final int MAX_RADIX = 36;

	/**
	 * Digits per group; 2 <= radix <= 36 (indices 0 and 1 unused)
	 */
	private static final int[] DIGITS_PER_GROUP = { 0, 0, 29, 18, 14, 12, 11, 10, 9, 9, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5 };

	/**
	 * Precise (less compact) mode
	 */
	private static boolean precise = false;

	/**
	 * Indexed by character code, with -1 for non-digits. Both letter cases map to the same value.
	 * DIGIT_CHARS holds upper case only.
	 */
	static final int[] DIGIT_VALUES = new int[128];
	static final char[] DIGIT_CHARS = new char[MAX_RADIX];

	private static final Radix[] CACHE;

	int precision;
	int pivot;
	int reliableDigits;
	int threshold;
	int spread;
	public final int radix;
	final int group;
	final int[] powers;
	final int base;
	final int minExponent;
	final int displayWidth;
	
	static {
		Arrays.fill(DIGIT_VALUES, -1);
		for (int i = '0'; i <= '9'; i++) {
			int value = i - '0';
			DIGIT_VALUES[i] = value;
			DIGIT_CHARS[value] = (char) i;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			int value = i - 'A' + 10;
			DIGIT_VALUES[i] = value;
			DIGIT_CHARS[value] = (char) i;
		}
		for (int i = 'a'; i <= 'z'; i++) {
			int value = i - 'a' + 10;
			DIGIT_VALUES[i] = value;
		}
		CACHE = new Radix[MAX_RADIX + 1];
	}

	/**
	 * Constructor for radix properties.
	 * 
	 * @param radix
	 *            radix between 2 and 36
	 */
	private Radix(int radix) {

		this.radix = radix;
		// powers[i] = radix^i for 0 <= i <= group, and base = radix^group. For example, radix 10
		// has group 8 and base 100000000.
		group = DIGITS_PER_GROUP[radix];
		// Set up an array containing the powers of the radix
		powers = new int[group + 1];
		int index = 0;
		int power = 1;
		while (index < group) {
			powers[index] = power;
			index++;
			power *= radix;
		}
		powers[group] = power;
		base = power;
		minExponent = -4;
		displayWidth = radix <= 2 ? 16 : radix <= 8 ? 12 : radix <= 10 ? 10 : 8;
		recalculate();
	}

	private void recalculate() {
		// Precision is 4 * group, or ceil(2.5 * group) in precise mode. For radix 10 this gives
		// precision 32 or 20 and pivot 8 or 4. With th = 1: threshold = 10, spread = 10^8 - 10 and
		// reliableDigits = 31.
		int p = group << 2;
		if (precise) {
			p = ceilToInt(2.5 * group);
		}
		this.precision = p;
		int pv = group;
		if (precise) {
			pv = ceilToInt(group * 0.5);
		}
		int th = ceilToInt(group / 8d);
		this.pivot = pv;
		this.spread = powers[pv] - powers[th];
		this.threshold = powers[th];
		this.reliableDigits = precision - th;
	}

	/**
	 * is the radix an even number?
	 */
	public boolean isEven() {
		return (radix & 1) == 0;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "Radix %d: group=%d base=%d precision=%d", radix, group, base, precision);
	}

	public static Radix forRadix(int radix) {
		if (radix < 2 || radix > MAX_RADIX) {
			throw new IllegalArgumentException("Radix out of range");
		}
		// One instance per radix, created on first request and then reused.
		Radix r = CACHE[radix];
		if (r == null) {
			r = new Radix(radix);
			CACHE[radix] = r;
		}
		return r;
	}

	/**
	 * Set more precise / less compact mode
	 */
	public static void setPrecise(boolean p) {
		// Cached instances are recalculated so that existing ones follow the new mode.
		if (p != precise) {
			precise = p;
			for (Radix radixProps : CACHE) {
				if (radixProps != null) {
					radixProps.recalculate();
				}
			}
		}
	}
	
	public static boolean getPrecise() {
		return precise;
	}

	private final int ceilToInt(double value) {
		return (int) Math.ceil(value);
	}

	
}
