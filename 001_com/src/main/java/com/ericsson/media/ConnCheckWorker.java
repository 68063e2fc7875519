package com.ericsson.media;

import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.P2ppIceIO;

import java.util.Vector;

/**
 * The ConnCheckWorker class represents a thread used for running ICE
 * connectivity checks for RTP.
 */
public class ConnCheckWorker extends Thread
{
    private Log log;

    private Vector remoteCandidates;

    private RtpIceConnection transport;

    private ConnCheckListener callback;

    private SipResponse sessionParams;

    private String callId;

    private String streamName;

    final MediaHandler handler;

    /**
     * Constructor of the ConnCheckWorker class.
     * 
     * @param remoteCandidates The remote candidates from the SDP answer.
     * 
     * @param transport The transport to use for connectivity checks.
     * 
     * @param callback The object to notify about the results of the
     *                connectivity checks.
     * 
     * @throws IllegalArgumentException If <code>the remoteCandidates</code> is
     *                  null or empty.
     */
    public ConnCheckWorker( MediaHandler handler, String callId, Vector remoteCandidates,
                            RtpIceConnection transport, ConnCheckListener callback,
                            SipResponse sessionParams, String streamName )
    {
        // Validates its input first, so the thread cannot be created with no candidates to check.
        super( );
        this.handler = handler;
        if( remoteCandidates == null )
        {
            throw new IllegalArgumentException( "MediaHandler.RTPConnCheckWorker.<init>: remoteCandidates is null!" );
        }
        if( remoteCandidates.isEmpty( ) )
        {
            throw new IllegalArgumentException( "MediaHandler.RTPConnCheckWorker.<init>: remoteCandidates is empty!" );
        }
        this.remoteCandidates = remoteCandidates;
        this.log = Log.create( "RTPCCWorker" );
        this.transport = transport;
        this.callback = callback;
        this.sessionParams = sessionParams;
        this.callId = callId;
        this.streamName = streamName;
    }

    /**
     * Runs the connectivity checks.
     */
    public void run( )
    {
        this.log.info( "MediaHandler.RTPConnCheckWorker.run( ): "
          + "Starting ICE connectivity checks." );
        P2ppIceIO pair = this.transport.getIceAgent( );
        CandidatePair bestPair = null;
        try
        {
            // Blocks this thread until the ICE checks finish; any exception is reported as
            // FAILURE.
            bestPair = pair.startConnectivityChecks
              ( this.remoteCandidates );
        }
        catch( Exception e )
        {
            this.log.error( "MediaHandler.RTPConnCheckWorker.run(): "
              + "An exception was caught: " + e.toString( ) );
            e.printStackTrace( );
            this.callback.onCheckResult( ConnCheckListener.FAILURE,
                                         this.sessionParams, null );
            return;
        }
        //Start receiver thread as selected candidate pair must be valid for
        //receiving data even if present only locally
        if( ( bestPair != null ) && ( bestPair.getRemote( ) != null ) )
        {
            this.log.info( "MediaHandler.RTPConnCheckWorker.run( ): "
              + "The selected candidate pair: " + bestPair.toString( ) );
            this.log.debug( "MediaHandler.RTPConnCheckWorker.run( ): "
              + "Starting the receiver thread." );
            // The receiver is started before the listener is told of success, so data arriving
            // right after the callback is not missed.
            this.transport.startReceiver( );
            this.callback.onCheckResult( ConnCheckListener.SUCCESS,
                                         this.sessionParams, bestPair );
            // Every successful check restarts the timer; startSendMediaTimer( ) cancels the one it
            // replaces, so only one timer runs.
            synchronized ( handler.lock )
            {
                handler.startSendMediaTimer( );
            }
        }
        else
        {
            // Both failure paths report FAILURE with a null pair and leave the receiver stopped.
            this.log.error( "MediaHandler.RTPConnCheckWoerker.run(): "
              + "The selected pair or the remote candidate is null" );
            this.callback.onCheckResult( ConnCheckListener.FAILURE,
                                         this.sessionParams, null );
            return;
        }
        this.log.logMethodExit( "MediaHandler.RTPConnCheckWorker.run( )" );
    }
}
