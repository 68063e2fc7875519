package com.ericsson.jiam;

import com.ericsson.p2psip.bits.MathUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Takes sets of (size, value) and builds a SizeBucket for each size.
 * 
 */

public class DelayTableBuilder {

	private Hashtable entries; // KEY (String): Size of size bucket; VALUE:
								// SizeBucket

	final MobileDelayGenerator generator;

	public DelayTableBuilder(MobileDelayGenerator mobileDelayGenerator) {
		generator = mobileDelayGenerator;
		entries = new Hashtable();
	}

	public void addDelay(String size, String delay) {
		Integer value = new Integer(delay);
		int i_size = Integer.parseInt(size);
		// Buckets are keyed by the size text as written, so "64" and "064" form separate buckets
		// with the same numeric size.
		SizeBucket b = (SizeBucket) entries.get(size);
		if (b == null) { // New K-size
			b = new SizeBucket(generator, i_size);
			b.addValue(value);
			entries.put(size, b);
		} else { // Existing K, add a measurement
			b.addValue(value);
		}
	}

	/**
	 * Hashtable order is arbitrary, so the array is sorted after copying; lookupDelay relies on
	 * ascending size order.
	 */
	public SizeBucket[] buildBuckets() {
		// Build an array of the buckets
		Enumeration e = entries.elements();
		SizeBucket[] ret = new SizeBucket[entries.size()];
		int i = 0;
		while (e.hasMoreElements()) {
			ret[i++] = (SizeBucket) e.nextElement();
		}
		// Sort the array
		Object[] tmp = MathUtils.sortObjects(ret); // Converts to Object[].
		// Copy into the correct return type (SizeBucket[]).
		ret = new SizeBucket[tmp.length];
		for (int j = 0; j < tmp.length; j++) {
			ret[j] = (SizeBucket) tmp[j];
		}
		return ret;
	}

}
