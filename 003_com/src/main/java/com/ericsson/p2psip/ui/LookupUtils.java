package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This static class provides utility methods that are needed by the UI controller
 * 
 *
 */
public abstract class LookupUtils {

	/*
	 * A successful lookup was performed. Result is given in the 'remoteIP' endpoint. Send
     * pending messages or initiate needed sessions with the contact
     * @param reqID The ID of the request. Identifies the pending request in the list of pending lookups.
	 * @param localIP The local IP of the connection where the packet will be sent from
	 * @param remoteIP The remote IP of the connection where the packet will be sent to
	 * @param sipUA (SipUserAgent)
	 */
    public static void handleSuccessfulLookup(String reqID, IPEndpoint localIP,
    		IPEndpoint remoteIP, PeerID remotePeerID, PendingLookupTable pendingLookupTable, SipUserAgent sipUA) {
    	Vector pendingLookups;
    	PendingLookupTask pendingLookupTask;
      P2pSipLogger logger = P2pSipLogger.getInstance("ConnUtils");
    	
        // popAll removes the tasks, so any exception thrown below loses the ones that have not
        // been processed yet.
        pendingLookups = pendingLookupTable.popAll(reqID);
                
        if(pendingLookups.isEmpty( )) {
          if (logger.checkLevel() >= 5) {
              logger.debug("LookupUtils.handleSuccessfulLookup( ): Contents of pendingLookupTable: "
                      + pendingLookupTable.toString());
          }
                    
          throw new NullPointerException("LookupUtils.receiveCallback( ): No Buddy with key '" +
                        reqID + "' was present in the pending lookups table! Size of " +
                        "the table: " + pendingLookupTable.size( ));
        }
        else {
            logger.info("LookupUtils.handleSuccessfulLookup( ): Lookup for key '" + reqID +
                    "' was successful, " + pendingLookups.size( ) + " pending operations. Result " +
                        "of the lookup: '" + remoteIP.toString( ) + "'");
        }

        boolean subscriptionCreated = false;
        // All tasks under one reqID are taken to target the same buddy, so the endpoint from the
        // first one is used for all.
        pendingLookupTask = (PendingLookupTask) pendingLookups.elementAt(0);

        Buddy myBuddy = pendingLookupTask.getTarget();
        myBuddy.setIPEndpoint(remoteIP);
            
        for(int n = 0; n < pendingLookups.size( ); n++) {
            pendingLookupTask = (PendingLookupTask) pendingLookups.elementAt(n);
                
            String message = pendingLookupTask.getMessage( );
               
            // Type 0 is an instant message, type 1 is a subscription, and any other type starts a
            // call.
            if (pendingLookupTask.getType( ) == 0) {
            	logger.info("LookupUtils.handleSuccessfulLookup( ): Sending an instant message.");
                if (message == null) {
                   // This throws in the middle of the loop, so the remaining tasks, which were
                   // already popped, are lost.
                   throw new NullPointerException("LookupUtils.handleSuccessfulLookup( ): message == NULL!");
                }

                sipUA.sendInstantMessage(message, myBuddy, localIP);
            }
            else if(pendingLookupTask.getType( ) == 1) {
                // Several subscription tasks for the same buddy produce only one SUBSCRIBE.
                if (subscriptionCreated == false) {
                	logger.info("LookupUtils.handleSuccessfulLookup( ): Creating a subscription.");
                    //One pending subscription per person
                    sipUA.createSubscription(myBuddy, localIP);
                    subscriptionCreated = true;
                }
            }
            else {
                //Any other type initiates a call
            	logger.info("LookupUtils.handleSuccessfulLookup( ): Initiating a call.");
            	// A failed call is logged and the loop goes on, unlike a null message, which stops
            	// it.
            	try{
            		sipUA.initiateCall(myBuddy, localIP, remotePeerID);
            	}
            	catch (Exception e){
            	 logger.error("LookupUtils.handleSuccessfulLookup( ): An Exception was " +
            	 	 "caught while calling sipUA.initiateCall( ): " + e.toString());
            	    e.printStackTrace( );
            	 
            	}
            	
            }
        }
    }
}
