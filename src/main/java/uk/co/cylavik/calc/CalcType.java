/*
 * Calculator type choices, held by Calculator and restored from settings.
 */
package uk.co.cylavik.calc;

public enum CalcType {
	STD,
	RPN,
	
}
