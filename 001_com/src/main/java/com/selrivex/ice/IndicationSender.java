package com.selrivex.ice;

class IndicationSender extends Thread {
	final StunTransaction transaction;
	IndicationSender(StunTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
		while (!transaction.stopped && !transaction.cancelled) {
			try {
				if (transaction.lastSentTime <= 
					System.currentTimeMillis() - StunTransaction.
						INDICATION_INTERVAL_MS) {
					StunTransaction.LOG.logMessage("STUN" + 
							transaction.debugName + ": Sends " + 
							"Binding Indication from " + 
							transaction.socket.getLocalAddress() + " to " + 
							transaction.remoteAddress + "\n------------ " + 
							"Transaction ID " + 
							BytesUtil.bytesToDecimalString(transaction.
									message.getMessage().getTransactionID()),
									5);
					transaction.socket.sendMessage(transaction.remoteAddress, 
							transaction.message.toBytes(), 
							transaction.encapsulatedFlag, 
							transaction.localAddress);
					transaction.updateSentTime();
					
					sleep(StunTransaction.INDICATION_INTERVAL_MS);
				} else { 
					// Sleep for the rest of the interval since the last send.
					sleep((int) (StunTransaction.INDICATION_INTERVAL_MS - 
							(System.currentTimeMillis() - 
									transaction.lastSentTime)));
				}
			} catch (Exception e) {
				if (!transaction.cancelled) {
					StunTransaction.LOG.logMessage("Stun.sendBindingIndication()" + 
							transaction.debugName + ": " + e.toString() + ".", 
							1);
				}
				return;
			}
		}
		
		StunTransaction.LOG.logMessage("STUN" + transaction.debugName + ": " +
				"Stops Binding Indications from " + 
				transaction.socket.getLocalAddress() + " to " + 
				transaction.remoteAddress, 5);
	}
}
