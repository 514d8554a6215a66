package uk.co.cylavik.engine;

/**
 * Status of a key.
 *
 */
public enum KeyStatus {
	/**
	 * Every KeyState starts ENABLED.
	 */
	ENABLED,
	DISABLED,
	HIDDEN
}
