package com.ericsson.p2psip;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Closes a P2ppIPConnection if it does not have any active transactions currently using the
 * P2ppIPConnection.
 */
class DelayedCloseTimer extends ScheduledTask {
  final P2ppIPConnection connection;

  DelayedCloseTimer(P2ppIPConnection connection) {
    this.connection = connection;
  }

  @Override
  public void run() {
    // The timer has expired.
    // Check if the connection has active transactions; if so, start the timer again.
    try {
      SocketIO io = connection.getSocketIO();
      if (io == null) {
        throw new NullPointerException("P2ppIPConnection.startTimer( ): io is NULL!");
      }
      String remoteAddress = io.getRemoteAddress() + ":" +  io.getRemotePort();
      String remotePeerStr = "null"; 
      if(connection.logger.checkLevel() >= P2pSipLogger.DEBUG){
        if (connection.getRemotePeerID() != null) {
          remotePeerStr = connection.getRemotePeerID().toShortHexString();
        }
        connection.logger.log("P2ppIPConnection.startTimer( ): The 'delayed close' timer fired. "
              + "Remote address: " + remoteAddress + ", remote peer: " + remotePeerStr+".", P2pSipLogger.DEBUG);
      }
      // Rescheduling has no upper limit. A peer that always has a transaction keeps the connection
      // open, with delayedCloseCount counting the delays.
      if (connection.hasActiveTransactions() == true) {
        // There are still active transactions using the connection
        connection.startCloseTimer();
        connection.logger.log("P2ppIPConnection.startTimer(): The connection "
                + "still has active transactions using it, so closing will be delayed again.",
                P2pSipLogger.DEBUG);
        connection.closeAttempts++;
      } else {
        // No pending transactions, so close the connection
        synchronized (connection) {
          connection.close(false, true, false, false);
        }
      }
    } catch (Exception ex) {
      connection.logger.log("P2ppIPConnection.startTimer( ): "
              + "WARNING: An exception was caught\n" + ex.toString(), P2pSipLogger.WARNING);
      ex.printStackTrace();
    }
  }
}
