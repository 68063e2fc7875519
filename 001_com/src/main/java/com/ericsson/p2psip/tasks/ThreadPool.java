/*
 * Starts poolSize worker threads at construction, each running a Worker that takes tasks from the
 * same bag and passes them to the same consumer; a poolSize of zero or less starts none.
 */
package com.ericsson.p2psip.tasks;

import com.ericsson.p2psip.log.Log;
import java.util.Vector;

public class ThreadPool {
    private Vector workers;
    
    public ThreadPool(int poolSize, TaskConsumer consumer, BagOfTasks bag) {
        Log.createDefault().logMethodEntry("ThreadPool.<init>: "+poolSize+" workers will be started.");
        workers=new Vector();
        for (int i=0;i<poolSize;++i){
            Worker worker=new Worker(consumer, bag);
            Thread thread=new Thread(worker);
            thread.start();
            workers.addElement(thread);
        }
        Log.createDefault().logMethodExit("ThreadPool.<init>");
    }
}
