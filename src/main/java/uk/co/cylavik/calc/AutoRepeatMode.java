/*
 * Two auto-repeat settings; restoreSettings maps a stored boolean onto them.
 */
package uk.co.cylavik.calc;

public enum AutoRepeatMode {
	DOUBLE_PRESS,
	ALWAYS_ENABLED,
	
}
