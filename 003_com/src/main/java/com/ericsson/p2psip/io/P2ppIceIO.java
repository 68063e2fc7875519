package com.ericsson.p2psip.io;

import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.ice.IceCandidatePair;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.selrivex.ice.Address;
import com.selrivex.ice.Candidate;
import com.selrivex.ice.CandidatePair;
import com.selrivex.ice.DataMessage;
import com.selrivex.ice.Ice;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SocketIO implementation on top of the ICE library.
 */
public class P2ppIceIO
    implements SocketIO {
    
    private Ice ice;
    private P2pSipLogger logger = P2pSipLogger.getInstance("P2ppIceIO");

    /** A vector of locally gathered candidates. */
    private Vector localCandidates;

    /** The remote address to which we are sending. */
    private IPEndpoint remoteAddr;

    /**
     * close() called, so it is expected that the receive() throws an Exception.
     */
    private boolean closing = false;


    /** The id of the single address of ICE so far. **/
    private static final int DEFAULT_COMPONENT_ID = 0;
    
    
    /**
     * Time between connectivity checks in milliseconds.
     * Recommended values: RTP traffic: 20 ms, non-RTP: 500 ms. 
     */
    public static final int TIME_BETWEEN_CHECKS_NON_RTP = 500;
    /**
     * This value is passed to ice.setTimeBetweenChecks by callers that carry RTP traffic; 500 is
     * the non-RTP counterpart.
     */
    public static final int TIME_BETWEEN_CHECKS_RTP = 20;
    

    /**
     * Stun server addresses and an optional TURN server address shall be set.
     * 
     * @param stunAddresses	vector with the discovered STUN servers
     * @param turnServer	The address of selected turn server, if any; null otherwise.
     * @param cfg	The configuration data.
     * @param isControlling		Whether we are controlling.
     * @param timeBetweenChecks	Time between connectivity checks.
     * 
     */
    public P2ppIceIO(Vector stunAddresses, IPEndpoint turnServer, ConfigData cfg, boolean isControlling, int timeBetweenChecks)
        throws java.io.IOException {
    	
    	String turnServerStr;
    	
    	turnServerStr = "n/a";

    	if (turnServer != null)
    		turnServerStr = turnServer.toString();
    	
        // Printing the STUN and TURN servers...
        if (stunAddresses != null) {
        	logToConsoleAndFile("P2ppIceIO.<init>: Got " + stunAddresses.size() + " STUN servers: {" +
        			stunServersToStr(stunAddresses) + "}. TURN server: " + turnServerStr, 4);
        } else {
        	logToConsoleAndFile("P2ppIceIO.<init>: TURN server: " + turnServerStr + ", no STUN servers.", 4);
        }

        logger.info("P2ppIceIO.<init>: Is controlling: " + isControlling);

        localCandidates = new Vector();

        short[] componentIDs;
        Vector localAddresses = new Vector();
        
        // Only the configured local IP is offered. This list is used only by the Ice constructor
        // taken when getJavaVersion() returns 1.
        localAddresses.addElement(cfg.getLocalIP().getIpAddress());

        componentIDs = new short[1];
        componentIDs[0] = DEFAULT_COMPONENT_ID;

        Vector serverAddrVector=null;
        // add STUN server addresses, if existing
        if (stunAddresses != null) {
        	serverAddrVector = ipeVectorToStunServerAddrVector(stunAddresses);
        } else {
        	serverAddrVector = new Vector();
        }
        // if a TURN server address was found, it is added to the vector.
        // The disableTURN property removes the TURN server.
        if (turnServer != null && !cfg.getBooleanProperty("disableTURN"))
        {
        	Address turnServerA = new Address(turnServer.getIpAddress(), turnServer.getPort(), (byte) 2);
        	serverAddrVector.addElement(turnServerA);
        }

        
        // The constructor chosen depends on the Java version reported. Only version 1 passes
        // explicit local addresses.
        if (MyDatagramSocket.getJavaVersion() == 1)
        	ice = new Ice(serverAddrVector, localAddresses, componentIDs, isControlling);
        else
        	ice = new Ice(serverAddrVector, componentIDs, isControlling);
        
		// This must be set before gathering and checks begin, so that the chosen interval applies
		// to them.
		ice.setTimeBetweenChecks(timeBetweenChecks);
        
        try {
        	logToConsoleAndFile("P2ppIceIO.<init>: ICE candidate gathering is started.", 4);
            storeCandidates(ice.gatherCandidates());
            logToConsoleAndFile("P2ppIceIO.<init>: ICE candidate gathering finished.", 4);

        } catch (Exception e) {
        	e.printStackTrace();
            // Any gathering failure is rethrown as IOException, so a half-built object is never
            // returned.
            throw new java.io.IOException("P2ppIceIO.<init>: An Exception was caught: " + e.toString());
        }

        // remoteAddr stays null until connectivity checks complete or the first datagram arrives.
        remoteAddr = null;
        logger.exit("P2ppIceIO.<init>");
    }


    /**
     * Store the given candidate vector to localCandidates.
     * @param candidates
     */
    private void storeCandidates(Vector candidates) {

        for (int i = 0; i < candidates.size(); i++) {
            Candidate temp = (Candidate) (candidates.elementAt(i));

            IceCandidate ic = new IceCandidate(temp);

            localCandidates.addElement(ic);
        }

    	// Candidates without a foundation (negative) get small numbers starting at 1. Candidates
    	// that share a foundation string share one number. For example, the strings A, B, A give
    	// 1, 2, 1.
    	byte foundationNo = 1;

    	for (int i = 0; i < localCandidates.size(); i++) {
    		IceCandidate temp = (IceCandidate) (localCandidates.elementAt(i));
    		 	 
    		if (temp.getFoundation() < 0) {
    			String foundationStr = temp.getFoundationStr();

    		    temp.setFoundation(foundationNo);
    			 
    		    // The scan starts at i, so the current candidate and all later matches get the
    		    // same number. Earlier matches were already numbered on a previous pass.
    		    for (int k = i; k < localCandidates.size(); k++) {
    		    	IceCandidate temp2 = (IceCandidate) (localCandidates.elementAt(k));
    		    	if (temp2.getFoundationStr().equals(foundationStr)) {
    		    		temp2.setFoundation(foundationNo);
    		    	}
    		    }
    			 
    		    foundationNo++;
    		}
    	 }
    }

    /**
     * Returns the vector containing the locally gathered candidates.
     * @return a Vector with candidates.
     */
    public Vector getIceCandidates() {
        return localCandidates;
    }
    
    public String getLocalAddress() throws java.io.IOException {

        // Get the address of the first candidate with address type 0.
        if(localCandidates == null) {
        	logger.error("P2ppIceIO.getLocalAddress( ): localCandidates is NULL!");
        	return null;
        }

        for (int i = 0; i < localCandidates.size(); i++) {
            IceCandidate ic = (IceCandidate) (localCandidates.elementAt(i));
            
            if (ic == null) {
            	logger.error("P2ppIceIO.getLocalAddress( ): localCandidates.elementAt(" + i + ") is NULL!");
            	return null;
            }
            
            if (ic.getAddressType() == 0) {
            	
            	Address transAddr = ic.getTransportAddress();
            	
            	if(transAddr == null) {
            		logger.error("P2ppIceIO.getLocalAddress( ): ic.getTransportAddress() is NULL!");
            		return null;
            	}
            	
            	return transAddr.getAddress();
            }
        }

        return null;
    }
    
	/**
	 * This method is used to return the local address and port of the selected candidate. The
	 * method should be called after the pair with which the connectivity check has succeeded has
	 * been selected.
	 * 
	 * @return The address and port of the selected local candidate.
	 */
    public IPEndpoint getIPEOfSelectedLocalCandidate() {

    	Address addr;
	
    	// "Many agents will have just a single component and MUST thus use the default component,
    	// which is 0."
    	addr = ice.getTransportAddress(DEFAULT_COMPONENT_ID);
    	
        // This throws if ICE has not yet chosen an address for the component, so call it only
        // after a pair has been selected.
        return new IPEndpoint(addr.getAddress(), addr.getPort());
    }
    
    public int getLocalPort() throws java.io.IOException {


        for (int i = 0; i < localCandidates.size(); i++) {
            IceCandidate ic = (IceCandidate) (localCandidates.elementAt(i));
            if (ic.getAddressType() == 0) {
                return ic.getTransportAddress().getPort();
            }
        }

        // Then just return a port that is not used.
        return -2;
    }

    public String getRemoteAddress() throws java.io.IOException {
        if (remoteAddr != null) {
            return remoteAddr.getIpAddress();
        } else {
            return null;
        }
    }

    public int getRemotePort() throws java.io.IOException {
        if (remoteAddr != null) {
            return remoteAddr.getPort();
        } else {
            return -2;
        }
    }

    public IPEndpoint getRemoteIPEndpoint() {
        return remoteAddr;
    }

    public void send(byte[] bytes, IPEndpoint dest)
        throws java.io.IOException {

        // The remote address to which we send was in the connectivity checks,
        // so it does not need to be set here.

        try {
            // The dest argument is ignored. ICE sends to the pair selected during the connectivity
            // checks.
            ice.send(bytes, DEFAULT_COMPONENT_ID);
        } catch (Exception e) {
        	e.printStackTrace();
            throw new java.io.IOException("P2ppIceIO.send( ): An Exception was caught: " + e.toString());
        }
    }

    public void close() throws java.io.IOException {
        try {
            // The flag is set before closing, so a receive() blocked at that moment can report in
            // its exception that close was under way.
            closing = true;
            ice.close();
        } catch (Exception e) {
        	e.printStackTrace();
            throw new java.io.IOException("P2ppIceIO.close(): An Exception was caught: " + e.toString());
        }
    }

    public byte[] receive()
        throws P2pSipIOException {

        logger.enter("P2ppIceIO.receive()");

        // A null datagram is turned into a P2pSipIOException, whose message says whether close()
        // had been called.
        DataMessage datagram = ice.receive(DEFAULT_COMPONENT_ID);
        if (datagram == null) {
        	throw new P2pSipIOException
        	("P2ppIceIO.receive(): A null datagram was received from the Stun object! Was connection being closed: "
        	+ closing);
        }

        logger.info("P2ppIceIO.receive(): A datagram was received from address: "
        		+ datagram.getDescription());

        // Get the source IP address of the received packet...
        IPEndpoint sourceAddr = IOUtils.parseDatagramSourceUri(datagram.getDescription());
        
        // If remoteAddr has not been initialized...
        if (remoteAddr == null) {

        	logger.info("P2ppIceIO.receive( ): Remote address has not been set yet."
        			+ " Setting it to " + sourceAddr.toString());
        	remoteAddr = sourceAddr;
        } else {
        	if (!sourceAddr.equals(remoteAddr)) {
        		logger.warning("P2ppIceIO.receive( ): WARNING: The source address of the datagram ("
        				+ sourceAddr.toString()
        				+ ") does not equal the remote target address ("
        				+ remoteAddr.toString() + ").");
        	}
        }

        logger.exit("P2ppIceIO.receive()");
        return datagram.getData();
    }

    /**
     * Starts connectivity checks towards remote candidates.
     *
     * @param remoteCandidates vector of IceCandidates for the remote end to be tested
     */
    public IceCandidatePair startConnectivityChecks(Vector remoteCandidates)
    throws Exception {

    	Candidate cand;
    	IceCandidate temp;

    	// Vector of remote ICE library candidates; converted from remoteCandidates.
    	Vector remoteCandidatesForIceLibrary = new Vector();
    	
    	IceCandidatePair icp;
    	CandidatePair cp;
    	Address remoteCand;

    	logToConsoleAndFile("Entering method P2ppIceIO.startConnectivityChecks( ): remote candidates: " + remoteCandidates.size(),
    			4);

    	for (int i = 0; i < remoteCandidates.size(); i++) {
    		temp = (IceCandidate) (remoteCandidates.elementAt(i));

    		cand = temp.toCandidate();
    		remoteCandidatesForIceLibrary.addElement(cand);
    	}


    	Hashtable pairs = ice.startConnectivityChecks(remoteCandidatesForIceLibrary);

    	// "Many agents will have just a single component and MUST thus use the default component, which is 0."
    	cp = (CandidatePair) pairs.get(String.valueOf(DEFAULT_COMPONENT_ID));

    	// If ICE selected no pair for the component, this method throws instead of returning null.
    	if (cp == null)
    		throw new NullPointerException("P2ppIceIO.startConnectivityChecks( ): The candidate pair"
    				+ " returned by ICE is null!");

    	icp = new IceCandidatePair(cp);

		remoteCand = icp.getRemote().getTransportAddress();
		// The selected remote candidate becomes the send and receive target, tagged with the
		// "stun" transport.
		remoteAddr = new IPEndpoint(remoteCand.getAddress(), remoteCand.getPort(), "stun");

		logToConsoleAndFile("Exiting method P2ppIceIO.startConnectivityChecks( ): Selected pair: " + icp.toString(),
				4);
		
        return icp;
    }
    
    private void logToConsoleAndFile(String text, int level) {
    	logger.log(text, level);
    }
    
    
    private static String stunServersToStr(Vector servers) {
    	String result = "";
    	IPEndpoint ipe;
    	
    	for (int i=0; i<servers.size(); i++) {
    		ipe = (IPEndpoint) servers.elementAt(i);
    		result = result + ipe.toStringWithoutTransport();
    		// The separator is left out after the last server, so for example two servers print as
    		// "a:1, b:2".
    		if (i < servers.size()-1)
    			result = result + ", ";
    	}
    	
    	return result;
    }

    /**
     * Converts a vector of IPEndpoints to a vector of STUN server Address objects.
     */
    private Vector ipeVectorToStunServerAddrVector(Vector ipes) {
    	Vector result = new Vector();
    	IPEndpoint ipe;
    	Address a;
    	
    	for (int i=0; i<ipes.size(); i++) {
    		ipe = (IPEndpoint) ipes.elementAt(i);
    		a = new Address(ipe.getIpAddress(), ipe.getPort());
    		// Server type 1 marks the entry as STUN, unlike the TURN entry, which uses 2.
    		a.setServerType((byte) 1);
    		result.addElement(a);
    	}
    	
    	return result;
    }
}
