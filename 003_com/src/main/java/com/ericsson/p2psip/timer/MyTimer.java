/*
 * Chooses, through a static flag, whether clock reads and scheduling go to the shared TimerService
 * or to the wall clock and a java.util.Timer.
 */
package com.ericsson.p2psip.timer;

import java.util.Date;
import java.util.Timer;

public class MyTimer 
{

	private static boolean useTimerService = false;


		public static void setUseTimerService(boolean value)
		{
			useTimerService = value;
		}


		public static boolean isUseTimerService()
		{
			return useTimerService;
		}

		public static long getTime()
		{
			if (useTimerService)
			{
				return TimerService.getInstance().currentTime();
			}
			else
			{
				return new Date().getTime();
			}
		}

		public void schedule(MyTimerTask tt, long delay)
		{
			if (useTimerService)
			{
				tt.setDelay(delay);
				TimerService.getInstance().addEvent(tt);
			}
			else
			{
				// Each call creates its own Timer, and so its own background thread.
				Timer t = new Timer();
				t.schedule(tt, delay);
			}
		}

}
