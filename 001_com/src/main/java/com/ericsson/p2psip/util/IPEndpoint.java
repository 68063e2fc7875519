package com.ericsson.p2psip.util;

import com.ericsson.p2psip.message.EncodedSequence;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPEndpoint is a class that defines an IP endpoint (IPv4 or IPv6 address, port number and
 * a descriptive string). The class can be used for input and output of an endpoint description.
 */
public class IPEndpoint implements Serializable
{

	/* Default serial UID number  */
	private static final long serialVersionUID = 2674218815552531201L;
	
	/** The address of the endpoint as a string.
	 */
	private String address;
	/** The UDP port number of the endpoint.
	 */
	private int port;
	/** A human-readable short description of the IP endpoint.
	 */
	private String label;

	/** The version of the IP address (i.e. IPv4 or IPv6).
	 * This value is used for determining the validity and the type of the address.
	 */
	private byte version;
    
    //use the IP version constants defined in class IpAddressUtil instead
    public static final int IPV6_VERSION 	= IpAddressUtil.IPV6_VERSION;
    /**
     * These mirror the IpAddressUtil constants so that both classes keep the same codes.
     */
    public static final int IPV4_VERSION 	= IpAddressUtil.IPV4_VERSION;
    public static final int NON_IP_VERSION 	= IpAddressUtil.NON_IP_VERSION;    
    public static final int IPV6_LENGTH 	= IpAddressUtil.IPV6_LENGTH;
    public static final int IPV4_LENGTH 	= IpAddressUtil.IPV4_LENGTH;

	
	/** The default constructor of the class.
	 * Sets the address to null, the port number to -1, the label to null and the version to -1.
	 */
	public IPEndpoint()
	{

		this.address = null;
		this.port = -1;
		this.label = null;
		//Set the default version as not detected
		this.version = (byte) -1;
	}

	
	/** Copy constructor for the class.
	 * 
	 * @param endpoint	An IPEndpoint object to be copied into the current one.
	 * @throws NullPointerException If the source endpoint is null.
	 */
	public IPEndpoint( IPEndpoint endpoint )
	{
		if( endpoint == null )
			throw new NullPointerException("IPEndpoint.<init>: The object to be copied is null!");
		
		this.address = endpoint.address;
		this.port = endpoint.port;
		this.label = endpoint.label;
		this.version = endpoint.version;
	}


	/** The main constructor for the class.
	 * The label is defaulted to "UNKNOWN" in this constructor.
	 * 
	 * @param address IP address of the endpoint.
	 * @param port UDP port number of the endpoint.
	 */
	public IPEndpoint( String address, int port )
	{
		this( address, port, "UNKNOWN" );
	}



	/** Sets the IP address as a byte array and the port number.
	 * The descriptive label is defaulted to "UNKNOWN" in this constructor.
	 * 
	 * @param addr		IPv4 or IPv6 address of the endpoint, as a byte array.
	 * @param port		UDP port number of the endpoint.
	 * @throws IllegalArgumentException If the IP address byte array has an invalid length.
	 */
	public IPEndpoint( byte[] addr, int port )
	{

		//Get the version number
		if (addr.length == IPV4_LENGTH)
			version = IPV4_VERSION;
		else if(addr.length == IPV6_LENGTH)
			version = IPV6_VERSION;
		else
		    throw new IllegalArgumentException( "IPEndpoint.<init>: addr has invalid length: " +addr.length);
		

		this.label = "UNKNOWN";
		this.port = port;
		// The address is stored as text, so IPv6 bytes become full, uncompressed groups.
		this.address = IpAddressUtil.bytesToIpString( addr );
		
	}


	/** The main constructor of the class.
	 * Sets the IP address as a String, the port number, and a human-readable description to the given values.
	 * 
	 * @param address			IPv4 or IPv6 address of the endpoint, as a String.
	 * @param port				UDP port number of the endpoint.
	 * @param label		A descriptive label for endpoint. 
	 * @throws IllegalArgumentException If the IP address String is null.
	 */
	public IPEndpoint( String address, int port, String label )
	{
		//Address argument cannot be null
		if (address == null)
			throw new IllegalArgumentException( "IPEndpoint.<init>: The argument 'address' is null!");

		//Get the version number
		this.version = detectVersion(address);
		
		//Check the version and normalize the address as necessary
		if( version == IPV6_VERSION)
		{
			//Expand the IPv6 address and strip away possible brackets.
			this.address = IpAddressUtil.expandIpv6( IPEndpoint.stripBrackets(address) );
		}
		else if( version == IPV4_VERSION )
		{
            //No need to strip brackets or expand, this is IPv4
			this.address = address;
		}
		else
		{
			//Not an IP address (for example a KeyID or a hostname),
			//so it is stored without expanding.
			this.address = address;
		}

		this.port = port;
		this.label = label;
	}

	
	/** Gets the IPv6 or IPv4 address of the endpoint as a String.
	 * The address String is returned as is (thus no brackets enclosing an IPv6 address are included).
	 * 
	 * @return	The address of the endpoint as a String.
	 */
	public String getAddress()
	{
		return this.address;
	}

    
    /** Gets the IPv6 or IPv4 address of the endpoint as a String.
     * If the IP address is an IPv6-address, the address String is returned as
     * being enclosed in brackets.
     * 
     * @return	The address of the endpoint as a String.
     */
    public String getBracketedAddress()
    {
        if( version == IPV6_VERSION )
            return "["+address+"]";
        
        return address;
    }


	/** Sets the address of the IPEndpoint as a String (v.6 or v.4). The version is detected (but not validated) 
	 * from the given argument. If the address is IPv6, the given address String is expanded and its brackets
	 * are removed before setting.
	 * 
	 * @param address IPv6 or IPv4 address String of the endpoint.
	 */
	public void setAddress( String address )
	{
		
		//Detect version and normalize as necessary
		byte version = detectVersion( address );
		
		//Check the version and normalize as necessary
		if( version == IPV6_VERSION )
		{
			//Expand the IPv6 address
			address = IpAddressUtil.expandIpv6( IPEndpoint.stripBrackets( address ) );
			this.version = IPV6_VERSION;
		}
		else if( version == IPV4_VERSION )
		{
            //No need to strip brackets or expand, this is IPv4
			this.version = IPV4_VERSION;
		}
		else
		{
			//Not an IP address
			this.version = NON_IP_VERSION;
			//Write address as is.
		}

		this.address = address;
	}


	/** Gets the UDP port number of the endpoint.
	 * 
	 * @return	The UDP port number of the endpoint.
	 */
	public int getPort()
	{
		return this.port;
	}


	/** Sets the port number of the endpoint.
	 * 
	 * @param port	The new UDP port number to be set.
	 */
	public void setPort( int port )
	{
		this.port = port;
	}


	/** Gets the human-readable short description of the IP endpoint.
	 * 
	 * @return	The label of the endpoint.
	 */
	public String getLabel()
	{
		return this.label;
	}

	
	/** Sets the human-readable short description of the IP endpoint.
	 * 
	 * @param label		The new label for the endpoint.
	 */
	public void setLabel( String label )
	{
		this.label = label;
	}


	/** This method returns the version of the IP address.
	 * 
	 * @return The version of the address.
	 */
	public byte getVersion()
	{
		return version;
	}
	

	/** Returns a textual descriptor of this object, including the IP address and port, and the label.
	 */
	@Override
	public String toString()
	{
		String tempString;

		if ((this.label == null) || (this.label.length() == 0))
			tempString = "unknown";
		else
			tempString = this.label;

		return ( this.address + ":" + this.port +" (" + tempString + ")" );
	}

    
    /** Returns the address:port description of this object.
     */
    public String toHostPortString()
    {
        return this.address + ":" + this.port;
    }


	
	/** This static method checks the version of the given IP address.
	 * 
	 * @param address		The address as a String.
	 * @return				The IP version number.
	 */
	public static byte detectVersion( String address )
	{
		if( isIpv4( address ) )
			return IPV4_VERSION;
		
		if( isIpv6( address ) )
			return IPV6_VERSION;
		
		return NON_IP_VERSION;
	}

	
	/** Strips away an optional IPv6 address bracketing, if it exists. This method can
	 * also be called on non-IPv6 address Strings, in which case these String are returned as is.
	 * 
	 * @param host		Host address as a String.
	 * @return			The given host address String without brackets, if applicable.
	 */
	public static String stripBrackets(String host)
	{

		host = host.trim();

		// Each bracket is removed on its own, so an unbalanced "[::1" also loses its '['. This
		// throws on an empty or blank string.
		if (host.charAt(0) == '[')
			host = host.substring(1);
		if (host.charAt(host.length() - 1) == ']')
			host = host.substring(0, host.length() - 1);

		return host;
	}



	/** Converts the address String of the IPEndpoint object to an array of bytes.
	 * 
	 * @return 	The address of the endpoint as a byte array.
	 */
	public byte[] getAddressBytes()
	{
		return addressToBytes(address);
	}
	
    
    public byte[] toBytes()
    {
    	
    	EncodedSequence es = new EncodedSequence(20);
    	writeTo(es);
        return es.getData();
    	
    }
           

	/** Converts the given IPv6, IPv4, or KeyID address String into a byte array.
	 * The address type (IPv6 or IPv4) is detected when converting from String to byte array.
	 * If the address String specifies an IPv6 address, it must not contain any
	 * enclosing square brackets.
	 * For KeyIDs, no normalization should be done when String-formatted (since they can have other characters than numbers and dots).
	 * 
	 * @return	The IPv6, IPv4 or KeyID address String encoded as a byte array, or null.
	 */
	public static byte[] addressToBytes(String address)
	{
		// Parsing is tried as IPv4, then IPv6, then as raw text bytes. The result is null only
		// when the string is detected as IP but neither parser accepts it.
		byte[] addrBytes = (byte[]) null;

		try
		{
			addrBytes = IpAddressUtil.ip4StrToBytes(address);
		}
		catch (NumberFormatException ex1)
		{
			try
			{
				addrBytes = IpAddressUtil.ip6StrToBytes(address);
			}
			catch (NumberFormatException ex2)
			{
				if( detectVersion(address) == NON_IP_VERSION )
					addrBytes = address.getBytes();
				
				//Otherwise the result stays null.
			}
		}

		return addrBytes;
	}

	
	/** Strip the scope information from the address (if any).
	 */
	public void removeScope()
	{
		this.address = IpAddressUtil.stripZoneId( this.address );
	}

	
	/** Checks if the given addressStr is a valid (syntactically correct) Java string
	 * representation for IPv4 address.
	 * 
	 * @param addressStr	The address as a String.
	 * @return				True if the given addressStr is a valid IPv4 address, otherwise false.
	 */
	public static boolean isIpv4(String addressStr)
	{
		addressStr = addressStr.trim();

		try
		{
			IpAddressUtil.ip4StrToBytes(addressStr);
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
		return true;

	}

	
	/** Checks if addressStr is valid IPv6 address, with or without brackets.
	*
	* @param addressStr	The address as a String.
	* @return			True if the given addressStr is a valid IPv6 address, otherwise false.
	*/
	public static boolean isIpv6(String addressStr)
	{
		// Brackets are stripped here, so "[::1]" is accepted. ip6StrToBytes elsewhere still
		// requires bare text.
		addressStr = stripBrackets(addressStr.trim());

		try
		{
			IpAddressUtil.ip6StrToBytes(addressStr);
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
		return true;
	}

	
	
	/** Checks if the given address is either a valid IPv6 or IPv4 address.
	 * For IPv6 addresses, the IPv6 address must not contain any surrounding square brackets.
	 * 
	 * @param address		The address as a String.
	 * @return				True, if the given address is either a valid IPv4 or IPv6 address, otherwise false.
	 */
	public static boolean isValidAddress(String address)
	{
		byte[] addrBytes=null;

		if (IPEndpoint.detectVersion(address) == IPV4_VERSION)
		{
			try
			{
				addrBytes = IpAddressUtil.ip4StrToBytes( address );
			}
			catch( NumberFormatException ex ){}
		}
		else
		{
			try
			{
				addrBytes = IpAddressUtil.ip6StrToBytes( address );
			}
			catch (NumberFormatException ex) {}
		}
		
		if (addrBytes == null)
			return false;

		return true;

	}



	/** Checks if two IPEndpoint objects point to the same transport address. This method
	 * compares the IP addresses and the port numbers contained in the endpoint objects.
	 * 
	 * @param endpoint		The endpoint to be checked.
	 * @return				True if the given endpoint points to the same transport address as
	 * the current endpoint object, otherwise false.
	 */
	public boolean equalsEndpoint(IPEndpoint endpoint)
	{
		// This is a plain string comparison, so both sides must be stored in the same normalized
		// form. It throws if either endpoint has a null address.
		if (!address.equals(endpoint.getAddress()))
			return false;
		
		if( port != endpoint.getPort() )
			return false;
		
		return true;
	}


	
	/** This method checks whether the IPEndpoint has a private IP address.
	 * 
	 * @return		True, if the IP address is a private one, otherwise false.
	 */
	public boolean isPrivate()
	{
		if( version == IPV4_VERSION )
		{
			// The address bytes are re-parsed from the stored string each time this is called.
			byte[] addrBytes = getAddressBytes();

			// Check class A ip(10.0.0.0/8).
			if( (addrBytes[0] & 0xff) == 0x0a )
				 return true;

			// Check class C ip(192.168.0.0/16).
			if(((addrBytes[0] & 0xff)==0xc0) && ((addrBytes[1] & 0xff)==0xa8))
				 return true;

			// Check class B ip(172.16.0.0/12)
			if (((addrBytes[0] & 0xff) == 0xac)
				&& ((addrBytes[1] & 0xff) >= 16)
				&& ((addrBytes[1] & 0xff) <= 31)
			)
					return true;

			return false;
		}
		else if( version == IPV6_VERSION )
		{
			byte[] addrBytes = getAddressBytes();
			int value;

			// Get the first 4 octets from the IPv6 address.
			value = BitUtils.fromBytes4( addrBytes[0],
					                     addrBytes[1],
					                     addrBytes[2],
					                     addrBytes[3] );
			// The mask is derived from 252 (0xFC) and is compared with the top 7 bits of the first
			// byte. Bit 7 is cleared to ignore the L bit of the fc00::/7 range.
			int mask = BitUtils.getBitFieldInt( 252, 1, 7 );
			{
				// check the unique local prefix
				if( BitUtils.setBit( BitUtils.getBitFieldInt(value, 25, 7) & 0xff, 7, 0) == mask )
					return true;

				// check the link-local (fe80::) and site-local (fec0::) prefixes
				value = BitUtils.setBitField( value,0,20,0 );
				if( value == 0xfec00000 || value == 0xfe800000)
					return true;

				return false;
			}
		}
		else
			throw new RuntimeException("IPEndpoint.isPrivate(): Invalid IP version: "+ version);

	}//end isPrivate
	
	
	public void writeTo(EncodedSequence es)
	{
		// The address always occupies 16 bytes. Shorter addresses are zero-padded, and a host
		// name is written as the address it resolves to.
		byte[] addrbytes = new byte[16];
		byte[] addr;
		try
		{
			addr = (version == NON_IP_VERSION) ? InetAddress.getByName(address).getAddress() : addressToBytes(address);
		}
		catch (UnknownHostException e)
		{
			throw new IllegalArgumentException("IPEndpoint.writeTo: Unknown host: " + address);
		}
		System.arraycopy(addr, 0, addrbytes, 0, addr.length);
		
		es.writeBytes(addrbytes);
		// The encoded layout is 16 address bytes followed by the port written as an int.
		es.writeInt(port);
		
		
	}
	
	public static IPEndpoint readFrom(EncodedSequence es)
	{
		// The address always occupies 16 bytes; an IPv4 address fills only
		// the first 4 and the remaining 12 are skipped.
		byte[] b = es.getData();
		int index = es.getPosition();
		
		// Is this ipv4 address?
		String address;
		
		// The address is taken as IPv4 when its bytes 4 to 15 are all zero. An IPv6 address whose
		// bytes 4 to 15 are all zero is read back as IPv4 from its first 4 bytes.
		boolean ipv4 = true;
		for (int i = 4; i < 16; i++)
			if (b[index+i] != 0)
				ipv4 = false;
		if (ipv4)
		{
			address = IpAddressUtil.bytesToIpString(es.readBytes(4));
			// The 12 padding bytes are consumed so that the next read lands on the port.
			es.readBytes(12);
		}
		else
			address = IpAddressUtil.bytesToIpString(es.readBytes(16));
		
		int port = es.readInt();
		
		// The label of the rebuilt endpoint is always "UNKNOWN", because writeTo does not encode
		// it.
		return new IPEndpoint(address, port);
		
	}
	
	
}
