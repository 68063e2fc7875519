/*
 * Holds the fields of a message's fixed 20-byte common header and serializes them in getBytes. The
 * first 32-bit word packs TTL, request type, a 10-bit response code, a reserved bit, the P-bit,
 * the T-bits and the version. The magic cookie, the 64-bit transaction ID and the message length
 * then follow at fixed offsets. The constructors set the fields, the setters can change them
 * afterwards, and toString renders them for display.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class implements the Common Header object specified in p2pp specification.
 * 
 */
public class CommonHeader {

    /**
     * 0x14 is 20, the same value as commonHeaderLength.
     */
    public static final byte	mLength			= 0x14;
    public static final byte 	mVersion		= 0x01;
    public static final int mMagicCookie 	= 1500167949;

    /**
     * getBytes writes false as bit value 0 and true as bit value 1.
     */
    public static final boolean SENT_BY_CLIENT	= false;
    public static final boolean SENT_BY_PEER 	= true;

    /**
     * These are the T-bit values. The full constructor accepts only REQUEST, RESPONSE and
     * RESPONSE_ACK.
     */
    public static final int REQUEST 		    = 0;
    public static final int INDICATION 			= 1;
    public static final int RESPONSE 			= 2;
    public static final int RESPONSE_ACK		= 3;

    // The header is a fixed length field of 20 bytes
    public final static int commonHeaderLength = 20;

    // Remember that Java is using big endian!
    private int 	mTBits;            // 2 bits
    private boolean	mPBit;             // 1 bits
    private short	mResponseCode;     // 10 bits
    private short	mRequestType;      // 8 bits
    private short	mTtl;
    private int 	mMessageLength ;   // 32 bits
    private long	mTransactionId;    // 64 bits

    public CommonHeader(int tBits, boolean pBit, int reqType, int respCode, int ttl,
            int ml, long mtid) {
        mTBits = tBits;
        mPBit = pBit;

        // For a request the response code is forced to zero. Request type 27 is the exception:
        // toString reads that field as the acked message type, so the value must be set with
        // setResponseCode after construction.
        if (mTBits == REQUEST) {
            mRequestType = (short)reqType;
            mResponseCode = 0;
        }
        else if (mTBits == RESPONSE) {
            mResponseCode = (short)respCode;
            mRequestType = (short) reqType;
        }
        else if (mTBits == RESPONSE_ACK) {
            mResponseCode = (short)respCode;
            mRequestType = (short) reqType;
        }
        else {
            // INDICATION (1) is rejected here like any other value, but only this constructor
            // applies the check. setTBits accepts any value.
            throw new IllegalArgumentException("CommonHeader.<init>: Invalid T-bit value: "+mTBits);
        }
        mTtl = (short)ttl;
        mMessageLength = ml;
        mTransactionId = mtid;
    }

    public CommonHeader(CommonHeader another) {
        mTBits = another.mTBits;
        mPBit = another.mPBit;
        mResponseCode = another.mResponseCode;
        mRequestType = another.mRequestType;
        mTtl = another.mTtl;
        mMessageLength = another.mMessageLength;
        mTransactionId = another.mTransactionId;
    }

    /**
     * These defaults leave mMessageLength at 0 and mRequestType at 0, so getBytes throws until a
     * positive length is set or the request type becomes 27 or 30.
     */
    public CommonHeader() {
        mTBits = REQUEST;
        mPBit = SENT_BY_CLIENT;
        mResponseCode = 0;
        mRequestType = 0;
        mTtl = 0;
        mMessageLength = 0;
        mTransactionId = 0;
    }

    /**
     * The method returns the byte value of the header
     */
    public byte[] getBytes( ) {
        byte[] b = new byte[commonHeaderLength];
        byte[] bytes = null;

        // Request types 27 and 30 may be sent with an empty body
        if (mMessageLength <= 0 && (mRequestType != 27)
                &&(mRequestType != 30)) {
            throw new RuntimeException("CommonHeader.getBytes( ): Message Length is invalid: "+mMessageLength);
        }

        // setBitsInInt takes a bit offset and a width for each field, and these offsets place
        // every field in its own bit range of the first 32-bit word.
        int row = 0;
        // mTtl is a short, but only 8 bits are reserved for it here.
        row = BitOperations.setBitsInInt(row, 0, 8, mTtl);
        row = BitOperations.setBitsInInt(row, 8, 8, mRequestType);
        row = BitOperations.setBitsInInt(row, 16, 10, mResponseCode);
        row = BitOperations.setBitInInt(row, 26, 0);    // Empty
        // The P-bit is packed at offset 27, next to the reserved bit at offset 26.
        if (mPBit == SENT_BY_CLIENT) {
            row = BitOperations.setBitInInt(row, 27, 0);
        }
        else {
            row = BitOperations.setBitInInt(row, 27, 1);
        }
        row = BitOperations.setBitsInInt(row, 28, 2, mTBits);
        row = BitOperations.setBitsInInt(row, 30, 2, mVersion);
        bytes = BitOperations.splitIntToBytes(row);
        // The first word occupies bytes 0 to 3. The cookie, ID and length follow at byte offsets
        // 4, 8 and 16, which fills exactly the 20 bytes of the array.
        System.arraycopy(bytes, 0, b, 0, 4);

        // Magic Cookie
        bytes = BitOperations.splitIntToBytes(mMagicCookie);
        System.arraycopy(bytes, 0, b, 4, 4);

        // Transaction ID
        bytes = BitOperations.splitLongToBytes(mTransactionId);
        System.arraycopy(bytes, 0, b, 8, 8);

        // Message Length
        bytes = BitOperations.splitIntToBytes(mMessageLength);
        System.arraycopy(bytes, 0, b, 16, 4);

        return b;
    }

    // Setters
    public void setTBits(int value) { this.mTBits = value; }
    public void setPBit(boolean value) { this.mPBit = value; }
    public void responseCode(short value) { this.mResponseCode = value; }
    public void setResponseCode(short value) { this.mResponseCode = value; }
    public void requestType(short value) { this.mRequestType = value; }
    public void setRequestType(short value) { this.mRequestType = value; }
    public void ttl(short value) { this.mTtl = value; }
    /**
     * Neither this method nor incrementTtl checks bounds; getBytes later packs the result into an
     * 8-bit field.
     */
    public void decrementTtl() { this.mTtl--;  }
    public void incrementTtl() { this.mTtl++;  }
    public void messageLength(int value) { this.mMessageLength = value; }
    public void transactionId(long value) { this.mTransactionId= value; }

    // Getters
    public int getTBits() { return mTBits; }
    public boolean getPBit() { return mPBit; }
    public short responseCode() { return mResponseCode; }
    public short getResponseCode() { return mResponseCode;}
    public short requestType() { return mRequestType; }
    public short getRequestType() { return mRequestType;}
    public short ttl() { return mTtl; }
    public int messageLength() { return mMessageLength; }
    public long transactionId() { return mTransactionId; }

    public String toString()
    {
        String contents = new String( "" );
        contents += "<Common Header>\n";
        contents += "  Version: " + mVersion + "\n";
        contents += "  T-bits: " + mTBits + " (";
        if (mTBits == RESPONSE) {
            contents += "response)\n";
            contents += "  Response code: " + mResponseCode + " (" + P2ppUtils.getRespReasonPhrase(mResponseCode)+ ")\n";
        }
        else if (mTBits == RESPONSE_ACK) {
            contents += "responseAck)\n";
            contents += "  Response code: " + mResponseCode + " (" + P2ppUtils.getRespReasonPhrase(mResponseCode)+ ")\n";
        }
        else {
            // INDICATION also falls into this branch and is labelled "request".
            contents += "request)\n";
            if (mRequestType == 27) {
                // For request type 27 the response-code field carries the acked message type and
                // is named through getMessageName.
                contents += "  Acked Message: " + P2ppUtils.getMessageName(mResponseCode) + "\n";
            }
        }
        contents += "  P-bit: " + mPBit + " (";
        if (!mPBit) {
            contents += "sent by client)\n";
        }
        else {
            contents += "sent by peer)\n";
        }
        contents += "  Request-Type: " + mRequestType + " (" + P2ppUtils.getMessageName(mRequestType) + ")\n";
        contents += "  TTL: " + mTtl + "\n";
        contents += "  Magic Cookie: " + mMagicCookie + "\n";
        contents += "  Transaction-ID: " + mTransactionId + "\n";
        contents += "  Message-Length: " + mMessageLength + "\n";
        contents += "</Common Header>\n";

        return contents;
    }
}
