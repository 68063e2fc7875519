package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * This class offers all needed methods to Proximity Neighbor Selection.
 */
public class PNS {
	/*
	 * "mappings" is a queue of ping records mapping transaction IDs of sent
	 * requests to finger IDs. The size of this queue is predetermined and it
	 * is defined as a constant.
	 */
	private PingRecordTable mappings = new PingRecordTable(MAPPINGS_TO_MAINTAIN);
	/**
	 * This constant is declared after the field that uses it, but as a compile-time constant it is
	 * already set when mappings is created. The queue holds at most 30 outstanding records, so
	 * responses to older requests may no longer be matched.
	 */
	private static final int MAPPINGS_TO_MAINTAIN = 30;

	private static P2ppMessage createCheckFingerRequest(ChordStateContext context) {
		P2ppMessage checkFinger = new P2ppMessage(0, true, P2ppConstants.CHECK_FINGER);
		PeerInfo sourcePi = ChordUtils.createPeerInfoWithAddress(context);
		checkFinger.peerInfos.addElement(sourcePi);
		return (checkFinger);
	}

	/**
	 * This method is invoked on the peer that updates its finger table.
	 */
	public void sendCheckFinger(Peer target, 
			ChordStateContext context,
			int fingerID) {
		P2ppMessage checkFinger = createCheckFingerRequest(context);

		context.setDestination(target);
		context.setMessageDirection(0);

		SendResult sr = context.getChordData().getCore().sendRequest(checkFinger,
				target, true);
		if (sr.getResult() != 1) {
			context.log("PNS.sendCheckFinger( ): WARNING: Could not send a CheckFinger request.",
					2);
			context.getChordData().showText("Sending of CheckFinger request failed.");
		} else {
			context.log("PNS.sendCheckFinger( ): A CheckFinger request was sent to the new finger "
							+ target.getPeerID().toString(2)
							+ ", interval (" + fingerID + ").", 5);
			context.getChordData().showText("CheckFinger request was sent to the new finger ("
											+ fingerID + ").");
			// Store the fingerID along with the transaction ID so that the
			// CheckFinger response can be matched to the finger.
			long transID = sr.getTransactionID();
			// The record is stored only after a successful send, so a failed send never leaves a
			// stale mapping.
			mappings.put(new PingRecord(fingerID, transID));
		}
	}

	/**
	 * Handles incoming responses to CheckFinger requests.
	 */
	public void handleCheckFingerRespReception(P2ppMessage response,
											   ChordStateContext context) {
		// Examine the response code.
		int respCode = response.commonHeader.responseCode();
		// Error responses return before the mapping lookup, and nothing is removed from the
		// mappings in any case.
		if (respCode != P2ppConstants.OK) {
			context.log("ChordState.handleCheckFingerRespReception( ): "
							+ "An error response was received to a CheckFinger request: "
							+ respCode + " " + P2ppUtils.getRespReasonPhrase(respCode)
							+ ".", 5);
			return;
		}

		context.log("Entering method ChordState.handleCheckFingerRespReception( ).",
				6);

		// Fetch the record of the transaction ID from the mappings table.
		PingRecord pr = mappings.get(response.commonHeader
				.transactionId());
		if (pr == null) {
			context
					.log(
							"PNS.handleCheckFingerRespReception( ): WARNING: Could not find the transaction ID of the CheckFinger response from the mappings table.",
							2);
			return;
		}

		// Get the transaction ID's FingerID.
		int fingerID = pr.getFingerID();
		// fingerID is used as an index into the finger table. A null finger means that slot is
		// empty, not that the sender was missing.
		Finger finger = context.getChordData().getRoutingTable()
				.getFingerTable().elementAt(fingerID);
		if (finger == null) {
			context
					.log(
							"PNS.handleCheckFingerRespReception( ): Couldn't find a finger having "
									+ "the sender of the CheckFinger response as a finger pointer.",
							5);
			return;
		}

		// Update the successors of the finger.
		if ((response.neighborTables == null)
				|| (response.neighborTables.isEmpty())) {
			context
					.log(
							"PNS.handleCheckFingerRespReception( ): The CheckFinger response does not contain a successor list!",
							5);
		} else {
			// Extract the finger's successor IDs from the CheckFinger response.
			Vector fingersSuccessorPeerInfos = ((NeighborTable) response.neighborTables
					.firstElement()).getEntries();
			Vector fingersSuccessorPeers = ChordUtils
					.convertPeerInfoTableToPeers(fingersSuccessorPeerInfos);
			// Put the successor IDs to the finger's successor table.
			finger.setSuccessors(fingersSuccessorPeers);

			// The finger and its successors are pinged only when the response carried a successor
			// table; otherwise the method stops after the log.
			pingFingersSuccessors(finger, context);
			context.log("Exiting method ChordState.handleCheckFingerRespReception( ).",
					6);
		}
	}

	/**
	 * Used to send a Ping request to the given target. This method is invoked
	 * on the peer that wants to check the delay of a peer. Returns the send
	 * time, or -1 if sending failed.
	 */
	private long sendPing(Peer target, 
			ChordStateContext context,
			int fingerID,
			byte pingID) {
		P2ppMessage ping = new P2ppMessage(0, true, P2ppConstants.PING);
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
		ping.peerInfos.addElement(pi);

		context.setDestination(target);
		context.setMessageDirection(0);

		// The time is taken before sending, so the measured round-trip time includes the time
		// spent in sendRequest.
		long sendTime = MyTimer.getTime();
		SendResult result = context.getChordData().getCore().sendRequest(ping,
				target, true, pingID);
		if (result.getResult() != 1) {
			context.log("PNS.sendPing( ): Sending of a Ping request failed.",
					2);
			context.getChordData().showText("Sending of a Ping request failed!");
			return (-1);
		}

		// Store information such as the index of the finger and the transaction
		// ID in the mappings table to be searched upon an incoming response.
		long transID = result.getTransactionID();
		mappings.put(new PingRecord(fingerID, transID));

		return (sendTime);
	}

	/**
	 * Pings the given finger along with its successors.
	 */
	public void pingFingersSuccessors(Finger finger,
									  ChordStateContext context) {
		// The first ping uses pingID 0; successor pings then cycle through the values 1 to 15 and
		// back to 0, wrapping modulo 16.
		byte pingID = 0;
		int fingerID = finger.getId();
		long sendTime;

		Vector successors = finger.getSuccessors();

		// First, ping the finger itself
		context.log("PNS.pingFingersSuccessors( ): "
				+ "Pinging the finger peer (" + fingerID + ").", 5);
		context.getChordData().showText("Sending " + (successors.size() + 1)
				+ " Ping requests.");
		sendTime = sendPing(finger.getPeer(), context, fingerID, pingID);
		pingID++;
		if (sendTime < 0) {
			// A failed ping to the finger itself marks the record at element 9999 with status 3
			// instead of dropping the finger.
			finger.getFingerSet().getElementAt(9999).setStatus(3);
		} else {
			finger.getFingerSet().setFingersRTT(sendTime);
		}

		int i = 0;
		context.log("PNS.pingFingersSuccessors( ): "
				+ "The successors of the finger (" + fingerID
				+ ") will be pinged. " + successors.size()
				+ " pings will be sent in addition to the one sent to the "
				+ "finger.", 5);
		while (i < successors.size()) {
			FingerSetRecord fsr = (FingerSetRecord) successors.elementAt(i);
			Peer peer = fsr.getPeer();
			sendTime = sendPing(peer, context, fingerID, pingID);
			pingID = (byte) ((pingID + 1) % 16);
			if (sendTime < 0) {
				// Successors whose ping could not be sent are removed from the finger's list, so
				// that list shrinks during the loop; that is why i is not advanced here.
				successors.removeElementAt(i);
				// Do not increase i here.
			} else {
				fsr.setDelay(sendTime);
				i++;
			}
		}
	}

	/**
	 * Invoked whenever a Ping response is received.
	 */
	public void handlePingRespReception(P2ppMessage response,
										ChordStateContext context) {
		context.log("Entering method ChordState.handlePingRespReception( ).",
				6);

		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		Peer sender = ChordUtils.getSender(response, context);

		// Fetch the record of the transaction ID from the mappings.
		PingRecord pr = mappings.get(response.commonHeader
				.transactionId());
		if (pr == null) {
			context
					.log(
							"ChordState.handlePingRespReception( ): WARNING: Could not find the transaction ID of the Ping response from the mappings table.",
							2);
			return;
		}

		int fingerID = pr.getFingerID();
		// Fetch the finger pointed by the mapping and update the delay
		// of the sender in its finger set.
		Finger finger = crt.getFingerTable().elementAt(fingerID);
		if (finger == null) {
			context.log("PNS.handlePingRespReception( ): WARNING: Could not find a finger having the sender in its finger set.", 
				2);
			return;
		}

		// Any non-200 code goes down the error path; the sender comes from the response, not from
		// the stored record.
		if (response.commonHeader.responseCode() == P2ppConstants.OK) {
			long recvTime = MyTimer.getTime();
			finger.getFingerSet().updateDelay(sender, recvTime, context);
		} else { // An error response, e.g. peer departed.
			finger.getFingerSet().pingRequestErrorResponse(sender, context);
		}

		context.log("Exiting method ChordState.handlePingRespReception( ).",
				6);
	}
}
