package com.ericsson.jiam.sip.header;

/**
 * This class represents the Cseq header field.
 */
public class CSeqHeader extends Header
{
	/** The Cseq number*/
	private int number;

	/** The Cseq method*/
	private String method;
	
	/**
	 * Creates an empty CSeq header
	 */
	public CSeqHeader() {}
	
	/**
	 * Creates a CSeq header with the given Cseq number & method
	 * @param number the CSeq number
	 * @param method the CSeq method
	 */
	public CSeqHeader(int number, String method)
	{
		this.number = number;
		this.method = method;
	}
	
	/**
     * Returns true if obj points to an instance of a CSeqHeader with identical values
     * @param obj the object to compare with
     * @return true if obj is a CSeqHeader with identical values, false if not
     */
	public boolean equals(Object obj)
    {
    	// Two headers with a null method are never equal, not even to themselves, since both
    	// methods must be non-null. A CSeqHeader does not override hashCode, so equal instances
    	// may still hash differently.
    	if(obj instanceof CSeqHeader && 
    			method != null && ((CSeqHeader)obj).method != null && ((CSeqHeader)obj).method.equals(method) &&
    			number == ((CSeqHeader)obj).number)
    	{
    		return true;
    	}
    	else
    		return false;
    }

    /**
     * Returns the header name, i.e. "CSeq"
     * @return the CSeq header name
     */
	public String getName()
	{
		return "CSeq";
	}
	
	/**
     * Prints the value of the CSeqHeader to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		// Prints the number, a single space and the method, e.g. number 1 and method "INVITE" give
		// "1 INVITE". A null method prints as "null".
		sb.append(number);
		sb.append(" ");
		sb.append(method);
	}
	
	/**
	 * Returns the Cseq number
	 * @return the Cseq number
	 */
	public int getNumber()
	{
		return number;
	}
	
	/**
	 * Sets the Cseq number
	 * @param number the Cseq number
	 */
	public void setNumber(int number)
	{
		this.number = number;
	}

	/**
	 * Returns the Cseq method
	 * @return the Cseq method
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * Sets the Cseq method
	 * @param method the Cseq method
	 */
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Clones the CSeqHeader
	 * @return the new cloned CSeqHeader object
	 */
	public Object clone()
	{
		// The copy is built from the number and the method only, so any parameters held by this
		// header are not carried over.
		return new CSeqHeader(number, method);
	}
}
