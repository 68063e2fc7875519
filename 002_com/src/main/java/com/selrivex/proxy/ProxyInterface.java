/*
 * Declares the operations a proxy offers over Java RMI: joining and leaving an overlay, storing
 * and fetching a string keyed by GUID, reading XBee 16- and 64-bit addresses and sending data to
 * an XBee. Every method can throw RemoteException.
 */
package com.selrivex.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ProxyInterface extends Remote {
	public void joinOverlay() throws RemoteException;
	public void joinOverlay(int[] mac, String panId) throws RemoteException;
	public void leaveOverlay() throws RemoteException;
	public void leaveOverlay(String panId) throws RemoteException;
	public String fetch(String GUID) throws RemoteException;
	public void store(String GUID, String IP) throws RemoteException;
	
	public int[] getXBeeAddress16 (String type) throws RemoteException;
	public int[] getXBeeAddress64 (String type) throws RemoteException;
	
	public String sendDataToXbee(String path) throws RemoteException;
	
	public void getSmartM3ResourcesFromLN() throws RemoteException;
}
