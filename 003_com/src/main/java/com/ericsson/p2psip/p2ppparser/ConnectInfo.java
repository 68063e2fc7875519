/*
 * Models a Connect-Info TLV whose 4-byte body holds one peer-type byte followed by three zero
 * bytes, laid out after the first 6 bytes from the TlvObject base. toString names the peer type
 * through IceUtils.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceUtils;

/**
 * This class implements the Connect-Info type TLV object specified in P2PP specification.
 * 
 */
public class ConnectInfo extends TlvObject{

    public static final int CONN_ALIVENESS_CHECK = 0;

    private byte peerType;

    public ConnectInfo (int AB, int peerType) {
        super(AB, P2ppConstants.CONNECT_INFO, 4);

        // The cast keeps only the low 8 bits, so a peerType of 300 is stored as 44.
        this.peerType = (byte) peerType;
    }

    public ConnectInfo( ConnectInfo another ) {
        super(another);

        this.peerType = another.peerType;
    }

    public byte[] getBytes() {
        int    index = 0;
        byte[] b = new byte[tlvSize()];
        byte[] bytes = null;

        bytes = super.getBytes();
        System.arraycopy(bytes, 0, b, index, 6);
        index += 6;
        // getBytes writes up to index 9, so it relies on tlvSize() giving at least 10 bytes for
        // the body length of 4.
        b[index] = peerType;
        index++;
        b[index] = 0;   // empty
        index++;
        b[index] = 0;   // empty
        index++;
        b[index] = 0;   // empty

        return b;
    }

    public int getPeerType() { return this.peerType; }

    public String toString() {
        String contents = new String( "<ConnectInfo>\n" );
        contents += super.toString();
        contents += "  Peer type: " + peerType + " (" + IceUtils.peerTypeToStr(peerType) + ")\n";
        contents += "</ConnectInfo>\n";
        return contents;
    }
}
