/*
 * Models the fixed 20-byte header that begins each message and writes it out. toBytes packs TTL,
 * request type, response code, the P-bit, the T-bits and the protocol version into the first
 * 32-bit word, then adds the magic cookie, the 64-bit transaction ID and the message length.
 * Setters, aliased setter and getter pairs, and the TTL counters change the header in place.
 * toString names the message and response code through P2ppUtils.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.P2ppUtils;

public class CommonHeader
{

    /**
     * Equals DEFAULT_HEADER_LENGTH and the size of the array that toBytes returns.
     */
    public final static byte HEADER_LENGTH = 20;

    public final static byte VERSION = 1;

    public final static int MAGIC_COOKIE = 1500167949;

    public static final boolean DISABLED = false;

    public static final boolean ENABLED = true;

    public static final int T_REQUEST = 0;

    public static final int T_INDICATION = 1;

    public static final int T_RESPONSE = 2;

    public static final int T_RESPONSE_ACK = 3;

    public static final int DEFAULT_HEADER_LENGTH = 20;

    private int tBits;
 // 2 bits

    private boolean pBit;
 // 1 bit

    private short responseCode;
 // 10 bits

    private short requestType; // 8 bits

    private short ttl; // 8 bits

    private int messageLength; // 32 bits

    private long transactionId; // 64 bits

    /**
     * Creates the header of a request, a response or a response ack.
     */
    public
    CommonHeader( int tBits, boolean pBit, int requestType, int responseCode, int ttl, int messageLength, long transactionId )
    {
        // Only T_REQUEST, T_RESPONSE and T_RESPONSE_ACK are accepted; T_INDICATION or any other
        // value throws. A request always gets response code 0, whatever was passed.
        this.tBits = tBits;
        this.pBit = pBit;

        if( this.tBits == T_REQUEST )
        {
            this.requestType = ( short ) requestType;
            this.responseCode = 0;
        }
        else if( this.tBits == T_RESPONSE )
        {
            this.responseCode = ( short ) responseCode;
            this.requestType = ( short ) requestType;
        }
        else if( this.tBits == T_RESPONSE_ACK )
        {
            this.responseCode = ( short ) responseCode;
            this.requestType = ( short ) requestType;
        }
        else
        {
            throw new IllegalArgumentException( "CommonHeader.<init>: Invalid T-bit value: " + this.tBits );
        }

        // Narrowed to short without a range check. toBytes writes it into an 8-bit field.
        this.ttl = ( short ) ttl;

        this.messageLength = messageLength;
        this.transactionId = transactionId;
    }

    public
    CommonHeader( CommonHeader commonHeader )
    {
        this.tBits = commonHeader.tBits;
        this.pBit = commonHeader.pBit;

        this.responseCode = commonHeader.responseCode;
        this.requestType = commonHeader.requestType;

        this.ttl = commonHeader.ttl;
        this.messageLength = commonHeader.messageLength;
        this.transactionId = commonHeader.transactionId;
    }

    public
    CommonHeader( )
    {
        // Leaves everything at zero, so tBits is T_REQUEST and messageLength is 0. toBytes then
        // throws unless requestType is set to ACK or CLOSE, or a positive length is set.
        this.tBits = 0;
        this.pBit = false;

        this.responseCode = 0;
        this.requestType = 0;

        this.ttl = 0;
        this.messageLength = 0;
        this.transactionId = 0;
    }

    public byte[] toBytes( )
    {
        // ACK and CLOSE may have no body, so a zero or negative length is allowed only for them.
        // Any other type throws before encoding.
        if( messageLength <= 0 )
        {
            if( requestType != P2ppConstants.ACK && requestType != P2ppConstants.CLOSE )
                throw new RuntimeException( "CommonHeader.getBytes( ): Message Length is invalid: " + this.messageLength );
        }

        byte[] data = new byte[20];

        int newField = 0;

        // First word by field position: TTL at 0-7, request type at 8-15, 10-bit response code at
        // 16-25, reserved bit 26, P-bit 27, T-bits 28-29, version 30-31.
        newField = BitUtils.setBitField( newField, 0, 8, ttl );

        newField = BitUtils.setBitField( newField, 8, 8, requestType );
        newField = BitUtils.setBitField( newField, 16, 10, responseCode );

        // reserved value can only be 0
        newField = BitUtils.setBit( newField, 26, 0 );

        if( !pBit )
        {
            newField = BitUtils.setBit( newField, 27, 0 );
        }
        else
        {
            newField = BitUtils.setBit( newField, 27, 1 );
        }

        newField = BitUtils.setBitField( newField, 28, 2, tBits );

        newField = BitUtils.setBitField( newField, 30, 2, VERSION );

        byte[] b = BitUtils.toBytes( newField );

        System.arraycopy( b, 0, data, 0, 4 );

        // Bytes 4-7 hold the fixed cookie, 8-15 the transaction ID and 16-19 the message length.
        b = BitUtils.toBytes( MAGIC_COOKIE );

        System.arraycopy( b, 0, data, 4, 4 );

        b = BitUtils.toBytes( transactionId );

        System.arraycopy( b, 0, data, 8, 8 );

        b = BitUtils.toBytes( messageLength );

        System.arraycopy( b, 0, data, 16, 4 );

        return data;
    }

    public
    void setTBits( int tBits )
    {
        this.tBits = tBits;
    }

    public
    void setPBit( boolean pBit )
    {
        this.pBit = pBit;
    }

    public
    void setResponseCode( short responseCode )
    {
        this.responseCode = responseCode;
    }

    public
    void setResponseCode2( short responseCode2 )
    {
        // Alias of setResponseCode: both write the same field, which both getters read.
        this.responseCode = responseCode2;
    }

    public
    void setRequestType( short requestType )
    {
        this.requestType = requestType;
    }

    public
    void setRequestType2( short requestType2 )
    {
        // Alias of setRequestType: both write the same field.
        this.requestType = requestType2;
    }

    public
    void setTtl( short ttl )
    {
        this.ttl = ttl;
    }

    public
    void decrementTtl( )
    {
        // No floor: the TTL keeps going down past 0.
        this.ttl--;
    }

    public
    void incrementTtl( )
    {
        this.ttl++;
    }

    public
    void setMessageLength( int messageLength )
    {
        this.messageLength = messageLength;
    }

    public
    void setTransactionId( long transactionId )
    {
        this.transactionId = transactionId;
    }

    public
    int getTBits( )
    {
        return tBits;
    }

    public
    boolean getPBit( )
    {
        return pBit;
    }

    public
    short getResponseCode( )
    {
        return this.responseCode;
    }

    public
    short getResponseCode2( )
    {
        return this.responseCode;
    }

    public
    short getRequestType( )
    {
        return requestType;
    }

    public
    short getRequestType2( )
    {
        return requestType;
    }

    public
    short getTtl( )
    {
        return ttl;
    }

    public
    int getMessageLength( )
    {
        return messageLength;
    }

    public
    long getTransactionId( )
    {
        return transactionId;
    }

    public
    String toString( )
    {
        String s = new String( "" );

        s += "<Common Header>\n";
        s += "  Version: " + VERSION + "\n";

        s += "  T-bits: " + tBits + " (";
        // A tBits value of T_INDICATION, or anything else besides the two response values, prints
        // as a request.
        if( tBits == T_RESPONSE )
        {
            s += "response)\n";
            s += "  Response code: " + responseCode + " (" + P2ppUtils.getRespReasonPhrase( responseCode ) + ")\n";
        }
        else if( tBits == T_RESPONSE_ACK )
        {
            s += "responseAck)\n";
            s += "  Response code: " + responseCode + " (" + P2ppUtils.getRespReasonPhrase( responseCode ) + ")\n";
        }
        else
        {
            s += "request)\n";
            // For an ACK request, the response-code field is shown as a message name, so there it
            // holds the type of the acknowledged message. The constructor zeroes it for requests,
            // so it must be set afterwards with setResponseCode.
            if( requestType == P2ppConstants.ACK )
            {
                s += "  Acked Message: " + P2ppUtils.getMessageName( responseCode ) + "\n";
            }
        }

        s += "  P-bit: " + pBit + " (";

        if( !pBit )
        {
            s += "sent by client)\n";
        }
        else
        {
            s += "sent by peer)\n";
        }

        s += "  Request-Type: " + requestType + " (" + P2ppUtils.getMessageName( requestType ) + ")\n";
        s += "  TTL: " + ttl + "\n";
        s += "  Magic Cookie: " + MAGIC_COOKIE + "\n";
        s += "  Transaction-ID: " + transactionId + "\n";

        s += "  Message-Length: " + messageLength + "\n";
        s += "</Common Header>\n";

        return s;
    }
}
