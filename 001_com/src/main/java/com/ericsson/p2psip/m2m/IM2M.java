/*
 * Declares the operations a client can call on an M2M node over Java RMI; each method throws
 * RemoteException, as a Remote interface requires, and results cross the network by serialization.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.util.IPEndpoint;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of an M2M node on the P2P overlay.
 */
public interface IM2M extends Remote{
	public abstract byte[] get(String aKey) throws RemoteException;
    
    public abstract void put(String aKey, byte []aData) throws RemoteException;
    
    /**
     * inDht picks between the node joining the overlay itself and being recorded as a local node
     * behind this one.
     */
    public abstract void join(String aMachineName, boolean inDht) throws RemoteException;
    
    public abstract void leave(String aMachineName) throws RemoteException;
    
    public abstract IPEndpoint getIP(String aKey) throws RemoteException;
    
    public abstract RecordList getList() throws RemoteException;
    
    public abstract UpdateList getUpdates() throws RemoteException;
    
    public abstract BookData getBookData() throws RemoteException;
}
