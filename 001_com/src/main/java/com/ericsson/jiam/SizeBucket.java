/*
 * Keeps integer values that share one size and returns a random one, drawn with the owning
 * generator's random source; buckets order against each other only by size, through the Ordered
 * interface.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.bits.Ordered;

import java.util.Vector;

/**
 * The SizeBucket class holds a number of values of a certain size.
 * Buckets are ordered by their size.
 */
public class SizeBucket implements Ordered {
	
	private int size;
	private Vector values;
	final MobileDelayGenerator generator;
	
	public SizeBucket(MobileDelayGenerator generator, int size) {
		this.generator = generator;
		this.size = size;
		this.values = new Vector();
	}
	
	public int getSize() {
		return size;
		
	}
	
	/**
	 * The bucket must hold at least one value first, since nextInt(0) throws an
	 * IllegalArgumentException.
	 */
	public int randomValue() {
		int index = this.generator.random.nextInt(this.values.size());
		return ((Integer) this.values.elementAt(index)).intValue();
	}
	
	public void addValue(Integer value) {
		values.addElement(value);
	}
	
	@Override
	public int compareTo(Ordered arg0) {
		// The argument must be a SizeBucket or the cast throws; equal sizes compare as 0.
		SizeBucket otherBucket = (SizeBucket) arg0;
		if (this.size < otherBucket.getSize()) return -1;
		if (this.size > otherBucket.getSize()) return 1;
		return 0;
	}
	
	public String toString() {
		
		String s = "" + size + " bytes: {";
		
		for (int i=0; i<values.size(); i++) {
			s = s + values.elementAt(i);
			if (i < values.size()-1) s = s + ", ";			
		}
		
		s = s + "}";
		return s;
	}

}
