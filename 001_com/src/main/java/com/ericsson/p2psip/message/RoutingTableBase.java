package com.ericsson.p2psip.message;

import com.ericsson.p2psip.util.BitUtils;

import java.util.Vector;

/**
 * Base class for TLVs carrying a list of PeerInfo TLVs.
 */

public abstract class RoutingTableBase extends TlvObject{

    protected Vector peerInfos;
    protected int entryCount;

    private RoutingTableBase(){
	super(0, (byte)0, 0);
    }

/**
 * Constructor
 * <p>
 * @param access the access bits for this TLV
 * @param peerInfos the vector of PeerInfo TLVs
 * @param type the type of this TLV
 */
    public RoutingTableBase(int access, Vector peerInfos, byte type){
        super(access, type, 0);
        // The caller's vector is kept, not copied; entries added to it later are not counted in
        // length or entryCount.
        this.peerInfos = peerInfos;

        entryCount = peerInfos.size();
        // One byte for the entry count, plus the total size of each PeerInfo. Example: two
        // PeerInfos of 30 bytes each give 61.
        length = 1;
        for(int i = 0; i < entryCount; i++){
            PeerInfo tempO = (PeerInfo)peerInfos.elementAt(i);
            length += tempO.getTotalLength();
        }
    }

    public RoutingTableBase(RoutingTableBase obj){
        super(obj);

        this.peerInfos = new Vector();

        for(int i = 0; i < obj.peerInfos.size(); i++){
	    PeerInfo tempO = (PeerInfo)obj.peerInfos.elementAt(i);
	    this.peerInfos.addElement(new PeerInfo(tempO));
	}
        this.entryCount = obj.entryCount;
    }

    public byte []getBytes(){

        byte []bytes = new byte[getTotalLength()];

        byte []tlv = super.getBytes();
        int pos = 0;
        System.arraycopy(tlv, 0, bytes, pos, 6);
        pos += 6;

        // The count takes one byte, so only 0..255 entries encode correctly.
        bytes[pos] = BitUtils.setBitFieldByte((byte)0, (byte)0, 8, (byte)entryCount);
        pos++;

        for (int i = 0; i < entryCount; i++) {
	    tlv = ((PeerInfo) peerInfos.elementAt(i)).getBytes();
            System.arraycopy(tlv, 0, bytes, pos, tlv.length);
            pos += tlv.length;
        }

        return bytes;
    }

    public Vector getPeerInfos(){
	return peerInfos;
    }

}
