package com.ericsson.p2psip.tuning;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BoundedQueue;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class keeps a history of failures. Each record contains a failure
 * timestamp and the node ID of the bad peer. The failure history is a FIFO
 * queue containing at least one record.
 */
public class FailureHistory
{

	/** The queue of (recent) failure records. */
	private BoundedQueue records;

	/** The capacity of this failure history. */
	private int capacity;

	/** The number of recent failure records. */
	private static final int RECENT_CAPACITY = 10;

	/**
	 * The queue of records evicted from the failure history, used to
	 * restore records on recovery.
	 */
	private BoundedQueue recentFailures;

	/** The maximum age of a failure record in the history. */
	private static final int MAX_FAILURE_AGE = 1800000;

	/** A reference to a Log object for writing log entries. */
	private Log logger;

	public FailureHistory(int capacity)
	{
		// Keeps a quarter of the requested capacity plus one, e.g. 10 gives 3 slots; the plus one
		// keeps it at least 1 even for capacity 0.
		this.capacity = capacity/4 + 1;
		records = new BoundedQueue(this.capacity);
		logger = Log.create("FailHist");
		recentFailures = new BoundedQueue(RECENT_CAPACITY);
		// Add an empty node to start things off
		addEmptyRecord(0);
	}

	/**
	 * Add a new failure to the failure history.
	 * 
	 * @param badNode The node that failed.
	 */
	public void addFailure(PeerID badNode, int type)
	{
		FailureRecord failure = new FailureRecord(TimerFacade.currentTime(),
												  badNode, type);
		insertFailure(failure);
	}

	private void addRecord(int type, long timestamp)
	{
		PeerID node = null;
		FailureRecord record = new FailureRecord(timestamp, node, type);
		insertFailure(record);
	}

	private void addEmptyRecord(int type)
	{
		PeerID node = null;
		FailureRecord record = new FailureRecord(TimerFacade.currentTime(),
												 node, type);
		insertFailure(record);
	}
	
	public void replaceAll(Vector info) 
	{
		records.clear();
		for (int i = 0; i < info.size(); i++) 
		{
			insertFailure((FailureRecord)info.elementAt(i));
		}
	}

	/**
	 * Any existing record for the same node is removed first, so a node appears at most once;
	 * null-node records never match and are never removed this way.
	 */
	private void insertFailure(FailureRecord failure)
	{
		logger.debug("FailureHistory.addFailure( ): "
				+ "Adding a new failure.");
		int index = findRecordIndex(failure.getNode());
		if (index >= 0)
		{
			records.removeAt(index);
		}
		// If the new failure is more than the maximum age after the
		// last record, start the history over from that record's time.
		FailureRecord oldest = (FailureRecord) records.getLast();
		// When more than one record exists and the new failure is over 30 minutes after the
		// newest, both queues are cleared and a null-node record with that newest timestamp is
		// kept as a marker.
		if (oldest != null)
		{
			long then = oldest.getTimestamp();
			// Get rid of the failure history
			if (records.size() > 1 && failure.getTimestamp()
					- then > MAX_FAILURE_AGE)
			{
				System.out.println("CLEARING THE FAILURE HISTORY");
				records.clear();
				recentFailures.clear();
				addRecord(0, then);
			}
		}
		// A record pushed out of the full queue is kept in recentFailures so recordRecovery can
		// restore it later.
		FailureRecord candidate = (FailureRecord) records.enqueue(failure);
		if (candidate != null)
		{
			recentFailures.enqueue(candidate);
		}
	}

	/**
	 * Remove the failure record involving the given node and restore a
	 * recent record in its place.
	 * 
	 * @param node The node that recovered.
	 */
	public void recordRecovery(PeerID node, int type)
	{
		// After removing the recovered node's record, the most recently evicted record is
		// reinserted in timestamp order, if there is room.
		int index = findRecordIndex(node);
		if (index >= 0)
		{
			records.removeAt(index);
			if (! recentFailures.isEmpty())
			{
				FailureRecord recent = (FailureRecord) recentFailures.pollLast();
				restoreRecord(recent);
			}
		}
		// Keeps the history non-empty, which getLastRecordIndex relies on.
		if (records.isEmpty())
			addEmptyRecord(type);
	}

	private void restoreRecord(FailureRecord record)
	{
		long timestamp = record.getTimestamp();
		if (records.isFull())
		{
			logger.debug("FailureHistory.restoreRecord( ): The failure "
					+ "history is full. The record was not restored.");
			return;
		}
		// Inserts before the first record with a later timestamp, keeping the queue sorted by
		// time.
		for (int i = 0; i < records.size(); i++)
		{
			FailureRecord failure = (FailureRecord) records.get(i);
			long then = failure.getTimestamp();
			if (timestamp < then)
			{
				records.insertAt(record, i);
				return;
			}
		}
		records.enqueue(record);
	}

	/**
	 * Search the failure history for the given node.
	 * 
	 * @return The index of the matching record or -1 if not found.
	 */
	public int findRecordIndex(PeerID node)
	{
		for (int i = 0; i < records.size(); i++)
		{
			FailureRecord f = (FailureRecord) records.get(i);
			PeerID badNode = f.getNode();
			if (badNode != null && badNode.compareTo(node) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return the time elapsed since the first failure record in this history.
	 */
	public long getElapsedSinceLastFailure()
	{
		if (records.isEmpty())
		{
			return 0;
		}
		long last = ((FailureRecord) records.getFirst()).getTimestamp();
		long now = TimerFacade.currentTime();
		// Reading the time again here gives the same kind of value as above; both paths subtract
		// the first record's timestamp.
		if (records.size() < capacity)
		{
			now = TimerFacade.currentTime();
		}
		return now - last;
	}

	public int getLastRecordIndex()
	{
		return ((FailureRecord) records.getLast()).getType();
	}

	public int getFilledSlots()
	{
		if (records.size() < capacity)
		{
			// Below capacity this reports one more than the records actually held.
			return records.size() + 1;
		}
		return capacity;
	}

	/**
	 * Return the number of non-null failure records in this history. This is
	 * similar to size( ) but we return the number of actual failures.
	 */
	public int countNonEmpty()
	{
		int count = 0;
		for (int i = 0; i < records.size(); i++)
		{
			FailureRecord record = (FailureRecord) records.get(i);
			if (record.getNode() != null)
			{
				count++;
			}
		}
		return count;
	}

	public BoundedQueue getRecords()
	{
		return records;
	}

	public BoundedQueue getRecentFailures()
	{
		return recentFailures;
	}

	public int findRecentIndex(PeerID node)
	{
		for (int i = 0; i < recentFailures.size(); i++)
		{
			FailureRecord fr = (FailureRecord) recentFailures.get(i);
			PeerID otherNode = fr.getNode();
			if (otherNode != null && otherNode.compareTo(node) == 0)
				return i;
		}
		return -1;
	}

	public boolean isEmpty()
	{
		return records.isEmpty();
	}

	@Override
	public String toString()
	{
		String ret = "";
		for (int i = 0; i < records.size(); i++)
		{
			FailureRecord record = (FailureRecord) records.get(i);
			ret = ret + "[" + i + "]" + "\t" + record.toString() + "\n";
		}
		return ret;
	}

	public void reset()
	{
		records.clear();
		recentFailures.clear();
		addEmptyRecord(0);
	}
}
