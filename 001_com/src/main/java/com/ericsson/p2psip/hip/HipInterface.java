package com.ericsson.p2psip.hip;

import java.net.InetAddress;

/**
 * The interface to HIP, the Host Identity Protocol extension implementation.
 * HIP uses a 128-bit Host Identity Tag that is represented as an IPv6 address.
 */

public class HipInterface
{
  final Hip hip;

  public HipInterface( Hip h )
  {
    hip = h;
  }

  /**
   * Always returns null as it stands, so callers dereferencing the result get a
   * NullPointerException.
   */
  public HostIdentityTag getHit()
  {
      /*
       * TODO: Implement retrieval of the HIT of this host, if there is one.
       */
    HostIdentityTag hit = null;

    return hit;
  }

  /**
   * Currently stores nothing; the mapping and address are discarded.
   */
  public void addMapping( HitMapping mapping, InetAddress address )
  {
      /*
       * TODO: Store the given <HIT,IP address> for fast resolution.
       */

  }
}
