package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Log;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Utilities for the Query Sent state.
 * 
 */
public abstract class QuerySentUtils
{

    /**
     * Handles the fast startup related data received in a Query response.  
     * 
     * @param response  the response received
     * @param context  the state context
     */
    public static void setFastStartupData(P2ppMessage response, 
            StateContext context)
    {
        ChordData chordData = context.getChord();
        // The fast-start intervals are used only when the flag is set and the time is positive;
        // otherwise the current intervals stay.
        if(response.userData.isFastStart()
                && response.userData.getFastStartTime() > 0)
        {
            chordData.showMessage("The local peer participates in the fast startup procedure.");
                // Take the fast startup refresh periods into use.
                ConfigData config = context.getConfig();
            chordData.setIntervals(config
                    .getIntProperty("FSStabilizeInterval"), config
                            .getIntProperty("FSFixFingersInterval"), config
                                    .getIntProperty("FSCheckPredInterval"), config
                                            .getIntProperty("selfLookupInterval"));
            chordData.setFastStartPhase(response.userData.getFastStartTime());
        }
        else
        {
            chordData.showMessage("The fast startup procedure will not be used.");
        }
        // The measurement interval and uptime are set whether or not fast startup applies.
        chordData.setMeasurementInterval(
                response.userData.getTimeToEndOfMeasurement());

        context.log("QuerySentUtils.setFastStartupRelatedData( ): " 
                + "Uptime will be set to " 
                + response.userData.getUptime() + ".", 5);

        chordData.setUptime(response.userData.getUptime());
    }

    
    /**
     * Handles the reception of a timeout of the QuerySentState.
     * 
     * @param timerId the timer that expired
     * @param context the state context of the current Chord process
     */
    public static void receiveTimeout(int timerId, StateContext context)
    {
        context.log("Entering method QuerySentUtils.receiveTimeout( ).", 5);
        
        // 7 is the join delay timeout
        if(timerId == 7)
        {
            context.log("QuerySentUtils.receiveTimeout( ): "
                    + "A JOIN_DELAY_TIMEOUT was received, sending a Join request.", 5);
            Peer pred = context.getChord().getPredecessor();
            // Save the join start time
            long now = Clock.now();
            // The join start is stamped before bootstrap, so join time measurements include
            // bootstrap.
            context.getStateMachine().setJoinStartTime(now);          
            ChordUtils.startBootstrap(context, pred);
        }
        else
        {
            context.log("QuerySentUtils.receiveTimeout( ): "
                    + "WARNING: Unknown timeout event: "
                    + timerId, 2);
        }
        context.log("Exiting method QuerySentUtils.receiveTimeout( ).", 5);
    }
    
    
    /**
     * Handles a sending error of a Query request.
     * 
     * @param msg the P2PP message for which the send error occurred
     * @param dest the destination of the message
     * @param context the state context
     */
    public static void handleSendError(P2ppMessage msg, Peer dest,
            StateContext context)
    {
        short reqType = msg.commonHeader.requestType();
        
        // 8 is the Query request type
        if(reqType == 8)
        { 
            ChordData chordData = context.getChord();
            chordData.sendInfoToApplication(
                    "Query failed due to a send error.");
            chordData.notifyEvent(4);
            chordData.setState(1);
            context.getStateMachine()
                .setState(3);
        }
    }
    

    /**
     * Delays the sending of the Join request.
     * 
     * @param context the state context
     * @param sponsor the destination of the Query
     * @param delay the join delay [ms]
     */
    public static void delayJoin(StateContext context, Peer sponsor, int delay)
    {
        ChordData chordData = context.getChord();
        context.log(
                        "QuerySentUtils.processMessage( ): Sending of Join will be delayed by "
                                + delay
                                + " milliseconds. Removing the connection.", 3);
        // Show that this node will send Join requests
        Log.print("Join will be done in " + delay + " ms.", 3);
        // The connection to the sponsor is removed before the delay; the join later bootstraps
        // through the predecessor.
        context.getHipSupport().removeConnection(
                sponsor.getPeerID());
        chordData.startJoinDelayTimer(delay);
    }

    
    /**
     * Instructs the peer to register the right user name.
     *
     * @param msg
     *            the P2PP message received
     * @param context
     *            the state context
     */
    public static void registerUserName(P2ppMessage msg,
            StateContext context)
    {
        ChordData chordData = context.getChord();
        String userName = msg.userData.getUserName();
        // The current peer ID and IP endpoint are kept; only the user name comes from the
        // response.
        Peer myself = new Peer(chordData.getLocalPeer().getPeerID(),
                chordData.getContactRecord().getIpEndpoint());
        chordData.setContactRecord(
                    new ContactRecord(userName, myself, 0));
        // Initialize logging with the username
        LogManager.getInstance().setUserName(
                P2ppUtils.getShortUserName(
                        chordData.getContactRecord().getUserName()));
        chordData.showMessage("Username '" + userName + "' will be used.");

    }
    /**
     * Sets the overlay data according to the value in the desired Query response. 
     * 
     * @param context The state context
     * @param msg The P2PP message received
     */
    public static void setOverlayData(StateContext context, P2ppMessage msg)
    {
        OverlayData overlayData = context.getChord().getOverlayData();
            overlayData.setOverlayID(msg.p2pOptions.getOverlayID());
            overlayData.setOverlayIDLength(msg.p2pOptions.getOverlayIDLen());
            overlayData.setHashAlgorithm(msg.p2pOptions.getHashAlgorithm());
            overlayData.setHashAlgorithmLength(msg.p2pOptions.getHashAlgLength());
            overlayData.setP2pAlgorithm((byte)msg.p2pOptions.getP2pAlgorithm());            
    }
    
    /**
     * Handles an error in Query response. 
     * 
     * @param context the state context
     * @param respCode the response value as integer
     */
    public static void handleErrorResponse(StateContext context,  int respCode)
    {
        // For response code 499 the sponsor is replaced, and then, as with every error, the query
        // terminates.
        if (respCode == 499)
        { // A special case
            context.getStateMachine().replaceSponsor( );
            
        }
        context.log(
                "QuerySentUtils.processMessage( ): WARNING: An error response was received to a Query request: "
                        + respCode
                        + " "
                        + P2ppUtils.getRespReasonPhrase(respCode)
                        + ", so terminating.", 2);
        // Notify the application
        ChordData chordData = context.getChord();
        String info = "Query failed: " + respCode
                + " " + P2ppUtils.getRespReasonPhrase(respCode);
        chordData.sendInfoToApplication(info);
        chordData.showStatus(info, "QuerySent");
        chordData.notifyEvent(19);
        // Terminate
        chordData.setState(1);
        context.getStateMachine()
        .setState(3);

    }
    
    /**
     * Checks whether the given message is a valid response to
     * a Query request.
     * 
     * @param msg the P2PP message received
     * @param context the state context 
     * 
     * @return boolean the msg is a valid response returns true; otherwise false
     */
    public static boolean isValidQueryResponse(P2ppMessage msg,
            StateContext context)
    {
        short reqType = msg.commonHeader.requestType();
        
        // The type is checked before the request flag, so a Query request is rejected only by the
        // second check.
        if(reqType != 8)
        { // Ignore any other types than Query
            context.log(
                    "QuerySentUtils.processMessage( ): WARNING: The type of the response is not QUERY",
                    2);
            return false;
        }
        
        if(msg.isRequest())
        { // This should have been a response, not a request
            context.log(
                    "QuerySentUtils.processMessage( ): WARNING: A request was provided as input, although expecting a response.", 2);
            return false;
        }  
        
        return true;
    }

}
