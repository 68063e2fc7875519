/*
 * Represents a peer as a TLV object: its ID bytes, an optional unhashed ID, an optional uptime and
 * a list of AddressInfo children. It can be built from raw ID bytes with a caller-given length,
 * deep-copied from another PeerInfo, or derived from a Peer plus ConfigData. The add methods
 * append a child and grow objectLength by that child's tlvSize(), which keeps the buffer that
 * getBytes allocates matched to what it writes. getBytes emits the header, the ID, the unhashed
 * ID, the uptime, then the address infos in insertion order. getPeerObject converts the data back
 * into a Peer.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class PeerInfo extends TlvObject{

    private byte[] peerID;
    private short peerIDLength = 0;
    private UnhashedID unhashedId = null;
    /**
     * Holds AddressInfo elements; their order here is the order in which they are encoded.
     */
    private Vector addressInfos;
    private Uptime uptime;


    protected PeerInfo() {
        super(0, (byte) 0, 0);
    }

    /**
     * objectLength starts at totalLength, and each later add(...) call increases it by the added
     * child's size.
     */
    public PeerInfo(int AB,int totalLength, byte[] peerID, short peerIDLength) {

        super(AB,P2ppConstants.PEER_INFO, totalLength);
        this.peerIDLength = peerIDLength;

        this.peerID = new byte[this.peerIDLength];
        // Copies only the first peerIDLength bytes, so the given array must hold at least that
        // many.
        System.arraycopy(peerID, 0, this.peerID, 0, peerIDLength);
        this.addressInfos = new Vector();

        this.uptime = null;
    }

    public PeerInfo(PeerInfo orig) {

        // Reuses orig.objectLength, which already counts the children copied below; they are
        // therefore assigned directly rather than through add(...), which would count them again.
        super(orig.AB, P2ppConstants.PEER_INFO, orig.objectLength);

        this.peerIDLength = orig.peerIDLength;
        this.peerID = new byte[orig.peerID.length];
        System.arraycopy(orig.peerID, 0, this.peerID, 0, orig.peerID.length);

        if (orig.unhashedId != null)
            this.unhashedId = new UnhashedID(orig.unhashedId);
        else
            this.unhashedId = null;

        if (orig.uptime != null)
            this.uptime = new Uptime(orig.uptime);
        else
            this.uptime = null;

        this.addressInfos = new Vector();
        // Each AddressInfo is rebuilt with its copy constructor, so the two lists share no
        // elements.
        for (int i = 0; i < orig.addressInfos.size(); i++) {
            AddressInfo origAi = (AddressInfo) orig.addressInfos.elementAt(i);
            this.addressInfos.addElement(new AddressInfo(origAi));
        }

    }

    public PeerInfo(Peer peer, ConfigData cfgData) {
        super(0, (byte) 0, 0);
        this.addressInfos = new Vector();

        this.peerIDLength = (short) peer.getPeerID().getLength();
        this.peerID = new byte[this.peerIDLength];
        System.arraycopy(peer.getPeerID().getId().getBytes(), 0, this.peerID, 0, this.peerIDLength);
        // The body starts as just the ID bytes; the add calls below then grow it.
        this.objectLength = this.peerIDLength;

        IPEndpoint ipe = peer.getIpEndpoint();
        // An AddressInfo is added only when the peer has an endpoint and the configured transport
        // is TCP; otherwise none is added.
        if (ipe != null &&
                cfgData.isTransportTCP()) {
            byte[] ipeBytes = IPEndpoint.ipStrToBytes(ipe.getIpAddress());
            AddressInfo ai = IceUtils.createNonIceAddressInfo(ipeBytes, ipe.getPort(), ipe.getVersion(), ipe.getTransport());
            add(ai);
        }

        if (peer.getUnhashedID() != null) {
            byte[] uhiBytes = peer.getUnhashedID().getBytes();
            UnhashedID uhi = new UnhashedID(1, uhiBytes.length, uhiBytes);
            add(uhi);
        }
    }

    public void add(UnhashedID id) {
        this.unhashedId = id;
        // Keeps the length in step so that getBytes allocates enough room for this child.
        this.objectLength += this.unhashedId.tlvSize();
    }

    public void add(AddressInfo ai) {
        this.addressInfos.addElement(ai);
        this.objectLength += (ai.tlvSize());
    }

    public byte[] getBytes() {

        byte[] temp;
        // The buffer size comes from tlvSize(), which relies on objectLength having been grown for
        // every child.
        byte[] b = new byte[this.tlvSize()];
        temp = super.getBytes();

        int index = 0;

        // The first six bytes of the TlvObject encoding are the header.
        System.arraycopy(temp, 0, b, index, 6);
        index += 6;

        System.arraycopy(peerID, 0, b, index, this.peerIDLength);
        index += this.peerIDLength;

        // The unhashed ID and the uptime are optional and are skipped when null, so the address
        // infos follow directly after whichever parts are present.
        if (this.unhashedId != null) {
            temp = this.unhashedId.getBytes();
            System.arraycopy(temp, 0, b, index, this.unhashedId.tlvSize());
            index += this.unhashedId.tlvSize();
        }

        if (this.uptime != null) {
            temp = this.uptime.getBytes();
            System.arraycopy(temp, 0, b, index, this.uptime.tlvSize());
            index += this.uptime.tlvSize();
        }

        for (int i = 0; i < this.addressInfos.size(); i++) {
            AddressInfo ai = (AddressInfo) this.addressInfos.elementAt(i);
            temp = ai.getBytes();

            System.arraycopy(temp, 0, b, index, ai.tlvSize());
            index += ai.tlvSize();
        }

        return b;
    }

    public String toString() {
        String contents = new String("");
        contents += "<Peer-Info>\n";

        contents += super.toString();

        contents += "  Peer-ID: ";
        // Each ID byte is shown unsigned in hex, so -1 prints as ff.
        for (int i = 0; i < this.peerIDLength; i++) {
            contents += Integer.toHexString(0xff & peerID[i]) + " ";
        }
        contents += " (" + this.peerIDLength;
        contents += ") bytes";
        PeerID pid = new PeerID(peerID);
        contents += ", " + pid.toString(2) + "\n";

        if (this.unhashedId != null) {
            contents += this.unhashedId.toString();
        }
        if (this.uptime != null) {
            contents += this.uptime.toString();
        }
        for (int i = 0; i < this.addressInfos.size(); i++) {
            AddressInfo ai = (AddressInfo) this.addressInfos.elementAt(i);
            contents += ai.toString();
        }

        contents += "</Peer-Info>\n";
        return contents;
    }

    public AddressInfo getFirstAddressInfo() {

        if (this.addressInfos.isEmpty()) {
            return null;
        }
        return (AddressInfo) this.addressInfos.elementAt(0);
    }

    /** returns the i'th address info, with first address info corresponding to i=0 */

    public AddressInfo getAddressInfoAt(int i) {

        // Only the upper bound is checked here; a negative index makes Vector.elementAt throw the
        // same exception type.
        if (i >= this.addressInfos.size()) {
            throw new ArrayIndexOutOfBoundsException("PeerInfo.getAddressInfoAt( ): i=" + i +
                    ", addressInfos.size()=" + addressInfos.size());
        }
        return (AddressInfo) this.addressInfos.elementAt(i);
    }

    /**
     * Returns the internal Vector itself, not a copy.
     */
    public Vector getAddressInfos() {
        return this.addressInfos;
    }

    public UnhashedID getUnhashedID() {
        return this.unhashedId;
    }

    public byte[] getPeerID() {
        return this.peerID;
    }

    public PeerID getPeerIDObject() {
        return new PeerID(this.peerID, this.peerIDLength);
    }

    public Peer getPeerObject() {
        PeerID pid = new PeerID(this.peerID, this.peerIDLength);
        Peer peer = null;
        // The Peer gets the endpoint of the first address info, or a null endpoint when the list
        // is empty.
        if (!(this.addressInfos.isEmpty())) {
            AddressInfo addressInfo = getFirstAddressInfo();
            IPEndpoint ipe = addressInfo.getIpEndpoint();
            peer = new Peer(pid, ipe);
        } else {
            peer = new Peer(pid, null);
        }
        if (this.unhashedId != null) {
            // Turns the unhashed ID bytes into a String using the platform default charset.
            peer.setUnhashedID(new String(this.unhashedId.getValue()));
        }
        return peer;
    }

    public short getPeerIDLength() {
        return this.peerIDLength;
    }

    public int getNumberOfAddressInfos() {
        return this.addressInfos.size();
    }

    public void add(Uptime uptime) {
        this.uptime = uptime;
        // Grows objectLength the same way as the other add methods so that getBytes has room for
        // the uptime.
        this.objectLength += this.uptime.tlvSize();
    }

    public Uptime getUptime() {
        return this.uptime;
    }
}
