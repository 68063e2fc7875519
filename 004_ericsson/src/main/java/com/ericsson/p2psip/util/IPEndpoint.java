package com.ericsson.p2psip.util;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**IPEndpoint
* 
* This class holds the information of an IP endpoint
*/

public class IPEndpoint implements Serializable
{ 
    private static final long serialVersionUID = 2674218815552531201L;
    
    //the IP address, in string format
    private String address;
    
    //the port number
    private int port;
    
    /**
     * Holds a free-form transport label such as "UDP" or "TCP"; the address-based constructors set
     * it to "UNKNOWN".
     */
    private String transport;
    
    //version of the IP-address
    private byte version;
      
    public static final int IPV4 = 4;
    
    public static final int IPV6 = 6;
      
    public static final int HOST_NAME = 2;
  
    public static final int IPV6_ADDR_LEN = 16;
  
    public static final int IPV4_ADDR_LEN = 4;
      
    /*******************************   Constructors  *******************************/

    /**
     * Default constructor. It initializes an IPEndpoint object with null values for the address elements.
     */
    public IPEndpoint()
    {
        address = null;
        port = -1;
        transport = null;
        version = -1;
    }
  
    /**
     * It creates a new copy of the IPEndpoint passed to this constructor. The passed parameter cannot be NULL.
     *
     * @param endpoint  The IPEndpoint object to copy. 
     *
     * @exception NullPointerException It occurs when endpoint is NULL.
     */
    public IPEndpoint(IPEndpoint endpoint)
    {
        if(endpoint == null)
        {
            throw new NullPointerException("IPEndpoint.<init>: The object to be copied is null!");
        }
          
        address = endpoint.address;
        port = endpoint.port;
        transport = endpoint.transport;
        version = endpoint.version;
    }
  
    /**
     * It creates a new IPEndpoint object with the passed parameters.
     *
     * @param address  The IP address of the endpoint. Both IPv4 and IPv6 addresses are accepted.
     * @param port     The port of the endpoint.
     */
    public IPEndpoint(String address, int port)
    {
        this(address, port, "UNKNOWN");
    }
    
    /**
     * It creates a new IPEndpoint object with the passed parameters.
     *
     * @param addr  The IP address of the endpoint in the form of a 4-byte (IPv4) or 16-byte (IPv6) array. 
     * @param port  The port of the endpoint. 
     */ 
    public IPEndpoint(byte[] addr, int port)
    {
        if(addr.length == IPV4_ADDR_LEN)
        {
            version = IPV4;
        }
        else if(addr.length == IPV6_ADDR_LEN)
        {
            version = IPV6;
        }
        else
        {
            throw new IllegalArgumentException("IPEndpoint.<init>: addr has invalid length: " + addr.length );
        }
        this.transport = "UNKNOWN";
        this.port = port;
        this.address = IPAddrUtils.ipBytesToStr(addr);
    } 
  
    /**
     * It creates a new IPEndpoint object with the passed parameters.
     *
     * @param address    The IP address of the endpoint. Both IPv4 and IPv6 addresses are accepted.
     * @param port       The port of the endpoint. 
     * @param transport  The transport of the endpoint (UDP or TCP). 
     */ 
    public IPEndpoint(String address, int port, String transport)
    {   
        if(address == null)
        {
            throw new IllegalArgumentException("IPEndpoint.<init>: The argument 'address' is null!");
        }
        
        // The version is one of IPV4, IPV6 or HOST_NAME; host names keep their text unchanged.
        version = getIpVersion(address);
        
        if(version == IPV6)
        {
            // Brackets are stripped and "::" is expanded so the stored form matches what
            // ip6StrToBytes accepts.
            this.address = IPAddrUtils.replaceDoubleColonsInIPv6Addr(removeFormatting(address));
        } 
        else if (version == IPV4) 
        {
            this.address = address;
        }
        else
        {
            this.address = address;
        }

        this.port = port;
        
        this.transport = transport;
    }
  
    /*******************************   Methods  *******************************/

    public String getIpAddress()
    {
        return address;
    }
      
    /**
     * IPv6 gets brackets so that a ":port" appended after it can be told apart from the address's
     * own colons.
     */
    public String getFormattedIpAddress()
    {
        String ipAddress = address;
        
        if(version == IPV6)
        {
            ipAddress = "[" + address + "]";
        }
        
        return ipAddress;
    }
      
    public void setIpAddress(String address)
    {
        byte version = getIpVersion(address);
    
        if(version == IPV6)
        {
            address = IPAddrUtils.replaceDoubleColonsInIPv6Addr(removeFormatting(address));
            this.version = IPV6;
        } 
        else if (version == IPV4) 
        {
            this.version = IPV4;
        }
        else
        {
            this.version = HOST_NAME;
        }
    
        this.address = address;
    }
  
    public int getPort()
    {
        return port;
    }
  
    public void setPort(int port)
    {
        this.port = port;
    }
  
    public String getTransport()
    {
        return transport;
    }
  
    public void setTransport(String transport)
    {
        this.transport = transport;
    }
    
    public byte getVersion()
    {
        return version;
    }
   
    public String toString()
    {
        String transportValue = ((transport==null)||(transport.length()==0))?"unknown":transport;    
        return address + ":" + port + " (" + transportValue + ")";
    }
  
    public String toStringWithoutTransport()
    {
        return address + ":" + port;
    }
  
    /**
     * IPv4 is tested first; anything that parses as neither IPv4 nor IPv6 is treated as a host
     * name.
     */
    public static byte getIpVersion(String address)
    {
        byte version;
        if(isIPv4Address(address))
        {
            version = IPV4;
        }
        else if(isIPv6Address(address))
        {
            version = IPV6;
        }
        else
        {
            version = HOST_NAME;
        }
    
        return version;
    }
  
    /**
     * Trims the text and strips one leading '[' and one trailing ']'. Throws on an empty string,
     * because charAt(0) is read before any length check.
     */
    public static String removeFormatting(String address)
    {
        String returnVal = address.trim();
        if(returnVal.charAt(0) == '[')
        {
            returnVal = returnVal.substring(1);
        }
        if(returnVal.charAt(returnVal.length() - 1) == ']')
        {
            returnVal = returnVal.substring(0, returnVal.length() - 1);
        }
    
        return returnVal;
    }
  
    public byte[] getAddressBytes()
    {    
        return ipStrToBytes(address);
    }
    
    public byte[] getIpPortBytes20()
    {
        EncodedSequence encSeq = new EncodedSequence(20);
        this.encode(encSeq);   
        return encSeq.getBytes();
    }
      
    /**
     * Tries IPv4, then IPv6. Host names come back as their platform-default-encoded bytes;
     * otherwise the result is null.
     */
    public static byte[] ipStrToBytes(String ipStr)
    {
        byte[] addr = null;
    
        try
        {
          addr = IPAddrUtils.ip4StrToBytes(ipStr);
        }
        catch(NumberFormatException e)
        {
          try
          {
              addr = IPAddrUtils.ip6StrToBytes(ipStr);
          }
          catch(NumberFormatException e1)
          {
              if(getIpVersion(ipStr) == HOST_NAME)
              {
                  addr = ipStr.getBytes();
              }
          }
        }
    
        return addr;
    }
    
    public void removeZoneId() {
        address = IPAddrUtils.removeZoneId(address);
    }
      
    public static boolean isIPv4Address(String ip)
    {
        ip = ip.trim();
    
        try
        {
            IPAddrUtils.ip4StrToBytes(ip);
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    
        return true;
    }
  
    public static boolean isIPv6Address(String ip)
    {
        ip = removeFormatting(ip.trim());
        try
        {
            IPAddrUtils.ip6StrToBytes(ip);
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    
        return true;
    }
  
    /**
     * Text that is not IPv4 is passed to the IPv6 parser, so a host name returns false.
     */
    public static boolean isIPAddress(String ip)
    {
        byte[] addr = null;
    
        if(getIpVersion(ip) == IPV4)
        {
            try
            {
                addr = IPAddrUtils.ip4StrToBytes(ip);
            }
            catch(NumberFormatException e){}
        }
        else
        {
            try
            {
                addr = IPAddrUtils.ip6StrToBytes(ip);
            }
            catch(NumberFormatException e){}
        }
    
        return addr == null ? false : true;
    }
  
    /**
     * Overloads rather than overrides Object.equals, so hash-based collections do not use it.
     * Transport is not compared.
     */
    public boolean equals(IPEndpoint endpoint)
    {
        if(address.equals(endpoint.getIpAddress()) && port == endpoint.getPort()) 
            return true;
        else
            return false;
    }

    /**
     * Throws RuntimeException for host-name endpoints; only IPV4 and IPV6 versions are handled.
     */
    public boolean isPrivate()
    {
        byte[] addr = null;

        if(version == IPV4)
        {
            addr = getAddressBytes();

            if((addr[0] & 0xFF) == 10)        //private within a class A network
                return true;

            if((addr[0] & 0xFF) == 192 && (addr[1] & 0xFF) == 168)    //private within a class C network
                return true;

            if((addr[0] & 0xFF) == 172 && (addr[1] & 0xFF) >= 16 && (addr[1] & 0xFF) <= 31)    //private within a class B network
                return true;
        }
        else if(version == IPV6)
        {
            addr = getAddressBytes();
            // Only the first 32 bits matter, because every prefix tested lies within them.
            int addrInt = BitOperations.mergeBytesToInt(addr[0], addr[1], addr[2], addr[3]);
            int fec0Prefix = BitOperations.getBitsInIntAsInt(0xFC, 1, 7);

            if(BitOperations.setBitInInt((BitOperations.getBitsInIntAsInt(addrInt, 25, 7) &0xFF), 7, 0) == fec0Prefix)
                return true;

            int testAddr1 = BitOperations.setBitsInInt(addrInt, 0, 20, 0);
            int testAddr2 = 0xFEC00000;

            if(testAddr1 == testAddr2)
                return true;

            testAddr2 = 0xFE800000;

            if(testAddr1 == testAddr2)
                return true;
        }
        else
        {
            throw new RuntimeException("IPEndpoint.isPrivate(): Invalid IP version: " + version);
        }

        return false;
    }
  
    /**
     * Writes a fixed 20-byte record: 16 address bytes (an IPv4 address is left-aligned and
     * zero-padded; a host name is written as the address it resolves to) followed by the 4-byte port.
     */
    public void encode(EncodedSequence encSeq)
    {
        byte[] ipPort = new byte[16];    
        byte[] addr;
        try
        {
            addr = (version == HOST_NAME) ? InetAddress.getByName(address).getAddress() : ipStrToBytes(address);
        }
        catch(UnknownHostException e)
        {
            throw new IllegalArgumentException("IPEndpoint.encode(): Unknown host: " + address);
        }
        System.arraycopy(addr, 0, ipPort, 0, addr.length);    
        encSeq.add(ipPort);
        encSeq.addInt(port);
    }
    
    public static IPEndpoint parse(EncodedSequence encSeq)
    {
        IPEndpoint ipEndp = null;
        String address = null;
        // Bytes 4 to 15 of the 16-byte field tell the two forms apart: all zero means an IPv4
        // record with 12 padding bytes. An IPv6 address whose last 12 bytes are zero is therefore
        // read as IPv4.
        boolean padded = true;
        for(int i = 4; i < 16; i++)
            if(encSeq.getBytes()[encSeq.getPos()+i] != 0) padded = false;
        if(padded){
            address = IPAddrUtils.ipBytesToStr(encSeq.parseByteArray(4));
            encSeq.parseByteArray(12); //This is just to navigate through the extra bytes
        } else {
            address = IPAddrUtils.ipBytesToStr(encSeq.parseByteArray(16));
        }
          
        int port = encSeq.parseInt();
    
        ipEndp = new IPEndpoint(address, port);
    
        return ipEndp;
     }      
  }
