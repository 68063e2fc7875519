/*
 * Encodes an acknowledgement TLV element of type 16 whose four-byte body says whether the acked
 * message was a request or a response. getBytes writes the six header bytes produced by TlvObject
 * first, then the reqOrResp octet, then three reserved zero octets. toString and
 * getReqOrRespAsString render that same octet for logs.
 */
package com.ericsson.p2psip.p2ppparser;

public class AckData extends TlvObject {
    
    
    /**
     * Request, represents value 0 for AckData Type.
     */
    public static final byte REQUEST = 0;
    /**
     * Response, represents value 1 for AckData Type.
     */
    public static final byte RESPONSE = 1;
    
    
    private byte reqOrResp;
    
    
    /**
     * 
     * @param ab The A/B bits
     * @param reqOrResp Denotes whether an acked request is present or an acked response.
     */
    public AckData(int ab, byte reqOrResp) {
        // The fixed object length of 4 covers the reqOrResp octet plus the three reserved octets
        // written by getBytes.
        super(ab, (byte) 16, 4);
        this.reqOrResp = reqOrResp;    
    }

    public AckData(AckData ad) {
        super(ad);
        reqOrResp = ad.reqOrResp;
    }

    public byte[] getBytes() {
        byte [] acDaBs = new byte[tlvSize()];
        byte [] superBytes = super.getBytes();
        
        int offset = 0;
        // Only the first six bytes of the TlvObject encoding are used, so the body starts at
        // offset 6.
        System.arraycopy(superBytes, 0, acDaBs, 0, 6);
        
        offset += 6;
        
        acDaBs[offset] = reqOrResp;
        offset++;
        //'Reserved'
        acDaBs[offset] = 0;
        offset++;
        acDaBs[offset] = 0;
        offset++;
        acDaBs[offset] = 0;

        return acDaBs;
    }

    public byte getReqOrResp() {
        return reqOrResp;
    }

    public String getReqOrRespAsString() {
        String reqOrRespStr = "unknown";
        
        // Any value other than REQUEST (0) or RESPONSE (1), for example 5, yields "unknown".
        if (reqOrResp == REQUEST)
            reqOrRespStr = "request";
        else if (reqOrResp == RESPONSE)
            reqOrRespStr = "response";
        
        return reqOrRespStr;
    }

    public String toString() {
        String str = new String("<AckData>\n");
        
        str += super.toString();
        str += "  Req or resp: "+reqOrResp+" ("+getReqOrRespAsString()+")\n";
        
        str += "</AckData>\n";
        return str;
    }
    
}
