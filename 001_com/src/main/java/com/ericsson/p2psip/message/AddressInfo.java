/*
 * Holds one address entry of a message: a peer address with ICE-style fields (foundation,
 * component, priority, transport code, hold time) and an optional related address. It turns that
 * entry into wire bytes, a readable dump, an IPEndpoint or an IceCandidate. The constructors set
 * length from the IP version and the address size. setRelAddress raises the R-bit and grows
 * length. getBytes then writes a layout that must match that length byte for byte. Version 2 marks
 * a host name carried as text instead of an IP address.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.IpAddressUtil;
import com.selrivex.ice.Address;

/**
 * The Address Info structure.
 */
public class AddressInfo
    extends TlvObject
{

    private byte num;

    /**
     * 1 when a related address is present. getBytes appends the related-address block only when it
     * equals 1, and both setRelAddress methods set it.
     */
    private byte rBit;

    /**
     * 6 means IPv6 and 2 means a host name; any other value is handled as a 4-byte address. It is
     * written into a 4-bit field.
     */
    private byte ipVersion;

    private byte foundation;

    private byte componentId;

    /**
     * Written as-is into its own 32-bit word, after the first word.
     */
    private int priority;

    /**
     * A transport type code, packed into 4 bits and turned into a name by getTtlName.
     */
    private byte ttl;

    private byte holdTime;

    /**
     * Written into a 16-bit field of the third word.
     */
    private int port;

    private byte[] peerAddress;

    /**
     * Count of address bytes kept, fixed by the constructor. toString loops up to it, while
     * getBytes uses peerAddress.length.
     */
    private int peerAddressLength;

    /**
     * Stays -1, like relPort, until a related address is set.
     */
    private byte relIpVersion;

    private int relPort;

    private byte[] relAddress;

    /**
     * Passes zero for AB, type and length and leaves peerAddress null. The fields must be filled
     * before getBytes, which reads peerAddress[0].
     */
    protected AddressInfo( )
    {
        super( 0, ( byte ) 0, 0 );
    }

    public AddressInfo( int ab, byte num, byte rBit, byte foundation, byte componentId, int priority, byte ttl,
                        byte holdTime, IPEndpoint address )
    {
        // Takes the version, port and address bytes from the endpoint and hands them to the full
        // constructor.
        this( ab, num, rBit, address.getVersion( ), foundation, componentId, priority, ttl, holdTime,
              address.getPort( ), address.getAddressBytes( ) );
    }

    public AddressInfo( int ab, byte num, byte rBit, byte ipVersion, byte foundation, byte componentId, int priority,
                        byte ttl, byte holdTime, int port, byte[] peerAddress )
    {
        super( ab, P2ppConstants.ADDRESS_INFO, 0 );

        // Checked first because peerAddress.length is read further down.
        if( peerAddress == null )
        {
            throw new NullPointerException( "AddressInfo.<init>: argument 'peerAddress' is NULL!" );
        }

        this.num = num;
        this.rBit = rBit;

        this.ipVersion = ipVersion;
        this.foundation = foundation;
        this.componentId = componentId;
        this.priority = priority;
        this.ttl = ttl;
        this.holdTime = holdTime;
        this.port = port;

        this.relAddress = null;
        this.relIpVersion = -1;
        this.relPort = -1;

        // The size comes from the version, not from the array. A 16-byte array passed with version
        // 4 is cut to its first 4 bytes.
        if( ipVersion == 6 )
        {
            peerAddressLength = 16;
        }
        else if( ipVersion == 2 )
        {
            peerAddressLength = peerAddress.length;
        }
        else
        {
            peerAddressLength = 4;
        }

        // getBytes packs the first address byte into the third 32-bit word, so an IP address adds
        // only size - 1 bytes after the 12 fixed ones: 12 + 4 - 1 = 15 for IPv4 and 12 + 16 - 1 =
        // 27 for IPv6. A host name is written whole after a length byte, giving 12 + n, e.g. 12 +
        // 11 = 23 for an 11-byte name.
        if( ipVersion != 2 )
        {
            this.length = ( short ) ( 12 + peerAddressLength - 1 );
        }
        else
        {
            this.length = ( short ) ( 12 + peerAddressLength );
        }

        this.peerAddress = new byte[peerAddressLength];

        // Fails when the version asks for more bytes than were given, e.g. version 6 with a 4-byte
        // array. It runs before the copy, so the copy never reads past the input.
        if( peerAddressLength > peerAddress.length )
        {
            throw new ArrayIndexOutOfBoundsException( "AddressInfo.<init>: peerAddrLen (" + peerAddressLength
                                                      + ") > peerAddress.length (" + peerAddress.length + ")!" );
        }

        System.arraycopy( peerAddress, 0, this.peerAddress, 0, peerAddressLength );
    }

    /**
     * Deep copy: both address arrays are cloned, so changing the copy's bytes leaves the source
     * untouched. length is taken as it is, so a related address already added stays counted.
     */
    public AddressInfo( AddressInfo addressInfo )
    {
        super( addressInfo.getAb( ), P2ppConstants.ADDRESS_INFO, addressInfo.length );
        this.num = addressInfo.num;
        this.rBit = addressInfo.rBit;
        this.ipVersion = addressInfo.ipVersion;
        this.foundation = addressInfo.foundation;
        this.componentId = addressInfo.componentId;
        this.priority = addressInfo.priority;
        this.ttl = addressInfo.ttl;
        this.holdTime = addressInfo.holdTime;
        this.port = addressInfo.port;

        this.peerAddress = new byte[addressInfo.peerAddress.length];
        System.arraycopy( addressInfo.peerAddress, 0, this.peerAddress, 0, addressInfo.peerAddress.length );

        this.peerAddressLength = addressInfo.peerAddressLength;

        this.relIpVersion = addressInfo.relIpVersion;
        this.relPort = addressInfo.relPort;

        if( addressInfo.relAddress != null )
        {
            this.relAddress = new byte[addressInfo.relAddress.length];
            System.arraycopy( addressInfo.relAddress, 0, this.relAddress, 0, addressInfo.relAddress.length );
        }
        else
        {
            this.relAddress = null;
        }
    }

    @Override
    public byte[] getBytes( )
    {
        // After the 6 header bytes come three 32-bit words and the address bytes. Their sum must
        // equal getTotalLength, which rests on length as set by the constructor and setRelAddress.
        int pos = 0;
        int length = getTotalLength( );
        byte[] data = new byte[length];

        byte[] b = super.getBytes( );
        System.arraycopy( b, 0, data, pos, 6 );
        pos += 6;

        // First word: component ID, foundation, the 4-bit version, three reserved bits, the R-bit
        // and num, at the bit positions BitUtils uses.
        int newVal = 0;
        newVal = BitUtils.setBitField( newVal, 0, 8, componentId );
        newVal = BitUtils.setBitField( newVal, 8, 8, foundation );
        newVal = BitUtils.setBitField( newVal, 16, 4, ipVersion );

        // bits 20-22 are reserved
        newVal = BitUtils.setBitField( newVal, 20, 3, 0 );

        newVal = BitUtils.setBit( newVal, 23, rBit );
        newVal = BitUtils.setBitField( newVal, 24, 8, num );

        b = BitUtils.toBytes( newVal );
        System.arraycopy( b, 0, data, pos, 4 );
        pos += 4;

        b = BitUtils.toBytes( priority );
        System.arraycopy( b, 0, data, pos, 4 );
        pos += 4;

        // Third word: the first address byte, the 16-bit port, the 4-bit hold time and the 4-bit
        // transport code.
        newVal = 0;
        // first byte of the peer address in bits 0-7
        newVal = BitUtils.setBitField( newVal, 0, 8, peerAddress[0] );

        newVal = BitUtils.setBitField( newVal, 8, 16, port );
        newVal = BitUtils.setBitField( newVal, 24, 4, holdTime );
        newVal = BitUtils.setBitField( newVal, 28, 4, ttl );

        b = BitUtils.toBytes( newVal );
        System.arraycopy( b, 0, data, pos, 4 );
        pos += 4;

        // The first address byte already went into the word above, so copying starts at index 1.
        if( this.ipVersion != 2 )
        {
            System.arraycopy( peerAddress, 1, data, pos, peerAddress.length - 1 );
            pos += peerAddress.length - 1;
        }
        else
        {
            // The name's length has to fit the single byte that carries it.
            if( peerAddress.length > 255 )
            {
                throw new IllegalArgumentException( "AddressInfo.getBytes( ): Too long host name: "
                                                    + peerAddress.length );
            }
            // The name length overwrites the last byte of the word just written. Then the whole
            // name follows, its first byte included.
            data[pos - 1] = ( byte ) peerAddress.length;
            System.arraycopy( peerAddress, 0, data, pos, peerAddress.length );
            pos += peerAddress.length;
        }

        // The block is written only when rBit is exactly 1. It takes 3 + relAddress.length bytes,
        // the same amount setRelAddress adds to length.
        if( rBit == 1 )
        {
            if( relAddress == null )
            {
                throw new NullPointerException( "AddressInfo.getBytes( ): R-flag has been set, but relAddr is null!" );
            }

            // Only bytes 2 and 3 of the four from toBytes are written, so the related port takes
            // two bytes.
            b = BitUtils.toBytes( relPort );
            data[pos] = b[2];
            pos++;
            data[pos] = b[3];
            pos++;

            newVal = 0; // reusing newVal
            // One byte, with the related version in a 4-bit field at bit 4.
            newVal = BitUtils.setBitFieldByte( newVal, 4, 4, relIpVersion );

            data[pos] = ( byte ) newVal;
            pos++;

            System.arraycopy( relAddress, 0, data, pos, relAddress.length );
            pos += relAddress.length;
        }
        return data;
    }

    public String toString( )
    {
        String s = new String( "" );
        s += "<Address-Info>\n";

        s += super.toString( );
        s += "  Num: " + num + "\n";
        s += "  R-bit: " + rBit + "\n";
        s += "  IP-Ver: " + ipVersion + "\n";

        s += "  Foundation: " + foundation + "\n";
        s += "  Component-ID: " + componentId + "\n";
        s += "  Priority: " + priority + "\n";
        s += "  TT: " + ttl + "\n";
        s += "  HT: " + holdTime + "\n";
        s += "  Port: " + port + "\n";

        // For a host name, the stored length is printed, and the bytes are also decoded as text
        // with the platform default charset.
        if( ipVersion == 2 )
        {
            s += "  Peer addr length: " + peerAddressLength + "\n";
        }

        s += "  Peer address: ";

        for( int i = 0; i < peerAddressLength; i++ )
        {
            // Bytes are printed unsigned, so a stored -64 shows as 192.
            s += peerAddress[i] & 0xff;
            if( i < peerAddressLength - 1 )
            {
                s += " ";
            }
        }

        if( ipVersion == 2 )
        {
            s += " (" + new String( peerAddress ) + ")";
        }

        s += "\n";

        // The related block is printed only when rBit is 1.
        if( rBit == 1 )
        {
            s += "  Rel-addr IP-Ver: " + relIpVersion + "\n";
            s += "  Rel-port: " + relPort + "\n";

            s += "  Rel-addr: ";

            for( int i = 0, len = relAddress.length; i < len; i++ )
            {
                s += relAddress[i] & 0xff;
                if( i < len - 1 )
                {
                    s += " ";
                }
            }

            s += "\n";
        }

        s += "</Address-Info>\n";

        return s;
    }

    public byte getNum( )
    {
        return num;
    }

    public void setNum( byte num )
    {
        this.num = num;
    }

    public byte getRBit( )
    {
        return rBit;
    }

    public void setRBit( byte rBit )
    {
        this.rBit = rBit;
    }

    public byte getIpVersion( )
    {
        return ipVersion;
    }

    public void setIpVersion( byte ipVersion )
    {
        this.ipVersion = ipVersion;
    }

    public byte getFoundation( )
    {
        return foundation;
    }

    public void setFoundation( byte foundation )
    {
        this.foundation = foundation;
    }

    public byte getComponentId( )
    {
        return componentId;
    }

    public void setComponentId( byte componentId )
    {
        this.componentId = componentId;
    }

    public int getPriority( )
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    public byte getTtl( )
    {
        return ttl;
    }

    public void setTtl( byte ttl )
    {
        this.ttl = ttl;
    }

    public byte getHoldTime( )
    {
        return this.holdTime;
    }

    public void setHoldTime( byte holdTime )
    {
        this.holdTime = holdTime;
    }

    public int getPort( )
    {
        return port;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    public byte[] getPeerAddress( )
    {
        // Returns the internal array, not a copy, so writes to it change what getBytes sends.
        return peerAddress;
    }

    public String getPeerAddressString( )
    {
        String peerAddressStr = "";

        // Version 2 decodes the bytes as text with the platform default charset. Other versions go
        // through IpAddressUtil.
        if( ipVersion != 2 )
        {
            peerAddressStr = IpAddressUtil.bytesToIpString( peerAddress );
        }
        else
        {
            peerAddressStr = new String( peerAddress );
        }

        return peerAddressStr;
    }

    public void setPeerAddress( byte[] peerAddress )
    {
        // Stores the array as given, without copying it and without touching peerAddressLength or
        // length. The caller has to keep these three in step.
        this.peerAddress = peerAddress;
    }

    public int getPeerAddressLength( )
    {
        return peerAddressLength;
    }

    public void setPeerAddressLength( int peerAddressLength )
    {
        this.peerAddressLength = peerAddressLength;
    }

    public String getTtlName( )
    {
        // ttl is read here as an ICE transport type code.
        return IceUtils.iceTransportTypeToStr( ttl );
    }

    public IPEndpoint getAddress( )
    {
        // Combines the address text, the port and the transport name taken from ttl.
        return new IPEndpoint( getPeerAddressString( ), port, getTtlName( ) );
    }

    /**
     * Setting a related address also turns the R-bit on, so getBytes will encode it. The length
     * grows by the address size picked from the version, plus 3.
     */
    public void setRelAddress( IPEndpoint relatedAddress )
    {
        if( rBit == 0 )
        {
            rBit = 1;
        }

        this.relPort = relatedAddress.getPort( );
        this.relIpVersion = relatedAddress.getVersion( );
        this.relAddress = relatedAddress.getAddressBytes( );

        // For example, 19 bytes are added for IPv6 and 7 otherwise. The addition is made on every
        // call, and length is never reduced.
        if( relIpVersion == 6 )
        {
            length += 16 + 3;
        }
        else
        {
            length += 4 + 3;
        }
    }

    /**
     * Copies the given bytes and grows length by their count plus 3, e.g. 7 for a 4-byte address.
     * Unlike the endpoint overload, the size here comes from the array.
     */
    public void setRelAddress( byte relIpVersion, int relPort, byte[] relIpAddress )
    {
        if( rBit == 0 )
        {
            rBit = 1;
        }

        this.relPort = relPort;
        this.relIpVersion = relIpVersion;

        this.relAddress = new byte[relIpAddress.length];
        System.arraycopy( relIpAddress, 0, this.relAddress, 0, relIpAddress.length );

        length += relAddress.length + 3;
    }

    public IPEndpoint getRelAddress( )
    {
        // Returns null when no related address was set. Otherwise a new endpoint is built on each
        // call.
        if( relAddress == null )
        {
            return null;
        }
        return new IPEndpoint( relAddress, relPort );
    }

    public IceCandidate toIceCandidate( )
    {
        IceCandidate ic = null;
        IPEndpoint addr = null;

        // A host name is passed on as text and an IP address as bytes.
        if( ipVersion != 2 )
        {
            addr = new IPEndpoint( peerAddress, port );
        }
        else
        {
            addr = new IPEndpoint( new String( peerAddress ), port );
        }

        Address ta = new Address( addr.getIpAddress( ), addr.getPort( ) );

        ic = new IceCandidate( ta, priority, foundation, componentId, holdTime, ttl );

        // The related address is attached only when one was set.
        if( relAddress != null )
        {
            IPEndpoint relAddr = new IPEndpoint( relAddress, relPort );

            Address relTa = new Address( relAddr.getIpAddress( ), relAddr.getPort( ) );
            ic.setRelAddr( relTa );
        }

        return ic;
    }
}
