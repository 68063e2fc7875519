/*
 * Wraps a HipInterface behind one shared instance. It turns the raw tag from that interface into a
 * HostIdentityTag, and turns IP endpoints into address mappings handed back to it. The instance is
 * created on the first getInstance call and reused afterwards, while the protected constructor
 * limits direct creation to subclasses and the package.
 */
package com.ericsson.p2psip.hip;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A higher-level interface to HIP functionality.
 */
public class Hip
{
  private HipInterface hipInterface = new HipInterface( this );
  private Log logger = Log.create( "Hip" );

    /*
     * Static part of the class.  Provides access to the singleton class
     * instance.
     */
  private static Hip instance = null;

  public static Hip getInstance()
  {
    // Built only on the first call; every later call returns that same object.
    if( instance == null )
      instance = new Hip();

    return instance;
  }

  protected Hip()
  {
  }

  public HostIdentityTag getHostIdentityTag()
  {
    // A null tag from the interface yields a null HIT, which the check below reports.
    HostIdentityTag hostHit = hipInterface.getHit();
    Inet6Address HIT = hostHit == null ? null : hostHit.getInet6Address();

    if( HIT == null )
    {
        // The error is only logged: a HostIdentityTag wrapping null is still returned below, and
        // calling toString on it throws NullPointerException.
        logger.error("Hip.getHostIdentityTag(): HIP interface returned a " +
            "NULL HIT!");

    } else {
      byte bytes[] = HIT.getAddress();
      // A non-null Inet6Address always reports 16 bytes here.
      logger.dev("Hip.getHostIdentityTag(): returning a HIT whose length is " + bytes.length );
    }

    return new HostIdentityTag( HIT );
  }

  public void setResolverEntry( HostIdentityTag hit, IPEndpoint ipEndpoint )
  {
    logger.debug("Hip.setResolverEntry( ): HIT: " + hit.toString() + ", IP address: " +
        ipEndpoint.toHostPortString());

    // Only endpoints whose version is not 6 get past this check; an IPv6 endpoint returns without
    // anything being passed to the interface.
    if( ipEndpoint.getVersion() == 6 ) {
      logger.error("Hip.setResolverEntry( ): Trying to insert a " +
          "<HIT,IPv6-address> mapping. The mapping won't be inserted." );
      return;
    }
    
    InetAddress pInetAddress = null;

    try {
      // getByAddress throws UnknownHostException when the byte array length is neither 4 nor 16;
      // that case is logged, and no mapping is added.
      pInetAddress = InetAddress.getByAddress( IPEndpoint.addressToBytes( ipEndpoint.getAddress() ));
      HitMapping pMapping = new HitMapping( this, hit.getInet6Address() );
      hipInterface.addMapping( pMapping, pInetAddress );
    } catch( UnknownHostException pException ) {
      logger.error("Hip.setResolverEntry( ): An UnknownHostException was caught: " + pException.toString());
      pException.printStackTrace();
    }
  }

}
