package uk.co.cylavik.math;

/**
 * Rounding modes, named as in {@link java.math.RoundingMode}.
 * 
 */
public enum RoundingMode {
	/**
	 * Rounds away from zero.
	 */
	UP,
	/**
	 * Rounds towards zero.
	 */
	DOWN,
	/**
	 * Rounds to the nearest value; ties round away from zero.
	 */
	HALF_UP,
	/**
	 * Rounds to the nearest value; ties round towards zero.
	 */
	HALF_DOWN

}
