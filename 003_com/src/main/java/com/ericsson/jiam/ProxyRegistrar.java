package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.SipUAS;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 
 * SIP proxy for P2P calling that runs on an overlay node that also acts as
 * a SIP registrar.
 *
 */
public class ProxyRegistrar implements SipExceptionHandler {
	
	private ConfigData p2pConfigData;       	
	private P2pSipLogger logger;
	private UAS publicUas;
	private UAC publicUac;
	private UAS localUas;
	private UAC localUac;
	private RegistrationDatabase registrationDatabase;
	/**
	 * This field is assigned only in main and read by the input listener.
	 */
	private static BufferedReader stdin;
	private P2PEngine p2pEngine;
	private String userName = null;	
	private UserNameGenerator ung;
	/**
	 * This counter indexes the user name generator and counts OPTIONS requests answered.
	 */
	private int optionsCount;
	private int inviteCount;
	private DelayGenerator dg;     	
	
	/**
	 * Main constructor.
	 */
	public ProxyRegistrar(String [] args)
	{
		// Steps run in a fixed order. The config object must exist before the engine and argument
		// parsing use it. The file must be loaded before setConfiguration reads from it. The
		// logger is created only after both, which is why those two report to System.err.
		this.p2pConfigData = new ConfigData();
		this.registrationDatabase = new RegistrationDatabase();
		this.p2pEngine = new P2PEngine(p2pConfigData);
		processArguments(args);
		setConfiguration();
		boolean writeToLogFile = p2pConfigData.getBooleanProperty("writeToLogFile");
		LogWriter.getInstance().initialize(7, writeToLogFile, null, "proxy", 2);        
		logger = P2pSipLogger.getInstance("Proxy");
		this.ung = new UserNameGenerator(p2pConfigData);
		this.optionsCount = 0;
		this.inviteCount = 0;
		dg = new DelayGenerator(p2pConfigData);
		
		try
		{
			// The user agents pass p2pEngine to their super constructors, so the engine must
			// already be assigned at this point. If a SipException is thrown, it is only logged,
			// any agent not yet created stays null, and the input listener below still starts.
			this.publicUas = new UAS(this, 1);
			this.publicUac = new UAC(this, 1);
			this.localUas = new UAS(this, 0);
			this.localUac = new UAC(this, 0);
		}
		catch (SipException e) 
		{
			logger.logToConsole("Constructor of ProxyRegistrar caught an " +
					"exception: " + e.toString(), 1);           
			e.printStackTrace();
		}	
		// Typing q on standard input closes the log writer and exits the process.
		InputListenerWorker ilw = new InputListenerWorker();
		ilw.start();
	}
	
	class UAS extends SipUAS
	{	    
		protected UAS(SipExceptionHandler exceptionHandler, int coreType) throws SipException
			{
			super(exceptionHandler, coreType, p2pEngine);
			}
	
		/**
		 * Returns the UAC that is on the opposite side of this UAS.
		 * @return UAC
		 */
		public UAC getOppositeSide()
		{
			// The sides are paired crosswise: a public-side UAS sends through the local UAC, and
			// any other UAS sends through the public UAC.
			if(getCoreType()==UserAgent.PUBLIC_SIDE_CONTROLLED)
			{
				return localUac;    
			}
			else
			{
				return publicUac;
			}
		}
	    
		/**
		 * A callback that is called when a SIP response is received. This function 
		 * should never be called since this is a proxy and a proxy normally
		 * does not receive SIP responses
		 */
	   	public void doResponse(SipResponse response)
	   	{
	   		System.err.println("OutboundProxy.UAS.doResponse( ): ERROR: " +
		    "UAS received a SIP response!");
	   	}
	   
	   	/**
	   	 * Sends a SIP response based on the specified input parameters
	   	 * @param request  The original request
	   	 * @param respCode  Integer value representing the response code
	   	 * @throws SipException 
	   	 */
	   	public void sendResponse(SipRequest request, int respCode) throws SipException {		
	   		SipResponse response = request.createResponse(respCode);
	   		response.send();
	   		Address fromAddress = ((FromHeader) request.getHeader("From")).getAddress();
	   		printDebug("Sending a SIP " + respCode + " response to " + fromAddress.getURI().getUserInfo().getUser());
	   	}
	   	
	   	/**
	   	 * Sends a SIP response.
	   	 * @param response   Response to be forwarded. 
	   	 * @throws SipException
	   	 */
	   	public void forwardResponse( SipResponse response ) throws SipException {
	   		// A response travels back upstream only after the topmost Via is removed. That header
	   		// belongs to this hop.
	   		SipHeaderManipUtils.removeTopVia(response);
	   		response.send();
	   		printDebug("Forwarding a SIP " + response.getStatusCode() + 
		    " " + response.getReasonPhrase() + " (" + 
		    response.getRequest().getMethod() + ") response.");
	   	}
	   	
	   	/**
	   	 * Sends a SIP response with the specified code; a failed send is only logged.
	   	 * @param request  The request to which the response corresponds
	   	 *                 (needed to determine the request type, headers, etc).
	   	 * @param responseCode  The response code.
	   	 */
	   	private void trySendResponse(SipRequest request, int responseCode) {
	   		// A failed send is only logged. Callers continue as if the response went out.
	   		try {
	   			sendResponse(request, responseCode);   	       
	   		} catch (SipException e) {
	   			printWarning("UAS.sendErrorResponse( ): An exception was caught: " + e.toString());
	   		}	      
	   	}
	
	   	/**
	   	 * Performs a deregistration operation.
	   	 * @param register
	   	 */
	   	public void doDeregister(SipRequest register) {
	   		int responseCode = -1;	
	   		String domain = register.getRequestURI().getHostPort().getHost();
	   		String overlayID = p2pConfigData.getProperty("p2pOverlay");	    

	   		// The domain is compared with p2pOverlay case-insensitively. A mismatch is answered
	   		// with 404 and leaves the database untouched.
	   		if( !domain.equalsIgnoreCase(overlayID) ) 
	   		{
	   			printWarning("ProxyRegistrar.doDeregister( ): WARNING: registration domain ('" + domain +
	   			"') does not " + "equal the configured overlay identifier ('" + overlayID + "')");		
	   			responseCode = 404;
	   			trySendResponse( register, responseCode );
	   		} 
	   		else
	   		{
	   			Address from = ((FromHeader) register.getHeader( "From" )).getAddress();   				   			
	   			IPEndpoint sourceIP = register.getSourceIP();
	   			String sourceIPStr = "unknown";
	   			if( sourceIP != null )
	   			{
	   				sourceIPStr = sourceIP.toString();    				
	   			}	    
	   			printDebug("A SIP deregistration request was received from " + from.getURI().getUserInfo().getUser());
	   			// get the AoR that should be deregistered and remove the corresponding record from the database
	   			Address addr = ((ToHeader) register.getHeader( "To" )).getAddress();
	   			// The database key is the To URI without parameters, so the same AoR with
	   			// different parameters maps to one record.
	   			String toAor = addr.getURIWithoutParams();
	   			
	   			boolean red5AsSipClient = p2pConfigData.getBooleanProperty("red5AsSipClient");
	    
	   			if( ! red5AsSipClient ) 
	   			{
	   				// remove() reports whether an entry existed. A found entry gives 200 and a
	   				// missing one gives 404.
	   				boolean result = registrationDatabase.remove(toAor);
	   				if(result) 
	   				{
	   					printDebug( 
	   							"AoR " + toAor + " was found and removed."
	   					);
	   					responseCode = 200;
	   				} 
	   				else 
	   				{
	   					printDebug( 
	   							"UAS.doDeregister( ): The AoR " + toAor + " was not found."
	   					);
	   					responseCode = 404;
	   				}
	   			} 
	   			else
	   			{
	   				/* When Red5 acts as the SIP client, the user is not
	   				removed from the registration database here; a 200
	   				response is sent anyway.
	   				 */
	   				responseCode = 200;
	   			}
	   			
	   			trySendResponse( register, responseCode );
	   		}
	   	}
	
	
	   	/**
	   	 * Performs a registration operation.
	   	 * @param register
	   	 * @param expiresValue
	   	 */
	   	public void doRegister(SipRequest register, int expiresValue)
	   	{  	
	   		String domain = register.getRequestURI().getHostPort().getHost();
	   		String overlayID = p2pConfigData.getProperty("p2pOverlay");	    

	   		int respCode = -1;

	   		// As in deregistration, a domain that differs from p2pOverlay gets 404. The response
	   		// is still sent below with the Service-Route header.
	   		if( !domain.equalsIgnoreCase( overlayID ) ) 
	   		{
	   			printWarning("ProxyRegistrar.doRegister( ): WARNING: registration domain ('" + domain +
	   			"') does not " + "equal the configured overlay identifier ('" + overlayID + "')");		
	   			respCode = 404;
	   		} 
	   		else 
	   		{
	   			Address from = ((FromHeader) register.getHeader( "From" )).getAddress();   				   			
	   			IPEndpoint sourceIP = register.getSourceIP();
	   			String sourceIPStr = "unknown";
	   			if( sourceIP != null )
	   			{
	   				sourceIPStr = sourceIP.toString();
	   			}	    
	   			printDebug("Received a SIP REGISTER request from " + from.getURI().getUserInfo().getUser() +
		    ", source IP: " + sourceIPStr);
	    	
	   			// Get the port from the Contact header
	   			Address contactAddr = ((ContactHeader) register.getHeader( "Contact" )).getContact( 0 ).getAddress();    
	   			HostPort hostPort = contactAddr.getURI().getHostPort();
	   			int port = hostPort.getPort();
	   			if( port <= 0 ) {
	   				port = 5060;
	   			}
	   			// The record stores the address the REGISTER actually arrived from, not the
	   			// Contact address. Later requests to this AoR are sent to that source address.
	   			IPEndpoint clientContactIP = sourceIP;
	   			int registerReceivedOnPort = register.getReceivedOnPort();
	   			Address addr = ((ToHeader) register.getHeader( "To" )).getAddress();
	   			String toAor = addr.getURIWithoutParams();	    					

	   			printDebug("Registering AoR: " + toAor + ", contact IP: " + clientContactIP.toStringWithoutTransport());
	    		
	   			// The existing record is checked before add() runs, because add() replaces the
	   			// record of a known AoR. Both branches answer 200, and only a first registration
	   			// logs the new count.
	   			boolean registered = registrationDatabase.get(toAor) != null;
	   			//Add the AoR and its record, or refresh the record of a known AoR
	   			registrationDatabase.add(new RegistrationRecord(toAor, clientContactIP, registerReceivedOnPort), toAor);
	   			if (registered) {
	   				respCode = 200;
	   				printDebug("ProxyRegistrar.doRegister( ): The user has already registered previously.");
	   			} else {	    		
	   				logger.logToConsole("Registered UAs: " + registrationDatabase.size(), 5, "proxy");
	   				respCode = 200;
	   			}	    				    			    			    						    	  	    	
	   		}  
	   		try 
	   		{
	   			printDebug("Sending a SIP "+respCode+" response to REGISTER.");
	   			SipResponse response = register.createResponse(respCode);
	   			// Don't insert any other Service-Route headers than this one:
	   			int myLocalSipPort = p2pConfigData.getIntProperty("sipServerPortLocal");
	   			String myLocalIP = SipHeaderManipUtils.getLocalIP(UserAgent.LOCAL_SIDE_CONTROLLED, p2pConfigData);
	   			logger.debug("UAS.doRegister( ): Registrar IP address and port: " + myLocalIP + ":" + myLocalSipPort );
	   			// This is the only Service-Route header added. It points at the local-side IP and
	   			// port with the lr flag, so the registered client routes later requests through
	   			// this proxy's local side.
	   			response.setHeader( new ExtensionHeader("Service-Route", "<sip:" + myLocalIP + ":"+myLocalSipPort+";lr" + ">") );
	   			response.send();
		    
	   			// A REGISTER needs no lasting session, so the one created for this transaction is
	   			// released once the response is sent.
	   			SipSession tempSession = register.getSession();
	   			if(tempSession!=null)
	   			{
	   				logger.debug("UAS.doRegister( ): Invalidating the " +
		    					"session that was created for a REGISTER transaction.");
	   				tempSession.invalidate();
	   			}
	   		} catch (SipException e) 
	   		{
	   			handleException(e);
	   		}
	
	   	}
	
	   	private void handleRegister(SipRequest register)
	   	{   
	   		ExtensionHeader expires = (ExtensionHeader) register.getHeader( "Expires" );
	   		int expiresValue = 3600;
	   		if (expires == null)
	   		{  	
	   			logger.error("UAS.handleRegister: No Expires header included in the "
	   					+"REGISTER request!");			    		
	   		}
	   		else
	   		{
	   			// A non-numeric Expires value throws NumberFormatException out of this method, so
	   			// no response is sent.
	   			expiresValue = Integer.parseInt(expires.getValue());
	   			logger.debug("UAS.handleRegister( ): Expires header field value of the REGISTER request: " +
	   					expiresValue);	    			    		
	   		}		    	
	   		// An Expires value of 0 means deregistration. A missing header counts as 3600 and
	   		// therefore registers.
	   		if(expiresValue == 0)
		{
		    	doDeregister(register);
		}
		else
		{  	
		    	doRegister(register, expiresValue);
		}
	   	}
	   	
		private void handleOptions(SipRequest options) 
		{
	        // Acknowledge an incoming OPTIONS request with a 200 OK message.
	        printDebug("Received a SIP OPTIONS request. A 200 OK will be sent.");
	        
            try 
            {
            	SipResponse response = options.createResponse( 200 );
	        
            	int nwSize = p2pConfigData.getIntProperty("networkSize");
        		int registrationDelay = dg.getJoinDelay();        		
        		int ratePeriod = p2pConfigData.getIntProperty("joinDelayInterval");
        		// The ringing delay is joinDelayInterval times networkSize, minus this client's
        		// registration delay, and never below zero. For example, an interval of 100 and a
        		// network size of 50 give 5000; a join delay of 1200 then leaves 3800, while a
        		// join delay of 6000 gives 0.
        		int ringingDelay = ratePeriod*nwSize;
				ringingDelay = ringingDelay - registrationDelay;
				if (ringingDelay < 0)
					ringingDelay = 0;
	            // Each OPTIONS request takes the next generated user name. The counter is read
	            // before it is incremented, so the first request gets index 0 and the second gets
	            // index 1.
	            String userName = ung.getNameAt(optionsCount);
	            // The body has the form name;registrationDelay;networkSize;ringingDelay; and ends
	            // with a semicolon, so the fields come in this order.
	            String body = new String(userName + ";" + registrationDelay + ";" + nwSize + ";" + ringingDelay + ";");
	            optionsCount = optionsCount + 1;
	            
	            logger.logToConsole("OPTIONS count: " + optionsCount + ", " +
		    			"registration delay: " +	registrationDelay + " name: " + userName, 5, "proxy");
	            
	            response.setBody(body.getBytes());
	        	ContentTypeHeader cth = new ContentTypeHeader("text", "plain");
	        	response.setHeader(cth);
	            // Content-Length is the byte length from the same getBytes() call used to set the
	            // body, so both use the default charset and stay in step.
	            ContentLengthHeader clh = new ContentLengthHeader(body.getBytes().length);
	            response.setHeader(clh);

	            Address fromAddress = ((FromHeader) options.getHeader("From")).getAddress();
	            printDebug("Sending a SIP 200 response to " + fromAddress.getURI().getUserInfo().getUser());
	            response.send();
            	
            	// The OPTIONS transaction is finished, so its session is released.
            	SipSession tempSession = options.getSession();
                if (tempSession != null) {
                    logger.debug("UAS.doRegister( ): Invalidating the session that was created for an OPTIONS transaction.");
                    tempSession.invalidate();
                } 
                else 
                {
                	logger.debug("UAS.doRegister( ): Cannot invalidate the session since it is NULL.");            	
                }
            } catch (SipException e) {
                handleException(e);
            }
        }

	    /**
	     * Handles any incoming requests based on their method.
	     * @param incomingRequest
	     */
	    public void handleIncomingRequestFromLocalSide(final SipRequest incomingRequest)
	    {
            SipHeaderManipUtils.checkBody(incomingRequest);
            SipHeaderManipUtils.checkMaxForwards(incomingRequest);
            String fromAor = ((FromHeader) incomingRequest.getHeader( "From" )).getAddress().getURIWithoutParams();
            printDebug("Received a SIP " + incomingRequest.getMethod() + " request from " + fromAor);
            // Every INVITE is answered with 100 immediately, before routing, so the caller sees
            // progress while the target is found.
            if ("INVITE".equals(incomingRequest.getMethod())) 
            {            
		    	inviteCount = inviteCount + 1;    	    	
		    	logger.logToConsole("INVITEs received: " + inviteCount, 5, "proxy");
		    	try 
		    	{
		    		sendResponse(incomingRequest, 100);
			} catch (SipException e) 
			{
               	handleException(e);
			}		    		
   		}
            RegistrationRecord registrationRecord;
            // Only a sender with a registration record may have requests routed. Unregistered
            // senders get 403 below.
            registrationRecord = registrationDatabase.get(fromAor);
            if (registrationRecord != null) {    
                logger.debug("UAS.handleIncomingRequestFromLocalSide( ): " +
				"The sender's registration record was found.");
                int numberOfRoutes = 
                	SipHeaderManipUtils.numberOfRoutes( incomingRequest );
                // With zero or one Route header, the target is found by the To AoR in the
                // registration database and reached directly, without a P2P lookup. With more
                // headers, the request is relayed to the opposite side.
                if( (numberOfRoutes==0) || (numberOfRoutes==1) ) {
                    logger.debug("UAS.handleIncomingRequestFromLocalSide( ): " +
					"Number of routes is " + numberOfRoutes + ", so " +
					"routing using Request-URI.");
                    String toAor = 
                    	((ToHeader) incomingRequest.getHeader( "To" )).
                    	getAddress().
                    	getURIWithoutParams();
                    final RegistrationRecord rr = registrationDatabase.get(toAor);
                    if( rr == null ) {
                        printWarning(
	                            "UAS.handleIncomingRequestFromLocalSide( ): " +
	                            "The target user is not registered, so " +
	                            "rejecting the " + incomingRequest.getMethod() + " " +
				"request."
				);
                        try {                     
	                        sendResponse( incomingRequest, 404 );                                                        
                        } catch (SipException e) {                    		
                            handleException(e);
                        }                      
                        return;
                    } else {
                        printDebug(
				    "Forwarding SIP " + 
				    incomingRequest.getMethod() + " to " + toAor + 
				    ", " + rr.getASideIP().toString()
				    );
                        forwardRequestToIP(
					rr.getASideIP(), 
					incomingRequest, 
					rr.getRegisterReceivedOnPort()
					);                    	
                    }                            
                } else {	  
                    // The request is cloned so the original stays intact for the error response
                    // below. The topmost Route header is removed, and a public-side Record-Route
                    // is added so that later requests in the dialog pass through this proxy.
                    SipRequest outgoingRequest = (SipRequest) incomingRequest.clone();	   	    
                    SipHeaderManipUtils.removeTopRoute( outgoingRequest );
                    SipHeaderManipUtils.addRecordRoute(
	                        outgoingRequest,
	                        UserAgent.PUBLIC_SIDE_CONTROLLED,
	                        p2pConfigData
				);

                    int fwdResult = 
	                forwardSIPRequest(outgoingRequest, getOppositeSide());               
                    // Any result other than 200 (404 or 500) is passed back to the sender as the
                    // response code, and the session created for the forwarded copy is dropped.
                    if (fwdResult != 200) {
	                    try {
	                        sendResponse(incomingRequest, fwdResult);
	                        SipSession tempSession = outgoingRequest.getSession();
	                        if( tempSession != null ) {
	                            logger.debug(
	                                    "UAS.doIncomingRequestFromLocalSide( ): " +
	                                    "Invalidating the session that was " +
					    "created for a " +
					    outgoingRequest.getMethod() + " transaction."
					    );
	                            tempSession.invalidate();
	                        }
	                    } catch (SipException e) {
	                        handleException(e);
	                    }	                	
                    }                           
                    // Check if the received request was a NOTIFY
                    // message and in such a case, process it.
                    if( 
                    		incomingRequest.getMethod().equals("NOTIFY") 
                    )
                    {
                    		processNotify( incomingRequest );
                    }
                }
            } else  {                	
                /* The request should not be routed since the sender
                   is not registered. Return a '403 Forbidden' error 
                   response.
                 */
                printWarning(
				"UAS.handleIncomingRequestFromLocalSide( ): " +
				"The sender is not registered, so " +
				"rejecting the " + incomingRequest.getMethod() + " " +
				"request."
				);
                try {                 		 
                    sendResponse(incomingRequest, 403);
                } catch (SipException e) {                	
                	handleException(e);
                }	            	
            }
	    }


            public void processNotify( SipRequest incomingRequest )
            {
            	// Let's first check if the Subscription-State header
                // value contains 'terminated'.
            	ExtensionHeader extHeader = (ExtensionHeader) 
            			incomingRequest.getHeader("Subscription-State");
                
                String status = null;
                
                // A NOTIFY without a Subscription-State header is ignored.
                if( extHeader != null )
                {
                	status = extHeader.getValue();	               		
	            	// The check matches only "Terminated" or "terminated". Other capitalisations
	            	// are not recognised, and the header value is only logged.
	            	if( 
	            			status.indexOf("Terminated")>=0 ||
	            			status.indexOf("terminated")>=0
	            	)
	            	{
	            		printDebug("The local user's Subscription-State has become 'Terminated'");
	            		
	            		if( 
		            			status.indexOf("Probation")>=0 ||
		            			status.indexOf("probation")>=0
		    	        )
	            		{
	            			printDebug( 
	            					"Reason for terminating is probation. " +
	            					"Considering that the local user goes offline." 
	            			);		    	        	
	            		}
	            		else
	            		{
	            			printDebug( "UAS.doIncomingRequestFromLocalSide( ): reason for " +
	            					"terminating is not 'probation'." 
	            			);
	            		}	            		
	            	}
                }
            }

	    /**
	     * A callback that is called upon reception of a SIP request from the 
	     * this UA's side.
	     * @param request Incoming SIP request from the local side.
	     */
	    public void doIncomingRequestLocalSide(SipRequest request) {
	    	// REGISTER and OPTIONS are answered by this proxy itself. Every other local-side
	    	// method is routed.
	    	if( "REGISTER".equals( request.getMethod() ) ) {
	    		handleRegister(request);
            } else if ("OPTIONS".equals(request.getMethod())){
            	handleOptions(request);  
            } else {  
		    	handleIncomingRequestFromLocalSide(request);
		}
	    }
	
	    /**
	     * A callback that is called upon reception of a SIP request from the
	     * public side of the proxy.
	     * @param request Incoming SIP request from the public side.
	     */
		public void doIncomingRequestPublicSide(SipRequest incomingRequest)
		{
		    SipRequest outgoingRequest = (SipRequest) incomingRequest.clone();
		    String toAor = ((ToHeader) incomingRequest.getHeader( "To" )).
		    					 	  getAddress().
		    					 	  getURIWithoutParams();
		    RegistrationRecord registrationRecord = registrationDatabase.get(toAor);
			printDebug("Received an incoming " + incomingRequest.getMethod() + " request from the public side.");
			if (registrationRecord == null)
			{
			    printWarning(
							"UAS.doIncomingRequestPublicSide( ): " +
							"The destination UA (" + toAor + ") is not registered"
			    );
			    try {
			        // Send a 404 response if the request is other than a SUBSCRIBE.
			        if(!(incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")))
			        {
			           sendResponse(incomingRequest,404);
			        }
			    } catch (SipException e) {
			        handleException(e);
			    }
			    
			}
			else
			{	
		    	/* If a SUBSCRIBE message is received, send a 480
		    	   response, since the local user has already terminated
		    	   the subscription.
		    	 */
		    	if(incomingRequest.getMethod().equalsIgnoreCase("SUBSCRIBE")) {
		    		printWarning(
							"UAS.doIncomingRequestPublicSide( ): " +
							"Another user is trying to subscribe to " +
							"the presence status of the local user " +
							"although the local user has terminated " +
							"the subscription."
			    );
			    try {
			        sendResponse( incomingRequest, 480 );
			    } catch (SipException e) {
			        handleException(e);
			    }			    
			    return;
		    	}
			    // The p2p parameter is removed and the Request-URI host and port are rewritten to
			    // the registered endpoint, so the local client receives a request addressed to
			    // itself.
			    outgoingRequest.getRequestURI().removeParameter("p2p");
			    outgoingRequest.setIsP2P(true);
			    IPEndpoint targetIP = registrationRecord.getASideIP();
			    HostPort hostPort = new HostPort(targetIP.getFormattedIpAddress(), targetIP.getPort());
			    outgoingRequest.getRequestURI().setHostPort(hostPort);
			    SipHeaderManipUtils.removeTopRoute( outgoingRequest );
	            SipHeaderManipUtils.addRecordRoute( 
                              outgoingRequest, 
                              UserAgent.LOCAL_SIDE_CONTROLLED,
                              p2pConfigData
			    );
			    int fwdResult = forwardSIPRequest(outgoingRequest, getOppositeSide());
			    // On this side, every forwarding failure, including a failed lookup, is reported
			    // as 500.
			    if (fwdResult != 200)
			    { 
			        try 
			        {
			            sendResponse( incomingRequest, 500 );
			            SipSession tempSession = outgoingRequest.getSession();
			            if( tempSession != null ) 
			            {
			                logger.debug(
			                        "UAS.doIncomingRequestPublicSide( ): " +
			                        "Invalidating the session that was " +
			                        "created for a " +
			                        outgoingRequest.getMethod() + " transaction."
				    );
			                tempSession.invalidate();
			            }
			        } 
			        catch (SipException e) 
			        {
			            handleException(e);
			        }			    	
			    }
		    }
		}
	
	    /**
	     * A callback that is called upon reception of a SIP request.
	     */
		public void doRequest( SipRequest request )
		{
		    // Requests are dispatched by the side this UAS serves, and the logging happens only
		    // after handling.
		    if(getCoreType()==UserAgent.LOCAL_SIDE_CONTROLLED) {
		    	doIncomingRequestLocalSide( request );
		    }
		    else
		    {
		        doIncomingRequestPublicSide( request );	
		    }
		    
		    Logger.log("UAS.doRequest(" + request.toShortString() + ")",
		    		   1
		    ); 
		}
	
	    /**
	     * Forwards the specified SIP request to the specified peer and returns
	     * a status code value.
	     * @param request
	     * @param uac
	     * @param destIP
	     * @param destPort
	     * @return 200 if the request was handed over for sending, otherwise 500
	     */
	    public int forwardSIPRequest(SipRequest request, UAC uac, String destIP, int destPort)
	    {
	        // This overload sends to an explicit destination IP and port. The two-argument version
	        // instead leaves routing to the SIP stack.
	        try {
	            printDebug("Forwarding " + request.toShortString());                     
	            request = SipSession.createSessionForForwardedRequest(uac, request);
				if( request == null ) {
				    logger.warning("ProxyRegistrar.UAS.forwardSIPRequest( ): " +
	        		"WARNING: The request is NULL!"
	        		);
	                return 200;
              }
	            request.send( destIP, destPort );
      	        return 200;           
	        }  catch (SipException e) {
	        	// A SipException is logged through the enclosing handler and mapped to 500. Any
	        	// other exception is also mapped to 500.
	        	handleException(e);
	        	return 500; // Internal Server Error
	        } catch (Exception e) {
	        	printWarning(
	        			"ProxyRegistrar.UAS.forwardSIPRequest( ): " +
	        			"WARNING: An exception was caught: " +
				     e.toString()
	        	);
	        	e.printStackTrace();	        	
				return 500;
	        }
	    }
	    
	    /**
	     * Sub-thread that executes sending a request in the background.
	     */
	    public class SipForwarderWorker extends Thread {
	    	SipRequest outgoingRequest;
	    	SipRequest incomingRequest;
	    	UAC uac;
	    	String destIP;
	    	int destPort;	    	
	    	
	    	public SipForwarderWorker(SipRequest inReq, SipRequest outReq,
	    							  UAC uac, String destIP, int destPort) {
	    		this.outgoingRequest = outReq;
	    		this.incomingRequest = inReq;
	    		this.uac = uac;
	    		this.destIP = destIP;
	    		this.destPort = destPort;	    		
	    	}
	    	
	    	public void run() {
	    		logger.enter("SipForwarderWorker.run()");
	    		int fwdResult = 
	    			forwardSIPRequest(outgoingRequest, uac, destIP, destPort);               
	    		if (fwdResult != 200)
	    		{
	    			try 
	    			{
	    				sendResponse(incomingRequest, fwdResult);
	    			} 
	    			catch (SipException e) 
	    			{
	    				ProxyRegistrar.this.handleException(e);
	    			}
	    		}
	    		logger.exit("SipForwarderWorker.run()");
	    	}
		}
	    
	    /**
		 * Forwards the specified request to the specified IP. The lookup is not
		 * performed in this case.
		 * @param destIpe
		 * @param incomingRequest
		 * @param registerReceivedOnPort The port number on which the incoming SIP REGISTER
		 *                 message was received. This information is stored in
		 *                 our database so that we know where to forward the
		 *                 INVITE messages etc. for the registered user.
		 */
		public void forwardRequestToIP(
				final IPEndpoint destIpe, 
				SipRequest incomingRequest,
				int registerReceivedOnPort
		)
		{ 
			// Only the local-side UAS may forward directly to an IP. Calling this on any other
			// side throws.
			if(getCoreType()!=LOCAL_SIDE_CONTROLLED)
			{
				throw new RuntimeException("ERROR: A non-local-side"
				+" UAS received a callback!");
			}
			
			// Forward the received request as is.
			SipRequest outgoingRequest = (SipRequest) incomingRequest.clone();    	
			
			/* We need to store the port number on which
	    	 the REGISTER message was received because we may
	    	 need to address an INVITE message to the UA that 
	    	 needs to be received on this very port.
			 */
			outgoingRequest.setReceivedOnPort(registerReceivedOnPort);
			
			SipHeaderManipUtils.removeTopRoute(outgoingRequest);
			SipHeaderManipUtils.addRecordRoute(
					outgoingRequest,
					UserAgent.PUBLIC_SIDE_CONTROLLED,
					p2pConfigData
			);
			logger.debug("ProxyRegistrar.UAS.receiveCallback( ): " +
					"The lookup was successful.");
			String targetIP = destIpe.getIpAddress();
			SipForwarderWorker sfw = new SipForwarderWorker(
					incomingRequest,
					outgoingRequest,
					this.getOppositeSide(),
					targetIP,
					destIpe.getPort()
			);
			// The send runs on its own thread, so this callback returns at once. Any failure
			// response is sent from the worker.
			sfw.start();
			logger.exit("ProxyRegistrar.UAS.receiveCallback( )");
		}   
	    
	}
	
	class UAC extends SipUAC
	{
	
	    protected UAC(SipExceptionHandler exceptionHandler,	int coreType)
	    {
	    	super(exceptionHandler, coreType, p2pEngine);
	    }
	    
		/**
		 * A callback function that is called when the UAC receives a SIP
		 * request. This function should never be called since this is a proxy 
		 * and a proxy does normally not receive SIP requests.
		 */
		public void doRequest(SipRequest request)
		{	   	    
		    System.err.println("ProxyRegistrar.UAC.doRequest( ): ERROR: " +
		    		"UAC received a SIP request!");	   
		}
	
		/**
		 * Returns the UAS that is on the opposite side of this UAC.
		 * @return UAS
		 */
		public UAS getOppositeSide()
		{
			if(getCoreType()==UserAgent.PUBLIC_SIDE_CONTROLLED)
			{
				return localUas;
			}
			else
			{
				return publicUas;			
			}
		}
	
		/** 
		 * A callback function that is called when UAC receives a SIP response.
		 * We interpret the result here.
		 * @param response SIP response received from the network.
		 */
		public void doResponse(SipResponse response) {        	
		    Logger.log("doResponse(" + response.toShortString() + ")", 1);
		    try {                	
		        int respCode = response.getStatusCode();                                
		        String method = response.getRequest().getMethod();
		        String reasonPhrase = response.getReasonPhrase();
		        Address toAddress =
		            ((ToHeader) response.getHeader( "To" )).getAddress();
		        printDebug(
		        		"Received a SIP " + method + " '" + 
		        		respCode + " " + reasonPhrase +
						"' response from " + 
						toAddress.getURI().getUserInfo().getUser()
		        );
	                        
                // Do not forward 100 Trying responses
		        // since this is optional behavior
		        if (respCode != 100) {
		        	// Before forwarding a response, the Record-Route entry this side added is
		        	// rewritten to the opposite side's entry.
		        	SipHeaderManipUtils.replaceMyRecordRoute( 
			                response,
			                getCoreType(),
			                getOppositeSide().getCoreType(),
			                p2pConfigData
			    );
		        	getOppositeSide().forwardResponse( response );
		        } else {
		        	printDebug("Not forwarding a SIP 100 Trying response.");
                }
		        
		        // Responses below 200 stop here so that the session stays open for the final
		        // response. Only a final response invalidates the matched session.
		        if (respCode < 200) return;
		        
		        logger.debug(
						"UAC.doResponse( ): Invalidating 'session' that was " +
						"created for a " + method + " transaction."
		        );                                
                SipSession sessionOfResp =
                	this.matchSipSession( response );                
                if( sessionOfResp !=null ) {
                	sessionOfResp.invalidate();
                } else {
                    logger.debug(
                    		"UAC.doResponse( ): Cannot invalidate the session "+
                    		"since the session is NULL."
                    );
                }                                              
		    } catch (SipException e) {    	    	
		    	handleException(e);				
		    }
		}
	}
	
	/**
	 * Prints a warning message
	 * @param text
	 */
	public void printWarning(String text)
	{
	    logger.logToConsole(text, 2 );
	    logger.log(text, 2);
	}	
	
	public void printDebug(String text) {
	    logger.logToConsole(text, 5);
	    logger.log(text, 5);
	}
	
	/**
	 * Sub-thread that listens to text input from the user and quits
	 * the application when 'q' is pressed.
	 */
	public class InputListenerWorker extends Thread {
		public InputListenerWorker() {
		}
	       
		public void run() { 
			while(true) {	    	  
				logger.logToConsole("Press 'q' to quit.", 5);
				String command = AppUtils.readLine(stdin);
				// Input is compared case-insensitively, so Q also quits.
				if (command.equalsIgnoreCase("q")) {            
					LogWriter.getInstance().close();
					System.exit(0);
				}
			}
		}
	}
	
	/**
	 * Handles the specified SipException. 
	 */
	public void handleException(SipException e ) {
		// Exceptions are classified by substring of their text. Closed sockets, client transaction
		// timeouts and ICMP port unreachable are logged at debug level only. Everything else
		// prints a warning and a stack trace.
		String expStr = e.toString();
	    if( expStr.indexOf("Socket closed")>=0 ) {
	    	logger.debug("Socket was closed.");
	    }
	    else if( expStr.indexOf("Timeout in Client Transaction")>=0 ) {
	    	logger.debug(
	    			"ProxyRegistrar.handleException( ): " +
	    			"Timeout in client transaction (normal)."
	    	);
	    } else if( expStr.indexOf("ICMP Port Unreachable")>=0 ) {
	    	logger.debug(
	    			"ProxyRegistrar.handleException( ): " +
	    			"ICMP Port Unreachable (normal)."
	    	); 	
	    } else {
	    	printWarning("ProxyRegistrar.handleException( ): "
	    			+ "ERROR: " + expStr
	    	);
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Forwards the specified SIP request to the specified peer and returns
	 * a status code value.
	 * @param request
	 * @param uac
	 * @return 200 on success, 404 if the P2P lookup failed, otherwise 500
	 */
	public int forwardSIPRequest(SipRequest request, UAC uac )
	{
	    try {
	        printDebug("Sending " + request.toShortString());                     
	        request = SipSession.createSessionForForwardedRequest( uac, request );
			if( request == null ) {
			    logger.warning("ProxyRegistrar.sendInitialRequest( ): " +
        		"WARNING: The request is NULL!"
        		);
                return 200;
            }
	        request.send();
  	        return 200;           
	    } catch (SipException e) {   
	        // Only a P2P lookup failure can produce 404, and only when its DHT event type is 11 or
	        // 21. Any other P2P failure returns 500. P2P failures skip handleException, while
	        // every other SipException goes through it.
	        if( e.wasCausedByP2P() ) {
	        	printWarning("ProxyRegistrar.forwardSIPRequest(): WARNING: P2P Lookup failed: "
	        			+ e.toString());
	            DHTEvent cause = e.getEvent();
	            if (cause != null && 
	            	(cause.getType() == 11 ||
	            	 cause.getType() == 21 
	            	)
	            )
	            {            	 
	            	return 404; // Not Found 
	            }                
	        } else {
	        	handleException(e);
	        }
	        return 500; // Internal Server Error
	    } catch (Exception e) {
	    	printWarning("ProxyRegistrar.forwardSIPRequest(): "
	    			+ "WARNING: An exception was caught: " +
				     e.toString());
	    	e.printStackTrace();	        	
			return 500;
	    }
	}
	
	/**
	 * Processes the command line arguments. The parameter '-cfgFile' must
	 * be followed by the file name of the P2P configuration file.
	 * @param args
	 */
	public void processArguments(String [] args)
	{
	    // With no arguments, the program prints usage and exits with status 0.
	    if (args.length == 0)
	    {
	        System.err.println("ProxyRegistrar.processArguments( ): " +
	        		"ERROR: No arguments specified!");    
	        System.err.println("Example: ProxyRegistrar -cfgFile < file>");
	        System.exit(0);
	    }
	    // Only the first argument is examined, case-insensitively. Any other first argument leaves
	    // the configuration unloaded.
	    if (args[0].equalsIgnoreCase("-cfgFile")) 
	    {              
	        String configFile = args[1];
	        try
	        {
		    	// A read failure also exits with status 0.
		    	AppUtils.readConfigFile(configFile, p2pConfigData, false);                                    
		    } catch (Exception e) {
		    	System.err.println("ERROR while reading the config file:");                            
		    	e.printStackTrace();
		    	System.exit(0);
		    }	        
	    }
	}
	
	private void setConfiguration()
	{
	    // These values override whatever the config file set. usingSip must be set before the user
	    // name generator below reads it.
	    p2pConfigData.setProperty("consoleOutputLevel", 1);   
	    p2pConfigData.setProperty("usingSip", true);	    
    
	    userName = AppUtils.generateUniqueUserName(
            p2pConfigData.getIntProperty("localPort"),
            p2pConfigData.getBooleanProperty("usingSip")
        );
        Configuration.setProperty("SIP_USER_AOR", userName);

	    // Get the necessary config parameter values from p2pConfigData
	    int localSipServerPort = p2pConfigData.getIntProperty("sipServerPortLocal");
	    Configuration.setProperty("SIP_USER_AOR", userName);	    
	    Configuration.setProperty("sipServerPortLocal", String.valueOf(localSipServerPort)); 
	    Configuration.setProperty("sipServerPortPublic", p2pConfigData.getProperty("sipServerPortPublic"));

	    Configuration.setProperty("sipTimerT1", "500");
	    Configuration.setProperty("sipTimerT2", "4000");
	    Configuration.setProperty("sipTimerT4", "5000");

	    // Default proxy settings
	    Configuration.setProperty("SIP_PROXY_URI", "foo");
	    Configuration.setProperty("PROXY_MODE", "yes");  
	    Configuration.setProperty("sipInactivityTimer", 
	    		p2pConfigData.getProperty("sipInactivityTimer"));
	    
	    // Hard-code the local IP
	    p2pConfigData.setLocalIP(
	    		new IPEndpoint(
	    				p2pConfigData.getProperty("localIPStr"),	    						
	    				localSipServerPort,
	    				"udp"
	    		)
	    );
	}
	
	/**
	 * Main method.
	 * To run the proxy-registrar, use the config parameter '-cfgFile'.
	 * The value of this parameter must be followed by a valid *.cfg file.
	 * @param args
	 */
	public static void main(String [] args) {
	    // stdin must be assigned before the constructor runs, because the constructor starts the
	    // input listener that reads from it.
	    stdin = new BufferedReader(new InputStreamReader(System.in));
	    ProxyRegistrar pr = new ProxyRegistrar(args);	    
	}
}
