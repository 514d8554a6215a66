/*
 * Conversion modes passed to each FixedContext that Calculator creates.
 */
package uk.co.cylavik.calc;

public enum IntegerConvMode {
	TRN,
	RND,
	
}
