package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.ui.Buddy;

/**
 * Task that carries a Buddy through the task queue.
 */
public class ContextHolder extends Task {
    private Buddy context;
    public ContextHolder(Buddy context) {
        this.context = context;
    }

    public Buddy getContext() {
        return context;
    }
}
