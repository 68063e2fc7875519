package com.ericsson.p2psip.m2m;

import java.io.Serializable;

/**
 * This is the lookup outcome handed to the callback. The status is SUCCESS (0) or FAILURE (1).
 */
public class P2P4M2MLookupResult implements Serializable{

	/**
	 * Success flag
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * Failure flag
	 */
	public static final int FAILURE = 1;
	
	private static final long serialVersionUID = 8468345669873885936L;

	private byte[] data;
	
	private int status;
	
	private String lookupID;
	
	/**
	 * Constructor
	 * @param d is stored as given, not copied
	 */
	public P2P4M2MLookupResult(int s, byte[] d, String id) {				
		data = d;
		status = s;
		lookupID = id;
	}
	/**
	 * Returns the data parsed
	 * @return
	 */
	public byte[] getData() {
		return data;
	}
	/**
	 * Sets the data of the lookup result
	 * @param data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	/**
	 * Returns the status of the lookup 
	 * @return
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * Sets the status of the lookup, can be one of SUCCESS or FAILURE
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	public String getLookupID() {
		return lookupID;
	}
	/**
	 * Any value other than SUCCESS or FAILURE prints as "unknown", so an unexpected status set
	 * through setStatus still prints.
	 */
	public static String statusToStr(int status)
    {
        String str;
        switch (status) {
	        case SUCCESS:      str = "success"; break;
	        case FAILURE:      str = "failure"; break;
        default:	       str = "unknown"; break;
        }
        return str;
    }
	
	
	@Override
	public String toString() 
	{
		String str;
		str = statusToStr(status);
		
		// The data may be null. In that case the byte count is left out.
		if(data!=null){
			str += ", bytes: " + data.length;
		}
		str += ", lookup-ID: " + lookupID;
		return str;
	}
}
