/*
 * Mutable holder for one registration: a name, a primary and an alternate IPEndpoint, and an
 * integer position. The no-argument constructor leaves every reference null and position at -1,
 * and the other leaves only the alternate address null. Position has no setter, so it is fixed
 * when the object is built.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.util.IPEndpoint;

public class Registration
{
   private String name;
   private IPEndpoint altAddress;
   private IPEndpoint address;
   private int position;

   public Registration()
   {
      this.name = null;
      this.address = null;
      this.altAddress = null;
      this.position = -1;
   }

   public Registration( String name, IPEndpoint address, int position )
   {
      this.name = name;
      this.address = address;
      this.altAddress = null;
      this.position = position;
   }

   public String getName()
   {
      return this.name;
   }

   public void setName( String name )
   {
      this.name = name;
   }

   public IPEndpoint getAltAddress()
   {
      return this.altAddress;
   }

   public void setAltAddress( IPEndpoint alt )
   {
      this.altAddress = alt;
   }

   public IPEndpoint getAddress()
   {
      return this.address;
   }

   public void setAddress( IPEndpoint address )
   {
      this.address = address;
   }

   public int getPosition()
   {
      return position;
   }

}
