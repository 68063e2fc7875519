/*
 * Runs a discrete-event simulation in simulated time. Tasks are kept in a sorted map keyed by
 * timestamp, and a single worker thread repeatedly removes the earliest timestamp, sets its clock
 * to it and runs that step's tasks in arrival order. MyTimerTask computes its execution time from
 * getCurrentTime, so a timer scheduled during a step lands at the step's time plus its delay.
 * processTask sends each task either to a timer's run method or to a message receiver.
 * startEventDrivenSimulation starts the worker, which ends once it finds the map empty.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.io.CoapMessageTask;
import com.ericsson.p2psip.io.DecodedMsgTask;
import com.ericsson.p2psip.io.EncodedMsgTask;
import com.ericsson.p2psip.io.SimuStunMessageTask;
import com.ericsson.p2psip.io.SimuStunMsgTaskP2pp;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

public class SimuTimerService extends TimerService implements ITaskProcessor
{
	/**
	 * Caps how many waiting workers dispatchEvents wakes for a batch; with 1 it wakes none.
	 */
	private static final int THREAD_POOL_SIZE = 1;
	private static final int TICK = 100;
	/**
	 * Tasks grouped by timestamp. The TreeMap keeps keys ascending, so firstKey is the earliest
	 * step. Access is guarded by synchronizing on the map itself.
	 */
	private TreeMap<Long, Vector> events = new TreeMap<Long, Vector>();
	private TimerTask tickTimer;
	private BagOfTasks bag = null;
	private P2pSipLogger logger = P2pSipLogger.getInstance("SimuTimerServ");

	private long currentTime = 0;
	private int pendingThreads = 0;
	private long startTime = new Date( ).getTime( );
	private long tickCount = 0;
	private Hashtable threadPool = new Hashtable();
	private ServiceWorker onlyWorker;
    /**
     * Holds the batch for one time step, handed from dispatchEvents to processTasks; it is also
     * the monitor that workers wait on.
     */
    private Vector currentEvents = new Vector();
    
    private Object ptLock = new Object();
    
    /* Timestamp of the last task taken by the worker; reported as the current time
     * while no worker has been started.
     */    
    private long latestTimestamp = 0;

	class ServiceWorker extends Thread
	{
		/**
		 * Simulated time of the step being run; getCurrentTime reports it once the worker exists.
		 */
		private long time;
		
		public void run()
		{
			mainLoop();
		}
		
		public void setTime(long time)
		{
			this.time = time;
		}
		
		public long getTime()
		{
			return time;
		}
		
		/**
		 * Batch-driven loop. It waits for currentEvents, takes one task and runs it outside the
		 * lock. When no task is in progress and the batch is empty, it loads the next step through
		 * dispatchEvents while still holding the lock, so this same thread then finds the new
		 * batch.
		 */
		private void processTasks()
		{
	        while(true) 
	        {
	            Task tt = null;
	            synchronized( currentEvents ) 
	            {
	                if( currentEvents.isEmpty( ) )  
	                {
	                    try
	                    {
	                        while( currentEvents.isEmpty( ) )
	                        	currentEvents.wait( );
	                    }
	                    catch( InterruptedException e )
	                    {
	                        logger.logToConsole("SimuTimerService.ServiceWorker.processTasks( ): " +
	                                "An InterruptedException was caught: " + e.toString(), 1);
	                    } 
	                }          /* end if */        
	                
	                tt = (Task)currentEvents.firstElement( );
	                currentEvents.removeElementAt( 0 );
	                time = tt.getTimeStamp();
	                latestTimestamp = time;
	                ++pendingThreads;
	            
            	} /* end synchronized */
	        
	            /** While not holding the lock, actually execute the simulation task. */
	            processTask( tt );
	
	            // Progress is printed only for timestamps that are exact multiples of 10000, for
	            // example 20000 but not 20001.
	            if (time % 10000 == 0)
	            {
	                long rtUptime = (new Date()).getTime() - startTime;
	                logger.logToConsole("SimuTimerService" + ".mainLoop( ): "+
	                        "Events in queue: " + 
	                        events.size() + ", RT: " + rtUptime + ", ST: " + time, 3, "STT");
	                
	                System.out.println("TIME: " + time);
	            }
	
	            /** Dispatch the next events if this exhausted all the work. */
	            synchronized( currentEvents )
	            {
	            	--pendingThreads;
	
	                if( pendingThreads == 0 && currentEvents.isEmpty( ) )
	                	dispatchEvents( );        
	            }
	        } /* end while(true) */
		}
		
	    /**
	     * The map lock is held only while the earliest entry is removed, so tasks run without it
	     * and may call addEvent. A task added at the current step's timestamp creates a new entry,
	     * which is popped next.
	     */
	    private void mainLoop()
	    {
	        Vector v;
	        Long firstKey;
	        while(!events.isEmpty())
	        {
	        	
	            synchronized(events)
	            {
	                firstKey = events.firstKey();
	                v = events.remove(firstKey);
	            }
	            time = firstKey;
	            
	            if (time % 10000 == 0)
	            {
	                long rtUptime = (new Date()).getTime() - startTime;
	                logger.logToConsole("SimuTimerService" + ".mainLoop( ): "+
	                        "Events in queue: " + 
	                        events.size() + ", RT: " + rtUptime + ", ST: " + time, 3, "STT");
	                
	                System.out.println("TIME: " + time);
	            }
	            
	            for (int i = 0; i < v.size(); i++) 
	            {
	                Task tt = (Task) v.elementAt(i);
	                processTask(tt);
	                // Reports every 1000th task of a large step; at i = 1000 in a list of 2500 it
	                // prints 1500 remaining.
	                if ((i != 0) && ((i % 1000) == 0)) {
	                    System.out.println("Remaining tasks for " + firstKey + ": " +
	                                       (v.size() - i) + ", events in the queue: " + 
	                                       events.size());
	                } 
	            }       
	        }
	    }
	}

	public class TaskList
	{
		private Vector list = new Vector();
	}

	protected SimuTimerService() 
	{	
		
	}

	/**
	 * Keys the wrapper by the task's execution time, not by the current time that the one-argument
	 * constructor would use.
	 */
	public void addEvent(MyTimerTask mtt)
	{
	    addEvent(new TimerServiceTask(mtt, mtt.getExecutionTime()));
	}

    /**
     * Tasks sharing a timestamp go into one list in arrival order, which is the order mainLoop
     * runs them in.
     */
    public void addEvent(Task tt)
    { 
        synchronized (events) 
        {
            Long key = new Long(tt.getTimeStamp( ));
        
            Vector v = events.get(key);
        
            if( v == null ) 
            {
                v = new Vector( );
                v.addElement( tt );
                events.put( key, v );        
            }
            else
            {            
                v.addElement( tt );
            }   
        } 
    }

	/**
	 * Looks up the list by the task's execution time and removes the first wrapper that holds this
	 * exact object. It returns false when no list exists for that time. That includes a step the
	 * worker has already popped, so a task cannot cancel another task due in the same step.
	 */
	public boolean removeEvent(MyTimerTask tt)
	{
	    Long key = new Long(tt.getExecutionTime());
	    
	    synchronized(events)
	    {
	        Vector v = events.get(key);
	        
	        if (v != null)
	        {
	            for(int i = 0; i < v.size(); i++)
	            {
	                Task t = (Task)v.elementAt(i);

	                if (t instanceof TimerServiceTask)
	                {
	                    TimerServiceTask tst = (TimerServiceTask)t;
	                    
	                    if (tst.getTask() == tt)
	                    {
	                        // An emptied list stays in the map; getFirstNonEmptyEvent skips it,
	                        // but mainLoop still moves time to its key.
	                        v.remove(i);
	                        return true;
	                    }                    
	                }
	            }
	        }
	        else
	        {
	            return false;
	        }
	    }           
	    return false;
	}
	
	public synchronized void stopTickTimer()
	{
	    if (tickTimer != null)
	    {
	        tickTimer.cancel();
	    }
	}
	
	/**
	 * Removes and returns the earliest non-empty list, discarding empty ones, and returns null
	 * once the map is empty.
	 */
	private Vector getFirstNonEmptyEvent() 
	{
	    Vector v = new Vector(); 
	       
	    synchronized ( events )
	    {
	        while (true)
	        {    	        	
	            if(! v.isEmpty( ))
	            {
	                // The next event list is ready.
	                break;
	            }
	
	            if(events.isEmpty( ))
	            {
	                v = null;
	                break;
	            }
	
	            Long firstKey = events.firstKey();
	
	            if (firstKey == null)
	            {
	                v = null;
	                break;
	            }
	            else
	            {
	                // This may return null if the key doesn't exist.
	                v = events.remove(firstKey);
	                if (v == null)
	                {
	                    break;
	                }
	            }
	        }
	        return v;		
	    }	
	}
	
	/**
	 * The previous batch must be drained first; a leftover task throws RuntimeException. Only min
	 * - 1 workers are woken because the caller, already holding the lock in processTasks, takes
	 * one task itself. For example, a batch of 5 with a pool size of 1 gives min 1 and no notify.
	 */
	private void dispatchEvents()
	{
	    Vector v;	    
	    v = getFirstNonEmptyEvent();
	       
	    if (v == null) 
	    {
	        // There are no more events and thus no more timers.
	        return;
	    }

	    int min;

	    synchronized( currentEvents )
	    {	    
	        if( !currentEvents.isEmpty( ) )
	        {
	            String text = "SimuTimerService.dispatchEvents( ): dispatching events " +
	            "although there are still old events left to process!"; 
	
	            logger.logToConsole( text, 1, "STT");                
	            throw new RuntimeException( );
	        }
	                             
	        if( THREAD_POOL_SIZE < v.size( ) )
	            min = THREAD_POOL_SIZE;
	        else
	            min = v.size( );    
	
	        currentEvents.addAll( v );
	        for( int i = 0; i < min - 1; i++ )
	            currentEvents.notify( );
	    } // end synchronized
	}

	public void startEventDrivenSimulation() 
	{		
	    onlyWorker = new ServiceWorker();
	    onlyWorker.start();
	    threadPool = null;
	}

		

    /**
     * Before the worker exists this returns latestTimestamp, initially 0, so a timer scheduled
     * then with delay 500 is keyed at 500.
     */
    public long getCurrentTime() 
    {
        if (onlyWorker == null)
            return latestTimestamp;
        else
            return onlyWorker.getTime();
    }

    /* The TimerService of the build works with ScheduledTask; the tasks given to this service are MyTimerTasks. */
    public long currentTime()
    {
        return getCurrentTime();
    }

    /**
     * The cast makes any ScheduledTask that is not a MyTimerTask throw ClassCastException.
     */
    public void addEvent(ScheduledTask task)
    {
        addEvent((MyTimerTask) task);
    }

    public boolean removeEvent(ScheduledTask task)
    {
        return removeEvent((MyTimerTask) task);
    }
	
    /**
     * Runs one simulated event: a timer fires, or a message (P2PP, STUN or CoAP) is delivered to
     * its destination.
     */
    public void processTask( Task task) 
    {
        // Exceptions from a task are logged here so they do not end the worker's loop; Errors
        // still propagate.
        try
        {
            if (task instanceof TimerServiceTask)
            {
                ((TimerServiceTask) task).getTask().run();
            }
            else if (task instanceof DecodedMsgTask)
            {
                DecodedMsgTask dmt = (DecodedMsgTask) task;
                dmt.getDestIO().receive(dmt.getMessage());
            }
            else if (task instanceof EncodedMsgTask)
            {
                EncodedMsgTask emt = (EncodedMsgTask) task;
                emt.getDestIO().receive(emt.getMessage());
            }
            else if (task instanceof SimuStunMsgTaskP2pp)
            {
                SimuStunMsgTaskP2pp smt = (SimuStunMsgTaskP2pp) task;
                smt.getDestIO().receiveStun(smt.getMessage());
            }
            else if (task instanceof SimuStunMessageTask)
            {
                SimuStunMessageTask smt = (SimuStunMessageTask) task;
                smt.getDest().receiveSimuStunMessage(smt.getMessage(), smt.getSrc());
            }
            else if (task instanceof CoapMessageTask)
            {
                CoapMessageTask cmt = (CoapMessageTask) task;
                cmt.getDest().receiveCoapMessage(cmt.getMessage(), cmt.getSrc());
            }
            else
            {
                logger.error("SimuTimerService.processTask( ): Unknown task type: " + task);
            }
        }
        catch (Exception e)
        {
            logger.error("SimuTimerService.processTask( ): An exception was caught: " + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Lists pending timestamps in ascending order, each followed by ", ". Keys 100 and 250 give
	 * "100, 250, ", and an empty map gives "".
	 */
	public String toString() 
	{
		String result = "";
		
		Set<Long> keys = events.keySet();
		
		Iterator<Long> iter = keys.iterator();
		while(iter.hasNext())
		{
			Long curr = iter.next();
			result += (curr.longValue() + ", ");
		}
		return result;
	}

}
