package com.selrivex.ice;

/**
 * The Candidate class contains a candidate with an address (consisting of a host and a
 * port), a transport protocol, a type, priority, foundation and a componentId.
 */
public class Candidate
{
    // ------------------------------------------------------------------------------------------
    // P U B L I C   C O N S T A N T S
    // ------------------------------------------------------------------------------------------
    public static final byte TYPE_PREF_HOST = 126;
    public static final byte TYPE_PREF_SERVER_REFLEXIVE = 100;
    public static final byte TYPE_PREF_PEER_REFLEXIVE = 110;

    public static final byte KIND_HOST = 0;
    public static final byte KIND_SERVER_REFLEXIVE = 1;
    public static final byte KIND_RELAYED = 2;

    // ------------------------------------------------------------------------------------------
    // P R O T E C T E D   C O N S T A N T S
    // ------------------------------------------------------------------------------------------
    protected static final int MAX_PORT = 65535;

    /**
     * 2^24, so the type preference sits in the top byte; 256 shifts the local preference into the
     * middle bytes.
     */
    protected static final int TYPE_PRIORITY_WEIGHT = 16777216;
    protected static final short LOCAL_PREF_WEIGHT = (short)256;
    protected static final byte COMPONENT_WEIGHT = 1;

    // ------------------------------------------------------------------------------------------
    // P R I V A T E   C O N S T A N T S
    // ------------------------------------------------------------------------------------------
    private static final String TRANSPORT_UDP = "UDP";

    // ------------------------------------------------------------------------------------------
    // V A R I A B L E S
    // ------------------------------------------------------------------------------------------
    private TransportAddress address;

    private String foundation;
    private int priority;
    private int pairPriority;
    private short componentId;
    private byte type; // Can be host, server-reflexive, or peer-reflexive

    private TransportAddress base;
    private TransportAddress related; // Server the candidate was obtained from
    private TransportAddress host;
    private StunClient socket;

    // ------------------------------------------------------------------------------------------
    // C O N S T R U C T O R S
    // ------------------------------------------------------------------------------------------
    public Candidate(
        TransportAddress address,
        byte type,
        short componentId,
        int priority,
        String foundation
        )
    {
        this.address = address;
        this.type = type;
        this.componentId = componentId;
        this.priority = priority;
        this.foundation = foundation;

        this.base = address;
        this.related = null;
        this.host = null;
        this.socket = null;
    }

    /**
     * Builds a local candidate and derives foundation and priority from type, base and related
     * server.
     */
    public Candidate(
        TransportAddress address,
        byte type,
        int localPref,
        short componentId,
        TransportAddress base,
        TransportAddress related,
        TransportAddress host,
        StunClient socket)
    {
        this.address = address;
        this.type = type;
        this.componentId = componentId;

        this.base = base;
        this.related = related;
        this.host = host;
        this.socket = socket;
        // With byte type first, + adds numbers only if the next operand is numeric; base.getHost()
        // is a String, so this is string concatenation, e.g. "126" + host + related.
        foundation = type+base.getHost()+related;

        // Example: host type 126, localPref 1, component 1 gives 126*16777216 + 256 + 255 =
        // 2113929727. A localPref of 65536 or more, or a component above 256, overlaps the other
        // fields.
        priority = TYPE_PRIORITY_WEIGHT*type +
                   LOCAL_PREF_WEIGHT*localPref +
                   COMPONENT_WEIGHT*(256 - componentId);

        // Priority the candidate would have as a peer-reflexive candidate
        pairPriority = TYPE_PRIORITY_WEIGHT*TYPE_PREF_PEER_REFLEXIVE +
                       LOCAL_PREF_WEIGHT*localPref +
                       COMPONENT_WEIGHT*(256 - componentId);
    }

    /**
     * Peer-reflexive candidate learned from a check response; it reuses the local candidate's
     * base, related server and socket.
     */
    protected Candidate(StunResponse response, Candidate localCandidate)
    {
        // Because we don't generate the address for the candidate
        // We get this address from the response message
        this.address = response.getMappedAddress();
        // Type is PEER-REFLEXIVE
        type = Candidate.TYPE_PREF_PEER_REFLEXIVE;
        // Get componentId from the localCandidate
        componentId = localCandidate.getComponentId();
        // Priority comes from the PRIORITY attribute of the response
        priority = response.getReservedValue();

        // Inherit base from local candidate
        base = localCandidate.getBase();
        related = localCandidate.getRelated();
        // socket is from which we sent the request and received response
        socket = localCandidate.getSocket();
        // Here host is the socket's bound address, not copied from the local candidate.
        host = socket.getLocalAddress();

        // PEER-REFLEXIVE kind get the foundation from the local candidate
        foundation = ""+Candidate.TYPE_PREF_PEER_REFLEXIVE+base+related;
    }

    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        String candidateString = "Address: "+address+", "+
                                 "Type: "+type+", "+
                                 "Priority: "+priority+", "+
                                 "Component ID: "+componentId+", "+
                                 "Base: "+base+", "+
                                 "Host: "+host;
        return candidateString;
    }

    public TransportAddress getAddress()
    {
        return address;
    }

    public String getTransport()
    {
        return TRANSPORT_UDP;
    }

    public byte getType()
    {
        return type;
    }

    public short getComponentId()
    {
        return componentId;
    }

    public String getFoundation()
    {
        return foundation;
    }

    public int getPriority()
    {
        return priority;
    }

    protected TransportAddress getBase()
    {
        return base;
    }

    protected TransportAddress getRelated()
    {
        return related;
    }

    protected TransportAddress getHost()
    {
        return host;
    }

    protected StunClient getSocket()
    {
        return socket;
    }

    protected int getPairPriority()
    {
        return pairPriority;
    }

    /**
     * Any ':' in the host counts as IPv6; a hostname-only string counts as IPv4.
     */
    protected boolean isIpv4()
    {
        if(address.getHost().indexOf(':') == -1)
            return true;

        return false;
    }
}
