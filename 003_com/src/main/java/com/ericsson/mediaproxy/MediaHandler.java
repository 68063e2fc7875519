package com.ericsson.mediaproxy;

import com.ericsson.jiam.sdp.Media;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sdp.UnknownLine;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.io.DatagramSocketIO;
import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MediaProxy stores a MediaHandler instance which manages all the RTP
 * connections for one SIP dialog (a call). 
 */
public class MediaHandler {

    /**
     * Runs the ICE connectivity checks on its own thread so the SIP caller is not blocked, then
     * reports the outcome through the callback receiver exactly once.
     */
    public class RTPConnCheckWorker extends Thread {
        private P2pSipLogger logger;
        private Vector remoteCandidates;
        private RtpIceConnection conn;
        private IRtpCallbackReceiver ircr;
        private SipResponse response;
        private String callID;
        private String mediaType;
    
        public RTPConnCheckWorker(String callID, Vector remoteCandidates,
                                  RtpIceConnection conn, IRtpCallbackReceiver ircr,
                                  SipResponse response,
                                  String mediaType) {
            // A null or empty candidate list is rejected here, so run() can always hand a
            // non-empty list to the checks.
            if (remoteCandidates == null) {
                throw new IllegalArgumentException("MediaHandler.RTPConnCheckWorker.<init>: remoteCandidates is null!");
            } else if (remoteCandidates.isEmpty()) {
                throw new IllegalArgumentException("MediaHandler.RTPConnCheckWorker.<init>: remoteCandidates is empty!");
            }
            this.remoteCandidates = remoteCandidates;
            this.logger = P2pSipLogger.getInstance("RTPCCWorker");
            this.conn = conn;
            this.ircr = ircr;
            this.response = response;
            this.callID = callID;
            this.mediaType = mediaType;
        }
    
        public void run() {
            logger.info("MediaHandler.RTPConnCheckWorker.run( ): Starting ICE connectivity checks.");
            P2ppIceIO iceIO = conn.getIceIO();
            IceCandidatePair selectedPair = null;
            // Any exception from the checks is reported as FAILURE with no selected pair, and the
            // worker ends without starting the receiver or the send timer.
            try {
                selectedPair = iceIO.startConnectivityChecks(remoteCandidates);
            }
            catch (Exception e) {
                logger.error("MediaHandler.RTPConnCheckWorker.run(): An exception was caught: " + e.toString());
                e.printStackTrace();
                ircr.receiveCallback(IRtpCallbackReceiver.FAILURE, this.response, null);
                return;
            }
    
            // A pair with no remote candidate gives no address to send to, so it is treated the
            // same as no pair at all.
            if ((selectedPair != null) &&
                (selectedPair.getRemote() != null))
            {
                logger.info("MediaHandler.RTPConnCheckWorker.run( ): The selected candidate pair: " +
                                     selectedPair.toString());
                logger.debug("MediaHandler.RTPConnCheckWorker.run( ): Starting the receiver thread.");
                // The receiver is started before the SUCCESS callback so that packets arriving
                // right after the ACK are not missed.
                this.conn.startReceiver();
                ircr.receiveCallback(IRtpCallbackReceiver.SUCCESS, this.response, selectedPair);
                // The timer field is shared with closeAll() and the timer task, so it is replaced
                // only under the lock.
                synchronized(lock) {
                    startSendMediaTimer();
                }
                logger.exit("MediaHandler.RTPConnCheckWorker.run( )");
            }
            else {
                logger.error("MediaHandler.RTPConnCheckWoerker.run(): The selected pair or the remote candidate is null");
                ircr.receiveCallback(IRtpCallbackReceiver.FAILURE, this.response, null);
                return;
            }
        }
    }

    // The transport protocol
    private static final String PROTO = "RTP/AVP";

    // The type of media
    private static final String MEDIA_TYPE = "audio";

    // The interval in ms at which the 'media' is sent.
    private static final int SEND_MEDIA_INTERVAL = 20 ;

    // The size of the un-encoded RTP packet
    private static final int RTP_PACKET_SIZE = 32;

    // A table with all the Media Streams
    private Hashtable mediaStreams = new Hashtable();

    // The SDP handler used by the media handler
    private SDPHandler sdpHandler = new SDPHandler();

    // The logger
    private P2pSipLogger logger = P2pSipLogger.getInstance("MediaHandler");

    /**
     * Holds the most recently scheduled send task; each firing replaces it, so closeAll() cancels
     * only the pending one.
     */
    private MyTimerTask sendMediaTimer;

    /**
     * Guards closed and sendMediaTimer between callers, the worker threads and the timer thread.
     */
    private Object lock = new Object();

    /**
     * Once true, the send timer stops rescheduling itself; the create and handle offer methods set
     * it back to false for the next call.
     */
    private boolean closed = false;

    public MediaHandler() {
        // Do nothing
    }
    
    /**
     * Non-ICE answer: stores the remote address for the stream created earlier under the same
     * Call-ID, then starts sending at once with no connectivity checks.
     */
    public void handleNonICESDPAnswer(String callID,
                                      P2PEngine engine,
                                      ConfigData cfgData,
                                      SessionDescription sdpAnswer,
                                      IRtpCallbackReceiver ircr,
                                      SipResponse response)
        throws MediaException
    {

        Vector mediaStreamVector = sdpAnswer.getMediaLevelDescriptions();
        // Exactly one media stream is accepted; zero streams is rejected with the same message.
        if (mediaStreamVector.size() != 1) {
            throw new MediaException("MediaHandler.handleNonICESDPAnswer( ): Too many media streams in SDP answer: " +
                                     mediaStreamVector.size());
        }

        // TODO: Only the session level c= line is used, not the media level
        // c= line.
        IPEndpoint sessionLevelIP =
            sdpAnswer.getSessionLevelDescription().getCLine().getConnectionAddr();
        
        for (int i=0;i < mediaStreamVector.size(); i++) {

            MediaDescription mediaLevelDesc =
                (MediaDescription)(sdpAnswer.getMediaLevelDescriptions()).elementAt(i);
            String mediaType = mediaLevelDesc.getMediaLine().getMediaType();

            // TODO: Check if the media type is allowed!
            logger.debug("MediaHandler.handleNonICESDPAnswer( ): processing stream " +
                                    (i+1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");

            // The stream must already exist under this Call-ID; if it does not, the next line
            // fails with a NullPointerException rather than a MediaException.
            MediaStream ms = (MediaStream)(mediaStreams.get(callID));
            IPEndpoint remoteIP = new IPEndpoint(sessionLevelIP.getIpAddress(),
                                                 mediaLevelDesc.getPort());

            // Set the received remote IP in the No Ice stream. Can be used later when sending UDP packets
            ms.setRemoteIPOfNonICEStream(remoteIP);
        }
            
        synchronized(lock) {
            startSendMediaTimer();
        }

    }
    
    /**
     * Called by the SIP Proxy when a SIP response containing an SDP answer is
     * received.
     * @param callID The Call-ID of the original INVITE request. It is used to
     *        retrieve the MediaStream, until the dialog is established.
     * @param engine The P2P engine, which stores all the required information,
     *        like NAT details or STUN and TURN servers.
     * @param cfgData The configuration data, which includes the require timer
     *        values.
     * @param sdpAnswer The answer to be processed.
     * @param ircr The receiver to be notified about the result of the
     *        connectivity checks.
     * @param response The original INVITE SipResponse object, which will be
     *        continued when the connectivity checks are successful. An ACK
     *        request will be sent.
     */
    public void handleSDPAnswer(String callID,
                                P2PEngine engine,
                                ConfigData cfgData,
                                SessionDescription sdpAnswer,
                                IRtpCallbackReceiver ircr,
                                SipResponse response)
        throws MediaException
    {
        // ICE answer: feeds the remote candidates to the stream created earlier and starts the
        // checks on a worker thread. The SUCCESS callback later carries this response so the ACK
        // can be sent.
        Vector mediaStreamVector = sdpAnswer.getMediaLevelDescriptions();
        if (mediaStreamVector.size() != 1) {
            throw new MediaException("MediaHandler.handleSDPAnswer( ): Too many media streams in SDP answer: " +
                                     mediaStreamVector.size());
        }

        for (int i=0;i < mediaStreamVector.size(); i++) {

            MediaDescription mediaLevelDesc =
                (MediaDescription)(sdpAnswer.getMediaLevelDescriptions()).elementAt(i);
            String mediaType = mediaLevelDesc.getMediaLine().getMediaType();

            // TODO: Check if the media type is allowed!
            logger.debug("MediaHandler.handleSDPAnswer( ): processing stream " +
                                    (i+1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");

            /* *** FIND THE RELEVANT ENTRY === */
            
            MediaStream ms = (MediaStream)mediaStreams.get(callID);
            if (ms == null) {
                throw new MediaException("MediaHandler.handleSDPAnswer( )" +
                                         "Could not find a stream for Call-ID: " +
                                         callID);
            }

            // Remove the candidates
            Vector remoteCands = mediaLevelDesc.removeICECandidates();
        
            // The candidates are taken out of the media description, so they do not stay in it
            // after this call.
            ms.setRemoteCandidates(MediaProxy.convertCandAttrVToIceCandV(remoteCands));
        
            RtpIceConnection conn = (RtpIceConnection)(ms.getConnection());
            // The method returns before the checks finish; the result arrives only through ircr.
            new RTPConnCheckWorker(callID, 
                                   ms.getRemoteCandidates(),
                                   conn,
                                   ircr,
                                   response,
                                   mediaType).start();
        }
    }

    /**
     * Handle an incoming SDP offer in a non-Ice scenario
     * 
     * @param String callID : SipCallID
     * @param P2PEngine engine: P2pEngine
     * @param ConfigData cfgData: ConfigData
     * @param SessionDescription sdpOffer : the Offer
     * @param SessionLevel answerSL : SessionLevel 
     * @param IRtpCallbackReceiver ircr: the callback receiver
     * @throws MediaException
     * @return the SessionDescription - the answer for MediaOffer
     */
    public SessionDescription handleNonICESDPOffer(String callID,
                                                   P2PEngine engine,
                                                   ConfigData cfgData,
                                                   SessionDescription sdpOffer,
                                                   SessionLevel answerSL,
                                                   IRtpCallbackReceiver ircr)
        throws MediaException
    {

        if (sdpOffer == null) {
            throw new IllegalArgumentException("MediaHandler.handleNonICESDPOffer( ): The argument sdpOffer is NULL!");
        }
        
        if (answerSL == null) {
            throw new IllegalArgumentException("MediaHandler.handleNonICESDPOffer( ): The argument answerSL is NULL!");
        }

        // Open the MediaHandler in case it was closed by a previous Call
        synchronized(lock) {
            // Reopens the handler so a timer started by this call keeps rescheduling after an
            // earlier closeAll().
            closed = false;
        }

        Vector mediaStreamVector = sdpOffer.getMediaLevelDescriptions();
        if (mediaStreamVector.size() != 1) {
            throw new MediaException("MediaHandler.handleNonICESDPOffer( ): Too many media streams in offer: " +
                                     mediaStreamVector.size());
        }

        Vector mediaDescs = new Vector();

        // The remote IP address is taken from the session level c= line
        IPEndpoint sessionLevelIP = sdpOffer.getSessionLevelDescription().getCLine().getConnectionAddr();

        for (int i=0;i < mediaStreamVector.size(); i++) {
            
            MediaDescription mediaLevelDesc =
                (MediaDescription)(sdpOffer.getMediaLevelDescriptions()).elementAt(i);
            String mediaType = mediaLevelDesc.getMediaLine().getMediaType();
            
            // TODO: Check if the media type is allowed!
            logger.debug("MediaHandler.handleNonICESDPOffer( ): processing stream " +
                                    (i+1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");
            
            // Same address rule as the answer side: the session level IP is joined with the
            // offer's media port.
            IPEndpoint remoteIP = new IPEndpoint(sessionLevelIP.getIpAddress(), mediaLevelDesc.getPort());

            MediaStream ms = new MediaStream(callID, cfgData, mediaType, remoteIP);

            RtpUdpConnection conn =
                (RtpUdpConnection)ms.getConnection();
            
            DatagramSocketIO io = (DatagramSocketIO)(conn.getSocketIO());
            

            // If the local port cannot be read, -1 stays in the m= line of the answer; the error
            // is only logged.
            int localPort = -1;
            try {
                localPort = io.getLocalPort();
            }
            catch (IOException e) {
                logger.error("MediaHandler.handleNonICESDPOffer( ): An IOException was caught: " +
                                      e.toString());
            }
            Vector fmts = new Vector();
            // The answer always offers payload format 3 only, whatever the offer listed.
            fmts.addElement(new Integer(3));
            MediaDescription answerML = new MediaDescription();
            Media mLine =
                new Media(MEDIA_TYPE, localPort, 1, PROTO, fmts);
            answerML.addLine(mLine);
            // TODO: Where should this be placed? At the session or at the
            // media level?
            answerML.addLine(new UnknownLine('a', "sendrecv"));
            
            // A second offer with the same Call-ID replaces the earlier stream in the table
            // without closing it.
            mediaStreams.put(callID, ms);
            mediaDescs.addElement(answerML);
        }

        IPEndpoint myIP = cfgData.getLocalIP();
        answerSL.setCLineAddress(myIP.getIpAddress());

        // Sending starts before the answer is even returned, because a non-ICE stream needs no
        // checks.
        synchronized(lock) {
            startSendMediaTimer();
        }

        return new SessionDescription(answerSL, mediaDescs);
        
    }

    /**
     * Called by the SIP Proxy when a SIP request containing an SDP offer is
     * received.
     * @param callID The Call-ID of the original INVITE request. It is used to
     *        retrieve the MediaStream, until the dialog is established.
     * @param engine The P2P engine, which stores all the required information,
     *        like NAT details or STUN and TURN servers.
     * @param cfgData The configuration data, which includes the require timer
     *        values.
     * @param isControlling Is the Granter the controlling or the controlled
     *        endpoint.
     * @param sdpOffer The offer from which the media information needs to be
     *        retrieved.
     * @param answerSL The Session Level description of the answer. It wil be
     *        filled with the information that is needed by the SIP message.
     * @param ircr The receiver to be notified about the result of the
     *        connectivity checks.
     * @return The SDP that will be added in the SIP answer.
     */
    public SessionDescription handleSDPOffer(String callID,
                                             P2PEngine engine,
                                             ConfigData cfgData,
                                             boolean isControlling,
                                             SessionDescription sdpOffer,
                                             SessionLevel answerSL,
                                             IRtpCallbackReceiver ircr)
        throws MediaException
    {
        if (sdpOffer == null) {
            throw new IllegalArgumentException("MediaHandler.handleSDPOffer( ): The argument sdpOffer is NULL!");
        }
        if (answerSL == null) {
            throw new IllegalArgumentException("MediaHandler.handleSDPOffer( ): The argument answerSL is NULL!");
        }

        // Open the MediaHandler in case it was closed by a previous Call
        synchronized(lock) {
            closed = false;
        }

        // A TURN server is required; without one, the method fails before any stream or socket is
        // created.
        IPEndpoint turnServer = engine.getTurnServer();

        if (turnServer == null) {
            throw new NullPointerException("MediaHandler.handleSDPOffer( ): A NULL TURN server was returned!");
        }

        Vector stunServers = engine.getStunServers();

        Vector mediaStreamVector = sdpOffer.getMediaLevelDescriptions();
        if (mediaStreamVector.size() != 1) {
            throw new MediaException("MediaHandler.handleSDPOffer( ): Too many media streams in offer: " +
                                     mediaStreamVector.size());
        }

        Vector mediaDescs = new Vector();
        for (int i=0;i < mediaStreamVector.size(); i++) {

            MediaDescription mediaLevelDesc =
                (MediaDescription)(sdpOffer.getMediaLevelDescriptions()).elementAt(i);
            String mediaType = mediaLevelDesc.getMediaLine().getMediaType();

            // TODO: Check if the media type is allowed!
            logger.debug("MediaHandler.handleSDPOffer( ): processing stream " +
                                    (i+1) + "/" + mediaStreamVector.size() + " (" + mediaType + ")");

            MediaStream ms =
                new MediaStream(callID, stunServers, turnServer, isControlling,
                                cfgData, mediaType);

            // Remove the candidates
            Vector remoteCands = mediaLevelDesc.removeICECandidates();

            ms.setRemoteCandidates(MediaProxy.convertCandAttrVToIceCandV(remoteCands));

            RtpIceConnection conn =
                (RtpIceConnection)ms.getConnection();
            
            P2ppIceIO io = (P2ppIceIO)(conn.getSocketIO());
            Vector fmts = new Vector();
            fmts.addElement(new Integer(3));
            MediaDescription answerML = new MediaDescription();
            Media mLine =
                new Media(MEDIA_TYPE, 0, 1, PROTO, fmts);
            answerML.addLine(mLine);
            // TODO: Where should this be placed? At the session or at the
            // media level?
            answerML.addLine(new UnknownLine('a', "sendrecv"));

            sdpHandler.addCandidates(io, answerML, answerSL, true);

            mediaStreams.put(callID, ms);
            // The null response tells the callback receiver that there is no 200 OK to ACK on the
            // answering side.
            new RTPConnCheckWorker(callID,
                                   ms.getRemoteCandidates(),
                                   conn,
                                   ircr,
                                   null,
                                   mediaType).start();
            mediaDescs.addElement(answerML);
        }

        return new SessionDescription(answerSL, mediaDescs);
    }


    /**
     * Create a Media Stream in a non-ICE scenario
     * 
     * @param callID: the SipCallId
     * @param engine: P2pEngine
     * @param cfgData: ConfigData
     * @param sessionLevelDesc: the SessionLevel
     * @return SessionDescription 
     */
    public SessionDescription createNonICEMediaStream(String callID,
                                                      P2PEngine engine,
                                                      ConfigData cfgData,
                                                      SessionLevel sessionLevelDesc) {
        // The exception text names createMediaStream, although this check is in the non-ICE
        // variant.
        if (sessionLevelDesc == null) {
            throw new IllegalArgumentException("MediaHandler.createMediaStream( ): " +
                                               "The argument sessionLevelDesc is NULL!");
        }

        // Open the MediaHandler in case it was closed by a previous Call
        synchronized(lock) {
            closed = false;
        }

        logger.enter("MediaHandler.createNonICEMediaStream( )");

        Vector fmts = new Vector();
        fmts.addElement(new Integer(3));

        // TODO: check if it makes any sense to send such non Ice stream to signaling proxy, because
        // it is not needed by the proxy. One could create only Sdp answer with local address IpAddress & RTP port
        MediaStream mediaStream = new MediaStream(callID, cfgData, MEDIA_TYPE, null);

        RtpConnection conn =
            mediaStream.getConnection();

        DatagramSocketIO io = (DatagramSocketIO)(conn.getSocketIO());

        MediaDescription mediaLevelDesc = new MediaDescription();

        int localPort = -1;
        try {
            localPort = io.getLocalPort();
        }
        catch (IOException e) {
            logger.error("MediaHAndler.createNonICEMediaStream( ): An IOException was caught: " +
                                  e.toString());
        }

        Media mLine =
            new Media(MEDIA_TYPE, localPort, 1, PROTO, fmts);
        mediaLevelDesc.addLine(mLine);
        // TODO: Where should this be placed? At the session or at the
        // media level?
        mediaLevelDesc.addLine(new UnknownLine('a', "sendrecv"));

        // The stream is stored under the Call-ID so that the later answer handler can find it.
        mediaStreams.put(callID, mediaStream);

        Vector mediaDescs = new Vector();
        mediaDescs.addElement(mediaLevelDesc);

        // TODO: Setting the SessionLevelDescription IP address as local IP address
        IPEndpoint myIP = cfgData.getLocalIP();
        sessionLevelDesc.setCLineAddress(myIP.getIpAddress());
         
        logger.exit("MediaHandler.createMediaStream( )");
        return new SessionDescription(sessionLevelDesc, mediaDescs);
    }


    /**
     * Creates a Media Stream with all it's characteristics as a starting point
     * for the establishment of a new dialog.<br>
     * Even though for most SIP methods the peer capabilities will most probably
     * be the same, the extra parameter isControlling is added. It will be
     * passed down to the MediaConnection level and cannot be changed afterwards.
     * @param callID The Call-ID of the SIP Dialog, or the Call-ID of the
     *        original INVITE request, in case a 'no-Dialog' SIP request is used
     *        (For example: OPTIONS). This value will be used as identifier for
     *        the MediaStream.
     * @param engine The P2P engine is required in order to obtain the STUN
     *        servers as well as the TURN server.
     * @param isControlling Sets whether this endpoint should control or not the
     *        session. It cannot be changed afterwards.
     * @param sessionLevelDesc The session level description that needs to be
     *        completed with e.g. the participant address.
     * @return The SDP which contains all the information required by the SIP
     *         Proxy to place in the new request.
     */
    public SessionDescription createMediaStream(String callID,
                                                P2PEngine engine,
                                                ConfigData cfgData,
                                                boolean isControlling,
                                                SessionLevel sessionLevelDesc) {

        if (sessionLevelDesc == null) {
            throw new IllegalArgumentException("MediaHandler.createMediaStream( ): " +
                                               "The argument sessionLevelDesc is NULL!");
        }

        // Open the MediaHandler in case it was closed by a previous Call
        synchronized(lock) {
            closed = false;
        }

        logger.enter("MediaHandler.createMediaStream( )");

        // Same TURN requirement as handleSDPOffer. The checks do not start here; they start when
        // the answer arrives.
        IPEndpoint turnServer = engine.getTurnServer();

        if (turnServer == null) {
            throw new NullPointerException("MediaHandler.createMediaStream( ): A NULL TURN server was returned!");
        }

        Vector stunServers = engine.getStunServers();



        Vector fmts = new Vector();
        fmts.addElement(new Integer(3));

        MediaStream mediaStream =
            new MediaStream(callID, stunServers, turnServer, isControlling,
                            cfgData, MEDIA_TYPE);

        RtpIceConnection conn =
            (RtpIceConnection)mediaStream.getConnection();

        P2ppIceIO io = (P2ppIceIO)(conn.getSocketIO());

        MediaDescription mediaLevelDesc = new MediaDescription();

            Media mLine =
                new Media(MEDIA_TYPE, 0, 1, PROTO, fmts);
            mediaLevelDesc.addLine(mLine);
            // TODO: Where should this be placed? At the session or at the
            // media level?
            mediaLevelDesc.addLine(new UnknownLine('a', "sendrecv"));
            sdpHandler.addCandidates(io, mediaLevelDesc, sessionLevelDesc, true);

            mediaStreams.put(callID, mediaStream);

        Vector mediaDescs = new Vector();
        mediaDescs.addElement(mediaLevelDesc);

        // Connection pararameters are not set.
        logger.exit("MediaHandler.createMediaStream( )");
        return new SessionDescription(sessionLevelDesc, mediaDescs);
    }

    /**
     * Method used by the SIP Proxy when it needs to completely close the media
     * streams of an ongoing session. Please note that this method should not be
     * used to close a socket (the TerminateSession method of the MediaProxy
     * should be used for this) since the socket should still be used after the
     * signaling has been established.
     */
    public void closeAll( ) {
        logger.enter("MediaHandler.closeAll()");
        // closed is set under the lock together with the cancel, so a task that is running cannot
        // reschedule after this block.
        synchronized(lock) {
            this.closed = true;

            if (sendMediaTimer != null) {
                logger.debug("MediaHandler.closeAll( ): Canceling the 'send media' timer.");
                sendMediaTimer.cancel();
            }
        }

        Enumeration e = mediaStreams.elements();
        while (e.hasMoreElements()) {
            MediaStream ms = (MediaStream)(e.nextElement());
            try {
                ms.close();
            }
            catch (IOException exp) {
                logger.error("MediaHandler.closeAll( ): An IOException was caught: " +
                                      exp.toString());
            }
        }
        mediaStreams.clear();
        logger.exit("MediaHandler.closeAll()");
    }



    /**
     * Schedules a one-shot timer that sends a dummy packet on every media
     * stream and re-schedules itself until the handler is closed.
     */
    public void startSendMediaTimer() {

        // Only one timer: the pending task is replaced, not joined by another one.
        if (sendMediaTimer != null) {
            sendMediaTimer.cancel();
        }
        // Each run sends one packet, then schedules a new task. This gives one packet per stream
        // about every 20 ms until closed is set.
        this.sendMediaTimer = new MyTimerTask() {

            public void run() {

                if (mediaStreams.isEmpty()) {
                    logger.debug("MediaHandler.startSendMediaTimer( ): The 'send media' timer fired but there are no media streams!");
                }

                Enumeration e = mediaStreams.elements();
                while (e.hasMoreElements()) {
                    MediaStream ms = (MediaStream)(e.nextElement());
                    RtpConnection conn = ms.getConnection();

                    // The dummy payload is the bytes 0 to 31 in order, 32 bytes, with no RTP
                    // header added here.
                    byte[] data = new byte[RTP_PACKET_SIZE];
                    for (int i=0;i<RTP_PACKET_SIZE;i++) {
                        data[i] = (byte)i;
                    }

                    try {
                        // An ICE connection sends to its selected pair, so no address is passed; a
                        // UDP connection needs the remote address stored from the SDP.
                        if ( conn instanceof RtpIceConnection) {
                            conn.send(data, null);
                        } else {
                            conn.send(data, ms.getRemoteIPOfNonICEStream());
                        }
                        logger.debug("MediaHandler.startSendMediaTimer( ): Sending 'media'");
                    }
                    catch (Exception exp) {
                        logger.error("MediaHandler.startSendMediaTimer( ): An Exception was caught: " +
                                              exp.toString());
                    }
                }
                // The reschedule is decided under the lock, so it cannot interleave with
                // closeAll() setting closed.
                synchronized(lock) {
                    if (!closed) {
                        startSendMediaTimer();
                    }
                }
            }
        };

        // If scheduling fails, the error is only logged and media sending stops until another
        // start call.
        try {
            logger.debug("MediaHandler.startSendMediaTimer( ): Starting the timer. Delay: " +
                                  SEND_MEDIA_INTERVAL + "ms.");
            (new MyTimer()).schedule(sendMediaTimer, (long)SEND_MEDIA_INTERVAL);
        } catch (Exception e) {
            logger.error("MediaHandler.startSendMediaTimer( ): An exception was caught: " +
                                  e.toString());
            e.printStackTrace();
        }
    }


    /**
     * To set a packet receiver for a particular Call-ID. This is needed in
     * a non-ICE scenario, when only one packet receiver can be set at the
     * moment. All incoming packets are sent there.
     *
     * @param callID the call-Id to which the PacketReceiver shall be attached
     * @param irpr the packet receiver
     */
    public void setPacketReceiver(String callID, IRTPPacketReceiver irpr) {
        MediaStream ms = (MediaStream)(this.mediaStreams.get(callID));
        if (ms != null) {
            ms.setPacketReceiver(irpr);
        }
    }

}
