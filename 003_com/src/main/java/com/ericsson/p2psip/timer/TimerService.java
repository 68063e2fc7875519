/*
 * Lazily creates one process-wide service, simulated or real-time, chosen by simulationMode at the
 * first getInstance call. Changing the flag later does not replace an existing instance.
 */
package com.ericsson.p2psip.timer;

public abstract class TimerService 
{

		public static TimerService instance = null;
		public static boolean simulationMode = false;
		
		public static TimerService getInstance( )
		{
			if (instance == null)
			{
				if (simulationMode)
				{
					instance = new SimuTimerService();
				}
				else
				{
					instance = new RTTimerService();
				}
			}
			return instance;
		}
		
		public static void setSimulationMode(boolean value)
		{
			simulationMode = value;
		}
		
		public abstract long getCurrentTime();
		
		public abstract void addEvent(MyTimerTask tt);
		
		public abstract boolean removeEvent(MyTimerTask tt);
		

	
}
