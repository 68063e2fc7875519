/*
 * Runs ICE connectivity checks for one proxied stream on its own thread and reports the outcome to
 * a ConnCheckListener. If the checks throw, or return no pair or no remote candidate, it reports 1
 * at once. On success it starts the ICE receiver and, under the lock on the shared streams table,
 * marks the matching streams of its group. It reports 0 only if every stream in the group is
 * marked after its own update.
 */
package com.ericsson.media;

import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Vector;

public class RtpIceCheckWorker extends Thread {

	private Vector remoteCandidates;

	private RtpIceConnection iceConnection;

	private com.ericsson.media.ConnCheckListener listener;

	private SipResponse sipMessage;

	private String groupKey;

	private String peerName;

	final private MediaProxy table;

	private P2pSipLogger log;

	/**
	 * Throws IllegalArgumentException when remoteCandidates is null or empty, before any field
	 * except table is set.
	 */
	public RtpIceCheckWorker(MediaProxy table, String groupKey, Vector remoteCandidates,
			RtpIceConnection iceConnection, ConnCheckListener listener,
			SipResponse sipMessage, String peerName) {
		this.table = table;


		/*
		 * Check for mandatory arguments
		 */
		if (remoteCandidates == null) {
			throw new IllegalArgumentException(
					"MediaProxy.RTPConnCheckWorker.<init>: remoteCandidates is null!");
		}

		if (remoteCandidates.isEmpty()) {
			throw new IllegalArgumentException(
					"MediaProxy.RTPConnCheckWorker.<init>: remoteCandidates is empty!");
		}

		this.remoteCandidates = remoteCandidates;
		this.log = P2pSipLogger.getInstance("RTPCCWorker");
		this.iceConnection = iceConnection;
		this.listener = listener;
		this.sipMessage = sipMessage;
		this.groupKey = groupKey;
		this.peerName = peerName;
	}

	public void run() {
		
		
		log.info("MediaProxy.RTPConnCheckWorker.run( ): Starting ICE connectivity checks.");
		/*
		 * Start ICE Connectivity checks
	     */
		P2ppIceIO iceAgent = iceConnection.getIceAgent();
		CandidatePair selectedPair = null;
		int result = 0;

		try {
			selectedPair = iceAgent.startConnectivityChecks(remoteCandidates);
		}
		catch (Exception e) {
			log.error(
					"MediaProxy.RTPConnCheckWorker.run(): An exception was caught: "
							+ e.toString());
			e.printStackTrace();
			result = 1;
			listener.onCheckResult(result, sipMessage, null);
			return;
		}

		// A failure reports 1 with a null third argument and ends the thread without starting the
		// receiver.
		if (selectedPair == null || selectedPair.getRemote() == null) {
			log
					.error("MediaProxy.RTPConnCheckWoerker.run(): The selected pair or the remote candidate is null");
			result = 1;
			listener.onCheckResult(result, sipMessage, null);
			return;
		}

		log.info("MediaProxy.RTPConnCheckWorker.run( ): The selected candidate pair: "
			+ selectedPair.toString());


		/*
		 * Start receiving on the selected pair
		 */
		log.debug("MediaProxy.RTPConnCheckWorker.run( ): Starting the receiver thread.");
		iceConnection.startReceiver();
		boolean allSelected = false;
		
		// The lock lets concurrent workers of one group count a consistent set. For example, with
		// three streams, the worker whose update brings the count to 3 is the one that sees
		// allSelected.
		synchronized (table.streams) {
			Vector streams = (Vector) table.streams.get(groupKey);
			int selectedStreams = 0;

			for (int i = 0; i < streams.size(); i++) {
				ProxiedStream stream = (ProxiedStream) streams.elementAt(i);
				// Streams are matched by stream id, ignoring case; every stream with that id is
				// marked.
				if (stream.getStreamId().equalsIgnoreCase(peerName)) {
					stream.setConnected(true);				
				}
				if (stream.isConnected()) {
				    selectedStreams++;
				}
			}

			if (selectedStreams == streams.size()) {
				allSelected = true;
			}
		}
		
		// If some stream is still unmarked, this worker ends without reporting, and a later worker
		// of the group reports success.
		if (allSelected) {
			result = 0;
			listener.onCheckResult(result, sipMessage, null);
		}

		log.exit("RTPConnCheckWorker.run( )");
		return;
	}
}
