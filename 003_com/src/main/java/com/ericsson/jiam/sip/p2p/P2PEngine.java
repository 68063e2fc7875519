/*
 * Connects a SIP stack to a peer-to-peer overlay: it joins and leaves the overlay, and it turns a
 * SIP URI into a host and port by looking it up in the overlay. initialize builds the overlay
 * object (a Chord peer or a Client) and opens the local server port, so it must run before any
 * method that uses dht. Join and leave either block on waitForEvent until receiveEvent records the
 * outcome in event and eventArrived, or return at once when asyncJoinAndTerminate sends those
 * events to the MIDlet. resolveURI blocks on waitForLookupResult until receiveLookupEvent stores
 * lookupResult, while asyncResolveURI hands results to a callback and retries on a
 * LookupRetryWorker thread.
 */
package com.ericsson.jiam.sip.p2p;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.SimuPeer;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.SipURIResolver;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.ApplicationProxy;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.P2PException;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.client.Client;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2PEngineUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Vector;

/**
 * Each engine owns one dht, and the join, leave and lookup paths share it; resolveURI is this
 * class's answer to SipURIResolver.
 */
public class P2PEngine implements SipURIResolver {

	public static final boolean P2P_CONFIG_AS_USER_INPUT = true;

	/**
	 * Delay in milliseconds before a lookup is sent again: the sleep in LookupRetryWorker and the
	 * timed wait in retryLookup both use it.
	 */
	private static final int WAIT_TIME_BEFORE_LOOKUP_RETRY = 1000;
 
	private P2pSipLogger logger = P2pSipLogger.getInstance("P2PEngine");
	private DHTAlgorithm dht;
	private IChordCallbackReceiver appProxy;
	/**
	 * Monitor for event and eventArrived; join and terminate also change asyncJoinAndTerminate
	 * inside it.
	 */
	private Object waitForEvent;
	/**
	 * Monitor for lookupResult; resolveURI waits on it and receiveLookupEvent notifies it.
	 */
	private Object waitForLookupResult;
	/**
	 * The last join- or leave-related event from receiveEvent, which the synchronous join passes
	 * to processJoinResult; the constructor sets it to an empty event, so it is never null.
	 */
	private DHTEvent event;
	private LookupResult lookupResult;
	/**
	 * When not null, receiveAsyncLookupEvent forwards results here instead of waking resolveURI.
	 */
	private ICallbackReceiver callbackReceiver;
	private ConfigData configData;
	/**
	 * When true, receiveEvent sends join and leave events to the MIDlet and wakes no waiting
	 * thread.
	 */
	private boolean asyncJoinAndTerminate = false;
	/**
	 * Set by receiveEvent and cleared at the start of join and terminate; the synchronous waits
	 * loop on it, so a spurious wakeup does not end them.
	 */
	private boolean eventArrived = false;
	
	/**
	 * dht is not created here; initialize or setDht must supply it first.
	 */
	public P2PEngine(ConfigData cfgData) {
		logger.debug("Creating " + this);
		waitForEvent = new Object();
		waitForLookupResult = new Object();
		event = new DHTEvent();
		callbackReceiver=null;
		configData = cfgData;
    }
    
	/**
	 * Returns false only for an asynchronous leave whose result has type 14, and true after
	 * connections are closed. A result of type 16 closes connections and returns true at once; any
	 * other type closes connections and throws. Example: synchronous call, type 14: wait until
	 * eventArrived, close, return true.
	 */
	public boolean terminate(boolean synchronous) throws SipException {
		Logger.log("Entering method P2PEngine.terminate( )", 16); //$NON-NLS-1$
		synchronized (waitForEvent) {
			// A synchronous leave takes its own events; an event that arrives before the wait
			// below is kept in eventArrived.
			asyncJoinAndTerminate = asyncJoinAndTerminate && !synchronous;
			eventArrived = false;
		}
		DHTEvent result = dht.leave();
		int eventType = result.getType(); 
		if (eventType == 14) {
			if (synchronous) {
				try {
					synchronized (waitForEvent) {
						// Blocks until receiveEvent has set eventArrived, which it does when
						// asyncJoinAndTerminate is false; a synchronous call clears that flag above.
						while (!eventArrived) {
							waitForEvent.wait();
						}
					}
				} catch (InterruptedException e) {
					Logger.log("P2PEngine.terminate( ): An exception was caught: " + e.toString(),
							16);
					e.printStackTrace();
					// Connections are closed before the exception is thrown, so a broken wait does
					// not leave them open.
					closeConnections();
					throw new SipException("P2PEngine.terminate(): leave operation failed: "
							+ e.toString());
				}
			}
			else {
				// Connections stay open here; the later leave event goes to the MIDlet when
				// asyncJoinAndTerminate is true.
				return false;
			}
		}
		else if (eventType != 16) {
			closeConnections();
			throw new SipException("P2PEngine.terminate(): Leave operation failed: "
					+ result.toString());
		}
	
		Logger.log("P2PEngine.terminate(): About to close connections.", 16);
		closeConnections();
		Logger.log("Exiting method P2PEngine.terminate()", 16); //$NON-NLS-1$
		return true;
	} //terminate
	
	/**
	 * Blocking form: waits for the leave event before closing connections.
	 */
	public boolean terminate() throws SipException {
		return terminate(true);
	}

	/**
	 * Sets the flag first, so leave and join events from now on go to the MIDlet instead of waking
	 * waiting threads. A synchronous join or terminate resets the flag.
	 */
	public boolean asyncTerminate() throws SipException {
		asyncJoinAndTerminate = true;
		return terminate(false);
	} //asyncTerminate

	/**
	 * Any exception, including one raised when dht is still unset, is logged and swallowed, so
	 * callers on failure paths can go on to throw their own SipException.
	 */
	public void closeConnections() {
		try {
			dht.getData().getConnectionManager().closeAllConnections();
		} catch (Exception e) {
			Logger.log("P2PEngine.closeConnections( ): WARNING: An exception was " + //$NON-NLS-1$
					"caught: " + e.toString(), 2); //$NON-NLS-1$
			e.printStackTrace();
		}
	} //closeConnections
	
	/**
	 * The lookup key is the URI text without its p2p parameter, and lookupID is passed so the
	 * later reply can be matched. Status 10 means the result will come later through
	 * receiveAsyncLookupEvent; any other status is handled at once, either by a retry on a new
	 * thread or by giving the result to receiver.
	 */
	public void asyncResolveURI(URI uri, SipTransactionID lookupID, ICallbackReceiver receiver) {
		Logger.log("Entering method P2PEngine.asyncResolveURI( )", 16); //$NON-NLS-1$
		// The clone keeps the caller's URI unchanged; the retry worker gets the original and
		// strips the parameter again.
		URI resolvedURI = (URI) uri.clone();
    	resolvedURI.removeParameter("p2p"); //$NON-NLS-1$
		LookupResult lookupResult = dht.lookup(resolvedURI.toString(), lookupID.getValue(), 0);
		if(lookupResult.getStatus()==10){			
			Logger.log("P2PEngine.asyncResolveURI( ): A P2PP LookupObject request was sent.", 16); //$NON-NLS-1$	
		}
		else{
			if(!lookupResult.isSuccessful()){
				// In simulation no retry is made, and the failed result goes straight to the
				// receiver.
				if(lookupResult.shouldLookupBeRetried() && !configData.isSimulation()){
					Logger.log("P2PEngine.asyncResolveURI( ): Lookup failed: " + //$NON-NLS-1$
							lookupResult.toString() + ", but it will be tried again.", //$NON-NLS-1$
							16);
					// The retry runs on its own thread, so this call returns without waiting out
					// the delay; each retryable failure starts one more worker.
					LookupRetryWorker worker = new LookupRetryWorker(uri,lookupID,receiver);
					worker.start();					
				}
				else{
					Logger.log("P2PEngine.asyncResolveURI( ): Lookup failed: " + lookupResult.toString(),16);
					receiver.receiveCallback(lookupResult);					
				}				
			}
			else{
				Logger.log("P2PEngine.asyncResolveURI( ): The lookup was resolved locally: " + lookupResult.toString(),16);
				receiver.receiveCallback(lookupResult);	
			}
		}		
		Logger.log("Exiting method P2PEngine.asyncResolveURI( )", 16); //$NON-NLS-1$
	}//asyncResolveURI

	/**
	 * Waits the retry delay and then calls the enclosing engine's asyncResolveURI again with the
	 * same arguments.
	 */
	class LookupRetryWorker extends Thread{
		private URI uri;
		private ICallbackReceiver receiver;
		private SipTransactionID lookupID;
		public LookupRetryWorker(URI uri,SipTransactionID lookupID, ICallbackReceiver receiver) {			
			this.uri=uri;
			this.receiver=receiver;
			this.lookupID=lookupID;
		}
		public void run(){
			try {
				sleep(WAIT_TIME_BEFORE_LOOKUP_RETRY);
			} catch (InterruptedException e) {}
			asyncResolveURI(uri, lookupID,receiver);
		}		
	}
	
	/**
	 * The caller must hold waitForLookupResult, or wait throws IllegalMonitorStateException. A
	 * notify from receiveLookupEvent ends the delay early. The argument is returned unchanged.
	 */
	private URI retryLookup(URI uri) throws SipException{
		Logger.log("P2PEngine.resolveURI( ): Lookup failed: " + lookupResult.toString() //$NON-NLS-1$
				+ ", but it will be tried " + "again.", 16); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			//wait for a while before trying to resolve the lookup again; the caller holds
			//waitForLookupResult, and waiting releases it during the delay
			waitForLookupResult.wait(WAIT_TIME_BEFORE_LOOKUP_RETRY);
		} catch (InterruptedException e) {
		}
		// The caller sends the lookup again after this delay.
		return uri;
	}
	
	/**
	 * Synchronized on the engine, so only one blocking lookup at a time uses the shared
	 * lookupResult field. It loops until the lookup succeeds or fails for good: status 10 waits
	 * for the reply, a retryable failure waits the delay and sends again, and any other failure
	 * throws. On success the copy gets the host and port of the found endpoint.
	 */
	public synchronized URI resolveURI(URI uri) throws SipException {
		URI resolvedURI = (URI) uri.clone();
    	resolvedURI.removeParameter("p2p"); //$NON-NLS-1$
		synchronized (waitForLookupResult) {
		  while (true) {
			// The lookup is sent while the monitor is held. A reply from another thread has to
			// wait for the lock until wait() releases it, so its notify is not lost.
			lookupResult = dht.lookup(resolvedURI.toString(), "", 0);
			if (lookupResult.getStatus()==10) {
				try {
					// After the wakeup, lookupResult holds the value that receiveLookupEvent
					// stored, not the pending status.
					waitForLookupResult.wait();
				} catch (InterruptedException e) {
					Logger.log("P2PEngine.resolveURI( ): An exception was caught: "
							+ e.toString(), 16);
					e.printStackTrace();
					throw new SipException("P2PEngine.resolveURI( ): P2P Lookup failed: "
							+ e.toString(), true);
				}
			}
			if (!lookupResult.isSuccessful()) {
				if(lookupResult.shouldLookupBeRetried()){
					// The URI returned by the retry is discarded; the lookup is sent again on
					// the next pass.
					retryLookup(uri);
					continue;
				}
				else {
					Logger.log("P2PEngine.resolveURI( ): Lookup failed: " + //$NON-NLS-1$
							lookupResult.toString(), 16);
					// The exception carries an event with the lookup status and the result as its
					// value, so callers can see why the lookup failed.
					DHTEvent returnEvent = new DHTEvent(lookupResult.getStatus());
					returnEvent.setValue(lookupResult);
					throw new SipException("P2PEngine.resolveURI( ): P2P Lookup failed: " + //$NON-NLS-1$
							lookupResult.toString(), true, returnEvent);
				}
			}
			else {
				Logger.log("P2PEngine.resolveURI( ): The lookup was successful: " + //$NON-NLS-1$
						lookupResult.toString(), 16);
			}
			break;
		  }
	
			if(lookupResult==null)
			{
				Logger.log("P2PEngine.resolveURI( ): " + //$NON-NLS-1$
						"WARNING: lookupResult is NULL!",
						16);	
			}
			else if(lookupResult.getIpEndpoint()==null)
			{
				Logger.log("P2PEngine.resolveURI( ): " + //$NON-NLS-1$
						"WARNING: lookupResult.ipEndpoint is NULL!",
						16);				
			}
			// Only host and port change; the rest of the URI is the clone without the p2p
			// parameter.
			resolvedURI.setHostPort(new HostPort(lookupResult.getIpEndpoint().getIpAddress(),
					lookupResult.getIpEndpoint().getPort()));
			Logger.log(this + " has resolved [" + uri + "] into [" + resolvedURI + "]", 16);
		}
		return resolvedURI;
	} //resolveURI

	/**
	 * Stores the result and wakes one thread waiting on the monitor: either resolveURI's wait for
	 * a pending reply or retryLookup's timed delay.
	 */
	public void receiveLookupEvent(LookupResult lookupResult) {
		Logger.log("P2PEngine.receiveLookupEvent( ): A Lookup result was received: " + //$NON-NLS-1$
				lookupResult.toString() + ", is successful: " + //$NON-NLS-1$
				lookupResult.isSuccessful(), 16);
		synchronized (waitForLookupResult) {
			this.lookupResult = lookupResult;
			waitForLookupResult.notify();
		}
	} //receiveLookupEvent

	/**
	 * With no callbackReceiver set, the result goes to the blocking resolveURI path instead.
	 */
	public void receiveAsyncLookupEvent(LookupResult result) {
		Logger.log("P2PEngine.receiveAsyncLookupEvent( ): A Lookup result was received: " + //$NON-NLS-1$
				result.toString() + ", is successful: " + //$NON-NLS-1$
				result.isSuccessful(), 16);
		if(callbackReceiver!=null)
			callbackReceiver.receiveCallback(result);
		else
			receiveLookupEvent(result);
	} //receiveAsyncLookupEvent
	
	/**
	 * Depends on appProxy from initialize when asyncJoinAndTerminate is true. When it is false,
	 * join- and leave-related events are stored and one waiter is woken; events of other kinds are
	 * only logged.
	 */
	public void receiveEvent(DHTEvent event) {
		Logger.log("P2PEngine.receiveEvent( ): An event was received: " + //$NON-NLS-1$
				event.toString() + ".", 16);
		if (event.isLeaveRelated() && asyncJoinAndTerminate) {
			appProxy.getMidlet().receiveEvent(event);
		}
		else if(event.isJoinRelated() && asyncJoinAndTerminate) {
			appProxy.getMidlet().receiveEvent(event);
		}
		else if(event.isJoinRelated() || event.isLeaveRelated()) {
			// Other events wake no waiter.
			synchronized (waitForEvent) {
				this.event = event;
				eventArrived = true;
				waitForEvent.notify();
			}
		}
	} //receiveEvent

	/**
	 * Blocking join: returns only after the join event has arrived.
	 */
	public DHTEvent join(String userName, IPEndpoint bootstrapPeerIP) throws SipException {
		return join(userName, bootstrapPeerIP, true);
	}

	/**
	 * The flag is set before the call; join keeps it because synchronous is false.
	 */
	public DHTEvent asyncJoin(String userName, IPEndpoint bootstrapPeerIP) throws SipException {
		asyncJoinAndTerminate = true;
		return join(userName, bootstrapPeerIP, false);
	}

	/**
	 * In bootstrap mode it returns an event of type -1 at once, without contacting the overlay.
	 * Bootstrap discovery by broadcast or DNS uses dht.bootstrap; otherwise dht.join is used. A
	 * result of type 15 means waiting (synchronous) or returning it unchanged (asynchronous); any
	 * other result goes to processJoinResult.
	 */
	public DHTEvent join(String userName, IPEndpoint bootstrapPeerIP, boolean synchronous) throws SipException {
		DHTEvent result = null;
		if(configData.getBooleanProperty("bootstrapMode")){
			P2pSipLogger.getInstance().log("P2PEngine.join( ): The local peer is the bootstrap peer, so it will not do the join() operation.",
					5);
			return new DHTEvent(-1); 
		}
		else{
			try {
				ConfigData cfg=configData;
				synchronized (waitForEvent) {
					// The same rule as in terminate: a synchronous call turns the asynchronous
					// routing off.
					asyncJoinAndTerminate = asyncJoinAndTerminate && !synchronous;
					eventArrived = false;
				}
				if(cfg.getBooleanProperty("broadcastBPDiscovery") || cfg.getBooleanProperty("dnsBasedBPDiscovery")){
					result = dht.bootstrap(userName, bootstrapPeerIP);
				}
				else{
					result = dht.join(userName, bootstrapPeerIP);
				}
				if(result.getType()==15){
					if(synchronous){
						synchronized (waitForEvent) {
							while (!eventArrived) {
								waitForEvent.wait();
							}
						}
					}
					else{
						return result;
					}
				}
				else{
					// A joined peer or one that becomes the bootstrap peer keeps its connections.
					if(result.getType()!=0 && result.getType()!=22 && result.getType()!=23){
						closeConnections();
					}
					return processJoinResult(result);
				}
			} catch (Exception e) {
				closeConnections();
				e.printStackTrace();
				throw new SipException("P2PEngine.join( ): An " + //$NON-NLS-1$
						"exception was caught: " + e.toString()); //$NON-NLS-1$			
			}
			// Reached only after a synchronous wait; event is the one stored by receiveEvent.
			return processJoinResult(event);
		}
	} //join
	
	/**
	 * Types 22 and 23 switch the peer to bootstrap mode and return an event of type 24, type 0 is
	 * returned as it is, and any other type closes connections and throws.
	 */
	public DHTEvent processJoinResult(DHTEvent event) throws SipException {
		DHTEvent result = null;
				
		if(event.getType()==23 || 
			event.getType()==22){
			try {
				result = handleBootstrapError();
			} catch (P2PException e) {
				String eventStr = "P2PEngine.join( ): A P2PException was caught: " +
					e.toString();
				// The application is told about the failure before the SipException is thrown.
				dht.getData().infoMessageToApplication(eventStr);
				throw new SipException(eventStr);
			}
		}
		else if (event.getType() != 0) {
			closeConnections();
			throw new SipException("P2PEngine.join( ): Join failed: " + event.toString()); //$NON-NLS-1$
		}
		else {
			Logger.log("P2PEngine.join(): Join succeeded.", 16);
			result = event;
		}
		return result;
	}
	
	/**
	 * Makes the local peer the bootstrap peer. Setting bootstrapMode makes later join calls return
	 * at once. With DNS discovery it also publishes the local IP under the overlay ID and records
	 * the local peer as the bootstrap peer.
	 */
	private DHTEvent handleBootstrapError() throws P2PException {
		String message="P2PEngine.handleBootstrapError( ): Bootstrap request failed. The local peer will " +
					"become a bootstrap peer.";
		logger.debug(message);
		dht.getData().infoMessageToApplication(message);			
		configData.setProperty("bootstrapMode",true);
		dht.bootstrapPeerSpecificProcedures();
				
		if(configData.getBooleanProperty("dnsBasedBPDiscovery")){
			String overlayID=configData.getProperty("p2pOverlay");
			dht.getData().infoMessageToApplication("Updating dyndns");
			DnsUtils.updateDns(configData.getProperty("localIPStr"),overlayID);
			dht.getData().infoMessageToApplication("Dyndns was updated");
			configData.setBootstrapPeer(dht.getData().getLocalPeerData());						
		}
		return new DHTEvent(24);
	}
	
	/**
	 * Must run before join, terminate or lookups. A peer always gets an ApplicationProxy; a client
	 * uses chordReceiver, which gets an ApplicationProxy only when it is null and the MIDlet is a
	 * SimuPeer. The SIP endpoint always uses tcp. A failure to open the server port becomes a
	 * RuntimeException.
	 */
	public void initialize(MIDlet jiamMidlet, int midletRemotePort,
			boolean bootstrapMode, String userName, MeasurementData measurementData, IIncomingAppAttachHandler clientHandler, 
			boolean isClient, IChordCallbackReceiver chordReceiver) {
		logger.enter("P2PEngine.initialize( )"); 
		OverlayData overlayData = P2PEngineUtils.getOverlayData(jiamMidlet);
		if(!isClient){
			appProxy = new ApplicationProxy(jiamMidlet, this);
		}
		else{
			if(chordReceiver==null && jiamMidlet instanceof SimuPeer){
				chordReceiver = new ApplicationProxy(jiamMidlet, this);
			}
			appProxy = chordReceiver;
		}
		ConfigData cfgData = configData;
		String transport = configData.getProperty("transportProtocol");
		// The SIP port defaults to 5060 when the property is missing.
		int localPort = Configuration.getProperty("sipServerPortPublic", 5060); //$NON-NLS-1$
		cfgData.setLocalIP(new IPEndpoint(cfgData
				.getProperty("localIPStr"), midletRemotePort, transport));
		logger.debug("P2PEngine.initialize( ): Bootstrap mode: " + bootstrapMode);
		cfgData.setProperty("bootstrapMode", bootstrapMode);
		IPEndpoint sipIP;
		// With HIP the SIP endpoint uses hipRelayIP instead of the local IP; the port is the same.
		if(!cfgData.getBooleanProperty("useHIP"))
			//HIP is not used; SIP traffic is sent via TCP
			sipIP = new IPEndpoint(cfgData.getProperty("localIPStr"), localPort, "tcp");
		else
			//we are using HIP  
			sipIP = new IPEndpoint(cfgData.getProperty("hipRelayIP"), localPort, "tcp");
		
		if(!isClient){
			dht = new Chord(cfgData, userName, overlayData, appProxy, sipIP, measurementData,clientHandler);
		}
		else{
			logger.debug("P2PEngine.initialize( ): Creating a new Client instance.");
			dht = new Client(configData, userName, overlayData, sipIP, measurementData, chordReceiver,clientHandler);
		}

		try {
			logger.debug("P2PEngine.initialize( ): Opening the local server port ("
					+ midletRemotePort + ").");
			ConnectionManager cm = dht.getData().getConnectionManager();
			// The port number and transport are the ones used for the local endpoint set above.
			cm.openServerPort(dht.getCore(), midletRemotePort, transport);
		} catch (IOException e) {
			Logger.log("P2PEngine.initialize( ): An exception was caught " + //$NON-NLS-1$
					"while opening P2PP server port: " + e.toString(), 16); //$NON-NLS-1$
			e.printStackTrace();
			throw new RuntimeException("P2PEngine.initialize( ): Failed to open " + //$NON-NLS-1$
					"the P2PP server port: " + e.toString()); //$NON-NLS-1$
		}
		logger.exit("P2PEngine.initialize( )");	
	} //initialize

	public DHTAlgorithm getDht() {
		return dht;
	}
	
	public void setDht(DHTAlgorithm dht) {
		this.dht = dht;
	}

	/**
	 * When the overlay reports no TURN server, the bootstrap peer's endpoint is returned instead.
	 */
	public IPEndpoint getTurnServer() {
		Peer server = dht.getTurnServer();
		if (server == null) {
			return dht.getConfigData().getBootstrapPeer().getIpEndpoint();
		}
		return server.getIpEndpoint();		
	}

	public Vector getStunServers() {
		return dht.getStunServers();
	} //getStunServers

	public ICallbackReceiver getCallbackReceiver() {
		return callbackReceiver;
	}

	public void setCallbackReceiver(ICallbackReceiver icb) {
		callbackReceiver = icb;
	}
	
	public ConfigData getP2pConfigData() {
		return configData;
	}

	public String toString() {
		return "P2P Engine";
	}
	
	/**
	 * Only a Chord peer reacts; for a Client this does nothing.
	 */
	public void startSimulatedPeer(){
		if(dht instanceof Chord){
			Chord chord = (Chord)(dht);
			chord.startSimulatedPeer();
		}
	}
	
	/**
	 * As with startSimulatedPeer, only a Chord dht is affected.
	 */
	public void crash(){
		if(dht instanceof Chord){
			Chord chord = (Chord)(dht);
			chord.crash();
		}	
	}
}
