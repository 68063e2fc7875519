package com.ericsson.p2psip.presence;

/**
 * Records start times and the time elapsed since them.
 * Each elapsed value is the difference between the given current time
 * and the matching start time; the total values are measured from
 * the start time.
 *
 */
public class Timers {
	private long startTime = 0;
	private int elapsed = 0;
	
	private long connectTime = 0; /* time when connect was made */
	private int connectElapsed = 0; /* time elapsed in connect */
	
	private long sendTime = 0;
	private int sendElapsed = 0;
	
	private long recvTime = 0;
	private int recvElapsed = 0;
	
	private long endTime = 0;
	private int endElapsed = 0;
	
	private int totalElapsed = 0;
	private int totalSinceStart = 0;
	
	public Timers ( ) { }
	
	public void setStartTime ( long timer )
	{
		startTime = timer;
	}
	
	public void updateElapsed ( long currentTime )
	{
		// The long difference is cast to int, so spans above Integer.MAX_VALUE wrap. In
		// milliseconds that is about 24.8 days.
		elapsed = (int)( currentTime-startTime );
	}
	
	public int getElapsed ( )
	{
		return this.elapsed;
	}

	public void setConnectTime ( long timer )
	{
		connectTime = timer;
	}

	public void updateConnectElapsed ( long currentTime )
	{
		connectElapsed = (int)( currentTime-connectTime );
	}
	
	public int getConnectElapsed ( )
	{
		return this.connectElapsed;
	}

	public void setSendTime ( long timer )
	{
		sendTime = timer;
	}

	public void updateSendElapsed ( long currentTime )
	{
		sendElapsed = (int)( currentTime-sendTime );
	}
	
	public int getSendElapsed ( )
	{
		return this.sendElapsed;
	}

	public void setRecvTime ( long timer )
	{
		recvTime = timer;
	}

	public void updateRecvElapsed ( long currentTime )
	{
		recvElapsed = (int)( currentTime-recvTime );
	}
	
	public int getRecvElapsed ( )
	{
		return this.recvElapsed;
	}

	public void setEndTime ( long timer )
	{
		endTime = timer;
	}

	public void updateEndElapsed ( long currentTime )
	{
		endElapsed = (int)( currentTime-endTime );
	}
	
	public int getEndElapsed ( )
	{
		return this.endElapsed;
	}
	
	public int getTotalElapsed ( )
	{
		return totalElapsed;
	}
	
	public void updateTotalElapsed ( long currentTime )
	{
		// This computes the same value as updateElapsed and updateTotalSinceStart but stores it in
		// its own field.
		totalElapsed = (int)( currentTime-startTime );
	}
	
	public int getTotalSinceStart ( )
	{
		return totalSinceStart;
	}
	
	public void updateTotalSinceStart ( long currentTime )
	{
		totalSinceStart = (int)( currentTime-startTime );
	}
}
