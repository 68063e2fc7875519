package com.ericsson.p2psip.m2m;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.MIDlet;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.ConnectionManager;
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
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.io.IOException;
import java.io.Serializable;

/**
  * The main interface to the P2P functionality from a user application.
  * An application begins by creating a P2P4M2MEngine object and supplying
  * an IP2P4M2MCallback object which receives asynchronous results from
  * various P2P engine operations.
  */
public class P2P4M2MEngine implements IP2P4M2M, IChordCallbackReceiver, IIncomingAppAttachHandler,
 ILookupResultReceiver, IPublishResultReceiver, IRemoveResultReceiver, Serializable{
	/**
	 * Auto-generated serial ID
	 */
	private static final long serialVersionUID = -3973585234044810968L;

	/**
	  * The local Chord instance.
	  */
	private Chord dht;

	/**
	  * The callback object to which results are reported.
	  */
	private IP2P4M2MCallback callbackListener;

	/**
	  * A reference to the logger.
	  */
	private P2pSipLogger logger;

	/**
	  * The measurement container.
	  */
	private FullMeasurementData measurementData;

	/**
	 * Config File 
	 */
	public String config_file = "null";

	/**
	  * The name of the overlay in which the local node operates.
	  */
	public static final String OVERLAY_NAME = "p2p4m2m";

	/**
	  * Creates a new P2P engine object and supplies
	  * the object to which asynchronous responses will be sent.
	  * @param callbackListener The object which receives result notifications.
	  */
	public P2P4M2MEngine (IP2P4M2MCallback callbackListener){

		// The listener is stored first because the Chord instance built below receives this engine
		// as its callback receiver and may report events back through it.
		this.callbackListener = callbackListener;
		this.measurementData = new FullMeasurementData ();

		// Create the logger
		logger = P2pSipLogger.getInstance( "P2P4M2MEngine");

		// Read the configuration file
		ConfigData cfgData = new ConfigData ();
		// This must run before the overlay and endpoint setup below, since it fills the config
		// with the local IP, ports, transport and bootstrap peer they read.
		P2P4M2MUtils.setConfiguration( cfgData );

		// Create a byte array containing the overlay name
		byte[] overlayNameBytes = OVERLAY_NAME.getBytes();

		// Create an OverlayData object for this overlay:
		OverlayData od = new OverlayData( overlayNameBytes, overlayNameBytes.length,
			(byte) 1, 20, (byte) 0 );

		// Create the local IP endpoint described as in IP Address and port.
		int sipPort = Configuration.getProperty( "sipServerPortPublic", 5060 );
		// The SIP endpoint always uses UDP here, independent of the configured P2P transport
		// protocol.
		IPEndpoint sipIP = new IPEndpoint( cfgData.getProperty( "localIPStr" ),
		sipPort, "udp" );

		// Create the local Chord instance.
		dht = new Chord( cfgData, "m2m", od, this, sipIP, this.measurementData, this);

		// Open the local P2P server port.
		try {
			// The server port is opened only after Chord exists, because the connection manager is
			// reached through the Chord data object.
			int localServerPort = cfgData.getIntProperty( "localPort" );
			String transport = cfgData.getProperty( "transportProtocol" );
			logger.debug( "P2P4M2MEngine.initialize( ): Opening the local server port (" + localServerPort + ")." );
			ConnectionManager cm = this.dht.getData().getConnectionManager();
			cm.openServerPort( this.dht.getCore(), localServerPort, transport );

		} catch ( IOException e ){
			Logger.log( "P2P4M2MEngine.initialize( ): An exception was caught while opening P2PP server port: " + e.toString(), 16 );
			e.printStackTrace();
			// A failure to open the server port leaves the engine unusable, so it is turned into
			// an unchecked exception and the constructor does not complete.
			throw new RuntimeException( "P2PEngine.initialize( ): Failed to open the P2PP server port: " + e.toString());
		}
	}


	@Override
	public void asyncJoin() {
		// A bootstrap node reports a successful join at once, without calling join on the DHT.
		if ( dht.getConfigData().getBooleanProperty( "bootstrapMode" )){
			// If this node is running in bootstrap mode, then this node is already a member of the overlay.
			callbackListener.joinReady( new P2P4M2MCallbackResult( 0 ));
			
		} else {
			try {
				// Try to join the overlay.
				DHTEvent event = dht.join();
				
				// Event type 15 means the join completes later; in that case joinReady is sent
				// from eventOccurred instead of here, so it is never reported twice.
				if ( event.getType() != 15 ){
					callbackListener.joinReady(new P2P4M2MCallbackResult( 0 ));
				}				
			} catch( Exception e ){
				logger.error( "P2P4M2MEngine.asyncJoin( ): An Exception was caught: " + e.toString());
				e.printStackTrace();
				
				// Any exception from join is reported to the listener as result 1.
				callbackListener.joinReady( new P2P4M2MCallbackResult ( 1 ) );
			}
		}

	}


	@Override	
	public void asyncLeave() {
		try {
			// Try to leave the overlay.
			DHTEvent event = dht.leave();
			
			// Event type 14 means the leave completes later and is reported through eventOccurred;
			// any other type is treated as an immediate success.
			if ( event.getType() != 14 ){
				logger.debug( "P2P4M2MEngine.asyncLeave( ): returning immediately with result: " + event.toString() );
				callbackListener.leaveReady( new P2P4M2MCallbackResult( 0 ) );
			}
				
		} catch ( Exception e ){
			logger.error( "P2P4M2MEngine.asyncLeave( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
			// Any exception from leave is reported to the listener as result 1.
			callbackListener.leaveReady( new P2P4M2MCallbackResult( 1 ));
		}
		

	}

	@Override
	public void asyncLookup(String lookupID, String key) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		// The key is converted with the platform default charset, so the same text can hash to
		// different IDs on differently configured hosts.
		byte[] keyBytes = key.getBytes();
		// Keys are hashed into a 20-byte resource ID, so lookups, stores and removes with an equal
		// key reach the same resource.
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT lookup which returns DHT values
		try {
			// On an exception here no lookupReady callback is made; the failure only appears in
			// the log.
			dht.lookup( resID, lookupID, 3, this );
			
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}		
	}

	@Override
	public void asyncLookup(String lookupID, byte[] key) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		byte[] keyBytes = key;
		// The byte-array variants hash the raw bytes, so for ASCII text the String and byte[]
		// versions produce the same ID.
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT lookup which returns DHT values
		try {
			dht.lookup( resID, lookupID, 3, this );
			
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncLookup( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}
	
	@Override
	public void asyncStore(String storeID, String key, byte[] value) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		byte[] keyBytes = key.getBytes();
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT publish
		try {
			// The value -1 and the value 3 are passed through unchanged to publish. An exception
			// here produces no storeReady callback.
			dht.publish( resID, value, -1, 3, storeID, this );
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncStore( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}

	@Override
	public void asyncStore(String storeID, byte[] key, byte[] value) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		byte[] keyBytes = key;
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT publish
		try {
			dht.publish( resID, value, -1, 3, storeID, this );
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncStore( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}

	@Override
	public void asyncRemove(String removeID, String key) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		byte[] keyBytes = key.getBytes();
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT remove
		try {
			// An exception here produces no removeReady callback; the failure is only logged.
			dht.remove( removeID, resID, 3, this );
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}

	@Override
	public void asyncRemove(String removeID, byte[] key) {
		// Hash the key.
		byte[] resID = new byte[ 20 ];
		byte[] keyBytes = key;
		SecureHashAlgorithm.computeMessageDigest( keyBytes, keyBytes.length, resID );
		
		
		// Perform DHT remove
		try {
			dht.remove( removeID, resID, 3, this );
		} catch( Exception e ){
			logger.error( "P2P4M2MEngine.asyncRemove( ): An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
	}

	@Override
	public void showText(String text, int logLevel, String caller) {
		logger.log( text, logLevel);
		logger.logToConsole( text, logLevel, caller);

	}

	@Override
	public P2pSipLogger getLogger() {
		return( logger );
	}

	@Override
	public byte[] tunneledDataReceived(byte[] data, byte[] senderID, byte[] targetID) {
		this.logger.error( "P2P4M2MEngine.tunnelResultReceived( ): Implementation missing" );
		return null;

	}

	@Override
	public void infoToApplication(String text) {
		this.logger.debug( "P2P4M2MEngine.infoToApplication( ): '" + text + "'" );
	}


	@Override
	public void eventOccurred(DHTEvent event) {
		int eventCode = event.getType();
		
		// Event code 0 signals a completed join; any other code is checked only for being
		// leave-related, and all remaining codes are ignored.
		if (eventCode ==0){
			this.logger.debug( "P2P4M2MEngine.eventOccurred( ): Join complete!" );
			this.callbackListener.joinReady( new P2P4M2MCallbackResult(0) );	
		}else {
			if (event.isLeaveRelated()) {
				this.logger.debug( "P2P4M2MEngine.eventOccurred( ): Leave complete!" );
				this.callbackListener.leaveReady( new P2P4M2MCallbackResult(0) );
			}
		}
	}

	@Override
	public void eventOccurred(int code) {
		// Integer event codes are wrapped in a DHTEvent so that both overloads follow one dispatch
		// path.
		DHTEvent event=new DHTEvent(code);
		this.eventOccurred(event);
	}


	@Override
	public void eventOccurred(LookupResult lookupEvent) {
		this.logger.error( "P2P4M2MEngine.eventOccurred(LookupResult): Implementation missing" );
	}

	@Override
	public MIDlet getMidlet() {
		return null;
	}

	@Override
	public void incomingAppAttach(SipICEConnection conn) {
		this.logger.error( "P2P4M2MEngine.incomingAppAttach( ): Implementation missing" );

	}

	@Override
	public void candidateGatheringForIncomingAppAttachFinished(int delay) {
		this.logger.error( "P2P4M2MEngine.candidateGatheringForIncomingAppAttachFinished( ): Implementation missing" );

	}



	@Override
	public void receiveLookupResult(LookupResult result) {
		// DHT results are mapped onto the two status values the application sees.
		int status = P2P4M2MLookupResult.SUCCESS;

		if ( result.isSuccessful() == false )
			status = P2P4M2MLookupResult.FAILURE;

		P2P4M2MLookupResult lr = new P2P4M2MLookupResult( status, result.getData(), result.getLookupID() );
		this.callbackListener.lookupReady( lr );
	}

	@Override
	public void receivePublishResult(String id, int result, int responseCode) {
		// The status reported here follows the publish result; responseCode does not affect what
		// storeReady receives.
		int status = 0;
		
		if ( result == 1 )
			status = 1;
		
		this.callbackListener.storeReady( id , new P2P4M2MCallbackResult( status ) );
	}

	@Override
	public void receiveRemoveResult(String id, int result, int responseCode) {
		// The status reported here follows the remove result; responseCode does not affect what
		// removeReady receives.
		int status = 0;
		
		if ( result == 1 )
			status = 1;
		
		this.callbackListener.removeReady( id, new P2P4M2MCallbackResult( status ) );
	}
	
	public ConfigData getConfig(){
		return this.dht.getConfigData();
	}
	
	public byte[] getNodeID(){
		return this.dht.getChordData().getLocalPeerData().getPeerID().getBytes();
	}
	
	public byte[] getIP(){
		byte[] ipbytes = this.dht.getChordData().getConfigData().getLocalIP().getAddressBytes();
		byte[] ipfinal = new byte[16];
		if (ipbytes.length == 4){
			System.arraycopy(ipbytes, 0, ipfinal, 0, ipbytes.length);
		}
		else{
			// Addresses that are not 4 bytes long are returned as the original array, not a copy.
			ipfinal = ipbytes;
		}
		
		return ipfinal;
	}
	
	public IPEndpoint getIPEndpoint(){
		return this.dht.getChordData().getConfigData().getLocalIP();
	}
	
	public String getName(){
		return this.dht.getChordData().getConfigData().getProperty("userName");
	}
}
