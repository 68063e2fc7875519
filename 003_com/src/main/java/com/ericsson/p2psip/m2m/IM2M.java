/*
 * Declares a Java RMI remote interface for getting and putting keyed byte values, joining and
 * leaving by id, resolving a name to an endpoint, and fetching book, update and bookkeeping data.
 * Every method may throw RemoteException.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.util.IPEndpoint;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IM2M extends Remote
{
	public byte[] get(String key) throws RemoteException;

	public void put(String key, byte[] encodedLedger) throws RemoteException;

	public void join(String id, boolean override) throws RemoteException;

	public void leave(String id) throws RemoteException;

	public IPEndpoint getIP(String name) throws RemoteException;

	public Book getList() throws RemoteException;

	public UpdateList getUpdates() throws RemoteException;

	public Bookkeeping getBookData() throws RemoteException;
}
