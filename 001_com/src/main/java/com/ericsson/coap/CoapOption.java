/*
 * Base for a single CoAP option: it holds the raw value bytes plus the delta and length that form
 * its wire header, and orders options by number. parse reads one option from a ByteReader,
 * resolves its number from the delta and the previous number, and picks the subclass. encode
 * writes the header byte, an extra length byte when needed, then the value. The delta starts at -1
 * and must be set, by parse or by CoapMessage.encode, before encode is called.
 */
package com.ericsson.coap;

import com.ericsson.p2psip.bits.Ordered;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.ByteReader;
import com.ericsson.p2psip.message.EncodedSequence;
import com.ericsson.p2psip.util.BitUtils;

public abstract class CoapOption implements Ordered {
	private byte delta = -1;
	private int length;
	private byte[] value;
	private Log log;
	
	/**
	 * Copies the value so the option does not share the caller's array; the length is fixed from
	 * it here.
	 */
	protected CoapOption(byte[] value) {
		length = value.length;
		this.value = new byte[length];
		
		log = Log.create("CoapOption");
		
		System.arraycopy(value, 0, this.value, 0, value.length);
	}
	
	/**
	 * Parse option.
	 * 
	 * @param reader
	 * @param previousOption Number of the previous option.
	 * @return the parsed option
	 */
	public static CoapOption parse(ByteReader reader, byte previousOption) {
		Log log = Log.create("CoapOption");
		
		byte b0 = reader.readByte();
		// The 4-bit field at offset 4 holds the delta and the one at offset 0 the length; e.g.
		// previous option 5 and delta 4 resolve to 9, Uri-Path.
		byte delta = BitUtils.getBitFieldByte(b0, 4, 4);
		byte optName = (byte)(delta + previousOption);  
		
		int length = BitUtils.getBitFieldByte(b0, 0, 4) & 0x0F;
		
		log.dev("CoapOption.parseOption( ): delta: "+ delta +", option number: "+ optName +", length: "+ length);
		
		// A length field of 15 means one more byte follows and is added unsigned, so values of 15
		// to 270 bytes are possible; e.g. 15 then 5 gives 20.
		if(length == 0x0F) {
			length += reader.readByte() & 0xff;
		}
		
		byte[] value = reader.readBytes(length);
		
		CoapOption option = null;
		
		// Only seven option numbers are mapped; any other, including Max-Age, Etag and Token,
		// throws.
		switch(optName) {
			case OptionName.URI_PATH: {
				option = new UriPathOption(value);
				break;
			}
			
			case OptionName.PROXY_URI: {
				option = new ProxyUriOption(value);
				break;
			}
			
			case OptionName.URI_HOST: {
				option = new UriHostOption(value);
				break;
			}
			
			case OptionName.URI_PORT: {
				option = new UriPortOption(value);
				break;
			}
			
			case OptionName.URI_QUERY: {
				option = new UriQueryOption(value);
				break;
			}
			
			case OptionName.CONTENT_TYPE: {
				option = new ContentFormatOption(value);
				break;
			}
			
			case OptionName.OBSERVE: {
				option = new ObserveOption(value);
				break;
			}
			
			default: {
				throw new RuntimeException("CoapOption.parseOption( ): Unknown option name: "+ optName);
			}
		}
		
		option.setDelta(delta);
		return option;
	}
	
	public EncodedSequence encode() {
		int totalLength = getTotalLength();
		
		log.dev("CoapOption.encode( ): total length: "+ totalLength +", delta: "+ delta);
		
		EncodedSequence sequence = new EncodedSequence(totalLength);
		byte b0 = BitUtils.setBitFieldByte((byte)0, 4, 4, delta);
		
		// Mirrors parse: a 20-byte value writes length field 15 and an extra byte of 5, matching
		// the 22 bytes getTotalLength reports.
		if(this.length < 0x0F) {
			sequence.writeByte(BitUtils.setBitFieldByte(b0, 0, 4, (byte) length));
		}
		else {
			sequence.writeByte(BitUtils.setBitFieldByte(b0, 0, 4, (byte)0x0F));
			sequence.writeByte((byte) (length - 0x0F));
		}
		
		log.dev("CoapOption.encode( ): length of value: "+ value.length +", length of buffer: "+ sequence.getLength() +", position in buffer: "+ sequence.getPosition());
		sequence.writeBytes(value);
		
		return sequence;
	}

	/**
	 * Sets the delta to the previous option's number.
	 */
	public void setDelta(byte delta) {
		this.delta = delta;
	}

	/**
	 * Gets the total length in bytes that this option needs in the CoAP request.
	 * 
	 * @return Length occupied by this option.
	 */
	public int getTotalLength() {
		int length = 1; // 1 byte for delta and length
		length += this.length;
		
		// Values of 15 bytes or more need the extra length byte.
		if(this.length >= 0x0F) {
			length++;
		}
		
		return length;
	}
	
	public byte[] getValue() {
		return value;
	}
	
	public abstract byte getNumber();
	public abstract String getName();
	
	/*
	 * (non-Javadoc)
	 * @see com.ericsson.p2psip.bits.Ordered#compareTo(com.ericsson.p2psip.bits.Ordered)
	 */
	@Override
	public int compareTo(Ordered comp) {
		// Orders by getNumber only, so two options with the same number compare equal; comp must
		// be a CoapOption or the cast throws.
		int res = -1;
		CoapOption option = (CoapOption)comp;
		
		if (getNumber() > option.getNumber()) {
			res = 1;
		} else if (getNumber() == option.getNumber()){
			res = 0;
		}
		
		return res;
	}

	public String toString() {
		String s = "";
		
		s += "Delta: " + delta + "\n";
		s += "Length: " + length + "\n";
		
		return s;
	}
}
