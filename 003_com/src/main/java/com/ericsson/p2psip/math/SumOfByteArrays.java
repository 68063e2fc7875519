package com.ericsson.p2psip.math;

/**
 * This class is used to return the sum of two <code>PeerID</code>s or <code>ByteArray</code>s.
 * The parameter 'timesMaxValueExceeded' indicates, how often the maximum <code>ByteArray</code>
 * value would have been exceeded.
 */
public class SumOfByteArrays {

	/**
	 * The 'timesMaxValueExceeded' indicates, how often the maximum <code>ByteArray</code>
	 * value would have been exceeded.
	 */
	private int timesMaxValueExceeded;

	/** The real sum of two <code>ByteArray</code>s, for example two PeerIDs */
	private ByteArray sum;

	/**
	 * The constructor simply assigns the parameters to the member variables...
	 * 
	 * @param sum The real sum of both <code>ByteArray</code>s
	 * @param maxValExceeded How often the max. number was exceeded.
	 */
	public SumOfByteArrays( ByteArray sum, int maxValExceeded ) {
		this.sum = sum;
		this.timesMaxValueExceeded = maxValExceeded;
	}


	/**
	 * @return The real sum of the two <code>ByteArray</code>s used in the 'addToPeerID( )' method.
	 */
	public ByteArray getSum( ) {
		return this.sum;
	}


	/**
	 * @return How often the max. value would have been exceeded?
	 */
	public int getTimesMaxValueExceeded( ) {
		return this.timesMaxValueExceeded;
	}
}
