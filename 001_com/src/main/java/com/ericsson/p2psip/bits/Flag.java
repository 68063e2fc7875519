/*
 * Holds one mutable boolean that callers can test, change through setValue, or read as a numeric
 * bit.
 */
package com.ericsson.p2psip.bits;

public class Flag 
{
  public static final boolean ON  = true;
  public static final boolean OFF = false;
  
  private boolean value;
  
  public Flag( boolean value ) 
  {
    this.value = value;
  }
  
  public boolean isSet( ) 
  {
    return value;
  }
  
  /**
   * Returns 1 when the flag is set and 0 when it is clear.
   */
  public int toBit( ) 
  {
    if (value)
      return 1;
    return 0;
  }
  
  public void setValue( boolean value ) 
  {
    this.value = value;
  }
  
}
