/*
 * Represents one event in a DHT node's lifecycle: an int type code, an optional attached value,
 * and an optional response code in which -1 means none. The codes are the public constants NONE
 * through USING_NEW_TURN_SERVER. eventToString maps each code to a readable label, and toString
 * appends the response code only when it is zero or more. isJoinRelated,
 * isSuccessfulJoinRelatedEvent and isLeaveRelated sort the type into groups, and the second group
 * is a subset of the first.
 */
package com.ericsson.p2psip.util;

public class DHTEvent {
	/**
	 * -1 lies outside the 0 to 32 range of the other codes and is the initial type set by the
	 * no-argument constructor.
	 */
	public static final int NONE = -1;
	public static final int JOIN_COMPLETE = 0;
	public static final int LEAVE_COMPLETE = 1;
	public static final int JOIN_TIMEOUT = 2;
	public static final int JOIN_FAILED_DUE_TO_ERROR_RESPONSE = 3;
	public static final int QUERY_FAILED_DUE_TO_SEND_ERROR = 4;
	public static final int QUERY_TIMEOUT = 5;
	public static final int LOOKUP_READY = 6;
	public static final int LOOKUP_TIMEOUT = 7;
	public static final int LOOKUP_SEND_ERROR = 8;
	public static final int LOOKUP_FAILED_DUE_TO_ERROR_RESPONSE = 9;
	public static final int LOOKUP_SENT = 10;
	public static final int LOOKUP_FAILED_LOCALLY_NOT_FOUND = 11;
	public static final int LOOKUP_FAILED_EMPTY_RESPONSE = 12;
	public static final int LEAVE_SEND_ERROR = 13;
	public static final int LEAVE_PENDING = 14;
	public static final int JOIN_PENDING = 15;
	public static final int TERMINATED = 16;
	public static final int ERROR = 17;
	public static final int JOIN_FAILED_JOIN_SEND_ERROR = 18;
	public static final int QUERY_FAILED_ERROR_RESPONSE = 19;
	public static final int PUBLISH_COMPLETE = 20;
	public static final int LOOKUP_FAILED_NOT_FOUND = 21;
	public static final int BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR = 22;
	public static final int BOOTSTRAP_TIMEOUT = 23;
	public static final int JOIN_COMPLETE_LOCAL_PEER_IS_BP = 24;
	public static final int ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE = 25;
	public static final int ATTACH_TO_AP_FAILED_EXCEPTION = 26;
	public static final int ATTACH_TO_AP_FAILED_TIMEOUT = 27;
	public static final int JOIN_FAILED_ATTACH_SEND_ERROR = 28;
	public static final int JOIN_FAILED_ICE_ERROR = 29;
	public static final int JOIN_FAILED_SERV_DISC_ERROR = 30;
	public static final int LOCAL_PEER_IS_TURN_SERVER = 31;
	public static final int USING_NEW_TURN_SERVER = 32;
	
	/**
	 * Any int is accepted, including values that match no constant, and setType can change it
	 * after construction.
	 */
	private int type;
	/**
	 * Every constructor leaves this null; only setValue fills it, and its runtime type is not
	 * checked.
	 */
	private Object value;
	/**
	 * There is no setter, so this is fixed at construction; -1 marks its absence, and toString
	 * treats any negative value the same way.
	 */
	private int respCode;

	public DHTEvent() {
		this.type = NONE;
		this.value = null;
		this.respCode = -1;
	}

	public DHTEvent(int eventType) {
		this.type = eventType;
		this.value = null;
		this.respCode = -1;
	}
	
	/**
	 * The only constructor that records a response code; passing a negative code gives the same
	 * result as the one-argument form.
	 */
	public DHTEvent(int eventType, int respCode) {
		this.type = eventType;
		this.value = null;
		this.respCode = respCode;	
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return this.value;
	}
	
	public int getCode() {
		return this.respCode;
	}
	
	/**
	 * Matching is done on the numeric value, so a new constant needs its own case here or it
	 * prints as "Unknown event"; the default branch means an empty string is never returned.
	 */
	public static String eventToString(int eventType) {
		String eventName = "";
		
		switch (eventType) {
		case NONE:
			eventName = "None";
			break;
		case JOIN_COMPLETE:
			eventName = "Join complete";
			break;
		case LEAVE_COMPLETE:
			eventName = "Leave complete";
			break;
		case JOIN_TIMEOUT:
			eventName = "Join timeout";
			break;
		case JOIN_FAILED_DUE_TO_ERROR_RESPONSE:
			eventName = "Join failed due to error response";
			break;
		case QUERY_FAILED_DUE_TO_SEND_ERROR:
			eventName = "Query failed due to send error";
			break;
		case QUERY_TIMEOUT:
			eventName = "Query request timed out";
			break;
		case LOOKUP_READY:
			eventName = "Lookup result received";
			break;
		case LOOKUP_TIMEOUT:
			eventName = "Lookup request timed out";
			break;
		case LOOKUP_SEND_ERROR:
			eventName = "Sending of a Lookup request failed.";
			break;
		case LOOKUP_FAILED_DUE_TO_ERROR_RESPONSE:
			eventName = "Lookup request failed due to an error response";
			break;
		case LOOKUP_SENT:
			eventName = "A Lookup request was sent";
			break;
		case LOOKUP_FAILED_LOCALLY_NOT_FOUND:
			eventName = "Lookup failed: local node responsible for the id, but id was not found";
			break;
		case LOOKUP_FAILED_EMPTY_RESPONSE:
			eventName = "Lookup failed: an empty response was received";
			break;
		case LEAVE_SEND_ERROR:
			eventName = "Sending of Leave requests failed";
			break;
		case LEAVE_PENDING:
			eventName = "Leave pending";
			break;
		case JOIN_PENDING:
			eventName = "Join pending";
			break;
		case TERMINATED:
			eventName = "Terminated";
			break;
		case ERROR:
			eventName = "Error";
			break;
		case JOIN_FAILED_JOIN_SEND_ERROR:
			eventName = "Join failed due to Join request send error";
			break;
		case QUERY_FAILED_ERROR_RESPONSE:
			eventName = "Query failed due to error response";
			break;
		case PUBLISH_COMPLETE:
			eventName = "Publish (user registration) complete.";
			break;
		case LOOKUP_FAILED_NOT_FOUND:
			eventName = "Lookup failed due to 404 Not Found response";
			break;
		case BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR:
			eventName = "Boostrap failed due to send error";
			break;
		case BOOTSTRAP_TIMEOUT:
			eventName = "Bootstrap request timed out";
			break;
		case JOIN_COMPLETE_LOCAL_PEER_IS_BP:
			eventName = "Join complete, the local peer became the bootstrap peer.";
			break;
		case ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE:
			eventName = "Attach to AP failed due to an error response";
			break;
		case ATTACH_TO_AP_FAILED_EXCEPTION:
			eventName = "Attach to AP failed due to an Exception";
			break;
		case ATTACH_TO_AP_FAILED_TIMEOUT:
			eventName = "Attach to AP failed due to a timeout";
			break;
		case JOIN_FAILED_ATTACH_SEND_ERROR:
			eventName = "Join failed due to Attach send error";
			break;
		case JOIN_FAILED_ICE_ERROR:
			eventName = "Join failed due to an ICE error";
			break;
		case JOIN_FAILED_SERV_DISC_ERROR:
			eventName = "Join failed due to a service discovery error";
			break;
		case LOCAL_PEER_IS_TURN_SERVER:
			eventName = "Local peer will register as a TURN server";
			break;
		case USING_NEW_TURN_SERVER:
			eventName = "The local peer started using a new TURN server";
			break;
		default:
			eventName = "Unknown event";
			break;
		}
		
		return eventName;
	}

	/** 
	 * 
	 * @return	true if this is a successful Join-related event, 
	 * 			which can be taken as a sign that the peer is a member of the DHT; 
	 * 			false otherwise
	 */
	public boolean isSuccessfulJoinRelatedEvent()
	{
		// JOIN_PENDING counts as success, so a peer that is still joining is reported like a
		// member; failures, NONE and both TURN codes return false.
		if (this.type == JOIN_COMPLETE || 
			this.type == JOIN_PENDING ||
			this.type == JOIN_COMPLETE_LOCAL_PEER_IS_BP)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * 
	 * @return	true if this is a Join-related event; false otherwise.
	 */
	public boolean isJoinRelated()
	{
		// The QUERY_*, BOOTSTRAP_* and ATTACH_TO_AP_* failures and LOCAL_PEER_IS_TURN_SERVER are
		// included, but USING_NEW_TURN_SERVER, every LOOKUP_* code and PUBLISH_COMPLETE are not;
		// every type accepted by isSuccessfulJoinRelatedEvent is also accepted here.
		if ((type == JOIN_COMPLETE) ||
			(type == JOIN_TIMEOUT) ||
			(type == JOIN_FAILED_DUE_TO_ERROR_RESPONSE) ||
			(type == QUERY_FAILED_DUE_TO_SEND_ERROR) ||
			(type == QUERY_TIMEOUT) ||
			(type == JOIN_PENDING) ||
			(type == JOIN_FAILED_JOIN_SEND_ERROR) ||
			(type == QUERY_FAILED_ERROR_RESPONSE) ||
			(type == BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR) ||
			(type == BOOTSTRAP_TIMEOUT) ||
			(type == JOIN_COMPLETE_LOCAL_PEER_IS_BP) ||
			(type == ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE) ||
			(type == ATTACH_TO_AP_FAILED_TIMEOUT) ||
			(type == ATTACH_TO_AP_FAILED_EXCEPTION) ||
			(type == JOIN_FAILED_ATTACH_SEND_ERROR) ||
			(type == JOIN_FAILED_ICE_ERROR) ||
			(type == JOIN_FAILED_SERV_DISC_ERROR) ||
			(type == LOCAL_PEER_IS_TURN_SERVER))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * 
	 * @return	true if this is a Leave-related event; false otherwise.
	 */
	public boolean isLeaveRelated()
	{
		// TERMINATED is grouped with the Leave events; no type is both Join-related and
		// Leave-related.
		if ((type == LEAVE_COMPLETE) ||
			(type == LEAVE_SEND_ERROR) ||
			(type == LEAVE_PENDING) ||
			(type == TERMINATED))
		{
			return true;
		}

		return false;
	}
	
	@Override
	public String toString() {
		// Example: new DHTEvent(LOOKUP_FAILED_DUE_TO_ERROR_RESPONSE, 404) yields "Lookup request
		// failed due to an error response, response code: 404". With code 0 the suffix still
		// appears, and with -1 it does not.
		String str = eventToString(this.type);		 
		if (this.respCode >= 0)
			str = str + ", response code: " + this.respCode;
		
		return str;		
	}
}
