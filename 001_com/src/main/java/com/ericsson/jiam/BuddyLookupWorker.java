/*
 * Runs the MIDlet's doLookupsForBuddies() on its own thread, so whoever starts it does not wait
 * for the lookups.
 */
package com.ericsson.jiam;

/**
 * This worker runs doLookupsForBuddies( ) in its own thread.
 */
class BuddyLookupWorker extends Thread {
  final JIAMMidlet midlet;
  BuddyLookupWorker(JIAMMidlet midlet) { this.midlet = midlet; }
  @Override
  public void run() {
    // Any exception is printed here and just ends this thread.
    try {
      midlet.doLookupsForBuddies();
    }
    catch (Exception ex) {
      System.out.println("BuddyLookupWorker.run( ): An exception was caught: " + ex.toString());
      ex.printStackTrace();
    }
  }
}
