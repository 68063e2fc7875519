/*
 * Abstract contract for the transport side of the peer stack. It declares handle creation, data,
 * message and request sending, incoming and outgoing message processing, notification hooks, and
 * start and stop, and leaves all behaviour to subclasses. Most send methods return void and report
 * their outcome through a listener argument (ChunkListener, ChunkAckListener, ResponseHandler,
 * NotifyListener or DataListener) rather than a return value. Note that P2ppMessage here is the
 * p2ppparser type and PeerID is the util type, as imported above.
 */
package com.ericsson.p2psip;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.ice.AttachCallback;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import java.io.IOException;
import java.util.Vector;

public abstract class TransportLayer
{
    public abstract DHTEvent
	getLocalHandle ();
    public abstract DHTEvent
	getRemoteHandle ();
    /**
     * Same parameter list as createHandleFor, so the two can only be told apart by name.
     */
    public abstract DHTEvent
	createHandle (String msisdn, IPEndpoint raddr);

    public abstract DHTEvent
	getSharedHandle ();

    /**
     * Has the same parameter types in the same order as AsyncSender.sendAsyncData, so an
     * implementation can pass its arguments straight through.
     */
    public abstract void
	sendData (byte[] bytes, byte[] target, int sz, int offs,
		  String msisdn, ChunkListener lsnr);

    public abstract void
	sendMessage (String hash, byte[] data, int sz,
		     ChunkAckListener lsnr);

    public abstract LookupResult
	resolveAddress (String hash, String msisdn, int eid);

    /**
     * Has the same parameter types in the same order as AsyncSender.sendAsync, with the
     * ResponseHandler receiving the reply.
     */
    public abstract void
	sendRequest (byte[] data, String msisdn,
		     int dlen, ResponseHandler lsnr);

    public abstract OverlayData
	getRelayInfo ();

    /**
     * Takes the transaction and the P2ppIPConnection explicitly, so the caller chooses which
     * connection carries the request.
     */
    public abstract void
	sendRequestTo (P2ppMessage request,
		       P2ppTransaction transaction,
		       Peer destPeer,
		       P2ppIPConnection conn);

    public abstract void
	sendResponse (P2ppMessage response,
		      P2ppTransaction transaction,
		      P2ppIPConnection conn);

    public abstract boolean
	isConnected (PeerID peerId, boolean value);

    /**
     * notifyReceived and notifyFailed share one parameter list, so the outcome is carried only by
     * which of the two is called.
     */
    public abstract void
	notifyReceived (int status, boolean value,
			String reason, Peer remotePeer, P2ppMessage response);

    public abstract void
	notifyFailed (int status, boolean value,
		      String reason, Peer remotePeer, P2ppMessage response);

    public abstract void
	handleAttach (P2ppMessage request, boolean value,
		      String reason, Peer remotePeer);

    public abstract void
	handleResponse (P2ppMessage request, boolean value,
		      String reason, Peer remotePeer);

    public abstract void
	onMessage (P2ppMessage response);

    public abstract void
	onError (P2ppMessage request);

    public abstract void
	sendTo (byte[] data, String msisdn, NotifyListener lsnr);

    public abstract void
	onTimeout (P2ppMessage request);

    public abstract void
	shutdown ();

    public abstract ChordData
	getStack ();

    public abstract P2ppCore
	getSession ();

    public abstract ConfigData
	getLocalAddress ();

    public abstract Vector
	getPeers ();

    public abstract Peer
	getSelf ();

    public abstract void
	start ();

    public abstract DHTEvent
	createHandleFor (String msisdn, IPEndpoint addr);

    public abstract void
	stop ();

    /**
     * The only method here that declares IOException, so every caller must catch or rethrow it.
     */
    public abstract void
	sendBytes (PeerID peer, AttachCallback callback,
		   String url) throws IOException;

    public abstract void
	registerAddress (IPEndpoint addr, String msisdn);

    public abstract void
	setRate (int mode, double value);

    public abstract void
	sendBatch (Vector peers, String msisdn,
		   DataListener lsnr, byte[] data);

    /**
     * Turns a message into the byte array that the byte-based send methods take.
     */
    public abstract byte[]
	encodeMessage (P2ppMessage m);

    public abstract void
	processIncoming (P2ppMessage msg);

    public abstract void
	processOutgoing (P2ppMessage msg);
}
