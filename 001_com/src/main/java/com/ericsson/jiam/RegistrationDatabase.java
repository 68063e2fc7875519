/*
 * Keeps registrations in a Hashtable keyed by name. add, get and remove are synchronized on the
 * database, while size reads the table directly. Adding under a name that is already present
 * replaces the older registration, and get returns null for an unknown name.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Hashtable;

/**
 * Stores client registrations
**/
public class RegistrationDatabase
{
   private Hashtable registrations = new Hashtable();

   public RegistrationDatabase()
   {
      // Do nothing
   }

   public synchronized void add( Registration registration, String name )
   {
      P2pSipLogger.getInstance().logWithoutTimestamp( "RegistrationDatabase.add( ): adding key " + name, 5 );
      this.registrations.put( name, registration );
   }

   public synchronized Registration get( String name )
   {
      return (Registration)( this.registrations.get( name ) );
   }

   /**
    * Returns true only when an entry existed under name; the table size is logged at level 6
    * before and after the removal.
    */
   public synchronized boolean remove( String name )
   {
      P2pSipLogger.getInstance().logWithoutTimestamp( "Entering RegistrationDatabase.remove( ): size of the table is " + this.registrations.size(), 6 );
      Registration registration = (Registration)( this.registrations.remove( name ) );
      P2pSipLogger.getInstance().logWithoutTimestamp( "Exiting RegistrationDatabase.remove( ):size of the table is " + this.registrations.size(), 6 );
      if( registration == null )
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public int size()
   {
      return this.registrations.size();
   }

}
