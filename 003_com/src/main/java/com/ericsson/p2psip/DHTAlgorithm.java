/*
 * Defines the contract that a distributed hash table implementation must fulfil, with no fields or
 * code of its own, so a subclass supplies all behaviour. It covers overlay operations (join,
 * leave, query, publish, remove, lookup, ping, tunnel), handlers for incoming requests and
 * responses, transaction outcome events, and accessors for the core, configuration and server
 * data. Publish, remove, ping, tunnel and one lookup overload return nothing and hand their
 * outcome to a receiver callback.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

public abstract class DHTAlgorithm {
	
	public abstract DHTEvent query( );
	public abstract DHTEvent join( );
	/**
	 * This overload carries a user name and a contact endpoint, unlike the no-argument join; like
	 * query and leave it returns a DHTEvent.
	 */
	public abstract DHTEvent join( String userName, IPEndpoint contactIP );
	public abstract DHTEvent leave( );
	public abstract void publish( byte[] key, byte[] value, int lifeTime, int kindID, String putID, IPublishResultReceiver resultReceiver );
	public abstract void remove( String removeID, byte[] key, int kindID, IRemoveResultReceiver resultReceiver );
	/**
	 * This lookup takes a search string and returns its LookupResult directly, while the overload
	 * below takes a raw resource ID and reports through ILookupResultReceiver instead.
	 */
	public abstract LookupResult lookup( String searchStr, String lookupID, int kindID );
	public abstract void lookup( byte[] resourceID, String lookupID, int kindID, ILookupResultReceiver resultReceiver );
	public abstract OverlayData getOverlayData( );
	
	//	Message handling methods:
	public abstract void receiveRequest( P2ppMessage req, P2ppTransaction t, Peer remotePeer, P2ppIPConnection conn );
	/**
	 * Unlike receiveRequest, no remote Peer is passed in, so only the message, transaction and
	 * connection are available here.
	 */
	public abstract void receiveResponse( P2ppMessage msg, P2ppTransaction t, P2ppIPConnection conn );
	
	//	Remove peer:
	public abstract boolean removePeer( PeerID peerID, boolean isFailure );
	
	//	Transaction error events:
	public abstract void timeoutSinceNoAck(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request);
	public abstract void transactionTimedOut(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request);
	public abstract void receiveSendError(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer);
	public abstract void sendingOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer);
	
	//	Messages handled locally:
	public abstract void lookupResponseReceived(P2ppMessage msg);
	public abstract void publishResponseReceived(P2ppMessage msg);
        public abstract void ping( byte[] targetID, String pingID, IPingResultReceiver resultReceiver );

        public abstract void multihopPingResponseReceived( P2ppMessage msg );
	
        public abstract void terminate( );

        public abstract ChordData getData();

	
	/**
	 * @return the core object of the DHT algorithm.
	 */
	public abstract P2ppCore getCore();
	
	/**
	 * @return the ConfigData object of the DHT algorithm.
	 */
	public abstract ConfigData getConfigData();
	
	/**
	 * Returns a raw Vector whose element type this declaration does not fix.
	 */
	public abstract Vector getStunServers();
	public abstract Peer getTurnServer();
	
	public abstract void bootstrapPeerSpecificProcedures();
	
	public abstract DHTEvent bootstrap( String userName, IPEndpoint contactIP );
	
	public abstract void printMeasurementData( );
	
	/**
	 * Declared to throw IOException, so callers must handle I/O failure while an application
	 * connection is being set up.
	 */
	public abstract void setupAppConnection( PeerID peerID, IAppAttachCallbackReceiver receiver, String key ) throws IOException;

	public abstract void registerUser(IPEndpoint sipAddress, String sipUri);
	
	public abstract void storeServicePointers( int kind, double worstCaseDensity );
	
	/**
	 * The outcome is delivered later through the resultReceiver callback.
	 */
	public abstract void tunnel( Vector destList, String tunnelID, ITunnelResultReceiver resultReceiver, byte[] tunneledData );
	public abstract byte[] tunneledDataReceived(P2ppMessage msg);
	public abstract void tunnelResponseReceived(P2ppMessage msg);
	public abstract void removeResponseReceived(P2ppMessage response);
    
}
