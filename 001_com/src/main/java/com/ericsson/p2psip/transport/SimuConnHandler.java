/*
 * Acts as the simulated network: one process-wide registry maps each SimuIO's key (address
 * followed by port) to that channel, and the queue methods turn a send into an event on the
 * simulated timer queue. SimuIO registers itself on construction, looks peers up by key when
 * sending, and removes itself on close; only the registry methods are synchronized.
 */
package com.ericsson.p2psip.transport;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.coap.CoapMessage;
import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.io.EncodedMsg;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.stats.Sizes;
import com.ericsson.p2psip.timer.SimulatedTimerService;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.timer.TimerService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SimuConnHandler {
	
	/**
	 * Created lazily on the first getInstance call; every caller then shares this one registry and
	 * counter.
	 */
	private static SimuConnHandler instance = null;
	private int peerCounter;
	private Hashtable peers;
	private P2pSipLogger log;

	public static SimuConnHandler getInstance() {
		if (instance == null)
			instance = new SimuConnHandler();
		return instance;
	}

	private SimuConnHandler() {
		// Starts below the first issued number: the first nextPeerId call returns 10000, the next
		// 10001.
		peerCounter = 9999;
		peers = new Hashtable();
		log = P2pSipLogger.getInstance("SmCnnHndlr");
	}

	/**
	 * Returns the next peer number.
	 */
	public synchronized int nextPeerId() {
		peerCounter++;
		return peerCounter;
	}

	/**
	 * Adds a peer to the stack.
	 */
	public synchronized void addPeer(String key, SimuIO peer) {
		log.debug("SimuConnHandler.addPeer( ): Adding key " + key);
		peers.put(key, peer);
	}

	/**
	 * Removes a peer. Removing the key 127.0.0.17079 ends the process.
	 */
	public synchronized void removePeer(String key) {
		
		// This exact key string, compared case-insensitively, closes the shared Logger and exits
		// the JVM with status 0 instead of removing the entry.
		if (key.equalsIgnoreCase("127.0.0.17079")) {
			System.out.println("**********************************************");
			System.out.println("\n\n\n\n\nD  I  S  A  S  T  E  R  !\n\n\n\n");
			System.out.println("**********************************************");
			Logger.getInstance().close();
			System.exit(0);
		}
		log.debug("SimuConnHandler.removePeer( ): Removing key " + key);
		peers.remove(key);
	}
	
	/**
	 * Returns the peer for a specified ip:port pair.
	 */
	public synchronized SimuIO getPeer(String key) {
		log.debug("SimuConnHandler.getPeer( ): Searching for key " + key);
		// Returns null when no channel is registered under the key; SimuIO.send turns that into an
		// IOException.
		return ((SimuIO) peers.get(key));
	}
	
	/**
	 * Queues a Coap message at the reception queue of the destination
	 * peer.
	 */
	public void queueCoapMessage( 
		SimuSensor destination, SimuSensor source, CoapMessage message, int size)
	{
		if (destination == null)
			throw new IllegalArgumentException("SimuConnHandler.addCoapMessageToQueue( ): Argument 'dest' is NULL!");
		
		// The size argument is added to the current time as a delay, so an event enqueued at time
		// 500 with size 40 gets timestamp 540.
		long timestamp = TimerFacade.currentTime() + size;
		// The cast throws ClassCastException unless the timer service in use is the simulated one;
		// the same holds for every queue method below.
		TimerService queue = TimerService.getInstance();	
		((SimulatedTimerService)queue).enqueue(
		   new ConnectEvent(destination, source, message, timestamp));
	}

	/**
	 * Queues a CoapSendEvent at the reception queue.
	 */
	public void queueCoapSendEvent( 
		SimuSensor destination, SimuSensor source, Sizes message, int size)
	{
		long timestamp = TimerFacade.currentTime() + size;
		TimerService queue = TimerService.getInstance();	
		((SimulatedTimerService)queue).enqueue(
			   new CoapSendEvent(destination, source, message, timestamp));
	}


	/**
	 * Queues a keep-alive event for another peer.
	 */
	public void queueKeepAliveEvent( 
		SimuIO remote, Sizes message, int size)
	{
		// Used by SimuIO.sendKeepAlive; the event carries only the Sizes record, not message
		// bytes.
		long timestamp = TimerFacade.currentTime() + size;		
		TimerService queue = TimerService.getInstance();
		((SimulatedTimerService)queue).enqueue(
			new KeepAliveEvent(remote, message, timestamp));
	}
	
	/**
	 * Queues a connection packet for another peer.
	 */
	public void queueKeepAlive(
		SimuIO remote, Connection conn, int size)
	{
		// This enqueues a SessionEvent carrying a Connection; SimuIO.sendStunPacket uses it for
		// STUN packets.
		long timestamp = TimerFacade.currentTime() + size;		
		TimerService queue = TimerService.getInstance();	
		((SimulatedTimerService)queue).enqueue(
			new SessionEvent(remote, conn, timestamp));
	}

	/**
	 * Queues a received event at the reception queue of the destination
	 * peer.
	 */
	public void queueDataPacket(
		SimuIO remote, EncodedMsg packet, int size)
	{
		long timestamp = TimerFacade.currentTime() + size;		
		TimerService queue = TimerService.getInstance();	
		((SimulatedTimerService)queue).enqueue(
			new ReceiveEvent(remote, packet, timestamp));
	}
	
	/**
	 * Logs all registered peers.
	 */
	public synchronized void printPeers() {
		int i = 0;
		Enumeration e = peers.elements();
		SimuIO p;
		// A peer whose address query throws is logged as an error and skipped; the index still
		// advances, so numbering follows enumeration order.
		while (e.hasMoreElements()) {
			p = (SimuIO)e.nextElement();
			try {
				log.dev(
					"SimuConnHandler.printPeers( ): " +
					"[" + i + "]" +
					p.getKey() + " -> " + 
					p.getLocalAddress() + ":" + 
					p.getLocalPort());
			}
			catch (IOException ex) {
				log.error(
					"SimuConnHandler.printPeers( ): " +
					"An exception was caught: " + p.toString());
			}
			i++;
		}		
	}
}
