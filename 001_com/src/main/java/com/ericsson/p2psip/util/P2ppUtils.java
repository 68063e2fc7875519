package com.ericsson.p2psip.util;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.TransportLayer;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;

/**
 * Provides some utility 
 * methods needed in JIAM implementation.
 */
public class P2ppUtils {
	
	// Constructor
	private P2ppUtils() {};

	/**
	 * Calculates the logarithm base 2 of the input value, rounded to the
	 * nearest integer.
	 */
	public static int log2(int n) {
		// Rounds to the nearest power, with ties going up: log2(3) = 2, log2(5) = 2, log2(6) = 3.
		// Since int n is at most 2^31 - 1, the loop always stops by index 31, so -1 is never
		// returned.
		if (n <= 0) {
			throw new IllegalArgumentException("P2ppUtils.log2( ): Invalid input value: " + n);
		}
		// Handled first so the loop never reaches i = 0, where powerOfTwo[i-1] would be index -1.
		if (n == 1) { 
			return 0;
		}

		int i = 0;

		// loop through the powerOfTwo array 
		for (i = 0; i < powerOfTwo.length; i++) { 
			if (powerOfTwo[i] >= n) {
				// check if n closer to powerOfTwo[i] than to powerOfTwo[i-1]
				// and return index i
				if ((powerOfTwo[i] - n) <= (n - powerOfTwo[i-1])) {
					return i;
				}
				return i - 1;
			}
		}
		return -1; // shouldn't come here
	}
	/**
	 * Prints the contents of a byte array for debugging.
	 */
	public static void printByteArray(byte [] b) {
		System.out.println("Entering P2ppUtils.printByteArray( )");
		for (int i = 0; i < b.length; i++) // loop through the bytes
			System.out.println(i + "th byte: " + BitUtils.toBinaryByteString(b[i]));
		System.out.println("Exiting P2ppUtils.printByteArray( )");
	}
	/**
	 * Gives the textual name of a P2P-Psp message code.
	 */
	public static String getMessageName(int msgCode) {
		// An unknown code gives an empty string, not null, so callers cannot tell it from a
		// missing name by null checks.
		String message = new String();
		switch (msgCode) {
		case 0:
			message = "Enroll";
			break;
		case 1:
			message = "Authenticate";
			break;
		case 2:
			message = "Bootstrap";
			break;
		case 3:
			message = "Join";
			break;
		case 4:
			message = "Leave";
			break;
		case 5:
			message = "KeepAlive";
			break;
		case 6:
			message = "LookupPeer";
			break;
		case 7:
			message = "ExchangeTable";
			break;
		case 8:
			message = "Query";
			break;
		case 9:
			message = "Publish";
			break;
		case 10:
			message = "LookupObject";
			break;
		case 11:
			message = "RemoveObject";
			break;
		case 12:
			message = "Replicate";
			break;
		case 13:
			message = "Transfer";
			break;
		case 14:
			message = "Tunnel";
			break;
		case 15:
			message = "Connect";
			break;
		case 16:
			message = "GetDiagnostics";
			break;
		case 17:
			message = "Crawler";
			break;
		case 18:
			message = "CrawlerError";
			break;
		case 19:
			message = "Update";
			break;
		case 20:
			message = "RemoveReplica";
			break;
		case 21:
			message = "SelfLookup";
			break;
		case 22:
			message = "GetPredecessor";
			break;
		case 23:
			message = "CheckFinger";
			break;
		case 24:
			message = "Ping";
			break;
		case 25:
			message = "Attach";
			break;
		case 26:
			message = "BubbleStorm";
			break;
		case 27:
			message = "Ack";
			break;
		case 28:
			message = "Probe";
			break;
		case 29:
			message = "AppAttach";
			break;
		case 30:
			message = "Close";
			break;
		case 31:
			message = "TransferFH";
			break;	
		case 32:
			message = "MultihopPing";
			break;	
		default:
			// Callers get "" for any code outside 0-32.
			message = ""; // if invalid code
		}
		return message;
	}
	/**
	 * Gives the textual message of a P2ppMessage response status code.
	 */
	
	public static String getStatusText(int code) {
		String statusText = new String();
		switch (code) {
		case 200:
			statusText = "Ok";
			break;
		case 400:
			statusText = "Bad request";
			break;
		case 404:
			statusText = "Not found";
			break;
		case 406:
			statusText = "Request rejected";
			break;		
		case 407:
			statusText = "Join request deferred";
			break;		
		case 410:
			statusText = "TTL hops";
			break;
		case 418:
			statusText = "Timeout";
			break;		
		// if call rejected due leaving
		case 490:
			statusText = "Request rejected since peer is leaving";
			break;
		case 491:
			// if call rejected due joining
			statusText = "Request rejected since peer is joining";
			break;		
			// if call rejected due own PeerID
		case 492:
			statusText = "Request rejected since the sender is the local peer (loop)";
			break;		
		case 493:
			// if call rejected because req. should not be forwarded
			statusText = "Rejected since forwarding not allowed in current state";
			break;		
		case 494:
			// if call rejected by super class
			statusText = "Rejected by super class";
			break;		
		case 495:
			// if call rejected due to routing error  
			statusText = "Rejected due to routing error";
			break;		
		case 496:
			// if call rejected due to send error  
			statusText = "Rejected due send error";
			break; 
		case 497:
			// if call rejected due to a loop
			statusText = "Rejected due to a loop";
			break;
		case 498:
			// if call was responded but the peer is not in cycle
			statusText = "Responder is off-cycle.";
			break;
		case 499:
			// if rejected due to end of measurement 
			statusText = "Response code rejected due to end of measurement";
			break;
		default:
			statusText = "Unknown";
			break;
		}

		return statusText;
	}
	/**
	 * Gives the attribute name for a integer code.
	 */
	
	public static String getAttributeName(int code) {
		String attributeName;
		attributeName = new String();
		switch (code) {
		case 0:
			attributeName = "Peer-Info";
			break;
		case 1:
			attributeName = "P2P-options";
			break;
		case 2:
			attributeName = "Routing-table";
			break;
		case 3:
			attributeName = "Neighbor-table";
			break;
		case 4:
			attributeName = "PLookup";
			break;
		case 5:
			attributeName = "Resource-object";
			break;
		case 6:
			attributeName = "Expires";
			break;
		case 7:
			attributeName = "Request-Options";
			break;
		case 8:
			attributeName = "Owner";
			break;
		case 9:
			attributeName = "Credentials";
			break;
		case 10:
			attributeName = "Uptime";
			break;
		case 11:
			attributeName = "Unhashed-ID";
			break;
		case 12:
			attributeName = "Capacity-Info";
			break;
		case 13:
			attributeName = "Address-Info";
			break;
		case 14:
			attributeName = "Error";
			break;
		case 15:
			attributeName = "ConnectInfo";
			break;
		case 16:
			attributeName = "AckData";
			break;
		case 85:
			attributeName = "UserData";
			break;
		case 86:
			attributeName = "CrawlerData";
			break;
		case 87:
			attributeName = "CrawlerFailed";
			break;
		case 88:
			attributeName = "RLookup";
			break;
		case 89:
			attributeName = "SelfTuningData";
			break;
		case 90:
			attributeName = "FailureHistory";
			break;	
		default:
			attributeName = "";
			break;
		}
		return attributeName;
	}


	/**
	 * Gives the hash algorithm name for a integer code.
	 */
	
	public static String getHashAlgorithmName(int code) {
		String hashName;
		hashName = new String();
		switch (code) {
		case 0:
			hashName = "None";
			break;
		case 1:
			hashName = "SHA-1";
			break;
		case 2:
			hashName = "SHA-256";
			break;
		case 3:
			hashName = "SHA-512";
			break;
		case 4:
			hashName = "MD4";
			break;
		case 5:
			hashName = "MD5";
			break;
		default:
			hashName = "";
			break;
		}
		return hashName;
	}

	/**
	 * Gives the overlay name for a integer code.
	 */
	
	public static String getOverlayName(int code) {
		String overlayName;
		overlayName = new String();
		switch (code) {
		case 0:
			overlayName = "Chord";
			break;
		case 1:
			overlayName = "CAN";
			break;
		case 2:
			overlayName = "Kademlia";
			break;
		case 3:
			overlayName = "Pastry";
			break;
		case 4:
			overlayName = "Bamboo";
			break;
		case 5:
			overlayName = "Tapestry";
			break;
		case 6:
			overlayName = "Accordion";
			break;
		case 7:
			overlayName = "Skipnet";
			break;
		case 8:
			overlayName = "Mercury";
			break;
		case 9:
			overlayName = "Gia";
			break;
		default:
			overlayName = "";
			break;
		}
		return overlayName;
	}
	/**
	 * Returns 2^exp (2 raised to the power exp).
	 */
	public static int twoToPower(int exp) {
		int i = 0;
		int two = 1;

		// Overflows for exp >= 31: 2^31 wraps to Integer.MIN_VALUE, and exp 32 gives 0. A negative
		// exp returns 1.
		for (i = 0; i < exp; i++) {
			two *= 2;
		}
		return two;
	}
	/**
	 * Returns a power of two from an array which has power of two values 
	 * from 2^0 to 2^32.
	 */
	public static int getPowerOfTwo(int index) {
		// The cast truncates index 31 to Integer.MIN_VALUE and index 32 to 0. An index outside
		// 0-32 throws ArrayIndexOutOfBoundsException.
		return (int) powerOfTwo[index];
	}
	/**
	 * Returns a PeerID of 2 raised to the power <i>exp</i> (2^<i>exp</i>)
	 * as a PeerID, numOfBytes must give the number of bytes used by a Peer Id. 
	 */   
	public static PeerID twoToPowerPeerId(int exp, int numOfBytes) {
		int i = 0;
		int b = 0;
		int w = 0;

        Log log = Log.create("P2ppUtils");

		// validate the parameters
		if (exp >= 8 * numOfBytes || exp < 0) {
			throw new java.lang.NumberFormatException("P2ppUtils.twoToPowerReturnPeerID( ): " +
					"invalid exp: " + exp);
		}

		byte [] result = new byte[numOfBytes];

		// first set every bit to value 0
		for (i=0; i<numOfBytes; i++) {
			result[i] = 0;
		}
		// calculate which byte to use
		b = numOfBytes - 1 - (exp / 8);
		w = exp % 8;

		// set a bit w of byte b to value 1 and get the modified result 
		result[b] = BitUtils.setBit(result[b], w, 1);

		PeerID resultPeer = new PeerID(result, numOfBytes);
        if (log.getLevel() >= 6) {
		    log.dev("P2ppUtils.twoToPowerReturnPeerID( ): byte=" + b + ", bit=" + w + ", result:\n" + 
		    resultPeer.toString());
        }
		return resultPeer;
	}
	/**
	 * Returns a PeerID of 2 raised to the power <i>exp</i> (2^<i>exp</i>) -1
	 * as a PeerID, numOfBytes must give the number of bytes used by a Peer ID. 
	 */   
	public static PeerID twoToPowerMinusOnePeerId(int exp, int numOfBytes) {
		int i = 0;
		int b = 0;
		int w = 0;

        Log log = Log.create("P2ppUtils");

		// validate the parameters
		if (exp > 8 * numOfBytes || exp < 0) {
			throw new java.lang.NumberFormatException("P2ppUtils.twoToPowerMinusOneReturnPeerID( ): " +
					"invalid exp: " + exp);
		}

		byte [] result = new byte[numOfBytes];

		// first set every bit to value 0
		for (i=0; i<numOfBytes; i++) {
			result[i] = 0;
		}
		// This branch sets bit 0, so exp 0 yields 1 rather than 2^0 - 1 = 0.
		if (exp == 0) { // special case: only the lowest bit is set
			b = numOfBytes - 1;
			w = 0;
			// set a bit w of byte b to value 1 and get the modified result 
			result[b] = BitUtils.setBit(result[b], w, 1);

			PeerID resultPeer = new PeerID(result, numOfBytes);
            if (log.getLevel() >= 6) {	
			    log.dev("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): " +
					"result:\n" + resultPeer.toString());
            }
			return resultPeer;
		}

		// The top set bit is exp - 1. Example: exp 12 with 4 bytes gives byte 2 and bit 3, with
		// byte 3 = 0xff and byte 2 = 0x0f, i.e. 0x00000fff.
		b = numOfBytes - 1 - ((exp -1) / 8);
		w = (exp -1) % 8;

		// set all bytes after byte b to value 11111111
		for (i=numOfBytes-1; i>b; i--) {
			result[i] = (byte) 0xff;
		}
		// set the bits b up to bit w to value 1
		for (i=0; i<=w; i++) {
			// set bit i of byte b to value 1 and get the modified result 
			result[b] = BitUtils.setBit(result[b], i, 1);
		}

		PeerID resultPeer = new PeerID(result, numOfBytes);
        if (log.getLevel() >= 6) {
		    log.dev("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): byte=" +   
				b + ", bit=" + w + ", result:\n" + resultPeer.toString());
        }
		return resultPeer;
	}
	/**
	 * Updates the statistics (traffic report & measurement data) at the
	 * sender's end for an outgoing message.
	 *
	 * @param out P2ppMessage being sent
	 * @param config NetworkConfig for recording measurement information
	 * @param connection TransportLayer of the message (not used)
	 */
	public static void sendMessage(P2ppMessage out, NetworkConfig config, TransportLayer connection) {
		int msgLength; 
		
		short flags = out.header.getFlags();
		int seq = 0;

		// A zero header length means the length was not yet set, so it is computed. The added 20
		// is counted on top of the header length in both branches.
		if (out.header.getLength() == 0) { // message has not been finalized
			msgLength = out.calculateLength() + 20;
		} else {
			msgLength = out.header.getLength() + 20;
		}

		if (out.isDiscardable()) {
			// report the out-traffic
			Reporter.getInstance().report(5, msgLength);
		}

		// update statistics 
		if (out.isRequest()) { // if the message is a request
			config.record(msgLength, flags, out.getSequence());
		} else { // message is a response
			config.record(msgLength, flags);
		} 

	}
    
    /**
     * Checks if a given P2P-Psp message type is allowed to be forwarded.
     * 
     * @param code Message code from the message header
     * @param subcode Nested message code, checked only for message code 27
     */
    public static boolean isForwardable(int code, int subcode) {

        boolean result = false;
  
        switch (code) {
        case 0: // Enroll
            result = true;
            break;
        case 1: // Authenticate
            result = true;
            break;
        case 2: // Bootstrap
            result = true;
            break;
        case 3: // Join
            result = true;
            break;
        case 4: // Leave
            result = true;
            break;
        case 5: // KeepAlive
            result = true;
            break;
        case 6: // LookupPeer
            result = true;
            break;
        case 7: // ExchangeTable
            result = true;
            break;
        case 8: // Query
            result = true;
            break;
        case 12: // Replicate
            result = true;
            break;
        case 13: // Transfer
            result = true;
            break;
        case 15: // Connect
            result = true;
            break;
        case 16: // GetDiagnostics
            result = true;
            break;
        case 17: // Crawler
            result = true;
            break;
        case 18: // CrawlerError
            result = true;
            break;
        case 19: // Update
            result = true;
            break;
        case 20: // RemoveReplica
            result = true;
            break;
        case 21: // SelfLookup
            result = true;
            break;
        case 22: // GetPredecessor
            result = true;
            break;
        case 23: // CheckFinger
            result = true;
            break;
        case 24: // Ping
            result = true;
            break;
        case 25: // Attach
            result = true;
            break;
        // The nested code is checked with subcode -1, so a code-27 wrapper nested inside another
        // one is never forwardable.
        case 27:
        	// need to check the nested type
        	result = isForwardable(subcode, -1);
        	break;
        case 28: // Probe
            result = true;
            break;
        case 30: // Close
            result = true;
            break;
        case 31: // TransferFH
            result = true;
            break;
        default:
        	break;
        }
        
        return result;
    }

    /**
     * Reports if a message can be received in a given peer's state.
     * 
     * @param state The peer's state
     * @param configuration Configuration consulted for state 3
     */
    public static boolean isAllowedInState(int state, ConfigData configuration) {

        boolean result = false;
        switch (state) {
        case 2:
        	result = true;
            break;
        case 3:
            // State 3 is accepted only for datagram transport. The break inside both branches
            // keeps it from falling through to case 4.
            if (configuration.usesDatagramTransport()) {
                result = true;
                break;
            } else {
                result = false;
                break;
            }
        case 4:
            result = true;
            break;
        case 5:
            result = true;
            break;
        case 7:
            result = true;
            break;
        case 8:
            result = true;
            break;
        case 12:
            result = true;
            break;
        case 13:
            result = true;
            break;
        case 15:
            result = true;
            break;
        case 17:
            result = true;
            break;
        case 18:
            result = true;
            break;
        case 19:
            result = true;
            break;
        case 20:
            result = true;
            break;
        case 22:
            result = true;
            break;
        case 23:
            result = true;
            break;
        case 24:
            result = true;
            break;
        case 27:
            result = true;
            break;
        case 28:
            result = true;
            break;
        case 30:
            result = true;
            break;
        case 31:
            result = true;
            break;
        default:
        	break;
        }

        return result;
    }
    
    /**
     * Extracts user string from an P2P-Psp URI when present. If not, returns original URI character string.
     * Assumes URI in P2PS form, i.e. sip: uri.
     *  
     * @param uri P2P-Psp URI
     * @return username extracted from URI or URI if username not present.
     */
    public static String extractUser(String uri) {

        int colon;
        int at;
        String result = null;
  
        if (uri == null){
          return null;
        }
        
        colon = uri.indexOf( ':' );
        if( colon < 0 ){
          // The URI doesn't have any colon, and therefore neither user part. Return everything.
          return uri;
        }
        
        // Only an '@' after the first colon counts. Example: "sip:alice@host" gives "alice", and
        // "sip:host" is returned unchanged.
        at = uri.indexOf( '@', colon );
        if( at < 0 ){
          // The URI doesn't have at-sign, and therefore no user part. Return everything.
          return uri;
        }
        // There's user part in the URI. Extract it.
        result = uri.substring( colon + 1, at );
        return result;
    }

    /**
     * Valid power of two values from 2^0 to 2^32.
     */    
    private static final long [] powerOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 
		4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576,
		2097152, 4194304, 8388608, 16777216, 33554432, 67108864,
		134217728, 268435456, 536870912, 1073741824, 2147483648L, 4294967296L };
}
