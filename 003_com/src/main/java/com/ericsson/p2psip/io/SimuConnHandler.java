/*
 * Process-wide registry and scheduler for the simulated network. SimuIO instances register under
 * an "address:port" key so that senders can look up their destination. Each queue method wraps a
 * message in a task stamped with the current simulated time plus a delay and hands it to the timer
 * service; that service must be a SimuTimerService, or the cast throws ClassCastException. Ports
 * from getNextFreePort start at 0 and rise by one per call.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.simu.SimuStunMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.SimuTimerService;
import com.ericsson.p2psip.timer.TimerService;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import com.ericsson.coap.CoapMessage;

public class SimuConnHandler {

	private static SimuConnHandler instance = null;

	private P2pSipLogger logger;
	/**
	 * Maps the key built by SimuIO.getKey or SimuIO.createKey to the registered SimuIO; a second
	 * registration under the same key replaces the first.
	 */
	private Hashtable peers;

	private int nextFreePort;

	private SimuConnHandler() {
		logger = P2pSipLogger.getInstance();
		peers = new Hashtable();
		nextFreePort = 0;
	}

	/**
	 * Returns the counter before incrementing it, so the first call gives 0 and the second gives
	 * 1; synchronized so two callers cannot get the same port.
	 */
	public synchronized int getNextFreePort() {
		int port = nextFreePort;
		nextFreePort++;
		return port;
	}

	public synchronized void addPeer(String key, SimuIO value) {
		peers.put(key, value);
	}

	public synchronized void removePeer(String key) {
		peers.remove(key);
	}

	public synchronized SimuIO getPeer(String key) {
		return (SimuIO) peers.get(key);
	}

	public static SimuConnHandler getInstance() {
		if (instance == null) {
			instance = new SimuConnHandler();
		}
		return instance;
	}

	public void addCoapMessageToQueue(SimuSensor dest, SimuSensor src,
			CoapMessage msg, int execDelay) {
		// The execution time is absolute: at simulated time 5000 with execDelay 125, the task is
		// stamped 5125.
		long timestamp = MyTimer.getTime() + execDelay;
		CoapMessageTask task = new CoapMessageTask(dest, src, msg,
				timestamp);
		((SimuTimerService) TimerService.getInstance()).addEvent(task);
	}

	public void addSimuStunMessageToQueue(SimuSensor dest, SimuSensor src,
			SimuStunMessage msg, int execDelay) {
		long timestamp = MyTimer.getTime() + execDelay;
		SimuStunMessageTask task = new SimuStunMessageTask(dest, src, msg,
				timestamp);
		((SimuTimerService) TimerService.getInstance()).addEvent(task);
	}

	public void addSimuStunMessageToQueue(SimuIO destIO, SimuStunMessage msg,
			int execDelay) {
		long timestamp = MyTimer.getTime() + execDelay;
		SimuStunMsgTaskP2pp task = new SimuStunMsgTaskP2pp(destIO, msg,
				timestamp);
		((SimuTimerService) TimerService.getInstance()).addEvent(task);
	}

	public void addMessageToQueue(SimuIO destIO, DecodedMsg msg, int execDelay) {
		long timestamp = MyTimer.getTime() + execDelay;
		DecodedMsgTask task = new DecodedMsgTask(destIO, msg, timestamp);
		((SimuTimerService) TimerService.getInstance()).addEvent(task);
	}

	public void addMessageToQueue(SimuIO destIO, EncodedMsg msg, int execDelay) {
		long timestamp = MyTimer.getTime() + execDelay;
		EncodedMsgTask task = new EncodedMsgTask(destIO, msg, timestamp);
		((SimuTimerService) TimerService.getInstance()).addEvent(task);
	}

	public synchronized void printPeers() {
		Collection c = peers.keySet();
		Iterator iter = c.iterator();
		String key = null;
		SimuIO simuIO = null;
		while (iter.hasNext()) {
			key = (String) iter.next();
			simuIO = (SimuIO) peers.get(key);
			// DEBUG
			System.out.println("SimuConnHandler.printPeers( ): Peer key: " + key
					+ ", and SimuIO: " + simuIO.toString());
		}
	}

}
