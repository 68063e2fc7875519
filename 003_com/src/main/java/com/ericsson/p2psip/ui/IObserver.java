package com.ericsson.p2psip.ui;

/**
 * All classes that want to observe objects of type Observable (i.e. get informed about events
 * in the Observables) must implement this interface
 * 
 */
public interface IObserver {
    /**
     * owner is the Observable that sent the event; update is called on a worker thread.
     */
    public void update(Object owner, Object event);
}
