/*
 * Gives each thread its own array of null BigMath slots, indexed 0 through MAX_RADIX.
 */
package uk.co.cylavik.math;

final class ScratchArrays extends ThreadLocal<BigMath[]> {

	@Override
	protected BigMath[] initialValue() {
		return createArray();
	}

	protected BigMath[] createArray() {
		return new BigMath[Radix.MAX_RADIX + 1];
	}

}
