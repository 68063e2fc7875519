/*
 * Collects static helpers for the protocol: integer and PeerID powers of two, lookups from numeric
 * codes to printable names, counters for received messages, and tests that sort request types into
 * maintenance traffic or requests served locally. The power-of-two helpers share one constant
 * table of longs. The PeerID builders put low-order bits in the last byte of the array, so byte 0
 * holds the highest bits. Each name lookup maps an unknown code to a fixed fallback string instead
 * of throwing. Apart from that table, no state is kept between calls.
 */
package com.ericsson.p2psip.util;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * This class is a collection of utilities that are commonly used in the
 * protocol.
 */
public class P2ppUtils {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private P2ppUtils() {
    }

    /**
     * Holds 2^0 through 2^32, 33 entries, as longs so that 2^31 and 2^32 fit; log2 scans it and
     * twoToPowerOptimized indexes it by exponent.
     */
    private static final long[] powerTwo = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000,
	    0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000, 0x4000000, 0x8000000, 0x10000000, 0x20000000, 0x40000000,
	    0x80000000L, 0x100000000L };

    /**
     * Computes the log base 2 of the argument, using the table of powers of
     * two.
     * 
     * @param value
     *            a generic value
     * @return log2(value) rounded to the nearest integer
     * */
    public static int log2(int value) {
	// Zero and negative input has no logarithm, so it is rejected before the table scan.
	if (value <= 0)
	    throw new IllegalArgumentException("P2ppUtils.log2( ): Invalid input value: " + value);
	// Handled apart because the scan below reads powerTwo[i - 1]; for value 1 the match would be
	// at i = 0 and the read at index -1. With value >= 2 the first match is at i >= 1.
	if (value == 1)
	    return 0;

	// Finds the first power at or above value and the power just below it, then returns whichever
	// exponent is closer, a tie going to the larger. Example: 5 lies between 4 and 8 at distances
	// 1 and 3, giving 2; 6 is 2 from both, giving 3.
	for (int i = 0; i < powerTwo.length; i++) {
	    if (powerTwo[i] >= value) {
		long difference1, difference2, small, large;
		large = powerTwo[i];
		small = powerTwo[i - 1];

		difference1 = large - value;
		difference2 = value - small;

		if (difference1 <= difference2)
		    return i;
		else
		    return i - 1;
	    }
	}
	return -1;
    }

    /**
     * Prints the entry line, then each byte on its own standard-output line with its index, in the
     * form BitOperations.byteToString gives; a null array throws NullPointerException after the
     * entry line.
     */
    public static void printByteArray(byte b[]) {
	System.out.println("Entering P2ppUtils.printByteArray( )");
	for (int i = 0; i < b.length; i++)
	    System.out.println(i + "th byte: " + BitOperations.byteToString(b[i]));
	System.out.println("Exiting P2ppUtils.printByteArray( )");
    }

    /**
     * Maps request type codes 0 to 32 to message names; any other code, negative ones included,
     * gives an empty string, never null.
     */
    public static String getMessageName(int type) {
	String name = new String();

	switch (type) {
	case 0:
	    name = "Enroll";
	    break;
	case 1:
	    name = "Authenticate";
	    break;
	case 2:
	    name = "Bootstrap";
	    break;
	case 3:
	    name = "Join";
	    break;
	case 4:
	    name = "Leave";
	    break;
	case 5:
	    name = "KeepAlive";
	    break;
	case 6:
	    name = "LookupPeer";
	    break;
	case 7:
	    name = "ExchangeTable";
	    break;
	case 8:
	    name = "Query";
	    break;
	case 9:
	    name = "Publish";
	    break;
	case 10:
	    name = "LookupObject";
	    break;
	case 11:
	    name = "RemoveObject";
	    break;
	case 12:
	    name = "Replicate";
	    break;
	case 13:
	    name = "Transfer";
	    break;
	case 14:
	    name = "Tunnel";
	    break;
	case 15:
	    name = "Connect";
	    break;
	case 16:
	    name = "GetDiagnostics";
	    break;
	case 17:
	    name = "Crawler";
	    break;
	case 18:
	    name = "CrawlerError";
	    break;
	case 19:
	    name = "Update";
	    break;
	case 20:
	    name = "RemoveReplica";
	    break;
	case 21:
	    name = "SelfLookup";
	    break;
	case 22:
	    name = "GetPredecessor";
	    break;
	case 23:
	    name = "CheckFinger";
	    break;
	case 24:
	    name = "Ping";
	    break;
	case 25:
	    name = "Attach";
	    break;
	case 26:
	    name = "BubbleStorm";
	    break;
	case 27:
	    name = "Ack";
	    break;
	case 28:
	    name = "Probe";
	    break;
	case 29:
	    name = "AppAttach";
	    break;
	case 30:
	    name = "Close";
	    break;
	case 31:
	    name = "TransferFH";
	    break;
	case 32:
	    name = "MultihopPing";
	    break;
	default:
	    name = "";
	    break;
	}
	return name;
    }

    /**
     * Case labels must be distinct compile-time constants from P2ppConstants, so adding a response
     * code whose value equals one already listed stops this switch from compiling. Codes without a
     * case give "Unknown".
     */
    public static String getRespReasonPhrase(int respCode) {
	String reasonPhrase = new String();
	switch (respCode) {
	case P2ppConstants.OK:
	    reasonPhrase = "Ok";
	    break;
	case P2ppConstants.BAD_REQUEST:
	    reasonPhrase = "Bad request";
	    break;
	case P2ppConstants.RESPONSE_CODE_NOT_FOUND:
	    reasonPhrase = "Not found";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED:
	    reasonPhrase = "Request rejected";
	    break;
	case P2ppConstants.RESPONSE_CODE_JOIN_REQUEST_DEFERRED:
	    reasonPhrase = "Join request deferred";
	    break;
	case P2ppConstants.RESPONSE_CODE_TTL_HOPS:
	    reasonPhrase = "TTL hops";
	    break;
	case P2ppConstants.RESPONSE_CODE_TIMEOUT:
	    reasonPhrase = "Timeout";
	    break;

	case P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE:
	    reasonPhrase = "Request rejected since peer is leaving";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_JOINING:
	    reasonPhrase = "Request rejected since peer is joining";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF:
	    reasonPhrase = "Request rejected since the sender is the local peer (loop)";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_STATE:
	    reasonPhrase = "Rejected since forwarding not allowed in current state";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_SUPER:
	    reasonPhrase = "Rejected by super class";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING:
	    reasonPhrase = "Rejected due to routing error";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR:
	    reasonPhrase = "Rejected due send error";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_LOOP:
	    reasonPhrase = "Rejected due to a loop";
	    break;
	case P2ppConstants.RESPONSE_CODE_OFF_CYCLE:
	    reasonPhrase = "Responder is off-cycle.";
	    break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_END_OF_MEASUREMENT:
	    reasonPhrase = "Response code rejected due to end of measurement";
	    break;
	default:
	    reasonPhrase = "Unknown";
	    break;
	}
	return reasonPhrase;
    }

    /**
     * Maps object type codes from P2ppConstants to display names; codes without a case give an
     * empty string.
     */
    public static String objTypeToString(int objType) {
	String name = new String();

	switch (objType) {
	case P2ppConstants.PEER_INFO:
	    name = "Peer-Info";
	    break;
	case P2ppConstants.P2P_OPTIONS:
	    name = "P2P-options";
	    break;
	case P2ppConstants.ROUTING_TABLE:
	    name = "Routing-table";
	    break;
	case P2ppConstants.NEIGHBOR_TABLE:
	    name = "Neighbor-table";
	    break;
	case P2ppConstants.PLOOKUP:
	    name = "PLookup";
	    break;
	case P2ppConstants.RESOURCE_OBJECT:
	    name = "Resource-object";
	    break;
	case P2ppConstants.EXPIRES:
	    name = "Expires";
	    break;
	case P2ppConstants.REQUEST_OPTIONS:
	    name = "Request-Options";
	    break;
	case P2ppConstants.OWNER:
	    name = "Owner";
	    break;
	case P2ppConstants.CREDENTIALS:
	    name = "Credentials";
	    break;
	case P2ppConstants.UPTIME:
	    name = "Uptime";
	    break;
	case P2ppConstants.UNHASHED_ID:
	    name = "Unhashed-ID";
	    break;
	case P2ppConstants.CAPACITY_INFO:
	    name = "Capacity-Info";
	    break;
	case P2ppConstants.ADDRESS_INFO:
	    name = "Address-Info";
	    break;
	case P2ppConstants.ERROR:
	    name = "Error";
	    break;
	case P2ppConstants.CONNECT_INFO:
	    name = "ConnectInfo";
	    break;
	case P2ppConstants.ACK_DATA:
	    name = "AckData";
	    break;
	case P2ppConstants.USER_DATA:
	    name = "UserData";
	    break;
	case P2ppConstants.CRAWLER_DATA:
	    name = "CrawlerData";
	    break;
	case P2ppConstants.CRAWLER_FAILED:
	    name = "CrawlerFailed";
	    break;
	case P2ppConstants.RLOOKUP:
	    name = "RLookup";
	    break;
	case P2ppConstants.SELF_TUNING_DATA:
	    name = "SelfTuningData";
	    break;
	case P2ppConstants.FAILURE_HISTORY:
	    name = "FailureHistory";
	    break;
	case P2ppConstants.PAYLOAD:
	    name = "Payload";
	    break;
	default:
	    name = "";
	    break;
	}
	return name;
    }

    /**
     * Maps hash algorithm codes 0 to 5 to names; any other code gives an empty string.
     */
    public static String hashAlgorithmToString(int algorithm) {
	String name = new String();
	switch (algorithm) {
	case 0:
	    name = "None";
	    break;
	case 1:
	    name = "SHA-1";
	    break;
	case 2:
	    name = "SHA-256";
	    break;
	case 3:
	    name = "SHA-512";
	    break;
	case 4:
	    name = "MD4";
	    break;
	case 5:
	    name = "MD5";
	    break;
	default:
	    name = "";
	    break;
	}
	return name;
    }

    /**
     * Maps overlay algorithm codes 0 to 9 to names; any other code gives an empty string.
     */
    public static String p2pAlgorithmToString(int algorithm) {
	String name = new String();
	switch (algorithm) {
	case 0:
	    name = "Chord";
	    break;
	case 1:
	    name = "CAN";
	    break;
	case 2:
	    name = "Kademlia";
	    break;
	case 3:
	    name = "Pastry";
	    break;
	case 4:
	    name = "Bamboo";
	    break;
	case 5:
	    name = "Tapestry";
	    break;
	case 6:
	    name = "Accordion";
	    break;
	case 7:
	    name = "Skipnet";
	    break;
	case 8:
	    name = "Mercury";
	    break;
	case 9:
	    name = "Gia";
	    break;
	default:
	    name = "";
	    break;
	}
	return name;
    }

    /**
     * Computes 2 raised to 'exp'.
     * 
     * */
    public static int twoToPower(int exp) {
	// Doubles exp times, so an exp of zero or below yields 1. The int product wraps: exp 31 gives
	// Integer.MIN_VALUE, and exp 32 or more gives 0.
	int number = 1;
	for (int i = 0; i < exp; i++)
	    number *= 2;
	return number;
    }

    public static int twoToPowerOptimized(int exp) {
	// Matches twoToPower for exp 0 to 32, since casting 2^31 and 2^32 to int gives
	// Integer.MIN_VALUE and 0. An exp below 0 or above 32 throws ArrayIndexOutOfBoundsException.
	return (int) powerTwo[exp];
    }

    /**
     * Returns a PeerID of pidLen bytes holding the value 2^exp.
     * 
     * @param exp
     *            the exponent, from 0 to (8 * pidLen) - 1
     */
    public static PeerID twoToPowerReturnPeerID(int exp, int pidLen) {
	P2pSipLogger logger;
	byte b[];
	int byteToManipulate, bitToManipulate;

	logger = P2pSipLogger.getInstance("P2ppUtils");
	// Exp must name a bit inside the pidLen bytes, that is 0 to 8 * pidLen - 1; otherwise
	// NumberFormatException.
	if (exp >= 8 * pidLen || exp < 0) {
	    throw new NumberFormatException("P2ppUtils.twoToPowerReturnPeerID( ): invalid exp: " + exp);
	}
	b = new byte[pidLen];
	for (int i = 0; i < pidLen; i++)
	    b[i] = 0;
	// Bit exp is counted from the end of the array: byte pidLen - 1 - exp / 8, bit exp % 8 within
	// it. Example: pidLen 20 and exp 10 give byte 18, bit 2.
	byteToManipulate = pidLen - 1 - exp / 8;
	bitToManipulate = exp % 8;
	b[byteToManipulate] = BitOperations.setBitInByte(b[byteToManipulate], bitToManipulate, 1);
	PeerID pd = new PeerID(b, pidLen);
	// The level check keeps the dev string, including pd.toString(), from being built unless level
	// 6 is on.
	if (logger.checkLevel() >= 6)
	    logger.dev("P2ppUtils.twoToPowerReturnPeerID( ): byte=" + byteToManipulate + ", bit=" + bitToManipulate + ", result:\n" + pd.toString());
	return pd;
    }

    /**
     * 
     * Returns a PeerID of pidLen bytes holding the value (2^exp)-1; for
     * exp == 0 the value 1 is returned.
     * 
     * @param exp
     *            the exponent, from 0 to 8 * pidLen
     */
    public static PeerID twoToPowerMinusOneReturnPeerID(int exp, int pidLen) {

	P2pSipLogger logger;
	byte b[] = null;
	int byteToManipulate, bitToManipulate;

	logger = P2pSipLogger.getInstance("P2ppUtils");

	// Unlike twoToPowerReturnPeerID, exp may equal 8 * pidLen, which fills every byte.
	if (exp > 8 * pidLen || exp < 0)
	    throw new NumberFormatException("P2ppUtils.twoToPowerMinusOneReturnPeerID( ): invalid exp: " + exp);
	b = new byte[pidLen];
	for (int i = 0; i < pidLen; i++)
	    b[i] = 0;
	// Exp 0 yields 1 rather than 2^0 - 1 = 0, by setting bit 0 of the last byte.
	if (exp == 0) {
	    b[pidLen - 1] = BitOperations.setBitInByte(b[pidLen - 1], 0, 1);
	    PeerID pd = new PeerID(b, pidLen);

	    if (logger.checkLevel() >= 6)
		logger.dev("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): " + "result:\n" + pd.toString());
	    return pd;
	}
	// The highest set bit is exp - 1. Every byte after its byte becomes 0xFF, then bits 0 through
	// (exp - 1) % 8 of its byte are set. Example: pidLen 20 and exp 12 give byte 18, bit 3; byte
	// 19 is filled and byte 18 gets bits 0 to 3, so the low 12 bits are set: 4095.
	byteToManipulate = pidLen - 1 - (exp - 1) / 8;
	bitToManipulate = (exp - 1) % 8;
	// -1 as a byte has all eight bits set.
	for (int i = pidLen - 1; i > byteToManipulate; i--)
	    b[i] = -1;
	for (int i = 0; i <= bitToManipulate; i++)
	    b[byteToManipulate] = BitOperations.setBitInByte(b[byteToManipulate], i, 1);

	PeerID pd = new PeerID(b, pidLen);
	if (logger.checkLevel() >= 6)
	    logger.dev("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): byte=" + byteToManipulate + ", bit=" + bitToManipulate + ", result:\n"
		    + pd.toString());

	return pd;
    }

    /**
     * Updates the reception counters with a received message; the length
     * counted includes the 20 bytes of the common header.
     */
    public static void incrementMessageReceptionCounters(P2ppMessage receivedMessage, MeasurementData measurementData, DHTAlgorithm DHT) {
	int requestType;
	int messageLength = 0;
	requestType = receivedMessage.commonHeader.requestType();
	// The counted size is the header's length field plus 20 for the common header; when that field
	// is 0, calculateLength() supplies the body size instead.
	if (receivedMessage.commonHeader.messageLength() == 0)
	    messageLength = receivedMessage.calculateLength() + 20;
	else
	    messageLength = receivedMessage.commonHeader.messageLength() + 20;
	// Redirection-related messages also add their size to SrvDscStats sum 5, in addition to the
	// counters below.
	if (receivedMessage.getIsRedirRelated())
	    SrvDscStats.getInstance().incrementSum(5, messageLength);
	// Requests are counted with their response code as well; responses only with size and type.
	if (receivedMessage.isRequest())
	    measurementData.incrementRequestsReceived(messageLength, requestType, receivedMessage.responseCode());
	else
	    measurementData.incrementResponsesReceived(messageLength, requestType);

    }

    /**
     * 
     * Tells whether the request type is a maintenance message. For an ACK,
     * the acknowledged message type decides.
     * 
     * @param requestType
     * @param messageType
     *            type of the acknowledged message, used for ACK only
     * @return TRUE if requestType is a maintenance message, FALSE otherwise
     */
    public static boolean isMaintenanceMessage(int requestType, int messageType) {

	// Each listed type returns true; a type without a case returns false.
	switch (requestType) {
	case P2ppConstants.ENROLL:

	    return true;
	case P2ppConstants.BOOTSTRAP:

	    return true;
	case P2ppConstants.AUTHENTICATE:

	    return true;
	case P2ppConstants.JOIN:

	    return true;
	case P2ppConstants.LEAVE:

	    return true;
	case P2ppConstants.KEEP_ALIVE:

	    return true;
	case P2ppConstants.LOOKUP_PEER:

	    return true;
	case P2ppConstants.EXCHANGE_TABLE:

	    return true;
	case P2ppConstants.QUERY:

	    return true;
	case P2ppConstants.REPLICATE:

	    return true;
	case P2ppConstants.TRANSFER:

	    return true;
	case P2ppConstants.CONNECT:

	    return true;
	case P2ppConstants.GET_DIAGNOSTICS:

	    return true;
	case P2ppConstants.CRAWLER:

	    return true;
	case P2ppConstants.CRAWLER_ERROR:

	    return true;
	case P2ppConstants.UPDATE:

	    return true;
	case P2ppConstants.REMOVE_REPLICA:

	    return true;
	case P2ppConstants.SELF_LOOKUP:

	    return true;
	case P2ppConstants.GET_PREDECESSOR:

	    return true;
	case P2ppConstants.CHECK_FINGER:

	    return true;
	case P2ppConstants.PING:

	    return true;
	case P2ppConstants.ATTACH:

	    return true;
	// An ACK is classed by the acknowledged type in messageType. The -1 passed on as the next
	// messageType is read only if messageType is itself ACK.
	case P2ppConstants.ACK:
	    return isMaintenanceMessage(messageType, -1);
	case P2ppConstants.PROBE:

	    return true;
	case P2ppConstants.CLOSE:

	    return true;
	case P2ppConstants.TRANSFER_FH:

	    return true;
	default:

	    return false;
	}
    }

    /**
     * Unlike isMaintenanceMessage, ACK is true whatever it acknowledges. ENROLL, AUTHENTICATE,
     * LOOKUP_PEER, GET_DIAGNOSTICS, SELF_LOOKUP and ATTACH have no case here, so they return
     * false. Their constants are distinct from every label listed here, since all share one switch
     * in isMaintenanceMessage.
     */
    public static boolean isAlwaysLocallyServedRequestType(int requestType, ConfigData cfgData) {

	switch (requestType) {

	case P2ppConstants.BOOTSTRAP:

	    return true;
	case P2ppConstants.JOIN:

	    // JOIN counts only when cfgData reports unreliable transport; cfgData is read only in this
	    // case, so a null cfgData throws only for JOIN.
	    if (cfgData.isUnreliableTransport())
		return true;
	    else
		return false;
	case P2ppConstants.LEAVE:

	    return true;
	case P2ppConstants.KEEP_ALIVE:

	    return true;
	case P2ppConstants.EXCHANGE_TABLE:

	    return true;
	case P2ppConstants.QUERY:

	    return true;
	case P2ppConstants.REPLICATE:

	    return true;
	case P2ppConstants.TRANSFER:

	    return true;
	case P2ppConstants.CONNECT:

	    return true;
	case P2ppConstants.CRAWLER:

	    return true;
	case P2ppConstants.CRAWLER_ERROR:

	    return true;
	case P2ppConstants.UPDATE:

	    return true;
	case P2ppConstants.REMOVE_REPLICA:

	    return true;
	case P2ppConstants.GET_PREDECESSOR:

	    return true;
	case P2ppConstants.CHECK_FINGER:

	    return true;
	case P2ppConstants.PING:

	    return true;
	case P2ppConstants.ACK:
	    return true;
	case P2ppConstants.PROBE:

	    return true;
	case P2ppConstants.CLOSE:

	    return true;
	case P2ppConstants.TRANSFER_FH:

	    return true;
	default:

	    return false;
	}
    }

    /**
     * Returns the text between the first ':' and the first '@' after it, so "sip:user@host" gives
     * "user". Input with no ':', or with no '@' after it, comes back unchanged; null gives null.
     */
    public static String getShortUserName(String userName) {
	if (userName == null)
	    return null;
	int start = userName.indexOf(':');
	if (start < 0)
	    return userName;
	int end = userName.indexOf('@', start);
	if (end < 0)
	    return userName;
	return userName.substring(start + 1, end);
    }
}
