package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.MessageValidator;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * A base class for parsing P2PP messages, either UDP or TCP, both
 * client (TCP) and P2PP overlay.
 */
public class P2ppParser {

  /**
   * The offset, within the received byte buffer, of the start of the current
   * field being read.
   */
  public int offset;

  /** The length of the message currently being read, in bytes. */
  public int messageLength;

  /** Object used to write log output. */
  private static Log logger = null;

  /** Magic cookie of STUN messages. */
  private static final int STUN_MAGIC_COOKIE = 0x2112A442;

  /** The length of the Peer-ID field in the PLookup message. */
  private int idLength;

  /** Start of the next message in the buffer */
  private int messageStart;

  /** Prevent zero-argument constructor from being used. */
  protected P2ppParser() {
  }

  /**
   * Instantiate the parser.
   *
   * @param i_idLength
   *                Length of the Peer-IDs used in this overlay, in bytes.
   */
  public P2ppParser(int i_idLength) {
    // Gets the logger for the current class
    if (logger == null) {
      // The logger is static: the first instance creates it and later instances share it.
      logger = Log.create("P2ppParser");
    }
    offset = 0;
    messageLength = 0;
    // An idLength of 0 means each PLookup Peer-ID carries its own 2-byte length.
    idLength = i_idLength;
    // messageStart is set to zero only here. Each successful common-header parse moves it past the
    // message just copied, and it carries over between calls on the same instance.
    messageStart = 0;
  }

  /**
   * Parse a received byte stream into a P2pp message. If the return value is
   * false, the received message does not contain a valid P2PP message header.
   *
   * @param msg
   *                Byte array to parse
   * @param decodedMsg
   *                P2ppMessage to store parsed results
   * @return true if parsing was successful, false otherwise
   * @throws P2ppException
   *                 If the message is invalid
   */
  public boolean parse(byte[] msg, P2ppMessage decodedMsg) throws P2ppException {
    logger.logMessage("Entering P2ppParser.parse()", 5);
    // This instance is reused, so the per-message position and length are cleared before each
    // parse.
    offset = 0;
    messageLength = 0;
    if (decodedMsg == null) {
      logger.logMessage("P2ppParser.parse(): ERROR: decodedMsg is null", 1);
      return false;
    }
    CommonHeader msgHeader = new CommonHeader();
    byte[] tlvData = parseCommonHeader(msg, msgHeader);
    if (tlvData == null) {
      return false;
    }
    // The header must be stored before parseObjects runs, because parseObjects reads the request
    // type from it when the payload ends early.
    decodedMsg.header = msgHeader;
    if (!parseObjects(tlvData, decodedMsg)) {
      return false;
    }
    logger.logMessage("Exiting (successfully) P2ppParser.parse()", 5);
    return true;
  }

  /**
   * Parse a received byte stream into as many P2pp messages as can be extracted
   * from it. This method is used to parse messages received over TCP.
   *
   * @param msg
   *                The byte array to be parsed
   * @param decodedMsgs
   *                Vector to which the decoded P2ppMessage objects are added
   * @param transport
   *                Transport of the received bytes; for anything but "udp"
   *                parsing continues until the whole buffer has been read
   * @return Number of messages decoded
   * @throws P2ppException
   *                 If a message is malformed
   */
  public int parseAll(byte[] msg, Vector decodedMsgs, String transport)
      throws P2ppException {
    logger.logMessage("Entering P2ppParser.parse()", 5);
    if (decodedMsgs == null) {
      logger.logMessage("P2ppParser.parse(): ERROR: decodedMsgs is null", 1);
      return 0;
    }

    byte[] tlvData;
    int msgCounter = 0;
    boolean parse = true;
    while (parse) {
      msgCounter++;
      logger.logMessage(
          "P2ppParser.parse( ): Starting to parse message " + msgCounter + ".",
          5);
      // offset and messageLength are per-message state. messageStart is deliberately not reset,
      // which is what steps through successive messages.
      offset = 0;
      messageLength = 0;
      P2ppMessage decodedMsg = new P2ppMessage();
      CommonHeader msgHeader = new CommonHeader();
      tlvData = parseCommonHeader(msg, msgHeader);
      if (tlvData == null) {
        return decodedMsgs.size();
      }
      decodedMsg.header = msgHeader;

      // A message whose objects fail to parse is dropped, but its bytes were already consumed by
      // parseCommonHeader. The loop therefore goes on with the next message in the buffer.
      if (parseObjects(tlvData, decodedMsg)) {
        decodedMsgs.addElement(decodedMsg);
      }

      // If the message transport is TCP, check if the whole message
      // was parsed
      if (!(transport.equalsIgnoreCase("udp"))) {
        // Parsing stops only when the buffer is consumed exactly. A trailing partial message makes
        // parseCommonHeader return null, and the method returns at the check above.
        if (this.messageStart == msg.length) {
          parse = false;
        }
      } else {
        // For UDP only the first message in the datagram is parsed.
        parse = false;
      }
    }

    logger.logMessage("Exiting (successfully) P2ppParser.parse(): "
        + decodedMsgs.size() + " messages were decoded.", 5);
    // This is the size of the whole vector, including any elements it held before the call.
    return decodedMsgs.size();
  }

  /**
   * Go through the TLV format payload part of a P2PP message and store all the
   * TLV objects found in decodedMsg. Don't parse the whole TLV payload, but only
   * so many bytes as the Message-Length field of the corresponding P2PP message
   * said the payload was.
   *
   * @param msg
   *                The byte array being parsed
   * @param decodedMsg
   *                The message object to store parsed values
   * @return Is parsing succesful
   * @throws P2ppException
   *                 If errors occur while parsing
   */
  public boolean parseObjects(byte[] msg, P2ppMessage decodedMsg)
      throws P2ppException {
    TlvObject objHeader;
    int bytesRead;
    boolean success = false;
    boolean parseMore = true;
    while (parseMore) {
      objHeader = new TlvObject(0, (byte) 0, 0);
      success = true;
      // The loop body always runs at least once, so a message with no TLV objects at all also
      // lands here. Only Close requests are accepted without objects.
      if (offset + 6 > msg.length) {
        logger.logMessage("P2ppParser.parseObjects( ): WARNING: "
            + "Length of the remaining message (" + (msg.length - offset)
            + ") is less " + "than the length of a TLV object header ("
            + 6 + ")", 2);
        // This reads decodedMsg's header, which parse and parseAll assign before calling this
        // method.
        if (decodedMsg.getHeader().getRequestType() == P2ppConstants.CLOSE) {
          return true;
        }
        return false;
      }
      if (!parseObjectHeader2(msg, objHeader)) {
        return false;
      }
      logger.logMessage("P2ppParser.parseObjects( ): object type: "
          + objHeader.getObjectType() + ", object length: "
          + objHeader.getLength(), 6);
      // The length is read as a signed 32-bit value, so values of 2^31 or more appear negative and
      // are rejected here.
      if (objHeader.getLength() < 0
          || offset + objHeader.getLength() > msg.length) {
        logger.logMessage("P2ppParser.parseObjects( ): WARNING: "
            + "Length specified in the header (" + objHeader.getLength()
            + ") is longer than the " + "remaining bytes in the message ("
            + (msg.length - offset) + ")", 2);
        return false;
      }

      switch (objHeader.getObjectType()) {
      case P2ppConstants.P2P_OPTIONS:
        success = parseP2pOptions(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.ROUTING_TABLE:
        success = parseTable(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.NEIGHBOR_TABLE:
        success = parseTable(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.PLOOKUP:
        success = parsePLookup(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.RESOURCE_OBJECT: {
        // Reader-based objects decide how many bytes they consume, and offset is taken from the
        // reader's position rather than from the declared length.
        ByteReader reader = new ByteReader(msg, offset);
        ResourceObject resObject = new ResourceObject(reader, objHeader.ab,
            idLength, objHeader.getLength());
        offset = reader.getPosition();
        decodedMsg.resources.addElement(resObject);
        success = true;
        break;
      }
      case P2ppConstants.PEER_INFO: {
        PeerInfo peerInfo = parsePeerInfo(msg, objHeader, decodedMsg);
        if (peerInfo == null) {
          success = false;
        } else {
          success = true;
          decodedMsg.attributes.addElement(peerInfo);
        }
        break;
      }
      case P2ppConstants.EXPIRES: {
        // parseExpires reads and skips exactly 4 bytes, whatever length the header declares.
        Expires expires = parseExpires(msg, objHeader);
        success = true;
        decodedMsg.spec = expires;
        break;
      }
      case P2ppConstants.REQUEST_OPTIONS:
        success = parseFlags(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.CONNECT_INFO:
        success = parseFlagByte(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.ACK_DATA:
        success = parseFlagByteObject(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.OWNER:
        logger.logMessage(
            "P2ppParser.parseObjects( ): OWNER Object-Type is not "
                + "supported yet.", 2);
        // Unsupported types are skipped by their declared length so the next header is read at the
        // right place.
        offset += objHeader.getLength();
        break;
      case P2ppConstants.CREDENTIALS:
        logger.logMessage("P2ppParser.parseObjects( ): CREDENTIALS "
            + "Object-Type is not supported yet.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.ADDRESS_INFO:
        logger.logMessage(
            "P2ppParser.parseObjects( ): WARNING: Address-INFO "
                + "Object-Type was encountered outside of a Peer-Info "
                + "object!.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.CAPACITY_INFO:
        logger.logMessage(
            "P2ppParser.parseObjects( ): WARNING: Capacity-Info "
                + "Object-Type was encountered outside of a Peer-Info "
                + "object!.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.UPTIME:
        logger.logMessage(
            "P2ppParser.parseObjects( ): WARNING: Uptime Object-Type "
                + "was encountered outside of a Peer-Info object!.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.UNHASHED_ID:
        logger.logMessage(
            "P2ppParser.parseObjects( ): WARNING: Unhashed-ID "
                + "Object-Type was encountered outside of a Peer-Info "
                + "object!.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.ERROR:
        logger.logMessage("P2ppParser.parseObjects( ): ERROR Object-Type "
            + "is not supported yet.", 2);
        offset += objHeader.getLength();
        break;
      case P2ppConstants.USER_DATA:
        success = parseUserData(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.CRAWLER_DATA:
        success = parseCrawlerData(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.CRAWLER_FAILED:
        success = parseCrawlerFailed(msg, objHeader, decodedMsg);
        break;
      case P2ppConstants.RLOOKUP:
        success = parseRLookup(msg, objHeader, decodedMsg);
        break;

      case P2ppConstants.SELF_TUNING_DATA: {
        ByteReader reader = new ByteReader(msg, offset);
        SelfTuningData selfTuningData = new SelfTuningData(reader, objHeader.ab);
        offset = reader.getPosition();
        decodedMsg.addOption(selfTuningData);
        success = true;
        break;
      }
      case P2ppConstants.FAILURE_HISTORY: {
        ByteReader reader = new ByteReader(msg, offset);
        Failures failures = new Failures(reader, objHeader.getAb());
        offset = reader.getPosition();
        decodedMsg.setExtra(failures);
        logger.dev("P2ppParser.parseObjects( ): Parsed a FailureHistory object.");
        success = true;
        break;
      }
      case P2ppConstants.PAYLOAD: {
        ByteReader reader = new ByteReader(msg, offset);
        Payload payload = new Payload(reader, objHeader.getAb());
        offset = reader.getPosition();
        decodedMsg.setPayload(payload);
        logger.dev("P2ppParser.parseObjects( ): Parsed a Payload object.");
        success = true;
        break;
      }
      default:
        logger.logMessage("P2ppParser.parseObjects( ): WARNING: "
            + "Unrecognized Object-Type was encountered: "
            + objHeader.getObjectType(), 2);
        offset += objHeader.getLength();
        break;
      }

      if (!success) {
        return false;
      }

      // The byte array includes the 20-byte common header, so its length
      // is added to the message length.
      bytesRead = messageLength + 20;
      // Every branch of the switch above must leave offset at the end of its object. Otherwise the
      // next pass reads the middle of an object as a TLV header.
      if (offset >= bytesRead) {
        logger.logMessage("P2ppParser.parseObjects( ): Everything has been "
            + "parsed: counter (" + offset + ") >= " + "message length ("
            + bytesRead + ").", 5);
        parseMore = false;
      }
    }
    return true;
  }

  /**
   * Go through the payload field of a neighbor table object and return the
   * next Peer-Info object in it.
   *
   * @param msg
   *                The byte array being parsed
   * @param objHeader
   *                The TLV object being parsed
   * @param decodedMsg
   *                The message object to store parsed values
   * @param objStartOffset
   *                Offset in the msg array where the TLV value starts
   * @return A PeerInfo object, or null in case of errors
   * @throws P2ppException
   *                 If the Peer-Info is malformed
   */
  public PeerInfo parseNeighborTable(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg, int objStartOffset) throws P2ppException {
    TlvObject innerObjHdr = new TlvObject(0, (byte) 0, 0);
    PeerInfo peerInfo;
    int bytesRead;

    // objStartOffset is the position of the entry-count byte, so bytesRead includes that byte.
    // Example: after the count byte and one 46-byte entry, bytesRead is 47.
    bytesRead = offset - objStartOffset;
    // This throws instead of returning false. Neither parseTable nor parseObjects catches it, so
    // it propagates out of parse.
    if ((bytesRead + 6) > objHeader.getLength()) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseNeighborTable( ): Index "
              + "out of bounds: bytesRead + TlvObject.headerLength > "
              + "objHeader.objectLength(), i.e. " + bytesRead + "+"
              + 6 + ">" + objHeader.getLength());
    }
    // parseObjectHeader( ) increments the offset counter, but also
    // bytesRead has to be incremented because we want to make sure
    // that only objHeader.get_length( ) bytes is parsed, not more.
    if (!parseObjectHeader2(msg, innerObjHdr)) {
      return null;
    }
    bytesRead += 6;
    if ((bytesRead + innerObjHdr.getLength()) > objHeader.getLength()) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.processAdditionalInfo( ): bytesRead + innerObjHdr.objectLength() > objHeader.objectLength().");
    }

    // The inner header's type is not checked here, so any valid type is parsed as a Peer-Info. Its
    // own sub-objects must then still pass the Peer-Info parent checks.
    peerInfo = this.parsePeerInfo(msg, innerObjHdr, decodedMsg);
    if (peerInfo == null) {
      logger.dev("P2ppParser.parseNeighborTable( ): Something went "
          + "wrong when parsing the Peer-Info.");
      return null;
    }

    return peerInfo;
  }

  /**
   * Go through the payload field of a user data object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                The object to be parsed
   * @param decodedMsg
   *                Message object to store the parsed results
   * @return Was parsing successful
   */
  public boolean parseUserData(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    int value;
    int bytesRead;
    byte[] array;

    bytesRead = 0;
    // Value layout: SigA (4 bytes), then the R-bit plus a 31-bit SigB (4), SackA (4), SackB (4),
    // and the signature up to the end of the object.
    if (objHeader.getLength() <= 4) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseUserData( ): WARNING: Length of UserData object ("
              + objHeader.getLength()
              + ") is less than or equal to"
              + " ("
              + 4 + ")");
    }

    // SigA field (bytes 0-3)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    offset += 4;
    bytesRead += 4;

    // R-bit and SigB field (bytes 4-7)
    int tmp = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    // The R-bit is the most significant bit of the word, and SigB keeps the lower 31 bits.
    byte rBit = BitUtils.getBit(tmp, 31);
    boolean SACK = false;
    if (rBit == 1) {
      SACK = true;
    }

    int sigB = BitUtils.getBitFieldInt(tmp, 0, 31);

    offset += 4;
    bytesRead += 4;

    // SackA field (bytes 8-11)
    int sackA = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    offset += 4;
    bytesRead += 4;

    // SackB field (bytes 12-15)
    int sackB = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    offset += 4;
    bytesRead += 4;

    // Signature
    int lengthOfSignature = objHeader.getLength() - bytesRead;
    if (lengthOfSignature < 0) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseUserData( ): Length of UserData object ("
              + objHeader.getLength() + ") is less than " + bytesRead);
    }
    array = new byte[lengthOfSignature];
    System.arraycopy(msg, offset, array, 0, lengthOfSignature);
    offset += lengthOfSignature;
    bytesRead += lengthOfSignature;

    UserData ud = new UserData(objHeader.getAb(), array, value, sigB, SACK, sackA, sackB);
    decodedMsg.signature = ud;
    return true;
  }

  /**
   * Transforms an 4-byte integer that contains several 5-bit IDs to an array of
   * integers.
   *
   * @param arr
   *                The array of integers that is created as a result
   * @param value
   *                The 32-bit integer that contains the 5-bit representations
   *                of IDs
   * @param bitsUsed
   *                Index just past the last array slot that is filled
   */
  private void unpackIndices(int[] arr, int value, int bitsUsed) {
    int index;
    int fiveIds = 6;

    int startBit = 2;
    // Six 5-bit fields are read starting at bit 2, so bits 0 and 1 are never used. They are stored
    // backwards: bits 2-6 go to arr[bitsUsed - 1] and bits 27-31 to arr[bitsUsed - 6]. With
    // bitsUsed 6 this fills slots 5 down to 0, and with 12 it fills slots 11 down to 6.
    for (int i = 1; i <= fiveIds; i++) {
      index = BitUtils.setBitField(0, 0, 5, 31);
      index = BitUtils.getBitFieldInt(value, startBit, 5)
          & index;
      arr[bitsUsed - i] = index;

      startBit += 5;
    }

  }

  /**
   * Parse a crawler data object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                TLV object header of the data object
   * @param decodedMsg
   *                Message to store parsed results
   * @return Was parsing successful
   * @throws P2ppException
   *                 Parsing may throw an exception
   */
  public boolean parseCrawlerData(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) throws P2ppException {
    logger.logMessage("Entering P2ppParser.parseCrawlerData( ).", 6);
    int value;
    int byteValue;
    int bytesRead;
    int[] arr;
    byte directionBit;
    int numberOfCounterIds = 12;

    bytesRead = 0;
    if (objHeader.getLength() <= 4) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseCrawlerData( ): WARNING: Length of CrawlerData object ("
              + objHeader.getLength()
              + ") is less than or equal to"
              + " (" + 4 + ")");
    }

    // Direction bit (0-bit) and TTL field (1-31) (bytes 0-3)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    directionBit = BitUtils.getBit(value, 31);
    byteValue = BitUtils.getBitFieldInt(value, 0, 31);
    offset += 4;
    bytesRead += 4;

    // Timestamp (bytes 4-11)
    long timeStamp = BitUtils.fromBytes8(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3], msg[offset + 4], msg[offset + 5],
        msg[offset + 6], msg[offset + 7]);
    offset += 8;
    bytesRead += 8;

    // First 6 Counter-ID fields (bytes 12-15)
    arr = new int[numberOfCounterIds];
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1], msg[offset + 2],
        msg[offset + 3]);
    unpackIndices(arr, value, 6);
    offset += 4;
    bytesRead += 4;

    // Next six Counter-ID fields (bytes 16-19)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1], msg[offset + 2],
        msg[offset + 3]);
    unpackIndices(arr, value, 12);
    offset += 4;
    bytesRead += 4;

    // The fixed part is 20 bytes (4 + 8 + 4 + 4). Anything beyond it is read as a single
    // Address-Info TLV object.
    AddressInfo addressInfo = null;
    if (objHeader.length <= bytesRead) {
      // There is no additional information
    } else {
      // There is additional information in the object -- search it
      TlvObject innerObjHdr;
      if ((bytesRead + 6) > objHeader.length) {
        throw new IndexOutOfBoundsException(
            "P2ppParser.processAdditionalInfo( ): Additional Information part is too long: "
                + "bytesRead + TlvObject.headerLength > lengthOfParentObj: "
                + offset + " + " + 6 + " > "
                + objHeader.length + ".");
      }
      innerObjHdr = new TlvObject(0, (byte) 0, 0);
      // parseObjectHeader( ) increments the offset counter, but also
      // bytesRead has to be incremented because we want to make sure
      // that only objHeader.get_length( ) bytes is parsed, not more.
      if (!parseObjectHeader2(msg, innerObjHdr)) {
        logger.logMessage("P2ppParser.parseCrawlerData( ): WARNING: "
            + "parseObjectHeader( ) returned false.", 2);
        return false;
      }
      bytesRead += 6;
      if ((bytesRead + innerObjHdr.getLength()) > objHeader.length) {
        throw new IndexOutOfBoundsException(
            "P2ppParser.parseCrawlerData( ): Additional Information part is too long: "
                + offset + " + " + innerObjHdr.getLength() + " > " + objHeader.length
                + ".");
      }

      // The inner object is parsed as Address-Info whatever its type. A null result for an unknown
      // address family is stored as is.
      addressInfo = this.parseAddressInfo(msg, decodedMsg, innerObjHdr);
    }

    CrawlerData cData = new CrawlerData(objHeader.getAb(), timeStamp, byteValue, addressInfo,
        directionBit);
    for (int i = 0; i < numberOfCounterIds; i++) {
      cData.setCounterValue(i, arr[i]);
    }
    decodedMsg.token = cData;

    logger.logMessage("Exiting P2ppParser.parseCrawlerData( ).", 6);
    return true;
  }

  /**
   * Parse a crawler failed object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                TLV object header of the failed object
   * @param decodedMsg
   *                Message to store parsed data
   * @return Was parsing successful?
   */
  public boolean parseCrawlerFailed(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    logger.logMessage("Entering P2ppParser.parseCrawlerFailed( ).", 6);
    int value;
    int byteValue;
    byte directionBit;

    if (objHeader.getLength() <= 4) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseCrawlerFailed( ): WARNING: Length of CrawlerFailed object ("
              + objHeader.getLength()
              + ") is less than or equal to"
              + " ("
              + 4
              + ")");
    }

    // start lets the hostname check below include the 22 fixed bytes read before the hostname.
    int start = offset;

    // OB-bit (0-bit) and TTL field (1-31) (bytes 0-3)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    directionBit = BitUtils.getBit(value, 31);
    byteValue = BitUtils.getBitFieldInt(value, 0, 31);

    offset += 4;

    // error code field (bytes 4-7)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    offset += 4;
    int errorCode = value;

    // Timestamp (bytes 8-15)
    long timeStamp = BitUtils.fromBytes8(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3], msg[offset + 4], msg[offset + 5],
        msg[offset + 6], msg[offset + 7]);
    offset += 8;

    // Transaction-ID (bytes 16-19)
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    offset += 4;
    int transactionId = value;

    // Hostname Length (bytes 20-21)
    short shortValue = BitUtils.fromBytes2(
        msg[offset], msg[offset + 1]);
    offset += 2;
    // The length is read as a signed short, so values above 32767 come out negative and are
    // rejected below. Example: a 10-byte hostname needs a declared object length of at least 32.
    int hostnameLength = shortValue;
    if (hostnameLength < 0
        || (offset - start) + hostnameLength > objHeader.getLength()
        || offset + hostnameLength > msg.length) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseCrawlerFailed( ): Hostname length ("
              + hostnameLength + ") does not fit in the CrawlerFailed object ("
              + objHeader.getLength() + ")");
    }

    // Hostname (hostnameLength bytes)
    byte[] hostname = new byte[hostnameLength];
    System.arraycopy(msg, offset, hostname, 0, hostnameLength);
    offset += hostnameLength;

    CrawlerFailed cd = new CrawlerFailed(objHeader.getAb(), timeStamp, byteValue,
        errorCode, directionBit, transactionId, hostname);

    decodedMsg.ticket = cd;

    logger.logMessage("Exiting P2ppParser.parseCrawlerFailed( ).", 6);
    return true;
  }

  /**
   * Parse a neighbor table object
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                Object header of the TLV object
   * @param decodedMsg
   *                Message to store parsed data
   * @return Was parsing successful?
   * @throws P2ppException
   *                 Thrown by parsing methods in case the parsed text is
   *                 invalid.
   */
  public boolean parseTable(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) throws P2ppException {
    PeerInfo peerInfo;
    int start;

    // The entry count is one unsigned byte, 0 to 255. Zero gives an empty table.
    int numEntries = msg[offset] & 0xff;
    start = offset;
    int objectType = objHeader.getObjectType();

    if (numEntries <= 0) {
      logger.logMessage("P2ppParser.parseTable( ): numEntries: " + numEntries, 6);
    }

    offset++;
    Vector rTable = new Vector (numEntries);
    for (int i = 0; i < numEntries; i++) {
      logger.logMessage("P2ppParser.parseTable("
          + P2ppUtils.objTypeToString(objectType) + "): About to parse " + i
          + "th Peer-Info.", 6);

      // start stays at the count byte, so every entry is bounded by the length of the whole table
      // object.
      peerInfo = parseNeighborTable(msg, objHeader, decodedMsg, start);
      if (peerInfo != null) {
        rTable.addElement(peerInfo);
      } else {
        return false;
      }
    }
    // Neighbor tables are appended, so several can appear in one message. A routing table replaces
    // any earlier one.
    if (objectType == P2ppConstants.NEIGHBOR_TABLE) {
      NeighborTable nTable = new NeighborTable (objHeader.getAb(), rTable);
      decodedMsg.hints.addElement(nTable);
    } else if (objectType == P2ppConstants.ROUTING_TABLE) {
      decodedMsg.digest = new RoutingTable (objHeader.getAb(), rTable);
    }
    return true;
  }

  /**
   * Parse the flag byte object of a message
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                TLV object header of the flag byte object
   * @param decodedMsg
   *                Message to store parsed results
   * @return Was parsing successful?
   */
  public boolean parseFlagByte(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    // Only the first of the value bytes is read. offset moves 4 regardless of the declared object
    // length.
    byte flagByte = msg[offset];
    offset += 4;
    ConnectInfo cinfo = new ConnectInfo(objHeader.getAb(), flagByte);
    decodedMsg.setExtension(cinfo);
    return true;
  }

  /**
   * Parse a flag byte object
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                Object header of the flag byte
   * @param decodedMsg
   *                Message to store the parsed data
   * @return Was parsing successful?
   */
  public boolean parseFlagByteObject(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    byte flagByte = msg[offset];
    offset += 4;
    AckData aData = new AckData(objHeader.getAb(), flagByte);
    decodedMsg.setTrailer(aData);
    return true;
  }

  /**
   * Parse some of the flags from the Flags Request Options TLV object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                TLV object header of the flags object
   * @param decodedMsg
   *                Message to store parsed data
   * @return Was parsing successful?
   */
  public boolean parseFlags(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    // Bits 7 down to 1 of the first byte map to n, p, r, c, o, a, s. Bit 0 is ignored, and offset
    // moves 4 regardless of the declared length.
    byte flag = msg[offset];
    boolean n = false;
    boolean p = false;
    boolean r = false;
    boolean c = false;
    boolean o = false;
    boolean a = false;
    boolean s = false;
    byte value = BitUtils.getBit(flag, 7);
    if (value == 1)
      n = true;
    value = BitUtils.getBit(flag, 6);
    if (value == 1)
      p = true;
    value = BitUtils.getBit(flag, 5);
    if (value == 1)
      r = true;
    value = BitUtils.getBit(flag, 4);
    if (value == 1)
      c = true;
    value = BitUtils.getBit(flag, 3);
    if (value == 1)
      o = true;
    value = BitUtils.getBit(flag, 2);
    if (value == 1)
      a = true;
    value = BitUtils.getBit(flag, 1);
    if (value == 1)
      s = true;
    decodedMsg.routing = new RequestOptions(objHeader.getAb(), n, p, r, c, o, a, s);
    offset += 4;
    return true;
  }

  /**
   * Parse a PLookup object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objectHeader
   *                Object header of the PLookup object
   * @param decodedMsg
   *                Message to store parsed data
   * @return Was parsing successful?
   */
  public boolean parsePLookup(byte[] msg, TlvObject objectHeader,
      P2ppMessage decodedMsg) {
    logger.logMessage("Entering P2ppParser.parsePLookup( ).", 6);
    int start = offset;
    // First byte (subcode of PLookup control message)
    byte ptr = msg[offset];
    offset++;
    byte reserved;
    // In the subcode byte, bit 0 is the exact flag and a 5-bit reserved field starts at bit 3.
    // Bits 1 and 2 are not read.
    reserved = BitUtils.getBitFieldByte(ptr, 3, 5);
    boolean exact;
    if (BitUtils.getBit(ptr, 0) == 1) exact = true;
    else exact = false;
    short pIdLength = (short) idLength;
    // If the overlay's algorithm defines Peer-ID to be of fixed size,
    // it has been passed as a parameter in this object's constructor.
    if (idLength == 0) {
      // With idLength 0, each Peer-ID is preceded by its own 2-byte length. That length is signed,
      // so values above 32767 fail the check below.
      pIdLength = BitUtils.fromBytes2(
          msg[offset], msg[offset + 1]);
      offset += 2;
    }

    // all parsed bytes from msg
    int bytesRead = offset - start;
    if (pIdLength < 0 || (bytesRead + pIdLength) > objectHeader.getLength()) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parsePLookup( ): PLookup object is longer ("
              + (bytesRead + pIdLength) + ") than was expressed in the "
              + "header (" + objectHeader.getLength() + ")");
    }
    byte[] pId = new byte[pIdLength];
    System.arraycopy(msg, offset, pId, 0, pIdLength);
    offset += pIdLength;
    // ... parsed all bytes belonging to the first ID
    byte[] secondPid = null; // stays null if there is only one ID
    bytesRead = offset - start;
    // A second Peer-ID is present if bytes of the object remain after the
    // first one.
    if (bytesRead < objectHeader.getLength()) {
      logger
          .logMessage(
              "P2ppParser.parsePLookup( ): There are two Peer-IDs included in the PLookup object.",
              6);
      if (idLength == 0) {
        pIdLength = BitUtils.fromBytes2(
            msg[offset], msg[offset + 1]);
        offset += 2;
      }
      bytesRead = offset - start;
      if (pIdLength < 0 || (bytesRead + pIdLength) > objectHeader.getLength()) {
        throw new IndexOutOfBoundsException(
            "P2ppParser.parsePLookup( ): PLookup object is longer ("
                + (bytesRead + pIdLength) + ") than was expressed in "
                + "the header (" + objectHeader.getLength() + ")");
      }
      secondPid = new byte[pIdLength];
      System.arraycopy(msg, offset, secondPid, 0, pIdLength);
      offset += pIdLength;
    }

    // secondPid is null when the object carries only one Peer-ID.
    PLookup plookup = new PLookup(objectHeader.getAb(), reserved, exact, pId, secondPid, idLength);
    decodedMsg.lookup = plookup;
    logger.logMessage("Exiting P2ppParser.parsePLookup( ).", 6);
    return true;
  }

  /**
   * Parse a P2P Options object
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                Object header of the P2P options object
   * @param decodedMsg
   *                Message to store the parsed object
   * @return Was parsing successful?
   */
  public boolean parseP2pOptions(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    // Word layout: R in bit 31, a 6-bit field in bits 24-29, hash algorithm in 16-23, overlay
    // algorithm in 8-15, and overlay-ID length in 0-7. Bit 30 is not read.
    int value = BitUtils.fromBytes4(msg[offset],
        msg[offset + 1], msg[offset + 2], msg[offset + 3]);
    boolean r = false;

    if (BitUtils.getBit(value, 31) == 1) {
      r = true;
    }
    byte defNo = BitUtils.getBitFieldByte(value, 24, 6);
    int hashAlgo = BitUtils.getBitFieldInt(value, 16, 8);
    int oAlgo = BitUtils.getBitFieldInt(value, 8, 8);
    int ofiLength = BitUtils.getBitFieldInt(value, 0, 8);

    // The overlay identifier follows the 4-byte header of the object
    offset = offset + 4;
    // The overlay ID is 0 to 255 bytes and must fit after the 4-byte word. Example: an ofiLength
    // of 16 needs a declared length of at least 20.
    if ((4 + ofiLength) > objHeader.getLength()) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseP2pOptions( ): P2pOptions object is longer ("
              + (4 + ofiLength)
              + ") than was expressed in the header ("
              + objHeader.getLength() + ")");
    }
    byte[] oi = new byte[ofiLength];
    System.arraycopy(msg, offset, oi, 0, ofiLength);
    offset = offset + ofiLength;
    P2POptions p2pOpt = new P2POptions(objHeader.getAb(), r, defNo, hashAlgo, oAlgo, ofiLength, oi);
    decodedMsg.nonce = p2pOpt;
    return true;
  }

  /**
   * Parse a Peer-Info object.
   *
   * @param msg
   *                Byte array being parsed
   * @param objHeader
   *                Object header of the Peer-Info object
   * @param decodedMsg
   *               Message object to store parsed results
   * @return PeerInfo object if successful, otherwise null
   * @throws P2ppException
   *                 For invalid or missing message headers
   */
  public PeerInfo parsePeerInfo(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) throws P2ppException {
    // objHeader has been parsed already here
    PeerInfo peerInfo = null;
    int bytesRead = 0;
    byte[] array;

    // only SHA-1 algorithm is supported
    int nodeIdLength = 20;
    // The Peer-ID here is always 20 bytes, independent of the idLength passed to the constructor.
    if (objHeader.getLength() < nodeIdLength) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parsePeerInfo( ): WARNING: Length of Peer-Info object ("
              + objHeader.getLength()
              + ") is less than length of SHA-1 hash ("
              + nodeIdLength + ")");
    }
    array = new byte[nodeIdLength];
    System.arraycopy(msg, offset, array, 0, nodeIdLength);
    peerInfo = new PeerInfo(objHeader.getAb(), nodeIdLength, array, (short) nodeIdLength);
    offset += nodeIdLength;
    bytesRead += nodeIdLength;

    // Bytes after the 20-byte Peer-ID are a sequence of TLV sub-objects. A length of exactly 20
    // means there are none.
    if (objHeader.getLength() > nodeIdLength) {
      // Only if there is additional information
      if (!processAdditionalInfo(objHeader, bytesRead, msg, decodedMsg,
          peerInfo)) {
        return null;
      }
    }

    return peerInfo;
  }

  /**
   * Parse all the objects containing Peer-Info object's additional
   * information.
   *
   * @param objHeader
   *                The TLV object being parsed
   * @param bytesRead
   *                The amount of bytes read in the current TLV object
   * @param msg
   *                Byte array containing the data
   * @param decodedMsg
   *                Message object to be filled in
   * @param peerInfo
   *                The current peer info object we are parsing
   * @return Was parsing successful
   * @throws P2ppException
   *                 Parsing may throw exceptions
   */
  public boolean processAdditionalInfo(TlvObject objHeader,
      int bytesRead, byte[] msg, P2ppMessage decodedMsg,
      PeerInfo peerInfo) throws P2ppException {
    boolean parseMore = true;
    int lengthOfParentObj;
    lengthOfParentObj = objHeader.getLength();

    while (parseMore) {
      TlvObject innerObjHdr = new TlvObject(0, (byte) 0, 0);
      // bytesRead counts from the start of the parent object's value, while offset indexes the
      // message copy. Both must advance together for the bounds checks to hold.
      if ((bytesRead + 6) > lengthOfParentObj) {
        throw new IndexOutOfBoundsException(
            "P2ppParser.processAdditionalInfo( ): Additional Information "
                + "part is too long: bytesRead + TlvObject.headerLength > "
                + "lengthOfParentObj: " + bytesRead + " + "
                + 6 + " > " + lengthOfParentObj + ".");
      }
      // parseObjectHeader( ) increments the offset counter, but also
      // bytesRead has to be incremented because we want to make sure
      // that only objHeader.get_length( ) bytes is parsed, not more.
      if (!parseObjectHeader2(msg, innerObjHdr)) {
        logger.logMessage("P2ppParser.processAdditionalInfo( ): WARNING: "
            + "parseObjectHeader( ) returned false.", 2);
        return false;
      }

      bytesRead += 6;
      if ((bytesRead + innerObjHdr.getLength()) > lengthOfParentObj) {
        throw new IndexOutOfBoundsException(
            "P2ppParser.processAdditionalInfo( ): Additional Information "
                + "part is too long: " + bytesRead + " + "
                + innerObjHdr.getLength() + " > " + lengthOfParentObj + ".");
      }

      boolean success;
      success = parseAdditionalInformationObject2(objHeader, msg,
          decodedMsg, innerObjHdr, peerInfo);
      // bytesRead advances by the declared inner length, not by how far the sub-parser actually
      // moved offset.
      bytesRead += innerObjHdr.getLength();
      if (!success) {
        logger.logMessage("P2ppParser.processAdditionalInfo( ): WARNING: "
            + "parseAdditionalInformationObject( ) returned false.", 2);
        return false;
      }

      // The loop ends once the declared sub-object lengths add up to the parent length. A header
      // or body that would pass the parent's end throws IndexOutOfBoundsException.
      if (bytesRead >= lengthOfParentObj) {
        parseMore = false;
      } else {
        logger.logMessage("P2ppParser.processAdditionalInfo( ): bytesRead ("
            + bytesRead + ") >= lengthOfParentObj (" + lengthOfParentObj
            + "), so everything hasn't been " + "read yet.", 6);
      }
    }

    return true;
  }

  /**
   * Parse one information TLV object coming under Peer-Info TLV object's
   * Payload field.
   *
   * @param parentObj
   *                Header of the object that contains the parsed object
   * @param msg
   *                Byte array from which the message is parsed
   * @param decodedMsg
   *                Message object where each parsed attribute is added
   * @param innerObjHdr
   *                The object being parsed
   * @param peerInfo
   *                PeerInfo object into which the parsed data is stored
   * @return true if parsing was successful, otherwise false
   * @throws P2ppException
   *                 The message is malformed
   */
  public boolean parseAdditionalInformationObject2(TlvObject parentObj, byte[] msg,
      P2ppMessage decodedMsg, TlvObject innerObjHdr,
      PeerInfo peerInfo) throws P2ppException {
    boolean success = true;
    switch (innerObjHdr.getObjectType()) {
    case P2ppConstants.EXPIRES: {
      // Expires is accepted only inside a Resource-Object, and the other sub-objects only inside a
      // Peer-Info. Any other parent returns false.
      if (parentObj.getObjectType() != P2ppConstants.RESOURCE_OBJECT) {
        logger.logMessage("P2ppParser.parseUnhashedId( ): WARNING: "
            + "'Expires' is only allowed in " + "Resource-Object object.", 2);
        return false;
      }
      // The lifetime is attached to the last resource already in decodedMsg.resources.
      // Vector.lastElement throws NoSuchElementException when the vector is empty.
      Expires expires = this.parseExpires(msg, innerObjHdr);
      ((ResourceObject) decodedMsg.resources.lastElement())
          .setLifetime(expires);
      break;
    }
    case P2ppConstants.UPTIME:
      if (parentObj.getObjectType() != P2ppConstants.PEER_INFO) {
        logger.logMessage("P2ppParser.parseUnhashedId( ): WARNING: "
            + "'Uptime' is only allowed in " + "PEER-INFO object.", 2);
        return false;
      }
      peerInfo.setExtra(this.parseUptime(msg, innerObjHdr));
      break;
    case P2ppConstants.UNHASHED_ID:
      if (parentObj.getObjectType() != P2ppConstants.PEER_INFO) {
        logger.logMessage("P2ppParser.parseUnhashedId( ): WARNING: "
            + "Unhashed-ID is only allowed in " + "PEER-INFO object.", 2);
        return false;
      }
      success = this.parseUnhashedId(msg, decodedMsg, innerObjHdr, peerInfo);
      break;
    case P2ppConstants.CAPACITY_INFO:
      if (parentObj.getObjectType() != P2ppConstants.PEER_INFO) {
        logger.logMessage("P2ppParser.parseUnhashedId( ): WARNING: "
            + "'Capacity-Info' is only allowed in " + "PEER-INFO object.", 2);
        return false;
      }
      logger.logMessage("P2ppParser.parseAdditionalInformationObject( ): "
          + "CAPACITY-INFO is not supported yet.", 2);
      // The contents are skipped
      offset += innerObjHdr.getLength();
      break;
    case P2ppConstants.ADDRESS_INFO:
      if (parentObj.getObjectType() != P2ppConstants.PEER_INFO) {
        logger.logMessage("P2ppParser.parseUnhashedId( ): WARNING: "
            + "'Object-Info' is only allowed in " + "PEER-INFO object.", 2);
        return false;
      }
      success = this.parseAddressInfoInto(msg, decodedMsg, innerObjHdr,
          peerInfo);
      break;
    default:
      logger.logMessage("P2ppParser.parseAdditionalInformationObject( ): "
          + "Unrecognized object: " + innerObjHdr.getObjectType(), 2);
      // Unknown sub-objects are skipped by their declared length so the next header lines up.
      offset += innerObjHdr.getLength();
      break;
    }

    return success;
  }

  /**
   * Parse an Expires object
   *
   * @param msg
   *                The byte array being parsed
   * @param objHeader
   *                Object header of the object being parsed
   * @return the parsed object
   */
  public Expires parseExpires(byte[] msg, TlvObject objHeader) {
    int value = BitUtils.fromBytes4(msg[offset],
        msg[offset + 1], msg[offset + 2], msg[offset + 3]);
    Expires e = new Expires (objHeader.getAb(), value);
    offset += 4;
    return e;
  }

  /**
   * Parse an Uptime object
   *
   * @param msg
   *                The byte array being parsed
   * @param objHeader
   *                Object header of the object being parsed
   * @return the parsed object
   */
  public Uptime parseUptime(byte[] msg, TlvObject objHeader) {
    logger.logMethodEntry("P2ppParser.parseUptime( )");
    int value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    Uptime uptime = new Uptime (objHeader.getAb(), value);
    offset += 4;
    logger.logMethodExit("P2ppParser.parseUptime( )");
    return uptime;
  }

  /**
   * Parse an RLookup object
   *
   * @param msg
   *                The byte array being parsed
   * @param objHeader
   *                Object header of the object being parsed
   * @param decodedMsg
   *                Message object to store the parsed data
   * @return true if successful, otherwise false
   */
  public boolean parseRLookup(byte[] msg, TlvObject objHeader,
      P2ppMessage decodedMsg) {
    logger.logMethodEntry("P2ppParser.parseRLookup( ).");
    int myKindId = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    RLookup oau = new RLookup(objHeader.getAb(), myKindId);
    offset += 4;
    decodedMsg.setAuth(oau);
    logger.logMethodExit("P2ppParser.parseExpires( ).");
    return true;
  }

  /**
   * Parse an Unhashed-ID object
   *
   * @param msg
   *                The byte array being parsed
   * @param decodedMsg
   *                The message object to store the parsed data
   * @param objHeader
   *                Object header of the object being parsed
   * @param peerInfo
   *                The PeerInfo object to store the parsed data
   * @return true if successful, otherwise false
   */
  public boolean parseUnhashedId(byte[] msg, P2ppMessage decodedMsg,
      TlvObject objHeader, PeerInfo peerInfo) {
    logger.logMessage("Entering method P2ppParser.parseUnhashedID( ).", 6);
    int value = objHeader.getLength();
    // The whole declared length is copied as the ID, so a zero length gives an empty array.
    byte[] array = new byte[value];
    System.arraycopy(msg, offset, array, 0, value);
    UnhashedId uid = new UnhashedId (objHeader.getAb(), value, array);
    peerInfo.setResource(uid);
    offset += value;
    logger.logMessage("Exiting method P2ppParser.parseUnhashedID( ).", 6);
    return true;
  }

  /**
   * Parse an AddressInfo object
   *
   * @param msg
   *                The byte array being parsed
   * @param decodedMsg
   *                The message object to store the parsed data
   * @param innerObjHdr
   *                Object header of the object being parsed
   * @return The AddressInfo object, or null if the IP version is unknown
   * @throws P2ppException
   *                 Thrown if malformed packet
   */
  public AddressInfo parseAddressInfo(byte[] msg, P2ppMessage decodedMsg,
      TlvObject innerObjHdr) throws P2ppException {
    byte ipCommand = 0;
    byte crBit = 0;
    byte addrFamilyIpVersion = 0;
    byte transport = 0;
    byte natBlock = 0;
    byte ipMobilityId = 0;
    byte ttl = 0;
    int directPort = 0;
    byte[] directAddress;

    // First word: ipCommand in bits 24-31, CR in bit 23, address family in 16-19, transport in
    // 8-15, NAT block in 0-7. Bits 20-22 are not read.
    int value = BitUtils.fromBytes4(msg[offset],
        msg[offset + 1], msg[offset + 2], msg[offset + 3]);
    // ipCommand is 8 bit field
    ipCommand = BitUtils.getBitFieldByte(value, 24, 8);
    // CrBit
    // 0 - addressInfo doesn't contain relayed address.
    // 1 - addressInfo contains relayed address.
    crBit = BitUtils.getBit(value, 23);
    // Address Family and IP version, 4 bit field
    addrFamilyIpVersion = BitUtils.getBitFieldByte(value, 16, 4);
    // Transport, 8-bit field
    transport = BitUtils.getBitFieldByte(value, 8, 8);
    // NATBlock, 8-bit field
    natBlock = BitUtils.getBitFieldByte(value, 0, 8);
    offset = offset + 4;
    // Host Identifier, 32-bit field
    int hostId = BitUtils.fromBytes4(msg[offset],
        msg[offset + 1], msg[offset + 2], msg[offset + 3]);
    offset = offset + 4;
    // Third word: mobility ID in bits 28-31, TTL in 24-27, direct port in 8-23. The low byte is
    // the first address byte for IPv4 and IPv6, and the address length for family 2.
    value = BitUtils.fromBytes4(msg[offset],
        msg[offset + 1], msg[offset + 2], msg[offset + 3]);
    // IPMobilityID, 4-bit field
    ipMobilityId = BitUtils.getBitFieldByte(value, 28, 4);
    // TTL, 4-bit field
    ttl = BitUtils.getBitFieldByte(value, 24, 4);
    // Direct Port
    directPort = BitUtils.getBitFieldInt(value, 8, 16);

    int addressLen;
    // The length of the direct address depends on the address family
    if (addrFamilyIpVersion == 4) {
      addressLen = 4;
    } else if (addrFamilyIpVersion == 6) {
      addressLen = 16;
    } else if (addrFamilyIpVersion == 2) {
      // For family 2 the length comes from the low byte of the third word, and the whole address
      // follows that word.
      addressLen = (msg[offset + 3]) & 0xff;
    } else {
      logger.logMessage(
          "P2ppParser.parseAddressInfo( ): Unknown IP version: "
              + addrFamilyIpVersion, 2);
      // A null return makes parseAddressInfoInto return false. parseCrawlerData stores the null
      // directly.
      return null;
    }
    // Example: IPv6 needs a declared length of at least 20, and IPv4 at least 8.
    if ((4 + addressLen) > (innerObjHdr.getLength())) {
      throw new IndexOutOfBoundsException(
          "P2ppParser.parseAddressInfo( ): AddressInfo object is longer ("
              + (4 + addressLen) + ") than was expressed in the "
              + "header (" + innerObjHdr.getLength() + ")");
    }
    offset = offset + 4;
    directAddress = new byte[addressLen];
    // For IPv4, one address byte comes from the third word and 3 follow it. For IPv6 it is 1 byte
    // plus 15.
    if (addrFamilyIpVersion != 2) {
      // For IPv4 or IPv6
      directAddress[0] = BitUtils.getBitFieldByte(value,
          0, 8);
      System.arraycopy(msg, offset, directAddress, 1, directAddress.length - 1);
      // Move the counter value
      offset = offset + directAddress.length - 1;
    } else {
      System.arraycopy(msg, offset, directAddress, 0, directAddress.length);
      // Move the counter value
      offset = offset + directAddress.length;
    }
    AddressInfo advAddress = new AddressInfo (innerObjHdr.getAb(), ipCommand, crBit, addrFamilyIpVersion,
        transport, natBlock, hostId, ipMobilityId, ttl, directPort,
        directAddress);

    // The relay part is a 2-byte port, one byte with the family in its high nibble, and then 4 or
    // 16 address bytes.
    if (crBit == 1) {
      // "relayPort, 16 bit field"
      short relayPort = BitUtils.fromBytes2(msg[offset],
          msg[offset + 1]);
      offset = offset + 2;
      // "relAddrFamilyIpVersion, 4 bit field"
      byte relAddrFamilyIpVersion = BitUtils.getBitFieldByte(
          msg[offset], 4, 4);
      offset++;
      // Find the relay address length
      int relayLength;
      if (relAddrFamilyIpVersion == 4) {
        relayLength = 4;
      } else if (relAddrFamilyIpVersion == 6) {
        relayLength = 16;
      } else {
        // An unknown relay family throws, while an unknown direct family at the top of this method
        // returns null.
        throw new P2ppException(
            "P2ppParser.parseAddressInfo( ): Unknown IP version: "
            + relAddrFamilyIpVersion);
      }
      byte[] relayAddress = new byte[relayLength];
      System.arraycopy(msg, offset, relayAddress, 0, relayAddress.length);
      // Move the counter value
      offset = offset + relayAddress.length;
      advAddress.setRelAddress(relAddrFamilyIpVersion, relayPort, relayAddress);
    }
    return advAddress;
  }

  /**
   * Parse an AddressInfo object
   *
   * @param msg
   *                The byte array being parsed
   * @param decodedMsg
   *                The message object to store the parsed data
   * @param innerObjHdr
   *                Object header of the object being parsed
   * @param peerInfo
   *                The PeerInfo object to store the parsed data
   * @return true if successful, otherwise false
   * @throws P2ppException
   *                 Thrown in case of malformed packet
   */
  public boolean parseAddressInfoInto(byte[] msg, P2ppMessage decodedMsg,
      TlvObject innerObjHdr, PeerInfo peerInfo) throws P2ppException {
    AddressInfo addressinfo;
    addressinfo = this.parseAddressInfo(msg, decodedMsg, innerObjHdr);
    if(addressinfo == null)
      return false;
    peerInfo.addAddressInfo(addressinfo);
    return true;
  }

  /**
   * Parse the TLV Object Header of a TLV object
   *
   * @param msg
   *                The byte array being parsed
   * @param objHeader
   *                TlvObject to store the parsed values
   * @return true if a valid header was parsed, otherwise false
   */
  public boolean parseObjectHeader2(byte[] msg, TlvObject objHeader) {
    int value;
    byte ab;
    int objectType;
    int objectLength;

    // The caller must make sure 6 bytes are available at offset; this method does not check.
    value = BitUtils.fromBytes4(msg[offset], msg[offset + 1],
        msg[offset + 2], msg[offset + 3]);
    // 2-bit field
    ab = BitUtils.getBitFieldByte(value, 30, 2);

    // On an invalid AB or Object-Type this returns false with offset unchanged and objHeader
    // untouched.
    if (!MessageValidator.isValidAb(ab)) {
      return false;
    }
    // Object-Type, 8-bit field, interpreted as an unsigned, positive integer
    objectType = BitUtils.getBitFieldInt(value, 20, 8);

    // Object-Type was known, otherwise an empty string was returned.
    String objectTypeStr = P2ppUtils.objTypeToString(objectType);
    if (objectTypeStr.length() == 0) {
      logger
          .logMessage(
              "P2ppParser.parseObjectHeader( ): WARNING: Invalid Object-Type: "
                  + objectType, 2);
      return false;
    }
    // Object length, read from bytes 2-5 of the header
    objectLength = BitUtils.fromBytes4(msg[offset + 2],
        msg[offset + 3], msg[offset + 4], msg[offset + 5]);
    // offset moves only after a valid header, by the full 6 header bytes.
    offset += 6;

    logger.logMessage("P2ppParser.parseObjectHeader( ): Object-Type: "
        + objectTypeStr + ", length: " + objectLength, 6);
    objHeader.setAb(ab);
    objHeader.setObjectType(objectType);
    objHeader.setLength(objectLength);
    return true;
  }

  /**
   * Parse the header of a P2PP message. In this process, also check that the
   * value of each field is valid.
   *
   * @param msg
   *                The byte array being parsed
   * @param header
   *                CommonHeader to store the parse values
   * @return The bytes of the message, including the common header, or null if
   *         no valid message could be read
   * @throws P2ppException
   *                 In case of malformed packet
   */
  public byte[] parseCommonHeader(byte[] msg, CommonHeader header)
      throws P2ppException {
    String errStr;

    if ((msg.length - messageStart) < 20) {
      logger
          .logMessage(
              "P2ppParser.parseCommonHeader(): Error: Received buffer is shorter than "
              + "the common header, length of received buffer: "
              + msg.length + ", start of next message: " + messageStart
              + ", message length indicated in common header: "
              + 20, 2);
      return null;
    }

    // First check the magic cookie
    int value = BitUtils.fromBytes4(msg[this.messageStart + 4],
        msg[this.messageStart + 5], msg[this.messageStart + 6],
        msg[this.messageStart + 7]);
    // The cookie is checked before the version. A mismatch throws MessageException instead of
    // returning null, so parseAll produces no count for this buffer.
    if (value != 1500167949) {
      errStr = "P2ppParser.parseCommonHeader(): Incorrect magic cookie";
      logger.warning(errStr);
      throw new MessageException(errStr);
    }

    value = BitUtils.fromBytes4(msg[this.messageStart],
        msg[this.messageStart + 1], msg[this.messageStart + 2],
        msg[this.messageStart + 3]);
    // Version, 2-bit field
    byte version = BitUtils.getBitFieldByte(value, 30, 2);

    // Only version 1 is supported
    if (version != 1) {
      logger.warning("P2ppParser.parseCommonHeader(): Error: Incorrect version: "
          + version);
      logger.debug("Byte 1: " + msg[0]);
      // This reads bytes 4-7 of the buffer itself, not of the message at messageStart.
      if (BitUtils.fromBytes4(msg[4], msg[5],
          msg[6], msg[7]) == STUN_MAGIC_COOKIE) {
        // A STUN message was received, return null
        logger.warning("A STUN message was received!");
      }
      return null;
    }
    // 2-bit field
    byte tBits = BitUtils.getBitFieldByte(value, 28, 2);
    header.setTBits(tBits);

    // T-bits 0 mean a request, 2 a response and 3 a responseACK. The value 1 is rejected below.
    if (tBits == 0) {
      logger.dev(
          "P2ppParser.parseCommonHeader(): " + "The message is a request.");
    } else if (tBits == 2) {
      // 10-bit field - Response code
      header.setResponseCode((short) BitUtils.getBitFieldInt(value, 16, 10));
      logger.logMessage(
          "P2ppParser.parseCommonHeader(): "
              + "The message is a response.", 6);
    } else if (tBits == 3) {
      logger.dev(
          "P2ppParser.parseCommonHeader(): "
              + "The message is a responseACK.");
      header.setResponseCode((short) BitUtils.getBitFieldInt(value, 16, 10));
    } else {
      logger
          .warning("P2ppParser.parseCommonHeader(): "
              + "Invalid message type (T-bits): " + tBits);
      return null;
    }

    // Proxy
    // 1-bit
    byte value2 = BitUtils
        .getBit(value, 27);
    if (value2 == 1) {
      header.setPBit(true);
    } else {
      header.setPBit(false);
      logger.logMessage("P2ppParser.parseCommonHeader(): "
          + "The message was sent by a client.", 6);
    }

    // Request Type, 8-bit-field
    int value3 = BitUtils.getBitFieldInt(value, 8, 8);
    header.setRequestType((short) value3);
    if(value3 == 27) {
    	// This request type also carries a 10-bit response code
    	header.setResponseCode((short) BitUtils.getBitFieldInt(value, 16, 10));
    }
    String requestTypeStr = P2ppUtils.getMessageName(value3);
    if (requestTypeStr.length() == 0) {
      logger.warning("P2ppParser.parseCommonHeader(): WARNING: "
    		  + "Invalid request type: " + value3);
      return null;
    }
    logger.logMessage("P2ppParse.parseCommonHeader(): "
        + "request type is " + requestTypeStr, 5);

    // Extract TTL
    header.setTtl((short) (BitUtils.getBitFieldInt(value, 0, 8) & 0xff));

    // Extract Transaction-ID, 64-bit field
    long value4 = BitUtils.fromBytes8(msg[this.messageStart + 8],
        msg[this.messageStart + 9], msg[this.messageStart + 10],
        msg[this.messageStart + 11], msg[this.messageStart + 12],
        msg[this.messageStart + 13], msg[this.messageStart + 14],
        msg[this.messageStart + 15]);
    header.setTransactionId(value4);
    logger.logMessage("P2ppParser.parseCommonHeader(): "
        + "Transaction-ID: " + value4, 6);
    // Message length, 32-bit field
    int peer_end_1 = BitUtils.fromBytes4(msg[this.messageStart + 16],
        msg[this.messageStart + 17], msg[this.messageStart + 18],
        msg[this.messageStart + 19]);

    // The length must be between 0 and the buffer size. A negative value from the signed read is
    // rejected here rather than becoming a negative array size later.
    if (peer_end_1 < 0 || peer_end_1 > msg.length) {
      logger.warning("P2ppParser.parseCommonHeader(): Invalid message length: "
          + peer_end_1);
      return null;
    }
    header.setMessageLength(peer_end_1);
    // Callers reset offset to 0 first, so after this it is 20. That is the index of the first TLV
    // object inside the returned copy, which still begins with the 20-byte common header.
    // parseObjects depends on this starting point.
    this.offset += 20;
    this.messageLength = peer_end_1;

    byte[] tlvByte;
    // The bytes left from messageStart decide the case. If more than one message remains, only
    // this message is copied and messageStart moves to the next one. If too few bytes remain, null
    // is returned and messageStart stays put. If exactly one message remains, it is copied and
    // messageStart reaches msg.length. Example: with 100 bytes left and a Message-Length of 30, 50
    // bytes are copied and 50 remain.
    if ((this.messageLength + 20) < (msg.length - this.messageStart)) {
      // The amount of bytes remaining in the buffer is more than the message
      logger
          .logMessage("P2ppParser.parseCommonHeader( ): Length indicated in Common Header ("
              + this.messageLength
              + ") plus the "
              + "length of the Common Header ("
              + 20
              + ") is less "
              + "than the amount of remaining bytes in the buffer ("
              + (msg.length - this.messageStart) + ").", 6);
      tlvByte = new byte[this.messageLength + 20];
      System.arraycopy(msg, this.messageStart, tlvByte, 0, tlvByte.length);
      this.messageStart += tlvByte.length;
    } else if ((this.messageLength + 20) > (msg.length - this.messageStart)) {
      // The amount of bytes remaining in the buffer is less than the message
      logger.logMessage(
          "P2ppParser.parseCommonHeader( ): WARNING: Length indicated in Common Header ("
              + this.messageLength + ") plus the "
              + "length of the Common Header ("
              + 20
              + ") is larger than the amount of "
              + "remaining bytes in the buffer ("
              + (msg.length - this.messageStart) + ").", 2);
      // messageStart is not advanced on this path, so a truncated tail is still at the same
      // position on the next call.
      return null;
    } else {
      // The amount of bytes remaining in the buffer is exactly same as the message
      tlvByte = new byte[this.messageLength + 20];
      System.arraycopy(msg, this.messageStart, tlvByte, 0, tlvByte.length);
      this.messageStart += tlvByte.length;
    }

    return tlvByte;
  }
}
