/*
 * Encodes a connection-info TLV element of type 15 carrying one peer-type octet and three reserved
 * zero octets after the six TLV header bytes copied from TlvObject.getBytes. toString names the
 * peer type through IceUtils.getRoleName.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.ice.IceUtils;

public class ConnectInfo extends TlvObject {
    
    
    public static final int PEER_TYPE_DEFAULT = 0;
    
    private byte peerType;

    public ConnectInfo(int ab, int peerType) {
        // The int peerType is narrowed to a byte, so only its low eight bits are kept; for
        // example, 300 becomes 44.
        super(ab, (byte) 15, 4);
        this.peerType = (byte)peerType;
    }
    
    
    public ConnectInfo(ConnectInfo ci) {
        super(ci);
        peerType = ci.peerType;
    }
    
    
    public byte[] getBytes() {
        
        byte [] conInfoBs = new byte[tlvSize()];
        byte [] superBytes = super.getBytes();
        
        int offset = 0;
        System.arraycopy(superBytes, 0, conInfoBs, 0, 6);
        
        offset += 6;
        
        conInfoBs[offset] = peerType;
        offset++;
        //'Reserved'
        conInfoBs[offset] = 0;
        offset++;
        conInfoBs[offset] = 0;
        offset++;
        conInfoBs[offset] = 0;
        
        return conInfoBs;
    }

    /**
     * The byte is sign-extended on return, so a stored 0xC8 comes back as -56, not 200.
     */
    public int getPeerType() {
        return peerType;
    }

    public String toString() {
        String str = new String("<ConnectInfo>\n");
        
        str += super.toString();
        str += "  Peer type: "+peerType+" ("+IceUtils.getRoleName((int) peerType)+")\n";
        
        str += "</ConnectInfo>\n";
        return str;
    }
}
