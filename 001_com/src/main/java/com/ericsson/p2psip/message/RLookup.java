package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;

/** 
 * Implements the R-Lookup TLV object. Contains a kind-id value that specifies
 * the kind of the restored data.
 */  
public class RLookup extends TlvObject implements Encodable{
    
    private int kindId;
    
    
    /** 
     * Hidden constructor. 
     */
    protected RLookup(){
        super(0, (byte)0, 0);
    }
    
    
    /** 
     * Copy constructor. Creates an identical copy of the given value.
     *
     * @param d The value from which the new value is created.
     */
    public RLookup(RLookup d){
        // Copies only the header and kindId; there is no other state.
        super(d);
        kindId = d.kindId;
    }
    
    
    /** 
     * Constructor.
     *
     * @param access The access value of this TLV, bypass this value to the parent.
     * @param kindId Kind-Id for this TLV object.
     */
    public RLookup(int access, int kindId){
        // Length 4 is the size of the Kind-ID written by getBytes.
        super(access, P2ppConstants.RLOOKUP, 4);
        this.kindId = kindId;
    }
    
    
    /** 
     * Returns this object in a encoded form that can be sent over the network.
     *
     * @return  Returns this object in a encoded form that can be sent over the network.
     */
    public byte[] getBytes(){

        // Total is the 6-byte header plus the 4-byte Kind-ID.
        byte []bytes = new byte[getTotalLength()];
        byte []tlv = super.getBytes();
        System.arraycopy(tlv, 0, bytes, 0, 6);
        int pos = 6;

        System.arraycopy(BitUtils.toBytes(kindId), 0, bytes, pos, 4);
        pos += 4;

        return bytes;
    }
    
    
    /** 
     * Returns the Kind-Id value.
     *
     * @return Kind-Id in integer format.
     */
    public int getKindId(){
        return kindId;
    }
    
    
	/**
	 * Returns a string representation of this TLV.
	 * 
	 * @return a string representation of this TLV.
	 */
    public String toString(){
        
        String str = new String("<RLookup>\n");
        str += super.toString();

        str += "  Kind-ID: " + kindId + "\n";

        str += "</RLookup>\n";

        return str;
    }
    
}
