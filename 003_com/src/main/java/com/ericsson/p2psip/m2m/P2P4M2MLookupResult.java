package com.ericsson.p2psip.m2m;

import java.io.Serializable;

/**
  * Holds the results of a lookup operation in the P2P overlay.
  * A result may be the data found for the key,
  * or a lookup failure.
  * This container class is used in the asynchronous result call-back
  * to the application.
  *
  */
public class P2P4M2MLookupResult implements Serializable{

	/**
	 * Auto-generated Serial ID
	 */
	private static final long serialVersionUID = 8468345669873885936L;

	/**
     * Indicates that the lookup operation was a success.
     */
    public static final int SUCCESS = 0;
	
    /**
     * Indicates that the lookup operation was a failure.
     */
	public static final int FAILURE = 1;

	/**
	 * Status is expected to be SUCCESS (0) or FAILURE (1); statusToStr renders any other value as
	 * "unknown".
	 */
	private byte[] data;
	private int status;
	private String lookupID;
	
	/**
	  * Creates a new container to hold lookup information.
	  * @param status The result status of the lookup operation.
	  * @param data The data found by the lookup operation.
	  * @param lookupID The ID of the lookup operation.
	  */
	public P2P4M2MLookupResult (int status, byte[] data, String lookupID){
		// The data array is stored as given and may be null; toString checks for null before
		// printing its length.
		this.data = data;
		this.status = status;
		this.lookupID = lookupID;
	}

	/**
	  * Returns the data attached to the result.
	  * @return The data.
	  */
	public byte[] getData (){
		return( this.data );
	}

	/**
	  * Sets the data attached to the result object.
	  * @param data The data.
	  */
	public void setData (byte[] data){
		this.data = data;
	}

	/**
	  * Returns the status of the P2P operation.
	  * @return SUCCESS or FAILURE.
	  */
	public int getStatus(){
		return( this.status );
	}

	/**
	  * Sets the status of this P2P operation.
	  * @param status The status of the operation.
	  */
	public void setStatus( int status ){
		this.status = status;
	}

	/**
	  * Returns the ID of this lookup operation.
	  * @return The lookup operation's ID.
	  */
	public String getLookupID (){
		return( this.lookupID );
	}

	/**
	  * Returns a text representation of the given status value.
	  * @param status Status value.
	  */
	public static String statusToStr (int status){
		String result = "";

		// The cases use the literal values of SUCCESS and FAILURE, so if those constants change,
		// these cases must change with them.
		switch (status){
			case 0:
				result = "success";
				break;
			case 1:
				result = "failure";
				break;
			default:
				result = "unknown";
		}
		return( result );
	}

	/**
	  * Returns a text representation of this record.
	  * @return A text representation.
	  */
	@Override
	public String toString (){
		String result = P2P4M2MLookupResult.statusToStr( this.status );

		if ( this.data != null )
			result = result + ", bytes: " + this.data.length;

		result = result + ", lookup-ID: " + this.lookupID;
		return( result );
		}
}
