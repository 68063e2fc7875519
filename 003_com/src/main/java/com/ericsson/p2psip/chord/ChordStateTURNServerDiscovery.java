/*
 * Drives a joining node's search for a TURN server through BubbleStorm requests, then continues
 * the join through the bootstrap peer. The constructor sets a retry budget from configuration, and
 * every failure path shares it. A non-OK BubbleStorm response, a record of the wrong kind, a
 * BubbleStorm timeout, a send error and an exception while sending each call
 * sendBubbleStormRequest. That call spends one attempt or, when none remain, uses the bootstrap
 * peer as TURN server. Once a server is chosen, or a redirect result permits it, continueJoin
 * sends an Attach or a Join to the bootstrap peer depending on the transport.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * State in which the node is searching for a TURN server.
 */
public class ChordStateTURNServerDiscovery extends ChordState{

    /** Remaining BubbleStorm requests */
    private int remainingBubbleStormRequests;

    /** A set of useful utility methods */
    private SrvDscUtils srvDscUtils=new SrvDscUtils();

    /**
     * Constructs a new state object.
     *
     * @param cfgData
     *            Configuration data
     */
    public ChordStateTURNServerDiscovery(ConfigData cfgData){
        // Initializing attribute for Bubble Storm
        int lookupsRequired=cfgData.getIntProperty("bubbleStormMaxLookups");
        int parallelLookups=cfgData.getIntProperty("bubbleStormParallel");

        // The budget leaves out the parallel lookups. With bubbleStormMaxLookups 5 and
        // bubbleStormParallel 2, sendBubbleStormRequest may send 3 further requests. If the
        // parallel count is larger than the maximum, the result is negative and is clamped to 0
        // below, so the first retry falls straight back to the bootstrap peer.
        remainingBubbleStormRequests=lookupsRequired-parallelLookups;

        if(remainingBubbleStormRequests<0){
            remainingBubbleStormRequests=0;
        }

    }

    /**
     * Only responses are handled. A BubbleStorm response either completes discovery (OK) or spends
     * another attempt. LookupObject and multihop ping responses are still passed on to the core
     * and the DHT during discovery. Any incoming request is only logged.
     */
    @Override
    public void processMessage(P2ppMessage message,ChordStateContext context){
        P2pSipLogger logger=context.getLogger();

        int reqType=message.commonHeader.requestType();

        // Process responses
        if(message.isResponse()||message.isResponseAck()){
            int respCode=message.commonHeader.responseCode();
            logger
                    .debug("ChordStateTURNServerDiscovery( ): A "+respCode+" "
                            +message.getRequestTypeAsStr()+" response was received.");
            // BubbleStorm request
            if(reqType==P2ppConstants.BUBBLE_STORM){
                if(respCode==P2ppConstants.OK){
                    processSuccessfulBubbleStormResp(message,context);
                }
                else{ // Other response codes
                    // Any non-OK code counts as a failed lookup, so it either decrements the
                    // remaining budget or ends in the bootstrap fallback.
                    sendBubbleStormRequest(context);
                }
            }
            // For a LookupObject request, inform upper layers
            else if(reqType==P2ppConstants.LOOKUP_OBJECT){

                logger
                        .debug("ChordStateTURNServerDiscovery( ): "
                                +"A LookupObject response was received. "+
                                "Informing upper layers.");

                ChordData data=context.getChordData();

                data.getCore().lookupResponseReceived(message);

            }
            // Multihop ping
            else if(reqType==P2ppConstants.MULTIHOP_PING){
                context.getChordData().getCore().getDHT()
                        .multihopPingResponseReceived(message);
            }
            else{
                logger
                        .warning("ChordStateTURNServerDiscovery.processMessage( ): No processing implemented for a "
                                +P2ppUtils.getMessageName(reqType));
            }
        }
        // We shouldn't be getting any requests (other than timeouts and
        // exceptions, internally generated)
        else{
            logger.warning("ChordStateTURNServerDiscovery.processMessage( ): A "
                    +P2ppUtils.getMessageName(reqType)+
                    " request was received although expecting a response.");
        }
    }

    /**
     * Reads only the first resource object of a BubbleStorm OK response. A response with none is
     * thrown as a RuntimeException to the caller instead of triggering a retry. A kind-1 record is
     * read as a ContactRecord, and its peer ID and endpoint become the TURN server. Any other kind
     * spends another attempt.
     */
    public void processSuccessfulBubbleStormResp(P2ppMessage message,
            ChordStateContext context){

        ChordData data=context.getChordData();
        P2pSipLogger logger=context.getLogger();

        // Error handling: a success response without resource objects is an error
        if(message.resourceObjects==null||message.resourceObjects.isEmpty()){
            throw new RuntimeException(
                    "ChordStateTURNServerDiscovery.processMessage( ): A BubbleStorm"+
                            " success response was received, but it doesn't contain any"+
                            " resource records!");
        }
        ResourceObject ro=(ResourceObject)message.resourceObjects.elementAt(0);
        ResourceRecord rr=
                ro.getResourceRecordObj(data.getOverlayData()
                        .getHashAlgorithmLength());

        // Error handling: if received a Resource Record with the wrong kind ID
        // send the next BubbleStorm request
        if(rr.getKindID()!=1){
            logger
                    .warning("ChordStateTURNServerDiscovery.processMessage( ): Received a "
                            +"record with wrong kind: "+rr.getKindID());
            sendBubbleStormRequest(context);
        }
        else{
            // The cast relies on the kind-ID check above, since kind 1 is the only kind handled as
            // a contact record.
            ContactRecord cr=(ContactRecord)rr;

            Peer turnServer=new Peer(cr.getPeerID(),cr.getIpEndpoint());
            data.setTurnServer(turnServer);

            if(logger.checkLevel()>=5){
                logger.debug("ChordStateTURNServerDiscovery( ): "
                        +"TURN server found: "+turnServer.toString()+", kind-ID: "
                        +rr.getKindID());
            }

            // Continue the join procedure
            continueJoin(context);
        }
    }

    /**
     * Sends an Attach/Join request. Separated into a private method to avoid
     * code repetition.
     *
     * @param context
     *            ChordStateContext
     */
    private void continueJoin(ChordStateContext context){
        // On an unreliable transport the node first attaches to the bootstrap peer as admitting
        // peer; otherwise it sends a Join to it directly. A found server, the fallback and an
        // accepted redirect result all end here.
        ChordData data=context.getChordData();

        if(context.getConfigData().isUnreliableTransport()){
            ChordUtils.sendAttachToAdmittingPeer(context,data.getBootstrapPeer());
        }
        else{
            ChordUtils.sendJoin(context,data.getBootstrapPeer());
        }
    }

    /**
     * Sends a BubbleStorm request. May also send a Attach/Join request after the
     * remaining requests are 0 or less.
     *
     * @param context
     *            ChordStateContext
     */
    private void sendBubbleStormRequest(ChordStateContext context){
        // The counter is checked before it is decremented, so it never goes below 0. The fallback
        // branch returns before the decrement and sends no further lookups.
        ChordData data=context.getChordData();

        // In this case an Attach/Join request will be sent
        if(remainingBubbleStormRequests<=0){
            String message=
                    "ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Ran out of allowed"+
                            " attempts to find a TURN server. "+
                            "Using the BP as the TURN server.";

            data.infoMessageToApplication(message);
            context.getLogger().error(message);

            data.setTurnServer(data.getBootstrapPeer());

            // Continue the join procedure
            continueJoin(context);

            return;
        }

        // Decrementing before the send spends an attempt even when findTURNServer throws, and this
        // bounds the recursion in the catch block. With 2 attempts left and every send throwing,
        // the calls go 2 to 1, then 1 to 0, and the third call takes the fallback branch.
        remainingBubbleStormRequests--;

        context.getLogger()
                .debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Starting the"+
                        " TURN server discovery procedure. "+
                        "Remaining attempts "+remainingBubbleStormRequests);

        // Try to find a TURN server
        try{
            context.getLogger()
                    .debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Sending a "+
                            "BubbleStorm request.");
            // The reply comes back later. This state reacts to it in processMessage,
            // receiveTimeout and receiveSendError, each of which may come back here.
            data.getIceCore().findTURNServer(context,data.getBootstrapPeer());
        }
        // One TURN server lookup failed, send another one
        catch(Exception except){
            context.getLogger()
                    .debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): An exception "+
                            "was caught: "+except.toString()
                            +". Sending the next BubbleStorm request.");
            // Recursion
            sendBubbleStormRequest(context);
        }
    }

    /**
     * Only timeout type 14 is acted on, by spending another attempt. Every other type is just
     * logged as a warning.
     */
    @Override
    public void receiveTimeout(int timeoutType,ChordStateContext context){
        // BubbleStorm timeout
        if(timeoutType==14){
            context.getLogger().debug("ChordStateTURNServerDiscovery.receiveTimeout( ): "+
                    "A BubbleStorm request timed out. "+
                    "Sending the next one.");
            sendBubbleStormRequest(context);
        }
        else{
            context.getLogger().warning("ChordStateTURNServerDiscovery.receiveTimeout( ): "+
                    "An unrecognized timeout event was received: "
                    +timeoutType);
        }
    }

    /**
     * A BubbleStorm send failure is treated like a failed response and spends another attempt.
     * Send errors of other request types are only logged.
     */
    @Override
    public void receiveSendError(P2ppMessage request,Peer destination,
            ChordStateContext context){
        int reqType=request.getCommonHeader().requestType();

        // BubbleStorm request
        if(reqType==P2ppConstants.BUBBLE_STORM){
            context.getLogger()
                    .debug("ChordStateTURNServerDiscovery.receiveSendError( ): A BubbleStorm request "+
                            "send error occurred. Sending the next request.");

            sendBubbleStormRequest(context);
        }
        else{
            context.getLogger()
                    .warning("ChordStateTURNServerDiscovery.receiveSendError( ): Not expecting a "
                            +request.getRequestTypeAsStr()+" request in this state.");
        }
    }

    @Override
    public void receiveRedirResult(RedirResult result,ChordStateContext context){
        // srvDscUtils decides whether the redirect result lets the join continue. When it returns
        // false, nothing more is sent from here.
        boolean okToContinue=srvDscUtils.handleRedirResult(context,result);
        if(okToContinue){
            continueJoin(context);
        }
    }

}
