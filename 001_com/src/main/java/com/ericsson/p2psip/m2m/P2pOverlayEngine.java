package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.AuthProvider;
import com.ericsson.jiam.Settings;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.ChunkAckListener;
import com.ericsson.p2psip.ChunkListener;
import com.ericsson.p2psip.ResponseHandler;
import com.ericsson.p2psip.StackCallback;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.ice.ProgressListener;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.Sha1;

import java.io.IOException;
import java.io.Serializable;

/**
 * Wraps a Chord stack and turns its callbacks into P2PEngineListener notifications.
 */
public class P2pOverlayEngine implements ProgressListener, StackCallback,
ResponseHandler, ChunkListener, ChunkAckListener, P2PEngineApi, Serializable{

	private static final long serialVersionUID = -3973585234044810968L;
	private Chord stack;
	private P2PEngineListener listener;
	private Log logger;
	private MeasurementData eventQueue;
	public String statusText = "null";
	public static final String ENGINE_SEED = "p2p4m2m";
	
	public P2pOverlayEngine (P2PEngineListener pl) {
		listener = pl;
		eventQueue = new MeasurementData ();
		
		logger = Log.create("P2P4M2MEngine");
		
		ConfigData config = new ConfigData();
	    // applyConfig may exit the process if the config file can't be read.
	    ConfigLoader.applyConfig(config);
	    
	    byte[] seed = ENGINE_SEED.getBytes();
	    // The overlay seed bytes come from ENGINE_SEED, so peers must share this constant.
	    OverlayMessage om = new OverlayMessage(seed, seed.length , (byte) 1, 20, (byte) 0);

	    // Uses the SIP public port that ConfigLoader copied into Settings, 5060 if it is unset.
	    int interval = Settings.getIntProperty("sipServerPortPublic", 5060);
	    IPEndpoint localEndpoint = new IPEndpoint(config.getProperty("localIPStr"), interval, "udp");
	    
		stack = new Chord(config, "m2m", om, this, localEndpoint, eventQueue, this);
		
	    try
	    {
	      // Open the server port
	      int localPort = config.getIntProperty("localPort");
	      String tp = config.getProperty("transportProtocol");
	      
	      logger.debug("P2P4M2MEngine.initialize( ): Opening the local server port ("+localPort+").");
	      stack.getTransport().getServer().openServerPort(stack.getLocalIdentifier(), localPort, tp);    	      
	    }
	    catch (IOException ex)
	    {
	      SipLog.logInfo("P2P4M2MEngine.initialize( ): An exception was caught while opening P2PP server port: " + ex.toString(), 16);
	      ex.printStackTrace();
	      
	      // Wrapped as unchecked so the constructor keeps no throws clause.
	      throw new RuntimeException("P2PEngine.initialize( ): Failed to open the P2PP server port: " + ex.toString());
	    }

	}
	
	public ConfigData getConfig() {
		return stack.getConfig();
	}

	public byte[] getNodeId() {
		return stack.getNode().getPeer().getPeerId().getBytes();
	}

	/**
	 * IPv4 addresses are left-aligned in 16 zero-filled bytes; other lengths are returned as they
	 * are.
	 */
	public byte[] getLocalIpBytes() {
	    final byte [] ipBytes = stack.getNode().getConfig().getEndpoint().getAddressBytes ();
	    byte [] ipv6Bytes = new byte [16];
	    if (ipBytes.length == 4)
	        System.arraycopy(ipBytes, 0, ipv6Bytes, 0, ipBytes.length);
	    else
	        ipv6Bytes = ipBytes;
	    
	    return ipv6Bytes;
	}

	public IPEndpoint getLocalAddress() {
		return stack.getNode().getConfig().getEndpoint();
		
	}

	public String getUserName() {
		return stack.getNode().getConfig().getProperty("userName");
	}

	@Override
	public void setState(int state) {
		// Stack state changes go through onClientEvent, which notifies only for join or leave
		// completion.
		onClientEvent(new ClientEvent(state));
	}

	@Override
	public void setEndpoint(MessageInfo info) {
		logger.error("P2P4M2MEngine.eventOccurred(LookupResult): Implementation missing");
		
	}

	@Override
	public void setName(String userName) {
		logger.debug("P2P4M2MEngine.infoToApplication( ): '"+userName+"'");
		
	}

	@Override
	public AuthProvider getNetwork() {
		return null;
	}

	@Override
	public byte[] computeHmac(byte[] data, byte[] key, byte[] algorithm) {
		logger.error("P2P4M2MEngine.tunnelResultReceived( ): Implementation missing");
		return null;
	}

	@Override
	public void onCandidates(SipICEConnection icc) {
		logger.error("P2P4M2MEngine.incomingAppAttach( ): Implementation missing");
		
	}

	@Override
	public void onStatus(int state) {
		logger.error("P2P4M2MEngine.candidateGatheringForIncomingAppAttachFinished( ): Implementation missing");
		
	}

	@Override
	public void onEvent(String local, int sev, String text) {
		logger.logMessage(local, sev);
        logger.logWithContext(local, sev, text);
		
	}

	@Override
	public void onClientEvent(ClientEvent event) {
		// Type 0 is treated as join completion.
		if (event.getType() == 0)
	    {
	      logger.debug("P2P4M2MEngine.eventOccurred( ): Join complete!");
	      listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	    }
	    else if (event.isLeaveComplete())
	    {
	      logger.debug("P2P4M2MEngine.eventOccurred( ): Leave complete!");
	      listener.notifyLeave(new OperationResult(OperationResult.SUCCESS));
	    }
		
	}

	@Override
	public Log getLogger() {
		return logger;
	}

	@Override
	public void join() {
		// A bootstrap node reports a successful join without contacting the stack.
		if (stack.getConfig().getBooleanProperty("bootstrapMode"))
	        {
	      listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	          return;
	        }

	    try
	    {
	      // Success is reported right away unless the stack is in state 15
	      if (stack.getState().getStatus() != 15)
	      {
	    	  listener.notifyJoin(new OperationResult(OperationResult.SUCCESS));
	      }
	     }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncJoin( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	      listener.notifyJoin(new OperationResult(OperationResult.FAILURE));
	    }
		
	}

	@Override
	public void leave() {
		
	    try
	    {
	      ClientEvent ce = stack.leave();
	      // Type 14 means completion is reported later by the event path; any other type reports
	      // success at once.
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
		// Keys are the 20-byte SHA-1 of the resource.
		byte[] key = new byte[20];
	    byte[] resourceBytes = resource.getBytes();
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	        // Failures are only logged, so the listener hears nothing for a call that throws.
	        stack.lookup(key, appId, 3, this);
	    }
	    catch (Exception ex)
	    {
	      logger.error("P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + ex.toString());
	      ex.printStackTrace();
	    }
	}

	@Override
	public void lookupByBytes(String appId, byte[] resource) {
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
	      // Results arrive in onChunk as notifyStore.
	      stack.store(key, what, -1, 3, appId, this);
	    }
	    catch (Exception ex)
	    {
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
	      stack.store(key, what, -1, 3, appId, this);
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
	    Sha1.computeSha1(resourceBytes, resourceBytes.length, key);
	    
	    try
	    {
	      // Results arrive in onChunkAck as notifyRemove.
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
	public void onResponse(MessageInfo mi) {
		int result = OperationResult.SUCCESS;
		
		// An unreliable message is reported as a failed lookup; the tag becomes the lookup ID.
		if (mi.isReliable() == false)
			result = OperationResult.FAILURE;
			
	    LookupResult lr = new LookupResult(result,	mi.getFooter(), mi.getTag());
	    listener.notifyLookup(lr);
		
	}

	@Override
	public void onChunk(String id, int len, int numChunks) {
		int result = OperationResult.SUCCESS;
		// result is always SUCCESS here, so this branch never runs.
		if (result == 1)
	        result = OperationResult.FAILURE;
	    listener.notifyStore(id, new OperationResult(result));
		
	}

	@Override
	public void onChunkAck(String id, int len, int numChunks) {
		int result = OperationResult.SUCCESS;
		if (result == 1)
	        result = OperationResult.FAILURE;
	    listener.notifyRemove(id, new OperationResult(result));
		
	}

    
}
