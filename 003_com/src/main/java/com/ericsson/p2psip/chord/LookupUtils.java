/*
 * Turns P2PP responses into outcomes for the callers that started them, and sends and receives
 * tunneled data. Each response handler reads the response's transaction ID and finds the matching
 * pending entry in a PendingLookupTable. It then reports success or failure to that entry's
 * receiver, to the application, or to the redirection component. The same table holds lookups,
 * publishes, removes, pings and tunnels, so each handler expects the entry type that matches its
 * response type. sendTunneledData registers a PendingTunnel under the transaction ID returned by
 * the send, which is the key handleTunnelResponse later uses to find it.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * All members are static and the class keeps no fields; each call gets the shared ChordData,
 * logger and pending table from its arguments or from the ChordStateContext.
 */
public abstract class LookupUtils {
    
    /**
     * Handles a response for a non-hashed ID lookup that was a result of a GET.
     */
    public static void handleRedirGetResponse(P2ppMessage response, ChordStateContext context, String getID) {
        P2pSipLogger logger = P2pSipLogger.getInstance(LookupUtils.class.getSimpleName());
        ChordData data = context.getChordData();
        logger.enter("LookupUtils.handleRedirGetResponse( ).");
        
        int respCode = response.commonHeader.responseCode();
        
        // On OK, the first resource object is decoded and cast to a DictionaryRecord, and its
        // entries go to the redirection component's getSucceeded. A record of another type makes
        // the cast throw, and handleLookupResponse catches and logs that exception.
        if(respCode == P2ppConstants.OK) {
            
            // Vector.firstElement throws NoSuchElementException when resourceObjects is empty.
            // Unlike the success path of handleLookupResponse, this path does not check for
            // emptiness first.
            ResourceObject p2ppResourceObj = (ResourceObject)response.resourceObjects.firstElement();
            //Return the entries.
            ResourceRecord rr = p2ppResourceObj.getResourceRecordObj(data.getOverlayData().getHashAlgorithmLength());
            DictionaryRecord dr = (DictionaryRecord)rr;
            data.getRedir().getSucceeded(getID, dr.getEntries(), "<empty>");
            
        }
        else{
            
            int errorCode;
            
            // Not-found is reported to the redirection component as error code 6, and every other
            // non-OK response code as 4.
            if(respCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND) 
                errorCode = 6;
            else
                errorCode = 4;
            
            
            data.getRedir().getFailed(getID, errorCode, "<empty>");
        }
        
        // Update measurements
        SrvDscStats.getInstance().incrementCounter(25);
        logger.exit("LookupUtils.handleRedirGetResponse( ).");
    }
    /**
     * Handles responses for captured LookupObject requests.
     */
    public static void handleLookupResponse(P2ppMessage response, ChordStateContext context, PendingLookupTable pendingLookups) {
        P2pSipLogger logger = P2pSipLogger.getInstance(LookupUtils.class.getSimpleName());
        ChordData data = context.getChordData();
        logger.log("Entering method LookupUtils.handleLookupResponse( ).", 5);
        
        // The flag only changes the text shown to the user on success and on not-found; it is
        // passed down to both result builders.
        boolean useUnhashedIDinLookups = data.getConfigData().getBooleanProperty( "useResNameInLookups" );
        int respCode = response.commonHeader.responseCode();
        
        LookupResult result =null;
        
        // Find the matching entry for this response from the pending lookups table:
        Long transactionID = new Long( response.commonHeader.transactionId() );
        PendingLookup pl = null;
        // The entry is removed as soon as it is found, before the response is processed. A second
        // response carrying the same transaction ID therefore finds no entry, is counted in
        // counter 31 and is dropped.
        if(!pendingLookups.isEmpty()){
            pl = (PendingLookup)pendingLookups.get( transactionID );
            
            if(pl == null) {
                logger.warning("LookupUtils.handleLookupResponse( ): WARNING: could not find the P2PP transaction ID of the LookupObject response from the pendingLookups table!");
                SrvDscStats.getInstance().incrementCounter(31);
                return;
            }
            logger.info("LookupUtils.handleLookupResponse( ): Removing the transactionID from the 'pending lookups' table, the size of which is " + pendingLookups.size());
            pendingLookups.remove( transactionID );
        }
        
        // If the pending table is empty, pl stays null and the response is dropped; a response is
        // only handled when a matching entry was found and removed above.
        if(pl == null) {
            logger.warning("LookupUtils.handleLookupResponse( ): WARNING: the pendingLookups table is empty, the LookupObject response is ignored!");
            SrvDscStats.getInstance().incrementCounter(31);
            return;
        }
        String lookupID = pl.getID();
        logger.debug("LookupUtils.handleLookupResponse( ): The kind-ID is " + ResourceRecord.kindToStr(pl.getKindID()) );
           
            // Kind 4 marks a redirection GET; its outcome goes to the redirection component, and
            // the entry's lookup receiver is never called. Any exception is caught and logged
            // here, so the already-removed entry is not restored.
            if(pl.getKindID() == 4) {
                try {
                    handleRedirGetResponse(response, context, lookupID);
                }
                catch(Exception ex) {
                    logger.error("LookupUtils.handleLookupResponse( ): An Exception was caught: " + ex.toString());
                    ex.printStackTrace();
                }
                return;
            }
            
        // Both helpers return a new LookupResult on every path, so result is never null when the
        // lookup ID is set below.
        if(respCode != P2ppConstants.OK )
            result= handleLookupErrorResp(respCode, useUnhashedIDinLookups, data,logger);
        else{
            result= handleLookupSuccessResp( response,useUnhashedIDinLookups,logger,data);
        }
            
        result.setLookupID( lookupID );
        
        // An entry created without a result receiver has its result delivered through
        // data.informApplication instead.
        if(pl.getLookupResultReceiver() == null)
            data.informApplication(result);
        else
            pl.getLookupResultReceiver().receiveLookupResult(result);
        
        logger.log("Exiting method LookupUtils.handleLookupResponse( ): size of the 'pending lookups' table: " + pendingLookups.size(), 5);
    }

    /**
     * Builds a result from an OK response in one of three shapes. With no resource objects, it
     * builds a failed result with event 12. For a ContactRecord, it builds a successful result
     * with the contact's IP endpoint, peer ID bytes and kind, plus a HIT when useHIP is set. For
     * any other record, it sets only the raw bytes and kind ID.
     */
    private static LookupResult handleLookupSuccessResp(P2ppMessage response,
            boolean useUnhashedIDinLookups, P2pSipLogger logger, ChordData data) {
        int respCode = response.commonHeader.responseCode();
        LookupResult result;
        if( (response.resourceObjects == null) || response.resourceObjects.isEmpty() ) {
            logger.log("LookupUtils.lookupResponseReceived( ): WARNING: The LookupObject response does not contain any resource objects!", 2);
            result = new LookupResult( null, 12, false, null, -1 );
        }
        else {
              
            
            ResourceObject p2ppResourceObj = (ResourceObject)response.resourceObjects.firstElement();
            //Store the value of the resource object.
            ResourceRecord rr = p2ppResourceObj.getResourceRecordObj( data.getOverlayData().getHashAlgorithmLength() );
            // The level check avoids building the record's toString text when the logger would
            // discard it.
            if (logger.checkLevel() >= 4 ){
                logger.info("LookupUtils.lookupResponseReceived( ): A resource record was received as an answer to a LookupObject request:\n" + rr.toString());
            }
            if( rr instanceof ContactRecord ) {
                
                ContactRecord cr = (ContactRecord)rr;
                //Print the output.
                if( useUnhashedIDinLookups ) {
                    // With unhashed IDs in use, the resource name is recovered from the response
                    // itself so the user sees which name was resolved.
                    data.showHighlightedText( "Result of lookup '" + ChordUtils.getUnhashedResIDFromLookupObj(response) + "' (remote): " + cr.getIpEndpoint().toStringWithoutTransport(), LookupUtils.class.getSimpleName() );
                }
                else{ 
                    data.showText( "Result of a lookup (remote answer): " + cr.getIpEndpoint().toStringWithoutTransport(), LookupUtils.class.getSimpleName() );
                }
                result = new LookupResult( cr.getIpEndpoint(), 6, true, cr.getPeerID().getBytes(), cr.getKindID() );
                result.setResponseCode(respCode);
                
                // The HIT is derived from the contact's peer ID and added only when the useHIP
                // property is set.
                if(data.getConfigData().getBooleanProperty("useHIP")){
                    Hit hit = cr.getPeerID().peerIDToHit();
                    result.setHit(hit.getBytes());
                }
            }
            else {
                
                // This branch leaves the response code unset on the result, unlike the
                // ContactRecord branch.
                result = new LookupResult();
                result.setData(rr.getBytes());
                result.setKindID(rr.getKindID());
            }
        }
        return result;
    }

    /**
     * Builds a failed result with event 21 for not-found and event 9 for any other code.
     * respString joins the code, a space and its reason phrase, and is stored as the result's
     * info. The three rejection codes (joining, leaving, bad state) also mark the lookup for retry
     * and increment measurement counter 23.
     */
    private static LookupResult handleLookupErrorResp(int respCode,
            boolean useUnhashedIDinLookups, ChordData data, P2pSipLogger logger) {
        String respString = respCode + " " + P2ppUtils.getRespReasonPhrase(respCode);
        LookupResult result;
        // Printing happens before the result is built and has no effect on it;
        // printNegativeLookupResponse prints nothing in simulation mode.
        printNegativeLookupResponse(respString,respCode,useUnhashedIDinLookups,data,logger);
        
        int dhtEventType;
        if (respCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND ) 
            dhtEventType = 21;
        else
            dhtEventType = 9;
        result = new LookupResult( null, dhtEventType, false, null, -1 );
        
        if( respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING ||
                respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE ||
                respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE ) {
            data.getMeasurementData().incrementCounter(23);
            
            result.shouldLookupBeRetried( true );
        }
        
        result.setResponseCode( respCode );
        result.setInfo(respString);
        
        return result;
    }

    /**
     * A not-found response while unhashed resource names are in use is shown as the bare code plus
     * "(user offline)". Any other case shows the full code and reason-phrase string.
     */
    private static void printNegativeLookupResponse(String respString,int respCode , boolean useUnhashedIDinLookups,
            ChordData data, P2pSipLogger logger){
        if(data.getConfigData().isSimulation())
            return;
        logger.log("LookupUtils.lookupResponseReceived( ): The resource was not found, a " + respString + " response was returned.", 4);
        if(  respCode == P2ppConstants.RESPONSE_CODE_NOT_FOUND && useUnhashedIDinLookups )
            data.showText( "LookupObject response: " + respCode + " (user offline)", LookupUtils.class.getSimpleName());
        else{
            data.showText( "LookupObject response: " + respString, LookupUtils.class.getSimpleName());
        }
        
    }

    /**
     * Reports a publish outcome to the PendingPublish receiver as 0 for OK and 1 otherwise, then
     * removes the entry. With an empty table or an unknown transaction ID, nothing is reported. If
     * the entry is not a PendingPublish, the exception is thrown before removal, so that entry
     * stays in the table.
     */
    public static void handlePublishResponse( P2ppMessage response, ChordStateContext context,PendingLookupTable pendingLookupsAndStores) {
        Long transactionID = new Long( response.commonHeader.transactionId() );
        PendingPublish pl = null;
      //Store the values from the chord context.
        ChordData data = context.getChordData();
        P2pSipLogger logger = context.getLogger();
        
        if(!pendingLookupsAndStores.isEmpty()){
            
           PendingTask pt = pendingLookupsAndStores.get( transactionID );
            
            if(pt == null) {
                logger.debug("Chord.publishResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
                return;
            }
            
                if( pt instanceof PendingPublish ) {
                    
                    pl = (PendingPublish)pt;
                    
                    // The raw response code is also passed on, so the receiver can tell failures
                    // apart beyond the 0/1 result.
                    int responseCode = response.getCommonHeader().getResponseCode();
                    int result = 0;
                    
                    if (responseCode == P2ppConstants.OK)
                        result = 0;
                    else 
                        result = 1;
                    
                    pl.getResultReceiver().receivePublishResult(pl.getID(), result,responseCode);
                    
                    pendingLookupsAndStores.remove( transactionID );
                    
                }
                else{
                    throw new ClassCastException("Chord.publishResponseReceived( ): received a Publish response but the PendingTask instance is of wrong type: "  + pt.getClass() +
                            ", " + "put-ID: " + pt.getID() + ", size of pendingTaskTable:" + " " + pendingLookupsAndStores.size());
                }
        }
        
        // A kind-4 publish is a redirection PUT: after the receiver has been told, the redirection
        // component is also told, with error code 4 for any non-OK response. Exceptions from that
        // component are only logged.
        if(pl != null && pl.getKindID() == 4) {
            
            String putID = pl.getID();
            int respCode = response.commonHeader.responseCode();
            
            try {
                
                if(respCode == P2ppConstants.OK)
                    data.getRedir().putSucceeded(putID);
                else
                    data.getRedir().putFailed(putID, 4);
                
                // Update measurements
                SrvDscStats.getInstance().incrementCounter(23);
                
            }
            catch(Exception ex) {
                logger.error("Chord.publishResponseReceived( ): An Exception was caught: " + ex.toString());
                ex.printStackTrace();
            }
            
            return;
        }
    }

    /**
     * Follows the same steps as handlePublishResponse for PendingRemove entries: 0 on OK and 1
     * otherwise, passed with the raw code to the remove receiver. There is no redirection step.
     */
    public static void handleRemoveResponse( P2ppMessage response,ChordStateContext context,PendingLookupTable pendingLookupsAndStores) {
        Long transactionID = new Long( response.commonHeader.transactionId() );
        
        PendingRemove pr = null;
        
        //Get the local handles
        context.getChordData();
        P2pSipLogger logger = context.getLogger();
        
        if(!pendingLookupsAndStores.isEmpty()){
            
            PendingTask pt = pendingLookupsAndStores.get(transactionID);
            
            if(pt == null) {
                logger.debug("LookupUtils.handleRemoveResponse( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
                return;
            }
            
                if( pt instanceof PendingRemove ) {
                    
                    pr = (PendingRemove)pt;
                    
                    int responseCode = response.getCommonHeader().getResponseCode();
                    int result = 0;
                    
                    if (responseCode == P2ppConstants.OK)
                        result = 0;
                    else 
                        result = 1;
                     pr.getResultReceiver().receiveRemoveResult(pr.getID(), result,responseCode);
                    
                    pendingLookupsAndStores.remove( transactionID );
                    
                }
                else{
                    // Thrown before the remove call, so an entry of the wrong type stays
                    // registered under this transaction ID.
                    throw new ClassCastException("LookupUtils.handleRemoveResponse( ): received a Publish response but the PendingTask instance is of wrong type: " + pt.getClass() +
                            ", " + "put-ID: " + pt.getID() + ", size of pendingTaskTable:" + " " + pendingLookupsAndStores.size());
                }
        }
    
    }

    /**
     * Reports a ping outcome as 0 for OK and 1 otherwise. The entry is cast to PendingPing without
     * a type check, so an entry of another type throws ClassCastException before it is removed. An
     * empty table or an unknown ID reports nothing.
     */
    public static void handleMultihopPingResponse( P2ppMessage response, PendingLookupTable pendingLookupsAndStores,ChordStateContext context) {
        Long transactionID = new Long(response.commonHeader.transactionId() );        
        P2pSipLogger logger = context.getLogger();
        PendingPing pl = null;
        if(!pendingLookupsAndStores.isEmpty()){
            //Remove the entry from the pending lookups table.
            pl = (PendingPing)pendingLookupsAndStores.get( transactionID );         
            if( pl == null ) {
                        logger.debug("Chord.multihopPingResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Publish response from the pendingLookups table!");
                        return;
            }
            pendingLookupsAndStores.remove( transactionID );
    
            //Find the ping request ID from the pending ping object.
            String pingID = pl.getID();
            int result = 1;
            //Analyze the response.
            if( response.getCommonHeader().getResponseCode() == P2ppConstants.OK ) {
                result = 0;
            }
            pl.getResultReceiver().receivePingResult( pingID, result );
        }
    }

    /**
     * Reports a tunnel outcome as 0 for OK and 1 otherwise, together with the response payload
     * bytes (null when there is no payload) and the raw response code. The entry is removed before
     * the receiver is called.
     */
    public static void handleTunnelResponse( P2ppMessage response,PendingLookupTable pendingLookupsAndStores,ChordStateContext context) {
       Long transactionID = new Long(response.commonHeader.transactionId() );
       PendingTunnel pt = null;
       P2pSipLogger logger = context.getLogger();
       
        if(!pendingLookupsAndStores.isEmpty()){
            //Remove the entry from the pending lookups table.
            pt = (PendingTunnel)pendingLookupsAndStores.get( transactionID );
            if( pt == null) {
                        logger.debug("Chord.tunnelResponseReceived( ): WARNING: could not find the P2PP transaction ID of the Tunnel response from the pendingLookups table!");
                        return;
            }
                pendingLookupsAndStores.remove( transactionID );
                String tunnelID = pt.getID();
                int result = 1;
                
                //Analyze the response.
                if( response.getCommonHeader().getResponseCode() == P2ppConstants.OK ) {
                    result = 0;
                }   
                //Get the response data, if any.
                byte[] data = null;
                if( response.getPayload() != null )
                    data = response.getPayload().getBytes();
                pt.getResultReceiver().receiveTunnelResult(tunnelID,result, data, response.getCommonHeader().getResponseCode() );
                
        }
        
    }

    /**
     * destList holds peer IDs as byte arrays: element 0 is the intermediate destination, element
     * 1, if present, is a sub-destination, and any further elements are not used here. The request
     * carries up to three PeerInfos in the order that tunneledDataReceived reads them: this peer's
     * address, the destination, then the optional sub-destination.
     */
    public static void sendTunneledData(Vector destList,ChordData chordData,P2pSipLogger logger,String tunnelID,ITunnelResultReceiver itrr,
            PendingLookupTable pendingLookupsAndStores,byte[] tunneledData){
        
        if( destList == null || destList.isEmpty() ) {
            throw new IllegalArgumentException("Chord.tunnel( ): Argument destList is NULL or empty!");
        }
        // Routing, sending and registering the PendingTunnel all happen inside one block holding
        // the ChordData lock.
        synchronized(chordData.getLock()) {
            ChordStateContext context = new ChordStateContext( chordData, logger );
            
            PeerID destID = new PeerID((byte[])destList.firstElement());
            
            // Find out the peer responsible for the intermediate destination:
            Peer target = chordData.getRoutingTable().findRemotePeerResponsibleFor(destID, context,P2ppConstants.TUNNEL);
            // Create a Tunnel request:
            P2ppMessage tunnel = new P2ppMessage(0, true, P2ppConstants.TUNNEL);
            
            // Create the PeerInfo Vector for the request..  
            // The first PeerInfo object should contain the address of this peer:
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
            tunnel.peerInfos.addElement(pi);
            // The sub-destination PeerInfo is built with the destination ID's length, so both IDs
            // are expected to be the same size.
            int peerIDLen = destID.getBytes().length; 
            // The second (mandatory) PeerInfo object contains the destination ID (of the intermediate destination, 
            // if there is a sub-destination (in the List of destinations)
            PeerInfo destPi = new PeerInfo( 0, peerIDLen, destID.getBytes(), (short) peerIDLen );
            tunnel.peerInfos.addElement(destPi);
            
            // If there are sub-destinations, add the first one also as the third PeerInfo in the request:
            if(destList.size() > 1) {
                
                byte[] subDestID = (byte[])destList.elementAt(1);                
                PeerInfo subDestPi = new PeerInfo( 0, peerIDLen, subDestID, (short) peerIDLen );
                tunnel.peerInfos.addElement(subDestPi);
            }           
            
            tunnel.setPayload(new Payload(1, tunneledData ));
            
            context.setDestination(target);
            context.setMessageDirection(0);
            // The transaction ID in the SendResult becomes the table key. handleTunnelResponse
            // looks up the response's transaction ID under this key to find the PendingTunnel.
            SendResult sr= chordData.getCore().sendRequest( tunnel, target, true);
            // Create an entry for the Pending Lookups table.
            PendingTunnel pt = new PendingTunnel(tunnelID,itrr);
            pendingLookupsAndStores.put(sr.getTransactionID(), pt );
        }
        
    }

    /**
     * Handles P2P-SIP data received within a tunnel request.
     */
    public static byte[] tunneledDataReceived( P2ppMessage request, ChordStateContext context) {
        
        P2pSipLogger logger = context.getLogger();
        ChordData chordData = context.getChordData();
        
        Vector peerInfos = request.peerInfos;
        Payload payload = request.getPayload();
        
        if( peerInfos == null || peerInfos.size() < 2 || payload == null || payload.getData() == null ) {
            logger.warning("LookupUtils.tunneledDataReceived( ): WARNING: the Tunnel request does not contain the sender and destination PeerInfo objects and a payload!");
            return null;
        }
        
        byte tunneledData[] = payload.getData();
        
        // Find the PeerInfo for the data sender...
        PeerInfo senderPi = (PeerInfo)peerInfos.firstElement();
        byte[] senderID = senderPi.getPeerID();
        
        logger.debug("LookupUtils.tunneledDataReceived( ): " + tunneledData.length + " bytes received." );
        
        // Find the PeerInfo for the destination ID...
        PeerInfo destPi = (PeerInfo)peerInfos.elementAt(1);
        byte[] targetID = destPi.getPeerID();
        byte[] returnValue = null;
        
        // If there is a PeerInfo for a third peer (the sub-destination), deliver the payload
        // to the application layer, and return any possible response:
        if(peerInfos.size() > 2) {
            destPi = (PeerInfo)peerInfos.elementAt(2);
            byte[] subTargetID = destPi.getPeerID();
            
            returnValue = chordData.getAppProxy().tunneledDataReceived(tunneledData, senderID, subTargetID);
        }
        else  // No sub-destination, just deliver the data to the application:
            returnValue = chordData.getAppProxy().tunneledDataReceived(tunneledData, senderID, targetID);
            
        return returnValue;
    }
}
