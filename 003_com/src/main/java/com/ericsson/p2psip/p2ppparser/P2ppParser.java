package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppMsgValidator;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * This class parses a byte array representing an already encoded P2PP message.
 */
public class P2ppParser {

	/**
	 * Should always point at the next place in the encoded message that hasn't
	 * been parsed yet.
	 */
	public int counter = 0;
	/** Set to the length of the message, excluding the common header. */
	public int msgLenExclComHdr = 0;
	/** Length in bytes of a hash from the algorithm expected to be used. */
	private int algorithmLength;
	/** Before the method parse() is invoked (for the first time), the value of
	 * this variable is 0.
	 * The value of the variable is increased in parse(). It should be set
	 * to the place where the next message starts in the buffer.
	 */
	private int startOfNextMsg;

	/** A pointer to the P2PP logger, shared by all instances. */
	private static P2pSipLogger logger = null;

	
	/**
	 * The fixed value STUN puts in bytes 4-7. It is only used to log that a STUN message was
	 * received.
	 */
	private static final int stunMagicCookie = 0x2112A442;
	
	/**
	 * Constructor used in order to create an instance without specifying the
	 * format of the Peer-ID.
	 */
	protected P2ppParser () {}

	/**
	 * Constructs a parser. 
	 * 
	 * @param algorithmLen An integer specifying the
	 * size (in number of bytes) of a hash from the algorithm expected to be
	 * used. Note that since Peer-IDs are encoded in TLV objects, it is also
	 * possible to specify an algorithmLen of 0 (in order to indicate that the 
	 * length of the hash won't be the same for different Peer-IDs). Allowed 
	 * values: 0 or greater than 0.
	 * 
	 */
	public P2ppParser(int algorithmLen) {
		// Create the logger if it hasn't been created yet.
		if (P2ppParser.logger == null) {
			// Static, and created by the first instance built through this constructor. All
			// instances then log through it.
			P2ppParser.logger = P2pSipLogger.getInstance("P2ppParser");
		}

		// Initialize the essential variables.
		this.counter = 0;
		this.msgLenExclComHdr = 0;
		// 0 makes parsePLookup read a 2-byte length before each Peer-ID. The value is also passed
		// to each ResourceObject and PLookup; parsePeerInfo does not use it.
		this.algorithmLength = algorithmLen;
		// No message has been parsed yet.
		this.startOfNextMsg = 0;
	}

	/**
	 * Used for parsing. Takes an encoded P2PP message in the form of a
	 * sequence of bytes and a newly created P2ppMessage as parameters. 
	 * Outputs a decoded P2ppMessage.
	 * 
	 * @param encodedMsg A byte array containing an encoded P2PP message.
	 * It may also contain more than one P2PP message. The point where
	 * the parsing of the next message should start is saved by the parser.
	 * @param decodedMsg The P2ppMessage which will be filled with parsed
	 * objects from the header and all objects of the next P2PP message in
	 * the parameter encodedMsg.
	 * @return false in case there was some error while parsing, true otherwise.
	 * @throws P2ppParseException
	 */
	public boolean parse(byte[] encodedMsg, P2ppMessage decodedMsg) 
	throws P2ppParseException {
		// counter is reset on every call but startOfNextMsg is not, so repeated calls on the same
		// buffer walk through its messages one by one. A parser instance therefore follows one
		// buffer at a time.
		logger.log("Entering P2ppParser.parse()", 5);
		// Initialize the essential variables.
		this.counter = 0;
		this.msgLenExclComHdr = 0;
		
		if (decodedMsg == null) {
			logger.log("P2ppParser.parse(): ERROR: decodedMsg is null", 1);
			return false;
		}
		
		// First parse the Common Header.
		CommonHeader commonHeader = new CommonHeader();
		encodedMsg = parseCommonHeader(encodedMsg, commonHeader);
		
		// null covers a short buffer, a wrong version, T-bits or request type, an invalid length,
		// or a length past the buffer end. A wrong magic cookie throws instead.
		if (encodedMsg == null) {
			return false;
		}
		
		// The header is stored before the objects are parsed because parseObjects reads the
		// request type from it for CLOSE messages. A failed object parse leaves the header, and
		// any objects already stored, in decodedMsg.
		decodedMsg.commonHeader = commonHeader;
		
		// Parse the objects in the P2PP message.
		if (!parseObjects(encodedMsg, decodedMsg)) {
			return false;
		}
		
		logger.log("Exiting (successfully) P2ppParser.parse()", 5);
		return true;
	}
	
	/**
	 * Used for parsing. Takes an encoded P2PP message in the form of a
	 * sequence of bytes as a parameter, and returns the decoded message as
	 * the output parameter decodedMsgs. It will be a Vector with messages,
	 * in the same order as in the input parameter receivedBuffer.
	 * 
	 * @param receivedBuffer A byte array. It usually contains one or more
	 * encoded P2PP messages, starting at their beginning.
	 * @param decodedMsgs The output parameter in which all encoded messages
	 * will be placed. It has to be a Vector of P2ppMessage objects. This
	 * object should be initialized before invoking this method.
	 * @param transport A String representing the transport over which the
	 * buffer was received.
	 * @return The number of decoded messages, as was placed in the parameter decodedMsgs.
	 * @throws P2ppParseException
	 */
	public int parse(byte[] receivedBuffer, Vector decodedMsgs, 
			String transport) throws P2ppParseException {
		logger.log("Entering P2ppParser.parse()", 5);
		
		if (decodedMsgs == null) {
			logger.log("P2ppParser.parse(): ERROR: decodedMsgs is null", 1);
			return 0;
		}

		boolean goOn = true;
		int numberOfMessages = 0;

		// receivedBuffer can hold multiple messages. Here, every one of them
		// will be parsed.
		while (goOn) {
			// numberOfMessages only counts attempts. The result is decodedMsgs.size(), which also
			// counts any elements the caller put in the Vector before the call.
			numberOfMessages++;
	 		logger.log("P2ppParser.parse( ): Starting to parse message "
					+ numberOfMessages + ".", 5);
			// The Parser hasn't parsed anything yet in this message.
			this.counter = 0;
			this.msgLenExclComHdr = 0;
			
			P2ppMessage decodedMsg = new P2ppMessage();

			// First parse the Common Header.
			CommonHeader commonHeader = new CommonHeader();
			byte[] encodedMsg = parseCommonHeader(receivedBuffer, commonHeader);

			if (encodedMsg == null) {
				// A header that fails mid-buffer stops the loop. Bytes after startOfNextMsg are
				// not looked at, and messages already added stay in decodedMsgs.
				return decodedMsgs.size();
			}
			
			decodedMsg.commonHeader = commonHeader;

			// Parse the objects in the P2PP message.
			if (parseObjects(encodedMsg, decodedMsg)) {
				decodedMsgs.addElement(decodedMsg);
			}
			// Should only parse the buffer once in case of UDP.
			if (transport.equalsIgnoreCase("udp") == false
					&& startOfNextMsg != receivedBuffer.length) {
				goOn = true;
			} else {
				goOn = false;
			}

		}
 		logger.log("Exiting (successfully) P2ppParser.parse(): "
				+ decodedMsgs.size() + " messages were decoded.", 5);
		return decodedMsgs.size();
	}

	/**
	 * Should be called after the Common Header has been parsed. Parses all
	 * TLV objects in encodedMsg and puts them in
	 * their respective subtype of the P2ppObject class. Fills in the
	 * decodedMsg object with the parsed TLV objects.
	 * 
	 * @param encodedMsg
	 *            A byte array containing the message whose objects should
	 *            be parsed.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return true if the method was executed successfully, false otherwise.
	 *         Object that have been already parsed are not deleted by this 
	 *         method.
	 * @throws P2ppParseException
	 */
	public boolean parseObjects(byte[] encodedMsg, P2ppMessage decodedMsg) 
	throws P2ppParseException {
		/*
		 * This boolean is used to break the while-loop after it has been
		 * worked through the whole message.
		 */
		boolean keepLooping = true;
		while (keepLooping) {
			TlvObject objectHeader = new TlvObject(0, (byte) 0, 0);
			boolean result = true;
			
			// A TLV object header is 6 bytes long.
			if (counter + 6 > encodedMsg.length) {
 				logger.log("P2ppParser.parseObjects( ): WARNING: Length "
					+ "of the remaining message (" + (encodedMsg.length - counter) + 
						") is less than the length of a TLV object header (" +
							6 + ")", 2);
				if (decodedMsg.getCommonHeader().requestType() == P2ppConstants.CLOSE) {
					// The message body of this request type is parsed
					// elsewhere.
					return true;
				} else {
					return false;
				}
			}

			// Parse the type and length of the TLV object, and then filter on 
			// object type.
			if (parseObjectHeader(encodedMsg, objectHeader) == false) {
				return false;
			}
	 		logger.log("P2ppParser.parseObjects( ): object type: "
					+ objectHeader.objectType() + ", object length: "
					+ objectHeader.objectLength(), 6);

			// Bounds the declared length by what is left in the message copy.
			if (objectHeader.objectLength() > encodedMsg.length - counter) {
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Length "
	 					+ "specified in the header (" 
						+ objectHeader.objectLength() 
						+ ") is longer than the " + "remaining bytes in "
						+ "the message (" + (encodedMsg.length - counter) + ")", 2);
				return false;
			}

			// The type of the object should now be known. Filter on that and
			// parse according to it.
			switch (objectHeader.objectType()) {
			case P2ppConstants.EXPIRES:
				Expires exp = parseExpires(encodedMsg, objectHeader);
				result = true;
				// A later top-level Expires replaces an earlier one.
				decodedMsg.expires = exp;
				break;
			// Objects that belong only inside a Peer-Info are skipped by their declared length,
			// and the message still parses.
			case P2ppConstants.UPTIME:
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Uptime Object-Type "
						+ "was encountered outside of a Peer-Info object!.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.RLOOKUP:
				result = parseRLookup(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.PLOOKUP:
				result = parsePLookup(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.PEER_INFO:
				PeerInfo pi = parsePeerInfo(encodedMsg, objectHeader, decodedMsg);
				if (pi == null) {
					result = false;
				} else {
					result = true;
					// Every top-level Peer-Info is kept, in order.
					decodedMsg.peerInfos.addElement(pi);
				}
				break;
			case P2ppConstants.UNHASHED_ID:
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Unhashed-ID Object-Type "
						+ "was encountered outside of a Peer-Info object!.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.ADDRESS_INFO:
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Address-INFO Object-Type "
						+ "was encountered outside of a Peer-Info object!.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.CAPACITY_INFO:
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Capacity-Info Object-Type "
						+ "was encountered outside of a Peer-Info object!.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.ROUTING_TABLE:
			case P2ppConstants.NEIGHBOR_TABLE:
				result = parseTable(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.RESOURCE_OBJECT:
				// The ResourceObject constructor reads through the EncodedMsg cursor. counter is
				// taken back from the cursor so the next header is read where the object ended.
				// The Self-Tuning-Data, Failure-History and Payload cases work the same way.
				EncodedMsg em = new EncodedMsg(encodedMsg, counter);
				ResourceObject temp = new ResourceObject(em,
						objectHeader.AB, algorithmLength, 
						objectHeader.objectLength());
				counter = em.getPos();
				decodedMsg.resourceObjects.addElement(temp);
				result = true;
				break;
			case P2ppConstants.OWNER:
	 			logger.log("P2ppParser.parseObjects( ): OWNER Object-Type is not " +
	 					"supported yet.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.CREDENTIALS:
	 			logger.log("P2ppParser.parseObjects( ): CREDENTIALS Object-Type is not " +
	 					"supported yet.", 2);
				counter += objectHeader.objectLength();
				break;
			case P2ppConstants.USER_DATA:
				result = parseUserData(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.SELF_TUNING_DATA:
				EncodedMsg emSelfTuningData = new EncodedMsg(encodedMsg, counter);
				SelfTuningData selfTuningData = new SelfTuningData(emSelfTuningData,
						objectHeader.AB);
				counter = emSelfTuningData.getPos();
				decodedMsg.addSelfTuningData(selfTuningData);
				result = true;
				break;
			case P2ppConstants.P2P_OPTIONS:
				result = parseP2pOptions(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.REQUEST_OPTIONS:
				result = parseRequestOptions(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.ACK_DATA:
				result = parseAckData(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.CONNECT_INFO:
				result = parseConnectInfo(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.CRAWLER_DATA:
				result = parseCrawlerData(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.CRAWLER_FAILED:
				result = parseCrawlerFailed(encodedMsg, objectHeader, decodedMsg);
				break;
			case P2ppConstants.FAILURE_HISTORY:
				EncodedMsg emFailureHistory = new EncodedMsg(encodedMsg, counter);
				Failures temp2 = new Failures(emFailureHistory, objectHeader.AB());
				counter = emFailureHistory.getPos();
				decodedMsg.setFailureHistory(temp2);
	 			logger.dev("P2ppParser.parseObjects( ): Parsed a FailureHistory object.");
				result = true;
				break;
			case P2ppConstants.PAYLOAD:
				EncodedMsg emPayload = new EncodedMsg(encodedMsg, counter);
				Payload payload = new Payload(emPayload, objectHeader.AB());
				counter = emPayload.getPos();
				decodedMsg.setPayload(payload);
	 			logger.dev("P2ppParser.parseObjects( ): Parsed a Payload object.");
				result = true;
				break;
				
			case P2ppConstants.ERROR:
	 			logger.log("P2ppParser.parseObjects( ): ERROR Object-Type is not " +
	 					"supported yet.", 2);
				counter += objectHeader.objectLength();
				break;
			default:
	 			logger.log("P2ppParser.parseObjects( ): WARNING: Unrecognized "
						+ "Object-Type was encountered: " 
							+ objectHeader.objectType(), 2);
				counter += objectHeader.objectLength();
			}
			
			// Handlers may also throw. Either way, objects stored so far stay in decodedMsg.
			if (result == false) {
				return false;
			}
			
			// Quit the while-loop if we have passed the last object. The
			// common header is 20 bytes long.
			int msgLength = this.msgLenExclComHdr + 20;
			if (counter >= msgLength) {
	 			logger.log("P2ppParser.parseObjects( ): Everything has been parsed: counter (" 
						+ counter + ") >= " + "message length (" + msgLength + ").", 5);
				keepLooping = false;
			}
		}
		return true;
	}
	
	/**
	 * Parses a Peer-Info object that is encapsulated in another parent object,
	 * such as in Routing Table or Neighbor Table.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param parentObjHdr
	 *            The parent object header of the Peer-Info.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @param startOfParentObj
	 *            Pointer to the start of the parent object.
	 * @return A Peer-Info object.
	 * @throws P2ppParseException
	 */
	public PeerInfo parseEncapsulatedPeerInfo(byte[] encodedMsg, TlvObject parentObjHdr,
			P2ppMessage decodedMsg, int startOfParentObj) throws P2ppParseException {
		// Start with parsing the Object Header of the encapsulated Peer-Info.
		TlvObject innerObjHdr = new TlvObject(0, (byte) 0, 0);
		// Number of bytes read, starting from the beginning of the parent object.
		int bytesRead = counter - startOfParentObj;
		// bytesRead counts from startOfParentObj, which parseTable sets at the entry-count byte,
		// so that byte counts too. Example: with a parent length of 60 and 27 bytes read, the
		// header needs 27 + 6 = 33 <= 60. Overruns throw the unchecked IndexOutOfBoundsException,
		// not P2ppParseException.
		if ((bytesRead + 6) > parentObjHdr.objectLength()) {
			throw new IndexOutOfBoundsException("P2ppParser.parseNeighborTable( ): " +
					"Index out of bounds: bytesRead + TlvObject.headerLength > " +
					"objHeader.objectLength(), i.e. " + bytesRead + "+" 
					+ 6 + ">" 
					+ parentObjHdr.objectLength());
		}
		if (parseObjectHeader(encodedMsg, innerObjHdr) == false) {
			return null;
		}
		bytesRead += 6;
		// The inner body must fit in what the parent has left after this header.
		if (innerObjHdr.objectLength() > parentObjHdr.objectLength() - bytesRead) {
			throw new IndexOutOfBoundsException("P2ppParser.processAdditionalInfo( ): " +
			"bytesRead + innerObjHdr.objectLength() > objHeader.objectLength().");
		}
		
		// Then parse the Peer-Info object itself.
		PeerInfo pi = parsePeerInfo(encodedMsg, innerObjHdr, decodedMsg);
		if (pi == null) {
	 			logger.dev("P2ppParser.parseNeighborTable( ): Something went wrong " +
	 					"when parsing the Peer-Info.");
				return null;
			}
		return pi;
	}
	
	/**
	 * Parses a User Data object. Puts the result in a UserData object.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header the User Data object.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return true if successful, otherwise false.
	 */
	public boolean parseUserData(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		int bytesRead = 0;
		
		// Layout: join delay, F-bit plus uptime, fast start time and time to end, 4 bytes each,
		// then the user name. For example, a length of 20 gives a 4-byte user name and a length of
		// 16 an empty one.
		if (objHeader.objectLength() <= 4) {
			throw new IndexOutOfBoundsException("P2ppParser.parseUserData( ): " +
					"WARNING: Length of UserData object (" + objHeader.objectLength() + 
					") is less than or equal to (" + 4 + ")");
		}

		int joinDelay = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		this.counter += 4;
		bytesRead += 4;
		
		int uptimeRow = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		// Fast start has the F-bit set.
		int fBit = BitOperations.getBitInInt(uptimeRow, 31);
		boolean fastStart = false;
		if (fBit == 1) {
			fastStart = true;
		}
		// The last 31 bits are the uptime.
		int uptime = BitOperations.getBitsInIntAsInt(uptimeRow, 0, 31);
		this.counter += 4;
		bytesRead += 4;
		
		int fastStartTime = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		this.counter += 4;
		bytesRead += 4;
		
		int timeToEnd = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		this.counter += 4;
		bytesRead += 4;
		
		// The rest of the object is the user name.
		int userNameLength = objHeader.objectLength() - bytesRead;
		// Negative when the object is shorter than the 16 fixed bytes, which have already been
		// read by this point.
		if (userNameLength < 0) {
			throw new IndexOutOfBoundsException("P2ppParser.parseUserData( ): " +
					"WARNING: Length of UserData object (" + objHeader.objectLength() + 
					") is less than (" + bytesRead + ")");
		}

		byte[] userName = new byte[userNameLength];
		System.arraycopy(encodedMsg, this.counter, userName, 0, userNameLength); 
		this.counter += userNameLength;
		bytesRead += userNameLength;
		
		UserData ud = new UserData(objHeader.AB(), userName, joinDelay, uptime,
				fastStart, fastStartTime, timeToEnd);
		decodedMsg.userData = ud;
		return true;
	}

	/**
	 * Parses a counter row of the Crawler-Data object.
	 * @param counters The array in which the counters which were read
	 * should be placed. Gets modified by the method.
	 * @param counterRow The integer which represents the counter row which will
	 * be parsed.
	 * @param firstCounterID The counter ID of the first (largest) counter to be read
	 * in this row.
	 */
	private void parseCounterRow(int[] counters, int counterRow, 
			int firstCounterID) {
		// The starting index is always 2.
		int startIndex = 2;
		// Six 5-bit counters sit in bits 2-31, and bits 0-1 are not read. The lowest field goes to
		// the highest index: with firstCounterID 6, bits 2-6 fill counters[5] and bits 27-31 fill
		// counters[0]. firstCounterID must lie between 6 and counters.length.
		int numberOfCounters = 6;
		for (int i = 1; i <= numberOfCounters; i++) {
			// A mask for the first counter.
			int mask = 0;
			mask = BitOperations.setBitsInInt(mask, 0, 5, 31);

			// Read the appropriate bits.
			counters[firstCounterID - i] = 
					BitOperations.getBitsInIntAsInt(counterRow, startIndex, 5) & 
					mask;
			
			startIndex += 5;
		}
	}
	
	/**
	 * Parses a Crawler Data object. 
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header the Crawler Data object.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return true if successful, otherwise false.
	 * @throws P2ppParseException
	 */
	public boolean parseCrawlerData(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) throws P2ppParseException {
		logger.log("Entering P2ppParser.parseCrawlerData( ).", 6);
		// The fixed part is 20 bytes: direction and hops, an 8-byte send time, and two counter
		// rows. Anything beyond that is one encapsulated Address-Info.
		int bytesRead = 0;
		
		if (objHeader.objectLength() <= 4) {
			throw new IndexOutOfBoundsException("P2ppParser.parseCrawlerData( ): " +
					"WARNING: Length of CrawlerData object (" + objHeader.objectLength() + 
					") is less than or equal to (" + 4 + ")");
		}
		
		// This is the first row of the Crawler-Data object.
		int firstRow = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		// Direction is the 32nd bit.
		byte direction = BitOperations.getBitInInt(firstRow, 31);
		// The rest is the final-hops.
		int hopsLeft = BitOperations.getBitsInIntAsInt(firstRow, 0, 31);
		this.counter += 4;
		
		long sendTime = BitOperations.mergeBytesToLong(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3],
				encodedMsg[this.counter + 4], encodedMsg[this.counter + 5], 
				encodedMsg[this.counter + 6], encodedMsg[this.counter + 7]);
		this.counter += 8;
		bytesRead += 12;

		// Counter row 1: Will hold parsed counters 1-6, called counter 6 to 1.
		// Counter row 2: Will hold parsed counters 7-12.
		// Create the array that will hold the counters.
		int numberOfCounters = 12;
		int[] counters = new int[numberOfCounters];
		
		// Read the counter field.
		int counterRow = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		// Parse the counter row.
		parseCounterRow(counters, counterRow, 6);
		this.counter += 4;
		bytesRead += 4;
		
		// Read the second row of counters.
		counterRow = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		// Fills counters[11] down to counters[6].
		parseCounterRow(counters, counterRow, 12);
		this.counter += 4;
		bytesRead += 4;
		
		AddressInfo ai = null;
		// Parsing of the additional information part is only necessary if
		// the length of this object is greater than bytesRead.
		if (objHeader.objectLength() > bytesRead) {
			if ((bytesRead + 6) > objHeader.objectLength()) {
				throw new IndexOutOfBoundsException("P2ppParser.processAdditionalInfo( ): " +
						"Additional Information part is too long: " +
						"bytesRead + TlvObject.headerLength > " +
						"lengthOfParentObj: " + this.counter + 
						" + " + 6 + " > " + objHeader.objectLength() +
						".");
			}
				
			// Start with parsing the Object Header of the encapsulated Address-Info.
			TlvObject innerObjHdr = new TlvObject(0, (byte) 0, 0);
			if (parseObjectHeader(encodedMsg, innerObjHdr) == false) {
				logger.log("P2ppParser.parseCrawlerData( ): WARNING: parseObjectHeader( ) "
						+ "returned false.", 2);
				return false;
			}
			bytesRead += 6;
			if (innerObjHdr.objectLength() > objHeader.objectLength() - bytesRead) {
				throw new IndexOutOfBoundsException("P2ppParser.parseCrawlerData( ): " +
				"Additional Information part is too long: " + 
				this.counter + " + " + innerObjHdr.objectLength() + " > " + 
				objHeader.objectLength() + ".");
			}
			
			// Parse the additional information found in this Crawler-Data object.
			ai = parseAddressInfo(encodedMsg, decodedMsg, innerObjHdr);
		}
		
		CrawlerData cd = new CrawlerData(objHeader.AB(), sendTime, hopsLeft, ai, direction);
		// Set all counters.
		for (int i = 0; i < numberOfCounters; i++) {
			cd.setCounterValue(i, counters[i]);
		}
		
		decodedMsg.crawlerData = cd;
		
		logger.log("Exiting P2ppParser.parseCrawlerData( ).", 6);
		return true;
	}

	/**
	 * Parses a Crawler Failed object. 
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header the Crawler Failed object.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return true if successful, otherwise false.
	 */
	public boolean parseCrawlerFailed(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		logger.log("Entering P2ppParser.parseCrawlerFailed( ).", 6);
		if (objHeader.objectLength() <= 4) {
			throw new IndexOutOfBoundsException("P2ppParser.parseCrawlerFailed( ): " +
					"WARNING: Length of CrawlerFailed object (" + objHeader.objectLength() + 
					") is less than or equal to (" + 4 + ")");
		}
		
		// Fixed part: direction and hops (4), error code (4), send time (8), transaction ID (4)
		// and hostname length (2). That is 22 bytes before the hostname.
		int firstRow = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		// Direction is the 32nd bit.
		byte direction = BitOperations.getBitInInt(firstRow, 31);
		// The rest is the final-hops.
		int hopsLeft = BitOperations.getBitsInIntAsInt(firstRow, 0, 31);
		this.counter += 4;
		
		int errorCode = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		this.counter += 4;
	
		long sendTime = BitOperations.mergeBytesToLong(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3],
				encodedMsg[this.counter + 4], encodedMsg[this.counter + 5], 
				encodedMsg[this.counter + 6], encodedMsg[this.counter + 7]);
		this.counter += 8;
		
		int transId = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		this.counter += 4;
		
		short hostnameLength = BitOperations.mergeBytesToShort(
				encodedMsg[this.counter], encodedMsg[this.counter + 1]);
		this.counter += 2;
		
		// The length is a signed short, so 0x8001 reads as -32767 and is rejected. The upper bound
		// is the end of the message copy.
		if (hostnameLength < 0 || hostnameLength > encodedMsg.length - this.counter) {
			throw new IndexOutOfBoundsException("P2ppParser.parseCrawlerFailed( ): " +
					"Invalid hostname length (" + hostnameLength + ")");
		}
		byte[] hostname = new byte[hostnameLength];
		System.arraycopy(encodedMsg, this.counter, hostname, 0, hostnameLength);
		this.counter += hostnameLength;
		
		CrawlerFailed cf = new CrawlerFailed(objHeader.AB(), sendTime, hopsLeft, 
				errorCode, direction, transId, hostname); 

		decodedMsg.crawlerFailed = cf;
		
		logger.log("Exiting P2ppParser.parseCrawlerFailed( ).", 6);
		return true;
	}
	
	/**
	 * Parses a Neighbor Table or a Routing Table and puts the result in a
	 * NeighborTable or a RoutingTable, dependent on the object type.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header the table.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return true if successful, otherwise false.
	 * @throws P2ppParseException
	 */
	public boolean parseTable(byte[] encodedMsg, TlvObject objHeader,
			 P2ppMessage decodedMsg) 
	throws P2ppParseException {
		// The entry count is one unsigned byte, 0 to 255. A count of 0 yields an empty table.
		int numEntries = encodedMsg[this.counter] & 0xff;
		// Taken before the count byte is skipped, so the bytes read for each entry are measured
		// from the count byte.
		int startOfObj = this.counter;
		int objType = objHeader.objectType();
		
		if (numEntries <= 0) {
	 		logger.log("P2ppParser.parseTable( ): numEntries: " + numEntries, 6);
		}

		this.counter++;

        // Create a vector and put the parsed Peer-Info objects in it.
		Vector peerInfos = new Vector(numEntries);
	
		for (int i = 0; i < numEntries; i++) {
			logger.log("P2ppParser.parseTable(" 
				+ P2ppUtils.objTypeToString(objType) 
				+ "): About to parse " + i + "th Peer-Info.", 6);
			PeerInfo pi = parseEncapsulatedPeerInfo(encodedMsg, objHeader, decodedMsg, startOfObj);
			if (pi == null) {
				// One bad entry fails the whole table, and entries parsed so far are discarded.
				return false;
			}
			peerInfos.addElement(pi);
		}
		
		// A Routing Table replaces any earlier one, while Neighbor Tables accumulate.
		if (objType == P2ppConstants.NEIGHBOR_TABLE) {
			NeighborTable nt = new NeighborTable(objHeader.AB(), peerInfos);
			decodedMsg.neighborTables.addElement(nt);
		} else if (objType == P2ppConstants.ROUTING_TABLE) {
			RoutingTable rt = new RoutingTable(objHeader.AB(), peerInfos);
			decodedMsg.routingTable = rt;
		}
				
		return true;
	}

	/**
	 * Parses a Connect Info object and puts the result in a ConnectInfo
	 * object.
	 * 
	 * @param encodedMsg A byte array containing an encoded P2PP message.
	 * @param objHeader The object header of the Connect Info retrieved earlier
	 *            in the P2ppParser.
	 * @param decodedMsg The P2ppMessage object where the decoded data should 
	 * be put.
	 * @return True if everything went ok.
	 */
	public boolean parseConnectInfo(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		byte peerType = encodedMsg[this.counter];

		// First byte of the 4 is the peer type, the other bytes should be 0.
		this.counter += 4;
		
		decodedMsg.setConnectInfo(new ConnectInfo(objHeader.AB(), peerType));
		return true;
	}
	
	/**
	 * Parses an Ack Data object and puts the result in an AckData
	 * object.
	 * 
	 * @param encodedMsg A byte array containing an encoded P2PP message.
	 * @param objHeader The object header of the Ack Data object retrieved 
	 *            earlier in the P2ppParser.
	 * @param decodedMsg The P2ppMessage object where the decoded data 
	 * should be put.
	 * @return True if everything was OK.
	 */
	public boolean parseAckData(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		byte reqOrResp = encodedMsg[this.counter];

		// First byte of the 4 is the R/A-Resp.,
		// the other bytes should be 0.
		this.counter += 4;

		decodedMsg.setAckData(new AckData(objHeader.AB(), reqOrResp));
		
		return true;
	}
	
	/**
	 * Parses a Request Options object.
	 * 
	 * @param encodedMsg A byte array containing an encoded P2PP message.
	 * @param objHeader The object header of the Request Options object retrieved 
	 *            earlier in the P2ppParser.
	 * @param decodedMsg The P2ppMessage object where the decoded data should 
	 * be put.
	 * 
	 * @return True if everything was OK.
	 */
	public boolean parseRequestOptions(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		byte currentByte = encodedMsg[this.counter];
		boolean iBit = false;
		boolean pBit = false;
		boolean rBit = false;
		boolean nBit = false;
		boolean eBit = false;
		boolean aBit = false;
		boolean sBit = false;
		
		if (BitOperations.getBitInByte(currentByte, 7) == 1) {
			iBit = true;
		}
		
		if (BitOperations.getBitInByte(currentByte, 6) == 1) {
			pBit = true;
		}

		if (BitOperations.getBitInByte(currentByte, 5) == 1) {
			rBit = true;
		}

		if (BitOperations.getBitInByte(currentByte, 4) == 1) {
			nBit = true;
		}

		if (BitOperations.getBitInByte(currentByte, 3) == 1) {
			eBit = true;
		}

		if (BitOperations.getBitInByte(currentByte, 2) == 1) {
			aBit = true;
		}

		if (BitOperations.getBitInByte(currentByte, 1) == 1) {
			sBit = true;
		}
		
		decodedMsg.requestOptions = new RequestOptions(
				objHeader.AB(), iBit, pBit, rBit, nBit, eBit, aBit, sBit);
		this.counter += 4;
		return true;
	}
	
	/**
	 * Parses a PLookup object and populates the P2ppMessage object with one.
	 * @param encodedMsg The byte array containing the encoded P2PP message. 
	 * @param objHeader The object header of the object.
	 * @param decodedMsg The P2ppMessage object which the decoded data 
	 * should be put in.
	 * @return True if everything was OK.
	 */
	public boolean parsePLookup(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) {
		logger.log("Entering P2ppParser.parsePLookup( ).", 6);
		
		int origCounter = this.counter;
		// The upper five bits are the number and the lowest bit is the
		// R-bit.
		byte firstByte = encodedMsg[this.counter];
		this.counter++;
		
		// Example: a first byte of 0x29 gives num 5 with R set. Bits 1-2 are ignored.
		byte num = BitOperations.getBitsInByteAsByte(firstByte, 3, 5);
		boolean rBit = false;
		if (BitOperations.getBitInByte(firstByte, 0) == 1) {
			rBit = true;
		}
		
		// Parsing of the Peer-ID.
		short peerIDLen = (short)algorithmLength;
		if (algorithmLength == 0) {
			peerIDLen = BitOperations.mergeBytesToShort(
					encodedMsg[this.counter], encodedMsg[this.counter + 1]);
			this.counter += 2;
		}
		
	 	int bytesRead = this.counter - origCounter;
		// A prefix of 0x8000 or more reads as a negative short and is rejected.
		if (peerIDLen < 0 || (bytesRead + peerIDLen) > objHeader.objectLength()) {
			throw new IndexOutOfBoundsException("P2ppParser.parsePLookup( ): " +
					"PLookup object is longer (" + (bytesRead + peerIDLen) + ") than " +
					"was expressed in the header (" + objHeader.objectLength() + ")");
		}
		
		byte[] firstPeerID = new byte[peerIDLen];
		System.arraycopy(encodedMsg, this.counter, firstPeerID, 0, peerIDLen);
		this.counter += peerIDLen;
		byte[] secondPeerID = null;
		
		// If there are two Peer-IDs, there are now still some bytes in
		// the object to be parsed.
	 	bytesRead = this.counter - origCounter;
		// A second Peer-ID is present only when bytes remain in the object. For example, with
		// algorithmLength 20 an object of length 41 holds 1 + 20 + 20.
		if (bytesRead < objHeader.objectLength()) {
			logger.log("P2ppParser.parsePLookup( ): There are two Peer-IDs " +
					"included in the PLookup object.", 6);

			// Parse the second Peer-ID.
			if (algorithmLength == 0) {
				peerIDLen = BitOperations.mergeBytesToShort(
						encodedMsg[this.counter], encodedMsg[this.counter + 1]);
				this.counter += 2;
			}
			
		 	bytesRead = this.counter - origCounter;
			if (peerIDLen < 0 || (bytesRead + peerIDLen) > objHeader.objectLength()) {
				throw new IndexOutOfBoundsException("P2ppParser.parsePLookup( ): " +
						"PLookup object is longer (" + (bytesRead + peerIDLen) + ") than " +
						"was expressed in the header (" + objHeader.objectLength() + ")");
			}
			
			secondPeerID = new byte[peerIDLen];
			System.arraycopy(encodedMsg, this.counter, secondPeerID, 0, peerIDLen);
			this.counter += peerIDLen;
			
		}
		
		decodedMsg.pLookup = new PLookup(objHeader.AB(), num, rBit, firstPeerID, 
				secondPeerID, this.algorithmLength);
		logger.log("Exiting P2ppParser.parsePLookup( ).", 6);
		
		return true;
	}
	
	/**
	 * Parses a P2P Options object and puts the result in a P2pOptions object.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header of the P2P Options object.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return True if everything went all right.
	 */
	public boolean parseP2pOptions(byte[] encodedMsg, TlvObject objHeader, 
			P2ppMessage decodedMsg) {
		int row = 0;
		// The first four bytes hold all the fields except the Overlay-ID.
		row = BitOperations.mergeBytesToInt(
				encodedMsg[this.counter], encodedMsg[this.counter + 1], 
				encodedMsg[this.counter + 2], encodedMsg[this.counter + 3]);
		
		boolean rBit = false;
		if (BitOperations.getBitInInt(row, 31) == 1) {
			rBit = true;
		}
		
		// Layout: R is bit 31, hash algorithm bits 24-29, hash length bits 16-23, P2P algorithm
		// bits 8-15 and Overlay-ID length bits 0-7. Bit 30 is not read.
		byte hashAlgorithm = BitOperations.getBitsInIntAsByte(row, 24, 6);
		int hashAlgLen = BitOperations.getBitsInIntAsInt(row, 16, 8);
		int p2pAlgorithm = BitOperations.getBitsInIntAsInt(row, 8, 8);
		int overlayIDLen = BitOperations.getBitsInIntAsInt(row, 0, 8);
		this.counter += 4;
		
		// Overlay-ID can range from 0 to 255 bytes.
		if ((4 + overlayIDLen) > objHeader.objectLength()) {
			throw new IndexOutOfBoundsException("P2ppParser.parseP2pOptions( ): " +
					"P2pOptions object is longer (4" + overlayIDLen + ") than " +
					"was expressed in the header (" + objHeader.objectLength() + ")");
		}
		byte[] overlayID = new byte[overlayIDLen];		
		System.arraycopy(encodedMsg, this.counter, overlayID, 0, overlayIDLen);
		this.counter += overlayIDLen;
		
		decodedMsg.p2pOptions = new P2pOptions(objHeader.AB(), rBit, hashAlgorithm,
				hashAlgLen, p2pAlgorithm, overlayIDLen, overlayID);
		
		return true;
	}
    
	/**
	 * Parses a Peer-Info object and returns it in a PeerInfo.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHeader
	 *            The object header of the Peer-Info object.
	 * @param decodedMsg
	 *            The P2ppMessage object where the decoded data should be put.
	 * @return The parsed Peer-Info object, or null if parsing failed.
	 * @throws P2ppParseException
	 */
	public PeerInfo parsePeerInfo(byte[] encodedMsg, TlvObject objHeader,
			P2ppMessage decodedMsg) throws P2ppParseException {
		/*
		 * The algorithm is hardcoded to 20.
		 */
		int peerIDLen = 20;
		int bytesRead = 0;
		// Exactly 20 bytes means no additional information follows.
		if (objHeader.objectLength() < peerIDLen) {
			throw new IndexOutOfBoundsException("P2ppParser.parsePeerInfo( ): " +
					"WARNING: Length of Peer-Info object (" 
					+ objHeader.objectLength() + ") is less than length of SHA-1" +
					" hash (" + peerIDLen + ")");
		}

		byte[] peerID = new byte[peerIDLen];
		System.arraycopy(encodedMsg, this.counter, peerID, 0, peerIDLen);
		// pi is created before the additional information, which processAdditionalInfo then adds
		// into it. On failure pi is discarded and null is returned.
		PeerInfo pi = new PeerInfo(objHeader.AB(), peerIDLen, peerID, (short)peerIDLen);
		
		this.counter += peerIDLen;
		bytesRead += peerIDLen;
		
		// Parse any additional information, if such exists in the specified
		// Peer-Info object.
		if (objHeader.objectLength() > peerIDLen) {
			// The method will place the extra info found at the end of pi.
			if (processAdditionalInfo(objHeader, bytesRead, encodedMsg, decodedMsg, pi) == true) {
				// Return the Peer-Info object which contains the additional information.
				return pi;
			} else {
				// Something went wrong in the method.
				return null;
			}
		} else {
			// Return the Peer-Info object.
			return pi;
		}
	}

	/**
	 * Parses the additional information of the syntax {(Expires |
	 * Unhashed-ID) Address-Info]}.
	 * 
	 * @param parentObj
	 *            The object header of the parent of the object.
	 * @param bytesRead
	 *            Number of bytes of the parent object read so far.
	 * @param encodedMsg The byte array containing the encoded P2PP message.
	 * @param decodedMsg The message which the decoded data will be put in.
	 * @param peerInfo
	 *            The object where the additional information should be put.
	 * @return true if the method was executed successfully, false otherwise.
	 * @throws P2ppParseException
	 */
	public boolean processAdditionalInfo(TlvObject parentObj, int bytesRead,
			byte[] encodedMsg, P2ppMessage decodedMsg, 
			PeerInfo peerInfo) throws P2ppParseException {
		boolean keepLooping = true;
		// bytesRead starts just after the Peer-ID. Example: with a parent length of 46 and 20
		// bytes read, an Uptime header and body of 6 + 4 bring it to 30. A further object with its
		// header and a 10-byte body brings it to 46, and the loop ends.
		int lengthOfParentObj = parentObj.objectLength();
		while (keepLooping) {
			// Start with parsing the Object Header.
			TlvObject innerObjHdr = new TlvObject(0, (byte) 0, 0);
			// Each pass needs room for a 6-byte header within the parent, so trailing bytes
			// shorter than a header throw.
			if ((bytesRead + 6) > lengthOfParentObj) {
				throw new IndexOutOfBoundsException("P2ppParser.processAdditionalInfo( ): " +
						"Additional Information part is too long: " +
						"bytesRead + TlvObject.headerLength > " +
						"lengthOfParentObj: " + bytesRead + 
						" + " + 6 + " > " + lengthOfParentObj +
						".");
			}
			if (parseObjectHeader(encodedMsg, innerObjHdr) == false) {
				logger.log("P2ppParser.processAdditionalInfo( ): WARNING: parseObjectHeader( ) "
						+ "returned false.", 2);
				return false;
			}
			bytesRead += 6;
			if (innerObjHdr.objectLength() > lengthOfParentObj - bytesRead) {
				throw new IndexOutOfBoundsException("P2ppParser.processAdditionalInfo( ): " +
				"Additional Information part is too long: " + 
				bytesRead + " + " + innerObjHdr.objectLength() + " > " + 
				lengthOfParentObj + ".");
			}
			boolean result = parseAdditionalInformationObject(parentObj, 
					encodedMsg, decodedMsg, innerObjHdr, peerInfo);
			// bytesRead advances by the declared length, while counter advances by what the
			// handler consumed. The two stay in step only when each handler reads exactly
			// objectLength bytes.
			bytesRead += innerObjHdr.objectLength();
			if (result == false) {
				logger.log("P2ppParser.processAdditionalInfo( ): WARNING: " +
						"parseAdditionalInformationObject( ) returned false.", 2);
				return false;
			}
			
			// Quit the while-loop if all the objects have been parsed.
			if (bytesRead >= lengthOfParentObj) {
				keepLooping = false;
			} else {
				logger.log("P2ppParser.processAdditionalInfo( ): bytesRead (" 
					+ bytesRead + ") >= lengthOfParentObj (" + lengthOfParentObj 
						+ "), so everything hasn't been " + "read yet.", 6);
			}
		}

		return true;
	}

	/**
	 * Parses an additional information object.
	 * 
	 * @param parentObj
	 *            The object header of the parent which has the additional
	 *            object as one of its parts.
	 * @param encodedMsg The byte array containing the encoded P2PP message.
	 * @param decodedMsg The message which the decoded data will be put in.
	 * @param innerObjHdr The object header of one of the objects in the
	 * additional information part.
	 * @param peerInfo
	 *            The object where the additional information should be put.
	 * @return true if the method was executed successfully, false otherwise.
	 * @throws P2ppParseException
	 */
	public boolean parseAdditionalInformationObject(TlvObject parentObj, byte[] encodedMsg, 
			P2ppMessage decodedMsg, TlvObject innerObjHdr, 
			PeerInfo peerInfo)
			throws P2ppParseException {
		boolean result = true;
		
		// Each type is allowed only under a given parent type. A mismatch returns false, which
		// fails the whole enclosing Peer-Info.
		switch (innerObjHdr.objectType()) {
		case P2ppConstants.ADDRESS_INFO:
 			if (parentObj.objectType() != P2ppConstants.PEER_INFO) {
 				logger.log("P2ppParser.parseUnhashedId( ): WARNING: 'Object-Info' is only allowed"
					+ " in PEER-INFO object.", 2);
				return false;
			}
			result = parseAddressInfo(encodedMsg, decodedMsg, innerObjHdr,
					peerInfo);
			break;
		case P2ppConstants.UNHASHED_ID:
 			if (parentObj.objectType() != P2ppConstants.PEER_INFO) {
 				logger.log("P2ppParser.parseUnhashedId( ): WARNING: Unhashed-ID is only "
					+ "allowed in PEER-INFO object.", 2);
				return false;
			}
			result = parseUnhashedID(encodedMsg, decodedMsg, innerObjHdr,
					peerInfo);
			break;
		case P2ppConstants.EXPIRES:
 			if (parentObj.objectType() != P2ppConstants.RESOURCE_OBJECT) {
 				logger.log("P2ppParser.parseUnhashedId( ): WARNING: 'Expires' is only "
					+ "allowed in Resource-Object object.", 2);
				return false;
			}
			Expires exp = parseExpires(encodedMsg, innerObjHdr);
			// Get the latest Resource-Object that was parsed.
			ResourceObject ro = 
				(ResourceObject)decodedMsg.resourceObjects.lastElement();
			ro.add(exp);
			break;
		case P2ppConstants.CAPACITY_INFO:
 			if (parentObj.objectType() != P2ppConstants.PEER_INFO) {
 				logger.log("P2ppParser.parseUnhashedId( ): WARNING: 'Capacity-Info' is only "
					+ "allowed in PEER-INFO object.", 2);
				return false;
			}
			// TODO: implement Capacity-INFO parsing.
 			logger.log("P2ppParser.parseAdditionalInformationObject( ): " +
 					"CAPACITY-INFO is not supported yet.", 2);
			counter += innerObjHdr.objectLength();
			break;
		case P2ppConstants.UPTIME:
 			if (parentObj.objectType() != P2ppConstants.PEER_INFO) {
 				logger.log("P2ppParser.parseUnhashedId( ): WARNING: 'Uptime' is only "
					+ "allowed in PEER-INFO object.", 2);
				return false;
			}
			Uptime uptime = parseUptime(encodedMsg, innerObjHdr);
			peerInfo.add(uptime);
			break;
		default:
 			logger.log("P2ppParser.parseAdditionalInformationObject( ): "
					+ "Unrecognized object: " + innerObjHdr.objectType(), 2);
			// Unknown named types are skipped by their declared length and still count as success.
			counter += innerObjHdr.objectLength();
			break;
		}
		return result;
	}

	/**
	 * Parses Expires and returns it in an Expires object.
	 * 
	 * @param encodedMsg The byte array containing the encoded P2PP message.
	 * @param objHdr The object header of the Expires object.
	 * @return The parsed Expires object.
	 */
	public Expires parseExpires(byte[] encodedMsg, TlvObject objHdr) {
		int row = 0;
		
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		Expires exp = new Expires(objHdr.AB(), row);
		
		this.counter += 4;
		
		return exp;
	}

	/**
	 * Parses an Uptime object and returns it in an Uptime object.
	 * 
	 * @param encodedMsg The byte array containing the encoded P2PP message.
	 * @param objHdr The object header of the Uptime object retrieved earlier
	 *            in the parser.
	 * @return An Uptime object.
	 */
	public Uptime parseUptime(byte[] encodedMsg, TlvObject objHdr) {
		logger.enter("P2ppParser.parseUptime( )");
		int row = 0;
		
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		Uptime uptime = new Uptime(objHdr.AB(), row);
		
		this.counter += 4;
		logger.exit("P2ppParser.parseUptime( )");

		return uptime;
	}
	
	/**
	 * Parses RLookup and puts it in the decodedMsg.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param objHdr
	 *            The object header of the RLookup object retrieved earlier in
	 *            the parser.
	 * @param decodedMsg The message which the decoded data will be put in.
	 * @return True if everything was OK.
	 */
	public boolean parseRLookup(byte[] encodedMsg, TlvObject objHdr, 
			P2ppMessage decodedMsg) {
		logger.enter("P2ppParser.parseRLookup( ).");
		int row = 0;
		
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		RLookup rLookup = new RLookup(objHdr.AB(), row);
		decodedMsg.setRLookup(rLookup);
		this.counter += 4;
		
		logger.exit("P2ppParser.parseExpires( ).");
		return true;
	}

	/**
	 * Parses an Unhashed-Id object and places it in the specified Peer-Info
	 * object.
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param decodedMsg
	 *            The message which the decoded data will be put in.
	 * @param objHdr
	 *            The object header of the Unhashed-ID object retrieved earlier
	 *            in the parser.
	 * @param peerInfo
	 *            The Peer-Info object in which the Unhashed-ID object will be
	 *            put in.
	 * @return true if the method was executed successfully, false otherwise.
	 */
	public boolean parseUnhashedID(byte[] encodedMsg, P2ppMessage decodedMsg,
			TlvObject objHdr, PeerInfo peerInfo) {
		logger.log("Entering method P2ppParser.parseUnhashedID( ).", 6);
		// The whole object is the Unhashed-ID.
		int length = objHdr.objectLength();
		
		// Read all bytes of the Unhashed-ID and put them in an array.
		byte[] unhashedIDBytes = new byte[length];
		System.arraycopy(encodedMsg, this.counter, unhashedIDBytes, 0, length);
		
		// TODO: Placing unhashedID inside of a peerInfo-object is not
		// optimal solution because they could also be in other places
		// than inside Peer-info. We should be able to parse other places
		// as well at some point.
		UnhashedID uhi = new UnhashedID(objHdr.AB(), length, unhashedIDBytes);
		peerInfo.add(uhi);
		// The whole declared length is copied; processAdditionalInfo has already bounded it by the
		// parent.
		this.counter += length;
		logger.log("Exiting method P2ppParser.parseUnhashedID( ).", 6);
		return true;
	}
	
	/**
	 * Parses an Address Info object and returns it. 
	 * 
	 * @param encodedMsg
	 *            A byte array containing an encoded P2PP message.
	 * @param decodedMsg
	 *            The message which the decoded data will be put in.
	 * @param objHdr
	 *            The object header of the Address-Info object.
	 * @return The AddressInfo object which was parsed, or null if the IP
	 *         version is unknown.
	 * @throws P2ppParseException
	 */
	public AddressInfo parseAddressInfo(byte[] encodedMsg, P2ppMessage decodedMsg,
			TlvObject objHdr) throws P2ppParseException {
		int row = 0;
		byte num = 0;
		byte rBit = 0;
		
		byte ipVer = 0;
		byte foundation = 0;
		byte componentID = 0;
		
		int priority = 0;
		
		byte tt = 0;
		byte ht = 0;
		int port = 0;
		
		// Row 1: num is bits 24-31, R bit 23, IP version bits 16-19, foundation bits 8-15 and
		// component ID bits 0-7. Bits 20-22 are not read.
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		// The first 8 bits are the number of the address in the Address Info
		// object.
		num = BitOperations.getBitsInIntAsByte(row, 24, 8);
		// 24th bit is the R-bit.
		rBit = BitOperations.getBitInInt(row, 23);
		// Bits 16-19 are the IP-Version.
		ipVer = BitOperations.getBitsInIntAsByte(row, 16, 4);
		
		// The following eight bits are the foundation.
		foundation = BitOperations.getBitsInIntAsByte(row, 8, 8);
		// The lowest 8 bits are the component ID.
		componentID = BitOperations.getBitsInIntAsByte(row, 0, 8);
		this.counter += 4;
		
		priority = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		this.counter += 4;
		
		// The next 4 bytes are read as one row.
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		// The first field is one half-byte and the second is the next half-
		// byte.
		tt = BitOperations.getBitsInIntAsByte(row, 28, 4);
		// Port is 16 bits, 0 to 65535. Bits 0-7 of this row hold either the first address byte for
		// versions 4 and 6, or the address length for version 2.
		ht = BitOperations.getBitsInIntAsByte(row, 24, 4);
		// Another 16 bits is the port number.
		port = BitOperations.getBitsInIntAsInt(row, 8, 16);
		
		int addrLen = 0;
		if (ipVer == 4) {
			addrLen = 4;

		} else if (ipVer == 6) {
			addrLen = 16;

		} else if (ipVer == 2) {
			// The last byte of the row is the length of the address.
			addrLen = encodedMsg[this.counter + 3] & 0xff;
		} else {
 			logger.log("P2ppParser.parseAddressInfo( ): Unknown IP version: " + 
 					ipVer, 2);
			// Callers treat null as failure: the Peer-Info variant returns false, while
			// parseCrawlerData stores the CrawlerData without an Address-Info.
			return null;
		}
		
		if ((4 + addrLen) > objHdr.objectLength()) {
			throw new IndexOutOfBoundsException("P2ppParser.parseAddressInfo( ): " +
					"AddressInfo object is longer (4" + addrLen + ") than " +
					"was expressed in the header (" + objHdr.objectLength() + ")");
		}
		
		// Here starts the peer address.
		this.counter += 4;
		byte[] peerAddress = new byte[addrLen];
		// If IP version is not equal to 2, then the first byte is already read.
		if (ipVer != 2) {
			peerAddress[0] = BitOperations.getBitsInIntAsByte(row, 0, 8);
			// Then read all the bytes of the IP-address.
			System.arraycopy(encodedMsg, this.counter, peerAddress, 1, addrLen - 1);
			this.counter += addrLen - 1;
		} else {
			System.arraycopy(encodedMsg, this.counter, peerAddress, 0, addrLen);
			this.counter += addrLen;
		}
		
		AddressInfo ai = new AddressInfo(objHdr.AB(), num, rBit, ipVer, foundation, componentID,
				priority, tt, ht, port, peerAddress);

		// Some additional information follows if R (rBit) is set.
		if (rBit == 1) {
			// Relay part: a 2-byte port, one byte with the version in its upper nibble, then a 4-
			// or 16-byte address. The port is a signed short, so ports above 32767 come out
			// negative.
			short relPort = BitOperations.mergeBytesToShort(
					encodedMsg[this.counter], encodedMsg[this.counter + 1]);
			this.counter += 2;
			
			// Next half byte is the IP-version and the rest is 0.
			byte relAddrIpVer = BitOperations.getBitsInByteAsByte(
					encodedMsg[this.counter], 4, 4);
			this.counter += 1;
			
			// Read the address itself.
			int relAddrLen;
			if (relAddrIpVer == 4) {
				relAddrLen = 4;
			} else if (relAddrIpVer == 6) {
				relAddrLen = 16;
			} else {
				// An unknown main version returns null, but an unknown relay version throws the
				// checked P2ppParseException.
				throw new P2ppParseException("P2ppParser.parseAddressInfo( ): " +
						"Unknown IP version: " + relAddrIpVer);
			}
			byte[] relAddr = new byte[relAddrLen];
			
			System.arraycopy(encodedMsg, this.counter, relAddr, 0, relAddrLen); 
			this.counter += relAddrLen;
			
			ai.setRelAddr(relAddrIpVer, relPort, relAddr);
		}
		
		return ai;
	}	
	
	/**
	 * Parses an Address-Info object and places it in the specified Peer-Info
	 * object.
	 * 
	 * @param encodedMsg A byte array containing an encoded P2PP message.
	 * @param decodedMsg The message which the decoded data will be put in.
	 * @param objHdr
	 *            The object header of the Address-Info object retrieved earlier
	 *            in the parser.
	 * @param peerInfo The Peer-Info object in which the Address-Info object will
	 * be put in.
	 * @return true if the method was executed successfully, false otherwise.
	 * @throws P2ppParseException
	 */
	public boolean parseAddressInfo(byte[] encodedMsg, P2ppMessage decodedMsg,
			TlvObject objHdr, PeerInfo peerInfo) throws P2ppParseException {

		AddressInfo ai = parseAddressInfo(encodedMsg, decodedMsg, objHdr);
		if (ai == null) {
			return false;
		}

		peerInfo.add(ai);
		return true;
	}

	/**
	 * Parses an object header. When this method is called the parser is at
	 * the start of an object TLV. The header is 6 bytes long; the length is
	 * read from its last four bytes.
	 * 
	 * @param encodedMsg The byte array containing the encoded P2PP message. 
	 * @param objectHeader The object TLV header which the length, A and B bits,
	 * and Object-Type field should be put in.
	 * @return True if the method was able to execute everything as expected.
	 */
	public boolean parseObjectHeader(byte[] encodedMsg, TlvObject objectHeader) {
		int AB = 0;
		int row = 0;

		// The first 32 bits hold the A and B bits and the Object-Type.
		row = BitOperations.mergeBytesToInt(encodedMsg[this.counter],
				encodedMsg[this.counter + 1], encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3]);
		// This changes 01xxxxxxx
		// into
		// 000000000000000000000000000000xy
		// where the last two bits are the A and B bits.
		AB = BitOperations.getBitsInIntAsByte(row, 30, 2);
		// Check that the AB bits are valid.
		if (P2ppMsgValidator.validateAB(AB) == false) {
			return false;
		}

		// Must filter out the object type. It is represented by 8 bits
		// starting at bit 20 of row.
		int objType = 0;
		// Example: header bytes 0x40 0x30 give AB = 1 and type 0x03. Bits 28-29 and 16-19 are not
		// read.
		objType = BitOperations.getBitsInIntAsInt(row, 20, 8);

		// Object type was unrecognized.
		String objTypeStr = P2ppUtils.objTypeToString(objType);
		// Only types with a name pass, so the default branches in parseObjects and
		// parseAdditionalInformationObject only see named types that have no case of their own. On
		// any failure counter is left at the start of the header.
		if (objTypeStr.length() == 0) {
	 		logger.log("P2ppParser.parseObjectHeader( ): WARNING: Invalid "
				+ "Object-Type: " + objType, 2);

			return false;
		}

		// The length field is bytes 2-5 of the header, so it overlaps the low half of row; bytes
		// 0-1 carry only the A/B bits and the type. A length with the top bit set reads as
		// negative and is rejected, so the largest accepted length is 2147483647.
		int length = 0;
		// The following four bytes are the length.
		length = BitOperations.mergeBytesToInt(encodedMsg[this.counter + 2],
				encodedMsg[this.counter + 3], encodedMsg[this.counter + 4],
				encodedMsg[this.counter + 5]);
		if (length < 0) {
	 		logger.log("P2ppParser.parseObjectHeader( ): WARNING: Invalid "
				+ "object length: " + length, 2);
			return false;
		}
		this.counter += 6;

		logger.log("P2ppParser.parseObjectHeader( ): Object-Type: " 
				+ objTypeStr + ", length: " + length, 6);

		objectHeader.AB(AB);
		objectHeader.objectType(objType);
		objectHeader.objectLength(length);

		return true;
	}

	/**
	 * Parses a Common Header and puts the parsed fields in the parameter
	 * header.
	 * 
	 * @param receivedBuffer
	 *            The byte array from which the message will be parsed.
	 * @param header The header to which any Common Header found will be added.
	 * @return A byte array containing the current message, including the
	 *         Common Header, or null if the method was not able to parse the
	 *         message successfully.
	 * @throws P2ppParseException 
	 */
	public byte[] parseCommonHeader(byte[] receivedBuffer, CommonHeader header) throws P2ppParseException {

		// The common header is 20 bytes long.
		if (receivedBuffer.length - startOfNextMsg < 20) {
	 		logger.log(
				"P2ppParser.parseCommonHeader(): Error: Received " 
					+ "buffer is shorter than the common header, length of received buffer: "
					+ receivedBuffer.length + ", start of next " + "message: "
					+ startOfNextMsg + ", message length "
					+ "indicated in common header: "
					+ 20, 2);
			return null;
		}

		// The magic cookie is held in bytes 4-7 of the message.
		int cookie = BitOperations.mergeBytesToInt(
				receivedBuffer[startOfNextMsg + 4],
				receivedBuffer[startOfNextMsg + 5],
				receivedBuffer[startOfNextMsg + 6],
				receivedBuffer[startOfNextMsg + 7]);
		
		// The cookie is checked before the version. A wrong cookie throws rather than returning
		// null, so the multi-message parse ends with an exception instead of a count.
		if (cookie != 1500167949) {
			String text = "P2ppParser.parseCommonHeader(): Incorrect magic cookie";
			logger.warning(text);
			throw new NotP2ppMessageException(text);
		}
		
		int row = 0;
		row = BitOperations.mergeBytesToInt(
				receivedBuffer[startOfNextMsg], receivedBuffer[startOfNextMsg + 1],
				receivedBuffer[startOfNextMsg + 2],
				receivedBuffer[startOfNextMsg + 3]);
	
		// Check that the version is correct.
		// The version is represented by the first two bits.
		byte version = BitOperations.getBitsInIntAsByte(row, 30, 2);

		// Only version 1 is accepted. Example: byte 0 of 0x60 gives version 1 and T-bits 2, a
		// response.
		if (version != 1) {
			logger.warning(
				"P2ppParser.parseCommonHeader(): Error: Incorrect version: "
					+ version);
			
			logger.debug("Byte 1: " + receivedBuffer[0]);
						
			// In a STUN message these bytes hold the STUN magic cookie.
			row = BitOperations.mergeBytesToInt(
					receivedBuffer[4],
					receivedBuffer[5],
					receivedBuffer[6],
					receivedBuffer[7]);
			
			if (row == stunMagicCookie) {
				// a STUN message is received
				logger.warning("A STUN message was received!"); 
			}
			return null;
		}
		
		// The second 2 bits represents the T-bits.
		byte tBits;
		// T-bits are bits 28-29: 0 is a request, 2 a response and 3 a response ACK. The value 1 is
		// rejected below.
		tBits = BitOperations.getBitsInIntAsByte(row, 28, 2);
		header.setTBits(tBits);
		if (tBits == 0) {
			logger.dev("P2ppParser.parseCommonHeader(): The message is a request.");
		} else if (tBits == 2) {
			// The next bits are the response code; 10 bits.
			int respType = BitOperations.getBitsInIntAsInt(row, 16, 10);
			header.responseCode((short)respType);
			logger.log("P2ppParser.parseCommonHeader(): The message is a response.", 6);
		} else if (tBits == 3) {
			logger.dev("P2ppParser.parseCommonHeader(): The message is a responseACK.");
			// The next bits are the response code; 10 bits.
			int respType = BitOperations.getBitsInIntAsInt(row, 16, 10);
			header.responseCode((short)respType);
		} else {
			logger.warning("P2ppParser.parseCommonHeader(): Invalid message type (T-bits): " + tBits);
			return null;
		}
		// The P-bit is cleared in messages sent by a client.
		if (BitOperations.getBitInInt(row, 27) == 1) {
			header.setPBit(true);
		} else {
			header.setPBit(false);
			logger.log("P2ppParser.parseCommonHeader(): The message was sent by a client.", 6);
		}
		// Request type; 8 bits.
		int reqType = BitOperations.getBitsInIntAsInt(row, 8, 8);
		header.requestType((short)reqType);
		
		// For ACK requests the same 10 bits (16-25) are stored as the response code, even when the
		// T-bits say request.
		if (reqType == P2ppConstants.ACK) {
			// The following 10 bits are the App ID.
			int respType = BitOperations.getBitsInIntAsInt(row, 16, 10);
			header.responseCode((short)respType);
		} 
		
		String reqName = P2ppUtils.getMessageName(reqType);
		if (reqName.length() == 0) {
	 		logger.warning("P2ppParser.parseCommonHeader(): WARNING: Invalid "
				+ "request type: " + reqType);
			return null;
		}
		
		logger.log("P2ppParse.parseCommonHeader(): request type is " + reqName, 5);

		// TTL; 8 bits.
		int ttl = BitOperations.getBitsInIntAsInt(row, 0, 8) & 0xff;
		header.ttl((short)ttl);

		long transactionIdValue = 0;
		transactionIdValue = BitOperations.mergeBytesToLong(
				receivedBuffer[startOfNextMsg + 8],
				receivedBuffer[startOfNextMsg + 9],
				receivedBuffer[startOfNextMsg + 10],
				receivedBuffer[startOfNextMsg + 11],
				receivedBuffer[startOfNextMsg + 12],
				receivedBuffer[startOfNextMsg + 13],
				receivedBuffer[startOfNextMsg + 14],
				receivedBuffer[startOfNextMsg + 15]);
		header.transactionId(transactionIdValue);
 		logger.log("P2ppParser.parseCommonHeader(): Transaction-ID: " +
 					transactionIdValue, 6);

		// Common header fields are parsed, now only the length of the message
		// is left.
		row = 0;
		row = BitOperations.mergeBytesToInt(
				receivedBuffer[startOfNextMsg + 16],
				receivedBuffer[startOfNextMsg + 17],
				receivedBuffer[startOfNextMsg + 18],
				receivedBuffer[startOfNextMsg + 19]);
		// The upper bound keeps msgLenExclComHdr + 20 from overflowing. For example, 0x7FFFFFF0
		// (2147483632) exceeds 2147483627 and is rejected.
		if (row < 0 || row > Integer.MAX_VALUE - 20) {
			logger.warning("P2ppParser.parseCommonHeader(): Invalid message length: " + row);
			return null;
		}
		header.messageLength(row);

		this.msgLenExclComHdr = row;
		int msgLenInclComHdr = this.msgLenExclComHdr + 20;
		
		// The caller resets counter to 0 first, so this leaves it at 20, the first object byte of
		// the copy returned below. From here on counter indexes that copy, while startOfNextMsg
		// indexes receivedBuffer.
		this.counter += 20;

		// This variable represents length of this message including
		// every byte left in receivedBuffer.
		int lengthOfRemainingDataInBufferInclCurrMsg = 
			receivedBuffer.length - this.startOfNextMsg;

		// This case can be true if the receivedBuffer holds more than one
		// message. The next message is parsed in a later call.
		if (msgLenInclComHdr < lengthOfRemainingDataInBufferInclCurrMsg) {
 			logger.log("P2ppParser.parseCommonHeader( ): Length indicated in Common "
					+ "Header (" + this.msgLenExclComHdr + ") plus the "
					+ "length of the Common Header (" + 20
					+ ") is less than the amount of remaining bytes in the " 
					+ "buffer (" + lengthOfRemainingDataInBufferInclCurrMsg
					+ ").", 6);
			
			byte[] currentMessage = new byte[msgLenInclComHdr];
			System.arraycopy(receivedBuffer, this.startOfNextMsg, currentMessage,
			0, msgLenInclComHdr);
			
			startOfNextMsg += msgLenInclComHdr;

			return currentMessage;
		}
		// This case can happen if there is something wrong
		// with the header; too big length.
		else if (msgLenInclComHdr > lengthOfRemainingDataInBufferInclCurrMsg) {
 			logger.log("P2ppParser.parseCommonHeader( ): WARNING: Length indicated in "
					+ "Common Header (" + this.msgLenExclComHdr + ") plus "
					+ "the length of the Common Header (" + 20
					+ ") is larger than the amount of " 
					+ "remaining bytes in the buffer ("
					+ lengthOfRemainingDataInBufferInclCurrMsg + ").", 2);

			return null;
		}

		// The bytes left in receivedBuffer are exactly the same as the
		// specified length in the P2PP header, so copy the rest of the
		// buffer.
		byte[] currentMessage = new byte[msgLenInclComHdr];
		System.arraycopy(receivedBuffer, this.startOfNextMsg, currentMessage, 0,
				msgLenInclComHdr);
		
		startOfNextMsg += msgLenInclComHdr;

		return currentMessage;
	}

}
