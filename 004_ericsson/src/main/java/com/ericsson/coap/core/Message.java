package com.ericsson.coap.core;

import com.ericsson.coap.CoapMessage;
import com.ericsson.coap.CoapOption;
import com.ericsson.coap.MessageType;
import com.ericsson.coap.RequestMethod;
import com.ericsson.coap.ResponseCode;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of requests and responses: type, code, message ID, options, payload and the
 * address of the peer. Converted to and from the codec's CoapMessage for the wire.
 */
public abstract class Message {
	private byte type = MessageType.CONFIRMABLE;
	private int code;
	private int messageId;
	private final List<Option> options = new ArrayList<Option>();
	private byte[] payload;
	private SocketAddress peer;
	private long timestamp;

	protected Message(int code) {
		this.code = code;
	}

	/**
	 * Builds a request (method codes 1-31) or a response (code 0 for an empty message, 64 and up)
	 * from a decoded message.
	 */
	public static Message fromCoapMessage(CoapMessage cm) {
		int code = cm.getCode() & 0xff;
		Message msg = code == 0 || CoapMessage.isResponseCode(cm.getCode()) ? new Response(code) : Request.create(code);
		msg.type = cm.getType();
		msg.messageId = cm.getMessageId() & 0xffff;
		msg.payload = cm.getPayload();
		// In wire order: sorted by number, repeated options in the order they came.
		for (Object o : cm.collectOptions()) {
			CoapOption option = (CoapOption) o;
			msg.options.add(new Option(option.getValue(), option.getNumber()));
		}
		return msg;
	}

	public CoapMessage toCoapMessage() {
		CoapMessage cm = new CoapMessage(type, (byte) code, (short) messageId);
		for (Option option : options)
			cm.addOption(option.toCoapOption());
		if (payload != null)
			cm.setPayload(payload);
		return cm;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getCode() {
		return code;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public SocketAddress getPeer() {
		return peer;
	}

	public void setPeer(SocketAddress peer) {
		this.peer = peer;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * A null payload means the message carries none.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setPayload(String payload) {
		setPayload(payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getPayloadString() {
		return payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the options with the same number; null sets nothing.
	 */
	public void setOption(Option option) {
		if (option == null)
			return;
		removeOptions(option.getOptionNumber());
		options.add(option);
	}

	public void removeOptions(int number) {
		for (int i = options.size() - 1; i >= 0; i--)
			if (options.get(i).getOptionNumber() == number)
				options.remove(i);
	}

	public Option getFirstOption(int number) {
		for (Option option : options)
			if (option.getOptionNumber() == number)
				return option;
		return null;
	}

	/**
	 * The code as text: a method name, or class.detail and name for a response, e.g. "2.05 Content".
	 */
	public String getCodeString() {
		if (code == 0)
			return "Empty";
		if (!CoapMessage.isResponseCode((byte) code))
			return RequestMethod.methodName(code);
		return (code >> 5) + "." + String.format("%02d", code & 31) + " " + ResponseCode.codeName(code);
	}

	public void prettyPrint() {
		System.out.println("==[ CoAP " + (this instanceof Request ? "Request" : "Response") + " ]======================");
		if (peer != null)
			System.out.println("Address: " + (peer instanceof InetSocketAddress ? ((InetSocketAddress) peer).getAddress().getHostAddress() + ":" + ((InetSocketAddress) peer).getPort() : peer));
		System.out.println("MID    : " + messageId);
		System.out.println("Type   : " + MessageType.typeName(type));
		System.out.println("Code   : " + getCodeString());
		for (Option option : options)
			System.out.println("Option : " + option);
		System.out.println("Payload: " + getPayloadString());
		System.out.println("================================================");
	}
}
