/*
 * Pairs a peer with a port number; both are set in the constructor and only read afterwards.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class PeerPort {

	private Peer peer;
	private int port;
	
	public PeerPort(Peer peer, int port){
		this.peer = peer;
		this.port = port;
	}
	
	public Peer getPeer(){
		return peer;
	}

	public int getPort(){
		return port;
	}
}
