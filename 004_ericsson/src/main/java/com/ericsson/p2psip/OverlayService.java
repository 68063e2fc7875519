/*
 * Abstract contract for an overlay implementation that declares only abstract methods and holds no
 * state, so a concrete subclass supplies all behaviour, from start and stop and event creation to
 * storing, looking up, removing, pinging and tunneling data and relaying protocol messages.
 * Several operations report back through listener objects (publish, remove, ping, lookupByPeerId,
 * publishToPeers), while lookup hands its LookupResult back directly.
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

abstract public class OverlayService
{
	
	abstract public DHTEvent createJoinEvent(String userName, IPEndpoint contactIP);
	abstract public void start();
	abstract public void stop();
	
	/**
	 * The only method here that declares a checked exception, so callers of connectToPeer must
	 * handle or pass on IOException.
	 */
	abstract public void connectToPeer(PeerID peerID,IAppAttachCallbackReceiver receiver,String key) throws IOException;
	abstract public void sendToEndpoint(IPEndpoint sipIP, String userName);
	abstract public void reportMetric(int kind, double worstCaseDensity);
	abstract public void handleRequest(P2ppMessage msg);
	abstract public void handleResponse(P2ppMessage msg);
	
	
	abstract public ConfigData getConfigData();
	
	abstract public Vector getVectorOfPeers();
	
	abstract public Peer getLocalPeer();
	
	abstract public void sendMessage(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request);

	abstract public void forwardMessage(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request);

	abstract public void publish(byte[] key, byte[] value, int lifeTime, int kindID, String putID, PublishResultListener listener);

	/**
	 * lookup returns its result as a value, whereas lookupByPeerId at the end delivers it to a
	 * LookupResultListener and returns nothing.
	 */
	abstract public LookupResult lookup(String searchStr, String lookupID, int kindID);

	abstract public ChordData getLogger();

	abstract public P2ppCore getServerContext();

	abstract public void shutdown();

	abstract public void discardMessage(P2ppMessage msg);

	/**
	 * receiveRequest takes the sending Peer while receiveResponse does not; both also take the
	 * P2ppTransaction and the P2ppIPConnection involved.
	 */
	abstract public void receiveRequest(P2ppMessage message, P2ppTransaction transaction, Peer from, P2ppIPConnection connection);

	abstract public void receiveResponse(P2ppMessage message, P2ppTransaction transaction, P2ppIPConnection connection);

	abstract public void ping(byte[] targetID, String pingID, IPingResultReceiver listener);

	abstract public void forwardRequest(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer);

	abstract public void forwardResponse(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer);

	abstract public void remove(String removeID, byte[] resourceId, int kindID, RemoveResultListener listener);

	abstract public DHTEvent getLastEvent();

	abstract public boolean removePeer(PeerID peerID, boolean isFailure);

	abstract public OverlayData getOverlayData();

	/**
	 * destList is a raw Vector, so the type of its elements is not checked at compile time.
	 */
	abstract public void publishToPeers(Vector destList, String tunnelID, ITunnelResultReceiver listener, byte[] tunneledData);

	/**
	 * Same parameter list as createJoinEvent at the top of the class.
	 */
	abstract public DHTEvent createEvent(String userName, IPEndpoint contactIP);

	abstract public DHTEvent peekEvent();

	/**
	 * peekEvent and pollEvent both take no arguments and return a DHTEvent; any difference between
	 * them lies wholly in the subclass.
	 */
	abstract public DHTEvent pollEvent();

	abstract public byte[] encodeMessage(P2ppMessage message);

	public abstract void passToStack(P2ppMessage message);

	public abstract void receiveAck(P2ppMessage message);

	public abstract void lookupByPeerId(byte[] resourceId, String lookupID, int kindID,
			LookupResultListener listener);
}
