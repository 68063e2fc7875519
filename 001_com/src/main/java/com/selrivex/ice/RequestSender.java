/*
 * Sends a STUN transaction's request and retransmits it with growing gaps until RC attempts are
 * made or a closed, cancelled, stopped or responded flag is seen before a send, then notifies the
 * transaction's lock.
 */
package com.selrivex.ice;

class RequestSender extends Thread {
	final StunTransaction transaction;
	RequestSender(StunTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
		// Doubled before each sleep, so waits run 500, 1000, 2000 ms and so on, while the wait
		// after the final attempt is 16 * RTO.
		int waitTime = 250;
		int i = 0;
		for (; i < StunTransaction.RC && !transaction.connectionClosed && 
		!transaction.cancelRetransmissions && !transaction.stopBindingIndications && !transaction.responseReceived;) {
			try {
				StunTransaction.logger.log("STUN TRANSACTION" + 
						transaction.iceID + ": Sends Request from "  + 
						transaction.stunIO.getHostAddress() + 
						" to " + transaction.destinationAddress + 
						" encapsulated: " + 
						transaction.sendEncapsulated + "." + "\n------------ " + 
						"Transaction ID " + 
						BytesUtil.bytesToDecimalString(transaction.transactionID), 
						5);
				
				transaction.stunIO.send(transaction.destinationAddress,  
						transaction.stunMessage.toDatagram(), 
						transaction.sendEncapsulated, transaction.serverAddress);

				// Only the first send counts as a new message; later ones are retransmissions.
				if (i == 0) {
					StunTransaction.messagesSent++;
				} else {
					StunTransaction.retransmissionsSent++;
				}
				
				transaction.setTimeOfLastTransmission();
				
				if (i == StunTransaction.RC - 1) {
					waitTime = 16 * StunTransaction.RTO;
				} else {
					// The wait time doubles after every attempt.
					waitTime = waitTime * 2;
				}
				
				i++;
				sleep(waitTime);
			} catch (Exception e) {
				if (!transaction.connectionClosed) {
					StunTransaction.logger.log("StunTransaction.sendRequest()" + 
							transaction.iceID + ": " + e.toString(), 
							1);
				}
				// The loop ends on error but still reaches the notify below.
				break;
			}
		}
		if (transaction.lock != null) {
			// Wake up the thread waiting for this transaction.
			synchronized (transaction.lock) {
				transaction.lock.notify();
			}
		}
	}
}
