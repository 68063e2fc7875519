/*
 * A task that stores an absolute execution time and cancels through the same route MyTimer uses to
 * schedule it.
 */
package com.ericsson.p2psip.timer;

public abstract class MyTimerTask extends ScheduledTask 
{

	private long executionTime;

	public abstract void run();

	
	public void setDelay(long delay)
	{
		// Absolute time on MyTimer's clock, for example 5000 plus a delay of 200 gives 5200.
		this.executionTime = MyTimer.getTime() + delay;
		setScheduledTime(delay);
	}

	public long getExecutionTime()
	{
		return executionTime;
	}

	@Override
	public boolean cancel() 
	{
		if (MyTimer.isUseTimerService())
		{
			return TimerService.getInstance().removeEvent(this);
		}
		else
		{
			return super.cancel();
		}
	}

}
