package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;

/**
 * The SipForwarderWorker class is used to perform the task of forwarding a SIP
 * message in the background.
 *
 */
public class SipForwarderWorker2 extends Thread {
	
	SipRequest request;
	
	SipRequest incomingRequest;
	
	UacHandler2 uac;
	
	String target;
	
	int timeout;
	
	final OutboundProxyUas owner;
	
	/**
	 * Constructor.
	 * 
	 * @param incomingRequest The SIP request to which an error response is sent
	 *                 if forwarding fails.
	 * @param request The SIP request that shall be sent to the 
	 *                correct destination (forwarded).
	 * @param uac The object keeping track of the UAC transaction.
	 * @param target The address ('next hop').
	 * @param timeout The timeout value used when sending a SIP request.
	 */
	public SipForwarderWorker2( final OutboundProxyUas owner, SipRequest incomingRequest,
							   SipRequest request, UacHandler2 uac, 
							   String target, int timeout ) {
		
		super( );
		
		this.owner = owner;
		this.request = request;
		this.incomingRequest = incomingRequest;
		this.uac = uac;
		this.target = target;
		this.timeout = timeout;
		
	}
	
	/**
	 * Any status other than 200 from forwardRequest is sent back as the status code of the error
	 * response to the original request.
	 */
	public void run( ) {
		
		// Send the request to the destination:

		owner.proxy.logger.enter( "SipForwarderWorker.run()" );
		// This call blocks this worker thread until forwarding finishes or the timeout ends, not
		// the thread that started the worker.
		int rc = owner.forwardRequest( request, uac, target, timeout );
		if ( rc != 200 ) {
			
			try {
			
				// The request could not be forwarded. Send the error response:
				
				owner.sendResponse( incomingRequest, rc );			
				
			} catch ( SipException e ) {
				
				owner.proxy.handleException( e );
				
			}
			
		}
		
		owner.proxy.logger.exit( "SipForwarderWorker.run()" );
		
	}
	
}
