/*
 * Thread that advances simulated time for a SimulatedTimer. run takes the mainLoop path: it
 * removes the earliest bucket from eventsByTime, sets currentTime to that bucket's time and passes
 * each task to the service's processTask, until the map is empty. processTasks is a second
 * consumer that takes single tasks from the service's queue and counts them in activeCount. It
 * pulls the next batch once nothing is active or queued.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.bagoftasks.Task;

import java.util.Date;
import java.util.Vector;

class SimulationWorker extends Thread {

    final SimulatedTimer service;
    /**
     * Simulated time of the task being handled; SimulatedTimer.currentTime reads it from other
     * threads.
     */
    private long currentTime;
    
    SimulationWorker( SimulatedTimer service ) {
        super();
        this.service = service;
    }
 
    public void run ( ) {
        mainLoop();
    }
   
    public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}


	public long getCurrentTime() {
		return currentTime;
	}


    /**
     * Holding queue's monitor while taking a task keeps currentTime, the service's copy and
     * activeCount updated together. The task itself runs outside the lock, so other threads can
     * use queue meanwhile.
     */
    private void processTasks ( ) {
        while (true) {
            Task event = null;
            synchronized (service.queue) {
                if (service.queue.isEmpty()) {
                    try {
                        while (service.queue.isEmpty()) {
                            service.queue.wait();
                        }
                    } catch ( InterruptedException ex ) {                        
                        service.log.log("SimuTimerService.ServiceWorker.processTasks( ): " +
                                "An InterruptedException was caught: "+
                                ex.toString(), 1);
                    }
                }
                event = (Task) service.queue.firstElement();
                service.queue.removeElementAt(0);
                currentTime = event.getTimeStamp();
                service.currentTime = currentTime;
                service.activeCount++;
            }
            service.processTask(event);
            // Logs progress only at simulated times that are multiples of 10000: 20000 logs, 20001
            // does not.
            if (currentTime % 10000 == 0) {
                long rt = (new Date( )).getTime() - service.startTime;
                service.log.logToConsole("SimuTimerService.mainLoop( ): Events in queue: " +
                                service.eventsByTime.size() +
                                ", RT: " + rt + ", ST: "+currentTime,
                                3, "STT");
                System.out.println("TIME: "+currentTime);
            }
            // The last worker to finish, with nothing left queued, refills queue through
            // dispatchEvents.
            synchronized (service.queue) {
                service.activeCount--;
                if (service.activeCount == 0 && service.queue.isEmpty()) {
                    service.dispatchEvents();
                }
            }
        }
    }

    
    private void mainLoop ( ) {
        // The emptiness check sits outside the lock, so the loop, and with it the thread, ends the
        // first time the map is seen empty, even if tasks arrive later.
        while (!service.eventsByTime.isEmpty()) {
            Long key; 
            Vector events;
            synchronized (service.eventsByTime) {
                key = (Long) service.eventsByTime.firstKey();
                // The bucket is removed before it runs, so tasks added meanwhile for the same time
                // land in a new bucket and run on a later pass.
                events = (Vector) service.eventsByTime.remove(key);
            }
            currentTime = key.longValue();
            if (currentTime % 10000 == 0) {
                long rt = (new Date( )).getTime() - service.startTime;
                service.log.logToConsole("SimuTimerService.mainLoop( ): Events in queue: " +
                                service.eventsByTime.size() +
                                ", RT: " + rt + ", ST: "+currentTime,
                                3, "STT");
                System.out.println("TIME: "+currentTime);
            }
            // Dispatch all events in list
            for (int i=0; i<events.size(); i++) {
                Task event = (Task) events.elementAt(i);
                service.processTask(event);
                // Reports progress every 1000 tasks within a bucket, skipping the first: a bucket
                // of 2500 reports at 1000 and 2000, with 1500 and 500 remaining.
                if (i != 0 && i % 1000 == 0) {
                    System.out.println("Remaining tasks for "+key+": "+
                            (events.size()-i)+", events in the queue: "+
                            service.eventsByTime.size());
                }
            }
        }
    }
    
}
