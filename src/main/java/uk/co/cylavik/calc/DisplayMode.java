/*
 * Display notations; Calculator copies the chosen one into NumberFormat.notation.
 */
package uk.co.cylavik.calc;

public enum DisplayMode {
	STD,
	FIX,
	SCI,
	ENG,
	
}
