package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * This class implements PNS (Proximity Neighbour Selection). It sends
 * CheckFinger requests to finger peers and pings the finger peers and their
 * successors to measure them.
 */

public class PnsProcessor
{
    
    /**
     * The transactions table that maps the transaction IDs of sent requests
     * to finger indices. The default size of this table is 30.
     *  
     */
    private PingRecordTable transactions = new PingRecordTable(
            DEFAULT_TABLE_SIZE);
    
    /**
     * The default size of the transactions table.
     *  
     */
    private static final int DEFAULT_TABLE_SIZE = 30;
    
    /**
     * Creates a CheckFinger request.
     * 
     * @param context
     *            the state context of the current Chord process
     * @return the newly created CheckFinger request
     */
    private static P2ppMessage createCheckFingerRequest(ChordStateContext context)
    {
        // Create a request of type 23 (CheckFinger)
        P2ppMessage msg = new P2ppMessage(0, true,
                P2ppConstants.CHECK_FINGER);
        // Add the information of the local peer.
        PeerInfo info = ChordUtils.createPeerInfoWithAddress(context);
        // The local peer info travels with the request so the receiver can identify and reach the
        // sender.
        msg.peerInfos.addElement(info);
        return msg;
    }
    
    /**
     * Sends the CheckFinger request to a given peer.
     * 
     * @param dest
     *            the peer that will be asked about more peers within the same
     *            interval
     * @param context
     *            the state context of the current Chord process
     * @param fingerIndex
     *            the interval where the request will be sent
     */
    public void sendCheckFinger(Peer dest, ChordStateContext context, int fingerIndex)
    {
        // The sequence is reset to 0 and the peer is set on the context before every send, because
        // the context carries per-send state.
        P2ppMessage msg = createCheckFingerRequest(context);
        context.setDestination(dest);
        context.setMessageDirection(0);
        SendResult result = context.getChordData().getCore().sendRequest(msg, dest,
                true);
        // A result code other than 1 means the send failed; no transaction is stored, so any later
        // response to it is ignored as unknown.
        if (result.getResult() != 1)
        {
            context
                    .log(
                            "PNS.sendCheckFinger( ): WARNING: Could not send a CheckFinger request.",
                            2);
            context.getChordData().showText(
                    "Sending of CheckFinger request failed.");
        }
        else
        {
            context
                    .log(
                            "PNS.sendCheckFinger( ): A CheckFinger request was sent to the new finger "
                                    + dest.getPeerID().toString(
                                            2)
                                    + ", interval (" + fingerIndex + ").", 5);
            context.getChordData()
                    .showText(
                            "CheckFinger request was sent to the new finger ("
                                    + fingerIndex + ").");
            
            // The transaction ID maps the later response back to this finger index; without it
            // handleCheckFingerResponse cannot find the finger.
            long tid = result.getTransactionID();
            transactions.put(new PingRecord(fingerIndex, tid));
        }
    }
    
    /**
     * Handles the reception of a CheckFinger response.
     * 
     * @param msg
     *            the P2PP CheckFinger response message received
     * @param context
     *            the state context
     */
    public void handleCheckFingerResponse(P2ppMessage msg,
            ChordStateContext context)
    {
        short respCode = msg.commonHeader.responseCode();
        // Any code other than 200 ends handling here: the finger keeps its current peers and
        // nothing is pinged.
        if (respCode != P2ppConstants.OK)
        {
            context
                    .log(
                            "ChordState.handleCheckFingerRespReception( ): An error response was received to a CheckFinger request: "
                                    + respCode
                                    + " "
                                    + P2ppUtils.getRespReasonPhrase(respCode)
                                    + ".", 5);
            return;
        }
        else
        {
            context
                    .log(
                            "Entering method ChordState.handleCheckFingerRespReception( ).",
                            6);
        }
        
        // Find the finger of the transaction
        PingRecord t = transactions
                .get(msg.commonHeader.transactionId());
        // A response whose transaction ID is not in the table is dropped. This happens if the
        // table has already discarded the entry to make room for newer ones.
        if (t == null)
        {
            context
                    .log(
                            "PNS.handleCheckFingerRespReception( ): WARNING: Could not find the transaction ID of the CheckFinger response from the mappings table.",
                            2);
            return;
        }
        
        int fingerIndex = t.getFingerID();
        Finger f = context.getChordData().getRoutingTable().getFingerTable()
                .elementAt(fingerIndex);
        // The finger entry may no longer exist for the stored index, so the response is dropped.
        if (f == null)
        {
            context
                    .log(
                            "PNS.handleCheckFingerRespReception( ): Couldn't find a finger having the sender of the CheckFinger response as a finger pointer.",
                            5);
            return;
        }
        
        // Only the first neighbor table is used. Its entries become extra candidate peers of the
        // finger.
        if (msg.neighborTables != null && !msg.neighborTables.isEmpty())
        {
            NeighborTable nt = (NeighborTable) msg.neighborTables
                    .firstElement();
            Vector fingerPeers = nt.getEntries();
            f.setSuccessors(ChordUtils.convertPeerInfoTableToPeers(fingerPeers));
        }
        else
        {
            context
                    .log(
                            "PNS.handleCheckFingerRespReception( ): The CheckFinger response does not contain a successor list!",
                            5);
            // If there is no neighbor table, nothing is pinged, because there are no successors to
            // measure.
            return;
        }
        
        // PING
        // The finger and its successors will be pinged
        pingFingersAndSuccessors(f, context);
        context.log("Exiting method ChordState.handleCheckFingerRespReception( ).", 6);
        
    } // END handleCheckFingerResponse( )
    
    
    /**
     * Sends a Ping request to a peer. This is used to check the delay of a
     * finger peer.
     *
     * @param dest the destination peer of the Ping 
     * @param context the state context
     * @param fingerIndex the finger index of the peer under measurement
     * @param transSequence the transmission sequence number
     * @return the send time of the Ping. A negative number indicates an error.
     */
    private long sendPing(Peer dest, ChordStateContext context, int fingerIndex,
            byte transSequence)
    {
        // Create a request of type 24 (Ping)
        P2ppMessage msg = new P2ppMessage(0, true, P2ppConstants.PING);
        // Add the information of the local peer.
        PeerInfo info = ChordUtils.createPeerInfoWithAddress(context);
        msg.peerInfos.addElement(info);
        // Send the PING request
        context.setDestination(dest);
        context.setMessageDirection(0);
        // The time is read before the send, so the measured delay includes the time spent sending.
        long sendTime = MyTimer.getTime();
        SendResult result = context.getChordData().getCore().sendRequest(msg, dest,
                true, transSequence);
        if (result.getResult() != 1)
        {
            context.log("PNS.sendPing( ): Sending of a Ping request failed.", 2);
            context.getChordData().showText("Sending of a Ping request failed!");
            // -1 signals failure to the caller; a real send time is never negative.
            return -1;
        }
        else
        { // Store the Ping transaction
            long transactionId = result.getTransactionID();
            // Ping transactions share the table with CheckFinger ones, and both map to the finger
            // index.
            transactions.put(new PingRecord(fingerIndex, transactionId));
        }
        return sendTime;
    }
    
    /**
     * Pings the finger peer and the successors of the finger.
     * 
     * @param finger
     *            the finger whose peer and successors will be pinged
     * @param context
     *            the state context
     */
    public void pingFingersAndSuccessors(Finger finger, ChordStateContext context)
    {
        // The sequence starts at 0 for the finger peer, then goes 1, 2 and so on for the
        // successors, wrapping modulo 16. For example, the 17th successor ping reuses 0.
        byte transSequence = 0;
        // PING THE FINGER
        int fingerIndex = finger.getId();
        Vector fingerPeers = finger.getSuccessors();
        
        context
                .log(
                        "PNS.pingFingersSuccessors( ): Pinging the finger peer ("
                                + fingerIndex + ").", 5);
        context.getChordData().showText(
                "Sending " + (fingerPeers.size() + 1) + " Ping requests.");
        
        long sendTime = sendPing(finger.getPeer(), context, fingerIndex,
                transSequence);
        ++transSequence;
        if (sendTime < 0)
        {
            // If the ping to the finger peer cannot be sent, it gets delay 9999 and status 3, so
            // it does not win the selection.
            finger.getFingerSet().getElementAt(9999).setStatus(3);
        }
        else
        {
            finger.getFingerSet().setFingersRTT(sendTime);
        }
        
        // Ping the successors of the finger
        int count = 0;
        context
                .log("PNS.pingFingersSuccessors( ): The successors of the finger ("
                        + fingerIndex
                        + ") will be pinged. "
                        + fingerPeers.size()
                        + " pings will be sent in addition to the one sent to the finger.",
                        5);
        
        // count only advances on success. A failed entry is removed in place, so the next entry
        // slides into the same index and the loop still ends.
        while (count < fingerPeers.size())
        {
            FingerSetRecord entry = (FingerSetRecord) fingerPeers.elementAt(count);
            long sendTime2 = sendPing(entry.getPeer(), context, fingerIndex,
                    transSequence);
            transSequence = (byte) ((transSequence + 1) % 16);
            if (sendTime2 < 0)
            {
                fingerPeers.removeElementAt(count);
            }
            else
            {
                // setDelay stores the send time here, not a delay; the response handler uses it
                // later to compute the round trip.
                entry.setDelay(sendTime2);
                count++;
            }
        }
        
    } // END pingFingersAndSuccessors( )
    
    
    /**
     * Handles the reception of a Ping response.
     * 
     * @param msg
     *            the P2PP message received
     * @param context
     *            the state context
     */
    public void handlePingResponse(P2ppMessage msg, ChordStateContext context)
    {
        context
                .log("Entering method ChordState.handlePingRespReception( ).", 6);
        
        ChordRoutingTable routingTable = context.getChordData().getRoutingTable();
        Peer sender = ChordUtils.getSender(msg, context);
        
        PingRecord t = transactions
                .get(msg.commonHeader.transactionId());
        // Unknown or already-evicted transactions are ignored.
        if (t == null)
        {
            context
                    .log(
                            "ChordState.handlePingRespReception( ): WARNING: Could not find the transaction ID of the Ping response from the mappings table.",
                            2);
            return;
        }
        int fingerIndex = t.getFingerID();
        Finger f = routingTable.getFingerTable().elementAt(fingerIndex);
        if (f == null)
        {
            context
                    .log(
                            "PNS.handlePingRespReception( ): WARNING: Could not find a finger having the sender in its finger set.",
                            2);
            return;
        }
        if (msg.commonHeader.responseCode() == P2ppConstants.OK)
        {
            long now = MyTimer.getTime();
            // The receive time is taken at handling, so any time spent before this call adds to
            // the measured round trip.
            f.getFingerSet().updateDelay(sender, now, context);
        }
        else
        { // A ping response error
            f.getFingerSet().pingRequestErrorResponse(sender, context);
        }
        
        context.log("Exiting method ChordState.handlePingRespReception( ).", 6);

    } // END handlePingResponse( )
    
} // END class PnsProcessor
