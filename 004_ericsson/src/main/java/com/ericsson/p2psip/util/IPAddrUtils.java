/*
 * Converts IP addresses between text and bytes: dotted-decimal strings become 4-byte arrays,
 * colon-hex strings become 16-byte arrays, and ipBytesToStr turns either array back into text.
 * IPv6 text first passes through replaceDoubleColonsInIPv6Addr, which spells out a '::' run as
 * zero groups, so the parser can read a fixed eight groups. Malformed input surfaces as
 * NumberFormatException, which IPEndpoint catches to decide whether a string is IPv4, IPv6 or a
 * host name.
 */
package com.ericsson.p2psip.util;

public abstract class IPAddrUtils
{
      public static final int IPV4 = 4;
      
      public static final int IPV6 = 6;
      
      public static final int HOST_NAME = 2;
      
      public static final int IPV6_ADDR_LEN = 16;
      
      public static final int IPV4_ADDR_LEN = 4;
      
      /**
       * Group i fills bytes 2i and 2i+1; an empty or non-hex group, or fewer than eight groups,
       * raises NumberFormatException.
       */
      public static byte[] ip6StrToBytes(String address)
      {
          byte[] returnVal = new byte[16];
          int bytePos = 0;
          int previousPos = 0;
    
          String addressStr = address;
          address = replaceDoubleColonsInIPv6Addr(address);
    
          // The added colon ends the last group, so the same search finds the end of all eight
          // groups.
          address = address + ":";
          for(int i = 0; i < 8; i++)
          {
              String temp = "";

              int pos = address.indexOf(":", (previousPos + 1));
              if (pos == -1)
                  throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): " + addressStr + " is not an IPv6 address, i=" + i);
              
              // Only later groups pass through removeZoneId, because the '%' suffix in
              // 'fe80::1%eth0' sits on the last group.
              if(previousPos == 0) {
                  temp = address.substring(previousPos, pos);
              } else {
                  temp = removeZoneId(address.substring(previousPos + 1, pos));
              }
              
              int addrInt = 0;
    
              try {
                  addrInt = Integer.parseInt(temp, 16);
              }
              catch(NumberFormatException e) {
                  throw new NumberFormatException("IPEndpoint.ip6StrToBytes( ): " + addressStr + " is not an IPv6 address, i=" + i +
                                                  ", temp='" + addrInt + "', pos=" + pos + ", previousPos=" + previousPos);
              }        
              byte[] addrArr = BitOperations.splitIntToBytes(addrInt);
              // Takes the last two of the bytes returned by BitOperations.splitIntToBytes as this
              // group's two bytes.
              System.arraycopy(addrArr, 2, returnVal, bytePos, 2);
              bytePos += 2;
              previousPos = pos;
          }
    
          return returnVal;
      }   
    
      public static byte[] ip4StrToBytes(String address)
      {
          byte[] returnVal = new byte[4];
    
          String addressStr = address;
    
          int previousPos = 0;
          address = address + ".";
          for(int i = 0; i < 4; i++)
          {
              String temp = "";
              int pos = address.indexOf(".", (previousPos + 1));
    
              if(pos == -1)
              {
                  throw new NumberFormatException("IPEndpoint.ip4StrToBytes( ): '" + addressStr + "' is not an IPv4 address, i=" + i);
              }
              
              if(previousPos == 0) {
                  temp = address.substring(previousPos, pos);
              } else {
                  temp = address.substring(previousPos + 1, pos);
              }
    
              int addrInt = 0;
              try
              {
                  addrInt = Integer.parseInt(temp);
              }
              catch(NumberFormatException e)
              {
                  throw new NumberFormatException("IPEndpoint.ip4StrToBytes( ): " + addressStr + " is not an IPv4 address, i=" + i +
                                               ", temp='" + addrInt + "', pos=" + pos + ", previousPos=" + previousPos);
              }
    
              // The cast keeps the low eight bits, so 200 is stored as -56, and ipBytesToStr masks
              // with 0xFF to print 200 again.
              returnVal[i] = (byte)addrInt;
              previousPos = pos;
          }
    
          return returnVal;
      }
    
      public static String removeZoneId(String ip)
      {
          int pos = ip.indexOf('%');
          if(pos >= 0) ip = ip.substring( 0, pos);
          return ip;
      }
    
      /**
       * Pads the address out to seven colons. 'fe80::1' has two colons, so five ':0' join the base
       * ':0', and a final ':' gives ':0:0:0:0:0:0:', which turns it into 'fe80:0:0:0:0:0:0:1'. The
       * input must not be empty, as charAt(0) is read first.
       */
      public static String replaceDoubleColonsInIPv6Addr(String ip)
      {
          String replacement = "::";
          // A leading ':' gets a '0' in front, so '::1' becomes '0::1' and then expands to
          // '0:0:0:0:0:0:0:1'.
          if (ip.charAt(0) == ':') {
              String replac = new String("0");
              replac+=ip;
              ip=replac;
          }
          if(ip.indexOf(replacement) < 0) return ip;
          // A trailing "::" gets a "0" so the last group is not left empty.
          if(ip.endsWith(replacement)) ip += "0";
    
          String frontPart = ":0";
          int colons = getNumberOfChars(':', ip);
          
          for(int i = 0; i < 7 - colons; i++)
          {
              frontPart +=  ":0";
          }
          
          frontPart = frontPart + ":";
    
          return StringUtils.replaceAll(ip, replacement, frontPart);
      }
    
      /**
       * Prints 4 bytes as dotted decimal and 16 bytes as eight lowercase hex groups, without
       * leading zeros or '::' compression; any other length gives an empty string.
       */
      public static String ipBytesToStr(byte[] addr)
      {
          String addrString = "";
    
          if(addr.length == IPV4_ADDR_LEN) {
        	  for(int i = 0; i < addr.length - 1; i++)
        	  {
        		  addrString += (addr[i] & 0xFF);
        		  addrString += ".";
        	  }
        	  addrString += (addr[addr.length - 1] & 0xFF);
          }
          else if(addr.length == IPV6_ADDR_LEN)
          {
        	  for(int i = 0; i < addr.length - 2; i += 2)
        	  {
        		  short addrShort = BitOperations.mergeBytesToShort(addr[i], addr[i+1]);
        		  addrString += Integer.toHexString(addrShort & 0xFFFF);
        		  addrString += ":";
        	  }
        	  short addrShort = BitOperations.mergeBytesToShort(addr[addr.length - 2], addr[addr.length - 1]);
        	  addrString += Integer.toHexString(addrShort & 0xFFFF);
          }
          return addrString;
      }
    
      private static int getNumberOfChars(char c, String source)
      {
          int count = 0;
          char[] chars = source.toCharArray();
    
          for(int i = 0; i < chars.length; i++)
          {
              if(chars[i] == c)
              {
                  count++;
              }
          }
    
          return count;
      }
}
