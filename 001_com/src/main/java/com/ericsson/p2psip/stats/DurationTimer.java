package com.ericsson.p2psip.stats;

import com.ericsson.p2psip.timer.TimerFacade;

/**
 * Utility class to handle duration marking within an action. Can hold 8
 * durations.
 */
public class DurationTimer
{
  static final public int SLOT_0 = 0;
  static final public int SLOT_1 = 1;
  static final public int SLOT_2 = 2;
  static final public int SLOT_3 = 3;
  static final public int SLOT_4 = 4;
  static final public int SLOT_5 = 5;
  static final public int SLOT_6 = 6;
  static final public int SLOT_7 = 7;
  
  /**
   * Eight slots. -1 means no duration has been recorded yet.
   */
  private int[] durations = new int[SLOT_7 + 1];
   
   
  private long lastTick = 0;
  private long markTime = -1;
  
  public DurationTimer()
  {
    for (int i=0; i<SLOT_7 + 1; i++)
    {
      durations[i] = -1;
    }
  }
    
  /**
   * Starts a duration (sets the time the action was run)
   */ 
  public void tick()
  {
    this.lastTick = TimerFacade.currentTime();
  }
  
  /**
   * Marks the current time
   */
  public void mark()
  {
    this.markTime = TimerFacade.currentTime();
  }
  
  /**
   * Saves the duration between the same action and the previous action in the
   * specified slot
   */
  public void recordDuration(int slot)
  {
    long current = TimerFacade.currentTime();
    
    // Slot 5 measures from the last mark() and does not move lastTick. If mark() was never called,
    // the result is measured from -1.
    if (slot == SLOT_5)
    {
      // Use last mark
      durations[slot] = (int) (current - markTime);
    }
    else
    {
      // Time since the last tick or recording, narrowed to int. lastTick then restarts, so
      // recordings chain one after another.
      durations[slot] = (int) (current - lastTick);
      lastTick = current;
    }
  }
  
  /**
   * Returns the duration in the specified slot
   */
  public int getDuration(int slot)
  {
    return durations[slot];
  }
}
