package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.p2psip.ice.IceCandidatePair;

/**
 * This class retrieve the INVITE transaction: OK response to INVITE send & BYE.
 * Can also react to MESSAGE
 */
public class UasHandler extends SipUAS implements
		IRtpCallbackReceiver {
	/**
	 * The owning application; each accepted INVITE overwrites its sipListener.
	 */
	final JIAMMidlet midlet;

	/**
	 * Constructor.
	 * @param exceptionListener 
	 *
	 * @throws SipException
	 */
	protected UasHandler(JIAMMidlet myApplication, SipExceptionHandler exceptionListener)
			throws SipException {
		super(exceptionListener, myApplication.p2pEngine);
		this.midlet = myApplication;
	}

	@Override
	public void doResponse(SipResponse response) {
		System.err.println("ERROR: UAS received a SIP response!");
	}

	/**
	 * Methods other than INVITE, BYE, MESSAGE, SUBSCRIBE and NOTIFY get no response at all.
	 */
	@Override
	public void doRequest(SipRequest request) {
		Logger.log("UAS.doRequest("+ request.toShortString()+ ")", 1);

		// Retrieve INVITE requests
		if ("INVITE".equals(request.getMethod())) {
			try {
				// The response is immediately sent to let know the destination
				// host which is the destination of this incoming INVITE.
				SipResponse outResponse = request.createResponse(200);
				// The 200 carries the SDP answer to the INVITE's offer, with a local media stream.
				outResponse.setHeader(new ContentTypeHeader("application", "sdp"));
				MediaUtils.receiveSDPOffer(request, midlet.sessionRegistry, midlet.dialogTable,
						midlet.p2pEngine, midlet.config, outResponse, this);
				outResponse.send();

				// Retrieve the SipListener
				midlet.sipListener = outResponse.getDialog();

				// The From display name is preferred; without one, the address spec is used.
				Address sourceAddress = ((FromHeader) request.getHeader("From"))
						.getAddress();
				if (sourceAddress.getDisplayName() != null) {
					System.out.println("UAS.doRequest( ): INVITE from: "
							+ sourceAddress.getDisplayName());
					midlet.logger
							.logWithoutTimestamp("UAS.doRequest( ): INVITE request from: "
									+ sourceAddress.getDisplayName() , 5);
				} else {
					System.out
							.println("UAS.doRequest( ): INVITE from: "
									+ sourceAddress.getURI().getUserInfo().getUser());
					midlet.logger.logWithoutTimestamp("UAS.doRequest( ): INVITE request from: "
							+ sourceAddress.getURI().getUserInfo().getUser(), 5);

				}

			} catch (SipException e) {
				// If sending fails, sipListener keeps its previous value, since the assignment
				// follows send.
				handleException(e);
			}
		} else if ("BYE".equals(request.getMethod())) {
			try {
				SipResponse outResponse = request.createResponse(200);
				// After having received a BYE request, one must send the 200 OK.
				outResponse.send();
				midlet.dialogTable.closeAll();

				// Warns the application
				System.out.println("UAS.doRequest( ): A BYE request was received. A 200 OK response was returned.");

			} catch (SipException e) {
				handleException(e);
			}
		} else if ("MESSAGE".equals(request.getMethod())
				|| "SUBSCRIBE".equals(request.getMethod())
				|| "NOTIFY".equals(request.getMethod())) {
			try {
				String reqMethod = request.getMethod();
				// MESSAGE, SUBSCRIBE and NOTIFY all get the same 200 before the sender and body
				// are read.
				SipResponse outResponse = request.createResponse(200);
				outResponse.send();
				Address sourceAddress = ((FromHeader) request.getHeader("From"))
						.getAddress();

				// The body can be NULL (e.g. SUBSCRIBE)
				String body = "";
				// The body is decoded with the platform default charset; an absent body prints as
				// an empty string.
				if (request.getBody() != null) {
					body = new String(request.getBody());
				}
				if (sourceAddress.getDisplayName() != null) {
					// Displays the comment
					System.out.println("UAS.doRequest( ): A SIP " + reqMethod
							+ " from " + sourceAddress.getDisplayName() + " "
							+ sourceAddress.getURI().getUserInfo().getUser() + ": "
							+ body);
				} else {
					System.out.println("UAS.doRequest( ): A SIP " + reqMethod
							+ " from " + sourceAddress.getURI().getUserInfo().getUser()
							+ ": " + body);
				}
			} catch (SipException e) {
				handleException(e);
			}
		}

	}

	@Override
	public void receiveCallback(int status,
			SipResponse response, IceCandidatePair cp) {
		midlet.logInfo("JIAMMidlet.UAS.receiveCallback( ): ICE has finished.");
	}
}
