package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Vector;

public abstract class PeerIDMath {

	/**
	 * The vector must hold only PeerID values. An empty vector makes getMedian read past the end
	 * of the array.
	 */
	public static PeerID getMedianOfPeerIDDistances(Vector distances) {
		Object[] v = new Object[distances.size()];
		for (int i = 0; i < distances.size(); i++) {
			v[i] = distances.elementAt(i);
		}
		Object[] sorted = bubbleSort(v);
		return getMedian(sorted);
	}

	/**
	 * getMedian method returns the median given a sorted array.
	 * 
	 * With consideration for number of elements in the array, the median will be
	 * either the middle element, or, in an array of equal length, the median will be
	 * the average of the two middle values.
	 * 
	 * @param v sorted array of input values
	 * @return median for the given input
	 */
	private static PeerID getMedian(Object[] v) {
		int size = v.length;
		if (size == 1) {
			return (PeerID)v[0];
		}
		// For size 4 the middle pair is at indices 1 and
		// 2, and for size 5 the median is at index 2.
		int middle = size / 2;
		int mod = size % 2;

		// if the array has an even number of elements, then the median is the average
		if (mod == 0) {
			int position = middle - 1;
			PeerID a = (PeerID)v[position];
			PeerID b = (PeerID)v[position + 1];
			SumOfPeerIDs sumPeers = PeerID.addToPeerID(a, b);
			// handle overflow of peer IDs here
			if (sumPeers.getTimesMaxValueExceeded() > 0) {
				// If the sum overflows, the upper middle value is used in place of the average.
				return (PeerID)v[position + 1];
			}
			
			return PeerID.divide(new PeerID(sumPeers.getSum()), 2);
		}
		// else the median is the middle element
		else
			return (PeerID)v[middle];
	}
    
    private static Object[] bubbleSort(Object[] v) {
    	for (int i = v.length - 1; i > 0; i--) {
    		for (int j = 0; j < i; j++) {
                PeerID a = (PeerID)v[j];
                PeerID b = (PeerID)v[j + 1];
    			if (a.compareTo(b) > 0) swap(v, j, j + 1);
    		}
    	}
		return v;
    }
    
    private static void swap(Object[] v, int a, int b) {
        Object temp = v[a];
        v[a] = v[b];
        v[b] = temp;
   }

	/**
	 * The average is timesMaxExceeded shares of max / cardinality plus sum / cardinality, so each
	 * overflow of the sum counts as one more max value. Cardinality must be non-zero.
	 */
	public static PeerID calculateAverage(int peerIDLen, int timesMaxExceeded,
			int cardinality, SumOfPeerIDs sum) {
		PeerID averageDist = new PeerID(new byte[peerIDLen]);
			PeerID max = new PeerID((byte)0xff, peerIDLen);
			PeerID temp = null;
			if (timesMaxExceeded > 0)
				temp = PeerID.divide(max, cardinality);
			// add one share of the maximum value for each overflow of the sum
			for (int i = 0; i < timesMaxExceeded; i++) {
				averageDist = PeerID.addToPeerID(averageDist, temp).getSum();
			}
			temp = PeerID.divide(sum.getSum(), cardinality);
			averageDist = PeerID.addToPeerID(averageDist, temp).getSum();
		
		return averageDist;
	}
}
