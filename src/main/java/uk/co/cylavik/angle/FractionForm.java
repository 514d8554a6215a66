/*
 * Selects how a Fraction is written: mixed whole/rem/den or improper num/den.
 */
package uk.co.cylavik.angle;

public enum FractionForm {

	MIXED,
	IMPROPER;

}
