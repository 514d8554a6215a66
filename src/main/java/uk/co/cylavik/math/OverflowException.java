package uk.co.cylavik.math;

/**
 * ArithmeticException thrown when there is a numeric limit 
 * on the value which can be represented and the calculation
 * would result in an overflow condition.
 * 
 * For example {@link ArithmeticUtils#factorial(java.math.BigInteger, java.math.BigInteger)}
 * throws this exception when the result exceeds the given limit.
 */
public class OverflowException extends ArithmeticException {

	/**
	 * Kept fixed so serialized instances stay readable by other builds of this class.
	 */
	private static final long serialVersionUID = -6829312042696135436L;
	
	/**
	 * Constructor for exception.
	 * @param message exception message string.
	 */
	public OverflowException(String message) {
		super(message);
	}

}
