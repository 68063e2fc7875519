/*
 * Encodes and decodes a list of failure records as a TLV element. Entries come either from a
 * FailureHistory, keeping only records that have a node, or from a ByteReader; computeLength then
 * sets the body length. On the wire each entry carries the time elapsed since the failure rather
 * than a timestamp, so encoding and decoding both convert against TimerFacade.currentTime().
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.tuning.FailureHistory;
import com.ericsson.p2psip.tuning.FailureRecord;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BoundedQueue;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class Failures extends TlvObject
{
        // Encoded as the TLV header, the number of entries (1 byte) and per
        // entry the time passed since the failure (4 bytes), the reason
        // code (3 bytes) and the peer ID (20 bytes).
        
        private Vector entries; // <FailureRecord, ...>
        /**
         * Each entry is 4 bytes of elapsed time, 3 bytes of reason code and 20 bytes of peer ID.
         */
        private static final int ENTRY_LENGTH = 27;
	
	public Failures(FailureHistory history)
	{
                super(1, P2ppConstants.FAILURE_HISTORY, 0);
                BoundedQueue records = history.getRecords();
                entries = new Vector();
		
                for(int i = 0; i < records.size(); ++i)
                {
                        FailureRecord record = (FailureRecord) records.get(i);
                        // Records without a node are dropped, because getBytes and toString call
                        // methods on the node.
                        if(record.getNode() != null)
                        {
                                entries.addElement(record);
                        }
                }
                
                length = computeLength();
	}
	
	public Failures(ByteReader reader, int version)
	{
                super(version, P2ppConstants.FAILURE_HISTORY, 0);
                // The count is one unsigned byte, so it ranges from 0 to 255; the mask keeps
                // values of 128 and above from turning negative.
                int nrOfEntries = reader.readByte() & 0xFF;
                entries = new Vector(nrOfEntries);
                long currentTime = TimerFacade.currentTime();
                
                for(int i = 0; i < nrOfEntries; i++) 
                {
                        int timeDist = reader.readInt32();
                        int type = reader.readUInt24();
                        byte[] peerId = reader.readBytes(20);
                        
                        // Turns elapsed time back into a local timestamp: with currentTime 9000
                        // and timeDist 500, the record gets 8500.
                        FailureRecord record = new FailureRecord(currentTime - timeDist, new PeerID(peerId), type);
                        entries.addElement(record);
                }
                
                length = computeLength();
	}
			
	/**
	 * Deep copy: each record is rebuilt with FailureRecord's copy constructor instead of sharing
	 * the source's objects.
	 */
	public Failures(Failures failures)
	{
                super(failures);
                entries = new Vector(failures.entries.size());
                
                for(int i = 0; i < failures.entries.size(); ++i)
                {
                        FailureRecord newRecord = new FailureRecord((FailureRecord) failures.entries.elementAt(i));
                        entries.addElement(newRecord);
                }
	}
        
        private short computeLength()
        {
                // One count byte plus 27 per entry, so three entries give 82.
                return (short) (1 + entries.size() * ENTRY_LENGTH);
        }

        public byte[] getBytes() {
                EncodedSequence result = new EncodedSequence(this.getTotalLength());
                result.writeBytes(super.getBytes());
                result.writeByte((byte) entries.size());
                long currentTime = TimerFacade.currentTime();
                
                for(int i = 0; i < entries.size(); i++)
                {
                        FailureRecord record = (FailureRecord) entries.elementAt(i);
                        // A record stamped 1000 and encoded at time 1500 sends 500; the cast to
                        // int truncates elapsed times outside the int range.
                        int timePassed = (int) (currentTime - record.getTimestamp());
                        result.writeInt(timePassed);
                        result.writeInt24(record.getType());
                        // Assumes the node encodes to exactly 20 bytes, matching ENTRY_LENGTH and
                        // the 20-byte read in the decoding constructor.
                        result.writeBytes(record.getNode().getBytes());
                }
                
		return result.getData();
	}
	
	public Vector getEntries() 
        {
		return entries;
	}
	
        public String toString() 
        {
		String result = new String();

		result += "<Failures>\n";		
		result += super.toString();	
                result += "  " + "Number of entries: " + entries.size() + "\n";

                for(int i = 0; i < entries.size(); ++i) 
                {
                        FailureRecord record = (FailureRecord) entries.elementAt(i);
                        result += "  " + "Entry[" + i + "]: " + record.getTimestamp() + ", " + record.getType() + ", " + record.getNode().toHexString() + "\n";
                }

		result += "</Failures>\n";

		return result;
	}
}
