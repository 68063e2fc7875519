package com.ericsson.p2psip.ice;

/**
 * A pair of a local and a remote candidate.
 */
public class CandidatePair {
	/**
	 * The constructors do not check for null, but toString and describe dereference both
	 * candidates.
	 */
	private IceCandidate local;
	private IceCandidate remote;
	
	
	public CandidatePair(IceCandidate local, IceCandidate remote){
		this.local = local;
		this.remote = remote;
	}
	
	/**
	 * Both library candidates must carry a mappable type, or the IceCandidate constructor throws.
	 */
	public CandidatePair(com.selrivex.ice.CandidatePair pair){
		this(new IceCandidate(pair.getLocalCandidate()), new IceCandidate(pair.getRemoteCandidate()));
	}
	
	
	/**
	 * @return the local
	 */
	public IceCandidate getLocal() {
		return local;
	}
	/**
	 * @param local the local to set
	 */
	public void setLocal(IceCandidate local) {
		this.local = local;
	}
	/**
	 * @return the remote
	 */
	public IceCandidate getRemote() {
		return remote;
	}
	/**
	 * @param remote the remote to set
	 */
	public void setRemote(IceCandidate remote) {
		this.remote = remote;
	}
	/**
	 * Short form with addresses only; describe() gives the full details of each candidate.
	 */
	public String toString(){
		return "local: "+this.local.getTransportAddress().toString()+", remote: "+this.remote.getTransportAddress().toString();
	}
	
	public String describe(){
		return "local: "+this.local.toString()+", remote: "+this.remote.toString();
	}
}
