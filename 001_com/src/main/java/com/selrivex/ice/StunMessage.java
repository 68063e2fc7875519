package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements a StunMessage.
 * 
 */
public class StunMessage {
	
	/* STUN constants */
	protected static final byte[] MAGIC_COOKIE = {0x21, 0x12, 
		(byte) 0xA4, 0x42};
	/* Attribute types. */
	protected static final short MAPPED_ADDRESS = 0x0001;
	protected static final short CHANGE_REQUEST = 0x0003;
	protected static final short SOURCE_ADDRESS = 0x0004;
	protected static final short CHANGED_ADDRESS = 0x0006;
	protected static final short RESPONSE_ADDRESS = 0x0007;
	protected static final short XOR_MAPPED_ADDRESS = 0x0020;
	protected static final short USERNAME = 0x0016;
	protected static final short ERROR_CODE = 0x0013;
	protected static final short REALM = 0x0012;
	protected static final short ALTERNATE_SERVER = 0x0024;
	
	protected static final short ICE_CONTROLLED = (short) 0x8029;
	protected static final short ICE_CONTROLLING = (short) 0x802A;
	protected static final short USE_CANDIDATE = 0x0025;
	
	protected static final short REFLECTED_FROM = 0x0019;
	/* Message classes. */
	protected static final byte CLASS_INDICATION = 0x01;
	protected static final byte CLASS_REQUEST = 0x00;
	protected static final byte CLASS_SUCCESS = 0x02;
	protected static final byte CLASS_ERROR = 0x03;
	/* Methods. */
	protected static final byte METHOD_SHARED = 0x04;
	
	/* Methods */
	protected static final byte METHOD_ALLOCATE = 0x0C;
	protected static final byte METHOD_REFRESH = 0x11;
	/**
	 * Timeout period in milliseconds.
	 */
	private static final int TIMEOUT_MS = 1000;

	// ----------------------------- Misc -------------------------------
	private static final short FLAG_ONE = (short) 0x01;
	/**
	 * TYPE_IPV6, PRIORITY and LIFETIME_ALT are the keys under which addPlainAddress stores text
	 * addresses and readAddress reads them back.
	 */
	private static final short TYPE_IPV6 = (short) 0x0300;
	/**
	 * PRIORITY and ICMP_CODE share 0x0014, so in the attributes table they map to the same key.
	 */
	private static final short PRIORITY = (short) 0x0014;
	private static final short LIFETIME_ALT = (short) 0x0017;
	private static final short LIFETIME = (short) 0x000D;
	private static final short NONCE = (short) 0x0008;
	private static final short ICMP_CODE = (short) 0x0014;

	private static final byte LIFETIME_SECONDS = (byte) 0x14;
	private static final byte FLAG_TRUE = (byte) 0x01;
	
	/* STUN Header. */
	private StunHeader header;
	/* STUN attributes. */
	private Hashtable attributes;
	private Log log = Log.createDefault();
	
	/* Local and remote addresses. */
	private TransportAddress localAddress;
	private TransportAddress remoteAddress;
	
	/* Indicates whether the message is encapsulated. */
	private boolean encapsulated;
	
	// ------------------------------------------------------------------------
	/**
	 * Accepts a DataMessage object and returns an equivalent STUN object.
	 * 
	 * @param message DataMessage to be converted.
	 */
	protected StunMessage(DataMessage message) {
		byte[] rawData = message.getData();
		// Attributes start right after the fixed 20-byte header.
		int i = 20;
		short type;
		short length;
		int padding;
		
		header = new StunHeader(rawData);
		
		attributes = new Hashtable();
		// Parsing is bounded by both the declared length and the buffer size, so a declared length
		// larger than the array cannot index past it.
		int limit = Math.min(message.getLength(), rawData.length);
		while (limit > i) {
			if (i + 4 > limit) {
				this.log.logMessage("The stun message has a truncated " +
						"attribute header.", 5);
				break;
			}
			type = (short) (rawData[i] << 8 | rawData[i + 1] & 0xFF);
			length = (short) (rawData[i + 2] << 8 | rawData[i + 3] 
			                                                          & 0xFF);
			
			// A length with the top bit set is negative as a short and stops parsing, as does one
			// running past the limit. Attributes read so far are kept.
			if (length < 0 || i + 4 + length > limit) {
				this.log.logMessage("The stun message has an attribute " +
						"exceeding the message length.", 5);
				break;
			}
			
			// Values are padded to a 4-byte boundary. For example, length 5 adds 3 bytes and the
			// next attribute starts 12 bytes on.
			padding = length % 4 == 0 ? 0 : 4 - length % 4;

			// Only the first attribute of each type is kept; later duplicates are logged and
			// skipped.
			if (!this.attributes.containsKey(String.valueOf(type)))
				this.attributes.put(String.valueOf(type), 
						new StunAttribute(rawData, i + 4, type, length));
			else
				this.log.logMessage("The stun message has multiple " +
						"attributes of the same type.", 5);
			i += 4 + length + padding;
		}
		localAddress = null;
	}

	// ------------------------------------------------------------------------
	/**
	 * Creates a STUN message with the given type, method and transaction id.
	 * 
	 * @param type Type field of the header.
	 * @param method Method field of the header.
	 * @param transactionId Transaction id of the message.
	 */
	protected StunMessage(short type, byte method, byte[] transactionId) {
		header = new StunHeader(type, method, transactionId);
		this.attributes = new Hashtable();
		localAddress = null;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the message header.
	 * 
	 * @return The STUN message header.
	 */
	public StunHeader getMessage() {
		return this.header;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the STUN attributes.
	 * 
	 * @return STUN attributes in Hashtable format.
	 */
	public Hashtable getAttributes() {
		return this.attributes;
	}

	// ------------------------------------------------------------------------
	/**
	 * Takes a byte array as a parameter and adds it to the message attributes 
	 * as a new StunAttribute.
	 * 
	 * @param type Type of STUN attrubute to be added to the message.
	 * @param value Value of STUN attrubute to be added to the message.
	 */
	protected void addRawAttribute(short type, byte[] value){
		StunAttribute parsedAttribute = new StunAttribute(type, value);
		// Keys are String.valueOf(short), so types above 0x7FFF become negative strings, e.g.
		// ICE_CONTROLLED is "-32727". Every lookup must build its key the same way. A later add
		// replaces an earlier one of the same type.
		this.attributes.put(String.valueOf(type), parsedAttribute);
	}

	/*
	 * Adds the given attribute to the message, keyed by its type.
	 */
	protected void addAttribute(StunAttribute attribute){
		this.attributes.put(String.valueOf(attribute.getType()), attribute);
	}

	// ------------------------------------------------------------------------
	/**
	 * Adds a "Reflected From" attribute to the message.
	 */
	protected void addReflectedFrom(){
		byte[] rawAttribute = new byte[4];
		rawAttribute[0] = 0x11;
		this.addRawAttribute(REFLECTED_FROM, rawAttribute);
	}

	// ------------------------------------------------------------------------
	/**
	 * Encodes and adds an address attribute to the message.
	 * 
	 * @param attributeType Type of attribute to be set (XOR-mapped-address, 
	 * mapped-address, etc.).
	 * @param transportAddress IP address and port to be encoded and set as
	 * attribute.
	 * @param isMagicCookiePresent True if a plain MAPPED-ADDRESS attribute must
	 * be added as well.
	 */
	protected void addAddressAttribute(short attributeType, 
			TransportAddress transportAddress, boolean isMagicCookiePresent){
		String ip = transportAddress.getHost();
		int lastIndex = 0;
		
		// A host without ':' counts as IPv4 only if it is four dot-separated integers in 0..255.
		// Anything else, such as a host name or "1.2.3.4.5" whose tail "4.5" fails to parse, falls
		// back to a plain-text attribute.
		if (ip.indexOf(':') == -1) {
			try{
				for (int i = 0; i < 3; i++) {
					if (ip.indexOf('.', lastIndex) == -1) {
						throw new NumberFormatException();
					}
					int temp = Integer.parseInt(ip.substring(lastIndex, 
							ip.indexOf('.', lastIndex)));
					lastIndex = ip.indexOf('.', lastIndex) + 1;
					if (temp > 255 || temp < 0) {
						throw new NumberFormatException();
					}
				}
				int temp = Integer.parseInt(ip.substring(lastIndex));
				if (temp > 255 || temp < 0) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				// Not a dotted IPv4 address, so it is stored as plain text.
				this.addPlainAddress(attributeType, transportAddress);
				return;
			}
			this.addXorIpv4Address(attributeType, transportAddress, 
					isMagicCookiePresent);
		} else {
			this.addXorIpv6Address(attributeType, transportAddress, 
					isMagicCookiePresent);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns an array of bytes representing the message.
	 * 
	 * @return A byte array with the message fields in the correct format.
	 */
	protected byte[] toBytes(){
		// computeLength also writes the length into the header and must run before the buffer is
		// sized. Attributes are written in Hashtable enumeration order, which has no defined
		// order.
		short msgLength = computeLength();
		byte[] rawMessage = new byte[msgLength + 20];

		// The length field is big-endian and excludes the 20-byte header, so one 12-byte attribute
		// gives 0x000C.
		rawMessage[0] = (byte) (header.getType() >> 8 & 0xFF);
		rawMessage[1] = (byte) (header.getType() & 0xFF);
		rawMessage[2] = (byte) (msgLength >> 8 & 0xFF);
		rawMessage[3] = (byte) (msgLength & 0xFF);
		System.arraycopy(header.getMagicCookie(), 0, rawMessage, 4, 4);
		System.arraycopy(header.getTransactionId(), 0, rawMessage, 8, 12);
		rawMessage = writeAttributes(rawMessage, 20);
		return rawMessage;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns a the reflected-from flag.
	 * 
	 * @return The value inside the flags byte of the reflected-from stun
	 * attribute.
	 */
	protected byte getReflectedFlag() {
		// A REFLECTED_FROM attribute must be present; without one, get returns null and the next
		// line throws NullPointerException.
		StunAttribute temp = (StunAttribute) this.attributes.get(
				String.valueOf(REFLECTED_FROM));
		byte[] revData = temp.getValue();
		return revData[0];
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns a the lifetime in milliseconds.
	 * 
	 * @return The lifetime in milliseconds, returns 10min as default value if 
	 * the attribute is not present in the message.
	 */
	protected long getLifetimeMillis() {
		if (attributes.containsKey(String.valueOf(LIFETIME))){
			// The 32-bit value is read as unsigned before scaling, so 600 gives 600000 ms. Without
			// the mask, values at or above 2^31 would turn negative.
			return (BytesUtil.bytesToInt(((StunAttribute) 
					attributes.get(String.valueOf(LIFETIME))).getValue()) & 
						0xFFFFFFFFL) * 1000;
		} else {
			// 600000 ms, ten minutes.
			return 1000 * 60 * 10;
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * This method retrieves a transport address from an STUN message.
	 * 
	 * @param attrType STUN attribute type containing the address.
	 * @param transAddr TransportAddress object in which address will be stored.
	 * @return True if success, False otherwise.
	 */
	protected boolean readAddress(short attrType, TransportAddress transAddr) {
		// Lookup order is the requested type decoded with XOR first. For XOR_MAPPED_ADDRESS an
		// unxored MAPPED_ADDRESS comes next, then the plain-text key that addPlainAddress uses for
		// the requested type.
		if (this.getAttributes().containsKey(String.valueOf(attrType))) {
			byte[] curentArr = ((StunAttribute) this.getAttributes().get(String.valueOf(attrType)))
				.getValue();
			// At least 8 bytes are required for family 0x01 and 20 for any other family, so the
			// decoders stay inside the array.
			if (curentArr.length < 8 || (curentArr[1] != 0x01 && curentArr.length < 20))
				return false;
			// The port is XORed with the first two magic cookie bytes, matching addXorIpv4Address
			// and addXorIpv6Address.
			transAddr.setPort(((short) ((curentArr[2] ^ MAGIC_COOKIE[0]) & 0xFF) << 8 |
					(short) ((curentArr[3] ^ MAGIC_COOKIE[1]) & 0xFF)) & 0xFFFF);
			transAddr.setHost(this.decodeXorIpv6(curentArr, this.header
					.getTransactionId()));
		} else if ((attrType == XOR_MAPPED_ADDRESS) &&
				this.getAttributes().containsKey(
						String.valueOf(MAPPED_ADDRESS))) {
			byte[] curentArr = ((StunAttribute) this.getAttributes().get(String.valueOf(MAPPED_ADDRESS)))
				.getValue();
			if (curentArr.length < 8 || (curentArr[1] != 0x01 && curentArr.length < 20))
				return false;
			transAddr.setPort(((short) (curentArr[2] & 0xFF) << 
					8 | (short) (curentArr[3] & 0xFF)) & 0xFFFF);
			transAddr.setHost(this.decodeAddress(curentArr));
		} else if ((attrType == XOR_MAPPED_ADDRESS) &&
				this.getAttributes().containsKey(
						String.valueOf(TYPE_IPV6))) {
			byte[] curentArr = ((StunAttribute) this.getAttributes().get(String.valueOf(TYPE_IPV6)))
				.getValue();
			// Plain-text entries keep the port unxored in bytes 2 and 3 and the host text from
			// byte 4 on.
			transAddr.setPort(((short) (curentArr[2] & 0xFF) << 
					8 | (short) (curentArr[3] & 0xFF)) & 0xFFFF);
			transAddr.setHost(this.decodeText(curentArr));
		} else if ((attrType == REALM) &&
				this.getAttributes().containsKey(
						String.valueOf(PRIORITY))) {
			byte[] curentArr = ((StunAttribute) this.getAttributes().get(String.valueOf(PRIORITY)))
				.getValue();
			transAddr.setPort(((short) (curentArr[2] & 0xFF) << 
					8 | (short) (curentArr[3] & 0xFF)) & 0xFFFF);
			transAddr.setHost(this.decodeText(curentArr));
		} else if ((attrType == USERNAME) &&
				this.getAttributes().containsKey(
						String.valueOf(LIFETIME_ALT))) {
			byte[] curentArr = ((StunAttribute) this.getAttributes().get(String.valueOf(LIFETIME_ALT)))
				.getValue();
			transAddr.setPort(((short) (curentArr[2] & 0xFF) << 
					8 | (short) (curentArr[3] & 0xFF)) & 0xFFFF);
			transAddr.setHost(this.decodeText(curentArr));
		} else {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets the local and remote addresses.
	 * 
	 * @param local Local address.
	 * @param remote Remote address.
	 * @param encapsulated True if the encapsulated flag must be set, false 
	 * otherwise.
	 */
	protected void setAddresses(TransportAddress local, 
			TransportAddress remote, boolean encapsulated){
		this.localAddress = local;
		this.remoteAddress = remote;
		this.encapsulated = encapsulated;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns local address and port as a TransportAddress object.
	 * 
	 * @return Address object containing local address and port.
	 */
	protected TransportAddress getLocalAddressInfo(){
		return this.localAddress;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns remote address and port as a TransportAddress object.
	 * 
	 * @return Address object containing remote address and port.
	 */
	protected TransportAddress getRemoteAddressInfo(){
		return this.remoteAddress;
	}

	// ------------------------------------------------------------------------
	/**
	 * @returns True if the message is encapsulated, False otherwise.
	 */
	protected boolean isEncapsulated(){
		return this.encapsulated;
	}

	// ------------------------------------------------------------------------
	/**
	 * Checks if the message received is STUN or not.
	 * 
	 * @param msg DataMessage to be checked for STUN.
	 * @return True if the message is a valid STUN message, False otherwise.
	 */
	protected static boolean isValid(DataMessage msg) {
		// A header whose length field is 8 passes only when the DataMessage length is 28. Length
		// fields of 0x8000 or more are negative after the short cast and never match.
		byte[] rawMessage = msg.getData();
		
		
		/* 
		 * The first test is needed in order to avoid reading past the end 
		 * of the data if the message is too short. 
		 */
		if (msg.getLength() < 20) {
			return false;
		}
		
		/* Test if the actual message length is equal to the claimed
		 * message length. */
		if (msg.getLength() != ((short) (rawMessage[2] << 8 | 
				rawMessage[3] & 0xFF)) + 20) {
			return false;
		}
		
		/* Test if message length is multiple of 4. */
		if (msg.getLength() % 4 != 0) {
			return false;
		}
		
		/* 2 most significant should be 0. */
		if (!((rawMessage[0] & 0xC0) == 0 && (rawMessage[3] & 0x03) == 0)) {
			return false;
		}
		
		/* Test magic cookie. */
		if (!(rawMessage[4] == MAGIC_COOKIE[0] && 
				rawMessage[5] == MAGIC_COOKIE[1] &&
				rawMessage[6] == MAGIC_COOKIE[2] &&
				rawMessage[7] == MAGIC_COOKIE[3])) {
			return false;
		}
		
		return true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Generates a STUN transaction id.
	 * 
	 * @return Returns an array of random bytes which is going to be used as
	 * transaction id.
	 */
	protected static byte[] generateTransactionId() {
		// These are 12 bytes, the size toBytes copies into the header and the IPv6 encoders and
		// decoders XOR against.
		return BytesUtil.randomBytes(12);
	}

	// ------------------------------------------------------------------------
	/**
	 * Parses the remote address from the given DataMessage.
	 * 
	 * @param dataMsg Message whose description holds the address.
	 * @return TransportAddress parsed from the given DataMessage.
	 */
	protected static TransportAddress parseRemoteAddress(
			DataMessage dataMsg){
		// The host is the description from index 11 up to the last ':', and the port is everything
		// after it; taking the last colon keeps IPv6 hosts whole. A non-numeric port throws
		// NumberFormatException, and a too-short description throws
		// StringIndexOutOfBoundsException.
		return new TransportAddress(dataMsg.getDescription().substring(11, 
				dataMsg.getDescription().lastIndexOf(':')), 
				Integer.valueOf(dataMsg.getDescription().substring(
						dataMsg.getDescription().lastIndexOf(':')+1)).intValue());
	}

	// =========================== Private methods ===========================
	/**
	 * Computes the total length of the attributes contained in this message. 
	 * 
	 * @return Length on the attributes, including padding.
	 */
	private short computeLength(){
		short length = 0;
		Enumeration enumKey = this.attributes.keys();
		while (enumKey.hasMoreElements()) {
			// This must see the same attributes as writeAttributes, because the buffer is sized
			// from this sum. A table changed between the two calls overflows or underfills the
			// array. A sum above 32767 wraps negative in the short.
			length += ((StunAttribute) this.attributes
					.get((String) enumKey.nextElement())).getEncodedLength();
		}
		header.setMessageLength(length);
		return length;
	}

	// ------------------------------------------------------------------------
	/**
	 * Writes the attributes of the message into a byte array starting in the 
	 * position given as a parameter.
	 * 
	 * @param rawMessage Array to be written with the message attributes.
	 * @param startPos Starting position in the array to write.
	 * @return Returns the full array with the attributes copied into it.
	 */
	private byte[] writeAttributes(byte[] rawMessage, int startPos) {
		Enumeration temp = this.attributes.keys();
		StunAttribute tempAttr;
		while (temp.hasMoreElements()) {
			tempAttr = (StunAttribute) this.attributes.get((String) temp
					.nextElement());
			System.arraycopy(tempAttr.getEncoded(), 0, rawMessage, startPos, tempAttr.getEncodedLength());
			startPos += tempAttr.getEncodedLength();
		}
		return rawMessage;
	}

	// ------------------------------------------------------------------------
	/**
	 * Adds a plain address attribute to the message. Used when other tentatives
	 * to format the address in the correct format have failed.
	 * 
	 * @param attributeType Attribute type in which to store this plain text
	 * address.
	 * @param transportAddress Address to be stored.
	 */
	private void addPlainAddress(short attributeType,
			TransportAddress transportAddress){
		byte[] rawAttribute;
		String ip = transportAddress.getHost();

		// The value is a 4-byte prefix (zero family byte, big-endian port) followed by one byte
		// per character of the host.
		rawAttribute = new byte[4 + ip.length()];

		rawAttribute[0] = 0;
		rawAttribute[1] = 0;
		rawAttribute[2] = (byte) (transportAddress.getPort() >> 
			8 & 0xFF);
		rawAttribute[3] = (byte) (transportAddress.getPort() & 0xFF);
		System.arraycopy(ip.getBytes(), 0, rawAttribute,
				4, rawAttribute.length - 4);
		// Only XOR_MAPPED_ADDRESS, REALM and USERNAME have a plain-text key; for any other type
		// nothing is added.
		if (attributeType == XOR_MAPPED_ADDRESS){
			this.addRawAttribute(TYPE_IPV6, rawAttribute);
		} else if (attributeType == REALM) {
			this.addRawAttribute(PRIORITY, rawAttribute);
		} else if (attributeType == USERNAME) {
			this.addRawAttribute(LIFETIME_ALT, rawAttribute);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Formats and adds an ipv4 address to the message as a stun address 
	 * attribute.
	 * 
	 * @param attrType Attribute type of the STUN attribute.
	 * @param attrValue Address to be added as IPv4.
	 * @param isMagicCookiePresent True if a plain MAPPED-ADDRESS attribute must
	 * be added as well.
	 */
	private void addXorIpv4Address(short attrType, TransportAddress attrValue,
			boolean isMagicCookiePresent){
		byte[] rawAttribute;
		String ip = attrValue.getHost();
		int lastIndex = 0;
		rawAttribute = new byte[4 + 4];

		rawAttribute[0] = 0;
		// Family 0x01 marks IPv4; readAddress and the decoders branch on this byte.
		rawAttribute[1] = 0x01;
		rawAttribute[2] = (byte) (attrValue.getPort() >> 8 & 0xFF);
		rawAttribute[3] = (byte) (attrValue.getPort() & 0xFF);
		for (int i = 4; i < 7; i++) {
			rawAttribute[i] = (byte) (Short.parseShort(
					ip.substring(lastIndex, ip.indexOf('.', lastIndex))) & 0xFF);
			lastIndex = ip.indexOf('.', lastIndex) + 1;
		}
		rawAttribute[7] = (byte) (Short.parseShort(ip.substring(lastIndex)) &
				0xFF);

		if (isMagicCookiePresent){
			this.addRawAttribute(MAPPED_ADDRESS, rawAttribute);
		}

		// XOR the port and the address with the magic cookie.
		rawAttribute[2] = (byte) ((rawAttribute[2] ^ MAGIC_COOKIE[0]) & 0xFF);
		rawAttribute[3] = (byte) ((rawAttribute[3] ^ MAGIC_COOKIE[1]) & 0xFF);

		// Each address byte is XORed with the matching cookie byte, e.g. octet 192 (0xC0) with
		// 0x21 gives 0xE1.
		for (int i = 0; i < MAGIC_COOKIE.length; i++){
			rawAttribute[i + 4] = 
				(byte) ((rawAttribute[i + 4] ^ 
						MAGIC_COOKIE[i]) & 0xFF);
		}

		this.addRawAttribute(attrType, rawAttribute);
	}

	// ------------------------------------------------------------------------
	/**
	 * Formats and adds an ipv6 address to the message as a stun address 
	 * attribute.
	 * 
	 * @param attrType Type of attribute to be set (XOR-mapped-address, 
	 * mapped-address, etc.).
	 * @param attrValue Array containing host and port to be converted to stun
	 * address attribute and added to the message's attributes array.
	 * @param isMagicCookiePresent True if a plain MAPPED-ADDRESS attribute must
	 * be added as well.
	 */
	private void addXorIpv6Address(short attrType, TransportAddress attrValue,
			boolean isMagicCookiePresent){
		byte[] rawAttribute;
		String ip = attrValue.getHost();
		int lastIndex = 0;
		rawAttribute = new byte[4 + 16];
		short temp;

		rawAttribute[0] = 0;
		// Family 0x02 marks IPv6.
		rawAttribute[1] = 0x02;
		rawAttribute[2] = (byte) (attrValue.getPort() >> 8 & 0xFF);
		rawAttribute[3] = (byte) (attrValue.getPort() & 0xFF);

		// A dotted tail is turned into two hex groups first and only then is "::" expanded.
		// normalizeIpv6 counts colons, including the one those groups add.
		if (ip.indexOf('.') != -1){
			ip = formatIpv6(ip);
		}

		if (ip.indexOf("::") != -1){
			ip = normalizeIpv6(ip);
		}
		// Seven colon-terminated groups fill bytes 4 to 17, and the eighth runs to the end of the
		// string, so exactly eight groups are expected. Each group keeps only its low 16 bits.
		for (int i = 4; i < 18; i += 2) {
			temp = (short) (Integer.parseInt(
					ip.substring(lastIndex, 
							ip.indexOf(':', lastIndex)), 16) & 0xFFFF);
			rawAttribute[i] = (byte) (temp >> 8 & 0xFF);
			rawAttribute[i + 1] = (byte) (temp & 0xFF);
			lastIndex = ip.indexOf(':', lastIndex) + 1;
		}
		temp = (short) (Integer.parseInt(ip.substring(lastIndex), 16) & 0xFFFF);
		rawAttribute[18] = (byte) (temp >> 8 & 0xFF);
		rawAttribute[19] = (byte) (temp & 0xFF);

		if (isMagicCookiePresent){
			this.addRawAttribute(MAPPED_ADDRESS, rawAttribute);
		}

		rawAttribute[2] = (byte) ((rawAttribute[2] ^ MAGIC_COOKIE[0]) & 0xFF);
		rawAttribute[3] = (byte) ((rawAttribute[3] ^ MAGIC_COOKIE[1]) & 0xFF);
		// The first four address bytes are XORed with the cookie and the remaining twelve with the
		// transaction id, which must be at least 12 bytes long.
		for (int i = 0; i < MAGIC_COOKIE.length; i++){
			rawAttribute[i + 4] = 
				(byte) ((rawAttribute[i + 4] ^ 
						MAGIC_COOKIE[i]) & 0xFF);
		}
		//xor with transaction id
		for (int i = 0; i < 12; i++){
			rawAttribute[i + 4 + MAGIC_COOKIE.length] = 
				(byte) ((rawAttribute[i + 4 + 
				                       MAGIC_COOKIE.length] ^ 
				                       this.getMessage().getTransactionId()[i]) & 0xFF);
		}
		this.addRawAttribute(attrType, rawAttribute);
	}

	// ------------------------------------------------------------------------
	/**
	 * Formats the given hex and decimal mix notation into uniform hex format.
	 * 
	 * @param addr IP address of diverse format to be uniformized.
	 * @return Uniform hex IP address.
	 */
	private String formatIpv6(String addr) {
		int lastIndex = 0;
		String tempStr;

		tempStr = addr.substring(addr.lastIndexOf(':') + 1, addr.length());
		String toReturn = addr.substring(0, addr.lastIndexOf(':') + 1);
		for (int i = 0; i < 3; i++) {
			if (i == 1 && Integer.parseInt(tempStr.substring(lastIndex, 
				tempStr.indexOf('.', lastIndex))) < 16) {
				toReturn += "0";
			}
			toReturn += Integer.toHexString(Integer.parseInt(
					tempStr.substring(lastIndex, tempStr.indexOf('.', 
							lastIndex))));
			if (i == 1){
				toReturn += ":";
			}
			lastIndex = tempStr.indexOf('.', lastIndex) + 1;
		}
		if (Integer.parseInt(tempStr.substring(lastIndex)) < 16) {
			toReturn += "0";
		}
		toReturn += Integer.toHexString(Integer.parseInt(tempStr.substring(lastIndex)));
		return toReturn;
	}

	// ------------------------------------------------------------------------
	/**
	 * Normalizes the given ip if any ocurrence of "::" is present, in order to 
	 * facilitate parsing.
	 * 
	 * @param ip User-friendly IPv6 address as String to be uniformized.
	 * @return Normalized IPv6 address.
	 */
	private String normalizeIpv6(String ip) {
		// totalColons includes both colons of "::". Filling 9 - totalColons groups at an end, or 8
		// - totalColons in the middle, therefore yields eight groups: "::1" gets seven "0:"
		// prefixes and "1::2" becomes "1:0:0:0:0:0:0:2".
		int totalColons = 0;
		int colonIndex = ip.indexOf("::");

		for (int i = 0; i < ip.length(); i++) {
			if (ip.charAt(i) == ':') {
				totalColons++;
			}
		}

		// "::" alone is the all-zero address.
		if (ip.length() == 2) {
			ip = "0:0:0:0:0:0:0:0";
		} else if (colonIndex == 0) {
			ip = ip.substring(2);
			for (int i = 0; i < (9 - totalColons); i++) {
				ip = "0:" + ip;
			}
		} else if (colonIndex == ip.length() - 2) {
			ip = ip.substring(0, colonIndex);
			for (int i = 0; i < (9 - totalColons); i++) {
				ip = ip + ":0";
			}
		} else {
			String toReturn = ip.substring(colonIndex + 2);
			ip = ip.substring(0, colonIndex + 1);
			for (int i = 0; i < (8 - totalColons); i++) {
				ip = ip + "0:";
			}
			ip = ip + toReturn;
		}
		return ip;
	}

	// ------------------------------------------------------------------------
	/**
	 * Converts "xor mapped" encoded address attribute(StunAttribute objectas)
	 * into a user friendly address.
	 * 
	 * @param xorArray Array containing the xor encoded address attribute from a 
	 * STUN message.
	 * @param transactionId STUN message's transaction id of the given xor mapped
	 * address.
	 * @return User-friendly IPv4 or IPv6 address.
	 */
	private String decodeXorIpv6 (byte[] xorArray, byte[] transactionId){
		// Family 0x01 gives a dotted quad; any other family gives eight colon-separated hex groups
		// with no "::" compression. A zero high byte is dropped and a low byte under 16 is
		// zero-padded, so 0x0102 prints "102", 0x0005 prints "05" and 0x0000 prints "0".
		String toReturn = "";
		if (xorArray[1] != 0x01){
			for (int i = 4; i < 4 + MAGIC_COOKIE.length; i++) {
				if (i % 2 == 0){
					if ((xorArray[i] ^ MAGIC_COOKIE[i - 4]) != 0) {
						toReturn += Integer.toHexString((xorArray[i] ^ 
								MAGIC_COOKIE[i - 4]) & 0xFF);
					}
				} else {
					if ((xorArray[i] ^ MAGIC_COOKIE[i - 4]) == 0 && 
							(xorArray[i - 1] ^ MAGIC_COOKIE[i - 1 - 4]) == 0) {
						toReturn += "0:";
					} else {
						if (((xorArray[i] ^ MAGIC_COOKIE[i - 4]) 
								& 0xFF) < 16) {
							toReturn += "0";
						}
						toReturn += Integer.toHexString((xorArray[i] ^ 
								MAGIC_COOKIE[i - 4]) & 0xFF) + ":";
					}
				}
			}
			// The last twelve bytes are XORed with the transaction id, so decoding needs the id of
			// the message that carried the attribute.
			int end = 4 + MAGIC_COOKIE.length + 12;
			for (int i = 4 + MAGIC_COOKIE.length; i < end; i++){
				if (i % 2 == 0){
					if ((xorArray[i] ^ transactionId[i - 4 - MAGIC_COOKIE.length]) != 0) {
						toReturn += Integer.toHexString((xorArray[i] ^ 
								transactionId[i - 4 - MAGIC_COOKIE.length]) & 0xFF);
					}
				} else {
					if ((xorArray[i] ^ transactionId[i - 4 - MAGIC_COOKIE.length]) == 0 
							&& (xorArray[i - 1] ^ transactionId[i - 1 - 4 - MAGIC_COOKIE.length]) == 0){
						// The last group gets no trailing ':'.
						toReturn += i == end - 1 ? "0" : "0:";
					} else {
						if (((xorArray[i] ^ transactionId[i - 4 - MAGIC_COOKIE.length]) 
								& 0xFF) < 16) {
							toReturn += "0";
						}
						toReturn += i == end - 1 ? Integer.toHexString((xorArray[i] ^ 
								transactionId[i - 4 - MAGIC_COOKIE.length]) &
								0xFF)  : Integer.toHexString((xorArray[i] ^ 
										transactionId[i - 4 - MAGIC_COOKIE.length]) 
										& 0xFF)  + ":";
					}
				}
			}
		} else {
			toReturn += ((xorArray[4] ^ 
					MAGIC_COOKIE[0]) & 0xFF) + "." + ((xorArray[4 + 1]
							^ MAGIC_COOKIE[1]) & 0xFF) + "." + 
							((xorArray[4 + 2] ^ 
									MAGIC_COOKIE[2]) & 0xFF) + "." + 
									((xorArray[4 + 3] ^ 
											MAGIC_COOKIE[3]) & 0xFF);
		}
		return toReturn;
	}

	// ------------------------------------------------------------------------
	/**
	 * Converts an encoded address attribute, represented in a array 
	 * corresponding to a STUN message's attribute, into a user-friendly host IP 
	 * address format.
	 * 
	 * @param xorArray Array corresponding to the STUN message's attribute.
	 * @return User-friendly IP as String.
	 */
	private String decodeAddress (byte[] xorArray){
		// This uses the same layout and group formatting as decodeXorIpv6 but without any XOR, for
		// unxored MAPPED_ADDRESS values.
		String toReturn = "";
		if (xorArray[1] != 0x01){
			for (int i = 4; i < 4 + 4 * 4; i++) {
				if (i % 2 == 0){
					if (xorArray[i] != 0) {
						toReturn += Integer.toHexString(xorArray[i] & 0xFF);
					}
				} else {
					if (xorArray[i] == 0 && xorArray[i - 1] == 0) {
						toReturn += i == 4 + 4 * 4 - 1 ? "0" : "0:";
					} else {
						if ((xorArray[i] & 0xFF) < 16) {
							toReturn += "0";
						}
						toReturn += i == 4 + 4 * 4 - 1 ? Integer.toHexString(xorArray[i] & 0xFF)  
						: Integer.toHexString(xorArray[i] & 0xFF)  + ":";
					}
				}
			}
		} else {
			toReturn += (xorArray[4] & 0xFF) + "." + (xorArray[4 + 1] & 0xFF) 
			+ "." + (xorArray[4 + 2] & 0xFF)  + "." + (xorArray[4 + 3] & 0xFF);
		}
		return toReturn;
	}

	// ------------------------------------------------------------------------
	/**
	 * Converts passed text contained inside an attribute array to a String.
	 * 
	 * @param attArray Array corresponding to a plain address attribute
	 * (TYPE_IPv6) or a DNS-occurrence.
	 * @return Plain text within the array as String.
	 */
	private String decodeText(byte[] attArray) {
		String toReturn = "";
		for (int i = 4; i < attArray.length; i++) {
			toReturn += (char) attArray[i];
		}
		return toReturn;
	}
}
