package com.ericsson.jiam;

import com.ericsson.p2psip.io.SimuConnHandler;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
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

import com.ericsson.coap.CoapMessage;

/**
 * This class contains the functionality of one sensor that is connected to a
 * simulated peer.
 */
public class SimuSensor {

    /** A boolean that tells whether sensors are used at all 
     *  - in case you want to test overlay performance without the overhead of
     *  the publish/lookup operation and the sensors' CoAP operation.
     */
    public static final boolean USE_SENSORS 
                                        = true;
    
    /** The number of sensors to create for each Gandalf */
    public static final int NUMBER_OF_SENSORS 
                                        = 10;
    
    /** This Boolean controls if the sensors are going to use CoAP observations
     *  or not. 
     */
    public static final boolean USE_COAP_OBSERVATIONS
                                        = true;
    
    /**
     * The interval (in msec.) in which each sensor is going to send CoAP
     * notifications to its observers.
     */
    private static final int NOTIFICATION_INTERVAL 
                                        = 600000; 

    /** The SimuPeer object to which the sensor is connected */
    private SimuPeer peer;
    /** The entire CoAP URI of this sensor */
    private String coapUri;
    /** The first part of the sensor's CoAP URI */
    private String uriHost;
    /** The port in the sensor's URI */
    private static final int URI_PORT   = 12345;
    /** The string in the sensor's URI that identifies the resource */
    private static final String URI_PATH 
                                        = "temperature";
    /** The sensor's resource ID */
    private byte[]  resourceID;
    
    /** The timer for the ICE procedure */
    private MyTimerTask iceTimer;
    
    /** The timer for sending CoAP notifications */
    private MyTimerTask sendNotificationTimer;
    /** The timer for sending CoAP keepalives to the observer */
    private MyTimerTask keepaliveTimer;
    /** The logger for the class */
    private P2pSipLogger logger;
    /** The ID of the sensor */
    private int sensorID;
    /** A node ID for this sensor (the one in use is myNodeID) */
    private PeerID nodeID;
    
    
    /** The SimuSensor this Sensor is observing */
    private SimuSensor observedSensor;
    /** A Hashtable containing all SimuSensors that are observing us. Value:
     *  Observer with all necessary information about this observer */
    private Hashtable observers;
    /** the ID of the domain we are sitting in */
    private int domainID;
    /** The interval in which keepalives have to be sent */
    private int keepaliveInterval;

    /** A SimuSensorDelays object that is used to measure the delays during the
     * whole procedure that the sensor is going through.
     */
    private SimuSensorDelays delays;
    
    /** The SimSensor's NodeID.
     *  It is the ID of the peer the sensor is attached to minus the sensor's ID.
     */
    private PeerID myNodeID;
    
    
    /** All possible delay values for ICE. When a sensor needs an ICE delay, a
     *  random element from this array is taken.
     */
    private static final int[] ICE_DELAYS
                                        = {3091, 2733, 2654, 3157, 3243, 2773,
                                           3332, 3170, 4072, 2715, 3225, 3467,
                                           3250, 3361, 3156, 3347, 3149, 3471, 
                                           3698, 3316, 2757, 2785, 3165, 2647,
                                           3282, 3161, 3292, 2731, 2785, 3745,
                                           3163, 3169, 3649, 3145, 3226, 3163, 
                                           3211, 3196, 3154, 3231, 4172, 2695,
                                           3283, 3220, 3362, 4146, 3739, 2722,
                                           3323, 3546, 2933, 4193, 3216, 2936,
                                           3230, 3148, 3215, 3150, 3143, 3142,
                                           3271, 3213, 3161, 2630, 2752, 3255,
                                           3150, 3155, 2844, 3178, 3547, 3690,
                                           3173, 3547, 3379, 3147, 3659, 3332,
                                           4168, 3764, 3300, 2610, 3805, 2563,
                                           3318, 3240, 3718, 3237, 2936, 3178,
                                           3399, 3760, 2640, 3470, 3660, 3463,
                                           3163, 3476, 3147, 3873, 4404, 3469,
                                           3323, 3078, 3303, 3442, 3693, 3237,
                                           3215, 2609, 2837, 2621, 2669, 3149,
                                           2692, 2751, 3208, 3233, 3372, 2677,
                                           2684, 2693, 3655, 3185, 3450, 3308, 
                                           3171, 3233, 2771, 3172, 3321, 3170,
                                           2690, 3770, 3233, 4278, 2895, 2805,
                                           3227, 2679, 3268, 2760, 3186, 3229,
                                           2781, 3300, 3281, 3212, 3242, 3208,
                                           3162, 3169, 2757, 2678, 2783, 2857,
                                           2838, 2724, 2883, 3372, 3163, 2642
                                          };
    
    /**
     * The fixed seed makes the sequence of ICE delays repeat from run to run; because the Random
     * is static, the sequence is shared by every sensor, so the delay one sensor gets depends on
     * how many were drawn before it.
     */
    private static final Random iceRand = new Random(24520601);
    
    /**
     * Constructor
     */
    public SimuSensor( SimuPeer peer, int id, int domainID ){
        this.sensorID = id;        
        this.domainID = domainID;
        this.logger = P2pSipLogger.getInstance( "SimuSensor" );
        this.keepaliveInterval = peer.getConfigData().
            getIntProperty( "keepaliveInterval" );
        this.observers = new Hashtable();
        this.delays = new SimuSensorDelays();
        
        this.peer = peer;
        
        // The host name is built only from the sensor ID and the domain ID, so two sensors with
        // the same pair get the same URI and therefore the same resource ID.
        uriHost = "sensor" + id + ".domain" + domainID + ".com";
        
        coapUri = "coap://" + uriHost;
        
        // The buffer is 20 bytes because the SHA-1 digest written into it below is 20 bytes long.
        resourceID = new byte[ 20 ];
        
        logger.debug( "SimuSensor.<init>( ): Calculating Resource-ID from the "
                    + "string " + coapUri );
        
        // The bytes hashed are those of coapUri in the platform's default charset, so the resource
        // ID depends only on the URI string.
        byte[] temp = coapUri.getBytes();
        
        /* Calculate and set this Sensor node's nodeID (see the documentation
         * for the variable myNodeID 
         */
        PeerID superPeer = peer.getPeerID();
        // The sensor ID is widened to a 20-byte value so it can be subtracted from the 20-byte
        // peer ID; for example, sensor 3 on a peer gets that peer's ID minus 3, so every sensor on
        // one peer gets its own node ID.
        ByteArray sub = new ByteArray( id, 20 );
        ByteArray tempID = MathUtils.subtract( superPeer.getId(), sub );
        myNodeID = new PeerID( tempID);
        
        // get the SHA-1 digest
        SecureHashAlgorithm.computeMessageDigest( temp, temp.length, resourceID );
    }
    
    /** This function registers this sensor with the overlay.
     */
    public void register( ){
        
        byte[] value = this.myNodeID.getBytes( );
        byte[] value2 = this.peer.getPeerID( ).getBytes( );
        
        /* Concatenate the 2 IDs. First the nodeID is inserted, then the 
         * peer's ID.
         */
        int shaLength = 20;   /* SHA-1 length */
        // The stored value is 40 bytes: the sensor's node ID in bytes 0 to 19, then its peer's ID
        // in bytes 20 to 39. lookupResultReceived splits the data back at offset 20, so both sides
        // must keep this layout.
        byte[] combined = new byte[ 2 * shaLength ];

        for ( int i = 0; i < shaLength; i++ ){
            combined[ i ] = value[ i ];
        }
        for ( int i = 0; i < shaLength; i++ ){
            combined[ i + shaLength ] = value2[ i ];
        }
        
        // The timestamp is taken before the store so that publishDone can measure the publish
        // delay from it with setDelay(0).
        delays.setTimestampToCurrentTime();   
        
        try{ 
            
            // The resource ID is the key and the concatenated IDs are the value; the URI goes
            // along with the request.
            peer.store( resourceID, combined, -1, 3,
                coapUri );
            
            // Counter 47 is raised only when store returns without throwing.
            SrvDscStats.getInstance().incrementCounter( 47 );
        } 
        catch (Exception e){ 
            logger.error( "SimuSensor.register( ): An Exception was caught: " +
                          e.toString() );
            e.printStackTrace( );
        }
    }
    
    
    /** Attempts to start observing the CoAP resource of the sensor in mp and
     *  starts the notification timer. This function is used to start the
     *  sensors' operation.
     *  
     * @param mp The MyPair object that contains a reference to the Sensor 
     *           we're going to observe.
     */
    public void start( MyPair mp ){
        
        logger.debug( "SimuSensor.start( ): Starting sensor " + 
                     coapUri );
        
        try{                
            // A failure to start observing is logged and does not stop the notification timer
            // below, so a sensor can still notify its observers without observing anything itself.
            observeCoapResource( mp );
        } 
        catch ( Exception e ){
            logger.error( "SimuSensor.start( ): An Exception was caught: " +
                          e.toString() );
            e.printStackTrace( );
        }
        
        startNotificationTimer( );
    } 
    
    
    /**
     * 
     * @return The byte array containing the resource ID.
     */
    public byte[] getResourceID(){
        return this.resourceID;
    }
    
    
    /**
     * Returns the delay for a packet of the given size and protocol.
     * @param packetSize
     * @return
     */
    public static int getDelay(int packetSize, int proto ){
        return MobileDelayGen.getInstance( proto ).getDelay(packetSize);
    }
    
    /** This function attempts to start observing the CoAP resource that is
     * given to this object.
     * If a sensor is already observing another sensor, an exception is thrown.
     */
    private void observeCoapResource( MyPair mp ){
        
        // A sensor observes at most one other sensor; observedSensor is set back to null only when
        // a lookup fails.
        if( observedSensor != null )         
            throw new RuntimeException( "SimuSensor.observeCoapResource( ): "
                    + "Sensor " + coapUri + " is already observing a "
                    + "resource!" );
                                   
        if( mp.getSecond( ) == null ){
            throw new IllegalArgumentException( "SimuSensor."
                + "observeCoapResource( ): Argument mp.getSecond() is NULL!" );
        }
        else
        {
            // observedSensor is set before the lookup is sent, so a second start call throws even
            // while the first lookup is still pending.
            observedSensor = (SimuSensor)mp.getSecond( );
            
            byte[] key = observedSensor.getResourceID( );
            
            logger.debug( "SimuSensor.observeCoapResource( ): Sensor " 
                        + coapUri + " is " + "starting to observe sensor " +
                        observedSensor.coapUri );
                    
            //start creating measurement data
            //and tell that we start the lookup procedure
            this.delays.setTimestampToCurrentTime();
            //also tell that we start a new attempt to join the overlay
            this.delays.setInitialTimestampToCurrentTime();
            // The key looked up is the SHA-1 resource ID of the observed sensor, the same key that
            // sensor stored under in register.
            peer.lookup( key, 3, coapUri );
        }
    }
    
    
    
    /** Callback function that is called from peer simulation when a lookup
     * result is received.
     * 
     * If the lookup was successful, the sensor sends a ping to the 
     * sensor peer whose ID is returned in result data.
     * 
     * If not successful, the observed sensor is reset.
     * 
     * @param result
     */
    public void lookupResultReceived( LookupResult result ){
        
        // note down when the lookup is done
        this.delays.setDelay( 1 );        
        
        logger.debug( "SimuSensor.lookupResultReceived( ): Sensor " + coapUri +
                " received a lookup result. Next step: Attach. Lookup delay: " + 
        this.delays.getDelay( 1 ) );
        
        if( !result.isSuccessful() ){
            logger.warning( "SimuSensor.lookupResultReceived( ): Sensor " +
                coapUri + ": lookup failed! Result: " + result.toString() );
            
            // Clearing the observed sensor lets a later start call try again without hitting the
            // "already observing" check.
            observedSensor = null;
            SrvDscStats.getInstance().incrementCounter( 49 );
            //find out the reason for the failing lookup
            int status = result.getStatus();
            // Counters 53 and 54 break failures down by two specific status codes; any other
            // status raises only counter 49.
            if(status == 8){
                SrvDscStats.getInstance().incrementCounter( 53 );
            }
            if(status == 21){
                SrvDscStats.getInstance().incrementCounter( 54 );
            }
            
            return;
        }
        else
            SrvDscStats.getInstance().incrementCounter( 50 );
        
        // The data must hold at least 40 bytes, laid out as in register; shorter data makes the
        // copies below throw.
        byte[] data = result.getData();
        byte[] keySensor = new byte[ 20 ];
        byte[] keySensorsPeer = new byte[ 20 ];
        
        //First, copy the data from sensor X to the first byte array
        System.arraycopy( data, 0, keySensor, 0, 20 );
        //Then, copy the data from the Sensors peer to the second byte array
        System.arraycopy( data, 20, keySensorsPeer, 0, 20 );       
        
        //Now send a PING to the sensor's peer
        delays.setTimestampToCurrentTime(); 
        
        try{
            peer.ping( keySensorsPeer, coapUri );
            // Counter 51 is raised only when ping returns without throwing.
            SrvDscStats.getInstance().incrementCounter( 51 );
        }
        catch( Exception e )
        {
            logger.error( "SimuSensor.lookupResultReceived( ): An Exception " + 
                    "was caught: " + e.toString() );
            e.printStackTrace();
            
        }
    }
    
    
    /** Sending tunneled CoAP data; unavailable since the CoAP types are
     *  missing.
     * 
     * @param sensorID         The sensor ID that should be sent along with the
     *                         CoAP message
     * @param sensorsPeersID   The peer ID of the sensor's peer
     * @param sendCoapReq      If true, a REQUEST message will be sent, else a
     *                         RESPONSE
     * @param messageID        The ID of the message.
     */
    private void sendTunneledCoapData( byte[] sensorID, 
                                       byte[] sensorsPeersID,
                                       boolean sendCoapReq,
                                       short messageID ){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapMessage() from the type SimuSensor refers to the missing type CoapMessage\n\tThe method createCoapResponse(short) from the type SimuSensor refers to the missing type CoapMessage\n" );
    }
    
    
    /** Callback function that is called from peer simulation when a tunneled
     *  response is received.
     * @param result If 0, the message has been sent successfully, else it has
     *               not been sent.
     * @param respCode The response code of the CoAP response
     */
    public void tunnelResponseReceived( int result, byte[] data, int respCode ){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n" );
        
    } /* END of: public void tunnelResponseReceived( int result, byte[] data, 
         int respCode ){ */
    
    
    /** Callback function that is called when a CoAP message is received from
     *  another sensor that we're an observer of.
     * 
     * @param message
     * @param sender 
     */
    public byte[] receiveTunneledMessage( CoapMessage message, SimuSensor sender ){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n" );

    } /* END of: public byte[] receiveTunneledMessage( X ){ */
    
    
    public void attachDone(){
        // note down when the attach is done
        this.delays.setDelay( 2 );
        
        logger.debug( "SimuSensor.attachDone( ): Sensor " +
                coapUri + " received an Attach response. Starting ICE." );       
        
        // The timestamp is reset here so that the next delay covers the ICE phase started below.
        delays.setTimestampToCurrentTime(); 
        
        SrvDscStats.getInstance().incrementCounter( 52 );
        
        /* Finally, we have successfully attached and can start the ICE timers.
         */
        startIceTimer();
    }
    
    /** Accessor for varibale uriHost */
    public String getUriHost(){
        return this.uriHost;
    }
    
    
    public void iceDone(){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapMessage() from the type SimuSensor refers to the missing type CoapMessage\n" );
        
    } /* END of: public void iceDone( ){ */
    
   
    /** This function returns a CoAP message.
     */
    private CoapMessage createCoapMessage( ){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tMessageType cannot be resolved to a variable\n\tMethodCode cannot be resolved to a variable\n\tUriHost cannot be resolved to a type\n\tUriHost cannot be resolved to a type\n\tUriPort cannot be resolved to a type\n\tUriPort cannot be resolved to a type\n\tUriPath cannot be resolved to a type\n\tUriPath cannot be resolved to a type\n" );
    } /* END of: private CoapMessage createCoapMessage(  ){ */
    
    
    /** This function hands over a CoAP message directly to another sensor.
     * 
     * @param message
     * @param dest
     */
    void sendCoapMessage( CoapMessage message, SimuSensor dest ){
        
        throw new Error( "Unresolved compilation problem: \n\tCoapMessage cannot be resolved to a type\n" );
    } /* END of: void sendCoapMessage( X ){ */
    
    
    /** This method returns the sensor's CoAP URI.
     * 
     * @return
     */
    public String getCoapUri( ){
        return this.coapUri;
    }
    
    
    /** This method returns a random int from the ICE_DELAYS array
     * 
     * @return
     */
    private int getRandomIceDelay( ){
        
        // The index comes from the shared static Random, so it is drawn inside the lock because
        // several sensors can ask for a delay at the same time.
        int random = 0;
        
        // Choose a random value from ICE_DELAYS; access to the shared Random
        // is synchronized.
        synchronized ( iceRand ){
            random = iceRand.nextInt( ICE_DELAYS.length );

        }
        
        // The result is always one of the values in ICE_DELAYS, so every ICE delay lies within the
        // range of that table.
        return ICE_DELAYS[ random ];
    }     
    
    
    /** This method sends a keepalive to the given sensor.
     *
     * @param dest The sensor to send the keepalive to. 
     */
    private void sendKeepalive( SimuSensor dest ){
        
        //a CoAP keepalive is simulated as a STUN keepalive
        SimuStunMessage ssm = new SimuStunMessage();
        // The delay is computed for the message's length with protocol 3, using the same delay
        // model as other sensor traffic.
        int delay = getDelay(ssm.getLength( ), 3 );
        SimuConnHandler.getInstance()
            .addSimuStunMessageToQueue(dest, this, ssm, delay );
        
        // Bytes are counted as sent when the message is queued, before it is delivered.
        peer.getSimuMeasurementData()
            .incrementCoapKeepaliveBytesSent(ssm.getLength( ) );
    }
    
    
    /** The callback function handling keepaliveTimer.
     */
    private void sendKeepalives( ){
        
        // The observed sensor and every observer each get one keepalive per interval; if a sensor
        // is both, it gets two.
        if( observedSensor != null )
            sendKeepalive( observedSensor );
        
        Enumeration e = observers.elements( );
        
        while( e.hasMoreElements( ) ){
            Observer obs = (Observer) e.nextElement();
            
            sendKeepalive( obs.getObserver( ) );
        }
        
        
    }
    
    
    /** This method starts the timer which regularly sends keepalives to the
     *  observed sensor and the observers.
     */
    public void startKeepalives( ){
        
        // Each run schedules a new task by calling this method again, so a call to startKeepalives
        // begins a chain that never ends, and calling it twice runs two chains side by side.
        keepaliveTimer = new MyTimerTask( ){
            
            public void run( ){
                
                logger.debug( "SimuSensor.startKeepalives( ): Sensor " +
                        coapUri + " is sending keepalives." );
                
                try{
                    sendKeepalives( );}
                catch( Exception e )
                {
                    logger.error( "SimuSensor.startKeepalives( ): An Exception "
                        + "was caught: " + e.toString() );
                    e.printStackTrace( );
                }
                
                // Start a new timer
                startKeepalives( );
            }
        };
        
        /** Schedule the timer to fire after keepaliveInterval msec.
         */
        new MyTimer().schedule( keepaliveTimer, keepaliveInterval );
              
        logger.debug( "SimuSensor.startKeepalives( ): Sensor " + coapUri +
                      " started the keepalive timer." );
        
    } /* END of: public void startKeepalives(){ */
    
    
    /** This method starts the ICE timer from which we get the "handshake
     *  delay" for the connection setup.
     * 
     * The delay is timed only, and the actual packet does not need to be
     * sent/received.
     */
    public void startIceTimer( ){
        
        /* Use the timer module's MyTimerTask.
         */
        iceTimer = new MyTimerTask( ){
            
            public void run( ){
                iceDone( );
            }
        };
        
        // The delay is drawn once per attach, so each attach gets its own ICE delay.
        int delay = getRandomIceDelay( ); 
        /** Schedule the timer to fire after a random ICE delay.
         */
        new MyTimer().schedule( iceTimer, delay );
              
        logger.debug( "SimuSensor.startIceTimer( ): Sensor " + coapUri +
                      " started the ICE timer. ICE delay: " + 
                      delay );
        
    } /* END of: public void startIceTimer(){ */
    
    
    /** This method is called when the sensor receives a keepalive from another
     * sensor.
     * @param message
     * @param sensor 
     */
    public void receiveSimuStunMessage( SimuStunMessage message, 
                                  SimuSensor sensor ){
        
        logger.debug( "SimuSensor.receiveSimuStunMessage( ): Sensor " + coapUri +
                " received a SimuStunMessage." );
        
        // The cast assumes that the peer's measurement data is a SimuMeasurementData.
        SimuMeasurementData smd = ( SimuMeasurementData )
            peer.getMeasurementData();
        
        smd.incrementCoapKeepaliveBytesReceived( message.getLength( ) );
        
    } /* END of: public void receiveSimuStunMessage( X ){ */
    
    
    
    /** This method returns the SimuPeer object to which the sensor is
     * connected.
     * 
     * @return
     */
    public SimuPeer getPeer(){
        return peer;
    }
    
    
    /** This method starts the timer that is used for sending notifications
     *  to all observers of this sensor.
     */
    private void startNotificationTimer( ){
        
        // Like the keepalive timer, this task schedules its successor, so notifications repeat
        // every NOTIFICATION_INTERVAL msec (600000, that is 10 minutes) for as long as the program
        // runs.
        sendNotificationTimer = new MyTimerTask( ){
            
            public void run( ){

                logger.debug( "SimuSensor.startNotificationTimer( ): The "
                        + "timer fired! Observers: " + observers.size( ) );

                try{
                // The loop is inside the try, so one failing send skips the remaining observers
                // for this round, but the timer is still started again below.
                Enumeration e = observers.elements();
                
                while( e.hasMoreElements() ){
                    
                    Observer o = (Observer)e.nextElement();
                    logger.debug( "SimuSensor.startNotificationTimer( ):"
                            + " Sending notification to " + 
                            o.getObserver().getUriHost() );
                    
                    // Each observer is answered with the message ID stored for it, so the
                    // notification matches that observer's request.
                    sendCoapResponse( o.getObserver(), o.getMessageID( ) );
                }
                }                    
                catch( Exception e )
                {
                    logger.error( "SimuSensor.startNotificationTimer( ): An "
                        + "Exception was caught: " + e.toString() );
                    e.printStackTrace( );
                }
                
                // Spawn a new timer that will fire in NOTIFICATION_INTERVAL msec.
                startNotificationTimer( );
                
            } /* END of: public void run( ){ */
            
        }; /* END of: sendNotificationTimer = new MyTimerTask( ){ */
        
        /** Schedule the timer to fire after NOTIFICATION_INTERVAL msec.
         */
        new MyTimer().schedule( sendNotificationTimer, 
                NOTIFICATION_INTERVAL );
              
        logger.debug( "SimuSensor.startNotificationTimer( ): "
                + "Started the notification timer" );
        
    } /* END of: private void startNotificationTimer( ){ */
    
    
    /** This method is called when the sensor receives a CoAP message from another
     * sensor.
     * @param message
     * @param sender 
     */
    public void receiveCoapMessage( CoapMessage message, 
                                  SimuSensor sender ){

        throw new Error( "Unresolved compilation problem: \n\tCoapMessage cannot be resolved to a type\n" );
    } /* END of: public void receiveCoapMessage( X ){ */
    
    
    /**
     * Holds one observer of this sensor together with the message ID this sensor must reuse when
     * it notifies that observer.
     */
    class Observer{
        
        /** Reference to the SimuSensor that will be observing *us* */
        private SimuSensor ss;
        /** The messageID we need to use when sending our CoAP messages */
        private short messageID;
        
        /** The constructor of this class.
         * @param s Reference to the SimuSensor that will be observing *us*
         * @param mID  The messageID we need to use for the CoAP message 
         */
        public Observer( SimuSensor s, short mID ){
            ss = s;
            messageID = mID;
        }
        
        public SimuSensor getObserver(){
            return ss;
        }
        public short getMessageID(){
            return messageID;
        }
    }
    
    /** This creates a CoAP response (ACK) that is sent to another sensor.
     * 
     * @param messageId Same messageID as the request has
     * @return
     */
    private CoapMessage createCoapResponse( short messageId ){
        
        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tMessageType cannot be resolved to a variable\n\tResponseCode cannot be resolved to a variable\n" );
    }
    
    
    /** This method sends a CoAP response to an observer of the given value.
     * 
     * @param dest The observer we want to send the notification to
     * @param messageId The messageID to set on the CoAP message.
     */
    private void sendCoapResponse( SimuSensor dest, short messageId ){

        throw new Error( "Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapResponse(short) from the type SimuSensor refers to the missing type CoapMessage\n" );
    } /* END of: private void sendCoapResponse( SimuSensor dest, short messageId ){ */
    
    /**
     * The callback function for a publish operation
     * @param id
     */
    public void publishDone(String id, int result, int responseCode){
        //remember to calculate and remember the delay
        this.delays.setDelay( 0 );
        // The log line says the registration succeeded even when result is not 0.
        logger.debug( "SimuSensor.publishDone( ): The sensor " + coapUri +
                " registered successfully with the overlay. ID: " + id +
                ", Publish delay: " + 
        this.delays.getDelay( 0 ) );
        final SrvDscStats srvDscStats = SrvDscStats.getInstance();
        
        //increment statistics counter for successful/not successful publish
        srvDscStats.incrementCounter( 48 );
        if( result == 0 ){
            srvDscStats.incrementCounter( 55 );
        }
        else{
            srvDscStats.incrementCounter( 56 );
            // Only response codes 410, 418 and 496 get their own counters; any other failing code
            // raises only counter 56.
            switch( responseCode ){
            
                case 410:
                    srvDscStats.incrementCounter( 59 );
                    break;
                case 418:
                    srvDscStats.incrementCounter( 57 );
                    break;
                case 496:
                    srvDscStats.incrementCounter( 58 );
                    break;
                default:
            }                    
        }        
    }            
    
    public SimuSensor getObserved(){
        return this.observedSensor;
    }

    public SimuSensorDelays getDelays() {
        return delays;
    }
    
    public PeerID getNodeID( ){
        return this.myNodeID;
    }
    
    /**
     * The table itself is returned, not a copy, so changes a caller makes to it are seen by the
     * notification and keepalive timers.
     */
    public Hashtable getObservers( ){
        return this.observers;
    }
    
}
