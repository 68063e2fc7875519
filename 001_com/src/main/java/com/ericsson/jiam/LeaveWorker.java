/*
 * Runs the MIDlet's deRegister() on its own thread; any exception is printed and ends only this
 * thread.
 */
package com.ericsson.jiam;

class LeaveWorker extends Thread {
  final JIAMMidlet midlet;
  LeaveWorker(JIAMMidlet midlet) { this.midlet = midlet; }
  @Override
  public void run() {
    try {
      midlet.deRegister( );
    }
    catch (Exception e) {
      System.out.println("leaveWorker.run( ): An exception was caught:");
      e.printStackTrace( );
    }
  }
}
