/*
 * Pairs an integer send result code with a transaction ID, where only code 1 counts as success.
 */
package com.ericsson.p2psip.util;

public class SendResult
{
	private int result;
	private long transactionID;

	public SendResult( int result, long transactionID )
	{
		this.result = result;
		this.transactionID = transactionID;
	}

	public int getResult()
	{
		return result;
	}

	public boolean isSuccessful()
	{
		if( result == 1 )
			return true;
		else
			return false;
	}

	public long getTransactionID()
	{
		return transactionID;
	}
}
