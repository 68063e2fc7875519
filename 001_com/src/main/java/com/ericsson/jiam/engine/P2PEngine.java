package com.ericsson.jiam.engine;

import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.Settings;
import com.ericsson.jiam.SimuPeer;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.MessageFilter;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.sip.uri.HostPort;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.ApplicationProxy;
import com.ericsson.p2psip.P2PException;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.client.ClientMain2;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.P2PEngineUtils;
import com.ericsson.p2psip.util.ICallbackReceiver;

import java.io.IOException;
import java.util.Vector;

/**
 * The P2P Engine is the interface between the external application and the
 * P2P-SIP stack.
 *
 */
public class P2PEngine extends com.ericsson.jiam.sip.p2p.P2PEngine implements MessageFilter
{
    public static final boolean ENABLED = true;
    private static final int RETRY_DELAY_MS = 1000;
    private DHTAlgorithm stack;
    private IChordCallbackReceiver eventListener;
    private LookupResult lookupResult;
    private Object terminateLock;
    private Object lookupLock;
    private DHTEvent lastEvent;
    private ICallbackReceiver lookupListener;
    private Log logger = Log.create("P2PEngine");
    private ConfigData config;
    private boolean joinPending = false;
    private boolean eventArrived = false;

    /**
     * Constructor
     * @param a_config The configuration data
     */
    public P2PEngine(ConfigData a_config)
    {
        super(a_config);
        logger.debug("Creating " + this);
        terminateLock = new Object();
        lookupLock = new Object();
        lastEvent = new DHTEvent();
        lookupListener = null;
        config = a_config;
    }

    /**
     * Terminates the local peer. If the parameter is false the method will
     * not wait until the leave operation is over.
     *@param waitForLeave If true the method will not exit until the client
     *                    received the LEAVE event form the stack
     */
    public boolean terminate(boolean waitForLeave) throws SipException
    {
        SipLog.logInfo("Entering method P2PEngine.terminate( )",
          16);

        synchronized(terminateLock)
        {
            // A blocking leave takes its own events; an event that arrives before the wait below
            // is kept in eventArrived.
            joinPending = joinPending && !waitForLeave;
            eventArrived = false;
        }
        DHTEvent evt = stack.leave();
        int leaveResult = evt.getType();

        // Event type 14 means the leave is still running; type 16 is taken as done at once and any
        // other type as failure.
        if(leaveResult == 14)
        {
            // Without waiting, false is returned and the connections stay open.
            if(!waitForLeave)
            {
                return false;
            }

            try
            {
                synchronized(terminateLock)
                {
                    // Woken by receiveEvent when a join or leave event arrives that is not handled
                    // as a pending join or leave.
                    while(!eventArrived)
                    {
                        terminateLock.wait();
                    }
                }
            }
            catch(InterruptedException ex)
            {
                SipLog.logInfo(
                  "P2PEngine.terminate( ): "
                  +"An exception was caught: " + ex.toString(),
                  16);
                ex.printStackTrace();
                // Connections are closed on every failure path before the exception leaves.
                closeConnections();

                throw new SipException(
                  "P2PEngine.terminate(): leave operation failed: "
                  + ex.toString()
                  );
            }
        }
        else if(leaveResult != 16)
        {
            closeConnections();

            throw new SipException(
              "P2PEngine.terminate(): Leave operation failed: "
              + evt.toString()
              );
        }

        SipLog.logInfo("P2PEngine.terminate(): About to close connections.",
          16);
        closeConnections();

        SipLog.logInfo("Exiting method P2PEngine.terminate()",
          16);
        return true;
    }

    /**
     * Terminates the local peer. This is the same as
     * terminate(true)
     */
    public boolean terminate() throws SipException
    {
        return terminate(true);
    }

    /**
     * Terminates the local peer without waiting for the leave operation
     * to be over.
     */
    public boolean forceTerminate() throws SipException
    {
        // Setting the flag makes receiveEvent pass later join and leave events to the network
        // handler instead of waking the waiter.
        joinPending = true;
        return terminate(false);
    }

    /**
     * Closes the connections.
     */
    public void closeConnections()
    {
        try
        {
            // Any failure while closing is only logged, so callers never see an exception from
            // here.
            stack.getData().getConnectionManager().closeAllConnections();
        }
        catch(Exception e)
        {
            SipLog.logInfo(
              "P2PEngine.closeConnections( ): WARNING: "
              + "An exception was caught: "
              + e.toString(),
              2);
            e.printStackTrace();
        }
    }

    /**
     * Asynchronously resolves an address.If the lookup fails it will be tried
     * again.
     *
     * @param uri The URI to resolve
     * @param callback The transaction id (used in SIP library)
     * @param listener The listener where the result is to be passed
     */
    public void asyncResolveURI(SipUri uri,
                                TransactionId callback,
                                ICallbackReceiver listener
                                )
    {
        SipLog.logInfo("Entering method P2PEngine.asyncResolveURI( )",
                       16);

        // Transform the URI into a p2p: one:
        SipUri p2pUri = (SipUri)(uri.clone());
        p2pUri.setScheme("p2p");

        LookupResult info = stack.lookup(
          p2pUri.toString(), callback.getValue(), 0
                                                );
        // Type 10 means a request went out; the answer arrives later through
        // receiveAsyncLookupEvent, not here.
        if(info.getStatus() == 10)
        {
            SipLog.logInfo(
              "P2PEngine.asyncResolveURI( ): "
              + "A P2PP LookupObject request was sent.",
              16);
        }
        else if(!info.isSuccessful())
        {
            // A processed but unreliable result is retried on a new thread, except with simulated
            // transport, where it goes straight to the listener.
            if(info.shouldLookupBeRetried() && !config.isSimulation())
            {
                SipLog.logInfo(
                        "P2PEngine.asyncResolveURI( ): Lookup failed: "
                        + info.toString()
                        + ", but it will be tried again.",
                        16);
                LookupRetryThread thread = new LookupRetryThread(this, uri, callback, listener);
                thread.start();
            }
            else
            {
                SipLog.logInfo(
                    "P2PEngine.asyncResolveURI( ): Lookup failed: "
                    + info.toString(),
                    16);
                // The listener gets the failed result and must check isSuccessful itself.
                listener.receiveCallback(info);
            }
        }
        else
        {
            SipLog.logInfo(
              "P2PEngine.asyncResolveURI( ): The lookup was resolved locally: "
              + info.toString(),
              16);
            listener.receiveCallback(info);
        }

        SipLog.logInfo("Exiting method P2PEngine.asyncResolveURI( )",
          16);
    }

    /**
     * Resolves an address within this peer.
     * If the lookup fails it will be tried again.
     *
     * @param uri The URI to resolve
     */
    private SipUri retryResolveURI(SipUri uri) throws SipException
    {
        SipLog.logInfo(
          "P2PEngine.resolveURI( ): Lookup failed: "
          + lookupResult.toString()
          + ", but it will be tried "
          + "again.",
          16);
        try
        {
            // The caller holds lookupLock; waiting releases it during the delay.
            lookupLock.wait(RETRY_DELAY_MS);
        }
        catch(InterruptedException e)
        {
        }

        // The caller sends the lookup again after this delay.
        return uri;
    }

    /**
     * Resolves an address within this peer.  This is the (synchronous)
     * version. If the lookup fails it will be tried again.
     *
     * @param uri The URI to resolve
     */
    @Override
    public synchronized SipUri handle(SipUri uri) throws SipException
    {
        // The caller's URI is not changed; the returned URI is this copy with the scheme "p2p" and
        // the resolved host and port.
        SipUri p2pUri = (SipUri)uri.clone();
        p2pUri.setScheme("p2p");

        SipUri resolvedUri;
        // lookupLock guards lookupResult, which receiveLookupEvent replaces from the stack's
        // thread.
        synchronized(lookupLock)
        {
          while(true)
          {
            lookupResult = stack.lookup(p2pUri.toString(), "", 0);

            // Type 10 means the request went out; the wait ends when receiveLookupEvent sets
            // lookupResult and notifies.
            if(lookupResult.getStatus() == 10)
            {
                try
                {
                    lookupLock.wait();
                }
                catch(InterruptedException e)
                {
                    SipLog.logInfo(
                      "P2PEngine.resolveURI( ): An exception was caught: "
                      + e.toString(),
                      16);
                    e.printStackTrace();

                    throw new SipException(
                      "P2PEngine.resolveURI( ): P2P Lookup failed: "
                      + e.toString(), true
                      );
                }
            }

            if(!lookupResult.isSuccessful())
            {
                if(!lookupResult.shouldLookupBeRetried())
                {
                    SipLog.logInfo(
                      "P2PEngine.resolveURI( ): Lookup failed: "
                      + lookupResult.toString(),
                      16);

                    DHTEvent cEvt
                        = new DHTEvent(lookupResult.getStatus());
                    cEvt.setValue(lookupResult);

                    // An unprocessed, unreliable result ends the lookup with an exception that
                    // carries the result as a client event.
                    throw new SipException(
                      "P2PEngine.resolveURI( ): P2P Lookup failed: "
                      + lookupResult.toString(), true, cEvt);
                }
                else
                {
                    // The URI returned by the retry is not used; the lookup is sent again on the
                    // next pass.
                    retryResolveURI(uri);
                    continue;
                }
            }
            else
            {
                SipLog.logInfo(
                  "P2PEngine.resolveURI( ): The lookup was successful: "
                  + lookupResult.toString(),
                    16);
            }
            break;
          }

            // These checks only log; a null result or endpoint still reaches the getEndpoint calls
            // below and throws.
            if(lookupResult == null)
            {
                SipLog.logInfo(
                  "P2PEngine.resolveURI( ): WARNING: lookupResult is NULL!",
                  16);
            }
            else if(lookupResult.getIpEndpoint() == null)
            {
                SipLog.logInfo(
                  "P2PEngine.resolveURI( ): WARNING: "
                  +
                  "lookupResult.ipEndpoint is NULL!",
                  16);
            }

            resolvedUri = p2pUri;

            resolvedUri.setHostPort(new HostPort(
                    lookupResult.getIpEndpoint().getIpAddress(),
                    lookupResult.getIpEndpoint().getPort()
            ));
            SipLog.logInfo(this + " has resolved ["+uri+"] into "
                    +"["+resolvedUri+"]", 16);
        }
        return resolvedUri;
    }

    /**
     * This is a callback method used by the stack when a
     * Lookup response is received.
     *
     * @param info The Lookup response
     */
    public void receiveLookupEvent(LookupResult info)
    {
        SipLog.logInfo(
          "P2PEngine.receiveLookupEvent( ): A Lookup result was received: "
          + info.toString()
          + ", is successful: "
          + info.isSuccessful(),
          16);

        // Replacing the result and notifying under the same lock keeps the waiter in handle from
        // reading a half-set state.
        synchronized(lookupLock)
        {
            lookupResult = info;
            lookupLock.notify();
        }
    }

    /**
     * This is a callback method used by the stack when a
     * Lookup response is received.  Used for asynchronous
     * Lookup requests.
     *
     * @param info The Lookup response
     */
    public void receiveAsyncLookupEvent(LookupResult info)
    {
        SipLog.logInfo(
          "P2PEngine.receiveAsyncLookupEvent( ): A Lookup result was received: "
          + info.toString()
          + ", is successful: "
          + info.isSuccessful(),
          16);

        // With a lookup listener set, results go only to it and never wake a waiter in handle.
        if(lookupListener != null)
        {
            lookupListener.receiveCallback(info);
        }
        else
        {
            receiveLookupEvent(info);
        }
    }

    /**
     * This is a callback method used by the stack when a
     * client event occurrs.
     *
     * @param evt The client event
     */
    public void receiveEvent(DHTEvent evt)
    {
        SipLog.logInfo(
          "P2PEngine.receiveEvent( ): An event was received: "
          + evt.toString()
          + ".",
          16);

        // While a join or leave is pending, its events go to the network handler and no waiter is
        // woken.
        if(evt.isJoinRelated() && joinPending)
        {
            eventListener.getMidlet().receiveEvent(evt);
        }
        else
        if(evt.isLeaveRelated() && joinPending)
        {
            eventListener.getMidlet().receiveEvent(evt);
        }
        else
        if(evt.isJoinRelated() || evt.isLeaveRelated())
        {
            // Wakes one waiter in terminate or join2; eventArrived keeps the event if none waits yet.
            // Other events wake nobody.
            synchronized(terminateLock)
            {
                // Kept so that join2 can read the event that woke it.
                lastEvent = evt;
                eventArrived = true;
                terminateLock.notify();
            }
        }
    }

    /**
     * Joins to the P2P overlay the local peer belongs.
     */
    public DHTEvent join(String leader, IPEndpoint leaderEndp)
      throws SipException
    {
        return join2(leader, leaderEndp, true);
    }

    /**
     * Joins to the P2P overlay the local peer belongs.
     * This is asynchronous.
     */
    public DHTEvent joinAsync(String leader, IPEndpoint leaderEndp)
      throws SipException
    {
        // The flag stays set until a blocking join or terminate clears it, so later join and leave
        // events keep going to the network handler.
        joinPending = true;
        return join2(leader, leaderEndp, false);
    }

    /**
     * This version of join enables the user to specify
     * if the operation should wait for the RESULT from P2P-SIP.
     *
     */
    public DHTEvent join2(String leader, IPEndpoint leaderEndp,
                             boolean waitForJoin)
      throws SipException
    {
        DHTEvent joinResult;
        // A bootstrap peer does not join; it gets a DHTEvent of type -1 and no connection is
        // made.
        if(
          config.getBooleanProperty("bootstrapMode")
          )
        {
            Log.createDefault().logMessage(
              "P2PEngine.join( ): The local peer is the bootstrap peer," +
              " so it will not do the join() operation.",
              5
              );
            return new DHTEvent(-1);
        }

        try
        {
            ConfigData cfg = config;
            synchronized(terminateLock)
            {
                joinPending = joinPending && !waitForJoin;
                eventArrived = false;
            }
            if(cfg.getBooleanProperty("broadcastBPDiscovery")
               || cfg.getBooleanProperty("dnsBasedBPDiscovery"))
            {
                // If broadcast mode or dns based mode is enabled we must do
                // bootstrap discovery
                joinResult = stack.bootstrap(leader, leaderEndp);
            }
            else
            {
                // Bootstrap discovery is not necessary, go and join
                joinResult = stack.join(leader, leaderEndp);
            }

            // Type 15 means the join request was accepted and the outcome comes later; any other
            // type is handled now as the final result.
            if(joinResult.getType() != 15)
            {
                if(joinResult.getType() != 0 && joinResult.getType() != 22
                   && joinResult.getType() != 23)
                {
                    closeConnections();
                }

                return handleJoinResult(joinResult);
            }

            if(!waitForJoin)
            {
                return joinResult;
            }

            synchronized(terminateLock)
            {
                // Woken by receiveEvent, which has already stored the event in lastEvent.
                while(!eventArrived)
                {
                    terminateLock.wait();
                }
            }
        }
        catch(Exception e)
        {
            // Every exception, including an interrupt while waiting, closes the connections and
            // comes back as a SipException.
            closeConnections();

            e.printStackTrace();
            throw new SipException(
              "P2PEngine.join( ): An exception was caught: "
              + e.toString()
              );
        }

        // Whatever event woke the waiter is taken as the join result.
        return handleJoinResult(lastEvent);
    }

    public DHTEvent handleJoinResult(DHTEvent joinResult)
    throws SipException
    {
        // Types 22 and 23 are bootstrap failures; the peer then becomes a bootstrap peer instead
        // of failing.
        if(
          (joinResult.getType() == 23)
          || (joinResult.getType() == 22)
          )
        {
            try
            {
                return handleBootstrapError();
            }
            catch(P2PException pEx)
            {
                String msg = "P2PEngine.join( ): A P2PException was caught: "
                + pEx.toString();
                stack.getData().infoMessageToApplication(msg);
                throw new SipException(msg);
            }
        }

        // Any type other than 0 is a failed join and closes the connections.
        if(joinResult.getType() != 0)
        {
            closeConnections();
            throw new SipException(
              "P2PEngine.join( ): Join failed: " + joinResult.toString()
              );
        }
        else
        {
            SipLog.logInfo("P2PEngine.join(): Join succeeded.",
              16);
        }

        return joinResult;
    }

    private DHTEvent handleBootstrapError()
    throws P2PException
    {
        String msg =
            "P2PEngine.handleBootstrapError( ): Bootstrap request failed. " +
            "The local peer will become a bootstrap peer.";

        logger.debug(msg);
        stack.getData().infoMessageToApplication(msg);

        // The flag is set before the stack starts, so later joins see this peer as the bootstrap
        // peer and return at once.
        config.setProperty("bootstrapMode", true);
        stack.bootstrapPeerSpecificProcedures();

        // Only in DNS-based discovery is the DNS record and local bootstrap peer updated with
        // this peer.
        if(config.getBooleanProperty("dnsBasedBPDiscovery"))
        {
            String overlayName = config.getProperty("p2pOverlay");
            // Update the DNS server
            stack.getData().infoMessageToApplication("Updating dyndns");
            DnsUtils.updateDns(
              config.getProperty("localIPStr"),
              overlayName
              );
            stack.getData().infoMessageToApplication("Dyndns was updated");

            // And the local bootstrap peer
            config.setBootstrapPeer(
              stack.getData().getLocalPeerData()
              );
        }

        // Type 24 tells the caller the peer has become the bootstrap peer.
        return new DHTEvent(24);
    }

    /**
     * Initialize the stack
     *
     * @param jiamMidlet The UserAgent
     * @param port The local port
     * @param isBootstrapPeer Indicates if the local peer is the bootstrap peer
     * @param overlayName The P2P overlay to join
     * @param measurementData The measurement data that the stack records into
     */
    public void initialize(MIDlet jiamMidlet, int port,
                           boolean isBootstrapPeer, String overlayName,
                           MeasurementData measurementData, IIncomingAppAttachHandler clientHandler,
                           boolean client, IChordCallbackReceiver eventL)
    {
        logger.logMethodEntry("P2PEngine.initialize( )");
        OverlayData overlayData = P2PEngineUtils.getOverlayData(jiamMidlet);

        // A client may pass its own event listener
        if (!client)
        {
            eventListener = new ApplicationProxy(jiamMidlet, this);
        }
        else
        {
            // If no event listener was passed and this is SimuPeer
            if (eventL == null && jiamMidlet instanceof SimuPeer)
            {
                eventL = new ApplicationProxy(jiamMidlet, this);
            }
            eventListener = eventL;
        }
        ConfigData data = config;
        String protocol = config.getProperty("transportProtocol");
        // The local peer's port comes from settings, default 5060, not from the port argument,
        // which is used only for the server port.
        int p2pPort = Settings.getIntProperty("sipServerPortPublic", 5060);

        data.setLocalIP(new IPEndpoint(
            data.getProperty("localIPStr"),
            port, protocol
        ));
        logger.debug("P2PEngine.initialize( ): Bootstrap mode: "+isBootstrapPeer);
        data.setProperty("bootstrapMode", isBootstrapPeer);


        // Create the local peer representation
        IPEndpoint local = null;
        // With HIP the relay address stands for the local peer instead of the local IP.
        if (!data.getBooleanProperty("useHIP"))
        {
            local = new IPEndpoint(
                    data.getProperty("localIPStr"),
                    p2pPort, "tcp"
            );
        }
        else
        {
            local = new IPEndpoint(data.getProperty("hipRelayIP"),
                                   p2pPort, "tcp");
        }
        if (!client)
        {
            stack = new Chord(data, overlayName, overlayData, eventListener, local, measurementData, clientHandler);
        }
        else
        {
            logger.debug("P2PEngine.initialize( ): Creating a new Client instance.");
            stack = new ClientMain2(config, overlayName, overlayData, local, measurementData, eventL, clientHandler);
        }

        // Open the P2P-SIP local port
        try
        {
            logger.debug("P2PEngine.initialize( ): Opening the local server " +
                       "port ("+port+")." );
            stack.getData().getConnectionManager().openServerPort(stack.getCore(), port, protocol);
        }
        catch(IOException e)
        {
            SipLog.logInfo("P2PEngine.initialize( ): An exception was caught "
                + "while opening P2PP server port: "
                + e.toString(),
              16);
            e.printStackTrace();
            // A failed server port stops initialization with an unchecked exception; the stack is
            // already created by then.
            throw new RuntimeException(
              "P2PEngine.initialize( ): Failed to open the P2PP server port: "
              + e.toString()
              );
        }
        logger.logMethodExit("P2PEngine.initialize( )");
    }

    /**
     * Gets the DHTAlgorithm object.
     * @return DHTAlgorithm Object.
     */
    public DHTAlgorithm getStack()
    {
        return stack;
    }

    /**
     * Sets the DHTAlgorithm object
     * @param a_stack DHTAlgorithm stack object to be set
     */
    public void setStack(DHTAlgorithm a_stack)
    {
        stack = a_stack;
    }

    /**
     * Gets the local IP address of the P2PEngine which is the address of the
     * local peer.
     * @return IPEndpoint of the local peer.
     */
    public IPEndpoint getLocalAddress()
    {
        Peer p = stack.getTurnServer();

        // Before the stack has a TURN server, the endpoint comes from the bootstrap peer record.
        if(p == null)
        {
            return stack.getConfigData().getBootstrapPeer().getIpEndpoint();
        }

        return p.getIpEndpoint();
    }

    /**
     * Gets a list of the peers on the local routing table.
     * @return A list of peers on the routing table.
     */
    public Vector getRoutes()
    {
        return stack.getStunServers();
    }

    /**
     * This is the getter method for LookupListener
     *
     * @return The currently set Lookup listener
     */
    public ICallbackReceiver getLookupListener()
    {
        return lookupListener;
    }

    /**
     * This is the setter method for LookupListener
     * @param listener The Lookup listener to set
     */
    public void setLookupListener(ICallbackReceiver listener)
    {
        lookupListener = listener;
    }

    /**
     * Getter for variable 'config';
     *
     */
    public ConfigData getConfig()
    {
        return config;
    }

    /**
     * Returns the name of the P2P Engine.
     */
    public String toString()
    {
        return "P2P Engine";
    }

    public void suspend()
    {
        // Only a Chord stack reacts; suspend calls startSimulatedPeer and resume calls crash, other
        // stacks do nothing.
        if (stack instanceof Chord)
        {
            ((Chord)stack).startSimulatedPeer();
        }
    }
    public void resume()
    {
        if (stack instanceof Chord)
        {
            ((Chord)stack).crash();
        }
    }
}
