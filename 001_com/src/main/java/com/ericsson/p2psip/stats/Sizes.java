/*
 * Exposes one fixed size, 28, both as a constant and through getSize().
 */
package com.ericsson.p2psip.stats;

public class Sizes
{
  
  public static final int SIZE = 28;
  
  public int getSize()
  {
    return SIZE;
  }
 
}
