package com.ericsson.p2psip.redir;

/**
 * Interface for scheduling delayed operations regarding pending operations.
 */

public interface IRetryScheduler {
    
    /**
     * code and success describe the outcome of the step that prompted the retry.
     */
    public void doDelayedOperation(PendingOperation pendingOperation, int code, boolean success);
    
}
