/*
 * Runs ICE connectivity checks on a thread of its own, so the caller that starts it is not
 * blocked. run() asks the stream's IceAgent to check the given candidates and reports the outcome
 * to the listener. Failure is reported with a null pair, whether the agent throws or returns no
 * usable pair. On success, the stream's receiver is started, the listener is told, and then the
 * MediaHandler's send timer is restarted under the handler's lock.
 */
package com.ericsson.media;

import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.io.IceAgent;

import java.util.Vector;

public class ConnCheckWorker extends Thread {

	private Vector candidates;
	private RtpIceConnection stream;
	private ConnCheckListener listener;
	/**
	 * Handed back unchanged to the listener; MediaHandler.handleSDPOffer passes null here.
	 */
	private SipResponse session;
	private Logger logger;
	private String callId;
	private String mediaName;
	/**
	 * Kept only to reach the handler's shared lock and its send timer once the checks succeed.
	 */
	final MediaHandler mediaHandler;
	
	public ConnCheckWorker(MediaHandler mediaHandler,
            String callId, 
            Vector candidates, 
            RtpIceConnection stream, 
            ConnCheckListener listener,
            SipResponse session,
            String mediaName) {
		
		super();
		this.mediaHandler = mediaHandler;
		
		// Null or empty input is rejected here, so run() never calls runChecks with no candidates.
		if (candidates == null)
			throw new IllegalArgumentException(
			"MediaHandler.RTPConnCheckWorker.<init>: " +
			"remoteCandidates is null!");
		
		if (candidates.isEmpty())
			throw new IllegalArgumentException(
			"MediaHandler.RTPConnCheckWorker.<init>: " +
			"remoteCandidates is empty!");
		this.candidates = candidates;
        this.logger = Logger.getLogger("RTPCCWorker");
        this.stream = stream;
        this.listener = listener;
        this.session = session;
        this.callId = callId;
        this.mediaName = mediaName;
  	}
	
	/**
	 * Starts the ICE process.
	 */
	@Override
	public void run() {
		logger.info("MediaHandler.RTPConnCheckWorker.run( ): Starting ICE connectivity checks.");
		IceAgent agent = stream.getAgent();
		CandidatePair selPair = null;
		try {
			selPair = agent.runChecks(candidates);
		}
		catch (Exception e) {
			logger.error("MediaHandler.RTPConnCheckWorker.run(): An exception was caught: " + e.toString());
			e.printStackTrace();
			// The ICE process failed
			listener.onCheckResult(ConnCheckListener.FAILURE, session, null);
			return;
		}
		// A pair without a remote candidate is treated the same as no pair at all.
		if (selPair == null || selPair.getRemoteCandidate() == null) {
			logger.error("MediaHandler.RTPConnCheckWoerker.run(): The selected pair or the remote candidate is null");
			// The ICE process failed
			listener.onCheckResult(ConnCheckListener.FAILURE, session, null);
			return;
		}
		logger.info("MediaHandler.RTPConnCheckWorker.run( ): The selected candidate pair: " + selPair.toString());
		//Listen for RTP traffic
		logger.debug( "MediaHandler.RTPConnCheckWorker.run( ): Starting the receiver thread." );
		// Started before the listener hears SUCCESS, so the stream is already receiving when the
		// listener reacts.
		stream.startReceiver();
		// The ICE process was successful
		listener.onCheckResult(ConnCheckListener.SUCCESS, session, selPair);
		// startSendMediaTimer expects the lock to be held; it cancels any running send timer and
		// replaces it, so a success here leaves exactly one timer firing.
		synchronized(this.mediaHandler.lock) {
			this.mediaHandler.startSendMediaTimer();
		}
		logger.exit("MediaHandler.RTPConnCheckWorker.run( )");
	}
}
