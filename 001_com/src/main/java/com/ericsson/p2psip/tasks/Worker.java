/*
 * Loops taking tasks from the bag and passing each to the consumer; bag.get blocks while the bag
 * is empty, so an idle worker waits there.
 */
package com.ericsson.p2psip.tasks;

import com.ericsson.p2psip.log.Log;

public class Worker implements Runnable {
    
    private boolean stopped;
    private TaskConsumer consumer;
    private BagOfTasks bag; 
    private Log logger;
    
    public Worker(TaskConsumer consumer, BagOfTasks bag) {
        this.consumer=consumer;
        this.bag=bag;
        stopped=false;
        logger=Log.create("Worker");
    }
    
    @Override
    public void run() {
    	logger.logMessage("Entering method Worker.run().",6);
        Task task;
        
        while (!stopped){
            task=bag.get();
            Log.createDefault().logMessage("Worker.run( ): A task was fetched from the bag.",5);
            // Exceptions from execute are logged and the loop carries on, so one failing task does
            // not end the thread; Errors are not caught.
            try {
                consumer.execute(task);            
            } catch (Exception ex) {
                logger.error("Worker.run(): ERROR: An Exception was caught: "+ex.toString());
                ex.printStackTrace();
            }
        }
        
        Log.createDefault().logMessage("Exiting method Worker.run().",6);
    }
}
