package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.bagoftasks.Task;

/**
 * This class represents the definition of a task that executes a lookup for a certain Buddy
 *
 */
public class LookupTask extends Task {
    /**
     * This is the buddy to look up; it may be null, since it is not checked.
     */
    private Buddy target;
    
    public LookupTask(Buddy target)
    {
        this.target = target;
    }

    public Buddy getTarget()
    {
        return this.target;
    }
}
