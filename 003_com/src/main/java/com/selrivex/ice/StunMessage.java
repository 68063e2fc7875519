package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * StunMessage class parses STUN messages for processing, serializes them back 
 * to an array of bytes and creates STUN Header and Attribute objects.
 *
 */
public class StunMessage{

    protected static final byte[] MAGIC_COOKIE = {0x21, 0x12, (byte) 0xA4, 0x42};  
    protected static final short BINDING_METHOD = 0x0001;
    protected static final short ALLOCATE_METHOD = 0x0003;
    protected static final short REFRESH_METHOD = 0x0004;
    protected static final short SEND_METHOD = 0x0006;
    protected static final short DATA_METHOD = 0x0007;
    protected static final short XOR_MAPPED_ADDRESS = 0x0020;
    protected static final short RELAYED_ADDRESS = 0x0016;
    protected static final short DATA = 0x0013;
    protected static final short PEER_ADDRESS = 0x0012;
    protected static final short PRIORITY = 0x0024;
	protected static final short ICE_CONTROLLED = (short) 0x8029;
	protected static final short ICE_CONTROLLING = (short) 0x802A;
	protected static final short USE_CANDIDATE = 0x0025;
	protected static final short REQUESTED_TRANSPORT = 0x0019;
    protected static final byte INDICATION = 0x01;
    protected static final byte REQUEST = 0x00;
    protected static final byte SUCCESS_RESPONSE = 0x02;
    protected static final byte ERROR_RESPONSE = 0x03;
    protected static final byte ATTRIBUTE_NON_VALUE_LENGTH = 4;
    protected static final byte TRANSACTION_ID_LENGTH = 12;
    protected static final byte CODEPOINT_UDP = 0x11;         
    
    private static final int TO_MILLISECONDS = 1000;
    private static final short MAPPED_ADDRESS = 0x0001;
    private static final short HOST_NAME_ADDRESS = 0x0300;
    private static final short PEER_HOST_NAME_ADDRESS = 0x0014;
    private static final short RELAYED_HOST_NAME_ADDRESS = 0x0017;
    private static final short LIFETIME = 0x000D;
    private static final short IPV4_ADDRESS_LENGTH = 8;
    private static final short IPV6_ADDRESS_LENGTH = 20; 
    private static final byte HEADER_LENGTH = 20;
    private static final byte IPv4_ADDRESS = 0x01;
    
    private StunHeader header;
    private Hashtable<String,StunAttribute> attributes;
    private P2pSipLogger logger = P2pSipLogger.getInstance();
    // used to record the receiving and sending addresses
    private Address sourceAddress;
    private Address serverAddress;
    private boolean sendEncapsulated;
    
    /**
     * Parses an incoming STUN message from a DataMessage.
     * 
     * @param receivingResponse The DataMessage containing the STUN Message.
     */
    protected StunMessage(DataMessage receivingResponse){
        
         byte StunMessage[] = receivingResponse.getData();
         // Initialize header and attributes.
         this.header = new StunHeader(StunMessage);         
         this.attributes = new Hashtable<String, StunAttribute>();
         
         int start = HEADER_LENGTH;
         // The bound is the smaller of the reported length and the buffer size, so a length larger
         // than the array cannot cause an out-of-bounds read.
         int messageLength = Math.min(receivingResponse.getLength(), StunMessage.length);
         
         // Process Attributes
         while(messageLength > start){
             
             // A header that runs past the end stops parsing. Earlier attributes stay in the
             // table.
             if(start + ATTRIBUTE_NON_VALUE_LENGTH > messageLength){
                 logger.log("The stun message has a truncated attribute header.", 5);
                 break;
             }
             
             // Parse TYPE
             short type = StunMessage[start];
             type = (short) (type << 8);
             type = (short) (type | ((short) StunMessage[start + 1]) & 0x00FF);
             // Parse LENGTH
             short length = StunMessage[start+2];
             length = (short) (length << 8 ); 
             length = (short) ( length | ((short) StunMessage[start+3]) & 0x00FF);
             // The length is read as a signed short, so a wire value of 0x8000 or more is negative
             // and stops parsing. Attributes parsed before the bad one are kept.
             if(length < 0 || start + ATTRIBUTE_NON_VALUE_LENGTH + length > messageLength){
                 logger.log("The stun message has an attribute exceeding the message length.", 5);
                 break;
             }
             // Count padding
             byte pad = 0;
             // Values are padded to a 4-byte boundary. For a length of 5, pad is 3 and the next
             // attribute starts 4 + 5 + 3 = 12 bytes later.
             if(length % 4 != 0){pad = (byte)(4 - (length % 4));}
             // Put the new attribute and inc. start by 4 bytes + value + padding
             if(!attributes.containsKey(String.valueOf(type))){
                 // The first attribute of each type wins and later duplicates are only logged.
                 // addAttribute does the opposite: it replaces any existing entry of the same
                 // type.
                 attributes.put(String.valueOf(type), new StunAttribute(StunMessage, 
                                        4 + start, type, length));                 
             }
             else logger.log("The stun message has multiple attributes " + 
                                "of the same type.", 5);
             
             start = start + 4 + length + pad;
         }
         // Initialize other Stun message variables to null.
         this.sourceAddress = null;
    }
    
    /**
     * Initializes a new StunMessage for sending.
     * 
     * @param method The method to be used.
     * @param methodClass The class of the STUN message.
     * @param transactionId Transaction Id of the STUN message.
     */
    protected StunMessage(short method, byte methodClass, byte[] transactionId){
        
        // The transaction ID set here is used later to XOR IPv6 address attributes, so it must be
        // set before any address is added.
        this.header = new StunHeader(method, methodClass, transactionId);        
        this.attributes = new Hashtable<String, StunAttribute>();
        // Initialize other Stun message variables to null.
        this.sourceAddress = null;
    }
    
    /**
     * Getter for the STUN Header.
     * @return Stun header
     */
    public StunHeader getStunHeader(){
        
        return this.header;
    }
    
    /**
     * Getter for the hash table of STUN attributes.
     * @return The attributes of the STUN message.
     */
    public Hashtable<String,StunAttribute> getStunAttributes(){
        
        return this.attributes;
    }
    
    /**
     * Adds a new attribute to the STUN Message with the given type and value.
     * @param type the type of attribute to be added.
     * @param value the value of the attribute type.
     */
    protected void addAttribute(short type, byte value[]){
        
        // Attributes are keyed by the decimal text of the signed short type, so 0x8029 is stored
        // under "-32727". Every lookup must build its key the same way.
        this.attributes.put(String.valueOf(type), new StunAttribute(type, value));
    }
    
    /**
     * Adds the given STUN attribute to attributes.
     * @param attribute The attribute to be added.
     */
    protected void addAttribute(StunAttribute attribute){
        
		this.attributes.put(String.valueOf(attribute.getType()), attribute);
	}
    
    /**
     * Adds the necessary attributes to a STUN allocate request.
     */
    protected void addAllocateRequestAttributes() {
        
        byte[] requestedTransport = new byte[4];
        // The protocol number goes in the first byte. The other three bytes stay zero from array
        // initialization.
        requestedTransport[0] = StunMessage.CODEPOINT_UDP;
        // Add requested transport protocol.
        this.addAttribute(StunMessage.REQUESTED_TRANSPORT, requestedTransport);        
    }
    
    /**
     * Adds an attribute parsed from the given address to a STUN message.
     * @param attribute The type of address attribute to be parsed
     * @param address The address from which attributes are parsed.
     * @param mapped True if parsing is of a mapped address.
     */
    protected void addAddressAttribute(short attribute, Address address, boolean mapped){
        
        int start = 0;
        String temp = "";
        String raddress = address.getAddress();
        // Parse IPv4
        if(raddress.indexOf(':') == -1){
            boolean hostname = false;      
            try{
                
                for(int i = 0; i < 3; i++){
                    
                    if(raddress.indexOf('.', start) == -1){ throw new NumberFormatException();}                    
             
                    temp = raddress.substring(start, raddress.indexOf('.', start));
                    int tempInt;
                    tempInt = Integer.parseInt(temp);
                    start = raddress.indexOf('.', start) +1;
                    
                    if(tempInt > 0xff || tempInt < 0x00){throw new NumberFormatException();}
                }
                int tempInt;
                tempInt = Integer.parseInt(raddress.substring(start));
                
                if(tempInt > 0xff || tempInt < 0x00){throw new NumberFormatException();}
            }
            catch(NumberFormatException e){hostname = true;}
            // Add hostname attributes
            if(hostname){ this.addHostNameAddress(attribute, address);}
            // Add IPv4 attributes
            else{ this.addIPv4Address(attribute, address, mapped);}
        }
        // Parse IPv6
        else{this.addIPv6Address(attribute,address, mapped);}
    }
    
    /**
     * Creates a byte[] of the STUN message along with the attributes.
     * @return The byte array.
     */
    protected byte[] toDatagram(){
        
        // This also writes the summed length into the header, so the header length is current
        // whenever a datagram is built.
        short MESSAGE_LENGTH = this.getMessageLength();
        // The buffer is sized from the same getAttributeLength values that
        // addAttributesToStunMessage copies, so the copies fill it exactly.
        byte[] stunMessage = new byte[MESSAGE_LENGTH + HEADER_LENGTH];
        // Header. The first two bits are always zero.
        stunMessage[0] = (byte)((this.header.getType() >> 8) & 0xFF);
        stunMessage[1] = (byte)(this.header.getType() & 0xFF);
        stunMessage[2] = (byte)((MESSAGE_LENGTH  >> 8) & 0xFF);
        stunMessage[3] = (byte)(MESSAGE_LENGTH & 0xFF);
        System.arraycopy(this.header.getMagicCookie(), 0, stunMessage, 4, 4);
        System.arraycopy(this.header.getTransactionID(), 0, stunMessage, 8, 12);
        // followed by a List of Attributes.
        stunMessage = this.addAttributesToStunMessage(stunMessage, HEADER_LENGTH);
        return stunMessage;
    }
    
    /**
     * Gets the transport protocol requested by a STUN allocate request. 
     * @return The transport protocol requested.
     */
    protected byte getRequestedTransportProtocol(){
        
        // Callers must first check that REQUESTED_TRANSPORT is present. If it is absent, get
        // returns null and this throws a NullPointerException.
        return this.attributes.get(String.valueOf(REQUESTED_TRANSPORT)).getValue()[0];
    }
    
    /**
     * Gets the expiry time of a STUN allocate request or response.
     * @return The expiry time
     */
    protected long getTimeToExpiry(){
        
        if(this.attributes.containsKey(String.valueOf(LIFETIME))){
            // LIFETIME is an unsigned 32-bit count of seconds, masked to avoid a negative result,
            // then converted to milliseconds: 600 gives 600000.
            return ((long) BytesUtil.bytesToInt(this.attributes.get(String.valueOf(LIFETIME)).getValue()) & 0xFFFFFFFFL ) * TO_MILLISECONDS;
        }
        // Without a LIFETIME attribute the default is 600000 ms, the same as a 600-second
        // lifetime.
        return 600000L;
    }
        
    /**
     * Checks and returns the IP address and port of a STUN attribute if it exists.
     * @param type The type of address attribute to look for.
     * @param address Receives the found address and port.
     * @return Whether the address was found 
     */
    protected boolean hasAddressAttribute(short type, Address address){
        
        // Lookup order: the requested type first. For XOR_MAPPED_ADDRESS only, the code falls back
        // to plain MAPPED_ADDRESS and then to HOST_NAME_ADDRESS. PEER_ADDRESS and RELAYED_ADDRESS
        // fall back to their hostname types. On false, address is left unchanged.
        if(this.getStunAttributes().containsKey(String.valueOf(type))){
            
            byte[] Value = this.getStunAttributes().get(String.valueOf(type)).getValue();
            // A value needs at least 8 bytes, and at least 20 when the family byte is not IPv4.
            // Otherwise the indexes read below would run past the array.
            if(Value.length < IPV4_ADDRESS_LENGTH || 
               (Value[1] != IPv4_ADDRESS && Value.length < IPV6_ADDRESS_LENGTH)){
                return false;
            }
            
            {   // Set the PORT number
                // The port is XORed with the first two cookie bytes, 0x2112. A wire value of
                // 0x3326 decodes to 0x1234 (4660).
                short tempMSB = (short)(Value[2] ^ StunMessage.MAGIC_COOKIE[0]);
                tempMSB = (short) ((tempMSB & 0x000000FF) << 8);
                short tempLSB = (short)(Value[3] ^ StunMessage.MAGIC_COOKIE[1]);
                tempLSB = (short)(tempLSB & 0x000000FF);
                int port = (tempMSB | tempLSB) & 0x0000FFFF;
                address.setPort(port);
            }
            
            // Retrieve reflexive address.
            String mappedReflexiveAddress = this.getXorMappedAddress(Value, 
                    this.header.getTransactionID());            
            address.setAddress(mappedReflexiveAddress);
        }
        // Non-translated address.
        else if(type == StunMessage.XOR_MAPPED_ADDRESS && this.getStunAttributes().containsKey(String.valueOf(MAPPED_ADDRESS))){
            
            byte[] Value = this.getStunAttributes().get(String.valueOf(MAPPED_ADDRESS)).getValue();
            if(Value.length < IPV4_ADDRESS_LENGTH || 
               (Value[1] != IPv4_ADDRESS && Value.length < IPV6_ADDRESS_LENGTH)){
                return false;
            }
            
            {   // Set the PORT number
                // MAPPED_ADDRESS carries the port and address unmodified, so no XOR is applied
                // here.
                short tempMSB = (short) ((short)(Value[2] & 0xFF) << 8);
                short tempLSB = (short)(Value[3] & 0xFF);
                int port = (tempMSB | tempLSB) & 0xFFFF;
                address.setPort(port);
            }
            // Retrieve reflexive address.
            String mappedReflexiveAddress = this.getMappedReflexiveAddress(Value);
            address.setAddress(mappedReflexiveAddress);
        }
        // Translate hostname.
        else if(type == StunMessage.XOR_MAPPED_ADDRESS && this.getStunAttributes().containsKey(String.valueOf(HOST_NAME_ADDRESS))){
            
            byte[] Value = this.getStunAttributes().get(String.valueOf(HOST_NAME_ADDRESS)).getValue();
            
            {   // Set the PORT number
                // Hostname values store the port in plain form and the name from byte 4 onward.
                short tempMSB = (short) ((short)(Value[2] & 0xFF) << 8);
                short tempLSB = (short)(Value[3] & 0xFF);
                int port = (tempMSB | tempLSB) & 0xFFFF;
                address.setPort(port);
            }
                // Retrieve reflexive address.
            String hostNameAddress = this.getHostNameAddress(Value);              
            address.setAddress(hostNameAddress);            
        }
        // Peer hostname
        else if(type == StunMessage.PEER_ADDRESS && this.getStunAttributes().containsKey(String.valueOf(PEER_HOST_NAME_ADDRESS))){
            
            byte[] Value = this.getStunAttributes().get(String.valueOf(PEER_HOST_NAME_ADDRESS)).getValue();
            
            {   // Set the PORT number
                short tempMSB = (short) ((short)(Value[2] & 0xFF) << 8);
                short tempLSB = (short)(Value[3] & 0xFF);
                int port = (tempMSB | tempLSB) & 0xFFFF;
                address.setPort(port);
            }
                // Retrieve reflexive address.
            String hostNameAddress = this.getHostNameAddress(Value);              
            address.setAddress(hostNameAddress);            
        }
        // Relayed hostname
        else if(type == StunMessage.RELAYED_ADDRESS && this.getStunAttributes().containsKey(String.valueOf(RELAYED_HOST_NAME_ADDRESS))){
            
            byte[] Value = this.getStunAttributes().get(String.valueOf(RELAYED_HOST_NAME_ADDRESS)).getValue();
            
            {   // Set the PORT number
                short tempMSB = (short) ((short)(Value[2] & 0xFF) << 8);
                short tempLSB = (short)(Value[3] & 0xFF);
                int port = (tempMSB | tempLSB) & 0xFFFF;
                address.setPort(port);
            }
                // Retrieve reflexive address.
            String hostNameAddress = this.getHostNameAddress(Value);              
            address.setAddress(hostNameAddress);            
        }
        else{
            return false;
        }
        return true;
    }

    /**
     * Sets the source address and server address of a request.
     * @param sourceAddress
     * @param serverAddress
     * @param sendEncapsulated
     */
    protected void setAdditionalInformation(Address sourceAddress, Address serverAddress, boolean sendEncapsulated) {

        this.sourceAddress = sourceAddress;
        this.serverAddress = serverAddress;
        this.sendEncapsulated = sendEncapsulated;        
    }

    /**
     * @return Source address
     */
    protected Address getSourceAddress() {
        
        return this.sourceAddress;
    }

    /**
     * @return Server address
     */
    protected Address getServerAddress() {

        return this.serverAddress;
    }
    
    /**
     * @return Whether the request was encapsulated for relaying
     */
    protected boolean getSendEncapsulated(){
        return this.sendEncapsulated;
    }

    /**
     * Checks whether the datagram is a STUN message.
     * 
     * @param stunMessage
     * @return True if the datagram is a STUN message.
     */
    protected static boolean isStunMessage(DataMessage stunMessage) {        
                
        byte [] msg = stunMessage.getData();        
        
        // Datagrams shorter than the 20-byte header are rejected before bytes 2 to 7 are read.
        if(stunMessage.getLength() < 20){ return false;}

        short length = msg[2];
        // Check that message length field is valid
        length = (short) (length << 8);
        length = (short) (length | ((short) msg[3] & 0x00FF));
        
        // The length field must count exactly the bytes after the header. A field of 0x8000 or
        // more reads as negative and fails this check.
        if(stunMessage.getLength() != length + HEADER_LENGTH) {return false;}
        // MESSAGE_LENGTH should be multiple of 4
        if(stunMessage.getLength() % 4 != 0){return false;}        
        // The first two bits must be 0
        if((msg[0] & 0xC0) != 0){return false;}
        // The last two bits of MESSAGE_LENGTH should also be 0
        if((msg[3] & 0x03) != 0){return false;}

        // Check Magic Cookie
        if(msg[4] == StunMessage.MAGIC_COOKIE[0] && 
           msg[5] == StunMessage.MAGIC_COOKIE[1] &&
           msg[6] == StunMessage.MAGIC_COOKIE[2] &&
           msg[7] == StunMessage.MAGIC_COOKIE[3] ){
            
            return true; 
        }
        return false;
    }
    
    /**
     * Creates a random transaction id.
     * @return The transaction id.
     */
    protected static byte[] createTransactionID(){
        
        // The 12 bytes also serve as the XOR key for IPv6 addresses added to this message.
        return BytesUtil.randomBytes(TRANSACTION_ID_LENGTH);
    }
    
    /**
     * Parses an address from the datagram.
     * @param stunMessageResponse
     * @return The address and port the datagram came from.
     */
    protected static Address parseAddress(DataMessage stunMessageResponse){

        // The first 11 characters of the description are skipped. The last colon separates host
        // from port, so an IPv6 host keeps its own colons. A port that is not numeric throws
        // NumberFormatException.
        return new Address(stunMessageResponse.getDescription().substring(11,
                                 stunMessageResponse.getDescription().lastIndexOf(':')), 
                           Integer.valueOf(stunMessageResponse.getDescription().
                                                substring(stunMessageResponse.getDescription().
                                                    lastIndexOf(':') + 1)).intValue());
    }
    
    /**
     * Gets the length of the message inc. attributes.
     * @return The length of the message inc. attributes.
     */
    private short getMessageLength() {
        
        short length = 0;
        Enumeration<String> keys = this.attributes.keys();
        while(keys.hasMoreElements()) {
            
            StunAttribute currentAttribute = this.attributes.get(keys.nextElement());
            // The sum is kept in a short, matching the 16-bit length field in the header.
            length = (short) (length + currentAttribute.getAttributeLength());
        }
        this.header.setLength(length);
        return length;
        
    }
    
    /**
     * Adds the attributes of the STUN message to a byte array.
     * @param stunMessage The STUN message to be added.
     * @param start Where to store the attribute
     * @return A byte array containing the attributes following start.
     */
    private byte[] addAttributesToStunMessage(byte[] stunMessage, int start){

        Enumeration<String> keys = this.attributes.keys();
        while(keys.hasMoreElements()) {
            
            StunAttribute currentAttribute = this.attributes.get(keys.nextElement());
            System.arraycopy(currentAttribute.getAttribute(), 0, stunMessage, start, currentAttribute.getAttributeLength());
            start += currentAttribute.getAttributeLength();
        } 
        return stunMessage;
    }

    /**
     * Adds a hostName address to a STUN message.
     * @param attribute The type of STUN attribute to be added.
     * @param address The address of the hostname to be added.
     */
    private void addHostNameAddress(short attribute, Address address){        
        
        String raddress = address.getAddress();
        byte[] stunValue =  new byte[ATTRIBUTE_NON_VALUE_LENGTH + raddress.length()];
        stunValue[0] = 0x00;
        stunValue[1] = 0x00;
        stunValue[2] = (byte)((address.getPort() >> 8) & 0xFF);
        stunValue[3] = (byte)((address.getPort()) & 0xFF );
        // The name is copied from byte 4 onward, one byte per character of the string.
        System.arraycopy(raddress.getBytes(), 0, stunValue, 4, stunValue.length - 4);
        // Hostname of an XOR mapped address
        if(attribute == XOR_MAPPED_ADDRESS){
            this.addAttribute(HOST_NAME_ADDRESS, stunValue);
        }
        // Peer address
        else if(attribute == PEER_ADDRESS){
            this.addAttribute(PEER_HOST_NAME_ADDRESS, stunValue);        
        }
        // Relayed address
        else if(attribute == RELAYED_ADDRESS){
            this.addAttribute(RELAYED_HOST_NAME_ADDRESS, stunValue);        
        }
    }
    
    /**
     * Adds an IPv4 address to a STUN message.
     * @param attribute The type of STUN attribute to be added.
     * @param address The address associated with the attribute.
     * @param mapped True if the address is to be mapped.
     */
    private void addIPv4Address(short attribute, Address address, boolean mapped){
        
        int start = 0;
        int tempInt;
        String temp;
        String raddress = address.getAddress();
        byte[] stunValue = new byte[IPV4_ADDRESS_LENGTH];
        stunValue[0] = 0x00;
        stunValue[1] = IPv4_ADDRESS;            
        stunValue[2] = (byte)((address.getPort() >> 8) & 0xFF);
        stunValue[3] = (byte)((address.getPort()) & 0xFF );
        for(int i = 4; i < 7; i++){                     
            temp = raddress.substring(start, raddress.indexOf('.', start));
            tempInt = Short.parseShort(temp);
            stunValue[i] = (byte)((tempInt) & 0xFF);
            start = raddress.indexOf('.', start) +1 ;
        }
        tempInt = Short.parseShort(raddress.substring(start));
        stunValue[7] =(byte) ((tempInt) & 0xFF);
        // Set address type to MAPPED if XOR_MAPPED
        if(mapped){
            this.addAttribute(StunMessage.MAPPED_ADDRESS, stunValue);       
        }
        // XOR the port
        stunValue[2] = (byte) (stunValue[2] ^ StunMessage.MAGIC_COOKIE[0]);
        stunValue[3] = (byte) (stunValue[3] ^ StunMessage.MAGIC_COOKIE[1]);
        // And XOR the address.
        for(int i = 0; i < StunMessage.MAGIC_COOKIE.length; i++){
            
            stunValue[i+4] = (byte) (stunValue[i+4] ^ StunMessage.MAGIC_COOKIE[i]);            
        }        
        this.addAttribute(attribute, stunValue);
    }    
    
    /**
     * Adds an IPv6 address to a STUN message.
     * @param attribute The type of STUN attribute to be added.
     * @param address The address associated with the attribute.
     * @param mapped True if the address is to be mapped.
     */
    private void addIPv6Address(short attribute, Address address, boolean mapped){

        int start = 0;
        int tempInt;
        String temp;
        short tempShort;
        String raddress = address.getAddress();
        byte[] stunValue = new byte[IPV6_ADDRESS_LENGTH];
        stunValue[0] = 0x00;
        stunValue[1] = 0x02;            
        stunValue[2] = (byte)((address.getPort() >> 8) & 0xFF);
        stunValue[3] = (byte)((address.getPort()) & 0xFF );
        if(raddress.indexOf('.') != -1){
            raddress = dissolveIPv6DecimalPart(raddress);
        }
        if(raddress.indexOf("::") != -1){
            raddress = dissolveIPv6TwoColonPart(raddress);
        }
        start = 0;
        // By now the text must hold exactly eight colon-separated hex groups. The loop reads the
        // first seven and the tail after the last colon becomes the eighth; fewer colons make
        // indexOf return -1 and substring throw.
        for(int i = 4; i < 18; i += 2){                     
            temp = raddress.substring(start, raddress.indexOf(':', start));
            tempInt = Integer.parseInt(temp, 16);
            tempInt = tempInt &= 0x0000FFFF; 
            tempShort = (short)tempInt;
            stunValue[i] =(byte)((tempShort >> 8) & 0xFF);
            stunValue[i+1] = (byte)((tempShort) & 0xFF);
            start = raddress.indexOf(':', start) +1 ;
        }
        tempShort = (short) (Integer.parseInt(raddress.substring(start), 16) & 0xFFFF);
        stunValue[18] =(byte)((tempShort >> 8) & 0xFF);
        stunValue[19] =(byte)((tempShort) & 0xFF);
        // Set address type to MAPPED if XOR_MAPPED
        if(mapped){
            this.addAttribute(StunMessage.MAPPED_ADDRESS, stunValue);       
        }
        // XOR the port
        stunValue[2] = (byte) (stunValue[2] ^ StunMessage.MAGIC_COOKIE[0]);
        stunValue[3] = (byte) (stunValue[3] ^ StunMessage.MAGIC_COOKIE[1]);
        // And XOR the address.
        for(int i = 0; i < StunMessage.MAGIC_COOKIE.length; i++){
            
            stunValue[i+4] = (byte) (stunValue[i+4] ^ StunMessage.MAGIC_COOKIE[i]);            
        }
        for(int i = 0; i < 12; i++){
            
            // The last 12 address bytes are XORed with this message's own transaction ID, so the
            // ID given to the constructor must be the one the datagram is sent with, or the
            // receiver decodes a different address.
            stunValue[i+8] = (byte)(stunValue[i+8] ^ this.getStunHeader().getTransactionID()[i]);
        }        
        this.addAttribute(attribute, stunValue);
    }
    
    /**
     * Translates a decimal notation at the end of an IPv6 address.
     * 
     * @param raddress The IPv6 address string.
     * @return The translated IPv6 address string.
     */
    private String dissolveIPv6DecimalPart(String raddress){
        
        int start = 0;
        String temp;
        String newAddress;
        temp = raddress.substring((raddress.lastIndexOf(':') + 1), raddress.length());
        newAddress = raddress.substring(0, (raddress.lastIndexOf(':') + 1));
        for(int i = 0; i < 3; i++){                     
            if(i == 1){
                if(Integer.parseInt(temp.substring(start, temp.indexOf('.', start))) < 16){
                    newAddress += "0";
                }
            }
            newAddress += Integer.toHexString(Integer.parseInt(temp.substring(start, temp.indexOf('.', start))));
            if(i == 1){ newAddress += ":";}
            start = temp.indexOf('.', start) +1 ;
        }
        if(Integer.parseInt(temp.substring(start)) < 16){
            newAddress += "0";
        }
        newAddress += Integer.toHexString(Integer.parseInt(temp.substring(start)));
        return newAddress;
    }
    
    /**
     * Translates double colons in the middle of an IPv6 address.
     * @param raddress The IPv6 address to be translated.
     * @return The translated IPv6 address.
     */
    private String dissolveIPv6TwoColonPart(String raddress){

        int stringIndex = raddress.indexOf("::");
        String newRaddress  = "";
        int nroOfColons = 0;
        // Calculate the number of colons in the address
        for(int i = 0; i < raddress.length(); i++){
            if(raddress.charAt(i) == ':'){ nroOfColons++;}
        }
        // A full address has 7 colons. If "::" is at either end, stripping it leaves n-1 groups
        // for n colons, so 9-n zero groups are added. In the middle, one colon is kept and 8-n are
        // added: "2001:db8::1" has 3 colons and gets five "0:".
        if(raddress.length() != 2){
            // Special case 1
            if(stringIndex == 0){                    
                newRaddress = raddress.substring(2);
                for(int i = 0; i < (9 - nroOfColons); i++){
                    newRaddress = ("0:" + newRaddress);
                }
            }
            // Special case 2
            else if(stringIndex == (raddress.length()-2)){
                newRaddress = raddress.substring(0, stringIndex);
                for(int i = 0; i < (9 - nroOfColons); i++){
                    newRaddress += (":0");
                }
            }
            // Normal case
            else{
                String temp = raddress.substring(stringIndex + 2);
                newRaddress = raddress.substring(0, stringIndex+1);
                for(int i = 0; i < (8 - nroOfColons); i++){
                    newRaddress += "0:";
                }
                newRaddress += temp;
            } 
        }
        else{ 
            newRaddress = "0:0:0:0:0:0:0:0";
        }
        return newRaddress; 
    }
    
    /**
     * Parses an XorMapped Address.
     * @param attribute The STUN message attribute to be parsed.
     * @param transactionId Transaction ID used for the STUN message.
     * @return The parsed XOR Mapped address string.
     */
    private String getXorMappedAddress(byte[] attribute, byte[] transactionId){

        String mappedReflexiveAddress = "";
        // IPV4
        if(attribute[1] == 0x01){
            // IPv4 decoding reverses the cookie XOR byte by byte, so e1.12.a6.43 gives back
            // 192.0.2.1.
            mappedReflexiveAddress =  ((attribute[4] ^ StunMessage.MAGIC_COOKIE[0]) & 0xFF) + "." +
                                      ((attribute[5] ^ StunMessage.MAGIC_COOKIE[1]) & 0xFF) + "." + 
                                      ((attribute[6] ^ StunMessage.MAGIC_COOKIE[2]) & 0xFF) + "." +
                                      ((attribute[7] ^ StunMessage.MAGIC_COOKIE[3]) & 0xFF);          
        }
        // IPV6
        else{
            // The first 4 bytes are XORed with the Magic Cookie
            for(int i = 4; i < 8; i++){
                //Body of a single 4 hex word in the IPv6 address.
                if(i % 2 == 0){
                    if((attribute[i] ^ StunMessage.MAGIC_COOKIE[i-4]) != 0x00){
                        
                        mappedReflexiveAddress += Integer.toHexString((attribute[i] ^ StunMessage.MAGIC_COOKIE[i-4]) & 0xFF);
                    }
                }
                // Last byte of the 4 hex word.
                else{
                    // IPv6 ZERO::
                    if(((attribute[i] ^ StunMessage.MAGIC_COOKIE[i-4]) == 0x00) && 
                       ((attribute[i-1] ^ StunMessage.MAGIC_COOKIE[i-5]) == 0x00)){
                        mappedReflexiveAddress += "0:";
                    }
                    else{                                                                                    
                        if(((attribute[i] ^ StunMessage.MAGIC_COOKIE[i-4]) & 0xFF) < 0x10) {
                            //The single hex word contains leading zeros.
                            mappedReflexiveAddress += "0";                        
                        }
                        mappedReflexiveAddress += Integer.toHexString((attribute[i] ^ StunMessage.MAGIC_COOKIE[i-4]) & 0xFF) + ":";
                    }
                    
                }
            }
            // The last 12 bytes are XORed with the transactionID
            for(int i = 8; i < (8 + TRANSACTION_ID_LENGTH); i++){
                
                //Body
                if(i % 2 == 0){
                    if((attribute[i] ^ transactionId[i-8]) != 0x00){
                        
                        mappedReflexiveAddress += Integer.toHexString((attribute[i] ^ transactionId[i-8]) & 0xFF);                                     
                    }
                }
                //Last
                else{
                    // IPv6 ZERO::
                    if(((attribute[i] ^ transactionId[i-8]) == 0x00) && 
                       ((attribute[i-1] ^ transactionId[i-1-8]) == 0x00)){
                        // Only the final group omits the trailing colon.
                        mappedReflexiveAddress += ((i == (8 + TRANSACTION_ID_LENGTH) - 1)? "0" : "0:");                        
                    }
                    else{
                        if(((attribute[i] ^ transactionId[i-8]) & 0xFF) < 0x10) {                        
                            //The single byte contains leading zeros.                            
                            mappedReflexiveAddress += "0";
                        }
                        mappedReflexiveAddress += ((i == ((8 + TRANSACTION_ID_LENGTH) - 1))? Integer.toHexString((attribute[i] 
                                                          ^ transactionId[i-8]) & 0xFF) :
                                                Integer.toHexString((attribute[i] 
                                        		                   ^ transactionId[i-8]) & 0xFF) + ":");
                    }
                }
            }  
        }        
        return mappedReflexiveAddress;        
    }
    
    /**
     * Parses a mapped address.
     * @param attribute The STUN message attribute to be parsed.
     * @return The parsed mapped address string.
     */
    private String getMappedReflexiveAddress(byte[] attribute){

        String mappedReflexiveAddress = "";
        // IPV4
        if(attribute[1] == 0x01){
            mappedReflexiveAddress =  ((attribute[4]) & 0xFF) + "." +
                                      ((attribute[5]) & 0xFF) + "." + 
                                      ((attribute[6]) & 0xFF) + "." +
                                      ((attribute[7]) & 0xFF);                    
        }
        // IPv6
        else{
            
            // This uses the same group formatting as the XOR form, applied to the bytes as stored.
            for(int i = 4; i < (IPV6_ADDRESS_LENGTH); i++){
                
               //Body
                if(i % 2 == 0){
                    if((attribute[i]) != 0x00){
                        
                        mappedReflexiveAddress += Integer.toHexString((attribute[i]) & 0xFF);
                    }
                }
                //Last
                else{
                    // IPv6 ZERO::
                    if(((attribute[i]) == 0x00) && ((attribute[i-1]) == 0x00)){
                        mappedReflexiveAddress += ((i == (IPV6_ADDRESS_LENGTH - 1))? "0" : "0:");                        
                    }
                    else{
                        if(((attribute[i]) & 0xFF) < 0x10) {
                            //The single byte contains leading zeros.
                            mappedReflexiveAddress += "0";
                        }
                        mappedReflexiveAddress += ((i == IPV6_ADDRESS_LENGTH - 1)? Integer.toHexString((attribute[i]) & 0xFF) :
                                                Integer.toHexString((attribute[i]) & 0xFF) + ":");
                    }
                }
            }
        }
        return mappedReflexiveAddress;
    }
    
    /**
     * Parses a hostName address.
     * @param attribute The STUN message attribute to be parsed.
     * @return The parsed hostname string.
     */
    private String getHostNameAddress(byte[] attribute){

        String hostNameAddress = "";
        for(int i = 4; i < attribute.length; i++){
            
            // Each byte becomes one char directly; no charset decoding is applied.
            hostNameAddress += (char)attribute[i]; 
        }        
        return hostNameAddress;
    }
}
