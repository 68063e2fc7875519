package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.ApplicationMidlet;
import com.ericsson.jiam.Config;
import com.ericsson.jiam.Log;
import com.ericsson.jiam.transport.IceSession;
import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.crawler.UptimeStatsImpl;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.LookupResultListener;
import com.ericsson.p2psip.PublishResultListener;
import com.ericsson.p2psip.RemoveResultListener;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.io.IOException;
import java.io.Serializable;

/**
 * Engine running the M2M overlay; results of join, leave, lookup, store and
 * remove operations are reported to the callback listener.
 */

public class P2P4M2MEngine implements IncomingAttachListener, ApplicationListener, LookupResultListener , PublishResultListener, RemoveResultListener, IP2P4M2M, Serializable{

    /**
     * The first line below is unchanged; the rest of the sentence follows: The constructor reads
     * the configuration file, builds the Chord layer and opens the server port, and it throws if
     * any of these steps fail.
     */
    private static final long serialVersionUID = -3973585234044810968L;
    
	private Chord dht; 
	private IP2P4M2MCallback callbackListener;
    private Logger logger;
    private UptimeStatsImpl measurementData;
    
    /**
     * This is the configuration file to be used.
     */
    public String config_file = "null";
   

    /**
     * The name of the Peer overlay.
     */
	public static final String OVERLAY_NAME = "p2p4m2m";
	
	/**
	 * Constructor
	 * 
	 */
	public P2P4M2MEngine(IP2P4M2MCallback listener){
        callbackListener = listener;
        measurementData = new UptimeStatsImpl();
        
        logger = Logger.forName("P2P4M2MEngine");

        // setConfiguration has to run first. It fills cfg and also sets the global Config values,
        // such as sipServerPortPublic, that are read two lines below.
        ConfigData cfg = new ConfigData();
        P2P4M2MUtils.setConfiguration(cfg);

        byte[] overlayName = OVERLAY_NAME.getBytes();
        OverlayData overlay = new OverlayData(overlayName, overlayName.length, (byte)0x01, 20, (byte)0x00);
        // This is the port set by setConfiguration, or 5060 if the value is absent. The endpoint
        // always uses "udp" here, whatever transportProtocol is set to.
        int localport =  Config.getInt("sipServerPortPublic", 5060);
        IPEndpoint myID = new IPEndpoint(cfg.getProperty("localIPStr"), localport, "udp");

        // This engine is passed in twice, once as the application listener and once as the attach
        // listener, so Chord events and incoming attaches come back to this class.
        dht = new Chord(cfg, "m2m", overlay, this, myID, measurementData, this);

        // Open the local server port for the configured transport
        try{
            int localport2 = cfg.getIntProperty("localPort");
            String transport = cfg.getProperty("transportProtocol");
            logger.info("P2P4M2MEngine.initialize( ): Opening the local server port (" + localport2 + ").");
            // This uses localPort and the normalised transportProtocol, not the SIP port above. If
            // the port cannot be opened, the engine is not built.
            dht.getLogger().getTransport().openServerPort(dht.getServerContext(), localport2, transport);
        } catch (IOException e){
            Log.write("P2P4M2MEngine.initialize( ): An exception was caught while opening P2PP server port: " + e.toString(), 16);
            e.printStackTrace();
            throw new RuntimeException("P2PEngine.initialize( ): Failed to open the P2PP server port: " + e.toString());
        }
        
       
    }
	
	/**
     * Request to join the network.
     * 
     * Returns immediately; the callback is sent when the join is complete.
     */
    @Override
    public void asyncJoin() {
    	// A bootstrap peer reports success at once without checking any DHT event.
    	if(getConfig().getBooleanProperty("bootstrapMode")){ //The bootstrap peer sends the callback right away
    		callbackListener.joinReady(new P2P4M2MCallbackResult(0));
    	}
    	else{
    		try {
                // The event is peeked, not consumed. For type 15 the callback is held back until
                // eventOccurred sees a type 0 event. Any other type reports success at once.
                DHTEvent lastEvent = dht.peekEvent();
                if (lastEvent.getType() != 15) {
                    callbackListener.joinReady(new P2P4M2MCallbackResult(0));
                }
            } catch (Exception e) {
                logger.error("P2P4M2MEngine.asyncJoin( ): An Exception was caught: " + e.toString());
                e.printStackTrace();
                // This includes a null event, which reports result 1.
                callbackListener.joinReady(new P2P4M2MCallbackResult(1));
            }
    	}
    }
    
    
    /**
     * Request to leave the network.
     * 
     * Returns immediately, sends the callback when the node's leave is 
     * complete.
     */
    @Override
    public void asyncLeave(){
        try {
            // getLastEvent is used here, where asyncJoin uses peekEvent. For type 14 the callback
            // is deferred to eventOccurred.
            DHTEvent lastEvent = dht.getLastEvent();
            if(lastEvent.getType() != 14){
                logger.info("P2P4M2MEngine.asyncLeave( ): returning immediately with result: " + lastEvent.toString());
                callbackListener.leaveReady(new P2P4M2MCallbackResult(0));
            }
        } catch (Exception e) {
            logger.error("P2P4M2MEngine.asyncLeave( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
            callbackListener.leaveReady(new P2P4M2MCallbackResult(1));
        }
    }
    
    
    /**
     * Asynchronous lookup.
     * 
     * @param service the service parameters for the lookup operation.
     * @param keyname the name of the value to search for. It will be hashed to obtain the key. 
     */
    @Override
    public void asyncLookup(String service, String keyname) {
        // Every key is reduced to a 20-byte digest before it reaches the DHT. A null keyname
        // throws outside the try block, to the caller.
        byte[] hashresult = new byte[20];
        byte[] keybytes = keyname.getBytes();
        SecureHashAlgorithm.computeMessageDigest(keybytes, keybytes.length, hashresult);
        
        try{
            // If this throws, the error is only logged. No lookupReady callback is ever sent, so
            // the caller must not wait for one forever.
            dht.lookupByPeerId(hashresult, service, 3, this);
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous lookup.
     * 
     * @param key the key to lookup 
     * @param service the service parameters for the lookup operation.
     */
    @Override
    public void asyncLookup(String service, byte[] key) {
        // Byte keys are hashed as well. A key that is already 20 bytes long is hashed again, so it
        // will not match a node ID given in raw form.
        byte[] hashresult = new byte[20];
        SecureHashAlgorithm.computeMessageDigest(key, key.length, hashresult);
        
        try{
            dht.lookupByPeerId(hashresult, service, 3, this);
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous store (add).
     * 
     * @param keyname the name of the value to save. It will be hashed to obtain the key. 
     * @param service the name of the service owner for the store operation.
     * @param value the data that will be stored.
     */
    @Override
    public void asyncStore(String service, String keyname, byte[] value) {
        byte[] hashresult = new byte[20];
        byte[] keybytes = keyname.getBytes();
        SecureHashAlgorithm.computeMessageDigest(keybytes, keybytes.length, hashresult);
        
        try{
        	// Both store overloads publish with the same fixed arguments. A failure here is logged
        	// only, and storeReady is not called.
        	dht.publish( hashresult, value, -1, 3, service , this );
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncStore( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous store (add).
     * 
     * @param key the key to save.
     * @param service the name of the service owner for the store operation.
     * @param value the data that will be stored.
     */    
    @Override
    public void asyncStore(String service, byte[] key, byte[] value) {
        byte[] hashresult = new byte[20];
        SecureHashAlgorithm.computeMessageDigest(key, key.length, hashresult);
        
        try{
        	dht.publish( hashresult, value, -1 , 3 , service , this );
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncStore( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Asynchronous removal.
     * 
     * @param service the name of the service owner for the remove operation.
     * @param keyname the name of the value to remove. It will be hashed to obtain the key. 
     */
    @Override
    public void asyncRemove(String service, String keyname) {
        byte[] hashresult = new byte[20];
        byte[] keybytes = keyname.getBytes();
        SecureHashAlgorithm.computeMessageDigest(keybytes, keybytes.length, hashresult);
        
        try{
        	// A failure here is logged only, and removeReady is not called.
        	dht.remove(service, hashresult, 3, this );
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Asynchronous removal.
     * 
     * @param service the name of the service owner for the remove operation.
     * @param key the key to remove.
     */
    @Override
    public void asyncRemove(String service, byte[] key) {
    	byte[] hashresult = new byte[20];
        SecureHashAlgorithm.computeMessageDigest(key, key.length, hashresult);
        
        try{
        	dht.remove(service, hashresult, 3, this );
        }
        catch(Exception e){
            logger.error("P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }
	
	/**
	 * Writes the text to the log
	 */
	@Override
	public void showText(String head, int col, String message) {
        logger.startSection(head, col);
        logger.write(head, col, message);
    }
	
    @Override
    public Logger getLogger() {
        return logger;
    }
    
    /** Handles join and leave events occurring in the Peer and
     * sends the corresponding callback to the listener
     */
    @Override
    public void eventOccurred(DHTEvent event) {
        // Only type 0 and leave-related events produce callbacks. All other events are dropped
        // without notice.
        if (event.getType() == 0) {
            logger.info("P2P4M2MEngine.eventOccurred( ): Join complete!");
            callbackListener.joinReady(new P2P4M2MCallbackResult(0));
        }else if(event.isLeaveRelated()){
            logger.info("P2P4M2MEngine.eventOccurred( ): Leave complete!");
            callbackListener.leaveReady(new P2P4M2MCallbackResult(0));
        }
    }

    @Override
    public void eventOccurred(int event) {
        // Integer event codes are wrapped and sent through the same dispatch.
        eventOccurred(new DHTEvent(event));
    }

    @Override
    public void eventOccurred(LookupResult resultset) {
        logger.error("P2P4M2MEngine.eventOccurred(LookupResult): Implementation missing");
    }
    
   
    @Override
    public void infoToApplication(String s) {
        logger.info("P2P4M2MEngine.infoToApplication( ): '" + s + "'");
    }

    @Override
    public ApplicationMidlet getMidlet() {
        return null; //dummy method, no implementation necessary in headless client.
    }

    @Override
    public byte[] tunneledDataReceived(byte[] tunnelID, byte[] sourceID, byte[] data) {
        logger.error("P2P4M2MEngine.tunnelResultReceived( ): Implementation missing");
        return null;
    }

    @Override
    public void incomingAppAttach(IceSession iceSession) {
        logger.error("P2P4M2MEngine.incomingAppAttach( ): Implementation missing");
    }

    @Override
    public void candidateGatheringForIncomingAppAttachFinished(int transId) {
        logger.error("P2P4M2MEngine.candidateGatheringForIncomingAppAttachFinished( ): Implementation missing");
    }

    /**
     * Called by the Chord layer to deliver the value corresponding to a lookup.
     */
    @Override
    public void receiveLookupResult(LookupResult result) {
        // This only maps isSuccessful to the two public status codes. The data and the lookup ID
        // are passed on as received.
        int status = P2P4M2MLookupResult.SUCCESS;
        if(!result.isSuccessful()) status = P2P4M2MLookupResult.FAILURE;
       
        P2P4M2MLookupResult p2p4m2mlres = new P2P4M2MLookupResult(status, result.getData(), result.getLookupID()); 
        callbackListener.lookupReady(p2p4m2mlres);
    }

    /**
     * Called by the Chord layer to deliver the result of the publish operation
     */
    @Override
    public void receivePublishResult(String service, int overlayHopCount,
            int localLatencyInMilliseconds) {
        int status = 0;
        if(status == 1) status = 1;
        callbackListener.storeReady(service, new P2P4M2MCallbackResult(status));
    }

    /** 
     * Called by the Chord layer to deliver the result of the removal operation
     */
    @Override
    public void receiveRemoveResult(String service, int overlayHopCount,
            int localLatencyInMilliseconds) {
        int status = 0;
        if(status == 1) status = 1;
        callbackListener.removeReady(service, new P2P4M2MCallbackResult(status));
    }
    
    /**
     * Returns the configuration
     * @return the configuration data
     */
    public ConfigData getConfig(){
    	// The DHT holds the configuration, so this is valid only after the constructor has
    	// finished.
    	return dht.getConfigData();
    }
    
    /**
     * Obtains the node ID of the current DHT instance
     * @return nodeId
     */
    public byte[] getNodeID(){
    	return dht.getNodeState().getLocalPeer().getPeerID().getBytes();
    }
    /**
     * Obtains the IP of the current DHT instance; an IPv4 address is
     * copied into the start of a zeroed 16-byte array
     * @return nodeIP
     */
    public byte[] getIP(){
    	// An IPv4 address, for example 4 bytes, is copied into the first 4 of 16 zero bytes. Any
    	// other length is returned as is, so callers get 16 bytes only for IPv4 and 16-byte
    	// addresses.
    	byte[] null_addr = new byte[16];
    	
    	byte[] addr = dht.getNodeState().getLocalConfig().getLocalIP().getAddressBytes();
    
    	if(addr.length == 4){
    		System.arraycopy(addr, 0, null_addr, 0, addr.length);
    		return null_addr;
    	}
    	else
    		return addr;
    }
    /**
     * Obtains the IPEndpoint wrapper to the IP of the node
     * @return the local IPEndpoint
     */
    public IPEndpoint getIPEndpoint(){
    	return dht.getNodeState().getLocalConfig().getLocalIP();
    }
    /**
     * Obtains the name of the node (from configdata)
     * @return the user name
     */
    public String getName(){
    	// This returns the user name chosen in setConfiguration.
    	return dht.getNodeState().getLocalConfig().getProperty("userName");
    }
}
