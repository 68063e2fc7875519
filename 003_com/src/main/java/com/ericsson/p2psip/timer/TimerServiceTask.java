/*
 * Wraps a MyTimerTask as a bag-of-tasks Task, with a timestamp either taken from MyTimer's clock
 * or given explicitly.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.bagoftasks.Task;

public class TimerServiceTask extends Task 
{
	private MyTimerTask task;
	
	public TimerServiceTask(MyTimerTask mtt)
	{
		this.task = mtt;
		timeStamp = MyTimer.getTime();
	}
	
	public TimerServiceTask(MyTimerTask mtt, long timeStamp)
	{
		this.task = mtt;
		this.timeStamp = timeStamp;
	}

	public MyTimerTask getTask()
	{
		return task;
	}

	/**
	 * Two wrappers are equal only when they hold the same task object, whatever their timestamps.
	 */
	public boolean equals(Object other)
	{
		if (!(other instanceof TimerServiceTask))
		{
			return false;
		}
		else
		{
			TimerServiceTask tst = (TimerServiceTask) other;
			if (this.task == tst.task)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
}
