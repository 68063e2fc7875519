package com.ericsson.p2psip.stats;

/**
 * <p>
 * The Limits class provides shared data for Limits actions.
 * Access is provided to ENABLED and LIMIT.
 */
public abstract class Limits
{
  /**
   * These are compile-time constants, so classes using them must be recompiled after a change.
   */
  public static final boolean ENABLED = false;

  public static final int LIMIT = 125;
}
