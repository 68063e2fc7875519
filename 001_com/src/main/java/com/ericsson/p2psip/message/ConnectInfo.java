/*
 * Encodes a connect-info TLV with a four-byte body: the peer type in the first byte and three zero
 * bytes after it.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceUtils;

/**
 * A wrapper for the Peer-Type TLV.
 */
public class ConnectInfo
    extends TlvObject
{
    public static final int DEFAULT_TYPE = 0x00;

    private byte peerType;

    /**
     * Constructor.
     * 
     * @param ab
     *            the AB value of the TLV
     * @param peerType
     *            the peer type
     */
    public ConnectInfo( int ab, int peerType )
    {
        // The fixed length of 4 matches the four body bytes that getBytes writes after the 6
        // copied header bytes.
        super( ab, P2ppConstants.CONNECT_INFO, 4 );
        this.peerType = ( byte ) peerType;
    }

    public ConnectInfo( ConnectInfo info )
    {
        super( info );
        this.peerType = info.peerType;
    }

    @Override
    public byte[] getBytes( )
    {
        int pos = 0;
        int length = getTotalLength( );
        byte[] data = new byte[length];

        byte[] b = super.getBytes( );
        System.arraycopy( b, 0, data, pos, 6 );
        pos += 6;

        data[pos] = peerType;
        pos += 1;

        data[pos] = 0x00;
        pos += 1;

        data[pos] = 0x00;
        pos += 1;

        data[pos] = 0x00;

        return data;
    }

    /**
     * @return the peer type
     */
    public int getPeerType( )
    {
        // The byte widens with its sign, so a type of 200 passed in comes back as -56.
        return peerType;
    }

    public String toString( )
    {
        String s = new String( "<ConnectInfo>\n" );
        s += super.toString( );
        s += "  Peer type: " + peerType + " (" + IceUtils.peerTypeToStr( peerType ) + ")\n";
        s += "</ConnectInfo>\n";
        return s;
    }
}
