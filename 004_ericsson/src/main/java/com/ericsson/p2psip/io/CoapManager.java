/*
 * Declares a manager with a static instance field, a private constructor, a counter, a Hashtable
 * for String keys and SimuIO values, and a logger. It also has overloaded sendMessage methods that
 * take sensors, a SimuIO, a HeaderSize, a MessageEntry or a Task, plus a message length. Every
 * method body, the constructor included, throws java.lang.Error, so no call returns normally and
 * no field is ever touched.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Hashtable;

import com.ericsson.coap.CoapMessage;
import com.ericsson.p2psip.bagoftasks.Task;

public class CoapManager {
	private static CoapManager instance;
	private int count;
	private Hashtable table;
	private P2pSipLogger logger;
	
	public static CoapManager getInstance() {
		throw new Error("Unresolved compilation problem: \n");
	}	
	
	private CoapManager() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.ericsson.coap.CoapMessage cannot be resolved\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	/**
	 * getCount, put, remove, get and clear are synchronized on the instance and so exclude each
	 * other; getInstance and the sendMessage overloads take no lock.
	 */
	public synchronized int getCount() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public synchronized void put(String key, SimuIO sio) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public synchronized void remove(String key) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public synchronized SimuIO get(String key) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void sendMessage(SimuSensor fromSensor, SimuSensor toSensor, CoapMessage message, int msgLen) {
		throw new Error("Unresolved compilation problem: \n\tCoapMessage cannot be resolved to a type\n");
	}
	
	public void sendMessage(SimuSensor fromSensor, SimuSensor toSensor, HeaderSize hs, int msgLen) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void sendMessage(SimuIO sio, HeaderSize hs, int msgLen) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void sendMessage(SimuIO sio, MessageEntry me, int msgLen) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void sendMessage(SimuIO sio, Task env, int msgLen) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public synchronized void clear() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
