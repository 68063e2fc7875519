package com.ericsson.p2psip.selftuning;

import java.util.Vector;

/**
 * Static helpers that merge this peer's network size, join rate and leave rate estimates with the
 * estimates carried in other peers' SelfTuningRecord entries.
 */
public abstract class EstimateSharing {

	/**
	 * Method updateNSWithOtherPeersEstimates ( ) calculates a new network size
	 * estimate by combining this peer's estimate with those received from
	 * other peers. The new network size estimate is based on the peer's own
	 * estimate and a weighted mean of the estimates by others. The weighting
	 * is based on the proportion of the unique peers
	 * that this peer receives from each reporter out of all unique peers
	 * received by all reporters.
	 * 
	 * @param sumOfUniquePeersOfAgreeingPeers sum of unique peers of reporters
	 * @param myNS this peer's own network size estimate
	 * @param otherPeersSelfTuningRecords records received from other peers
	 * @param myNUP number of unique peers seen by this peer for record creation
	 * @return net network size estimate
	 */
	public static int updateNSWithOtherPeersEstimates(
			int sumOfUniquePeersOfAgreeingPeers,
			int myNS,
			Vector otherPeersSelfTuningRecords,
			int myNUP
	) {
		// The int arguments widen to double here, so the weight division inside is floating point
		// rather than integer division.
		return updateNSWeighted(sumOfUniquePeersOfAgreeingPeers, myNS, otherPeersSelfTuningRecords, myNUP);
	}

    /**
     * Method updateNSNoWeights ( ) calculates a new network size
     * estimate by combining this peer's estimate with those received from
     * other peers. The new network size estimate is based on the peer's own
     * estimate and other peers' estimates. No weighting is used in the calculation
     * for this method.
     * 
     * @param sumOfUniquePeersOfAgreeingPeers sum of unique peers of reporters
     * @param myNS this peer's own network size estimate
     * @param otherPeersSelfTuningRecords records from other peers
     * @return net network size estimate
     */
	private static int updateNSNoWeights(
			int sumOfUniquePeersOfAgreeingPeers,
			int myNS,
			Vector otherPeersSelfTuningRecords
	) {

		int netNetworkEst = myNS;
		int numberOfReporters = 1;
		for (int i = 0; i < otherPeersSelfTuningRecords.size(); i++) {
			SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSelfTuningRecords.elementAt(i);
			double networkEst = tableRecord.getNetworkSize();
			if (networkEst > 0) {
				netNetworkEst += networkEst;
				numberOfReporters++;
			}
		}
		// Integer division truncates, e.g. estimates 10, 11 and 12 give 33 / 3 = 11, and 10 and 11
		// give 21 / 2 = 10.
		netNetworkEst = netNetworkEst / numberOfReporters;
		return netNetworkEst;
	}
    
	private static int updateNSWeighted(
			double sumOfUniquePeersOfAgreeingPeers,
			double myNS,
			Vector otherPeersSelfTuningRecords,
			double myNUP
	) {
		// Weights are shares of the unique peer sum, e.g. myNUP 20 out of a sum of 80 gives 0.25.
		// A sum of zero yields infinity or NaN rather than an exception.
		double weight = myNUP / sumOfUniquePeersOfAgreeingPeers;
		double netNetworkEst = weight * myNS;
		for (int i = 0; i < otherPeersSelfTuningRecords.size(); i++) {
			SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSelfTuningRecords.elementAt(i);
			double networkEst = tableRecord.getNetworkSize();
			// add to the net estimate if valid data
			if (networkEst > 0) {
				// A record with a non-positive network size adds nothing, so the weights add up to
				// 1 only if the sum covers exactly the reporters with valid estimates.
				weight = tableRecord.getUniqueIDs() / sumOfUniquePeersOfAgreeingPeers;
				netNetworkEst += weight * networkEst;
			}
		}
		// The weighted total is truncated toward zero, not rounded.
		return (int)netNetworkEst;
	}


	public static double updateJRWithOtherPeersEstimates(double myEstimate, Vector selfTuningRecords, int myNUP, int sumNUP) {
		return updateJRWeighted(myEstimate, selfTuningRecords, myNUP, sumNUP);
	}

	/**
     * Method updateJRNoWeights ( ) calculates a new join rate
     * estimate by combining this peer's estimate with those received from
     * other peers. The new join rate estimate is based on the peer's own
     * estimate and other peers' estimates. No weighting is used in the calculation
     * for this method.
     * 
     * @param myEstimate this peer's own join rate estimate
     * @param otherPeersSelfTuningRecords records from other peers
     * @return net join rate estimate
     */
	private static double updateJRNoWeights(double myEstimate, Vector otherPeersSelfTuningRecords) {

		double netJoinRate = myEstimate;
		// The count starts at 1 to include this peer's own estimate, which is averaged in even
		// when it is zero or negative.
		int count = 1;
		for (int i = 0; i < otherPeersSelfTuningRecords.size(); i++) {
			SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSelfTuningRecords.elementAt(i);
			double jrEstimate = tableRecord.getJoinRate();
			if (jrEstimate > 0) {
				netJoinRate += jrEstimate;
				count++;
			}
		}
		netJoinRate = netJoinRate / count;
		return netJoinRate;
	}
    
	private static double updateJRWeighted(
			double myEstimate,
			Vector otherPeersSelfTuningRecords,
			double myNUP,
			double sumNUP
	) {
		// The int arguments of the public wrapper arrive as doubles, so myNUP / sumNUP is a
		// fraction, e.g. 5 / 20 = 0.25.
		double weight = myNUP / sumNUP;
		double netJoinRate = weight * myEstimate;
		double jrEstimate = 0.0;
		for (int i = 0; i < otherPeersSelfTuningRecords.size(); i++) {
			SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSelfTuningRecords.elementAt(i);
			jrEstimate = tableRecord.getJoinRate();
			if (jrEstimate > 0) {
				weight = tableRecord.getUniqueIDs() / sumNUP;
				netJoinRate += weight * jrEstimate;
			}
		}
		return netJoinRate;
	}


	public static double updateLRWithOtherPeersEstimates(double myEstimate, Vector otherPeersSTRecords, int myNF, long sumNF, double myNUP, double sumNUP) {
		return updateLRWeighted(myEstimate, otherPeersSTRecords, myNF, sumNF, myNUP, sumNUP);
	}
	

	/**
     * Method updateLRNoWeight ( ) calculates a new leave rate
     * estimate by combining this peer's estimate with those received from
     * other peers. The new leave rate estimate is based on the peer's own
     * estimate and other peers' estimates. No weighting is used in the calculation
     * for this method.
     * 
     * @param myEstimate this peer's own leave rate estimate
     * @param otherPeersSTRecords records from other peers
     * @return net leave rate estimate
     */
    private static double updateLRNoWeight(double myEstimate, Vector otherPeersSTRecords) {

		double netLeaveRate = myEstimate;
		int numberOfReporters = 1;
		for (int i = 0; i < otherPeersSTRecords.size(); i++) {
			SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSTRecords.elementAt(i);
			double lrEstimate = tableRecord.getLeaveRate();
			// if valid input, add to the calculation
			if (lrEstimate > 0) {	
				netLeaveRate += lrEstimate;
				numberOfReporters++;
			}
		}
		netLeaveRate = netLeaveRate / (double)numberOfReporters;
		return netLeaveRate;
	}
    
    
    /**
     * The array holds this peer's estimate plus every reported leave rate, including zero and
     * negative ones, so invalid reports still shift the median.
     */
    public static double getMedianLeaveRate(double myEstimate, Vector otherPeersSTRecords) {
    	double[] toSort = new double[otherPeersSTRecords.size() + 1];
    	toSort[0] = myEstimate;
    	for (int i = 0; i < otherPeersSTRecords.size(); i++) {
    		SelfTuningRecord tableRecord = (SelfTuningRecord)otherPeersSTRecords.elementAt(i);
    		toSort[i + 1] = tableRecord.getLeaveRate();
    	}
    	double[] sorted = SelfTuner.bubbleSort(toSort);
    	return SelfTuner.getPercentile(sorted, 50);
    }

	/**
	 * Outliers are dropped when they reach three times the median, e.g. with a median of 0.02, any
	 * estimate of 0.06 or more is left out. Each weight is (failures + unique IDs) / (sumFH +
	 * sumNUP).
	 */
	private static double updateLRWeighted(double myEstimate, Vector otherPeersSTRecords, double myFH, double sumFH, double myNUP, double sumNUP) {
		double netLeaveRate = 0.;
		// When the failure sum is zero, the estimates of others are ignored and this peer's own
		// estimate is returned unchanged.
		if (sumFH != 0.0) {
			// get the median
			double median = getMedianLeaveRate(myEstimate, otherPeersSTRecords);
			// calculate my own leave rate estimate
			double weight = 0.;
			// if this peer has no failure records or its leave rate estimate
			// is not below 3 times the median, leave it out.
			if ((myFH > 0) && (myEstimate < 3.0 * median)) {
				weight = (myFH + myNUP) / (sumFH + sumNUP);
				netLeaveRate = weight * myEstimate;
			}
			// add in other peers estimates
			for (int i = 0; i < otherPeersSTRecords.size(); i++) {
				SelfTuningRecord str = (SelfTuningRecord)otherPeersSTRecords.elementAt(i);
				double lrEstimate = str.getLeaveRate();
				// if valid input, add to the calculation
				if ((lrEstimate > 0) && !(lrEstimate >= 3.0 * median)) {
					weight = (str.getFailures() + str.getUniqueIDs()) / (sumFH + sumNUP);
					netLeaveRate += weight * lrEstimate;
				}
			}
		}
		else netLeaveRate = myEstimate;

		return netLeaveRate;
	}


	
}
