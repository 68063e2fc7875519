package com.ericsson.p2psip.chord;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Lock;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;
/**
 * Per-message bundle of the ChordData plus transient fields (remote peer, state code, description,
 * handler, connection). Most getters delegate straight to the ChordData.
 */
public class MessageContext {
	/**
	 * These values are compared against status codes from the ICE utilities; 2 is another value
	 * used there to mean "keep waiting".
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILURE = 0;
	
	private ChordData chord;
	private Peer remotePeer;
	private int stateCode;
	private String description;
	private P2pSipLogger log;
	private P2ppTransaction handler;
	private P2ppIPConnection overlayInfo;
	
	/**
	 * Constructor. handler is set to null when a new MessageContext object is created.
	 * @param chord
	 * @param log
	 */
	public MessageContext (ChordData chord, P2pSipLogger log) {
		this.chord = chord;
		this.remotePeer = null;
		// -1 means no state code has been set yet.
		this.stateCode = -1;
		this.description = "";
		this.log = log;
		this.handler = null;
		this.overlayInfo = null;
	}
	
	/**
	 * Constructor
	 * 
	 * @param chord
	 * @param log
	 * @param handler
	 */
	public MessageContext (ChordData chord, P2pSipLogger log, P2ppTransaction handler) {
		this.chord = chord;
		this.remotePeer = null;
		this.stateCode = -1;
		this.description = "";
		this.log = log;
		this.handler = handler;
		this.overlayInfo = null;
	}
	
	/**
	 * @return the chord
	 */
	public ChordData getChord() {
		return this.chord;
	}

	/**
	 * @return the peer
	 */
	public Peer getRemotePeer() {
		return this.remotePeer;
	}

	/**
	 * @param peer the peer to set
	 */
	public void setRemotePeer(Peer peer) {
		this.remotePeer = peer;
	}

	/**
	 * @return the stateCode
	 */
	public int getStateCode() {
		return this.stateCode;
	}

	/**
	 * @param stateCode the stateCode to set
	 */
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the log
	 */
	public P2pSipLogger getLog() {
		return this.log;
	}
	
	public void logMessage(String msg, int verbosity) {
		this.log.logWithoutTimestamp(msg, verbosity);
	}

	/**
	 * 
	 * @param handler The P2ppTransaction handler to set.
	 */
	public void setHandler(P2ppTransaction handler) {
		this.handler = handler;
	}

	/**
	 * 
	 * @return The P2ppTransaction handler.
	 */
	public P2ppTransaction getHandler() {
		return this.handler;
	}

	/**
	 * Returns the chord's lookup service typed as IceUtils. The pending attach table is reached
	 * through it.
	 */
	public IceUtils getIceUtils() {
		return chord.getIceCore();
	}
	
	public ReDiR getDispatcher() {
		return chord.getRedir();
	}
	
	public ConfigData getConfig() {
		return chord.getConfigData();
	}
	
	public ReplicaSet getReplicationHandler() {
		return chord.getReplicaSet();
	}
	
	public PNS getRecordStore() {
		return chord.getPNS();
	}
	
	public StrongStabilization getPendingRequests() {
		return chord.getStrongStab();
	}
	
	/**
	 * The timeout queue comes from the chord and is typed as DHTCrawler.
	 */
	public DHTCrawler getTimeoutQueue() {
		return chord.getCrawlerHandler();
	}

	public Lock getLock() {
		return chord.getLock();
	}
	
	public MeasurementData getOverlayMonitor() {
		return chord.getMeasurementData();
	}
	
	public ConnectionManager getPersistence() {
		return chord.getConnectionManager();
	}
	
	/**
	 * Null unless setOverlayInfo has been called; neither constructor sets it.
	 */
	public P2ppIPConnection getOverlayInfo() {
		return overlayInfo;
	}

	public void setOverlayInfo(P2ppIPConnection connection) {
		this.overlayInfo = connection;
	}
	
}
