/*
 * Thread that looks up whatever string is in the midlet's static lookup field, so that field must
 * be set before start is called; exceptions are only printed.
 */
package com.ericsson.p2psip;

class LookupWorker extends Thread 
{
   final P2pSipMidlet midlet;
   
   LookupWorker (final P2pSipMidlet midlet)
   {
      super ();
      this.midlet = midlet;
   }
   
   @Override
   public void run () 
   {
      try 
      {
         P2pSipMidlet.chord.lookup (P2pSipMidlet.lookupStringForLookupWorker, "", 0);
      }
      catch (Exception e)
      {
         System.out.println ("lookupWorker.run( ): An exception was caught:");
         e.printStackTrace ();
      }
   }   
}
