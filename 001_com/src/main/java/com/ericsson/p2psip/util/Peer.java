package com.ericsson.p2psip.util;

import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.timer.TimerFacade;

/**
 * This class holds information about peer in P2PSIP, such as its ID, IP endpoint, and timestamps. Note that, as the ID is obtained
 * by calculating the SHA of the peer's identifier, some peers will have an empty IP endpoint.
 */
public class Peer {
    private String unhashedId;
    private IPEndpoint endpoint;
    private PeerID peerId;
    private long timestamp;
    private int status;


    /**
     * All fields start empty. A timestamp of -1 and a status of -3 are the initial values that
     * every constructor except the copy constructor sets.
     */
    public Peer() {
        unhashedId = null;
        endpoint = null;
        peerId = null;
        timestamp = -1L;
        status = -3;
    }

    /**
     * The Peer-ID is the 20-byte SHA-1 of the identifier's bytes. String.getBytes() uses the
     * platform default charset, so a non-ASCII identifier can hash differently on different
     * platforms.
     */
    public Peer(String id) {
        this.unhashedId = id;
        byte[] idBytes = id.getBytes();
        byte[] hashed = new byte[20];
        Sha1.computeSha1(idBytes, idBytes.length, hashed);
        this.peerId = new PeerID(hashed, 20);
        this.status = -3;
        this.timestamp = -1L;
    }

    /**
     * A null endpoint is rejected here, before any field is set.
     */
    public Peer(IPEndpoint ipe) {
        if (ipe == null) {
            throw new NullPointerException("Peer.<init>(IPEndpoint): Argument 'ipe' is NULL!");
        }

        this.endpoint = ipe;

        // The unhashed ID is the address text immediately followed by the port number, with no
        // separator. This string is the input to the hash below.
        this.unhashedId = new StringBuilder().append(ipe.getAddress()).append(ipe.getPort()).toString();
        byte[] idBytes = unhashedId.getBytes();
        byte[] hashed = new byte[20];
        Sha1.computeSha1(idBytes, idBytes.length, hashed);
        this.peerId = new PeerID(hashed, 20);

        this.status = -3;
        this.timestamp = -1L;
    }

    /**
     * The arguments are stored as given, without copying. No hash is computed, and the unhashed ID
     * stays null.
     */
    public Peer(PeerID id, IPEndpoint ipe) {
        this.peerId = id;
        this.endpoint = ipe;
        this.unhashedId = null;
        this.status = -3;
        this.timestamp = -1L;
    }

    /**
     * The endpoint and Peer-ID are copied through their copy constructors, so the new Peer does
     * not share them with src. src.peerId must not be null, because PeerID's copy constructor
     * reads from it.
     */
    public Peer(Peer src) {
        this.unhashedId = src.unhashedId;
        if (src.endpoint != null) {
            this.endpoint = new IPEndpoint(src.endpoint);
        } else {
            this.endpoint = null;
        }
        this.peerId = new PeerID(src.peerId);
        this.status = src.status;
        this.timestamp = src.timestamp;
    }

    /**
     * The Peer-ID is built as 20 bytes from the HIT's bits. See the PeerID(HostIdentityTag, int)
     * constructor.
     */
    public Peer(HostIdentityTag hit, IPEndpoint ipe) {
        this.peerId = new PeerID(hit, 20);
        this.endpoint = ipe;
        this.unhashedId = null;
        this.status = -3;
        this.timestamp = -1L;
    }


    public String getUnhashedId() {
        return unhashedId;
    }

    public void setUnhashedId(String id) {
        this.unhashedId = id;
    }

    public IPEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(IPEndpoint ipeIn) {
        this.endpoint = ipeIn;
    }

    public PeerID getPeerId() {
        return peerId;
    }

    public void setPeerId(PeerID idIn) {
        this.peerId = idIn;
    }


    @Override
    public String toString() {
        String s = "";

        s = new StringBuilder().append(s).append("Peer-ID: ").toString();
        if (this.peerId != null) {
            s = new StringBuilder().append(s).append(this.peerId.toString()).toString();
        } else {
            s = new StringBuilder().append(s).append("null").toString();
        }

        if (this.unhashedId != null) {
            s = new StringBuilder().append(s).append(", Unhashed-ID: ").toString();
            s = new StringBuilder().append(s).append(this.unhashedId).toString();
        }

        if (this.endpoint != null) {
            s = new StringBuilder().append(s).append(", IP-endpoint: ").toString();
            s = new StringBuilder().append(s).append(this.endpoint.toString()).toString();
        } else {
            s = new StringBuilder().append(s).append(", (no IP)").toString();
        }

        return s;
    }

    /**
     * This matches toString() except that the Peer-ID is rendered with PeerID.toHexString().
     */
    public String toHexString() {
        String s = "";

        s = new StringBuilder().append(s).append("Peer-ID: ").toString();
        if (this.peerId != null) {
            s = new StringBuilder().append(s).append(this.peerId.toHexString()).toString();
        } else {
            s = new StringBuilder().append(s).append("null").toString();
        }

        if (this.unhashedId != null) {
            s = new StringBuilder().append(s).append(", Unhashed-ID: ").toString();
            s = new StringBuilder().append(s).append(this.unhashedId).toString();
        }

        if (this.endpoint != null) {
            s = new StringBuilder().append(s).append(", IP-endpoint: ").toString();
            s = new StringBuilder().append(s).append(this.endpoint.toString()).toString();
        } else {
            s = new StringBuilder().append(s).append(", (no IP)").toString();
        }

        return s;
    }


    /**
     * Unlike the string methods, this does not check for a null Peer-ID.
     */
    public String getHexId() {
        return this.peerId.toHexString();
    }


    /** Prints the Peer object for all information, but prints the Peer-ID differently from <code>toString()</code>.
     * This method calls the <code>toStringAt()</code> method of the <code>PeerID</code> class to print the Peer-ID.
     * @return the formatted Peer object.
     */
    public String toStringAt(int base) {
        String s = "";

        s = new StringBuilder().append(s).append("Peer-ID: ").toString();
        if (this.peerId != null) {
            s = new StringBuilder().append(s).append(this.peerId.toStringAt(base)).toString();
        } else {
            s = new StringBuilder().append(s).append("null").toString();
        }

        if (this.unhashedId != null) {
            s = new StringBuilder().append(s).append(", Unhashed-ID: ").toString();
            s = new StringBuilder().append(s).append(this.unhashedId).toString();
        }

        // Unlike toString(), nothing is appended when there is no endpoint.
        if (this.endpoint != null) {
            s = new StringBuilder().append(s).append(", IP-endpoint: ").toString();
            s = new StringBuilder().append(s).append(this.endpoint.toString()).toString();
        }

        return s;
    }

    /** Prints the Peer object, but not as explicitly as <code>toString()</code>.
     * It returns only the IP-endpoint and the un-hashed ID if one is available.
     * @return the formatted Peer object.
     */
    public String describe() {
        // Returns an empty string when both the endpoint and the unhashed ID are null.
        String s = "";

        if (this.endpoint != null) {
            s = new StringBuilder().append(s).append(this.endpoint.toString()).toString();
        }

        if (this.unhashedId != null) {
            s = new StringBuilder().append(s).append(" (").toString();
            s = new StringBuilder().append(s).append(this.unhashedId).toString();
            s = new StringBuilder().append(s).append(")").toString();
        }

        return s;
    }

    /** Compare two peers by their Peer-IDs.
     */
    public boolean isSamePeer(Peer b) {
        // Both peers must have a non-null Peer-ID. Only the IDs are compared, so the endpoints may
        // differ.
        int tmp = this.peerId.compareTo(b.peerId);
        if (tmp == 0) {
            return true;
        } else {
            return false;
        }
    }

    public int compareTo(Peer b) {
        return getPeerId().compareTo(b.getPeerId());
    }

    /** Returns the larger of the two peers.
     * @param a the first Peer instance.
     * @param b the second Peer instance.
     * @return the larger of the two peers.
     */
    public static Peer max(Peer a, Peer b) {
        int tmp = a.compareTo(b);
        // On a tie (equal Peer-IDs), a is returned.
        if (tmp >= 0) {
            return a;
        } else {
            return b;
        }
    }

    /** Returns the smaller of the two peers.
     * @param a the first Peer instance.
     * @param b the second Peer instance.
     * @return the smaller of the two peers.
     */
    public static Peer min(Peer a, Peer b) {
        int tmp = a.compareTo(b);
        // On a tie (equal Peer-IDs), a is returned.
        if (tmp <= 0) {
            return a;
        } else {
            return b;
        }
    }


    public void setStatus(int statIn) {
        this.status = statIn;
    }

    public int getStatus() {
        return status;
    }

    /** Given the 'age', sets the timestamp equal to the current timestamp, offset by the age.
     */
    public void setTimestampOffset(int timestamp) {
        // The age is subtracted from the current time. For example, if the current time is 1000
        // and the age is 30, the timestamp becomes 970, in TimerFacade's time units.
        this.timestamp = (TimerFacade.currentTime() - timestamp);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
