package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

/**
 * Type-7 TLV holding seven flag bits in one 32-bit word; all other bits are written as zero.
 */
public class RequestOptions extends TlvObject implements P2ppConstants{
    /* If I-bit is set, error MUST be returned when a responsible Peer notices inconsistency in peers' perception of
       responsible Peer at Resource-ID. Likewise, if when R-bit is unset, both E- and I- bits MUST be considered unset
       by forwarding peer.   */

    boolean iBit = false;
    /* Lookup keys and data within payload MUST be presented in plaintext raw format.*/

    boolean pBit = false;

    /* requests that only Peer-IDs owned by the requesting Peer SHOULD be returned.*/
    boolean rBit = false;

    /* Neighbor lookup, peer lookups, and/ resource lookups that match policy MUST fail */
    boolean nBit = false;


    /* Recipient MUST store and return the data in plaintext */
    boolean eBit = false;

    /*  Recipient MUST store and return data in encrypted format */
    boolean aBit = false;

    /* Receiving peer SHOULD generate a non-error response before forwarding an asynchronous request. This response
       indicates the peer that is responsible for the request, but not necessarily the target, although this can be
       determined by examining the Peer-ID in the PLeaseRequestResponse. Additionally, the receiving peer SHOULD
       generate an error response if the request cannot be handled properly. Therefore, if S-bit is unset, a request-
       result-response (asynchronous) reply MAY be returned to the originator in two steps: A non-error
       RequestResultResponse MAY be returned immediately after the request has been inspected. A second
       RequestResultResponse (error response) MAY be generated if any errors are encountered later while processing
       and there is no valid route back to the source of the request message.*/

    boolean sBit = false;


    /**
     * This is the length of the value only; the 6-byte header comes on top.
     */
    private final static int requestOptionsLength = 4;



    private RequestOptions() {
        super(0, (byte) 0, 0);
    }

    public RequestOptions(RequestOptions another){
        super(another);
        this.iBit = another.iBit;
        this.pBit = another.pBit;
        this.rBit = another.rBit;
        this.nBit = another.nBit;
        this.eBit = another.eBit;
        this.aBit = another.aBit;
        this.sBit = another.sBit;
    }

    public RequestOptions(int AB, boolean i, boolean p, boolean r, boolean n, boolean e, boolean a, boolean s) {
        super(AB, P2ppConstants.REQUEST_OPTIONS, requestOptionsLength);
        iBit = i;
        pBit = p;
        rBit = r;
        nBit = n;
        eBit = e;
        aBit = a;
        sBit = s;
    }

    public byte[] getBytes() {

        byte[] temp;

        /*
         * !!! allocate an array of bytes based on bytes ---> good when bytes may have arbitrary length. This solution do
         * not work directly with bytes containing machine type e.g. int. For machine specific types all incoming data
         * has to be in network byteorder = big endian
         */
        byte[] b = new byte[this.tlvSize()];

        temp = super.getBytes();
        int index = 0;

        System.arraycopy(temp, 0, b, index, 6);
        index += 6;

        /* Option flags occupy bits 25-31 of the 32-bit options word */
        int row = 0;
        row = BitOperations.setBitInInt(row, 31, iBit);
        row = BitOperations.setBitInInt(row, 30, pBit);
        row = BitOperations.setBitInInt(row, 29, rBit);
        row = BitOperations.setBitInInt(row, 28, nBit);
        row = BitOperations.setBitInInt(row, 27, eBit);
        row = BitOperations.setBitInInt(row, 26, aBit);
        row = BitOperations.setBitInInt(row, 25, sBit);

        // splitIntToBytes writes the word big-endian, so the flags land in the first value byte.
        byte bytes[] = BitOperations.splitIntToBytes(row);
        System.arraycopy(bytes, 0, b, index, 4);
        index += 4;

        return b;
    }

    public String toString() {
        String contents = new String("<Request-Options>\n");

        contents += super.toString();

        contents += "  I-bit: " + iBit + "\n";
        contents += "  P-bit: " + pBit + "\n";
        contents += "  R-bit: " + rBit + "\n";
        contents += "  N-bit: " + nBit + "\n";
        contents += "  E-bit: " + eBit + "\n";
        contents += "  A-bit: " + aBit + "\n";
        contents += "  S-bit: " + sBit + "\n";


        contents += "</Request-Options>\n";
        return contents;
    }
}
