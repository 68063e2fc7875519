/*
 * Simulates timers faster than real time. Pending tasks are filed in a TreeMap by timestamp, and a
 * ServiceWorker drains the map in time order once start is called. addEvent wraps a ScheduledTask
 * in a TaskEvent stamped with its scheduled time, while enqueue accepts any Task. execute then
 * chooses the action by the task's concrete type. The map is guarded by its own monitor, and
 * dispatchQueue and activeCount are guarded by dispatchQueue.
 */
package com.ericsson.p2psip.timer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.simu.SimuStunMessage;

import com.ericsson.p2psip.tasks.BagOfTasks;
import com.ericsson.p2psip.tasks.Task;
import com.ericsson.p2psip.tasks.TaskConsumer;
import com.ericsson.p2psip.transport.CoapSendEvent;
import com.ericsson.p2psip.transport.ConnectEvent;
import com.ericsson.p2psip.transport.KeepAliveEvent;
import com.ericsson.p2psip.transport.ReceiveEvent;
import com.ericsson.p2psip.transport.SessionEvent;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Provides a faster than real-time simulation mode for timers.
 * 
 * 
 */
public class SimulatedTimerService extends TimerService implements TaskConsumer {
	private static final int MIN_BATCH_SIZE = 1;
	
	private static final int MAX_BATCH_SIZE = 100;
	
	/**
	 * Maps a Long timestamp to a Vector of the tasks due at that time. Because the map is sorted,
	 * firstKey is always the earliest pending time.
	 */
	TreeMap eventsByTime;
	
	private TimerTask timerTask;
	
	private BagOfTasks executor;
	
	P2pSipLogger log;
	
	private long baseTime;
	
	/**
	 * Number of workers currently running a task taken from dispatchQueue. It is changed only
	 * while holding dispatchQueue.
	 */
	int activeCount;
	
	/**
	 * Wall-clock start in milliseconds. ServiceWorker uses it to log the real time elapsed next to
	 * the simulated time.
	 */
	long startMillis;
	
	private long lastEventTime;
	
	private Hashtable lookup;
	
	private ServiceWorker worker;
	
	Vector dispatchQueue;
	
	private Object queueLock;
	
	long simulatedTime;
	
	protected SimulatedTimerService() {		
		eventsByTime = new TreeMap();
		timerTask = null;
		executor = null;
		log = P2pSipLogger.getInstance("SimuTimerServ");
		baseTime = 0;
		activeCount = 0;
		startMillis = new Date().getTime();
		lastEventTime = 0;
		lookup = new Hashtable();
		dispatchQueue = new Vector();
		queueLock = new Object();
		simulatedTime = 0;
	}

	@Override
	public void addEvent(ScheduledTask task) {
		enqueue(new TaskEvent(task, task.getScheduledTime()));
	}
	
	/**
	 * Tasks with the same timestamp share one Vector and keep their insertion order. For example,
	 * two tasks due at 5000 run in the order they were enqueued.
	 */
	public void enqueue(Task task){
		synchronized (eventsByTime) {
			 
			Long key = new Long(task.getTimestamp());
			Vector v = (Vector)eventsByTime.get(key);
			if (v == null){
				v = new Vector();
				v.addElement(task);
				eventsByTime.put(key, v);
			}else v.addElement(task);
		}
	}

	@Override
	public boolean removeEvent(ScheduledTask task) {
		// The key is the task's current scheduled time, so the task must not have been rescheduled
		// since addEvent, or it will not be found. Only the first TaskEvent wrapping this exact
		// object is removed, and a Vector left empty stays in the map.
		Long key = new Long(task.getScheduledTime());
				
		synchronized (eventsByTime) {
			Vector v = (Vector)eventsByTime.get(key);
			if (v != null){			
				boolean found = false;
				int i = 0;
				while (!found && (i < v.size())){
					Task o = (Task)v.elementAt(i);
					if (o instanceof TaskEvent){
						TaskEvent taskEvent = (TaskEvent)o;
						if (taskEvent.getTask() == task){
							found = true;
							v.remove(i);
						}else ++i;
					}else ++i;
				}
				
				return found;
			}
		}
		
		return false;
	}

	public synchronized void stop() {
		if (timerTask != null)
			timerTask.cancel();
	}

	private Vector pollNextBatch(){
		synchronized (eventsByTime) {
			Vector result = new Vector(); 
			// Keys whose Vector is empty, such as one emptied by removeEvent, are removed and
			// skipped until a non-empty batch turns up. Null means nothing is left.
			while (result.isEmpty()){
				if (eventsByTime.isEmpty())
					return null;
				Long i = (Long)eventsByTime.firstKey();
				if (i == null)
					return null;
				Vector t = (Vector)eventsByTime.remove(i);				
				if (t != null){
					result = t;
				}else return null;				
			} 
			return result;
		}
	}
	
	final void dispatchEvents(){
		Vector tasks = pollNextBatch();
		if (tasks == null)
			return;
		synchronized (dispatchQueue) {			
			// A new batch is loaded only after the previous one has been fully taken. Leftover
			// tasks make this throw rather than mix two times in one queue.
			if (!dispatchQueue.isEmpty()){
				log.logToConsole("SimuTimerService.dispatchEvents( ): "
						+ "dispatching events although there are still old events left to process!",
						1,"STT");
				throw new RuntimeException();
			}else{
				int batchSize = MIN_BATCH_SIZE < tasks.size() ? MIN_BATCH_SIZE : tasks.size();
				dispatchQueue.addAll(tasks); // All of the tasks go to the dispatch queue, even if only a few waiting workers are notified
				for (int i = 0; i < (batchSize - 1); i++) dispatchQueue.notify();
			}
		}		
	}

	public void start(){
		worker = new ServiceWorker(this);	// The ServiceWorker takes care of the execution of the timer events
		worker.start();
		lookup = null;
	}
	
	@Override
	public long currentTime() {
		// Before start there is no worker, so simulatedTime is returned (0 from the constructor).
		// After start, the clock is the worker's eventTime.
		if (worker == null) return simulatedTime;
		else return worker.getEventTime();
	}
	
	@Override
	public void execute(Task task){
		// Any exception from a task is caught and logged here, so the worker's loop moves on to
		// the next task instead of ending.
		try {						
			if (task instanceof TaskEvent) {
				TaskEvent event = (TaskEvent) task;
				event.getTask().run();
			} else if (task instanceof ReceiveEvent) {
				ReceiveEvent rEvent = (ReceiveEvent) task;
				rEvent.getLocal().applyDataPacket(rEvent.getPacket());
			} else if (task instanceof SessionEvent) {
				SessionEvent sEvent = (SessionEvent) task;
				sEvent.getLocal().applyStunPacket(sEvent.getConnection());
			} else if (task instanceof ConnectEvent) {
				ConnectEvent cEvent = (ConnectEvent) task;
				cEvent.getLocalAddress().receiveCoapMessage(cEvent.getHandle(),
						cEvent.getRemoteAddress());
			} else if (task instanceof CoapSendEvent) {
				CoapSendEvent cEvent = (CoapSendEvent) task;
				// Sizes and SimuStunMessage both stand for the fixed 28-byte keep-alive.
				cEvent.getDestination().receiveSimuStunMessage(new SimuStunMessage(),
						cEvent.getSource());
			} else if (task instanceof KeepAliveEvent) {
				KeepAliveEvent kaEvent = (KeepAliveEvent) task;
				kaEvent.getPeer().receiveStun(kaEvent.getMessage());
			} else {
				log.error("SimuTimerService.processTask( ): Unknown task type!");
			}

		} catch (Exception e) {
			log.error("SimuTimerService.processTask( ): An Exception was caugth: "
							+ e.toString());
			e.printStackTrace();
		}
		
	}

	@Override
	public String toString(){
		// Lists the pending time keys in ascending order, for example "100, 250, ".
		Iterator i = eventsByTime.keySet().iterator();
		String result = "";
		while (i.hasNext()) result += ((Long)i.next()).longValue() + ", ";
		return result;
	}
}
