package com.ericsson.p2psip.hip;

import java.net.Inet6Address;

/**
 * A mapping between an IP address and a Host Identity Tag (HIT).
 */

public class HitMapping
{
  final Hip hip;

  /**
   * The HIT argument is not kept; only the Hip reference is stored.
   */
  public HitMapping( Hip externalInterface, Inet6Address hit)
  {
    hip = externalInterface;

  }

}
