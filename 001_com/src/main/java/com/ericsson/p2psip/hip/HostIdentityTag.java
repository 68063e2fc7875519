/*
 * Holds a host identity tag as an Inet6Address, built either from an existing address or from raw
 * bytes. When the byte constructor cannot convert its input, it leaves the address null. toString
 * and getAddress both rely on that address being present.
 */
package com.ericsson.p2psip.hip;

import com.ericsson.p2psip.log.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The 128-bit HIT used in Host Identity Protocol (HIP).
 */

public class HostIdentityTag
{
  /**
   * Sixteen bytes, that is 128 bits, the size of an IPv6 address.
   */
  public static final int HIT_LENGTH = 16;

  private Inet6Address inet6Address;

  public HostIdentityTag( Inet6Address addr )
  {
    inet6Address = addr;
  }

  public HostIdentityTag( byte bytes[] )
  {
    try
    {
      // Expects HIT_LENGTH bytes. A length other than 4 or 16 raises UnknownHostException, which
      // is caught below, while 4 bytes yield an IPv4 address that fails this cast.
      inet6Address = (Inet6Address) InetAddress.getByAddress( bytes );
    }
    catch (UnknownHostException pException)
    {
        Log.createDefault().error("Hit.<init>: An UnknownHostException was caught: " + 
          pException.toString());
        pException.printStackTrace();
      inet6Address = null;
    }
  }

  public Inet6Address getInet6Address() {
    return inet6Address;
  }

  @Override
  public String toString()
  {
    // Throws rather than returning text when no address is held, for example after the byte
    // constructor failed to convert its input.
    if( inet6Address == null )
      throw new NullPointerException( "Hit.toString( ): inet6Address is NULL!" );

    return inet6Address.getHostAddress();
  }

  public byte[] getAddress() {
    return inet6Address.getAddress();
  }
}
