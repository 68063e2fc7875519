/*
 * Represents one CoAP message as a header (type, code, message ID), a table of options grouped by
 * name and an optional payload, and converts it to and from bytes. The byte-array constructor
 * reads the 4-byte header. It then hands the reader to CoapOption.parse once per counted option,
 * passing each resolved number on so the next delta can be applied, and takes the remaining bytes
 * as payload. encode goes the other way: collectOptions flattens and sorts the options, deltas are
 * written back into each option object, and getLength sizes the output buffer up front.
 */
package com.ericsson.coap;

import com.ericsson.p2psip.bits.MathUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.ByteReader;
import com.ericsson.p2psip.message.EncodedSequence;
import com.ericsson.p2psip.util.BitUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CoapMessage {
	private static final byte VERSION = 1;
	private static final int HEADER_LENGTH = 4;
	
	private byte type;
	private byte optionCount;
    private byte code;
    private short messageId;
    /**
     * Maps each option's getName string to a Vector of the options with that name, in the order
     * they were added, so repeated options such as several Uri-Path segments stay together and
     * keep their relative order.
     */
    private Hashtable options;
    private byte[] payload;
    private Log log;

    public CoapMessage(byte type, byte code, short messageId) {
    	this.type = type;
    	this.optionCount = 0;
    	this.code = code;
    	this.messageId = messageId;
    	this.options = new Hashtable();
    	this.payload = null;
        log = Log.create("CoapMessage");
    }
    
    /**
	  * Constructor
	  *     
	  * @param b - The byte array which holds the bytes to be parsed. 
	  */
	public CoapMessage(byte[] b) {
		log = Log.create("CoapMessage");
		
		options = new Hashtable();
			
		int totalLength = b.length; 
		ByteReader reader = new ByteReader(b, 0);
		byte b0 = reader.readByte();
		
		// The option count is the 4-bit field at offset 0 and the type is the 2-bit field at
		// offset 4 of the first byte, the same positions encode packs them into.
		optionCount = BitUtils.getBitFieldByte(b0, 0, 4);
		type = BitUtils.getBitFieldByte(b0, 4, 2);
		code = reader.readByte();
		messageId = reader.readShort();
		
	    byte previousOptionName = 0;
	    
	    log.dev("CoapMessage.<init>( ): oc = "+ optionCount);
	    
	    // With exactly four bytes no options are read and payload stays null.
	    if(totalLength > 4) {
	    	for(int i = 0; i < optionCount; i++) {    
	    		CoapOption option = CoapOption.parse(reader, previousOptionName);
	    		addOption(option);
	    			
	    	    // Each delta is relative to the option before it, so the resolved number becomes
	    	    // the base for the next one; e.g. deltas 1, 4, 4 give numbers 1, 5, 9.
	    	    previousOptionName = option.getNumber();
	    	}
	    	
	    	// Whatever follows the last option is payload; a negative count means the options
	    	// claimed more bytes than the array holds.
	    	int payloadLength = totalLength - reader.getPosition();
	    	if(payloadLength < 0) {
	    		throw new RuntimeException("CoapMessage.<init>( ): options exceed message length");
	    	}
	    	payload = reader.readBytes(payloadLength);
	    }
	}

    /**
     * Looks up by the option's name string as returned by getName, not by its number;
     * Hashtable.get yields null when no option of that name was added.
     */
    public Vector getOptions(String optionName) {
    	return (Vector)options.get(optionName);
    }
    
    public void addOption(CoapOption option) {
    	if ( option == null ) {
            throw new NullPointerException(
                    "CoapMessage.addOption( ): argument 'option' is NULL!");            
        }
		
		// Options are appended under their name, so adding two Uri-Path options keeps both in
		// order; optionCount is not changed here and is only recomputed by encode.
		Vector addedOptions = (Vector) options.get(option.getName());
		if (addedOptions == null) {
			addedOptions = new Vector();
		}
		
		addedOptions.addElement(option);
		options.put(option.getName(), addedOptions);
    }
    
    /**
     * Stores a copy, so later changes to the caller's array do not affect the message; a null
     * argument throws at payload.length.
     */
    public void setPayload(byte[] payload) {
    	this.payload = new byte[payload.length];
    	System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }
    
	/**
     * Gets the byte size of the message i.e. the number of bytes it occupies 
     * after encoding
     * @return bytes size
     */
	public int getLength() {
		// Sizes encode's buffer as header plus each option's getTotalLength plus payload; e.g. two
		// 3-byte options and a 10-byte payload give 4 + 4 + 4 + 10 = 22.
		int totalLength = HEADER_LENGTH;
		
		for (Enumeration os = options.elements(); os.hasMoreElements();) {
			Vector vOpts = (Vector) os.nextElement();
			
			for(int i = 0; i < vOpts.size(); i++) {
				CoapOption option = (CoapOption) vOpts.elementAt(i);
				totalLength += option.getTotalLength();
			}
		}
		
		if (payload != null) {
			totalLength += payload.length;
		}
		
        return totalLength;
    }
    /**
     * Flattens every name group into one array and returns what MathUtils.sortObjects gives back;
     * encode computes each delta as the difference from the previous number, so it depends on this
     * order being ascending by the options' compareTo.
     */
    public Object[] collectOptions(){
	  	Vector opts = new Vector();
	       	
	  	// Collect options to be sorted.
	  	for (Enumeration os = options.elements(); os.hasMoreElements();) {
	  		Vector vOpts = (Vector) os.nextElement();
	  		for (int i=0; i < vOpts.size(); i++){
	  			opts.addElement((CoapOption)vOpts.elementAt(i));
	  		}
	  	}
	  	
	  	Object[] sortObj = new Object[opts.size()];
	  	for (int i = 0; i < opts.size();i++){
	  		sortObj[i] = opts.elementAt(i);
	  	}
	  	
	  	return MathUtils.sortObjects(sortObj);
    }
    /**
     * Encodes the header, the options sorted by number with their deltas, and the payload.
     * 
     * @return the encoded message
     */
    public EncodedSequence encode() {
	    Object[] sortObj = collectOptions();
	    // The count is recomputed from the options actually held, then packed into the 4-bit field
	    // next to the type and the fixed version.
	    optionCount = (byte) sortObj.length;
	    // First 32 bits (4 octets) are mandatory for every CoAP message.
	    EncodedSequence sequence = new EncodedSequence(getLength());
	    byte b0 = 0;
	    b0 = BitUtils.setBitFieldByte(b0, 0, 4, optionCount);
	    b0 = BitUtils.setBitFieldByte(b0, 4, 2, type);
	    b0 = BitUtils.setBitFieldByte(b0, 6, 2, VERSION);
	    sequence.writeByte(b0);
	    sequence.writeByte(code);
	    sequence.writeShort(messageId);
	
	    byte previousOptName = 0;
	    
	    for(int i = 0; i < sortObj.length; i++) {
	    	CoapOption option = (CoapOption) sortObj[i]; 
	    	
	    	byte optName = option.getNumber();
	    	
	    	log.dev("CoapMessage.encode( ): Option number: "+ optName);
	    	
	    	// previousOptName starts at 0, so the first option's delta is its own number and later
	    	// ones get the difference; e.g. numbers 1, 5, 9 encode deltas 1, 4, 4. This overwrites
	    	// the delta stored on the shared option objects, including any set by parsing.
	    	if(previousOptName == 0) {
	    		option.setDelta(optName);
	    	}
	    	else {
	    		byte delta = (byte) (optName - previousOptName);
	    		option.setDelta(delta);
	    	}
	
	    	// setDelta must come first because the option's encode reads the delta into its header
	    	// byte.
	    	EncodedSequence optionSequence = option.encode();
	    	      
	    	sequence.writeBytes(optionSequence.getData());
	    		
	    	previousOptName = optName;
	    }
	
	    // Now, add the payload.
	    if(payload != null) {
	    	sequence.writeBytes(payload); 
	    }
	    
	    return sequence;
    }
    /*
     * Codes from 0x40 up (as unsigned values) are response codes.
     */
    public static boolean isResponseCode(byte code) {
    	// Masking with 0xff reads the byte unsigned, so 0x45 (69) and (byte)0xA0, which is -96
    	// signed, both count as responses, while method codes 1 to 4 do not.
    	if((code & 0xff) >= 0x40)
    		return true;
    	
    	return false;
    }
    public boolean isResponse() {
    	return isResponseCode(code);
    }

    public String toString() {
		String s = "";
		
		s += ("Version: " + VERSION + "\n");
		s += ("Type: " + type + " (" + MessageType.typeName(type) + ")\n");
		s += ("Option count: " + optionCount + "\n");
		
		// Response codes are shown unsigned because codeName matches int values up to 165, which a
		// signed byte cannot hold.
		if(isResponseCode(code))
			s += ("Response code: " + (code & 0xff) + " (" + ResponseCode.codeName(code & 0xff) + ")\n");
		else
			s += ("Method code: " + code + " (" + RequestMethod.methodName(code) + ")\n");
		
		s += ("Message ID: " + messageId + "\n");
		
		if(optionCount >= 0) {
		   for (Enumeration e = options.elements(); e.hasMoreElements();) {
			   Vector vOpts = (Vector) e.nextElement();
				
			   for(int i = 0; i < vOpts.size(); i++) {
				   CoapOption option = (CoapOption) vOpts.elementAt(i);
				   s+= option.toString(); 
			   }
		   }
		}
		
		if(payload != null) {
			s += "Payload: ";
		    for(int i = 0; i < payload.length; i++) {
			    s+=(Integer.toHexString(payload[i] & 0xff)+ " ");
		    }
		}
		
		s+= "\n";
		
		return s;
	}

	public byte getType() {
		return type;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * @return the messageId
	 */
	public short getMessageId() {
		return messageId;
	}

	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		// Returns the stored array itself, not a copy; it is null when the first constructor was
		// used without setPayload, or when exactly four bytes were parsed.
		return payload;
	}
}
