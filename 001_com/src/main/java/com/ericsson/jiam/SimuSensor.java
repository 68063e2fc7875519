package com.ericsson.jiam;

import com.ericsson.coap.CoapMessage;
import com.ericsson.coap.UriHostOption;
import com.ericsson.coap.UriPathOption;
import com.ericsson.coap.UriPortOption;
import com.ericsson.p2psip.io.SimuConnHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.simu.SimuSensorDelays;
import com.ericsson.p2psip.simu.SimuStunMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * A sensor attached to a peer in a simulated P2P overlay.
 * 
 * The overlay identifier (overlayId) of a sensor is always derived from the
 * P2P-ID of the *peer*, but different sensors have different overlayId's.
 */
public class SimuSensor {
    
    public static final boolean DEBUG = true;
    public static final boolean TRACE = true;
    
    /**
     * An upper limit on the number of times a sensor attempts the same
     * operation.
     */
    public static final int MAX_ATTEMPTS = 10;
    
    /**
     * The interval between two notifications from publishers to their 
     * subscribers, in milliseconds.
     */
    private static final int NOTIFICATION_DELAY = 10 * 60 * 1000;
    
    private SimuPeer peer; // the peer that lies in the overlay
    String uri; // the uri of the sensor
    private String host;
    
    /**
     * The CoAP resource that the sensor represents.
     */
    private static final int SENSOR_ID = 12345;
    private static final String RESOURCE_TYPE = "temperature";
    
    /**
     * The Resource-ID of the sensor, a SHA-1 hash of its URI.
     */
    private byte[] resourceId;
    /**
     * Fires when the simulated ICE phase ends.
     */
    private MyTimerTask iceTimer;
    
    /**
     * The timer that generates notifications to a publisher's observers.
     */
    private MyTimerTask notificationTimer;
    
    /**
     * Triggers keepalive messages at regular intervals.
     */
    private MyTimerTask keepaliveTimer;

    P2pSipLogger log;
    /**
     * The ID of this sensor from the point of view of the simulation.
     */
    private int sensorIndex;
    /**
     * The overlay (P2P-ID) of the sensor.
     */
    private PeerID overlayId;
    
    /**
     * The sensor that this sensor is observing.
     */
    private SimuSensor observedSensor;
    /**
     * The sensors that are observing this one. The keys are the observers'
     * URIs.
     */
    Hashtable observers;
    /**
     * As specified in the URI, e.g. sensor9.domain4.com.
     */
    private int domainIndex;
    /**
     * The keepalive interval in milliseconds.
     */
    private int keepaliveInterval;
    /**
     * Keeps track of how long each interesting operation took.
     */
    private SimuSensorDelays delays;
    
    private PeerID nodeId;
    
    /**
     * Sample ICE delays, from which one is picked at random.
     */
    private static final int[] ICE_DELAYS = new int[] {
        3091, 2733, 2654, 3157, 3243, 2773, 3332, 3170, 4072, 2715, 
        3225, 3467, 3250, 3361, 3156, 3347, 3149, 3471, 3698, 3316, 
        2757, 2785, 3165, 2647, 3282, 3161, 3292, 2731, 2785, 3745, 
        3163, 3169, 3649, 3145, 3226, 3163, 3211, 3196, 3154, 3231, 
        4172, 2695, 3283, 3220, 3362, 4146, 3739, 2722, 3323, 3546, 
        2933, 4193, 3216, 2936, 3230, 3148, 3215, 3150, 3143, 3142, 
        3271, 3213, 3161, 2630, 2752, 3255, 3150, 3155, 2844, 3178, 
        3547, 3690, 3173, 3547, 3379, 3147, 3659, 3332, 4168, 3764, 
        3300, 2610, 3805, 2563, 3318, 3240, 3718, 3237, 2936, 3178, 
        3399, 3760, 2640, 3470, 3660, 3463, 3163, 3476, 3147, 3873, 
        4404, 3469, 3323, 3078, 3303, 3442, 3693, 3237, 3215, 2609, 
        2837, 2621, 2669, 3149, 2692, 2751, 3208, 3233, 3372, 2677, 
        2684, 2693, 3655, 3185, 3450, 3308, 3171, 3233, 2771, 3172, 
        3321, 3170, 2690, 3770, 3233, 4278, 2895, 2805, 3227, 2679, 
        3268, 2760, 3186, 3229, 2781, 3300, 3281, 3212, 3242, 3208, 
        3162, 3169, 2757, 2678, 2783, 2857, 2838, 2724, 2883, 3372,
        3163, 2642
    };
   
    /**
     * A fixed seed makes the ICE delay sequence repeat from run to run, so simulations can be
     * reproduced.
     */
    private static final Random RANDOM = new Random(24520601);
    
    
    /**
     * Creates a new sensor attached to the given peer.
     */
    public SimuSensor(SimuPeer peer, int sensorIndex, int domainIndex) {
        
        // Simulation-side ID for sensor
        this.sensorIndex = sensorIndex;
        // Used to create the sensor's URI
        this.domainIndex = domainIndex;
        log = P2pSipLogger.getInstance("SimuSensor");
        
        this.keepaliveInterval = peer.getConfigData().getIntProperty(
            "keepaliveInterval");
        
        // The sensors that are observing this root
        observers = new Hashtable();
        
        // Counts delays
        delays = new SimuSensorDelays();
        
        this.peer = peer;
        this.host = "sensor" + sensorIndex + ".domain" + domainIndex + 
            ".com";
        this.uri = "coap://" + host;
        
        // The Resource-ID is the SHA-1 hash of the URI.
        this.resourceId = new byte[20];
        log.debug("SimuSensor.<init>( ): Calculating Resource-ID from " + 
            "the string " + uri );        
        // Hashed with the platform default charset; the URI is ASCII, so the bytes do not vary by
        // platform.
        byte[] bytes = uri.getBytes();
        // Now we need to generate the OverlayId for this sensor
        PeerID peerId = peer.getPeerID();
        // Subtract the sensorIndex from the peer's ID
        ByteArray bos = new ByteArray( sensorIndex, 
            20 );
        ByteArray bos2 = MathUtils.subtract( peerId.getId(), bos );
        this.overlayId = new PeerID( bos2 );
        
        // The hash fills all 20 bytes of resourceId, so the array must be sized to a SHA-1 digest.
        SecureHashAlgorithm.computeMessageDigest(bytes, bytes.length, this.resourceId);
    }
    
    /**
     * Registers the sensor with the overlay. The registration payload is the
     * overlay ID of the sensor followed by the P2P-ID of its peer, and it is
     * tunneled through the peer.
     */
    public void register() {
            
        byte[] nodeIdBytes = overlayId.getBytes();
        byte[] registrar = peer.getPeerID().getBytes();
        // Both IDs are assumed to be at least 20 bytes; shorter arrays throw during the copy.
        int idLength = 20;
        // Payload layout is bytes 0-19 for the sensor's overlayId and bytes 20-39 for the peer's
        // ID, the same layout lookupResultReceived reads from the footer.
        byte[] payload = new byte[2 * idLength];
        for (int i = 0; i < idLength; i++) 
            payload[i] = nodeIdBytes[i];
        for (int i = 0; i < idLength; i++) 
            payload[i + idLength] = registrar[i];
        // Starts slot 0, which publishDone closes.
        delays.setTimestampToCurrentTime(); // delay #0 starts
        
        try {
            peer.store( resourceId, payload, -1, 3, uri );
            SrvDscStats.getInstance().incrementCounter( 47 );
        }
        catch( Exception e ) {
            log.error( "SimuSensor.register( ): An Exception was caught: " +
                e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Starts the sensor. The second element of mp is the sensor that
     * this sensor starts to observe.
     */
    public void start( MyPair mp ) {
        log.debug( "SimuSensor.start( ): Starting sensor " + uri );
        try {
            // If observe throws, for example because the sensor is already observing, the error is
            // only logged and the notification timer still starts.
            observe( mp );
        }
        catch( Exception e ) {
            log.error( "SimuSensor.start( ): An Exception was caught: " +
                e.toString() );
            e.printStackTrace();
        }
        
        startNotificationTimer();
    }
    
    /**
     * Returns the Resource-ID of the sensor.
     */
    public byte[] getResourceId() {
        return this.resourceId;
    }
    
    /**
     * Returns the total delay introduced by a link, given the size of the
     * message in bytes and the direction.
     */
    public static int computeDelay( int size, int direction ) {
        MobileDelayGenerator dg = MobileDelayGenerator.forDirection( direction );
        return dg.lookupDelay( size );
    }
    
    /**
     * Observes the given (prospective) root sensor.
     */
    private void observe( MyPair mp ) {
        
        // Sanity checks
        if( this.observedSensor != null ) {
            throw new RuntimeException( "SimuSensor.observeCoapResource( ): " +
               "Sensor " + uri + " is already observing a " + "resource!" );
        }
        SimuSensor senToObserve = (SimuSensor) mp.getSecond();
        if( senToObserve == null ) {
            throw new IllegalArgumentException( "SimuSensor.observeCoapResource( ): " +
                "Argument mp.getSecond() is NULL!" );
        }
        observedSensor = senToObserve;
        
        byte[] destResourceId = observedSensor.getResourceId();
        log.debug( "SimuSensor.observeCoapResource( ): Sensor " + uri +
            " is " + "starting to observe sensor " +
            observedSensor.uri );
                
        // Opens slot 1, which lookupResultReceived closes.
        delays.setTimestampToCurrentTime(); // Lookup delay starts
        delays.setInitialTimestampToCurrentTime();
        
        // Look up the observed sensor's Resource-ID through the peer
        peer.lookup( destResourceId, 3, uri );
    }
    
    /**
     * Called when the peer of this sensor receives a lookup result that was
     * meant for this sensor.
     */
    public void lookupResultReceived( LookupResult mi ) {

        // Save the lookup delay
        delays.setDelay( 1 );
        log.debug( "SimuSensor.lookupResultReceived( ): Sensor " + uri +
            " received a lookup result. Next step: " + "Attach. " +
            "Lookup delay: " + delays.getDelay( 1 ) );
        // On failure observedSensor is reset, so observe can be called again.
        if( ! mi.isSuccessful() ) {
            log.warning( "SimuSensor.lookupResultReceived( ): Sensor " 
                + uri + ": lookup failed! Result: " + mi.toString() );
            observedSensor = null;
            SrvDscStats.getInstance().incrementCounter( 49 );
            int code = mi.getStatus();
            if( code == 8 )
                SrvDscStats.getInstance().incrementCounter( 53 );
            if( code == 21 )
                SrvDscStats.getInstance().incrementCounter( 54 );
            return;            
        }
        
        // The footer holds the overlay ID of the sensor followed by the
        // P2P-ID of its peer.
        SrvDscStats.getInstance().incrementCounter( 50 );
        byte[] footer = mi.getData();
        // The first 20 footer bytes are unused here; only the registrar's ID is used, to open the
        // attach.
        byte[] peerId = new byte[20];
        byte[] registrarId = new byte[20];
        System.arraycopy( footer, 0, peerId, 0, 20 );
        System.arraycopy( footer, 20, registrarId, 0, 20 );
        // Opens slot 2, which attachDone closes.
        delays.setTimestampToCurrentTime();
        
        try {
            peer.ping( registrarId, uri );
            SrvDscStats.getInstance().incrementCounter( 51 );
        }
        catch( Exception e ) {
            log.error( "SimuSensor.lookupResultReceived( ): An Exception " +
                "was caught: " + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps a CoAP request or response in a tunnel payload and sends it
     * through the peer.
     */
    private void sendTunneledCoapData( byte[] destinationSensorId, byte[] payload, boolean isRequest, short messageId ) {
        
        try {
            CoapMessage cm = null;
            if( isRequest )
                cm = buildRequest();
            else
                cm = buildResponse( messageId );
            byte[] coapEncoding = cm.encode().getData();
            
            // Element order is payload first, then destination ID.
            Vector datagram = new Vector();
            datagram.addElement( payload );
            datagram.addElement( destinationSensorId );
            peer.sendTunneledData( datagram, coapEncoding, uri );
            
            SrvDscStats r = SrvDscStats.getInstance();
            r.incrementCounter( 60 );
            if( isRequest )
                r.incrementCounter( 63 );
        }
        catch( Exception e ) {
            log.error( "SimuSensor.sendTunneledCoapData( ): An Exception " +
                "was caught: " + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Handles the delivery of a CoAP result to this sensor. It is meant to
     * be called by SimuPeer. A code of 0 means success; otherwise the error
     * code is reported.
     */
    public void handleCoapResult( int code, byte[] cr, int error ) {
        
        SrvDscStats r = SrvDscStats.getInstance();
        if( code == 0 ) {
            
            r.incrementCounter( 62 );
            if( cr != null ) {
                
                CoapMessage c = new CoapMessage( cr );
                if( c.isResponse() ) {
                    r.incrementCounter( 67 );
                    
                    // Slots 5 and 6 are marked only the first time; later responses leave the
                    // recorded delays unchanged.
                    if( delays.getDelay( 6 ) <= 0 ) {
                        delays.setDelay( 6 );
                        delays.setDelay( 5 );
                    }
                }
            }
        }
        else {
            r.incrementCounter( 61 );
            
            // Error codes with no case are counted only as a general failure.
            switch( error ) {
                case 404:
                    r.incrementCounter( 75 );
                    break;
                case 495:
                    r.incrementCounter( 74 );
                    break;
                case 406:
                    r.incrementCounter( 77 );
                    break;
                case 496:
                    r.incrementCounter( 72 );
                    break;
                case 418:
                    r.incrementCounter( 71 );
                    break;
                case 410:
                    r.incrementCounter( 73 );
                    break;
                case 493:
                    r.incrementCounter( 76 );
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * A tunneled message is received by this sensor from the peer that it is
     * attached to.<p>
     * A. The message is a request. A response is returned, and the observer
     * registry is updated if necessary.<p>
     * B. The message is a response. Nothing is returned.
     *<p>
     * @param cm The CoapMessage that is received.
     * @param sender The sensor that the response should be sent to.
     */
    public byte[] receiveTunneledMessage( CoapMessage cm, SimuSensor sender ) {
        
        byte[] result = null;
        SrvDscStats r = SrvDscStats.getInstance();
        if( ! cm.isResponse() ) {
            log.debug( "SimuSensor.receiveTunneledMessage( ): Received a " 
                + "tunneled CoAP request." );
            r.incrementCounter( 64 );
            // The response reuses the request's message ID so it can be matched.
            CoapMessage response = buildResponse( cm.getMessageId() );
            result = response.encode().getData();
            
            String observerUri = sender.getUri();
            // Update observerEntry
            if( observers.get( observerUri ) == null )
                observers.put( observerUri, new ObserverEntry( this, sender, cm.getMessageId() ) );
        }
        else {
            log.debug( "SimuSensor.receiveTunneledMessage( ): Received a " 
                + "tunneled CoAP response." );
            r.incrementCounter( 65 );
        }
        return result;
    }
    
    /**
     * The attachment of this sensor to the overlay has completed. This
     * begins the ICE phase by starting a timer; when that timer goes off,
     * ICE is assumed to be done.
     */
    public void attachDone() {
        
        // Calculate ICE delay
        delays.setDelay( 2 );
        log.debug( "SimuSensor.attachDone( ): Sensor " + uri + 
            " received an Attach response. Starting ICE.");
        // Starts slot 3, which iceDone closes when the ICE timer fires.
        delays.setTimestampToCurrentTime();
        SrvDscStats.getInstance().incrementCounter( 52 );
        
        // Begin the ICE phase
        startIceTimer();        
    }
    
    public String getHost() {
        return host;
    }
    
    /**
     * Called when the ICE phase ends. Sends a CoAP request to the observed
     * sensor and starts the keepalives.
     */
    public void iceDone() {
        
        delays.setDelay( 3 );
        log.debug( "SimuSensor.iceDone( ): Sensor " + uri + " finished " +
            "ICE. Sending a CoAP CON GET. ICE delay: " + delays.getDelay( 3 ) );
        
        // Build a message
        CoapMessage cm = buildRequest();
        
        // Send it to the observed sensor
        delays.setTimestampToCurrentTime();
        // Throws IllegalArgumentException if no sensor is being observed; it is caught and logged,
        // and keepalives start anyway.
        try {
            sendCoapMessage( cm, observedSensor );
        }
        catch( Exception e ) {
            log.error( "SimuSensor.iceDone( ): An Exception was caught: " +
                e.toString() );
            e.printStackTrace();
        }
        
        startKeepalives(); 
    }
    
    /**
     * Builds a CoAP CON GET for the temperature resource of the observed
     * sensor.
     */
    private CoapMessage buildRequest() {
        
        // Uses sensorIndex cast to short as the message ID, so indices above 32767 wrap.
        CoapMessage c = new CoapMessage( (byte) 0, 
            (byte) 1, (short)sensorIndex );
        // Host of the sensor we're trying to observe
        UriHostOption coh = new UriHostOption( observedSensor.getHost() );
        UriPortOption coi = new UriPortOption( SENSOR_ID );
        UriPathOption cos = new UriPathOption( RESOURCE_TYPE );
            
        c.addOption( coh );
        c.addOption( coi );
        c.addOption( cos );
        
        return c;
    }
    
    /**
     * Sends a CoAP message to the remote sensor dest.
     */
    private void sendCoapMessage( CoapMessage cm, SimuSensor dest ) {

        if( dest == null ) {
            throw new IllegalArgumentException( "SimuSensor.sendCoapMessage( ): " +
                "Argument 'dest' is NULL!" );
        }
                
        int length = cm.getLength();
        // Direction 1 is used for CoAP traffic; keepalives use direction 3.
        int h_time = SimuSensor.computeDelay( length, 1 );
        
        // Hand over the message to the sim
        SimuConnHandler sch = SimuConnHandler.getInstance();
        sch.addCoapMessageToQueue( dest, this, cm, h_time );
        
        log.debug( "SimuSendor.sendCoapMessage( ): Sensor " + uri + 
            " is sending " + length + " bytes (CoAP)." ); 
        peer.getSimuMeasurementData().incrementCoapBytesSent( length );
        SrvDscStats r = SrvDscStats.getInstance();
        // Responses and requests are counted under report codes 53 and 52 with their byte length.
        if( cm.isResponse() )
            r.updateAverage( 53, length );
        else {
            r.updateAverage( 52, length );
        }
    }
    
    public String getUri() {
        return uri;
    }
    
    public void startIceTimer() {
        iceTimer = new IceTimer( this );
        // Each call picks a new random delay from ICE_DELAYS.
        int delay = nextIceDelay();
        new MyTimer().schedule( iceTimer, delay );
        log.debug( "SimuSensor.startIceTimer( ): Sensor " + uri +
            " started the ICE timer. ICE delay: " + delay );
    }
    
    /**
     * Receives an incoming SimuStunMessage and records its size.
     */
    public void receiveSimuStunMessage( SimuStunMessage sizes, SimuSensor sender ) {
        
        log.debug( "SimuSensor.receiveSimuStunMessage( ): Sensor " + uri + 
            " received a SimuStunMessage." );
        
        peer.getSimuMeasurementData().incrementCoapKeepaliveBytesReceived( sizes.getLength() );
    }
    
    /**
     * Picks a random ICE delay from the samples.
     */
    private int nextIceDelay() {
        int ret = 0;
        // RANDOM is shared by all sensors, so access to it is synchronized.
        synchronized( RANDOM ) {
            ret = RANDOM.nextInt( ICE_DELAYS.length );
        }
        return ICE_DELAYS[ret];
    }
    
    public SimuPeer getPeer() {
        return peer;
    }
    
    /**
     * The purpose of the notification timer is to generate notifications to
     * a publisher's observers.
     */
    final void startNotificationTimer() {
        notificationTimer = new NotificationTimer( this );
        new MyTimer().schedule( notificationTimer, NOTIFICATION_DELAY );
        log.debug( "SimuSensor.startNotificationTimer( ): Started the " + 
            "notification timer" );
    }
    
    /**
     * Sends a keepalive message to the given sensor.
     */
    private void sendKeepalive( SimuSensor dest ) {
        
        // Only the size of a keepalive matters.
        SimuStunMessage sizes = new SimuStunMessage();
        
        // The delay depends only on the default SimuStunMessage length.
        int delay = SimuSensor.computeDelay( sizes.getLength(), 3 );
        SimuConnHandler sch = SimuConnHandler.getInstance();
        sch.addSimuStunMessageToQueue( dest, this, sizes, delay );
        peer.getSimuMeasurementData().incrementCoapKeepaliveBytesSent( sizes.getLength() );
    }
    
    /**
     * Sends keepalives to the observed sensor and to all observers.
     */
    final void sendKeepalives() {
           
        // Keepalives go both upstream to the observed sensor and downstream to every observer.
        if( observedSensor != null)
            sendKeepalive( observedSensor );
        
        Enumeration enu = observers.elements();
        while( enu.hasMoreElements() ) {
            ObserverEntry entry = (ObserverEntry) enu.nextElement();
            sendKeepalive( entry.getObserver() );
        }
    }
    
    public void startKeepalives() {
        keepaliveTimer = new KeepaliveTimer( this );
        new MyTimer().schedule( keepaliveTimer, keepaliveInterval );
        log.debug( "SimuSensor.startKeepalives( ): Sensor " + uri +
            " started the keepalive timer." );
    }
    
    /**
     * Handles an incoming CoAP message. A response registers this sensor as
     * an observer of the sender if needed; a request is answered with a response.
     * @param cm the incoming CoAP message
     * @param sender the sensor that sent the message.
     */
    public void receiveCoapMessage( CoapMessage cm, SimuSensor sender ) {
    
        if( sender == null ) {
            throw new IllegalArgumentException( "SimuSensor.receiveCoapMessage( ): " +
                "Argument 'sender' is NULL!" );
        }
        
        // Statistics for bytes
        peer.getSimuMeasurementData().incrementCoapBytesReceived( cm.getLength() ); 
        if( cm.isResponse() ) {
            
            // Slots 4 and 5 are marked only on the first response, which is when getDuration(4) is
            // -1.
            if( delays.getDelay( 4 ) == -1 ) {
                delays.setDelay( 4 );
                delays.setDelay( 5 );
            }
            
            // A measurement has been received.
            String cs = new String( cm.getPayload() );
            log.debug( "SimuSensor.receiveCoapMessage( ): A CoAP response " +
                "was received with payload " + cs );
            
            String observerUri = uri;
            // A response from the observed sensor registers this sensor as its observer if needed.
            if( sender.observers.get( observerUri ) == null )
                sender.observers.put( observerUri, new ObserverEntry( sender, this, cm.getMessageId() ) );
        }
        else {
            // Received a CoAP request - so send a response.
            log.debug( "SimuSensor.receiveCoapMessage( ): Sensor " + uri +
                    "received a CoAP request. Sending a " + "response to sensor " + 
                    sender.getUri() );
            sendCoapResponse( sender, cm.getMessageId() );
        }
    }
    
    private CoapMessage buildResponse( short messageId ) {
        
        // This header marks the message as a response, with a fixed temperature payload.
        CoapMessage c = new CoapMessage( (byte) 2, 
            (byte) 64, messageId );
        c.setPayload( "22.3 C".getBytes() );
        return c;
    }
    
    /**
     * Sends a CoAP response with the given message ID to dest.
     */
    void sendCoapResponse( SimuSensor dest, short messageId ) {
        if( dest == null ) {
            throw new IllegalArgumentException( "SimuSensor.sendCoapResponse( )" +
                ": Argument 'dest' is NULL!"  );
        }
        
        CoapMessage cm = buildResponse( messageId );
        try {
            sendCoapMessage( cm, dest );
        }
        catch(Exception e) {
            log.error( "SimuSensor.sendCoapResponse( ): An Exception " +
                "was caught: " + e.toString() );
            e.printStackTrace();
        }
    }
    
    /**
     * Received a publish response. Saves the delay and posts the result to
     * SrvDscStats.
     */
    public void publishDone( String publisherHost, int type, int m_responseCode ) {
        
        delays.setDelay( 0 );
        log.debug( "SimuSensor.publishDone( ): The sensor " + uri + 
            " registered successfully with the overlay. ID: " + publisherHost + 
            ", " +  "Publish delay: " + delays.getDelay( 0 ) );
        
        SrvDscStats r = SrvDscStats.getInstance();
        r.incrementCounter( 48 );
        
        // A type of 0 means success
        if( type == 0 ) {
            r.incrementCounter( 55 );
        }
        else {
            r.incrementCounter( 56 );
            switch( m_responseCode ) {
                case 418: 
                    r.incrementCounter( 57 );
                    break;
                case 496: 
                    r.incrementCounter( 58 );
                    break;
                case 410: 
                    r.incrementCounter( 59 );
                    break;
                default: 
                    break;
            }
        }
    }
    
    public SimuSensor getObservedSensor() {
        return observedSensor;
    }
    
    public SimuSensorDelays getDelays() {
        return delays;
    }

    public PeerID getNodeId() {
        return overlayId;
    }
    
    public Hashtable getObservers() {
        return observers;
    }
}
