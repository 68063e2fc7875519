package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.Peer;

/*
 * This class is a context of a received message including the processing state of that received
 * message 
 */
public class MessageContext {
	
    /**
     * A new context starts in state -1, so the caller must set STATE_CREATED or STATE_CONTINUING
     * before handing it to the state machine.
     */
    public final static int STATE_CREATED = 0;
    public final static int STATE_CONTINUING = 1;

    private KademliaContext context;
	/* This is the peer that the request is sent to */
    private Peer peer;	

    private int state;
    
    private String description; 

	/**
	 * The state starts at -1, which matches neither constant.
	 */
	public MessageContext(KademliaContext thisNode) {
        super();
        this.context = thisNode;
        this.peer = null;
        this.state = -1;
        this.description = "";
    }

	public KademliaContext getContext() {
		return this.context;
	}
	
	public Peer getPeer() {
		return this.peer; 
	}
	
	public void setPeer(Peer peerInfo ) {
		this.peer = peerInfo ;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Description is a string to identify the request in order to be able to send the correct response back
	 * to Core.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
