package com.ericsson.jiam;

/**
 * An observer of a sensor, together with the CoAP message ID it used.
 */
class ObserverEntry {
    /**
     * The sensor that is observing the owner.
     */
    private SimuSensor observer;
    /**
     * The CoAP message ID received from the observer.
     */
    private short port;
    
    final SimuSensor owner;
    
    public ObserverEntry( SimuSensor owner, SimuSensor observer, short port ) {
        this.owner = owner;
        this.observer = observer;
        this.port = port;
    }
    
    public SimuSensor getObserver() {
        return observer;
    }
    
    public short getPort() {
        return port;
    }
}
