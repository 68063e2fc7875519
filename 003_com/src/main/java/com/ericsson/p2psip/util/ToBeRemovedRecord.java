package com.ericsson.p2psip.util;

/**
 * Encapsulates data from the RemoveMap instance which has been 
 * told to be removed from the KindDataStore instance.
 * 
 */
public class ToBeRemovedRecord {
    private PeerID resourceTransferredTo;
    private PeerID resourceID;
    private int kindID;
    
    /**
     * Parameter order is resource ID, then transfer target, then kind ID; the fields are stored in
     * a different order.
     */
    public ToBeRemovedRecord(PeerID rid,PeerID transferTarget, int kid) {
        kindID = kid;
        resourceID = rid;
        resourceTransferredTo = transferTarget;
    }
    
    public int getKindID() {
        return kindID;
    }
    
    public PeerID getResourceID() {
        return resourceID;
    }
    
    public PeerID getTransferTarget() {
        return resourceTransferredTo;
    }
}
