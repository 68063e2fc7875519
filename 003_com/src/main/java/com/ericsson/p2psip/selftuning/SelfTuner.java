package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordStateId;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SumOfPeerIDs;

import java.util.Vector;

/**
 * Self-tuning of one Chord peer: keeps the failure history of its neighbours and estimates the
 * network size, the join rate and the leave rate of the overlay. The own estimates are combined
 * with the self-tuning records received from other peers (EstimateSharing), and the records
 * received from others are passed on in outgoing maintenance messages.
 */
public class SelfTuner {

	/** Records (SelfTuningRecord) received from other peers, not yet used in an estimate. */
	private Vector receivedRecords;

	private FailureHistory failureHistory;

	/** Latest network size estimate including the estimates of other peers, -1 before the first. */
	private int latestNSEst;

	private P2pSipLogger logger;

	public SelfTuner(int routingTableSize) {
		this.failureHistory = new FailureHistory(routingTableSize);
		this.receivedRecords = new Vector();
		this.latestNSEst = -1;
		this.logger = P2pSipLogger.getInstance("SelfTuner");
	}

	/**
	 * Records the failure of the given peer with the current network size estimate.
	 */
	public void addFailure(PeerID peer) {
		failureHistory.addFailure(peer, latestNSEst);
	}

	public FailureHistory getFailureHistory() {
		return failureHistory;
	}

	public int getLatestNSEstInclEstsOfOtherPeers() {
		return latestNSEst;
	}

	/**
	 * Adds the self-tuning records received from other peers to the message, except those that
	 * came from the destination of the message.
	 */
	public synchronized void addReceivedSTRsToMessage(P2ppMessage message, Peer destination) {
		for (int i = 0; i < receivedRecords.size(); i++) {
			SelfTuningRecord str = (SelfTuningRecord) receivedRecords.elementAt(i);
			PeerID source = str.getSource();
			if (source == null)
				continue;
			if (destination != null && destination.getPeerID() != null
					&& source.compareTo(destination.getPeerID()) == 0)
				continue;
			message.addSelfTuningData(str.toSelfTuningData());
		}
	}

	/**
	 * Computes the self-tuning estimates of the local peer (network size, join rate and leave
	 * rate, combined with the records received from other peers) from which the stabilization
	 * interval is derived. Returns null while the peer is not active or no estimate is possible.
	 * The received records are used up by the computation.
	 */
	public synchronized SelfTuningRecord calculateStabilizationInterval(ChordStateContext context) {
		ChordData data = context.getChordData();
		if (data.getState() != ChordStateId.ACTIVE)
			return null;

		ChordRoutingTable routingTable = data.getRoutingTable();
		SizeEstimate sizeEstimate = routingTable.estimateNetworkSize(context);
		if (sizeEstimate == null || sizeEstimate.getSize() <= 0) {
			logger.warning("SelfTuner.calculateStabilizationInterval( ): Can't estimate the network size.");
			receivedRecords.removeAllElements();
			return null;
		}
		int myNS = sizeEstimate.getSize();

		Vector uniquePeers = routingTable.getPeersWithUniqueIDs();
		int myNUP = uniquePeers.size();
		int myFailures = failureHistory.getNumberOfFailures();

		// Leave rate: failures per unique peer and second, scaled to the network size at the
		// newest failure.
		double timeRange = failureHistory.getTimeRange() / 1000.0;
		double myLR = 0;
		if (myNUP > 0 && timeRange > 0)
			myLR = (myFailures - 1) / (myNUP * timeRange) * failureHistory.getNetworkSizeOfNewestFailure();

		// Join rate: a quarter of the network joins within the first quartile of the uptimes of
		// the known peers.
		int[] uptimes = getUptimes(uniquePeers);
		double myJR = 0;
		if (uptimes.length > 0) {
			double quartile = getPercentile(bubbleSort(uptimes), 25) / 1000.0;
			if (quartile > 0)
				myJR = myNS / 4.0 / quartile;
		}

		int sumNUP = myNUP;
		long sumFailures = myFailures;
		for (int i = 0; i < receivedRecords.size(); i++) {
			SelfTuningRecord str = (SelfTuningRecord) receivedRecords.elementAt(i);
			if (str.getNetworkSize() > 0)
				sumNUP += str.getUniqueIDs();
			sumFailures += str.getFailures();
		}

		int ns = myNS;
		double jr = myJR;
		double lr = myLR;
		if (sumNUP > 0) {
			ns = EstimateSharing.updateNSWithOtherPeersEstimates(sumNUP, myNS, receivedRecords, myNUP);
			jr = EstimateSharing.updateJRWithOtherPeersEstimates(myJR, receivedRecords, myNUP, sumNUP);
			lr = EstimateSharing.updateLRWithOtherPeersEstimates(myLR, receivedRecords, myFailures,
					sumFailures, myNUP, sumNUP);
		}

		latestNSEst = ns;
		receivedRecords.removeAllElements();

		return new SelfTuningRecord(MyTimer.getTime(), ns, jr, lr, myNUP, myFailures, uptimes.length);
	}

	/** Uptimes in ms of the peers whose join time is known. */
	private int[] getUptimes(Vector peers) {
		long now = MyTimer.getTime();
		int count = 0;
		for (int i = 0; i < peers.size(); i++) {
			if (((Peer) peers.elementAt(i)).getJoinTime() > 0)
				count++;
		}
		int[] uptimes = new int[count];
		int j = 0;
		for (int i = 0; i < peers.size(); i++) {
			long joinTime = ((Peer) peers.elementAt(i)).getJoinTime();
			if (joinTime > 0)
				uptimes[j++] = (int) (now - joinTime);
		}
		return uptimes;
	}

	/**
	 * Estimates the network size from the sum of the distances between neighbouring peers: the
	 * size is the ID space divided by the average distance.
	 *
	 * @param peerIDLen length of the peer IDs in bytes
	 * @param timesMaxExceeded number of times the sum went past the maximum ID
	 * @param count number of distances summed
	 * @param sum the sum of the distances
	 * @param context the state context
	 * @param distances the distances themselves (PeerIDs)
	 */
	public static SizeEstimate getSizeEstimateBasedOnDist(int peerIDLen, int timesMaxExceeded,
			int count, SumOfPeerIDs sum, ChordStateContext context, Vector distances) {
		if (count == 0)
			return new SizeEstimate(0, count, timesMaxExceeded, null);

		PeerID average = PeerIDMath.calculateAverage(peerIDLen, timesMaxExceeded, count, sum);
		if (average.isZero())
			return new SizeEstimate(0, count, timesMaxExceeded, average);

		PeerID max = new PeerID((byte) 0xFF, peerIDLen);
		PeerID size = max.divide(average);

		context.getLogger().debug("SelfTuner.getSizeEstimateBasedOnDist( ): average distance between "
				+ "neighbours: " + average.toShortHexString() + ", distances: " + count
				+ ", times max exceeded: " + timesMaxExceeded);

		return new SizeEstimate(size.getValueAsInt(), count, timesMaxExceeded, average);
	}

	/**
	 * Sorts the array in place in ascending order and returns it.
	 */
	public static int[] bubbleSort(int[] arr) {
		return com.ericsson.p2psip.tuning.SelfTuner.sortInts(arr);
	}

	/**
	 * Sorts the array in place in ascending order and returns it.
	 */
	public static double[] bubbleSort(double[] arr) {
		return com.ericsson.p2psip.tuning.SelfTuner.sortDoubles(arr);
	}

	/**
	 * The pct-th percentile of a sorted, non-empty array, interpolated between neighbouring
	 * values (e.g. the 50th of {1, 2, 3, 4} is 2.5).
	 */
	public static double getPercentile(int[] sorted, int pct) {
		return com.ericsson.p2psip.tuning.SelfTuner.percentile(sorted, pct);
	}

	/**
	 * The pct-th percentile of a sorted, non-empty array, interpolated between neighbouring
	 * values.
	 */
	public static double getPercentile(double[] sorted, int pct) {
		return com.ericsson.p2psip.tuning.SelfTuner.percentileValue(sorted, pct);
	}
}
