package uk.co.cylavik.calc.engine;

/**
 * Trigonometric angle mode.
 */
public enum AngleMode {
	/**
	 * Passed to the trigonometric methods of NumericContext and to convertAngle.
	 */
	DEG,
	RAD,
	GRD
}
