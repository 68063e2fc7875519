package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Class FailureHistory keeps a history of the recent failures seen by the peer
 * for use in estimating the leave rate.
 * 
 */
public class FailureHistory {
	// history stores failure records up to a maximum storage of history size
	private MyQueue history;
	// RDF list size is the size of the list containing recently dropped failure records
	private static final int RDF_LIST_SIZE = 10;
	/**
	 * Holds records pushed out of the full history so that clearFailuresIfPeerFound can put the
	 * newest of them back.
	 */
	private MyQueue recentlyDroppedFailures;
	private P2pSipLogger logger;
	// maximum time difference is 1/2 an hour. If difference between failure records' times
	// is greater than this, then clear the history.
	private static final int MAX_TIME_DIFF = 1000 * 60 * 30;
	/**
	 * History capacity, e.g. a routing table of 16 gives 16 / 4 + 1 = 5 records.
	 */
	private int historySize;

	/**
	 * Constructor
	 * 
	 * @param routingTableSize size of the routing table.
	 */
	public FailureHistory(int routingTableSize) {
		historySize = (routingTableSize / 4) + 1;
		/* the history size will be 1/4 the size of the routing table + 1
		 */
		history = new MyQueue(historySize);
		logger = P2pSipLogger.getInstance("FailHist");
		recentlyDroppedFailures = new MyQueue(RDF_LIST_SIZE);
		// Starts the history with a null-peer record so the interval measured by getTimeRange
		// begins at construction.
		addNullFailure(0);
	}
	
	public void addFailure(PeerID peer, int peerNetworkSize) {
		// create the new failure record
		FailureRecord failureRecord = new FailureRecord(MyTimer.getTime(), peer, peerNetworkSize);
		// add the record to the history, excluding duplicates
		addFailure(failureRecord);
	}
	
	/**
	 * Private method addNullFailure ( ) adds a failure record with a null peerID.
	 * null failure records mark the beginning of a time interval for analysis of failures.
	 * 
	 * @param peerNetworkSize network size estimate stored in the record
	 * @param time time of the record
	 */
	private void addNullFailure(int peerNetworkSize, long time) {
		// create a 'null' failure record with a null peerID
		FailureRecord failureRecord = new FailureRecord(time, null, peerNetworkSize);
		addFailure(failureRecord);		
	}

	/**
	 * Private method addNullFailure ( ) adds a failure record with a null peerID
	 * at the current time.
	 * null failure records mark the beginning of a time interval for analysis of failures.
	 * 
	 * @param peerNetworkSize network size estimate stored in the record
	 */
	private void addNullFailure(int peerNetworkSize) {
		// create a 'null' failure record with a null peerID
		FailureRecord failureRecord = new FailureRecord(MyTimer.getTime(), null, peerNetworkSize);
		addFailure(failureRecord);		
	}
	
	public void addFailures(Vector failureRecords) {
		// Only the history is cleared, and the recently dropped list keeps its old records.
		history.clear();
		for (int i = 0; i < failureRecords.size(); i++) {
			FailureRecord record = (FailureRecord)failureRecords.elementAt(i);
			addFailure(record);
		}
	}
	
	private void addFailure(FailureRecord failureRecord) {
		logger.debug("FailureHistory.addFailure( ): Adding a new failure.");
		// look for the failure record. If a record exists in the queue, remove it from the queue.
		int index = indexOf(failureRecord.getPeer());
		// Null-peer records never match in indexOf, so a new null record is always added beside
		// existing ones.
		if (index >= 0) {
			history.removeElementAt(index);
		}
		long timeOfNewest = 0;
		// check the time difference between the current item and the previous
		FailureRecord previousRecord = (FailureRecord) history.getNewest();
		if (previousRecord != null) {
			timeOfNewest = previousRecord.getTime();
			/* if the difference is greater than the maximum allowable difference,
			 * drop previous failures. Clear all lists.
			 */
			if ((history.size() > 1) && ((failureRecord.getTime() - timeOfNewest) > MAX_TIME_DIFF)) {
				System.out.println("CLEARING THE FAILURE HISTORY");
				history.clear();
				recentlyDroppedFailures.clear();
				// The restart marker keeps the previous newest time, so the interval begins at
				// that time rather than now. This call recurses into addFailure, and since the
				// history was just emptied the clearing check is not repeated.
				addNullFailure(0, timeOfNewest);
			}
		}
		// insert the new failure record in the queue
		FailureRecord droppedFR = (FailureRecord)history.put(failureRecord);
		// if we removed the oldest, store it in the recently dropped list.
		if (droppedFR != null) {
			// Only the records that overflowed the capacity are kept, up to RDF_LIST_SIZE of them.
			recentlyDroppedFailures.put(droppedFR);
		}
	}
	
	/**
	 * Method clearFailuresIfPeerFound ( ) removes the failure record for the given peer
	 * from the history if the given peer is found, restoring the most recently dropped
	 * failure record if there is one. The method will add a null failure record if the
	 * history is empty.
	 * 
	 * @param peerID peer that was found
	 * @param nsEst network size estimate for a null failure record
	 */
	public void clearFailuresIfPeerFound(PeerID peerID, int nsEst) {
		// first, remove the peer's record from the history
		int index = indexOf(peerID);
		if (index >= 0) {
			history.removeElementAt(index);
			// if there are recently dropped failures, replace the one that was dropped
			if (!recentlyDroppedFailures.isEmpty()) {
				// The newest dropped record is restored, because it was the last to leave the
				// history.
				FailureRecord frToRestore = (FailureRecord)recentlyDroppedFailures.popNewest();
				restoreRecord(frToRestore);
			}
		}
		if (history.isEmpty()) {
			// An empty history is never left in place here; a null marker at the current time
			// carries nsEst.
			addNullFailure(nsEst);
		}
	}
	
	private void restoreRecord(FailureRecord frToRestore) {
		// first check if there are any failures where we can insert it
		
		long timeOfDropped = frToRestore.getTime();
		// if the history is full, we can't restore it
		if (history.isFull()) {
			logger.debug("FailureHistory.restoreRecord( ): The failure history is full. The record was not restored.");
			return;
		}
		// find the place where to insert it
		for (int i = 0; i < history.size(); i++) {
			FailureRecord fr = (FailureRecord)history.elementAt(i);
			// check the time of this record against the time of the dropped record
			if (timeOfDropped < fr.getTime()) {
				history.insertElementAt(frToRestore, i);
				return;
			}
		}
		
		// if wasn't placed anywhere, then place it at the end
		history.put(frToRestore);
	}
	
	public int indexOf(PeerID peerID) {
		// find a failure record where the peer attribute is one equal to the peer id
		for (int i = 0; i < history.size(); i++) {
			FailureRecord rf = (FailureRecord)history.elementAt(i);
			// get the failure record's peerID for comparison
			PeerID temp = rf.getPeer();
			// only look at non-null records (we don't care for null records)
			if ((temp != null) && (temp.compareTo(peerID) == 0)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Method getTimeRange ( ) gets the difference between the current time
	 * and the time of the oldest failure record.
	 * 
	 * @return difference in time between now and the oldest failure.
	 */
	public long getTimeRange() {
		if (history.isEmpty()) return 0;
		long oldestFailure = ((FailureRecord)history.getOldest()).getTime();
		long newestFailure = MyTimer.getTime();
		// Both branches read the current time, so the result is always now minus the oldest
		// record's time.
		if (history.size() < historySize) {
			newestFailure = MyTimer.getTime();
		}
		return newestFailure - oldestFailure;
	}

	/**
	 * Method getNetworkSizeOfNewestFailure ( ) gets the network size estimate as stored 
	 * in the failure record of the most recent failure.
	 * 
	 * @return network size estimate of most recent failure.
	 */
	public int getNetworkSizeOfNewestFailure() {
		// An empty history yields null here and this line throws NullPointerException. The
		// constructor, clear and clearFailuresIfPeerFound each leave a null marker, so the history
		// is not empty after them.
		FailureRecord newestFailure = (FailureRecord)history.getNewest();
		// return the network size stored in the failure record
		return newestFailure.getNetworkSize();
	}
	
	/**
	 * Method getNumberOfFailures ( ) gets the number of records in the failure history.
	 * If there aren't enough records to match the maximum size, then the number of
	 * records is the number in the queue + the most recent failure.
	 * 
	 * @return number of failures
	 */
	public int getNumberOfFailures() {
		if (history.size() < historySize) {
			// Until the history is full, one failure is added to the stored count, e.g. 3 stored
			// records with a capacity of 5 return 4.
			return history.size() + 1;
		}
		return historySize;
	}
	
	public int getFailuresWithNonNullPeerIDs() {
		int count = 0;
		for (int i = 0; i < history.size(); i++) {
			FailureRecord record = (FailureRecord)history.elementAt(i);
			if (record.getPeer() != null) count++;
		}
		return count;
	}

	/**
	 * This method allows access to the failure history for inclusion into a self-tuning record
	 * 
	 * @return the failure history queue
	 */
	public MyQueue getHistory() {
		return history;
	}
	
	/**
	 * This method allows access to the recently dropped failures.
	 * 
	 * @return the recently dropped failures queue
	 */
	public MyQueue getRecentlyDropped() {
		return recentlyDroppedFailures;
	}

	public int indexInDroppedList(PeerID peerID) {
		for (int i = 0; i < recentlyDroppedFailures.size(); i++) {
			FailureRecord fr = (FailureRecord)recentlyDroppedFailures.elementAt(i);
			if ((fr.getPeer() != null) && (fr.getPeer().compareTo(peerID) == 0)) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean isEmpty() {
		return history.isEmpty();
	}
	
	public String toString() {
		String s = "";
		for (int i = 0; i < history.size(); i++) {
			FailureRecord fr = (FailureRecord)history.elementAt(i);
			s += "[" + i + "]\t" + fr.toString() + "\n"; 
		}
		return s;
	}

	/**
	 * Method clear ( ) clears out the failure history and stores a null 
	 * failure at the current time.
	 */
	public void clear() {
		history.clear();
		recentlyDroppedFailures.clear();
		addNullFailure(0);
	}

}
