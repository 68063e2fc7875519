package com.ericsson.p2psip.util;

/**
 * Class PeerEntry encapsulates peer node information. 
 * Besides the peer node object it contains Id for 
 * this node and an index
 */
public class PeerEntry {
    
	private Peer node;
	private PeerID id;
        private int index;
        
	/**
	* Constructs a Node object based on 
	* Peer node and id, Id for the node in the Peer object
	*/
	public PeerEntry(Peer node, PeerID id){
		this.node = node;
		this.id = id;
                // -1 means no array index has been assigned yet.
                this.index = -1;
	}

	/**
	 * Function calculating the distance from this node to node <b>nodeEntry</b>
	 * by comparing the ids of the two nodes
	 */
	public int distanceTo(PeerEntry nodeEntry){
		// Returns only compareTo's ordering result, not a numeric distance between the IDs. Both
		// ids must be non-null.
		return this.id.compareTo(nodeEntry.id);
	}

	/** 
	 * Returns the this.id, the unique identifier of type PeerID 
	 * of this nodes 
	 */
	public PeerID getId(){
		return id;
	}

	/** 
         * Returns this.node, the node information  
	 * of this node. 
	 * @return this.node the node information 
         */
	public Peer getNode(){
		return node;
	}

        /**
         * Get the index of this peer entry to an array
         * @return the index of the peer
         */
        public int getIndex(){
            return index;
        }

        /**
         * Set the index in a array
         * @param index The index of a peer in an array
         */
        public void setIndex(int index){
            this.index = index;
        }

}
