package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.log.Log;
import java.io.BufferedReader;

/**
 * Main class for the M2M Node
 */
public class P2P4M2MMain implements P2PEngineListener {

	/**
	 * Set by M2MNodeExample.main before the node is built.
	 */
	public static String configFile;
	
	private Log log;

	private P2PEngineApi dht; //handles the DHT
	
	/*This is the storage of our application*/
	private Bookkeeping bookkeeping;
	
	/*Now get lookupIds to check their value in the results*/
	private TextRecord lookupIds;
	
	private BufferedReader reader;
	

	private boolean joined;
	
	/**
	 * Every method of this class throws Error as soon as it is called; only the field declarations
	 * are usable.
	 */
	public P2P4M2MMain(){
		// Building this class always ends here, so no instance is ever made.
		throw new Error("Unresolved compilation problems: \n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MRecord cannot be resolved to a type\n\tP2P4M2MRecord cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved\n\tP2P4M2MRecord cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n");
	}
	
	private void handleInput(String input){
		throw new Error("Unresolved compilation problem: \n\tP2P4M2MBookkeeping cannot be resolved to a type\n");
	}
	
	/**
	 * Main method
	 */
	public static void main (String[] args){
		// Running this class's main always throws Error at once.
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Method that handles the lookup results
	 */
	public void notifyLookup (LookupResult _result){
		throw new Error("Unresolved compilation problems: \n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved to a type\n\tP2P4M2MShortInfo cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved to a type\n\tP2P4M2MBook cannot be resolved\n\tP2P4M2MRecord cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n");
	}

	private void handleLookup( LookupResult _result){
		throw new Error("Unresolved compilation problem: \n");
	}

	public void notifyJoin( OperationResult _joinResult){
		throw new Error("Unresolved compilation problems: \n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n\tP2P4M2MBookkeeping cannot be resolved to a type\n");
	}

	public void notifyStore (String _lookupId, OperationResult _result){
		throw new Error("Unresolved compilation problem: \n");
	}

	public void notifyRemove (String _lookupId, OperationResult _result){
		throw new Error("Unresolved compilation problem: \n");
	}

	public void notifyLeave( OperationResult _leaveResult){
		throw new Error("Unresolved compilation problem: \n");
	}

}
