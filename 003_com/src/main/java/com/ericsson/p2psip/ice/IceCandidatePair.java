/*
 * Pairs a local and a remote IceCandidate, either given directly or converted from an ICE-library
 * CandidatePair.
 */
package com.ericsson.p2psip.ice;

import com.selrivex.ice.CandidatePair;

public class IceCandidatePair {

	private IceCandidate localCand;
	private IceCandidate remoteCand;
	
	public IceCandidatePair(IceCandidate local, IceCandidate remote) {
		this.localCand = local;
		this.remoteCand = remote;
	}
	
	public IceCandidatePair(CandidatePair cp) {
		// Each side goes through the IceCandidate(Candidate) constructor, so a null candidate or
		// an unknown type preference throws IllegalArgumentException.
		this(new IceCandidate(cp.getLocalCandidate()), new IceCandidate(cp.getRemoteCandidate()));
	}

	public IceCandidate getLocal() {
		return localCand;
	}

	public void setLocal(IceCandidate local) {
		this.localCand = local;
	}

	public IceCandidate getRemote() {
		return remoteCand;
	}

	public void setRemote(IceCandidate remote) {
		this.remoteCand = remote;
	}
	
    /**
     * Both candidates and their transport addresses must be non-null, or this throws
     * NullPointerException.
     */
    public String toString() {
        return "local: "+localCand.getTransportAddress().toString()+", "+
               "remote: "+remoteCand.getTransportAddress().toString();
    }
	
    public String toLongString() {
        return "local: "+localCand.toString()+", "+
               "remote: "+remoteCand.toString();
    }	
}
