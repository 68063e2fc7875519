package com.selrivex.ice;

class RequestSender extends Thread {
	final StunTransaction transaction;
	RequestSender(StunTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
		int waitTime = 250;
		int i = 0;
		for (; i < StunTransaction.MAX_ATTEMPTS && !transaction.cancelled && 
		!transaction.responded && !transaction.stopped && !transaction.active;) {
			try {
				StunTransaction.LOG.logMessage("STUN TRANSACTION" + 
						transaction.debugName + ": Sends Request from "  + 
						transaction.socket.getLocalAddress() + 
						" to " + transaction.remoteAddress + 
						" encapsulated: " + 
						transaction.encapsulatedFlag + "." + "\n------------ " + 
						"Transaction ID " + 
						BytesUtil.bytesToDecimalString(transaction.transactionId), 
						5);
				
				transaction.socket.sendMessage(transaction.remoteAddress,  
						transaction.message.toBytes(), 
						transaction.encapsulatedFlag, transaction.localAddress);

				if (i == 0) {
					StunTransaction.requestsSent++;
				} else {
					StunTransaction.retransmissionsSent++;
				}
				
				transaction.updateSentTime();
				
				if (i == StunTransaction.MAX_ATTEMPTS - 1) {
					waitTime = 16 * StunTransaction.DEFAULT_TIMEOUT_MS;
				} else {
					// The wait time doubles after every attempt.
					waitTime = waitTime * 2;
				}
				
				i++;
				sleep(waitTime);
			} catch (Exception e) {
				if (!transaction.cancelled) {
					StunTransaction.LOG.logMessage("StunTransaction.sendRequest()" + 
							transaction.debugName + ": " + e.toString(), 
							1);
				}
				break;
			}
		}
		if (transaction.waitLock != null) {
			// Wake up the thread waiting for this transaction.
			synchronized (transaction.waitLock) {
				transaction.waitLock.notify();
			}
		}
	}
}
