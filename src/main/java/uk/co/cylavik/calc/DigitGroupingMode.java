/*
 * Digit grouping patterns: a first group size and a size for later groups, used by getSnapshot at
 * radix 10.
 */
package uk.co.cylavik.calc;

public enum DigitGroupingMode {
	THREE(3, 3),
	FOUR (4, 4),
	INDIAN(3, 2),
	
	;
	
	public final int firstGroupSize;
	public final int laterGroupSize;
	
	private DigitGroupingMode(int firstGroupSize, int laterGroupSize) {
		this.firstGroupSize = firstGroupSize;
		this.laterGroupSize = laterGroupSize;
	}
}
