package com.ericsson.coap.core;

import com.ericsson.coap.ContentType;
import com.ericsson.coap.MessageType;
import com.ericsson.coap.OptionName;

/**
 * A CoAP response; code 0 makes an empty message (acknowledgement or reset).
 */
public class Response extends Message {
	private Request request;

	public Response(int code) {
		super(code);
	}

	void setRequest(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * True for the acknowledgement that only tells the client a separate response will follow.
	 */
	public boolean isEmptyAck() {
		return getType() == MessageType.ACK && getCode() == 0;
	}

	/**
	 * Milliseconds from sending the request to receiving this response, or -1 if unknown.
	 */
	public long getRoundTripTime() {
		if (request == null || getTimestamp() == 0)
			return -1;
		return getTimestamp() - request.getTimestamp();
	}

	/**
	 * Whether the payload has this content type; a response without a Content-Type option is
	 * text/plain.
	 */
	public boolean hasFormat(int contentType) {
		Option format = getFirstOption(OptionName.CONTENT_TYPE);
		return format == null ? contentType == ContentType.TEXT_PLAIN : format.getIntValue() == contentType;
	}
}
