package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class represents the common header of the Peer Protocol.
 * The first 32-bit word holds, starting from the most significant bit: version (2 bits),
 * T-bits (2), P-bit (1), a reserved bit (1), response code (10), request type (8) and TTL (8).
 * It is followed by the magic cookie (32 bits), the transaction id (64 bits) and the
 * message length (32 bits).
 */

public class CommonHeader {
    public static final byte HEADER_LENGTH = 20;
    public static final byte VERSION = 1;
    public static final int MAGIC_COOKIE = 0x596ABF0D;
    public static final boolean P_BIT_CLIENT_SENT = false;
    public static final boolean P_BIT_PEER_SENT = true;
    public static final int TBITS_REQUEST = 0;
    public static final int TBITS_INDICATION = 1;
    public static final int TBITS_RESPONSE = 2;
    public static final int TBITS_RESPONSE_ACK = 3;
    public static final int HEADER_SIZE = 20;

    private int tBits;
    /**
     * Values for P-bit. 0: indicates that the message is send by P2P-client. 1: indicates that the message is send by a
     * P2P-peer
     */
    private boolean pBit;
    private short responseCode;
    private short requestType;
    private short ttl;
    private int messageLength;
    private long transactionId;

    /**
     * Constructor for the Common Header of Peer Protocol messages
     * 
     * @param tBit The T-Bits, which define whether the message is a request, a response or a response ack.
     * @param pBit The P-Bit
     * @param requestType The Request-Type (identifies the type of message)
     * @param responseCode The response code (in case the message is a response)
     * @param ttl The time to live
     * @param messageLength The message length
     * @param transactionId The transaction id.
     */
    public CommonHeader(int tBit, boolean pBit, int requestType, int responseCode, int ttl,
                    int messageLength, long transactionId) {
        // Only REQUEST, RESPONSE and RESPONSE_ACK are accepted. TBITS_INDICATION throws.
        this.tBits = tBit;
        this.pBit = pBit;
        // response code should not be set when Tbit indicates request
        if (this.tBits == TBITS_REQUEST) {
            this.requestType = (short)requestType;
            // The response code is forced to 0 for requests, ignoring the argument.
            this.responseCode = 0;
        } else if (this.tBits == TBITS_RESPONSE) {
            this.responseCode = (short)responseCode;
            this.requestType = (short)requestType;
        } else if (this.tBits == TBITS_RESPONSE_ACK) {
            this.responseCode = (short)responseCode;
            this.requestType = (short)requestType;
        } else
            throw new IllegalArgumentException("CommonHeader.<init>: Invalid T-bit value: "+this.tBits);
        // Values above the field widths are not rejected here. getBytes keeps only the bits that
        // fit (8 for TTL, 10 for the response code).
        this.ttl = (short)ttl;
        this.messageLength = messageLength;
        this.transactionId = transactionId;
    }
    
    public CommonHeader(CommonHeader ch) {
        this.tBits = ch.tBits;
        this.pBit = ch.pBit;
        this.responseCode = ch.responseCode;
        this.requestType = ch.requestType;
        this.ttl = ch.ttl;
        this.messageLength = ch.messageLength;
        this.transactionId = ch.transactionId;
    }
    
    /**
     * Messagelength 0 in this default header makes getBytes throw unless requestType is later set
     * to 27 or 30.
     */
    public CommonHeader() {
        this.tBits = 0;
        this.pBit = CommonHeader.P_BIT_CLIENT_SENT;
        this.responseCode = 0;
        this.requestType = 0;
        this.ttl = 0;
        this.messageLength = 0;
        this.transactionId = 0;
    }
    

    /**
     * 
     * @return the bytes of the common header
     */
    public byte[] getBytes() {
        // 4 (flags word) + 4 (cookie) + 8 (transaction id) + 4 (length) = 20 bytes.
        byte buf[] = new byte[HEADER_LENGTH];
        int tmp;
        int offset = 0;
        
        // request types 27 and 30 may be sent without a body
        if ((messageLength <= 0) && (requestType != 27)
                && (requestType != 30)) {
            throw new RuntimeException("CommonHeader.getBytes( ): Message Length is invalid: "+messageLength);
        }

        //set startup value for the first 4 Octets
        //let's assume that the buffer is big enough
        tmp = 0;
        // Bit 0 is the least significant bit, so TTL takes the last of the four octets and version
        // the top two bits.
        tmp = BitOperations.setBitsInInt(tmp, 0, 8, ttl); // TTL
        tmp = BitOperations.setBitsInInt(tmp, 8, 8, requestType); // Request Type
        tmp = BitOperations.setBitsInInt(tmp, 16, 10, responseCode); // Response Code
        tmp = BitOperations.setBitInInt(tmp, 26, 0); // reserved

        // P bit to indicate sent by Peer
        if (pBit == P_BIT_CLIENT_SENT) {
            tmp = BitOperations.setBitInInt(tmp, 27, 0); // P bit
        } else {
            tmp = BitOperations.setBitInInt(tmp, 27, 1); // P bit
        }

        // Two bit T, 0: Request 1: Indication 2: Response 3: Response ack
        tmp = BitOperations.setBitsInInt(tmp, 28, 2, tBits); // T Bits
        // version is currently 1
        tmp = BitOperations.setBitsInInt(tmp, 30, 2, VERSION); //Version
        
        //set the value in the byte array
        System.arraycopy(BitOperations.splitIntToBytes(tmp), 0, buf, offset, 4);
        offset += 4;

        // set the magic cookie
        System.arraycopy(BitOperations.splitIntToBytes(MAGIC_COOKIE), 0, buf, offset, 4);
        offset += 4;

        // The transaction id fills offsets 8 to 15.
        System.arraycopy(BitOperations.splitLongToBytes(transactionId), 0, buf, offset, 8);
        offset += 8;

        System.arraycopy(BitOperations.splitIntToBytes(messageLength), 0, buf, offset, 4);
        offset += 4;
        
        return buf;
    }

    public void setTBits(int tBits) {
        this.tBits = tBits;
    }

    public void setPBit(boolean pBit) {
        this.pBit = pBit;
    }

    public void responseCode(short code) {
        responseCode = code;
    }

    public void setResponseCode(short code) {
        responseCode = code;
    }

    public void requestType(short code) {
        requestType = code;
    }

    public void setRequestType(short code) {
        requestType = code;
    } 

    public void ttl(short rt) {
        ttl = rt;
    }

    /**
     * There is no lower bound. The value can go negative and only its low 8 bits are encoded.
     */
    public void decrementTtl() {
        ttl -= 1;
    }

    public void incrementTtl() {
        ttl += 1;
    }    

    public void messageLength(int mLength) {
        messageLength = mLength;
    }

    public void transactionId(long transId) {
        transactionId = transId;
    }

    public int getTBits() {
        return tBits;
    }

    public boolean getPBit() {
        return pBit;
    }

    public short responseCode() {
        return responseCode;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public short requestType() {
        return requestType;
    }

    public short getRequestType() {
        return requestType;
    }

    public short ttl() {
        return ttl;
    }

    public int messageLength() {
        return messageLength;
    }

    public long transactionId() {
        return transactionId;
    }

    /**
     * 
     * @return a string representation of the common header
     */
    public String toString() {
        String cHStr = new String("");

        cHStr += "<Common Header>\n";

        cHStr += "  Version: " + VERSION + "\n";
        cHStr += "  T-bits: " + tBits + " (";

        if (tBits == TBITS_RESPONSE) {
            cHStr += "response)\n";
            cHStr += "  Response code: " + responseCode + " (" 
                            + P2ppUtils.getRespReasonPhrase(responseCode)+ ")\n";
        } else if (tBits == TBITS_RESPONSE_ACK) {
            cHStr += "responseAck)\n";
            cHStr += "  Response code: " + responseCode + " (" + P2ppUtils.getRespReasonPhrase(responseCode) + ")\n";
        }else {
            cHStr += "request)\n";
            // for an ack the response code field carries the type of the acked message
            if (requestType == 27) 
                cHStr += "  Acked Message: "+P2ppUtils.getMessageName(responseCode)+"\n";
        }
        
        cHStr += "  P-bit: "+pBit+" (";
        if (pBit == P_BIT_CLIENT_SENT)
            cHStr += "sent by client)\n";
        else
            cHStr += "sent by peer)\n";
        
        cHStr += "  Request-Type: " + requestType + " (" + P2ppUtils.getMessageName(requestType) + ")\n";
        cHStr += "  TTL: " + ttl + "\n";
        cHStr += "  Magic Cookie: " + MAGIC_COOKIE + "\n";
        cHStr += "  Transaction-ID: " + transactionId + "\n";
        cHStr += "  Message-Length: " + messageLength + "\n";
        cHStr += "</Common Header>\n";

        return cHStr;
    }

}
