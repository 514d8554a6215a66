package uk.co.cylavik.math;

/**
 * Indicates whether an exact result is required, or whether a rounded
 * result may be accepted.
 */
enum Requirement {
	/**
	 * Exact result not required.
	 */
	NOT_REQUIRED,
	/**
	 * Exact result required.
	 */
	REQUIRED
}
