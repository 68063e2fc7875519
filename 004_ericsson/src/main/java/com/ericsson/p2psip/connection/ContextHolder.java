package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.task.BaseMessageHandler;

/**
 * Task that carries a BuddyContact through the task queue.
 */
public class ContextHolder extends BaseMessageHandler {
    private BuddyContact context;
    public ContextHolder(BuddyContact context) {
        this.context = context;
    }

    public BuddyContact getContext() {
        return context;
    }
}
