package com.selrivex.wpan;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Waspmote application message, reassembled from one or more application message fragments.
 * A message is identified by its sequence number and source address.
 * 
 * @see WaspmoteExplicitApplicationMessage
 */

public class WaspmoteApplicationMessage {
	private static final Logger log = Logger.getLogger(WaspmoteApplicationMessage.class);
	/**
	 * application message sequence number
	 */
	protected int sequenceId;
	/**
	 * source address (type and address)
	 */
	protected WaspmoteSourceAddress sourceAddress;

	
	/**
	 * payload of the message fragments, keyed by fragment number
	 */
	protected Hashtable<Integer, Integer[]> payload;
	protected int fragNum; // number of fragments of this message
	protected boolean[] fragReceivedFlag; // indicates received fragments of this message
	protected long firstReceivedTimeStamp;

	
	/**
	 * instantiate a object for storing Waspmote Application Message Fragments
	 * @param sequenceId sequence message identification
	 * @param sourceAddress source address
	 * @param payload fragments received so far
	 * @param fragNum number of fragments in the application message
	 * @param fragReceivedFlag received flags of the fragments
	 * @param firstReceivedTimeStamp time the first fragment was received
	 */
	public WaspmoteApplicationMessage(int sequenceId, WaspmoteSourceAddress sourceAddress, Hashtable<Integer, Integer[]> payload, 
										int fragNum, boolean[] fragReceivedFlag, long firstReceivedTimeStamp) {
		this.sequenceId = sequenceId;
		this.sourceAddress = sourceAddress; this.payload = payload;
		this.fragNum = fragNum;
		this.fragReceivedFlag = fragReceivedFlag;
		this.firstReceivedTimeStamp = firstReceivedTimeStamp;
	}
	/**
	 * instantiate a object for storing Waspmote Application Message Fragments
	 * @param sequenceId sequence message identification
	 * @param sourceAddress source address
	 * @see WaspmoteSourceAddress
	 */
	public WaspmoteApplicationMessage(int sequenceId, WaspmoteSourceAddress sourceAddress) {
		this.sequenceId = sequenceId;
		this.sourceAddress = sourceAddress;
		// At most five fragments; fragNum starts at 5 until the '#' fragment gives the real count.
		this.fragReceivedFlag = new boolean[5];
		this.payload = new Hashtable<Integer, Integer[]>();
		
		//initialize the flags to false
		for (int i=0; i < 5; i++) {
			this.fragReceivedFlag[i] = false;
		}
		
		this.fragNum = 5;
	}

	/**
	 * get the payload of the whole message
	 * @return complete payload, null if not received all the fragments
	 */
	public int[] getPayload() {
		if (!messageComplete()) return null;
		
		int len = 0;
		// Fragment ids run 1..fragNum. Example: fragments of 3 and 4 values give length 7.
		for (int i=1; i<=fragNum; i++) {
			len += payload.get(i).length;
		}
		
		// form the whole array, starting from the highest fragment number
		int[] ret = new int[len];
		int index = 0;
		for (int i=0; i<fragNum; i++) {
			Integer[] frag = payload.get(fragNum - i);
			len = frag.length;
			for (int j=0; j<len; j++) {
				ret[index++] = frag[j];
			}
		}
		
		return ret;
	}
	
	public void setFragNum(int fragNum) {
		this.fragNum = fragNum;
	}
	
	// fragments start from 1
	public void updatePayload(int fragId, Integer[] data) {
		// Ids outside 1..5 are ignored; a repeated id overwrites the earlier data.
		if (fragId < 1 || fragId > fragReceivedFlag.length) {
			return;
		}
		payload.put(fragId, data);
		fragReceivedFlag[fragId-1] = true;
	}
	
	// check the received flags 
	public boolean messageComplete() {
		// A fragNum outside 1..5 is never complete.
		if (this.fragNum < 1 || this.fragNum > fragReceivedFlag.length) {
			return false;
		}
		for (int i=0; i<this.fragNum; i++) {
			if (!fragReceivedFlag[i]) return false;
		}
		log.debug("Message complete");
		return true;
	}
	
	/** messages are equal if they have same sequence Id and source address */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o instanceof WaspmoteApplicationMessage) == false) return false;
		WaspmoteApplicationMessage msg = (WaspmoteApplicationMessage)o;
		
		if (sequenceId == msg.sequenceId &&
			sourceAddress.equals(msg.sourceAddress)) {
			return true;
		}
		else {
			return false;
		}
	}
}
