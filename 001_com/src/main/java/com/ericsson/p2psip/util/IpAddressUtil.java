package com.ericsson.p2psip.util;

/**
 * IpAddressUtil is a collection of utility methods for handling IP addresses.
 */
public abstract class IpAddressUtil
{

	/** This constant has the value that is used as a version code for IPv6.
     */
	public static final int IPV6_VERSION = 6;
	
    /** This constant has the value that is used as a version code for IPv4.
     */
	public static final int IPV4_VERSION = 4;
	
    /** This constant has the value that is used as a version code when version detection fails.
     */
	public static final int NON_IP_VERSION = 2;
	
    /** This constant has the length of IPv6-addresses in bytes (16).
     */
	public static final int IPV6_LENGTH = 16;
	
    /** This constant has the length of IPv4-addresses in bytes (4).
     */
	public static final int IPV4_LENGTH = 4;
 
	
	/** Takes an IPv6 address as a string and converts it to a byte array.
	 * 
	 * @param s			The IPv6 address to be converted as a String.
	 * @return			The byte array representing the given IPv6 address, length 16 bytes.
	 */
	public static byte[] ip6StrToBytes( String s )
    {

		byte[] b = new byte[IPV6_LENGTH];
		int temp;
		int index = 0;
		int pos = 0;
		int previousPos = 0;
		String temp2;

		// The unmodified argument is kept so that error messages quote the caller's text rather
		// than the expanded form.
		String argument = s;
		s = expandIpv6(s);
		// A trailing ':' lets the loop find a terminator after the eighth group, just as it does
		// after the others.
		s += ":";

		for (int i = 0; i < IPV6_LENGTH / 2; i++)
		{
			// If fewer than eight groups are present, no ':' is found and the input is rejected.
			pos = s.indexOf(":", previousPos + 1);
			if (pos == -1)
				throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): "+ argument + " is not an IPv6 address, i=" + i);

			// The first group starts at index 0 with no leading ':'. Later groups begin one
			// character past the previous ':'.
			if (previousPos == 0)
				temp2 = s.substring(previousPos, pos);
			else
				// strip any zone-id from the group
				temp2 = stripZoneId(s.substring(previousPos + 1, pos));

			temp = 0;
			try
			{
				temp = Integer.parseInt(temp2, 16);
			}
			catch (NumberFormatException e)
			{
				throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): "+ argument + " is not an IPv6 address, i=" + i + ", temp='" + temp + "', pos=" + pos + ", previousPos=" + previousPos);
			}
			// Only the low two bytes of the parsed group are copied, so each hex group fills
			// exactly two bytes of the result.
			System.arraycopy(BitUtils.toBytes(temp), 2, b, index, 2);
			index += 2;
			previousPos = pos;
		}

		return b;
    }
    
	
	/** Takes an IPv4 address as a string and converts it to a byte array.
	 * 
	 * @param s			The IPv4 address to be converted as a String.
	 * @return			The byte array representing the given IPv4 address, length 4 bytes.
	 */
    public static byte[] ip4StrToBytes( String s )
    {
    	byte[] b = new byte[IPV4_LENGTH];
		int temp;
		int pos = 0;
		int previousPos = 0;
		String temp2 = "";

		String argument = s;

		// A trailing '.' gives the fourth octet a terminator, so all four octets are split the
		// same way.
		s += ".";

		for( int i=0; i < IPV4_LENGTH; i++ )
	    {
			// With fewer than four dot-separated parts, indexOf returns -1 and the input is
			// rejected. Any text after a fourth dot is never examined.
			pos = s.indexOf(".", previousPos + 1);

			if (pos == -1)
				throw new NumberFormatException("IPEndpoint.ip4StrToBytes( ): '" + argument +"'" + " is not an IPv4 address, i=" + i);

			if (previousPos == 0)
				temp2 = s.substring(previousPos, pos);
			else
				temp2 = s.substring(previousPos + 1, pos);

			temp = 0;
			try
			{
				temp = Integer.parseInt(temp2);
			}
			catch (NumberFormatException e)
			{
				throw new NumberFormatException( "IPEndpoint.ip4StrToBytes( ): " + argument +" is not an IPv4 address, i=" + i + ", temp='" + temp + "', pos=" + pos + ", previousPos=" + previousPos);
			}
			
			// Values greater than 255 are truncated by the cast, not rejected.
			
			b[i] = (byte) temp;
			previousPos = pos;
	    }

		return b;
    }

    
    /** Takes and IPv6 address as a string that may contain a zone ID and removes the zone ID part
     * (if one exists).
     * 
     * @param addr		The IPv6 address as a String.
     * @return			The given IPv6 address as a String, with any zone ID part removed.
     */
    public static String stripZoneId( String addr )
    {
        // Only the text before the first '%' is kept. For example, "fe80::1%eth0" becomes
        // "fe80::1".
        int start = addr.indexOf( '%' );
        if( start >= 0 )
        {
        	addr = addr.substring( 0, start ); // substring takes "start" char out
        }
        return addr;
    }
	

	/** Takes an IPv6 address that may be in abbreviated form and returns the equal IPv6 
	 * address in full form.
	 * 
	 * @param addressStr	The IPv6 address in abbreviated form.
	 * @return				The given IPv6 address in full form.
	 */
	public static String expandIpv6(String addressStr)
	{
		// A leading ':' becomes "0:" so that a leading "::" still has a group in front of it. This
		// throws on an empty string.
		if (addressStr.charAt(0) == ':')
			addressStr = "0" + addressStr;
		if (addressStr.endsWith("::"))
			addressStr = addressStr + "0";

		if (addressStr.indexOf("::") < 0)
			return addressStr;

		// The colon count decides how many zero groups replace "::". For example, "1::2" has 2
		// colons, the loop adds 5 more ":0", and the result is "1:0:0:0:0:0:0:2".
		int counter = countChar( ':', addressStr );

		String addition = ":0";
		for (int i = 0; i < 7 - counter; i++)
		{
			addition = addition + ":0";
		}

		return StringUtil.replaceAll( addressStr, "::", addition + ":");
	}
	
	
    /** Takes an IP address as a byte array and returns the equal IP address as a String.
     * 
     * @param addr		The IP address as a byte array (length 16 bytes for IPv6 and 4 bytes for IPv4).
     * @return			The IP address as a String.
     */
    public static String bytesToIpString( byte[] addr )
    {
        String s = "";

        // Arrays of any length other than 4 or 16 give an empty string.
        if( addr.length == IPV4_LENGTH )
        {
            // IPv4
            int i;
            // Each byte is masked with 0xFF so that values of 128 and above print as 128..255
            // instead of going negative.
            for( i=0; i < addr.length-1; i++ )
            {
                s += addr[i] & 0xFF;
                s += ".";
            }
            s += addr[i] & 0xFF;
        }
        else if( addr.length == IPV6_LENGTH )
        {
            // IPv6
            int i;
            // The loop stops before the last pair so that the last group is appended without a
            // trailing ':'. Groups print as hex without leading zeros.
            for( i=0; i < addr.length-2; i += 2 )
            {
                short temp = BitUtils.fromBytes2( addr[i], addr[i+1] );
                s += Integer.toHexString( temp & 0xFFFF );
                s += ":";
            }
            s += Integer.toHexString( BitUtils.fromBytes2( addr[i], addr[i+1] ) & 0xFFFF );
        }//end if ipv6

        return s;

    }//end bytesToIpString()

    
    /** A private method that counts the number of occurrences of a given character in a String, case sensitive.
     * 
     * @param chr	The character.
     * @param str	The String.
     * @return		The number of occurrences of the given character in the given String.
     */
    private static int countChar( char chr, String str )
    {
    	int count = 0;
    	
    	char[] chars = str.toCharArray();
    	
    	for( int i=0; i< chars.length; i++ )
    	{
    		if( chars[i] == chr )
    			++count;
    	}
    	
    	return count;
    }
}//end class IpAddressUtil
