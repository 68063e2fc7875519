/*
 * Runs ICE connectivity checks for one stream on its own thread and reports the outcome to a
 * ConnCheckListener. On an exception, or when the selected pair or its remote candidate is null,
 * it reports code 1 with the dialog. On success it starts the ICE receiver and marks the matching
 * ProxiedStream connected in the proxy's per-call list. It reports code 0 only when every stream
 * of that call is connected, locking proxy.streams so workers for the same call count
 * consistently.
 */
package com.ericsson.media;

import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.P2ppIceIO;

import java.util.Vector;

	public class RtpConnCheckWorker extends Thread{
	    private Vector remoteCandidates;
	    private Log logger;
	    private RtpIceConnection iceConnection;
	    private ConnCheckListener listener;
	    private SipResponse dialog;
		private String callId;
		private String remoteAddress;
	    final MediaProxy proxy;

    
		/**
		 * Rejects a null or empty candidate list at once with IllegalArgumentException;
		 * remoteAddress is the stream id used to pick the stream to mark connected.
		 */
		public RtpConnCheckWorker(MediaProxy proxy2, 
				String callId,
				Vector remoteCandidates,
				RtpIceConnection connection,
				ConnCheckListener listener,
				SipResponse dialog,
				String remoteAddress) {
				proxy=proxy2;
	        if (remoteCandidates == null) {
	            throw new IllegalArgumentException(
	                    "MediaProxy.RTPConnCheckWorker.<init>: " +
	                    	"remoteCandidates is null!");
	        }
	        
	        if (remoteCandidates.isEmpty()) {
	            throw new IllegalArgumentException(
	                    "MediaProxy.RTPConnCheckWorker.<init>: " +
	                    	"remoteCandidates is empty!");
	        }
	        this.remoteCandidates = remoteCandidates;
	        
	        logger = Log.create("RTPCCWorker");
	        	            
	        this.iceConnection = connection;
	        this.listener = listener;
	        this.dialog = dialog;
	        this.callId = callId;
	        this.remoteAddress = remoteAddress;
		}

		public void run() {
			
			logger.info("MediaProxy.RTPConnCheckWorker.run( ): " + 
					"Starting ICE connectivity checks.");
			
			P2ppIceIO iceIO = iceConnection.getIceAgent();
			
			CandidatePair result = null;
			try {
				// Any exception here, or a null result below, ends the run with code 1 and no
				// receiver started.
				result = iceIO.startConnectivityChecks(this.remoteCandidates);
				
			}catch (Exception e) {
				logger.error("MediaProxy.RTPConnCheckWorker.run(): " + 
						"An exception was caught: " + e.toString());
				e.printStackTrace();
				listener.onCheckResult(1, dialog, null);
				return;
			}
			if (result == null || result.getRemote() == null ) {
			    logger.error("MediaProxy.RTPConnCheckWoerker.run(): The selected pair " + 
				    		"or the remote candidate is null");
				listener.onCheckResult(1, dialog, null);
				return;
			}
			
			logger.info("MediaProxy.RTPConnCheckWorker.run( ): The selected candidate pair: " + 
					result.toString());
			
			logger.debug("MediaProxy.RTPConnCheckWorker.run( ): Starting the receiver thread.");
			
			// start reading from the socket and the media proxying
			iceConnection.startReceiver();

			// report success only once every stream of the call is connected
			boolean allStreamsConnected = false;
			// The call must already have a stream list under callId. Example: with three streams,
			// the first two workers count 1 and 2 and stay silent, and the third counts 3 and
			// triggers the single success report.
			synchronized (proxy.streams) {
				Vector tmpStreams = (Vector) proxy.streams.get(callId);
				ProxiedStream strm;
				int counter = 0;
				for (int i = 0; i < tmpStreams.size(); i++) {
					strm = (ProxiedStream) tmpStreams.elementAt(i);
					// If no stream id matches, nothing is marked, the count stays short of the
					// list size and no success is reported.
					if (strm.getStreamId().equalsIgnoreCase(remoteAddress)) strm.setConnected(true);
					if (strm.isConnected()) counter++;
				}
				if (counter == tmpStreams.size()) allStreamsConnected = true;
			}
			if (allStreamsConnected)
				listener.onCheckResult(0, dialog, null);
			
			logger.logMethodExit("RTPConnCheckWorker.run( )");
	}//end run()
		
}
