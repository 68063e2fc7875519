package com.ericsson.p2psip.tuning;

import java.util.Vector;

/** This class implements several workload estimates for
 * use by the self-tuning module.
 */
public abstract class Averages
{
    /**
     * Converts to double and truncates the weighted result back to an int.
     */
    public static int weightedEstimate(int ourEstimate, int ourCount, Vector relatedEstimates, int selfWeight)
    {
    	return weightedSum((double)ourEstimate, (double)ourCount, relatedEstimates, (double)selfWeight);
    }

    public static double estimate(double ourRate, Vector relatedRates, int ourApps, int selfWeight)
    {
    	return estimateScaled(ourRate, relatedRates, (double)ourApps, (double)selfWeight);
    }

    /** Weighted sum of our rate and the positive join rates of the peers. */
    private static double estimateScaled(double ourRate, Vector relatedRates, double ourApps, double selfWeight)
    {
		// First add the locally generated rate
		double sum = (ourApps / selfWeight) * ourRate;
		// Only peers with a positive join rate contribute; an empty vector leaves just our own
		// weighted share.
		for (int i = 0; i < relatedRates.size(); i++)
		{
			// Include this rate if it's positive
			PeerEstimate osc = (PeerEstimate)relatedRates.elementAt(i);
			double rate = osc.getJoinRate();
			if (rate > 0d) {
				double apps = osc.getSizeEstimate();
				// Calculate the estimated application count intracluster exchange
				sum += (apps / selfWeight) * rate;	
			}
		}
		return sum;
    }

    public static double estimateWithDeviation(double ourRate, Vector rates, int selfAddedApps, long deviation, double selfApps, double diffApps)
    {
    	return adjustedEstimate(ourRate, rates, (double)selfAddedApps, (double)deviation, selfApps, diffApps);
    }

    /** Weighted sum of our rate and the positive leave rates of the peers
     *  that lie below three times the median; our own rate when the
     *  deviation is zero. */
    private static double adjustedEstimate(double ourRate, Vector rates, double selfAddedApps, double deviation, double selfApps, double diffApps)
    {
	double sum = 0d;
	// A zero deviation skips the weighting and the median entirely and returns our own rate
	// unchanged.
	if (deviation != 0) {
	    // Find the median difference
	    double median = median(ourRate,rates);	
	    // First, add ourselves
	    if (selfAddedApps > 0 && ourRate < 3 * median) {
		sum += (selfAddedApps + selfApps) / (deviation + diffApps) * ourRate;
	    }
	    // Then throw in the peers
	    for (int i = 0; i < rates.size(); i++)
		{
		    // Include this estimate only if it is positive and below three times the median
		    PeerEstimate osc = (PeerEstimate)rates.elementAt(i);
		    double rate = osc.getLeaveRate();
		    if (rate > 0 && rate < 3 * median) {
			sum += (osc.getPeerCount() + osc.getSizeEstimate()) / (deviation + diffApps) * rate;
		    }
		}
	} else {
	    // Without a deviation, fall back to our own rate.
	    sum = ourRate;
	}
	return sum;
    }

    /** Find the median of the deviation estimates of this peer
     * and its immediate peers. */
    public static double median(double ourDeviation, Vector deviations)
    {
	// We're gonna do this very simplistically because we have few values
	double[] dvals = new double[1 + deviations.size()];
	// Put this peer's deviation in first
	dvals[0] = ourDeviation;
	// Then add all the deviation estimates of the peers
	for (int i = 0; i < deviations.size(); i++)
	    {
		// The median is taken over leave rates of the peers plus our own value, so it is never
		// empty.
		PeerEstimate dc = (PeerEstimate)deviations.elementAt(i);
		dvals[i + 1] = dc.getLeaveRate();
	    }
	// Then sort them 
	double[] sorted = SelfTuner.sortDoubles(dvals);
	// Then extract the median value from the 50th percentile
	return SelfTuner.percentileValue(sorted, 50);
    }

    /** Average of the given starting value and the positive unique-id
     * counts of the peers. */
    private static int averageOfPositive(int ourIdentifiers, int threshold, Vector otherIdentifiers)
    {
    	// The threshold, not ourIdentifiers, seeds the sum and counts as one sample; integer
    	// division truncates, e.g. 5 plus peers 4 and 6 gives 15 / 3 = 5.
    	int sum = threshold;
    	int dcount = 1;
    	for (int i = 0; i < otherIdentifiers.size(); i++)
    	{
    		PeerEstimate osc = (PeerEstimate)otherIdentifiers.elementAt(i);
    		double unique = osc.getUniqueIds();
    		if (unique > 0)
    		{
    			sum += unique;
    			dcount++;
    		}
    	}
    	return sum / dcount;
    }

    private static int weightedSum(double ourSum, double ourApps, Vector otherSums, double selfWeight)
    {
    	// A zero ourSum divides by zero here, giving infinity or NaN before the final int cast.
    	double sum = (selfWeight / ourSum) * ourApps;
    	for (int i = 0; i < otherSums.size(); i++)
    	{
    		// Include this count if it's positive
    		PeerEstimate osc = (PeerEstimate)otherSums.elementAt(i);
    		double count = osc.getUniqueIds();
    		if (count > 0)
    		{
    			// Calculate the estimated application count intracluster exchange
    			double sumi = osc.getSizeEstimate();
    			sum += (sumi / ourSum) * count;
    		}
    	}
    	return (int)sum; 
    }

    /**
     * Averages our value with only the positive join rates; e.g. 2 with peers 4, 0 and 6 gives 12
     * / 3 = 4.
     */
    private static double averageOfPositiveC(double ourDeviation, Vector otherDeviations)
    {
	    double sum = ourDeviation;
	    int dcount = 1;
	    for (int i = 0; i < otherDeviations.size(); i++)
	    {
		    PeerEstimate osc = (PeerEstimate)otherDeviations.elementAt(i);
		    double deviation = osc.getJoinRate();
		    if (deviation > 0)
		    {
			    sum += deviation;
			    dcount++;
			}
	    }
	    return sum / dcount;
    }

    /** Find the average of our value and the positive leave rates
     * reported by the peers.
     @param ourDeviation Our own deviation count
     @param otherDeviations The replies returned by the other peers. */
    private static double averageOfPositiveD(double ourDeviation, Vector otherDeviations)
    {
	    double sum = ourDeviation;
	    int dcount = 1;
	    for (int i = 0; i < otherDeviations.size(); i++)
	    {
		    PeerEstimate osc = (PeerEstimate)otherDeviations.elementAt(i);
		    double deviation = osc.getLeaveRate();
		    if (deviation > 0)
		    {
			    sum += deviation;
			    dcount++;
		    }
	    }
	    return sum / dcount;
    }
}
