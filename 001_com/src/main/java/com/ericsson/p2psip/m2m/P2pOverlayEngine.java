/*
 * Adapts the Chord stack to the P2PEngineApi calls and P2PEngineListener callbacks. The
 * constructor loads the configuration, builds the Chord stack with this object as the receiver for
 * each of its callbacks, and opens the server port. Each store, lookup and remove hashes the
 * resource to a 20-byte SHA-1 key before calling the stack. Results come back through
 * receive*Result and eventOccurred, which wrap them in OperationResult or LookupResult for the
 * single listener given at construction. Join and leave report success directly unless the stack
 * returns event type 15 or 14.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.IRemoveResultReceiver;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Sha1;

import java.io.IOException;
import java.io.Serializable;

public class P2pOverlayEngine implements IIncomingAppAttachHandler, IChordCallbackReceiver,
ILookupResultReceiver, IPublishResultReceiver, IRemoveResultReceiver, P2PEngineApi, Serializable{

	private static final long serialVersionUID = -3973585234044810968L;
	private Chord stack;
	private P2PEngineListener listener;
	private P2pSipLogger logger;
	private FullMeasurementData eventQueue;
	public String statusText = "null";
	public static final String ENGINE_SEED = "p2p4m2m";
	
	public P2pOverlayEngine (P2PEngineListener pl) {
		listener = pl;
		eventQueue = new FullMeasurementData ();
		
		// applyConfig must run before the Chord is built, because it fills both config and the
		// global Configuration that the next lines read; a failed config read ends the process
		// inside applyConfig.
		logger = P2pSipLogger.getInstance("P2P4M2MEngine");
		
		ConfigData config = new ConfigData();
	    ConfigLoader.applyConfig(config);
	    
	    byte[] seed = ENGINE_SEED.getBytes();
	    // The overlay seed is the bytes of ENGINE_SEED, and its length is passed with it.
	    OverlayData om = new OverlayData(seed, seed.length , (byte) 1, 20, (byte) 0);

	    // Uses the SIP public port that ConfigLoader copied into Configuration, 5060 if it is unset.
	    int interval = Configuration.getProperty("sipServerPortPublic", 5060);
	    // The endpoint handed to Chord carries the SIP public port, while the server socket below
	    // opens on localPort, so the two ports can differ.
	    IPEndpoint localEndpoint = new IPEndpoint(config.getProperty("localIPStr"), interval, "udp");
	    
		stack = new Chord(config, "m2m", om, this, localEndpoint, eventQueue, this);
		
	    try
	    {
	      // Open the server port
	      int localPort = config.getIntProperty("localPort");
	      String tp = config.getProperty("transportProtocol");
	      
	      logger.debug("P2P4M2MEngine.initialize( ): Opening the local server port ("+localPort+").");
	      stack.getData().getConnectionManager().openServerPort(stack.getCore(), localPort, tp);    	      
	    }
	    catch (IOException ex)
	    {
	      SipLog.logInfo("P2P4M2MEngine.initialize( ): An exception was caught while opening P2PP server port: " + ex.toString(), 16);
	      ex.printStackTrace();
	      
	      // Wrapping the IOException makes construction fail, so no engine exists without an open
	      // server port.
	      throw new RuntimeException("P2PEngine.initialize( ): Failed to open the P2PP server port: " + ex.toString());
	    }

	}
	
	public ConfigData getConfig() {
		return stack.getConfigData();
	}

	public byte[] getNodeId() {
		return stack.getChordData().getLocalPeerData().getPeerID().getBytes();
	}

	/**
	 * Always returns 16 bytes for a 4-byte address: it fills bytes 0 to 3 and leaves bytes 4 to 15
	 * zero. Any other length is returned as it stands, without padding.
	 */
	public byte[] getLocalIpBytes() {
	    final byte [] ipBytes = stack.getChordData().getConfigData().getLocalIP().getAddressBytes ();
	    byte [] ipv6Bytes = new byte [16];
	    if (ipBytes.length == 4)
	        System.arraycopy(ipBytes, 0, ipv6Bytes, 0, ipBytes.length);
	    else
	        ipv6Bytes = ipBytes;
	    
	    return ipv6Bytes;
	}

	public IPEndpoint getLocalAddress() {
		return stack.getChordData().getConfigData().getLocalIP();
		
	}

	public String getUserName() {
		// Reads the "userName" property of the stack's config.
		return stack.getChordData().getConfigData().getProperty("userName");
	}

	@Override
	public void eventOccurred(int state) {
		// Stack state changes go through eventOccurred(DHTEvent), which notifies only for join or
		// leave completion.
		eventOccurred(new DHTEvent(state));
	}

	@Override
	public void eventOccurred(com.ericsson.p2psip.util.LookupResult info) {
		logger.error("P2P4M2MEngine.eventOccurred(LookupResult): Implementation missing");
		
	}

	@Override
	public void infoToApplication(String userName) {
		logger.debug("P2P4M2MEngine.infoToApplication( ): '"+userName+"'");
		
	}

	@Override
	public MIDlet getMidlet() {
		return null;
	}

	@Override
	public byte[] tunneledDataReceived(byte[] data, byte[] key, byte[] algorithm) {
		logger.error("P2P4M2MEngine.tunnelResultReceived( ): Implementation missing");
		return null;
	}

	@Override
	public void incomingAppAttach(SipICEConnection icc) {
		logger.error("P2P4M2MEngine.incomingAppAttach( ): Implementation missing");
		
	}

	@Override
	public void candidateGatheringForIncomingAppAttachFinished(int state) {
		logger.error("P2P4M2MEngine.candidateGatheringForIncomingAppAttachFinished( ): Implementation missing");
		
	}

	@Override
	public void showText(String text, int logLevel, String caller) {
		// Each message goes both to the log and to the console at the same level.
		logger.log(text, logLevel);
        logger.logToConsole(text, logLevel, caller);
		
	}

	@Override
	public void eventOccurred(DHTEvent event) {
		// Type 0 maps to a join notification and leave-related events map to a leave notification;
		// every other event is dropped without a callback.
		if (event.getType() == 0)
	    {
	      logger.debug("P2P4M2MEngine.eventOccurred( ): Join complete!");
	      listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	    }
	    else if (event.isLeaveRelated())
	    {
	      logger.debug("P2P4M2MEngine.eventOccurred( ): Leave complete!");
	      listener.notifyLeave(new OperationResult(OperationResult.SUCCESS));
	    }
		
	}

	@Override
	public P2pSipLogger getLogger() {
		return logger;
	}

	@Override
	public void join() {
		// In bootstrap mode the stack's join is never called, and success is reported at once.
		if (stack.getConfigData().getBooleanProperty("bootstrapMode"))
	        {
	      listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	          return;
	        }

	    try
	    {
	      // Success is reported right away unless the join returns event 15 (pending)
	      if (stack.join().getType() != 15)
	      {
	    	  listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	      }
	     }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncJoin( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	      // Any exception from the stack turns into a FAILURE callback rather than reaching the
	      // caller.
	      listener.notifyJoin(new OperationResult(OperationResult.FAILURE));
	    }
		
	}

	@Override
	public void leave() {
		
	    try
	    {
	      DHTEvent ce = stack.leave();
	      // A type 14 result sends no notification from this method.
	      if(ce.getType() != 14 )
	      {
	      logger.debug("P2P4M2MEngine.asyncLeave( ): returning immediately with result: " + ce.toString());
	      listener.notifyLeave(new OperationResult(OperationResult.SUCCESS));
	      }
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncLeave( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	      listener.notifyLeave(new OperationResult(OperationResult.FAILURE));
	    }
	}

	@Override
	public void lookupByString(String appId, String resource) {
		// The key is the SHA-1 of the string's default-charset bytes, so lookupByString with "abc"
		// and lookupByBytes with "abc".getBytes() hit the same key.
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource.getBytes();
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	        stack.lookup(key, appId, 3, this);
	    }
	    catch (Exception ex)
	    {
	      // Errors are only logged; notifyLookup is not called, so the application gets no result
	      // for this request.
	      logger.error("P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
	}

	@Override
	public void lookupByBytes(String appId, byte[] resource) {
		// Hashes the caller's bytes directly, without copying them first.
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource;
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	      stack.lookup(key, appId, 3, this);
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
		
	}

	@Override
	public void storeByString(String appId, String resource, byte[] what) {
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource.getBytes();
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
		
	    try
	    {
	      // Results arrive in receivePublishResult as notifyStore.
	      stack.publish(key, what, -1, 3, appId, this);
	    }
	    catch (Exception ex)
	    {
	      // As with lookup, a thrown exception is only logged, and notifyStore is not called for
	      // it.
	      logger.error("P2P4M2MEngine.asyncStore( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
		
	}

	@Override
	public void storeByBytes(String appId, byte[] resource, byte[] what) {
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource;
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
		
	    try
	    {
	      stack.publish(key, what, -1, 3, appId, this);
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncStore( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
	}

	@Override
	public void removeByString(String appId, String resource) {
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource.getBytes();
	    // The remove key is derived the same way as the store key, so a resource removed by string
	    // matches one stored by string.
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	      // Results arrive in receiveRemoveResult as notifyRemove.
	      stack.remove (appId, key, 3, this);
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
	}

	@Override
	public void removeByBytes(String appId, byte[] resource) {
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource;
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	      stack.remove (appId, key, 3, this);
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
	}

	@Override
	public void receiveLookupResult(com.ericsson.p2psip.util.LookupResult mi) {
		int result = OperationResult.SUCCESS;
		
		// The stack's success flag picks the code, and its data and lookup ID are passed through
		// unchanged.
		if (mi.isSuccessful() == false)
			result = OperationResult.FAILURE;
			
	    LookupResult lr = new LookupResult(result,	mi.getData(), mi.getLookupID());
	    listener.notifyLookup(lr);
		
	}

	@Override
	public void receivePublishResult(String id, int len, int numChunks) {
		int result = OperationResult.SUCCESS;
		if (result == 1)
	        result = OperationResult.FAILURE;
	    // The id the stack returns is handed on to notifyStore, so the application correlates
	    // completions through it; len and numChunks are not read.
	    listener.notifyStore(id, new OperationResult(result));
		
	}

	@Override
	public void receiveRemoveResult(String id, int len, int numChunks) {
		int result = OperationResult.SUCCESS;
		if (result == 1)
	        result = OperationResult.FAILURE;
	    // The id is forwarded to notifyRemove in the same way; len and numChunks are not read.
	    listener.notifyRemove(id, new OperationResult(result));
		
	}

    
}
