/*
 * Ordering contract for MathUtils sorting: positive compareTo swaps neighbours, zero marks
 * duplicates.
 */
package com.ericsson.p2psip.math;

public interface MyComparable {

	public int compareTo( MyComparable obj );
}
