/*
 * Adds the explicit-addressing fields of a received frame to a reassembled Waspmote message:
 * source and destination endpoints, cluster ID and profile ID. The wrapping constructor hands the
 * completed message's payload table, flag array and timestamp straight to the base constructor,
 * which assigns them, so both objects refer to the same fragment data.
 */
package com.selrivex.wpan;

import com.rapplogic.xbee.util.DoubleByte;

/**
 *	Message received in explicit addressing frame, with endpoints, cluster ID and profile ID
 */
public class WaspmoteExplicitApplicationMessage extends WaspmoteApplicationMessage {
	// fields:
	protected int sourceEndpoint;
	protected int destEndpoint;
	protected DoubleByte clusterId;
	protected DoubleByte profileId;
	
	public WaspmoteExplicitApplicationMessage(
			int sequenceId, WaspmoteSourceAddress sourceAddress, 
			int sourceEndpoint, int destEndpoint, 
			DoubleByte clusterId, DoubleByte profileId) {
		// Starts empty, with five unset fragment flags and fragNum 5, as the base two-argument
		// constructor sets them.
		super(sequenceId, sourceAddress);
		this.sourceEndpoint = sourceEndpoint;
		this.destEndpoint = destEndpoint;
		this.clusterId = clusterId;
		this.profileId = profileId;
	}
	
	public WaspmoteExplicitApplicationMessage(
			WaspmoteApplicationMessage msg, 
			int sourceEndpoint, int destEndpoint, 
			DoubleByte clusterId, DoubleByte profileId) {
		super(msg.sequenceId, msg.sourceAddress, msg.payload, 
				msg.fragNum, msg.fragReceivedFlag, msg.firstReceivedTimeStamp);
		this.sourceEndpoint = sourceEndpoint;
		this.destEndpoint = destEndpoint;
		this.clusterId = clusterId;
		this.profileId = profileId;
	}
	
	
	/**
	 * Matches only when the endpoints, cluster ID and profile ID agree and the base check on
	 * sequence ID and source address also holds; a plain base message is never equal from this
	 * side.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o instanceof WaspmoteExplicitApplicationMessage) == false) return false;
		WaspmoteExplicitApplicationMessage msg = (WaspmoteExplicitApplicationMessage)o;
		
		if (sourceEndpoint == msg.sourceEndpoint &&
			destEndpoint == msg.destEndpoint &&
			clusterId.equals(msg.clusterId) &&
			profileId.equals(msg.profileId) &&
			super.equals(msg)) {
			return true;
		}
		else {
			return false;
		}
	}
}
