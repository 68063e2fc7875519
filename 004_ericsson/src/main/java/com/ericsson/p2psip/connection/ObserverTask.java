package com.ericsson.p2psip.connection;

import java.util.Vector;

/**
 * Snapshot of one notification: the observer array is copied from the Vector when the task is
 * constructed.
 */
class ObserverTask {
    private Observer[] observers;
    final Observable owner;

    /**
     * source of the notification
     */
    private Object source;
    /**
     * argument of the notification
     */
    private Object argument;

    public ObserverTask(Observable owner, Object source, Object argument,
            Vector observers) {
        this.owner = owner;
        if (observers == null) {
            throw new IllegalArgumentException("Task.<init>: Vector " +
                    "'observers' is null!");
        }
        // The copy lets workers iterate without holding the observers lock. The caller's Vector
        // lock is not taken here.
        this.observers = new Observer[observers.size()];
        observers.copyInto(this.observers);
        this.argument = argument;
        this.source = source;
    }

    /**
     * @return Returns the observers.
     */
    public Observer[] getObservers() {
        return observers;
    }

    /**
     * @param observers The observers to set.
     */
    public void setObservers(Observer[] observers) {
        this.observers = observers;
    }

    /**
     * @return Returns the argument.
     */
    public Object getArgument() {
        return argument;
    }

    /**
     * @param argument The argument to set.
     */
    public void setArgument(Object argument) {
        this.argument = argument;
    }

    /**
     * @return Returns the source.
     */
    public Object getSource() {
        return source;
    }

    /**
     * @param source The source to set.
     */
    public void setSource(Object source) {
        this.source = source;
    }

}
