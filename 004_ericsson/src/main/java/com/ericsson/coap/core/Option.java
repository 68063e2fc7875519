package com.ericsson.coap.core;

import com.ericsson.coap.CoapOption;
import com.ericsson.coap.ContentFormatOption;
import com.ericsson.coap.ContentType;
import com.ericsson.coap.ObserveOption;
import com.ericsson.coap.OptionName;
import com.ericsson.coap.ProxyUriOption;
import com.ericsson.coap.UriHostOption;
import com.ericsson.coap.UriPathOption;
import com.ericsson.coap.UriPortOption;
import com.ericsson.coap.UriQueryOption;
import com.ericsson.p2psip.util.BitUtils;

import java.nio.charset.StandardCharsets;

/**
 * One option of a message: its number and raw value. Integer values take 4 bytes, most
 * significant first, as the codec's integer options do.
 */
public class Option {
	private final int number;
	private final byte[] value;

	public Option(byte[] value, int number) {
		this.value = value;
		this.number = number;
	}

	public Option(int value, int number) {
		this(BitUtils.toBytes(value), number);
	}

	public Option(String value, int number) {
		this(value.getBytes(StandardCharsets.UTF_8), number);
	}

	public int getOptionNumber() {
		return number;
	}

	public int getIntValue() {
		int result = 0;
		for (byte b : value)
			result = (result << 8) | (b & 0xff);
		return result;
	}

	public String getStringValue() {
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * The codec option for this number; numbers the codec has no class for cannot be sent.
	 */
	CoapOption toCoapOption() {
		switch (number) {
			case OptionName.CONTENT_TYPE: return new ContentFormatOption(value);
			case OptionName.PROXY_URI: return new ProxyUriOption(value);
			case OptionName.URI_HOST: return new UriHostOption(value);
			case OptionName.URI_PORT: return new UriPortOption(value);
			case OptionName.URI_PATH: return new UriPathOption(value);
			case OptionName.OBSERVE: return new ObserveOption(value);
			case OptionName.URI_QUERY: return new UriQueryOption(value);
			default: throw new IllegalArgumentException("Option " + number + " (" + OptionName.optionName((byte) number) + ") is not supported");
		}
	}

	public String toString() {
		switch (number) {
			case OptionName.PROXY_URI:
			case OptionName.URI_HOST:
			case OptionName.URI_PATH:
			case OptionName.URI_QUERY:
				return OptionName.optionName((byte) number) + ": " + getStringValue();
			case OptionName.CONTENT_TYPE:
				return OptionName.optionName((byte) number) + ": " + getIntValue() + " (" + ContentType.typeName(getIntValue()) + ")";
			default:
				return OptionName.optionName((byte) number) + ": " + getIntValue();
		}
	}
}
