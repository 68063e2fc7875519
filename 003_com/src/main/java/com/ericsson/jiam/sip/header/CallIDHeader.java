package com.ericsson.jiam.sip.header;

/**
 * This class represents the Call-ID header field
 */
public class CallIDHeader extends Header
{
	/** The Call-ID*/
	private String callId;
	
	/**
     * Creates an empty CallID header
     */
	public CallIDHeader() {}

	/**
	 * Creates a CallID header with the given callid
	 * @param callid the Call-ID
	 */
	public CallIDHeader(String callid)
	{
		this.callId = callid;
	}
	
	/**
     * Returns true if obj points to an instance of a CallIDHeader with identical values
     * @param obj the object to compare with
     * @return true if obj is a CallIDHeader with identical values, false if not
     */
	public boolean equals(Object obj)
    {
    	// A null callId on either side always gives false, including when an instance is compared
    	// with itself.
    	if(obj instanceof CallIDHeader && 
    			callId != null && ((CallIDHeader)obj).callId != null && callId.equals(((CallIDHeader)obj).callId))
    	{
    		return true;
    	}
    	else
    		return false;
    }
	
	/**
     * Returns the header name, i.e. "Call-ID"
     * @return the CallID header name
     */
	public String getName()
	{
		return "Call-ID";
	}

	/**
     * Prints the value of the CallIDHeader to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		// A header with no callId set prints the text "null".
		sb.append(callId);		
	}

	/**
     * Returns the value of the Call-Id header
     * @return the callId value
     */
	public String getCallId()
	{
		return callId;
	}

	/**
	 * Sets the value of the Call-Id header
	 * @param callid the Call-Id value
	 */
	public void setCallId(String callid)
	{
		this.callId = callid;
	}
	
	/**
     * Clones the CallIDHeader
     * @return the new cloned CallIDHeader object
     */
	public Object clone()
	{
		// Only the callId is copied. Parameters set on this header are not carried over to the
		// copy.
		return new CallIDHeader(callId);
	}
}
