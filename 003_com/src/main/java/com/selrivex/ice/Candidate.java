package com.selrivex.ice;

/**
 * This class is used to store the information about the local and peer peer-reflexive candidates.
 * <p>
 * <b>Note:</b> This object contains the information about the STUN/TURN servers. Therefore, the
 * same STUN/TURN server address will be present in multiple ActiveCandidate objects, if those
 * candidates have been received from the same STUN (or TURN?) server. If a session is destroyed
 * (or it was never created to begin with), this means that the destCandidateArray array of the
 * Stun object is empty and the STUN server will not be able to send any rendezvous messages to
 * the host associated with this Candidate.
 * 
 */
public class Candidate {
    /** Host candidate type definition. */
    public static final byte HOST_TYPE = (byte)0x7E;
    /** Server reflexive candidate type definition. */
    public static final byte REFLEXIVE_TYPE = (byte)0x64;
    /** Peer reflexive candidate type definition. */
    public static final byte PEER_REFLEXIVE_TYPE = (byte)0x6E;
    /** Relayed candidate type definition. */
    public static final byte RELAYED_TYPE = (byte)0x00;
    /** RTP component ID. */
    public static final byte RTP_COMPONENT_ID = (byte)0x01;
    /** RTCP component ID. */
    public static final byte RTCP_COMPONENT_ID = (byte)0x02;
    /**
     * 65535 is the highest local preference, for a host that has a single address.
     */
    protected static final int SINGLE_ADDRESS_LOCAL_PREFERENCE = 65535;
    /**
     * 2^24: the type preference fills the top byte of the 32-bit priority.
     */
    protected static final int TYPE_PREFERENCE_WEIGHT = 16777216;
    /**
     * 2^8: the local preference goes in the middle two bytes.
     */
    protected static final short LOCAL_PREFERENCE_WEIGHT = 256;
    protected static final byte COMPONENT_ID_WEIGHT = (byte)0x01;
    
    private static final String TRANSPORT_PROTOCOL_UDP = "UDP";
    
    private Address transportAddress;
    private Address base;
    private Address serverAddress;
    private Address hostAddress;
    private Stun stun;
    
    private byte typePreference;
    private short componentID;
    private String foundationID;
    private int priority;
    private int peerPriority;
    
    /**
     * Constructs a Candidate object.
     * <p>
     * This constructor is used to add the local candidates.
     * <p>
     * <b>Note:</b> If a session is destroyed (or it was never created to begin with), this means
     * that the destCandidateArray array of the Stun object is empty and the STUN server will
     * not be able to send any rendezvous messages to the host associated with this Candidate.
     * 
     * @param transportAddress the transport address
     * @param typePreference candidate type
     * @param componentID ID indicating whether this is an RTP or an RTCP candidate
     * @param priority candidate priority
     * @param foundationID candidate foundation ID
     */
    public Candidate(Address transportAddress, byte typePreference, short componentID, int priority,
            String foundationID) {
        // In a local candidate the base is the transport address itself, and there is no server,
        // host or Stun object.
        this.transportAddress = transportAddress;
        this.typePreference = typePreference;
        this.componentID = componentID;
        this.priority = priority;
        this.foundationID = foundationID;
        
        base = transportAddress;
        serverAddress = null;
        hostAddress = null;
        stun = null;
    }
    
    /**
     * Constructs a Candidate object.
     * <p>
     * This constructor is used to add candidates found by the client-server protocol.
     * <p>
     * <b>Note:</b> If a session is destroyed (or it was never created to begin with), this means
     * that the destCandidateArray array of the Stun object is empty and the STUN server will
     * not be able to send any rendezvous messages to the host associated with this Candidate.
     * 
     * @param transportAddress the transport address
     * @param typePreference candidate type
     * @param localPreference candidate local preference 
     * @param componentID ID indicating whether this is an RTP or an RTCP candidate
     * @param base the base address
     * @param serverAddress the address of the STUN server that found this Candidate
     * @param hostAddress the host (peer reflexive) address
     * @param stun the Stun object to be used in communication with the STUN server that found this
     *            Candidate
     */
    public Candidate(Address transportAddress, byte typePreference, int localPreference,
            short componentID, Address base, Address serverAddress, Address hostAddress, Stun stun) {
        this.transportAddress = transportAddress;
        this.typePreference = typePreference;
        this.componentID = componentID;
        this.base = base;
        this.serverAddress = serverAddress;
        this.hostAddress = hostAddress;
        this.stun = stun;
        
        // Create an experimental foundation ID
        foundationID = typePreference + base.getAddress() + serverAddress;
        
        // Calculate the priority
        int tempPriority = LOCAL_PREFERENCE_WEIGHT * localPreference 
                               + COMPONENT_ID_WEIGHT * (256 - componentID);
        // priority = 2^24*type + 2^8*localPref + (256 - componentID). Example: host type 126,
        // localPref 65535, RTP 1 gives 2113929216 + 16776960 + 255 = 2130706431.
        priority = TYPE_PREFERENCE_WEIGHT * typePreference + tempPriority;
        // The same value with the peer reflexive type; CandidatePair sends it in the PRIORITY
        // attribute of connectivity checks.
        peerPriority = TYPE_PREFERENCE_WEIGHT * PEER_REFLEXIVE_TYPE + tempPriority;
    }
    
    /**
     * This constructor is used to create peer-reflexive candidates that are found in the middle of
     * a Binding Request/Response exchange.
     * 
     * @param response the response that contains the new transport address info
     * @param localCandidate the local (active?) candidate used to find this new candidate
     */
    protected Candidate(Response response, Candidate localCandidate) {
        // Takes the priority from the response's PRIORITY attribute, which is 0 when the attribute
        // was missing. peerPriority is never set here.
        this.transportAddress = response.getReflexiveAddress();
        this.typePreference = PEER_REFLEXIVE_TYPE;
        this.componentID = localCandidate.getComponentID();
        this.priority = response.getPriority();
        this.base = localCandidate.getBase();
        this.serverAddress = localCandidate.getServerAddress();
        this.stun = localCandidate.getStun();
        // localCandidate must have a Stun object, or this line throws NullPointerException.
        this.hostAddress = this.stun.getHostAddress();
        
        // Uses base's toString (address:port), unlike the other constructor, which uses only the
        // base IP, so the two foundations differ for the same base.
        this.foundationID = "" + PEER_REFLEXIVE_TYPE + base + serverAddress;
    }
    
    /**
     * Returns a String representation of this Candidate.
     * 
     */
    public String toString() {
        return "Address: " + transportAddress + ", " + "Type: " + typePreference + 
               ", Priority: " + priority + ", " + "Component ID: " + componentID + 
               ", Base: " + base + ", Host: " + hostAddress;
    }
    
    /**
     * Gets the transport address.
     * 
     * @return the transport address
     */
    public Address getTransportAddress() {
        return transportAddress;
    }
    
    /**
     * Gets the transport protocol.
     * <p>
     * <b>Note:</b> Only UDP is supported!
     * 
     * @return the transport protocol
     */
    public String getTransportProtocol() {
        return TRANSPORT_PROTOCOL_UDP;
    }
    
    /**
     * Gets the candidate type preference.
     * 
     * @return the candidate type preference
     */
    public byte getTypePreference() {
        return typePreference;
    }
    
    /**
     * Gets the component ID.
     * 
     * @return the component ID
     */
    public short getComponentID() {
        return componentID;
    }
    
    /**
     * Gets the foundation ID.
     * 
     * @return the foundation ID
     */
    public String getFoundationID() {
        return foundationID;
    }
    
    /**
     * Gets the candidate priority.
     * 
     * @return the candidate priority
     */
    public int getPriority() {
        return priority;
    }
    
    /**
     * Gets the base address.
     * <p>
     * <b>Note:</b> May be null when a Candidate is used as part of a CandidatePair.
     * 
     * @return the base address
     */
    public Address getBase() {
        return base;
    }
    
    /**
     * Gets the server address.
     * <p>
     * <b>Note:</b> May be null when a Candidate is used as part of a CandidatePair.
     * 
     * @return the server address
     */
    protected Address getServerAddress() {
        return serverAddress;
    }
    
    /**
     * Gets the host address.
     * 
     * @return the host address
     */
    protected Address getHostAddress() {
        return hostAddress;
    }
    
    /**
     * Gets the Stun object.
     * 
     * @return the Stun object
     */
    protected Stun getStun() {
        return stun;
    }
    
    protected int getPeerPriority() {
        return peerPriority;
    }
    
    protected boolean isIPv4() {
        // A colon in the address is taken to mean IPv6; transportAddress and its address must not
        // be null.
        if(transportAddress.getAddress().indexOf(':') == -1)
            return true;
        else
            return false;
    }
}
