package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.selftuning.FailureHistory;
import com.ericsson.p2psip.selftuning.FailureRecord;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class implements the Failures attribute. Basically, it is a list of the last failures (number of nodes that
 * has failed in one failure case) with a timestamp.
 * 
 * The layout for this object is as follows:
 * 
 * length (in bytes) value 6 TLV 1 num_entries max 255 [entry0]+ [entry1]+ .. [entry (num_entries-1)]+
 * 
 * The layout for one entry (each entry 27 bytes), [entry i] is as follows:
 * 
 * length (in bytes) value 4 age 3 network size 20 node-id
 * 
 */
public class Failures extends TlvObject {

    private Vector failures;

    private static final int SIZE_OF_ENTRY = 27;

    /*--- Constructors ---*/

    /**
     * Constructor that builds the attribute from a failure history.
     * 
     * @param failureHistory The history whose records (those with a peer) are included.
     */
    public Failures(FailureHistory failureHistory) {
        // AB is fixed to 1 here, unlike the parsing constructor, which takes it from the message.
        super(1, P2ppConstants.FAILURE_HISTORY, 0);
        MyQueue history = failureHistory.getHistory();
        this.failures = new Vector();
        for (int i = 0; i < history.size(); i++) {
            FailureRecord record = (FailureRecord) history.elementAt(i);
            // Records without a peer are left out because each entry needs a 20-byte node id.
            if (record.getPeer() != null) { // Skip records without a peer
                this.failures.addElement(record);
            }
        }
        // Must run after the list is filled; with 3 records the length is 1 + 3*27 = 82.
        this.objectLength = calculateObjectSize();

    }

    /**
     * Constructor that extracts the object's parameters from an encoded message (i.e. deserializing the byte[]
     * representation of the object).
     * 
     * @param encodedMsg The encoded message containing the bytes to "parse", positioned at this object's value.
     * @param AB 4byte int AB that was parsed in parser.
     */
    public Failures(EncodedMsg encodedMsg, int AB) {
        super(AB, P2ppConstants.FAILURE_HISTORY, 0);
        // Masking keeps byte values 128 to 255 positive, so up to 255 entries are read.
        int numEntries = encodedMsg.getNextByte() & 0xFF; // unsigned, up to 255 entries
        this.failures = new Vector(numEntries);
        long now = MyTimer.getTime();
        for (int i = 0; i < numEntries; i++) {
            int age = encodedMsg.getNextInt();
            int networkSize = encodedMsg.getNextThreeBytes();
            byte[] temp = encodedMsg.getNextNBytes(20);
            // Ages are turned back into local timestamps, since the two clocks need not agree.
            long timestamp = now - age; 
            FailureRecord record = new FailureRecord(timestamp, new PeerID(temp), networkSize);
            this.failures.addElement(record);
        }
        this.objectLength = calculateObjectSize();

    }

    /**
     * Copy constructor
     */
    public Failures(Failures another) {
        super(another);
        this.failures = new Vector(another.failures.size());
        for (int i = 0; i < another.failures.size(); i++) {
            FailureRecord record = (FailureRecord) another.failures.elementAt(i);
            this.failures.addElement(new FailureRecord(record));
        }

    }

    /**
     * Method that calculates the Object size in bytes
     * 
     * @return short - objectsize in bytes
     */
    private short calculateObjectSize() {
        // One count byte plus 27 per entry; beyond 255 entries the count byte written in getBytes
        // wraps.
        return (short) (1 + this.failures.size() * SIZE_OF_ENTRY);
    }

    /**
     * @see com.ericsson.p2psip.p2ppparser.TlvObject#getBytes()
     */
    public byte[] getBytes() {
        EncodedSequence bytes = new EncodedSequence(tlvSize());

        byte[] superBytes = super.getBytes();
        bytes.add(superBytes);

        // ==== Get the Number of Entries value
        bytes.addByte((byte) this.failures.size());

        long now = MyTimer.getTime();
        for (int i = 0; i < this.failures.size(); i++) {
            FailureRecord record = (FailureRecord) this.failures.elementAt(i);

            // The age is sent instead of the absolute time, so the receiver can rebuild it against
            // its own clock.
            int age = (int) (now - record.getTime());
            bytes.addInt(age);

            int size = record.getNetworkSize();
            // Only 3 bytes are sent, so network sizes above 16777215 are truncated.
            bytes.addThreeBytes(size);

            bytes.add(record.getPeer().getBytes());
        }

        return bytes.getBytes();
    }

    public Vector getFailures() {
        return this.failures;
    }

    public String toString() {
        String contents = new String("<Failures>\n");
        contents = contents + super.toString();

        // ======= Number of entries
        int numEntries = this.failures.size();
        contents = contents + "  Number of entries: " + numEntries + "\n";

        for (int i = 0; i < numEntries; i++) {
            FailureRecord record = (FailureRecord) this.failures.elementAt(i);
            contents = contents + "  Entry[" + i + "]: " + record.getTime() + ", " + record.getNetworkSize() + ", "
                    + record.getPeer().toShortHexString() + "\n";
        }
        contents = contents + "</Failures>\n";
        return contents;
    }
}
