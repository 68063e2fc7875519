/*
 * Implements a P2ppIPConnection over simulated I/O, built from the simulation key in the core's
 * transport info. One constructor makes a server-side connection bound to a port. The other makes
 * a client connection between two peer ids and sets its state at once. Sending checks the message,
 * resolves the destination and passes a copy to the simulated I/O; byte counts are then recorded
 * in the Reporter singleton, split by method code and by request or response, before the send is
 * logged.
 */
package com.ericsson.p2psip;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.transport.SimuIO;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * Connection over the simulated transport.
 */
public class SimuConnection extends P2ppIPConnection {
	/** Handles this connection's I/O. */
	private SimuIO simuIo;

	// Server socket-constructor:
	protected SimuConnection(P2ppCore core, int port) throws IOException {
		// Passes no peer ids and true, as the other server-side constructors in these files do.
		super(core, null, true, null);
		String simuKey = core.getTransportInfo().getSimulation().getSimuKey();
		// Unlike the client constructor, this I/O is bound to the given port.
		simuIo = new SimuIO(simuKey, port, this);
		logger.logMessage("P2ppSimuConnection( )[1]: Simulated connection was opened [" 
				+ simuIo.getLocalAddress() + ":" + simuIo.getLocalPort() + "]", 5);
	}	

	/**
	 * Constructor: sets up I/O and marks the connection as connected.
	 */
	protected SimuConnection(P2ppCore core, PeerID localPeerID, PeerID remotePeerID) throws IOException {
		super(core, localPeerID, false, remotePeerID);
		String simuKey = core.getTransportInfo().getSimulation().getSimuKey();
		simuIo = new SimuIO(simuKey, this);
		logger.logMessage("P2ppSimuConnection( )[2]: Simulated connection was opened [" 
				+ simuIo.getLocalAddress() + ":" + simuIo.getLocalPort() + "]", 5);
		// Sets state 2 as soon as the I/O exists; the UDP client constructor does the same.
		setState(2);
	}	

	@Override
	public PeerIO getNetworkIO() {
		return simuIo;
	}
	
	@Override
	protected void sendMessage(P2ppMessage message, Peer peer)
	throws IOException {
		checkMessage(message, peer);
		IPEndpoint endpoint = resolveDestinationAddress(peer);
		// A copy of the message is handed to the simulated I/O.
		P2ppMessage messageCopy = new P2ppMessage(message);
        // The returned count is the byte figure used for the statistics below.
        int bytesSent = simuIo.sendStunPacket(messageCopy, endpoint);
        // The send time is stored through setLastReceivedTime, so sending also refreshes that
        // timestamp.
        setLastReceivedTime(TimerFacade.currentTime());
        // A negative count is replaced by an estimate from the message length:
        if (bytesSent < 0) {
            // Example: a message whose calculateLength() is 80 is counted as 100 bytes.
            bytesSent = message.calculateLength() + 20;
        }
        // This is reached only when the estimate is also zero or less; the error is then printed
        // to stderr and the process exits with status 0.
        if (bytesSent <= 0) {
            String errStr = "P2ppSimuConnection.send( ): ERROR: bytes sent is too small: " + bytesSent + "!";
            System.err.println(errStr);
            System.exit(0);
        }        
        // Statistics:
    	recordStats(message, bytesSent);        
		logSentMessage(simuIo, endpoint, message, bytesSent);
	}
	
    /**
     * Generates statistics.
     * @param message The message to be sent.
     * @param numOfBytes Byte count.
     */
    private void recordStats(P2ppMessage message, int numOfBytes) {
        // Byte counts of discardable messages:
        if (message.isDiscardable()) {
            // Discardable messages add to counter 4, and methods 10 and 9 also add to one of
            // categories 29 to 32, chosen by request or response.
            Reporter.getInstance().record(4, (long)numOfBytes);
            int category = -1;
            if (message.getMethodCode() == 10) {
                if (message.isResponse()) {
                    category = 29;
                } else if (message.isRequest()) {
                    category = 32;
                }
            } else if (message.getMethodCode() == 9) {
                if (message.isRequest()) {
                    category = 30;
                } else if (message.isResponse()) {
                    category = 31;
                }
            }
            // Category stays -1 for other methods, or for a message that is neither request nor
            // response, and then nothing more is recorded here.
            if (category >= 0) {
                Reporter.getInstance().record(category, numOfBytes);
            }
        }
        // Collect bandwidth data:
        Reporter statsInstance = Reporter.getInstance();
        // Every message, discardable or not, is also counted per method code, with separate
        // counters for requests and responses; for example, a method 9 request of 120 bytes adds
        // 120 to counter 37.
        boolean isRequest = message.isRequest();
        short methodCode = message.getMethodCode();
        if (isRequest) {
            switch (methodCode) {
            case 5: statsInstance.record(47, numOfBytes); break;
            case 6: statsInstance.record(41, numOfBytes); break;
            case 7: statsInstance.record(45, numOfBytes); break;
            case 9: statsInstance.record(37, numOfBytes); break;
            case 10: statsInstance.record(39, numOfBytes); break;
            case 14: statsInstance.record(43, numOfBytes); break;
            case 27: statsInstance.record(51, numOfBytes); break;
            case 32: statsInstance.record(49, numOfBytes); break;
            default: // ignore
            }
        } else { // not a request
            // Everything that is not a request counts as a response here, and method 27 has no
            // response counter, so its responses go unrecorded.
            switch (methodCode) {
            case 5: statsInstance.record(48, numOfBytes); break;
            case 6: statsInstance.record(42, numOfBytes); break;
            case 7: statsInstance.record(46, numOfBytes); break;
            case 9: statsInstance.record(38, numOfBytes); break;
            case 10: statsInstance.record(40, numOfBytes); break;
            case 14: statsInstance.record(44, numOfBytes); break;
            case 32: statsInstance.record(50, numOfBytes); break;
            default: // ignore
            }
        }
    }	
    
	// Stuff to be subclassed:

	@Override
	protected String getTransportName() {
		return "simu";
	}

}
