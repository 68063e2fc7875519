package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.MyQueue;

/**
 * This class extends the MyQueue to offer the get method to find an entry using the
 * given transaction ID.
 */
public class PingRecordTable extends MyQueue {
	public PingRecordTable(int size) {
		super(size);
	}

	/**
	 * This scans from the start and returns the first record with that transaction ID; it leaves
	 * the record in the queue.
	 */
	public PingRecord get(long transID) {
		for (int i = 0; i < table.size(); i++) {
			PingRecord current = (PingRecord) elementAt(i);
			if (current.getTransID() == transID) {
				return (current);
			}	
		}
		return (null);
	}
}
