/*
 * Keeps a STUN transaction alive by resending its message as a binding indication whenever a full
 * BINDING_KEEP_ALIVE_TIME has passed since its last transmission. The stop and closed flags, set
 * from other threads, are rechecked before each pass, and any exception, including an interrupted
 * sleep, ends the thread.
 */
package com.selrivex.ice;

class IndicationSender extends Thread {
	final StunTransaction transaction;
	IndicationSender(StunTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
		while (!transaction.stopBindingIndications && !transaction.connectionClosed) {
			try {
				// RequestSender also updates timeOfLastTransmission on the same transaction, so a
				// recent send postpones the indication; e.g. with a 15000 ms interval and a send
				// 4000 ms ago, the else branch sleeps 11000 ms.
				if (transaction.timeOfLastTransmission <= 
					System.currentTimeMillis() - StunTransaction.
						BINDING_KEEP_ALIVE_TIME) {
					StunTransaction.logger.log("STUN" + 
							transaction.iceID + ": Sends " + 
							"Binding Indication from " + 
							transaction.stunIO.getHostAddress() + " to " + 
							transaction.destinationAddress + "\n------------ " + 
							"Transaction ID " + 
							BytesUtil.bytesToDecimalString(transaction.
									stunMessage.getStunHeader().getTransactionID()),
									5);
					transaction.stunIO.send(transaction.destinationAddress, 
							transaction.stunMessage.toDatagram(), 
							transaction.sendEncapsulated, 
							transaction.serverAddress);
					transaction.setTimeOfLastTransmission();
					
					sleep(StunTransaction.BINDING_KEEP_ALIVE_TIME);
				} else { 
					// Sleep for the rest of the interval since the last send.
					sleep(Math.max(0, (int) (StunTransaction.BINDING_KEEP_ALIVE_TIME - 
							(System.currentTimeMillis() - 
									transaction.timeOfLastTransmission))));
				}
			} catch (Exception e) {
				// Errors after the connection is closed go unlogged.
				if (!transaction.connectionClosed) {
					StunTransaction.logger.log("Stun.sendBindingIndication()" + 
							transaction.iceID + ": " + e.toString() + ".", 
							1);
				}
				return;
			}
		}
		
		StunTransaction.logger.log("STUN" + transaction.iceID + ": " +
				"Stops Binding Indications from " + 
				transaction.stunIO.getHostAddress() + " to " + 
				transaction.destinationAddress, 5);
	}
}
