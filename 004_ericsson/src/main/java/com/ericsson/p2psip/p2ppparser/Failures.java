package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.failures.FailureEntry;
import com.ericsson.p2psip.failures.FailureTable;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 *  This message element is used to store the failures of nodes.
 *
 *Content:<br/>
 * <ol>
 * <li>Number of Entries</li>
 * <li>For each entry:<br/>
 * <ol><li> Time difference since first occurrence of failure</li>
 * <li> Number of occurrences</li>
 * <li> Peer ID</li></ol></li>
 * </ol>
 *
 */
public class Failures extends TlvObject{
	
	private Vector failures;
	/**
	 * Size of a single entry in the message.
	 */
	private static final int ENTRY_SIZE = 27;
	

	/**
	 * Constructor that copies all failures from the given
	 * failureTable to this object and counts the size
	 * of this element. 
	 * 
	 * @param failureTable
	 *            table to copy
	 */
	public Failures(FailureTable failureTable) {
		super(1, (byte) 90, (short) 0);

		MyQueue tmpFailuresQueue = failureTable.getEntries();

		failures = new Vector();
		FailureEntry tmpEntry;
		
		for (int i = 0; i < tmpFailuresQueue.size(); i++) {
			tmpEntry = (FailureEntry) tmpFailuresQueue.elementAt(i);
			// Entries without a peer id are skipped, because encoding needs the id bytes.
			if(tmpEntry.getPeerID() != null) {
				failures.addElement(tmpEntry);
			}	
		}

		// The size is 1 count byte plus 27 bytes per entry, so 3 entries give 82.
		objectLength = calculateObjectSize();
	}
	
	/**
	 * Constructor that decodes the message and sets the object's
	 * attributes.
	 * 
	 * @param eMsg
	 *            message to decode
	 * @param padding
	 *            padding
	 */
	public Failures(EncodedMsg eMsg, int padding) {
		super(padding, (byte) 90, (short)0);
	
		//1st byte
		int nrOfEntries   = eMsg.getNextByte() & 0xFF;
		// The count is capped to what the remaining bytes can hold. For example, 60 bytes left
		// allow only 2 entries.
		int available = (eMsg.getMessage().length - eMsg.getPos()) / ENTRY_SIZE;
		if (nrOfEntries > available) {
			nrOfEntries = Math.max(available, 0);
		}
		failures = new Vector(nrOfEntries);
		
		FailureEntry tmpEntry;
		int timeDiff;
		byte[] peerID;
		int nrFailures;
		long now = Clock.now();
		
		for (int i = 0; i < nrOfEntries; i++) {
			timeDiff  = eMsg.getNextInt();
			nrFailures = eMsg.getNextThreeBytes();
			peerID     = eMsg.getNextNBytes(20);
			
			// The wire carries the age of the entry, so it is turned back into an absolute time
			// using the local clock.
			tmpEntry = new FailureEntry(now - timeDiff, 
					new PeerID(peerID), nrFailures);
						
			failures.addElement(tmpEntry);
		}
		objectLength = calculateObjectSize();
		
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param original
	 *            table to copy
	 */
	public Failures(Failures original) {
		super(original);

		failures = new Vector(original.failures.size());
		FailureEntry tmpEntry;
		
		for (int i = 0; i < original.failures.size(); i++) {
			tmpEntry = (FailureEntry) original.failures
					.elementAt(i);
			
			failures
					.addElement(new FailureEntry(tmpEntry));
		}
	}

	private short calculateObjectSize() {
		return (short) (1 + failures.size() * ENTRY_SIZE);
	}

	@Override
	public byte[] getBytes() {
		EncodedSequence eSeq = new EncodedSequence(this.tlvSize());

		eSeq.add(super.getBytes());
		// The count is written as one byte, so more than 255 entries wrap around on the wire.
		eSeq.addByte((byte) failures.size());

		long now = Clock.now();
		
		for (int i = 0; i < failures.size(); i++) {
			FailureEntry tmpEntry = (FailureEntry) failures
					.elementAt(i);
			
			// Encodes the age as a difference from now, truncated to an int.
			eSeq.addInt((int) (now - tmpEntry.getFirstOccurrence()));
			eSeq.addThreeBytes(tmpEntry
					.getOccurrences());
			eSeq.add(tmpEntry.getPeerID()
					.getBytes());
		}
	
		return eSeq.getBytes();
	}
	
	public Vector getFailures() {
		return this.failures;
	}
	
	public String toString(){
		String s = new String("<Failures>\n");
		s = s.concat(super.toString());
		s = s.concat("  Number of entries: " + this.failures.size() + "\n");
		
		for (int i = 0; i < failures.size(); i++) {
			FailureEntry tmpEntry = (FailureEntry) failures
					.elementAt(i);
			
			s = s.concat("  Entry[" + i + "]: " + tmpEntry.getFirstOccurrence() + ", " +tmpEntry.getOccurrences() + ", " +
					tmpEntry.getPeerID().toShortHexString() + "\n");
		}
		
		s = s.concat("</Failures>\n");
		return s;
	}
}
