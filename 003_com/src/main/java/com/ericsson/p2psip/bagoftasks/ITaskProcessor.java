package com.ericsson.p2psip.bagoftasks;

// Used by the Worker class

public interface ITaskProcessor {
    
    /**
     *  A Task object will be passed to this method which contains
     *  the P2pSip message (P2ppMessage) to be processed
     */ 
    public void processTask(Task task);
}
