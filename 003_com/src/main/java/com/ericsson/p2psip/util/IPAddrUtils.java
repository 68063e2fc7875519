package com.ericsson.p2psip.util;

abstract public class IPAddrUtils
{    
    // Address versions
    public static final int IPV4 = 4;
    public static final int IPV6 = 6;
    public static final int HOST_NAME = 2;
    
    public static final int IPV6_ADDR_LEN = 16;
    public static final int IPV4_ADDR_LEN = 4;

    
    /**
     * Parses a textual IPv6 address into 16 bytes, two per 16-bit group, most significant byte
     * first. Any input that does not yield exactly eight hex groups after "::" expansion throws
     * NumberFormatException, which callers use as the "not IPv6" signal.
     */
    public static byte[] ip6StrToBytes(String str)
    {
        byte[] b = new byte[IPV6_ADDR_LEN];
        int i = 0;
        int j = 0;
        int pos = 0;
        int previousPos = 0;
        String origStr = str;
        // Expansion must happen before splitting so that every group is explicit; "1::2" becomes
        // "1:0:0:0:0:0:0:2".
        str = replaceDoubleColonsInIPv6Addr(str);
        // ':' is added in the end to make the last 16 bit block end with a :
        // and remain consistent with the other blocks
        str = str + ":";
        for (i = 0; i < 8; i++)
        {
            pos = str.indexOf(":", previousPos + 1);
            if (pos == -1)
                throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): "
                        + origStr + " is not an IPv6 address, i=" + i);
            String sub = "";
            // The first group has no leading colon to skip, so it starts at index 0 rather than
            // previousPos + 1.
            if (previousPos == 0) // the first 16 bits in the ip address
            {
                sub = str.substring(previousPos, pos);
            }
            else
            {
                sub = str.substring(previousPos + 1, pos);
                // A zone id such as "%eth0" is only stripped from groups after the first.
                sub = removeZoneId(sub);
            }
            int temp = 0;            

            try
            {
                // Only the low 16 bits are kept below, so a group longer than four hex digits is
                // truncated rather than rejected.
                temp = Integer.parseInt(sub, 16);
            }
            catch (NumberFormatException nfe)
            {
                throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): "
                        + origStr + " is not an IPv6 address, i=" + i
                        + ", temp='" + temp + "', pos=" + pos
                        + ", previousPos=" + previousPos);
            }

            byte[] fourBytes = BitOperations.splitIntToBytes(temp);
            // only the 2 lowest bytes of the 16 bit block are used
            System.arraycopy(fourBytes, 2, b, j, 2);
            j += 2;
            previousPos = pos;
        }
        return b;

    }

    /**
     * Parses dotted-quad text into 4 bytes. Fewer than four parts throws, but trailing text after
     * the fourth part is ignored, and values outside 0..255 are narrowed by the byte cast rather
     * than rejected.
     */
    public static byte[] ip4StrToBytes(String str)
    {
        byte[] b = new byte[IPV4_ADDR_LEN];
        int i = 0;
        int pos = 0;
        int previousPos = 0;
        String origStr = str;
        // '.' is added in the end to make the last block end with a .
        // and remain consistent with the other blocks
        str = str + ".";
        for (i = 0; i < 4; i++)
        {
            pos = str.indexOf(".", previousPos + 1);
            if (pos == -1)
                throw new NumberFormatException("IPEndpoint.ip4StrToBytes( ): '"
                        + origStr + "' is not an IPv4 address, i=" + i);
            String sub = "";
            if (previousPos == 0)
            {
                sub = str.substring(previousPos, pos);
            }
            else
            {
                sub = str.substring(previousPos + 1, pos);
            }

            int temp = 0;
            try
            {
                temp = Integer.parseInt(sub);
            }
            catch (NumberFormatException nfe)
            {
                throw new NumberFormatException("IPEndpoint.ip4StrToBytes( ): "
                        + origStr + " is not an IPv4 address, i=" + i
                        + ", temp='" + temp + "', pos=" + pos
                        + ", previousPos=" + previousPos);
            }
            // The cast keeps the low 8 bits, so 256 is stored as 0.
            b[i] = (byte)temp;
            previousPos = pos;
        }
        return b;
    }

    /**
     * removes the zone id from an IPv6 address. The zone id is everything we
     * find after an optional % sign, otherwise the function just returns the
     * input.
     */
    public static String removeZoneId(String ipv6Addr)
    {
        int zoneIdStart = ipv6Addr.indexOf('%');
        if (zoneIdStart >= 0)
        {
            ipv6Addr = ipv6Addr.substring(0, zoneIdStart);
        }
        return ipv6Addr;
    }

    /**
     * Expands "::" into explicit zero groups so the result has eight groups. A leading colon is
     * prefixed with "0" first so the colon count reflects a leading "::". Example: "1::2" has 2
     * colons, so 5 extra ":0" are added to ":0", giving "1:0:0:0:0:0:0:2". Throws on an empty
     * string because of charAt(0).
     */
    public static String replaceDoubleColonsInIPv6Addr(String addr)
    {
        if (addr.charAt(0) == ':') // the address starts with
        // ::
        {
            addr = "0" + addr;
        }
        if (addr.indexOf("::") < 0)
        {
            return addr;
        }
        if (addr.endsWith("::"))
        {
            addr = addr + "0";
        }
        int numberOfColons = getNumberOfChars(':', addr);
        String replacingStr = ":0";
        // 7 colons separate 8 groups; each missing colon needs one more zero group.
        for (int i = 0; i < 7 - numberOfColons; i++)
            replacingStr = replacingStr + ":0";

        replacingStr = replacingStr + ":";// add a : in the end to ignore the
        // case where :: replaces the last 16 bit
        // block and
        // make the replacement simpler without additional testing
        addr = StringUtils.replaceAll(addr, "::", replacingStr);
        return addr;
    }

    /*
     * converts a byte array of 4 or 16 bytes to string.
     */
    public static String ipBytesToStr(byte[] b)
    {
        String str = "";
        int i = 0;
        if (b.length == IPV4_ADDR_LEN)
        {
            for (i = 0; i < b.length - 1; i++)
            {
                str = str + (b[i] & 255);
                str = str + ".";
            }
            str = str + (b[i] & 255);
        }
        else
            if (b.length == IPV6_ADDR_LEN)
            {
                for (i = 0; i < b.length - 2; i = i + 2)
                {
                    short twoBytes = BitOperations.mergeBytesToShort(b[i],
                            b[i + 1]);
                    // Masking removes sign extension so a group such as 0xffff prints as "ffff",
                    // not a negative number.
                    str = str + Integer.toHexString(twoBytes & 65535);
                    str = str + ":";
                }
                short twoBytes = BitOperations.mergeBytesToShort(b[i], b[i + 1]);
                str = str + Integer.toHexString(twoBytes & 65535);
            }
        return str;

    }
    
    /*
     * counts how many times ch appears in the string str.
     */
    private static int getNumberOfChars(char ch, String str)
    {
        int count = 0;
        char[] array = str.toCharArray();
        for (int i = 0; i < array.length; i++)
        {
            char curr = array[i];
            if (curr == ch) count++;
        }
        return count;
    }
}
