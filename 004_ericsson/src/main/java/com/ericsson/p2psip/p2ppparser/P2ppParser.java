package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppMsgValidator;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

public class P2ppParser {
	/**
	 * position and payloadLength are the cursor for one parse in progress and are shared by all
	 * parse methods. One instance cannot decode two messages at once.
	 */
	public int position;
	public int payloadLength;
	private int idLength;

	// Start of the next message in the buffer, needed when one TCP stream
	// carries several messages
	private int bufferOffset;
	private static Logger log = null;
	/**
	 * The STUN magic cookie, used only to log that a rejected datagram looks like STUN.
	 */
	private static final int stunMagicCookie = 0x2112A442;

	/**
	 * This constructor leaves log untouched. The parse methods call log unconditionally, so log is
	 * null here unless a P2ppParser(int) has been built before.
	 */
	protected P2ppParser() {
	};

	public P2ppParser(int idLength) {
		if (P2ppParser.log == null) {
			P2ppParser.log = Logger.getLogger("P2ppParser");
		}
		position = 0;
		payloadLength = 0;
		this.idLength = idLength;
		// Only this constructor sets bufferOffset to 0. parseCommonHeader moves it forward by each
		// message's full length, and nothing in this class moves it back.
		bufferOffset = 0;
	}

	/**
	 * Decodes a message
	 * 
	 * @param msg
	 *            The message in byte[] format
	 * @return true if the message was decoded successfully.
	 */
	public boolean parse(byte[] msg, P2ppMessage decodedMsg)
			throws P2ppParseException {
		P2ppParser.log.log("Entering P2ppParser.parse()", 5);

		// position refers to the copy returned by parseCommonHeader, so it restarts at 0 for each
		// call.
		position = 0;
		payloadLength = 0;

		if (decodedMsg == null) {
			P2ppParser.log
					.log("P2ppParser.parse(): ERROR: decodedMsg is null", 1);
			return false;
		}

		CommonHeader header = new CommonHeader();

		byte[] remainder = parseCommonHeader(msg, header);
		if (remainder == null)
			return false;

		decodedMsg.commonHeader = header;

		if (parseObjects(remainder, decodedMsg) == false)
			return false;

		P2ppParser.log.log("Exiting (successfully) P2ppParser.parse()", 5);
		return true;
	}

	/**
	 * Decodes the messages contained in a buffer
	 * 
	 * @param msg
	 *            The message in byte[] format
	 * @return The number of decoded messages in decodedMsgs.
	 */
	public int parse(byte[] msg, Vector decodedMsgs, String transport)
			throws P2ppParseException {
		P2ppParser.log.log("Entering P2ppParser.parse()", 5);

		if (decodedMsgs == null) {
			P2ppParser.log
					.log("P2ppParser.parse(): ERROR: decodedMsgs is null", 1);
			return 0;
		}
		int counter = 0;
		boolean again = true;
		while (again) {
			counter++;
			P2ppParser.log
					.log("P2ppParser.parse( ): Starting to parse message "
							+ counter + ".", 5);
			// position and payloadLength are reset for every message because both refer to the
			// per-message copy.
			position = 0;
			payloadLength = 0;
			P2ppMessage decodedMessage = new P2ppMessage();
			CommonHeader header = new CommonHeader();

			byte[] remainder = parseCommonHeader(msg, header);
			// A null header stops the loop and returns whatever the Vector already holds,
			// including elements present before the call.
			if (remainder == null)
				return decodedMsgs.size();

			decodedMessage.commonHeader = header;

			// A message whose objects fail is dropped, but the loop still goes on, because
			// bufferOffset has already moved past it.
			if (parseObjects(remainder, decodedMessage) == true)
				decodedMsgs.addElement(decodedMessage);
			// Over UDP only the first message is parsed, whatever bufferOffset shows.
			if (transport.equalsIgnoreCase("udp")
					|| bufferOffset == msg.length) {
				// the buffer is empty, or the transport is udp -> no more
				// messages
				again = false;
			}
		}
		P2ppParser.log
				.log("Exiting (successfully) P2ppParser.parse(): "
						+ decodedMsgs.size() + " messages were decoded.", 5);
		return decodedMsgs.size();
	}

	/**
	 * Parses the payload and stores the data in a P2ppMessage object.
	 * 
	 */
	public boolean parseObjects(byte[] msg, P2ppMessage decodedMessage)
			throws P2ppParseException {
		boolean continueParsing = true;
		while (continueParsing) {
			TlvObject objHeader = new TlvObject(0, (byte) 0, 0);
			// msg is the per-message copy, so its length is this message's header plus payload. An
			// empty payload passes only for request type 30.
			if ((position + TlvObject.headerLength) > msg.length) {
				// A message of request type 30 may have an empty payload
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Length of the remaining message ("
								+ (msg.length - position)
								+ ") is less than the length of a TLV object header ("
								+ TlvObject.headerLength + ")", 2);
				if (decodedMessage.getCommonHeader().requestType() == 30)
					return true;
				else
					return false;
			}
			if (parseObjectHeader(msg, objHeader) == false)
				return false;
			P2ppParser.log.log(
					"P2ppParser.parseObjects( ): object type: "
							+ objHeader.objectType() + ", object length: "
							+ objHeader.objectLength(), 6);
			// Checking if the Length field is valid
			if (position + objHeader.objectLength() > msg.length) {
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Length specified in the header ("
								+ objHeader.objectLength()
								+ ") is longer than the "
								+ "remaining bytes in the message ("
								+ (msg.length - position) + ")", 2);
				return false;
			}
			boolean parsed = true;
			// Every case must leave position exactly objectLength bytes past the header; otherwise
			// the next header is read from the wrong offset. Types without a parser here are
			// skipped by adding the length.
			switch (objHeader.objectType()) {
			case 0: // Peer-Info
				PeerInfo pInfo = parsePeerInfo(msg, objHeader, decodedMessage);
				if (pInfo == null)
					parsed = false;
				else {
					parsed = true;
					decodedMessage.peerInfos.addElement(pInfo);
				}
				break;
			case 1: // P2P-Options
				parsed = parseP2pOptions(msg, objHeader, decodedMessage);
				break;
			case 2: // Routing-Table
				parsed = parseTable(msg, objHeader, decodedMessage);
				break;
			case 3: // Neighbor-Table
				parsed = parseTable(msg, objHeader, decodedMessage);
				break;
			case 4: // PLookup
				parsed = parsePLookup(msg, objHeader, decodedMessage);
				break;
			case 5: // Resource-Object
				// Objects decoded through EncodedMsg advance their own cursor, and position is
				// synced from it afterwards.
				EncodedMsg eMsg = new EncodedMsg(msg, position);
				ResourceObject resourceObject = new ResourceObject(eMsg,
						objHeader.ab, idLength, objHeader.objectLength());
				position = eMsg.getPos();
				decodedMessage.resourceObjects.addElement(resourceObject);
				parsed = true;
				break;
			case 6: // Expires
				Expires expires = parseExpires(msg, objHeader);
				parsed = true;
				decodedMessage.expires = expires;
				break;
			case 7: // Request-Options
				parsed = parseRequestOptions(msg, objHeader, decodedMessage);
				break;
			case 8: // Owner
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): OWNER Object-Type is not supported yet.",
								2);
				position += objHeader.objectLength();
				break;
			case 9: // Credentials
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): CREDENTIALS Object-Type is not supported yet.",
								2);
				position += objHeader.objectLength();
				break;
			// Uptime, Unhashed-ID, Capacity-Info and Address-Info are expected only nested inside
			// a Peer-Info. At top level they are skipped with a warning and do not fail the
			// message.
			case 10: // Uptime
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Uptime Object-Type was encountered outside of a Peer-Info object!.",
								2);
				position += objHeader.objectLength();
				break;
			case 11: // Unhashed-ID
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Unhashed-ID Object-Type was encountered outside of a Peer-Info object!.",
								2);
				position += objHeader.objectLength();
				break;
			case 12: // Capacity-Info
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Capacity-Info Object-Type was encountered outside of a Peer-Info object!.",
								2);
				position += objHeader.objectLength();
				break;
			case 13: // Address-Info
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Address-INFO Object-Type was encountered outside of a Peer-Info object!.",
								2);
				position += objHeader.objectLength();
				break;
			case 14: // Error
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): ERROR Object-Type is not supported yet.",
								2);
				position += objHeader.objectLength();
				break;
			case 15: // Connect-Info
				parsed = parseConnectInfo(msg, objHeader, decodedMessage);
				break;
			case 16: // Ack-Data
				parsed = parseAckData(msg, objHeader, decodedMessage);
				break;
			case 87: // Crawler-Failed
				parsed = parseCrawlerFailed(msg, objHeader, decodedMessage);
				break;
			case 86: // Crawler-Data
				parsed = parseCrawlerData(msg, objHeader, decodedMessage);
				break;
			case 85: // User-Data
				parsed = parseUserData(msg, objHeader, decodedMessage);
				break;
			case 88: // RLookup
				parsed = parseRLookup(msg, objHeader, decodedMessage);
				break;
			case 89: // Self-Tuning-Data
				EncodedMsg encodedSelfTune = new EncodedMsg(msg, position);
				SelfTuningData stData = new SelfTuningData(encodedSelfTune,
						objHeader.ab);
				position = encodedSelfTune.getPos();
				decodedMessage.addSelfTuningData(stData);
				parsed = true;
				break;
			case 90:// Failure history object
				EncodedMsg encodedFail = new EncodedMsg(msg, position);
				Failures failureHistory = new Failures(encodedFail,
						objHeader.AB());
				position = encodedFail.getPos();
				decodedMessage.setFailureHistory(failureHistory);
				P2ppParser.log.debug("P2ppParser.parseObjects( ): "
						+ "Parsed a FailureHistory object.");
				parsed = true;
				break;
			case 91: // Payload
				EncodedMsg encodedPayload = new EncodedMsg(msg, position);
				Payload payload = new Payload(encodedPayload, objHeader
						.AB());
				position = encodedPayload.getPos();
				decodedMessage.setPayload(payload);
				P2ppParser.log.debug("P2ppParser.parseObjects( ): "
						+ "Parsed a Payload object.");
				parsed = true;
				break;
			default:
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): WARNING: Unrecognized Object-Type was encountered: "
								+ objHeader.objectType(), 2);
				position += objHeader.objectLength();
			}
			// One failed object fails the whole message; objects decoded before it stay in
			// decodedMessage.
			if (parsed == false)
				return false;
			// This is the same value as msg.length of the per-message copy. Parsing stops once
			// position reaches the end of the payload.
			int totalLength = payloadLength + CommonHeader.length;
			if (position >= totalLength) {
				continueParsing = false;
				P2ppParser.log
						.log("P2ppParser.parseObjects( ): Everything has been parsed: counter ("
								+ position
								+ ") >= "
								+ "message length ("
								+ totalLength + ").", 5);
				// TODO: handle TlvObject.ERROR correctly
			}
		}
		return true;
	}

	/**
	 * lengthOfParent is a buffer position, the table's count byte. bytesRead is therefore the
	 * number of table bytes consumed so far, that byte included.
	 */
	public PeerInfo parseEncapsulatedPeerInfo(byte[] msg,
			TlvObject objHeader, P2ppMessage decodedMessage, int lengthOfParent)
			throws P2ppParseException {
		TlvObject simpleInnerObjHdr = new TlvObject(0, (byte) 0, 0);
		// Example: after the count byte bytesRead is 1, so the first entry needs 1 + 6 + its
		// length to be at most the table length.
		int bytesRead = position - lengthOfParent;
		if (bytesRead + TlvObject.headerLength > objHeader.objectLength())
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseNeighborTable( ): Index out of bounds: bytesRead + TlvObject.headerLength > objHeader.objectLength(), i.e. "
							+ bytesRead
							+ "+"
							+ TlvObject.headerLength
							+ ">" + objHeader.objectLength());
		if (parseObjectHeader(msg, simpleInnerObjHdr) == false)
			return null;
		bytesRead += TlvObject.headerLength;
		// This check runs before parsePeerInfo, so an entry that would overrun the table throws
		// before any of its bytes are read.
		if (bytesRead + simpleInnerObjHdr.objectLength() > objHeader
				.objectLength())
			throw new IndexOutOfBoundsException(
					"P2ppParser.processAdditionalInfo( ): bytesRead + "
							+ "innerObjHdr.objectLength() > objHeader.objectLength().");

		PeerInfo pInfo = parsePeerInfo(msg, simpleInnerObjHdr, decodedMessage);
		if (pInfo == null) {
			P2ppParser.log
					.debug("P2ppParser.parseNeighborTable( ): Something went wrong when parsing the Peer-Info.");
			return null;
		}
		return pInfo;
	}

	/**
	 * Parses a UserData object.
	 * 
	 * @param msg
	 * @param objHeader
	 *            The header of the User-Data object.
	 * @param decodedMessage
	 *            The P2ppMessage object where the decoded data is stored.
	 */
	public boolean parseUserData(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		// Layout: Resource-ID (4), a word with the fast-start flag in bit 31 and a 31-bit value
		// below it (4), Reserved (4), total payload length (4), then the payload.
		int bytesRead = 0;
		final int lengthOfParentObj = objHeader.objectLength();
		if (lengthOfParentObj <= 4)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseUserData( ): WARNING: Length of UserData object ("
							+ lengthOfParentObj
							+ ") is less than or equal to ("
							+ 4 + ")");

		// Here 4 is the length of the Resource-ID
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		int resourceID = mergedBytes;
		position += 4;
		bytesRead += 4;

		// Here comes the Execution-Time
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		// bit16 holds bit 31 of the word, the fast-start flag.
		int bit16 = BitOperations.getBitInInt(mergedBytes, 31);
		boolean fastStart = false;
		if (bit16 == 1)
			fastStart = true;
		int uptime = BitOperations.getBitsInIntAsInt(mergedBytes, 0, 31);
		position += 4;
		bytesRead += 4;
		// position is now at the beginning of the byte array that holds the
		// Reserved area.

		// The Reserved field is 8 bytes long.
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		int reserved = mergedBytes;
		position += 4;
		bytesRead += 4;

		// This value is stored as read and is not compared with the payload actually present.
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		int totalPayloadLength = mergedBytes;
		position += 4;
		bytesRead += 4;

		// The Payload...
		final int payloadLength = lengthOfParentObj - bytesRead;
		// The payload is whatever follows the 16 fixed bytes. Example: an object length of 40
		// gives a 24-byte payload; a value below 16 throws.
		if (payloadLength < 0)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseUserData( ): WARNING: Length of UserData object ("
							+ lengthOfParentObj
							+ ") is less than the length of its header ("
							+ bytesRead + ")");
		byte[] payload = new byte[payloadLength];
		System.arraycopy(msg, position, payload, 0, payloadLength);
		position += payloadLength;
		bytesRead += payloadLength;

		UserData uData = new UserData(objHeader.AB(), payload, resourceID,
				uptime, fastStart, reserved, totalPayloadLength);
		decodedMessage.userData = uData;
		return true;
	}

	/**
	 * Parses one of the two counter words of the Crawler Data header,
	 * counterIndex is divisible by 6.
	 * 
	 * @param rowToBeParsed
	 * @param counterIndex
	 */
	private void parseCounterRow(int[] crawlerCounters, int rowToBeParsed,
			int counterIndex) {
		// Each 32-bit row holds six 5-bit counters in bits 2..31, so the values are always 0..31.
		final int numberOfCounters = 6;
		final int fieldLength = 5;
		final int mask1 = BitOperations.setBitsInInt(0, 0, fieldLength, 31); // 0b...0011111
		// Bits 0 and 1 are not read; the first field is bits 2..6.
		int readPosition = 1 + 1; // Skip the rev bit

		for (int i = 1; i <= numberOfCounters; i++) {
			int mergedBytes = BitOperations.getBitsInIntAsInt(rowToBeParsed,
					readPosition, fieldLength);
			mergedBytes = mergedBytes & mask1;
			// Fields fill the array downward. With counterIndex 6, bits 2..6 go to index 5 and
			// bits 27..31 to index 0; with counterIndex 12, they go to indices 11..6.
			crawlerCounters[counterIndex - i] = mergedBytes;
			readPosition += fieldLength;
		}
	}

	/**
	 * Parses a CrawlerData object.
	 * 
	 * @param msg
	 * @param objHeader
	 * @param decodedMessage
	 *            The P2ppMessage object where the decoded data is stored.
	 * @throws P2ppParseException
	 */
	public boolean parseCrawlerData(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) throws P2ppParseException {
		P2ppParser.log
				.log("Entering P2ppParser.parseCrawlerData( ).", 6);
		int bytesRead = 0;
		final int lengthOfParentObj = objHeader.objectLength();

		if (lengthOfParentObj <= 4)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseCrawlerData( ): WARNING: Length of CrawlerData object ("
							+ lengthOfParentObj
							+ ") is less than or equal to ("
							+ 4 + ")");

		// Here 4 is the length of the first word of the CrawlerData header.
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);

		// Word 1 holds rev in bit 31 and the hop count in bits 30..0.
		byte rev = BitOperations.getBitInInt(mergedBytes, 31);
		int hopCount = BitOperations.getBitsInIntAsInt(mergedBytes, 0, 31);

		position += 4;

		// Here 8 is the length of the current time in ms since 1970.
		final int currentTimeLength = 8;
		long currentTime = BitOperations.mergeBytesToLong(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3],
				msg[position + 4], msg[position + 5], msg[position + 6],
				msg[position + 7]);
		position += currentTimeLength;
		// The time is an 8-byte big-endian value; bytesRead is 12 after it.
		bytesRead += (4 + currentTimeLength);

		// Here 12 is the number of counters in the CrawlerData object, 6 of
		// them are in the second word, and 6 in the third word of the message.
		final int numberOfCounters = 12;
		int[] crawlerCounters = new int[numberOfCounters];

		// Here 4 is again the length of the word
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		// The first counter row fills indices 0..5 and the second fills 6..11.
		parseCounterRow(crawlerCounters, mergedBytes, 6);
		position += 4;
		bytesRead += 4;

		// Here 4 is again the length of the word
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		parseCounterRow(crawlerCounters, mergedBytes, 12);

		position += 4;
		bytesRead += 4;

		// The CrawlerData object may be followed by an Address-Info object.
		AddressInfo addrInfo = null;
		// The fixed part is 20 bytes. Any more means a nested Address-Info TLV, whose header and
		// body must fit in the rest.
		if (objHeader.objectLength > bytesRead) { // Addr, info continues
			if ((bytesRead + TlvObject.headerLength) > objHeader.objectLength) {
				throw (new IndexOutOfBoundsException(
					"P2ppParser.processAdditionalInfo( ): Additional "
							+ "Information part is too long: bytesRead + "
							+ "TlvObject.headerLength > lengthOfParentObj: "
							+ position + " + " + TlvObject.headerLength
							+ " > " + objHeader.objectLength + "."));
			}
			TlvObject simpleInnerObjHdr = new TlvObject(0, (byte) 0, 0);
			if (parseObjectHeader(msg, simpleInnerObjHdr)== false) {
				P2ppParser.log
				.log("P2ppParser.parseCrawlerData( ): WARNING: parseObjectHeader( ) returned false.",2);
				return false;
			}

			bytesRead += TlvObject.headerLength;			
			int readBytes = bytesRead + simpleInnerObjHdr.objectLength(); 
			if (readBytes > objHeader.objectLength)
				throw (new IndexOutOfBoundsException(
					"P2ppParser.parseCrawlerData( ): Additional Information part is too long: " 
					+ position + " + " + simpleInnerObjHdr.objectLength() + " > " 
					+ objHeader.objectLength + "."));
			
			// An unknown protocol yields null here, and the CrawlerData is then stored without an
			// address instead of failing.
			addrInfo = parseAddressInfo(msg, decodedMessage,
					simpleInnerObjHdr);
		}
		final CrawlerData cData = new CrawlerData(objHeader.AB(), currentTime,
				hopCount, addrInfo, rev);
		for (int i = 0; i < numberOfCounters; i++) {
			cData.setCounterValue(i, crawlerCounters[i]);
		}

		decodedMessage.crawlerData = cData;
		P2ppParser.log
				.log("Exiting P2ppParser.parseCrawlerData( ).", 6);
		return true;
	}

	/**
	 * Layout: rev and hop-count word (4), error code (4), time (8), additional data (4),
	 * description length (2), then the description.
	 */
	public boolean parseCrawlerFailed(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		P2ppParser.log
				.log("Entering P2ppParser.parseCrawlerFailed( ).", 6);
		final int lengthOfParentObj = objHeader.objectLength();

		if (lengthOfParentObj <= 4)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseCrawlerFailed( ): WARNING: Length of CrawlerFailed object ("
							+ lengthOfParentObj
							+ ") is less than or equal to ("
							+ 4 + ")");

		// Here 4 is the length of the first word of the CrawlerFailed header.
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);

		byte rev = BitOperations.getBitInInt(mergedBytes, 31);
		int hopCount = BitOperations.getBitsInIntAsInt(mergedBytes, 0, 31);

		position += 4;

		// Here 4 is the length of the error code.
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		int errorCode = mergedBytes;

		position += 4;

		// Here 8 is the length of the current time in ms since 1970.
		final int currentTimeLength = 8;
		long currentTime = BitOperations.mergeBytesToLong(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3],
				msg[position + 4], msg[position + 5], msg[position + 6],
				msg[position + 7]);
		position += currentTimeLength;

		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		int additionalData = mergedBytes;
		position += 4;

		// Here 2 is the length of the string's length field in the message.
		final int stringLengthFieldLength = 2;
		// A length of 0x8000 or more reads as negative and throws. Example: an object length of 30
		// allows a description of up to 8 bytes.
		short stringLength = BitOperations.mergeBytesToShort(msg[position],
				msg[position + 1]);
		position += stringLengthFieldLength;
		// 22 is the length of the fields preceding the Description.
		if (stringLength < 0 || 22 + stringLength > lengthOfParentObj)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseCrawlerFailed( ): Description length ("
							+ stringLength
							+ ") does not fit in the CrawlerFailed object ("
							+ lengthOfParentObj + ")");

		// The Description...
		byte[] stringByteArray = new byte[stringLength];
		// The description is copied as raw bytes; no character decoding happens here.
		System.arraycopy(msg, position, stringByteArray, 0, stringLength);
		position += stringLength;

		final CrawlerFailed crawlerFailed = new CrawlerFailed(objHeader.AB(), currentTime,
				hopCount, errorCode, rev, additionalData, stringByteArray);
		decodedMessage.crawlerFailed = crawlerFailed;
		P2ppParser.log
				.log("Exiting P2ppParser.parseCrawlerFailed( ).", 6);
		return true;
	}

	/**
	 * Decodes a Neighbor-Table or a Routing-Table object.
	 * 
	 * @param msg
	 * @param objHeader
	 * @param decodedMessage
	 * @throws P2ppParseException
	 */
	public boolean parseTable(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) throws P2ppParseException {
		// The first payload byte is the entry count, 0..255. A count of 0 gives an empty table.
		final int numEntries = msg[position] & 0xff; // values under 0 are
														// represented as twos
														// complement
		final int lengthOfParentObject = position;
		final int objectType = objHeader.objectType();

		if (numEntries <= 0) {
			P2ppParser.log
					.log("P2ppParser.parseTable( ): numEntries: " + numEntries, 6);
		}

		position++;
		Vector peerInfos = new Vector(numEntries);

		for (int i = 0; i < numEntries; i++) {
			P2ppParser.log
					.log("P2ppParser.parseTable("
							+ P2ppUtils.objTypeToString(objectType)
							+ "): About to parse " + i + "th Peer-Info.", 6);
			PeerInfo peerInfo = parseEncapsulatedPeerInfo(msg, objHeader,
					decodedMessage, lengthOfParentObject);
			if (peerInfo == null)
				return false;
			peerInfos.addElement(peerInfo);
		}

		// A message keeps only the last Routing-Table but collects every Neighbor-Table.
		if (objectType == 3) { // Neighbor-Table
			NeighborTable neighTable = new NeighborTable(objHeader
					.AB(), peerInfos);
			decodedMessage.neighborTables.addElement(neighTable);
		} else if (objectType == 2) { // Routing-Table
			RoutingTable routingTable = new RoutingTable(objHeader
					.AB(), peerInfos);
			decodedMessage.routingTable = routingTable;
		}
		return true;
	}

	/**
	 * Only the first byte of a 4-byte word is used. position moves by 4 whatever the header's
	 * length says.
	 */
	public boolean parseConnectInfo(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		int mergedBytes = msg[position];
		byte peerType = (byte) mergedBytes;
		position = position + 4;
		ConnectInfo connectInfo = new ConnectInfo(objHeader
				.AB(), peerType);
		decodedMessage.setConnectInfo(connectInfo);
		return true;
	}

	/**
	 * Same layout as Connect-Info: one byte used, and a 4-byte word consumed.
	 */
	public boolean parseAckData(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		int mergedBytes = msg[position];
		byte reqOrResp = (byte) mergedBytes;
		position = position + 4;
		AckData ackData = new AckData(objHeader.AB(), reqOrResp);
		decodedMessage.setAckData(ackData);
		return true;
	}

	public boolean parseRequestOptions(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		byte mergedBytes = msg[position];
		boolean rBit = false;
		boolean forward = false;
		boolean crawl = false;
		boolean stripUnhashedID = false;
		boolean sipSignalingFollows = false;
		boolean peerSignalingFollows = false;
		boolean addOptionalValues = false;

		// The flags sit in the first byte, from bit 7 (R) down to bit 1 (add optional values); bit
		// 0 is not read.
		final int offset = 7;
		if (BitOperations.getBitInByte(mergedBytes, offset + 0) == 1)
			rBit = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 1) == 1)
			forward = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 2) == 1)
			crawl = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 3) == 1)
			stripUnhashedID = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 4) == 1)
			sipSignalingFollows = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 5) == 1)
			peerSignalingFollows = true;
		if (BitOperations.getBitInByte(mergedBytes, offset - 6) == 1)
			addOptionalValues = true;

		RequestOptions requestOptions = new RequestOptions(objHeader
				.AB(), rBit, forward, crawl, stripUnhashedID,
				sipSignalingFollows, peerSignalingFollows, addOptionalValues);

		decodedMessage.requestOptions = requestOptions;
		// The object is consumed as one 4-byte word, not by its declared length.
		position = position + 4;
		return true;
	}

	public boolean parsePLookup(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		P2ppParser.log
				.log("Entering P2ppParser.parsePLookup( ).", 6);
		final int startPosition = position;
		byte[] peerID = null;
		byte[] peerID2 = null;
		byte mergedBytes = msg[position];
		position++;
		// The first byte holds the Peer-ID count in bits 7..3 (0..31) and the exact-key flag in
		// bit 0.
		byte numPeerIDs = BitOperations.getBitsInByteAsByte(mergedBytes, 3,
				5); // Unsigned int
		boolean exactKey = false;
		final int offset = 0;
		if (BitOperations.getBitInByte(mergedBytes, offset + 0) == 1)
			exactKey = true;

		// If no Peer-ID length is configured, each Peer-ID is preceded by
		// an explicit length field.
		short peerIdLength = (short) idLength;
		// With a configured idLength, both Peer-IDs have that length and no length field is read.
		if (idLength == 0) { // Length-field last 2 bytes of the word
			peerIdLength = BitOperations.mergeBytesToShort(msg[position],
					msg[position + 1]);
			position += 2;
		}
		int readBytes = position - startPosition;

		if (peerIdLength < 0
				|| readBytes + peerIdLength > objHeader.objectLength()) {
			throw new IndexOutOfBoundsException(
					"P2ppParser.parsePLookup( ): PLookup object is longer ("
							+ (readBytes + peerIdLength)
							+ ") than was expressed in the header ("
							+ objHeader.objectLength() + ")");
		}

		// Storing the first Peer-ID
		peerID = new byte[peerIdLength];
		System.arraycopy(msg, position, peerID, 0, peerIdLength);

		// position is at the beginning of the 2nd Peer-ID
		position += peerIdLength;
		readBytes = position - startPosition;
		// A second Peer-ID is read only if bytes remain in the object. Example: with idLength 20,
		// an object length of 41 gives two IDs, and 21 gives one and leaves peerID2 null.
		if (readBytes < objHeader.objectLength()) {
			P2ppParser.log
					.log("P2ppParser.parsePLookup( ): There are two Peer-IDs included "
							+ "in the PLookup object.", 6);
			if (idLength == 0) {
				peerIdLength = BitOperations.mergeBytesToShort(msg[position],
						msg[position + 1]);
				position += 2;
			}
			readBytes = position - startPosition;

			if (peerIdLength < 0
					|| readBytes + peerIdLength > objHeader.objectLength()) {
				throw new IndexOutOfBoundsException(
						"P2ppParser.parsePLookup( ): PLookup object is longer ("
								+ (readBytes + peerIdLength)
								+ ") than was expressed in the header ("
								+ objHeader.objectLength() + ")");
			}

			peerID2 = new byte[peerIdLength];
			System.arraycopy(msg, position, peerID2, 0, peerIdLength);

			// Updating position
			position += peerIdLength;
		}
		PLookup pLookup = new PLookup(objHeader.AB(), numPeerIDs,
				exactKey, peerID, peerID2, idLength);
		decodedMessage.pLookup = pLookup;
		P2ppParser.log
				.log("Exiting P2ppParser.parsePLookup( ).", 6);
		return true;
	}

	public boolean parseP2pOptions(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) {
		int readBytes = 0;
		// Word layout: recursive flag in bit 31, hash algorithm ID in bits 29..24, hash length in
		// 23..16, P2P algorithm in 15..8, overlay-ID length in 7..0.
		final int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		boolean recursiveOK = false;
		final int offset = 31;
		if (BitOperations.getBitInInt(mergedBytes, offset) == 1)
			recursiveOK = true;

		// All the fields are 8 bits except hashAlgoId, which is 6. The second
		// bit of the fifth byte of the Payload is reserved.
		byte hashAlgoId = BitOperations.getBitsInIntAsByte(mergedBytes, 24,
				6);

		// Values of 8-bit fields range from 0 to 255.
		int hashAlgoLength = BitOperations.getBitsInIntAsInt(mergedBytes, 16,
				8);
		int p2pAlgoId = BitOperations.getBitsInIntAsInt(mergedBytes, 8, 8);
		int overlayIDLength = BitOperations.getBitsInIntAsInt(mergedBytes, 0,
				8);

		position += 4;
		// Example: an overlay-ID length of 8 needs an object length of at least 12.
		if (4 + overlayIDLength > objHeader.objectLength()) {
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseP2pOptions( ): P2pOptions object is longer ("
							+ (4 + overlayIDLength)
							+ ") than was expressed in the header ("
							+ objHeader.objectLength() + ")");
		}
		byte[] overlayID = new byte[overlayIDLength];
		System.arraycopy(msg, position, overlayID, 0, overlayIDLength);
		position += overlayIDLength;
		P2pOptions p2pOptions = new P2pOptions(objHeader.AB(),
				recursiveOK, hashAlgoId, hashAlgoLength, p2pAlgoId,
				overlayIDLength, overlayID);
		decodedMessage.p2pOptions = p2pOptions;
		return true;
	}

	/**
	 * Decodes a Peer-Info object.
	 * 
	 * @param msg
	 * @param objHeader
	 * @return The decoded PeerInfo, or null if the additional information
	 *         could not be parsed.
	 * @throws P2ppParseException
	 */
	public PeerInfo parsePeerInfo(byte[] msg, TlvObject objHeader,
			P2ppMessage decodedMessage) throws P2ppParseException {
		// A Peer-Info starts with a 20-byte hash. Any further bytes are nested TLV objects, which
		// processAdditionalInfo reads with its count starting at 20.
		final int peerInfIDlength = 20;
		final int lengthOfParentObject = 0; // used in
											// processAdditionalInfo

		if (objHeader.objectLength() < peerInfIDlength)
			throw new IndexOutOfBoundsException(
					"P2ppParser.parsePeerInfo( ): WARNING: Length of Peer-Info object ("
							+ objHeader.objectLength()
							+ ") is less than length of SHA-1"
							+ " hash ("
							+ peerInfIDlength + ")");

		byte[] hash = new byte[peerInfIDlength];
		System.arraycopy(msg, position, hash, 0, peerInfIDlength);

		PeerInfo peerInfo = new PeerInfo(objHeader.AB(),
				peerInfIDlength, hash, (short) peerInfIDlength);
		// Exactly 20 bytes means there are no nested objects, and the PeerInfo carries only the
		// hash.
		position += peerInfIDlength; // now at the beginning of the
										// simple TLV objects

		if (objHeader.objectLength() > peerInfIDlength) {
			// We want to process the additional info if there is one.
			if (processAdditionalInfo(objHeader, lengthOfParentObject
					+ peerInfIDlength, msg, decodedMessage, peerInfo) == false)
				return null;
		}
		return peerInfo;
	}

	/**
	 * Parses the Address Info, Unhashed IDs, and other additional information
	 * of a Peer Info object.
	 * 
	 * @param objHeader
	 *            TLV-header of the 'outer' object
	 * @param msg
	 *            The byte[] that contains the message
	 */
	public boolean processAdditionalInfo(TlvObject objHeader,
			int lengthOfParentObj, byte[] msg, P2ppMessage decodedMessage,
			PeerInfo peerInfo) throws P2ppParseException {
		// lengthOfParentObj is the count of bytes already consumed inside the outer object's
		// payload. Each nested object's header and body must fit within objectLengthField, or an
		// unchecked IndexOutOfBoundsException is thrown.
		boolean continueParsing = true;
		int objectLengthField = objHeader.objectLength();
		while (continueParsing) {
			// <Version, AB, Object-Type, Length> are fields, Payload is the
			// Encapsulated Object.
			TlvObject simpleInnerObjHdr = new TlvObject(0, (byte) 0, 0);
			// In case objectType and objectLength have illegal values, we can
			// end up in trouble here...
			if ((lengthOfParentObj + TlvObject.headerLength) > objectLengthField) {
				throw (new IndexOutOfBoundsException(
					"P2ppParser.processAdditionalInfo( ): Additional "
							+ "Information part is too long: bytesRead + "
							+ "TlvObject.headerLength > lengthOfParentObj: "
							+ lengthOfParentObj + " + "
							+ TlvObject.headerLength + " > "
							+ objectLengthField + "."));
			} else {
				if (parseObjectHeader(msg, simpleInnerObjHdr) == false) {
					P2ppParser.log
							.log("P2ppParser.processAdditionalInfo( ): WARNING: parseObjectHeader( ) returned false.",
									2);
					return false;
				}
			}
			// Example: a 30-byte Peer-Info with one Uptime gives 20 after the hash, 26 after the
			// inner header and 30 after its body, which ends the loop.
			lengthOfParentObj += TlvObject.headerLength;
			int readBytes = lengthOfParentObj
					+ simpleInnerObjHdr.objectLength();
			if (readBytes > objectLengthField)
				throw (new IndexOutOfBoundsException(
					"P2ppParser.processAdditionalInfo( ): Additional "
							+ "Information part is too long: "
							+ lengthOfParentObj + " + "
							+ simpleInnerObjHdr.objectLength() + " > "
							+ objectLengthField + "."));

			boolean parsed = parseAdditionalInformationObject(objHeader, msg,
					decodedMessage, simpleInnerObjHdr, peerInfo);

			// The count advances by the declared inner length, so each inner parser must move
			// position by exactly that much for the two to stay in step.
			lengthOfParentObj += simpleInnerObjHdr.objectLength();
			if (parsed == false) {
				P2ppParser.log
						.log("P2ppParser.processAdditionalInfo( ): WARNING: "
								+ "parseAdditionalInformationObject( ) returned false.",
								2);
				return false;
			}
			// The loop stops only once the count reaches the outer length. A zero-length inner
			// object still advances the count by its 6 header bytes.
			if (lengthOfParentObj >= objectLengthField) {
				continueParsing = false;
			} else {
				P2ppParser.log
						.log("P2ppParser.processAdditionalInfo( ): bytesRead ("
								+ lengthOfParentObj
								+ ") >= "
								+ "lengthOfParentObj ("
								+ objectLengthField + "), "
								+ "so everything hasn't been "
								+ "read yet.", 6);
			}
		}
		return true;
	}

	/**
	 * Parses one additional information object with the Object-Type given in
	 * the TLV-header.
	 * 
	 * @param objHeader
	 *            TLV-header of the 'outer' object
	 * @param msg
	 *            The byte[] that contains the message
	 * @param decodedMessage
	 *            The P2ppMessage that is being decoded.
	 * @param simpleInnerObjHdr
	 *            The TLV-header of the object which should be parsed.
	 * @param peerInfo
	 *            The PeerInfo object where the information objects are
	 *            included.
	 */
	public boolean parseAdditionalInformationObject(TlvObject objHeader,
			byte[] msg, P2ppMessage decodedMessage,
			TlvObject simpleInnerObjHdr, PeerInfo peerInfo)
			throws P2ppParseException {
		boolean parsed = true;
		switch (simpleInnerObjHdr.objectType()) {
		case 10: // Uptime
			// outer is the Peer-Info header itself, so Uptime, Capacity-Info, Address-Info and
			// Unhashed-ID pass only when it has type 0.
			if (objHeader.objectType() != 0) {
				P2ppParser.log
						.log("P2ppParser.parseUnhashedId( ): WARNING: 'Uptime' "
								+ "is only allowed in PEER-INFO object.", 2);
				return false;
			}
			Uptime uptime = parseUptime(msg, simpleInnerObjHdr);
			peerInfo.add(uptime);
			break;
		case 6: // Expires
			if (objHeader.objectType() != 5) {
				P2ppParser.log
						.log("P2ppParser.parseUnhashedId( ): WARNING: 'Expires' "
								+ "is only allowed in Resource-Object object.",
								2);
				return false;
			}
			Expires expiration = parseExpires(msg, simpleInnerObjHdr);
			// This attaches to the last ResourceObject already decoded. Vector.lastElement throws
			// NoSuchElementException when there is none.
			ResourceObject resObject = (ResourceObject) decodedMessage
					.resourceObjects.lastElement();
			resObject.add(expiration);
			break;
		case 12: // Capacity-Info
			if (objHeader.objectType() != 0) {
				P2ppParser.log
						.log("P2ppParser.parseUnhashedId( ): WARNING: 'Capacity-Info' "
								+ "is only allowed in PEER-INFO object.", 2);
				return false;
			}
			P2ppParser.log
					.log("P2ppParser.parseAdditionalInformationObject( ):"
							+ " CAPACITY-INFO is not supported yet.", 2);
			// Capacity-Info is skipped by its declared length so the outer count stays in step.
			position += simpleInnerObjHdr.objectLength();
			break;
		case 13: // Address-Info
			if (objHeader.objectType() != 0) {
				P2ppParser.log
						.log("P2ppParser.parseUnhashedId( ): WARNING: 'Object-Info' "
								+ "is only allowed in PEER-INFO object.", 2);
				return false;
			}
			parsed = parseAddressInfo(msg, decodedMessage, simpleInnerObjHdr,
					peerInfo);
			break;
		case 11: // Unhashed-ID
			if (objHeader.objectType() != 0) {
				P2ppParser.log
						.log("P2ppParser.parseUnhashedId( ): WARNING: Unhashed-ID "
								+ "is only allowed in PEER-INFO object.", 2);
				return false;
			}
			parsed = parseUnhashedID(msg, decodedMessage, simpleInnerObjHdr,
					peerInfo);
			break;
		default:
			P2ppParser.log
					.log("P2ppParser.parseAdditionalInformationObject( ): "
							+ "Unrecognized object: "
							+ simpleInnerObjHdr.objectType(), 2);
			position += simpleInnerObjHdr.objectLength();
		}
		return parsed;
	}

	/**
	 * Parses an Expires object.
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param objHeader
	 *            The Tlv-header for this object
	 */
	public Expires parseExpires(byte[] msg, TlvObject objHeader) {
		// The value is one 4-byte word, and exactly 4 bytes are consumed regardless of the
		// declared length; Uptime and RLookup follow the same rule.
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		Expires exp = new Expires(objHeader.AB(), mergedBytes);
		position += 4;
		return exp;
	}

	/**
	 * Parses an Uptime object.
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param objHeader
	 *            The Tlv-header for this object
	 */
	public Uptime parseUptime(byte[] msg, TlvObject objHeader) {
		P2ppParser.log.enter("P2ppParser.parseUptime( )");
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		Uptime upt = new Uptime(objHeader.AB(), mergedBytes);
		position += 4;
		P2ppParser.log.exit("P2ppParser.parseUptime( )");
		return upt;
	}

	/**
	 * Parses an RLookup object.
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param objHeader
	 *            The Tlv-header for this object
	 * @param decodedMessage 
	 */
	public boolean parseRLookup(byte[] msg, TlvObject objHeader, P2ppMessage decodedMessage) {
		P2ppParser.log.enter("P2ppParser.parseRLookup( ).");
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		RLookup rLookup = new RLookup(objHeader.AB(), mergedBytes);
		decodedMessage.setRLookup(rLookup);
		position += 4;
		P2ppParser.log.exit("P2ppParser.parseExpires( ).");
		return true;
	}

	/**
	 * Parses an Unhashed-ID object.
	 * 
	 * @param msg
	 *            The byte[] that contains the messag
	 * @param decodedMessage
	 * @param simpleInnerObjHdr
	 * @param peerInfo
	 *            The PeerInfo object where the Peer-Info containing the
	 *            Unhashed-ID should be inserted.
	 */
	public boolean parseUnhashedID(byte[] msg, P2ppMessage decodedMessage,
			TlvObject simpleInnerObjHdr, PeerInfo peerInfo) {
		P2ppParser.log
				.log("Entering method P2ppParser.parseUnhashedID( ).", 6);
		// The whole declared length is taken as the ID, so position stays in step with the outer
		// count.
		final int uIDLength = simpleInnerObjHdr.objectLength();
		byte[] unhashedIDbytes = new byte[uIDLength];
		System.arraycopy(msg, position, unhashedIDbytes, 0, uIDLength);
		UnhashedID unhashedID = new UnhashedID(simpleInnerObjHdr.AB(),
				uIDLength, unhashedIDbytes);
		peerInfo.add(unhashedID);
		position += uIDLength;
		P2ppParser.log
				.log("Exiting method P2ppParser.parseUnhashedID( ).", 6);
		return true;
	}

	/**
	 * Parses the part of the Address Info object that follows after a call to
	 * parseObjectHeader( ), i.e. starts in the Type-word but ends before the
	 * next object begins.
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param decodedMessage
	 * @param objHeader
	 *            TlvObject.
	 * @return The AddressInfo object
	 */
	public AddressInfo parseAddressInfo(byte[] msg,
			P2ppMessage decodedMessage, TlvObject objHeader)
			throws P2ppParseException {
		byte functionID = 0;
		byte rBit = 0; // The 'rPresent' bit. 1 == there is relayed address
						// information.
		byte protocolID = 0;
		byte addrFoundation = 0;
		byte componentID = 0;
		int priority = 0; // UINT32
		byte typePreference = 0; // type of the address
		byte localPreference = 0;
		int portNumber = 0; // uint16, no reserved

		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);
		// Word 1 holds the function ID in bits 31..24, the relay flag in bit 23, the protocol in
		// bits 19..16, the foundation in 15..8 and the component in 7..0.
		functionID = BitOperations.getBitsInIntAsByte(mergedBytes, 24,
				8);
		rBit = (byte) BitOperations.getBitInInt(mergedBytes, 23);
		protocolID = BitOperations.getBitsInIntAsByte(mergedBytes, 16,
				4);
		addrFoundation = BitOperations.getBitsInIntAsByte(mergedBytes, 8,
				8);
		componentID = BitOperations.getBitsInIntAsByte(mergedBytes, 0,
				8);

		position += 4;
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);

		priority = mergedBytes;
		position += 4;
		mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);

		// Word 3 holds the type preference in bits 31..28, the local preference in 27..24 and the
		// port in 23..8. Its low byte is either the first address byte or, for protocol 2, the
		// address length.
		typePreference = BitOperations.getBitsInIntAsByte(mergedBytes, 28,
				4);
		localPreference = BitOperations.getBitsInIntAsByte(mergedBytes, 24,
				4);
		portNumber = BitOperations.getBitsInIntAsInt(mergedBytes, 8, 16);

		int ipAddrLength = 0;
		// Only protocols 4, 6 and 2 are accepted. Protocol 2 takes its length (0..255) from the
		// low byte of word 3.
		if (protocolID == 4)
			ipAddrLength = 4;
		else if (protocolID == 6)
			ipAddrLength = 16;
		else if (protocolID == 2)
			ipAddrLength = msg[position + 3] & 0xff; // Values under 0 are
														// represented with two
														// complement in java
		else {
			P2ppParser.log
					.log("P2ppParser.parseAddressInfo( ): Unknown IP version: "
							+ protocolID, 2);
			// An unknown main protocol returns null, while an unknown relay protocol throws.
			return null;
		}

		int objectLength = 4 + ipAddrLength; // 4 is the length of the first 4
												// words.
		int bytesReadInObject = 4;
		if ((bytesReadInObject + ipAddrLength) > objHeader.objectLength())
			throw new IndexOutOfBoundsException(
					"P2ppParser.parseAddressInfo( ): AddressInfo object is longer ("
							+ (objectLength)
							+ ") than was expressed in the header ("
							+ objHeader.objectLength() + ")");

		position += 4;
		byte[] ipAddress = new byte[ipAddrLength];
		// For IPv4 and IPv6 the first address byte is already in word 3, so only length - 1 more
		// bytes are read. Example: IPv4 ends 15 bytes after the TLV header.
		if (protocolID != 0x2) {
			ipAddress[0] = BitOperations.getBitsInIntAsByte(mergedBytes, 0,
					8);
			System.arraycopy(msg, position, ipAddress, 1, ipAddrLength - 1);
			position += ipAddrLength - 1;
		} else {
			System.arraycopy(msg, position, ipAddress, 0, ipAddrLength);
			position += ipAddrLength;
		}

		AddressInfo addressInfo = new AddressInfo(objHeader.AB(),
				functionID, rBit, protocolID, addrFoundation, componentID,
				priority, typePreference, localPreference, portNumber,
				ipAddress);

		// Relayed data follows the address: a 2-byte port, one byte with the protocol in bits
		// 7..4, then 4 or 16 address bytes.
		if (rBit == 1) {
			short relPort = BitOperations.mergeBytesToShort(msg[position],
					msg[position + 1]);
			position += 2;
			// The lower four bits of this byte are not read.
			byte relProtID = BitOperations.getBitsInByteAsByte(msg[position],
					4, 4);
			position += 1;
			int relIPaddrLength = 0;

			if (relProtID == 4)
				relIPaddrLength = 4;
			else if (relProtID == 6)
				relIPaddrLength = 16;
			else
				throw new P2ppParseException(
						"P2ppParser.parseAddressInfo( ): Unknown IP version: "
								+ relProtID);

			byte[] relIPAddr = new byte[relIPaddrLength];
			System.arraycopy(msg, position, relIPAddr, 0, relIPaddrLength);
			position += relIPaddrLength;
			addressInfo.setRelAddr(relProtID, relPort, relIPAddr);
		}
		return addressInfo;
	}

	/**
	 * Parses the part of the Address Info object that follows after a call to
	 * parseObjectHeader( ).
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param decodedMessage
	 * @param objHeader
	 *            TlvObject.
	 * @param peerInfo
	 *            The PeerInfo object where the Peer-Info containing the
	 *            Address-Info should be inserted.
	 */
	public boolean parseAddressInfo(byte[] msg, P2ppMessage decodedMessage,
			TlvObject objHeader, PeerInfo peerInfo)
			throws P2ppParseException {
		AddressInfo addressInfo;
		addressInfo = parseAddressInfo(msg, decodedMessage, objHeader);
		if (addressInfo == null)
			return false;
		peerInfo.add(addressInfo);
		return true;
	}

	/**
	 * Parses the six header bytes of the next object in order to obtain
	 * ab, Object-Type, and Length.
	 * 
	 * @param msg
	 *            The byte[] that contains the message
	 * @param objHeader
	 *            The TlvObject that receives the decoded values.
	 * @return false if the header is invalid
	 */
	public boolean parseObjectHeader(byte[] msg, TlvObject objHeader) {
		// merge into one word
		int mergedBytes = BitOperations.mergeBytesToInt(msg[position],
				msg[position + 1], msg[position + 2], msg[position + 3]);

		// The first word holds AB in bits 31..30 and Object-Type in bits 27..20. No bounds check
		// is done here, so callers must make sure 6 bytes remain from position.
		byte ab = BitOperations.getBitsInIntAsByte(mergedBytes, 30, 2);

		if (!P2ppMsgValidator.validateAB(ab)) {
			return false;
		}

		int objectType = BitOperations.getBitsInIntAsInt(mergedBytes, 20,
				8);
		String objType = P2ppUtils.objTypeToString(objectType);

		// A type that P2ppUtils maps to an empty name is rejected. As a result, parseObjects'
		// default branch only sees types that have a name but no case there.
		if (objType.length() == 0) {
			P2ppParser.log
					.log("P2ppParser.parseObjectHeader( ): WARNING: Invalid Object-Type: "
							+ objectType, 2);
			return false;
		}

		// Length is the 32-bit value in header bytes 2..5, so it shares bytes 2 and 3 with the
		// first word.
		mergedBytes = BitOperations.mergeBytesToInt(msg[position + 2],
				msg[position + 3], msg[position + 4], msg[position + 5]);
		int objectLength = mergedBytes;
		// A length with the top bit of byte 2 set reads as negative and is rejected.
		if (objectLength < 0) {
			P2ppParser.log
					.log("P2ppParser.parseObjectHeader( ): WARNING: Invalid length: "
							+ objectLength, 2);
			return false;
		}
		// The TLV header is 6 bytes long. The Length field that follows counts only the payload,
		// so after this step position + objectLength is the end of the object.
		position += 6;
		// Storing the obtained values in a TlvObject
		P2ppParser.log.log("P2ppParser.parseObjectHeader( ): Object-Type: "
				+ objType + ", length: " + objectLength, 6);
		objHeader.AB(ab);
		objHeader.objectType(objectType);
		objHeader.objectLength(objectLength);
		return true;
	}

	/**
	 * Parses the Common Header of the next message in the buffer and returns
	 * that message, including its Common Header, in a byte array.
	 * 
	 * @param msg
	 *            The byte array that is to be parsed.
	 * @param header
	 *            The common header, read from the msg.
	 * @return The message, or null if it could not be parsed
	 */
	public byte[] parseCommonHeader(byte[] msg, CommonHeader header)
			throws P2ppParseException {
		// to prevent hanging in infinite loop with length = 0 or negative
		if ((msg.length - bufferOffset) < CommonHeader.length) {
			P2ppParser.log
					.log("P2ppParser.parseCommonHeader(): Error: Received buffer is shorter than "
							+ "the common header, length of received buffer: "
							+ msg.length
							+ ", start of next "
							+ "message: "
							+ bufferOffset
							+ ", message length "
							+ "indicated in common header: "
							+ CommonHeader.length, 2);
			return null;
		}

		// A wrong cookie throws instead of returning null. In the multi-message parse() this
		// abandons the whole buffer, including messages already decoded into the Vector.
		if (BitOperations.mergeBytesToInt(msg[bufferOffset + 4],
				msg[bufferOffset + 5], msg[bufferOffset + 6],
				msg[bufferOffset + 7]) != 1500167949) {
			String errorMsg = "P2ppParser.parseCommonHeader(): Incorrect magic cookie";
			P2ppParser.log.error(errorMsg);
			throw new NotP2ppMessageException(errorMsg);
		}

		final int offset = 30;
		int mergedBytes = BitOperations.mergeBytesToInt(
				msg[bufferOffset],
				msg[bufferOffset + 1],
				msg[bufferOffset + 2],
				msg[bufferOffset + 3]);

		// First word: version in bits 31..30, T-bits in 29..28, P bit in 27, response code in
		// 25..16, request type in 15..8, TTL in 7..0.
		byte version = BitOperations.getBitsInIntAsByte(mergedBytes, offset,
				2);
		if (version != 1) {
			P2ppParser.log
					.error("P2ppParser.parseCommonHeader(): Error: Incorrect version: "
							+ version);
			P2ppParser.log.info("Byte 1: " + msg[0]);
			// This compares the first message's bytes 4..7, not those at bufferOffset, against the
			// STUN magic cookie. It only adds a log line; the message is rejected either way.
			if (BitOperations.mergeBytesToInt(msg[4], msg[5], msg[6], msg[7]) == stunMagicCookie)
				P2ppParser.log.error("A STUN message was received!");
			return null;
		}

		// Only 0 (request), 2 (response) and 3 (responseACK) are accepted; a value of 1 rejects
		// the message.
		byte tBit = BitOperations.getBitsInIntAsByte(mergedBytes, offset - 2,
				2);
		header.setTBits(tBit);

		if (tBit == 0) { // request
			P2ppParser.log
					.debug("P2ppParser.parseCommonHeader(): The message is a request.");
		} // Error responses should have the same T-bits field as a response, so no need to check for those!
		else if (tBit == 2) { // response
			header
					.responseCode((short) BitOperations.getBitsInIntAsInt(
							mergedBytes, 16, 10));
					P2ppParser.log.log("P2ppParser.parseCommonHeader(): The message is a response.", 6);
		} else if (tBit == 3) { // responseACK
			P2ppParser.log
					.debug("P2ppParser.parseCommonHeader(): The message is a responseACK.");
			header
					.responseCode((short) BitOperations.getBitsInIntAsInt(
							mergedBytes, 16, 10));
		} else {
			P2ppParser.log
					.error("P2ppParser.parseCommonHeader(): Invalid message type (T-bits): "
							+ tBit);
			return null;
		}

		byte p = (byte) BitOperations.getBitInInt(mergedBytes, 27);
		if (p == 1) {
			header.setPBit(true);
		} else {
			header.setPBit(false);
			P2ppParser.log.log("P2ppParser.parseCommonHeader(): The message was sent by a client.", 6);
		}

		int requestType = BitOperations.getBitsInIntAsInt(mergedBytes, 8, 8);
		header.requestType((short) requestType);
		// For request type 27 the response-code bits are stored even when the T-bits mark a
		// request.
		if (requestType == 27) {
			header
					.responseCode((short) BitOperations.getBitsInIntAsInt(
							mergedBytes, 16, 10));
		}
		String reqType = P2ppUtils.getMessageName(requestType);
		if (reqType.length() == 0) {
			P2ppParser.log
					.error("P2ppParser.parseCommonHeader(): WARNING: Invalid request type: "
							+ requestType);
			return null;
		}
		P2ppParser.log.log("P2ppParse.parseCommonHeader(): request type is "
				+ reqType, 5);

		// The mask keeps the TTL in 0..255 when it is stored as a short.
		short ttl = (short) (BitOperations.getBitsInIntAsInt(mergedBytes, 0, 8) & 0xFF);
		header.ttl(ttl);

		long transactionID = 0;
		transactionID = BitOperations.mergeBytesToLong(msg[bufferOffset + 8],
				msg[bufferOffset + 9], msg[bufferOffset + 10],
				msg[bufferOffset + 11], msg[bufferOffset + 12],
				msg[bufferOffset + 13], msg[bufferOffset + 14],
				msg[bufferOffset + 15]); // Value under 0 are represented as
											// twos complement
		header.transactionId(transactionID);
		P2ppParser.log.log("P2ppParser.parseCommonHeader(): Transaction-ID: "
				+ transactionID, 6);

		// Bytes 16..19 hold the payload length. Example: 40 means the message spans 40 +
		// CommonHeader.length bytes from bufferOffset.
		mergedBytes = BitOperations.mergeBytesToInt(msg[bufferOffset + 16],
				msg[bufferOffset + 17], msg[bufferOffset + 18],
				msg[bufferOffset + 19]);
		final int messageLength = mergedBytes;
		// Message-Length counts the payload only, not the Common Header. A negative value, or one
		// longer than the bytes left after the header, rejects the message. Because of this check,
		// the full message always fits in the remaining buffer.
		if (messageLength < 0
				|| messageLength > (msg.length - bufferOffset - CommonHeader.length)) {
			P2ppParser.log
					.log("P2ppParser.parseCommonHeader( ): WARNING: Length indicated in "
							+ "Common Header ("
							+ messageLength
							+ ") does not fit in the remaining bytes in the buffer ("
							+ (msg.length - bufferOffset) + ").", 2);
			return null;
		}
		header.messageLength(messageLength);
		// Needed in P2ppParser.parseObjects( )
		payloadLength = messageLength;

		// The caller resets position to 0, so after this step position is an index into the
		// per-message copy returned below, just past its Common Header. Every object parser works
		// on that copy, not on the caller's buffer.
		position += CommonHeader.length;
		int fullMsgLength = payloadLength + CommonHeader.length;
		// Fewer bytes in the message than remain in the buffer means further messages follow in
		// the same TCP read. Only this message is copied, and bufferOffset moves to the start of
		// the next one.
		if (fullMsgLength < (msg.length - bufferOffset)) {
			P2ppParser.log
					.log("P2ppParser.parseCommonHeader( ): Length indicated in "
							+ "Common Header ("
							+ payloadLength
							+ ") plus the "
							+ "length of the Common Header ("
							+ CommonHeader.length
							+ ") is less than the amount of remaining bytes in the "
							+ "buffer (" + (msg.length - bufferOffset) + ").",
							6);

			// In case there are several messages received in one tcp stream
			byte[] newStart = new byte[fullMsgLength];
			System.arraycopy(msg, bufferOffset, newStart, 0, fullMsgLength);

			// Example: bufferOffset 0, payload 40, so the next message starts at 40 +
			// CommonHeader.length.
			bufferOffset = bufferOffset + fullMsgLength;
			return newStart;
		} else if (fullMsgLength > (msg.length - bufferOffset)) {
			// Something is wrong!
			P2ppParser.log
					.log("P2ppParser.parseCommonHeader( ): WARNING: Length indicated in "
							+ "Common Header ("
							+ payloadLength
							+ ") plus the "
							+ "length of the Common Header ("
							+ CommonHeader.length
							+ ") is larger than the amount of "
							+ "remaining bytes in the buffer ("
							+ (msg.length - bufferOffset) + ").", 2);
			return null;
		} else {
			// The received message was exactly as long as was indicated in the
			// Common Header. This should always be the case if transport=udp.
			byte[] newStart = new byte[msg.length - bufferOffset];
			System.arraycopy(msg, bufferOffset, newStart, 0, msg.length
					- bufferOffset);

			// This leaves bufferOffset equal to msg.length, which is the condition that ends the
			// multi-message loop in parse().
			bufferOffset += (msg.length - bufferOffset);
			return newStart;
		}
	}
}
