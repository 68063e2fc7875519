package com.ericsson.jiam.engine;

import com.ericsson.jiam.Config;
import com.ericsson.jiam.Log;
import com.ericsson.jiam.P2pNode;
import com.ericsson.jiam.ApplicationMidlet;
import com.ericsson.jiam.address.HostPort;
import com.ericsson.jiam.transport.address.SipUri;
import com.ericsson.jiam.transport.UriResolver;
import com.ericsson.jiam.transport.IceException;
import com.ericsson.jiam.transport.ServerTransaction;
import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.ApplicationProxy;
import com.ericsson.p2psip.DnsException;
import com.ericsson.p2psip.OverlayService;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.client.Client;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.ice.IncomingAttachListener;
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
 * Resolves SIP URIs through the P2P overlay and drives join and leave. Blocking calls wait on
 * terminateLock or lookupLock until receiveEvent or receiveLookupResult wakes them.
 */
public class P2PEngine implements UriResolver {

    public static final boolean ENABLED = true;

    private static final int RETRY_DELAY_MS = 1000;
    
    private OverlayService client;

    private ApplicationListener midletProvider;
    
    private LookupResult lookupResult;

    /** Lock to signal completion of a leave or join operation */
    private Object terminateLock; 
    
    /** Lock to signal completion of a Lookup operation */
    private Object lookupLock; 

    private DHTEvent lastEvent;
    
    private ICallbackReceiver callbackReceiver;

    private Logger log = Logger.getLogger("P2PEngine");

    private ConfigData config;

    /**
     * Set by the non-blocking join and leave and cleared by a blocking one. While set, join or
     * leave events go to the application instead of waking a waiting thread.
     */
    private boolean operationPending = false;

    /** Set by receiveEvent when it wakes a waiter, so an event that comes before the wait is kept. */
    private boolean eventArrived = false;

    public P2PEngine(ConfigData cd) {
        log.info("Creating " + this);
        terminateLock = new Object();
        lookupLock = new Object();
        lastEvent = new DHTEvent();
        callbackReceiver = null;
        config = cd;
    }

    /**
     * Shuts down either the node or its Client instance. 
     * The boolean indicates whether the method is blocking or not.
     **/
    public boolean terminate(boolean blocking) throws IceException {
        Log.write("Entering method P2PEngine.terminate( )", 16);
        synchronized(terminateLock) {
            operationPending = operationPending && !blocking;
            eventArrived = false;
        }
        // Leave is decided from the client's last event: 14 means a leave is still running, 16
        // means it has finished, and anything else is treated as a failure.
        DHTEvent event = client.getLastEvent();
        int eventtype = event.getType();
        if (eventtype == 14) {
            // A non-blocking caller gets false and the connections stay open; completion is
            // reported to the application through receiveEvent.
            if (!blocking) return false;
            try {
                /*
                 * Wait until the leave operation is finished. The notification
                 * will come through receiveEvent().
                 */
                synchronized(terminateLock) {
                    // Waits until receiveEvent has set eventArrived, also when it did so before
                    // this thread started waiting. Events that are neither join nor leave events
                    // do not set it.
                    while (!eventArrived) {
                        terminateLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.write("P2PEngine.terminate( ): An exception was caught: "
                        + e.toString(), 16);
                e.printStackTrace();
                // Connections are closed on every failure path as well as on success.
                closeConnections();
                throw new IceException(
                        "P2PEngine.terminate(): leave operation failed: "
                        + e.toString()
                );
            }
        } else if (eventtype == 16) {
        } else {
            closeConnections();
            throw new IceException(
                    "P2PEngine.terminate(): Leave operation failed: " 
                    + event.toString()
            );
        }
        Log.write("P2PEngine.terminate(): About to close connections.", 16);
        closeConnections();
        Log.write("Exiting method P2PEngine.terminate()", 16);
        return true;
    }

    /**
     * Shuts down either the node or its Client instance. 
     * Blocking leave. 
     **/
    public boolean terminateAndWait() throws IceException {
        return terminate(true);
    }

    /**
     * Shuts down either the node or its Client instance. 
     * Non blocking leave.
     **/
    public boolean terminateWithoutWait() throws IceException {
        // Must be set before terminate so that the leave events are routed to the application.
        operationPending = true;
        return terminate(false);
    }
    
    /**
     * Closes the connections
     */
    public void closeConnections() {
        try {
            // Any failure while closing is only logged, so shutdown goes on.
            client.getLogger().getConnectionManager().closeAll(); 
        } catch (Exception e) {
            Log.write("P2PEngine.closeConnections( ): WARNING: "
                + "An exception was caught: "
                + e.toString(),
                2);
            e.printStackTrace();
        }
    }

    /**
     * Looks up the URI in the overlay; the result is passed to the receiver.
     **/
    public void resolveUriAsync(
            SipUri uri, 
            ServerTransaction context, 
            ICallbackReceiver receiver)
    {
        Log.write("Entering method P2PEngine.asyncResolveURI( )", 16);
        /*
         * The overlay lookup is done with a copy of the URI that uses the
         * p2p transport.
         */
        SipUri p2pUri = (SipUri) uri.clone();
        p2pUri.setTransport("p2p");
        
        // The transaction id goes with the lookup so the asynchronous reply can be matched to it.
        LookupResult result =  client.lookup(
                p2pUri.toString(), context.getId(), 0);
        
        // Status 10 means a request went out and the answer comes later through
        // receiveAsyncLookupResult; the receiver is not called here.
        if (result.getStatus() == 10) {
            Log.write("P2PEngine.asyncResolveURI( ): "
                    + "A P2PP LookupObject request was sent.", 
                    16);
        } else if (! result.isSuccessful()) {
            // In simulation a retryable failure is reported at once rather than retried.
            if (result.shouldLookupBeRetried() && !config.isSimulation()) {
                // Try the lookup again after a delay.
                Log.write("P2PEngine.asyncResolveURI( ): Lookup failed: "
                        + result.toString()
                        + ", but it will be tried again.",
                        16); 
                // Each retry starts a new thread that waits about a second; a lookup that keeps
                // failing will keep starting threads.
                RetryLookupThread thread = new RetryLookupThread(
                        this, uri, context, receiver);
                thread.start();
            } else {
                Log.write("P2PEngine.asyncResolveURI( ): Lookup failed: "
                        + result.toString(),
                        16);
                receiver.receiveCallback(result); 
            }
        } else {
            Log.write("P2PEngine.asyncResolveURI( ): "
                    + "The lookup was resolved locally: "
                    + result.toString(),
                    16);
            receiver.receiveCallback(result); 
        }
        Log.write("Exiting method P2PEngine.asyncResolveURI( )", 16);
    }

    private SipUri retryResolveURI(SipUri uri) 
            throws IceException 
    {
        Log.write("P2PEngine.resolveURI( ): Lookup failed: " 
                + lookupResult.toString()
                + ", but it will be tried again."
                , 16); 
        try {
            // The caller holds lookupLock; waiting releases it during the delay.
            lookupLock.wait(RETRY_DELAY_MS);
        } catch (InterruptedException e) {}

        // The caller sends the lookup again after this delay.
        return uri;
    }

    /** 
     * Looks up the URI in the overlay, blocks, and returns the result. 
     */
    @Override
    public synchronized SipUri resolveURI(SipUri uri) 
            throws IceException 
    {
        SipUri p2pUri = (SipUri) uri.clone();
        p2pUri.setTransport("p2p");
        /*
         * Lock lookupLock so that the overlay message never arrives before this
         * thread is waiting.
         */
        synchronized(lookupLock) { 
          while (true) {
            // The lookup is sent while lookupLock is held, so receiveLookupResult cannot notify
            // before wait releases the lock.
            lookupResult = client.lookup(
                    p2pUri.toString(), "", 0);

            if (lookupResult.getStatus() == 10) {
                /* 
                 * Wait until the lookup operation is finished. The notification 
                 * will come through receiveLookupResult().
                 */
                try {
                    // wait releases lookupLock; after it returns, lookupResult holds the value
                    // stored by receiveLookupResult.
                    lookupLock.wait();
                } catch (InterruptedException e) {
                    Log.write("P2PEngine.resolveURI( ): "
                            + "An exception was caught: "
                            + e.toString(),
                            16)
                    ; 
                    e.printStackTrace();
                    throw new IceException(
                            "P2PEngine.resolveURI( ): "
                            + "P2P Lookup failed: "
                            + e.toString(), 
                            true
                    );
                }
            }
         
            if (! lookupResult.isSuccessful()) {
                if (lookupResult.shouldLookupBeRetried()) {
                    // The lookup is sent again on the next pass.
                    retryResolveURI(uri);
                    continue;
                } else {
                    Log.write("P2PEngine.resolveURI( ): Lookup failed: "
                            + lookupResult.toString(),
                            16); 
                    // The failure status and result travel with the exception as a DHTEvent.
                    DHTEvent event = new DHTEvent(lookupResult.getStatus());
                    event.setValue(lookupResult);
                    throw new IceException(
                            "P2PEngine.resolveURI( ): P2P Lookup failed: "
                            + lookupResult.toString(),
                            true,
                            event
                    ); 
                }
            } else {
                Log.write("P2PEngine.resolveURI( ): The lookup was successful: "
                        + lookupResult.toString(),
                        16); 
            }
            break;
          }
            // These checks only log. A null result or a null endpoint still fails on the
            // dereference below.
            if (lookupResult == null) {
                Log.write("P2PEngine.resolveURI( ): WARNING: "
                        + "lookupResult is NULL!",
                        16); 
            } else if (lookupResult.getIpEndpoint() == null) {
                Log.write("P2PEngine.resolveURI( ): WARNING:"
                        + " lookupResult.ipEndpoint is NULL!",
                        16);
            }
            // The resolved address replaces the host and port on the p2p-transport copy, which is
            // what gets returned.
            p2pUri.setHostPort(
                new HostPort(
                    lookupResult.getIpEndpoint().getIpAddress(), 
                    lookupResult.getIpEndpoint().getPort()
                )
            );
            Log.write(this + " has resolved [" + uri + "] into [" + p2pUri + "]", 16);
        }
        return p2pUri;
    }

    /**
     * Receives a lookup result from the Client and notifies
     * the waiting thread via lookupLock.
     */
    public void receiveLookupResult(LookupResult result) {
        Log.write("P2PEngine.receiveLookupEvent( ): "
                + "A Lookup result was received: "
                + result.toString()
                + ", is successful: "
                + result.isSuccessful(),
                16); 
        // Stores the result and notifies under the same lock the waiter holds, so the update is
        // visible to the waiting thread.
        synchronized(lookupLock) {
            lookupResult = result;
            lookupLock.notify(); 
        }
    }

    public void receiveAsyncLookupResult(LookupResult result) {
        Log.write("P2PEngine.receiveAsyncLookupEvent( ): "
                + "A Lookup result was received: "
                + result.toString()
                + ", is successful: "
                + result.isSuccessful(),
                16); 
        // With no callback receiver set, the result goes to the blocking resolveURI path instead.
        if (callbackReceiver != null) {
            callbackReceiver.receiveCallback(result);
        } else {
            receiveLookupResult(result);
        }
    }

    /**
     * Receives overlay events. Join and leave events of a non-blocking
     * operation go to the application; otherwise a waiting join or leave
     * is woken up.
     */
    public void receiveEvent(DHTEvent e) {
        Log.write("P2PEngine.receiveEvent( ): "
                + "An event was received: " 
                + e.toString()
                + ".",
                16); 
        // Join and leave events go to the application while an operation is pending, and
        // otherwise wake one waiter on terminateLock. Other events are only logged.
        if (e.isLeaveRelated() && operationPending) {  
            midletProvider.getMidlet().handleEvent(e);
        } else if (e.isJoinRelated() && operationPending) {
            midletProvider.getMidlet().handleEvent(e);
        } else if (e.isJoinRelated() || e.isLeaveRelated()) {
            synchronized(terminateLock) {
                // Recorded with the flag; joinOverlay reads it after being woken.
                lastEvent = e;
                eventArrived = true;
                terminateLock.notify(); 
            }
        }
    }
    
    /**
     * Overloaded version of join.
     **/
    public DHTEvent joinOverlay(
            String overlayName,
            IPEndpoint ipEndpoint) 
            throws IceException {
        // Blocking by default.
        return joinOverlay(overlayName, ipEndpoint, true);
    }
    
    /**
     * Joins the overlay without waiting. If no bootstrap peers were found,
     * the local peer becomes a bootstrap peer.
     * The Engine has to be initialized before join().
     *  
     * @param oname     the overlay name.
     * @param bsPeer    a custom bootstrap peer; set null if not provided.
     * @return          the resulting event.
     * @throws IceException  
     */
    public DHTEvent joinOverlayAsync(
            String oname, 
            IPEndpoint bsPeer) 
            throws IceException 
    {
        // Set before joining so the completion event is handed to the application rather than used
        // to wake a waiter; a blocking join or leave clears it.
        operationPending = true;
        return joinOverlay(oname, bsPeer, false);
    }

    /**
     * Joins the overlay. If no bootstrap peers were found, the local
     * peer becomes a bootstrap peer.
     * The Engine has to be initialized before join().
     *  
     * @param oname       			    the overlay name.
     * @param bsPeer    				a custom bootstrap peer; set null if not provided.
     * @param blocking                  a boolean to specify whether the
     *                                  method should wait for the join to finish
     * @return          				the resulting event.
     * @throws IceException  
     */
	public DHTEvent joinOverlay( String oname, IPEndpoint bsPeer, boolean blocking) 
		throws IceException 
	{
        // A node already in bootstrap mode does not join and gets an event of type -1.
        if (config.getBooleanProperty("bootstrapMode")) {
            Logger.getLogger().log("P2PEngine.join( ): "
                    + "The local peer is the bootstrap peer, so it will not "
                    + "do the join() operation.",
                    5); 
            return new DHTEvent(-1);
        }
        try {
            DHTEvent event;
            synchronized(terminateLock) {
                operationPending = operationPending && !blocking;
                eventArrived = false;
            }
            // With either discovery mode enabled, the client builds the join event and finds the
            // bootstrap peer itself.
            if(
                config.getBooleanProperty("broadcastBPDiscovery")
                || config.getBooleanProperty("dnsBasedBPDiscovery")) 
            {
                event = client.createJoinEvent(oname, bsPeer); 
            } else {
                event = client.createEvent(oname, bsPeer); 
            }
            // Type 15 means the join is in progress. Any other type is an immediate result and is
            // handled at once.
            if (event.getType() == 15) {
                /* 
                 * Wait until the join operation is finished. The
                 * notification will come through receiveEvent(). Do not wait
                 * in the non-blocking case.
                 */
                if (!blocking) {
                    // Returns the in-progress event while the connections stay open.
                    return event;
                }
                synchronized(terminateLock) { 
                    while (!eventArrived) {
                        terminateLock.wait();
                    }
                }
            } else {
                // A joined peer or one that becomes the bootstrap peer keeps its connections.
                if (event.getType() != 0 && event.getType() != 22 && event.getType() != 23) {
                    closeConnections();
                }
                return handleJoinEvent(event);
            }
        } catch (Exception e) {
            // Every exception, including an interrupted wait, closes the connections and is
            // rethrown as IceException.
            closeConnections();
            e.printStackTrace();
            throw new IceException( 
                    "P2PEngine.join( ): An exception was caught: "
                    + e.toString()
                    );
        }
        // After waking, the result is whatever event receiveEvent stored last.
        return handleJoinEvent(lastEvent);
    }
    
    /**
     * Returns the event if the join succeeded, makes the local peer a
     * bootstrap peer on a bootstrap error, and throws an IceException
     * otherwise.
     * @param event The incoming DHTEvent we are handling in this case.
     * @return the event of a successful join or the bootstrap event.
     * @throws IceException
     */
    public DHTEvent handleJoinEvent(DHTEvent event) throws IceException {
        int eventtype = event.getType();
        // Types 22 and 23 are treated as bootstrap failures, so this node becomes the bootstrap
        // peer.
        if (eventtype == 23 
                || eventtype == 22) 
        {
            try {
                return becomeBootstrapPeer();
            } catch (DnsException e) {
                String errMsg = 
                    "P2PEngine.join( ): A P2PException was caught: " 
                    + e.toString();
                client.getLogger().logMessage(errMsg);
                throw new IceException(errMsg);
            } 
        } else if (eventtype == 0) {
            Log.write("P2PEngine.join(): Join succeeded.", 16);
            return event;
        } else {
            closeConnections();
            throw new IceException( 
                    "P2PEngine.join( ): Join failed: "
                    + event.toString()
                    );
        }
        
    }
    
    private DHTEvent becomeBootstrapPeer() throws DnsException {
        String msg = 
            "P2PEngine.handleBootstrapError( ): "
            +"Bootstrap request failed. The local peer will become "
            + "a bootstrap peer.";
        log.info(msg);
        client.getLogger().logMessage(msg);
        // Set before start so the client starts in bootstrap mode; later joinOverlay calls return
        // type -1 immediately.
        config.setProperty("bootstrapMode", true);
        client.start();
        if (config.getBooleanProperty("dnsBasedBPDiscovery")) {
            String oName = config.getProperty("p2pOverlay");
            client.getLogger().logMessage("Updating dyndns");
            // With DNS-based discovery, DNS is updated to point at this node so other peers can
            // find it.
            DnsUtils.updateDns(
                    config.getProperty("localIPStr"), oName
            );
            client.getLogger().logMessage("Dyndns was updated");
            config.setBootstrapPeer(client.getLogger().getOwnPeer());
        }
        // Type 24 reports that this node became the bootstrap peer.
        return new DHTEvent(24);
    }

    /**
     * Initializes and starts the P2P client.
     * @param midlet application instance.
     * @param localPort the local server port.
     * @param bootstrapMode bootstrapMode.
     * @param oName overlay name.
     * @param dataCrawlerListener CrawlerListener.
     * @param incomingAttachListener IncomingAttachListener.
     * @param expectFrontEnd set true to launch the client or set false
     * for Chord specifically.
     */
    public void initialize(
            ApplicationMidlet midlet,
            int localPort,
            boolean bootstrapMode,
            String oName,
            CrawlerListener dataCrawlerListener,
            IncomingAttachListener incomingAttachListener,
            boolean expectFrontEnd,
            ApplicationListener midletProvider)
    {
        log.enter("P2PEngine.initialize( )");
        /*
         * Extract the overlay properties from the MIDlet.
         */
        OverlayData data = 
                P2PEngineUtils.getOverlayData(midlet);
        // Without a front end, a Chord node is built and always uses its own ApplicationProxy.
        // With a front end, a proxy is made only if none was passed and the midlet is a P2pNode;
        // otherwise the given provider, which may be null, is used.
        if (! expectFrontEnd) { 
            this.midletProvider = new ApplicationProxy(midlet, this);
        } else {
            if (midletProvider == null) { 
                if (midlet instanceof P2pNode) {
                    midletProvider = new ApplicationProxy(midlet, this);
                }
            } 
            this.midletProvider = midletProvider;
        }

        ConfigData cd = this.config; 
        String localTransport = 
            this.config.getProperty("transportProtocol");

        // The public SIP port falls back to 5060 when it is not configured.
        int publicPort = Config.getInt(
                "sipServerPortPublic",
                5060
        );
        cd.setLocalIP(
            new IPEndpoint(
                    cd.getProperty("localIPStr"),
                    localPort,
                    localTransport
            )
        );
        log.info("P2PEngine.initialize( ): "
                + "Bootstrap mode: "
                + bootstrapMode);

        cd.setProperty("bootstrapMode", bootstrapMode);
        
        boolean useHIP = cd.getBooleanProperty("useHIP");
        IPEndpoint localSIPAddress;
        // With HIP, the advertised SIP address uses the relay IP instead of the local IP.
        if (! useHIP) {
            localSIPAddress 
                = 
                new IPEndpoint(
                    cd.getProperty("localIPStr"),
                    publicPort,
                    "tcp"
                );
        } else {
            localSIPAddress 
                = 
                new IPEndpoint(
                    cd.getProperty("hipRelayIP"),
                    publicPort,
                    "tcp"
                );
        }

        if (! expectFrontEnd) {
            client 
                = 
                new Chord(
                    cd, 
                    oName, 
                    data, 
                    this.midletProvider, 
                    localSIPAddress, 
                    dataCrawlerListener, 
                    incomingAttachListener);
        } else {
            log.info("P2PEngine.initialize( ): Creating a new Client instance.");
            client 
                = 
                new Client(
                        this.config, 
                        oName, 
                        data, 
                        localSIPAddress, 
                        dataCrawlerListener,
                        midletProvider,
                        incomingAttachListener);
        }
        /*
         * Open the local server port.
         */
        try {
            log.info("P2PEngine.initialize( ): "
                    + "Opening the local server port ("
                    + localPort + ").");
            // Failing to open the server port is fatal and is rethrown unchecked.
            client.getLogger().getConnectionManager().openServerPort(
                    client.getServerContext(), localPort, localTransport);
        } catch (IOException e1) {
            Log.write("P2PEngine.initialize( ): "
                    + "An exception was caught while opening P2PP server port: "
                    + e1.toString(), 16);
            e1.printStackTrace();
            throw new RuntimeException(
                "P2PEngine.initialize( ): " 
                + "Failed to open the P2PP server port: "
                + e1.toString()
            );
        }
        log.exit("P2PEngine.initialize( )");
    }

    public OverlayService getClient() {
        return client;
    }

    public void setClient(OverlayService client) {
        this.client = client;
    }

    public IPEndpoint getPeerEndpoint() {
        Peer peer = client.getLocalPeer();
        
        // Before a local peer exists, the configured bootstrap peer's endpoint is returned.
        if (peer == null) {
            return client.getConfigData().getBootstrapPeer().getIpEndpoint();
        } 
        return peer.getIpEndpoint();
    }
   
    public Vector getPeers() {
       return client.getVectorOfPeers();
    } 

    public ICallbackReceiver getCallbackReceiver() {
        return callbackReceiver;
    }

    public void setCallbackReceiver(
            ICallbackReceiver callbackReceiver) 
    {
        this.callbackReceiver = callbackReceiver;
    }

    /**
     * Gets the P2PEngine's configuration data: local IP, transport to be used.
     */
    public ConfigData getConfig() {
        return config;
    }

    public String toString() {
        return "P2P Engine";
    }

    public void startMaintenance() {
    	// Maintenance applies only to Chord; for other clients both methods do nothing.
    	if (client instanceof Chord) {
    		((Chord) client).refreshFingers();
    	}
    }

    public void stopMaintenance() {
    	if (client instanceof Chord) {
    		((Chord) client).crash();
    	}
    }


}
