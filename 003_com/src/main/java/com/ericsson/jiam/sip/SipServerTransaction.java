package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * This class is an implementation of the "INVITE server transaction" and
 * "non-INVITE server transaction" states machines as defined in RFC 3261. It
 * contains the necessary timers. The transaction is created when a request is
 * received. The transaction keeps a reference to the request and a reference to
 * the most recent response that it sent. Using these references, it
 * re-sends the response if it receives retransmissions of the request.
 */
public class SipServerTransaction extends SipTransaction {

  protected MyTimerTask timer200ms;

  protected MyTimerTask timerG;

  protected MyTimerTask timerH;

  protected MyTimerTask timerIorJ;

  private long timerGValue;

  private SipResponse recentResponse;

  private boolean tryingSent;

  protected SipServerTransaction(SipRequest initialRequest) throws SipException {
	 
	 if (initialRequest == null)
		throw new IllegalArgumentException();

	 // timerGValue starts at T1 and doubles on each retransmission. Example: with T1=500 and
	 // T2=4000 the intervals are 500, 1000, 2000, 4000, 4000 ms.
	 this.timerGValue = Configuration.getProperty("sipTimerT1", 500);

	 setInitialRequest(initialRequest);

	 ViaHeader via = (ViaHeader) initialRequest.getHeader("Via");
	 if (via == null || via.getNumberOfHops() == 0) {
		throw new RuntimeException("Missing Via header");
	 }

	 // The branch of the topmost Via identifies the transaction. A request without it cannot be
	 // matched, so construction fails.
	 branch = via.getHop(0).getParameter("branch");
	 if (branch == null) {
		throw new RuntimeException("Missing branch parameter in Via header");
	 }

	 transactionID = new SipTransactionID(initialRequest);

	 // INVITE starts in state 3 (proceeding), others in state 2 (trying)
	 if (isInvite())
		state = 3;
	 else
		state = 2;

	 // Register this transaction in transaction table
	 transactionTable.put(this);

	 // If this is an INVITE transaction, prepare a 100 Trying to stop
	 // retransmissions.
	 if (isInvite()) {

		// Create a the Trying response and store it.
		recentResponse = getInitialRequest().createResponse(100);

		// Start a timer and send it after 200ms
		setTimer200ms();
	 }

	 // Notify the core about the request
	 initialRequest.getCore().receive(initialRequest, this);
  }

  /**
	 * This method instantiates a timer task which fires after 200ms and sends a
	 * 100 to stop retransmissions from the client.
	 */
  protected void setTimer200ms() {
	 timer200ms = new MyTimerTask() {
		public void run() {
		  try {
			 sendResponse(recentResponse);
			 // Once set, a later 100 passed to send() is ignored.
			 tryingSent = true;
		  } catch (SipException e) {
			 handleException(e);
		  } catch (Exception e) {
			 Logger.log("SipServerTransaction.setTimer200ms(): ERROR: An Exception was caught: " + e.toString(), 64);
		  }
		}
	 };
	 try {
		MyTimer st = new MyTimer();
		st.schedule(timer200ms, 200L);
	 } catch (Exception e) {
		Logger.log("SipServerTransaction.setTimer200ms(): ERROR: An Exception was caught while scheduling a timer: " + e.toString(), 64);
	 }
  }

  protected void setTimerG() {
	 timerG = new MyTimerTask() {

		public void run() {
		  try {
			 sendResponse(recentResponse);
			 // Double timer value up to maximum of T2
			 int timerT2 = Configuration.getProperty("sipTimerT2", 4000);
			 timerGValue = Math.min(timerGValue << 1, timerT2);
			 // Each firing schedules a new task. close() cancels only the latest timerG.
			 setTimerG();
		  } catch (SipException e) {
			 handleException(e);
		  }
		}
	 };
	 try {
		MyTimer st = new MyTimer();
		st.schedule(timerG, timerGValue);
	 } catch (Exception e) {
		Logger.log("SipServerTransaction.setTimerG(): ERROR: An Exception was caught while scheduling a timer: " + e.toString(), 64);
	 }
  }

  protected void setTimerH() {
	 timerH = new MyTimerTask() {
		public void run() {
		  try {
			 // Call the close() method which will release the tx.
			 close();
		  } catch (Exception e) {
			 Logger.log("SipServerTransaction.setTimerH(): ERROR: An exception was caught: " + e.toString(), 64);
		  }
		  // This runs even if close() threw.
		  handleException(new SipException(this + " failed (timer H expired)"));
		}
	 };
	 try {
		int timerT1 = Configuration.getProperty("sipTimerT1", 500);
		MyTimer st = new MyTimer();
		// 64*T1 means 32000 ms with the default T1 of 500.
		st.schedule(timerH, timerT1 << 6); // 64*T1
	 } catch (Exception e) {
		Logger.log("SipServerTransaction.setTimerH(): ERROR: An Exception was caught while scheduling a timer: " + e.toString(), 64);
	 }

  }

  protected void setTimerIorJ() {
	 timerIorJ = new MyTimerTask() {
		public void run() {
		  try {
			 Logger.log("SipServerTransaction.setTimerIorJ(): Timer I or J fired. Closing the transaction.", 64);
			 // Call the close() method which will release the tx.
			 close();
		  } catch (Exception e) {
			 Logger.log("SipServerTransaction.setTimerIorJ(): ERROR: An exception was caught: " + e.toString(), 64);
		  }
		}
	 };
	 try {
		int timerT1 = Configuration.getProperty("sipTimerT1", 500);
		int timerT4 = Configuration.getProperty("sipTimerT4", 5000);
		MyTimer st = new MyTimer();
		// For INVITE (timer I) the delay is T4. For non-INVITE (timer J) it is 64*T1.
		st.schedule(timerIorJ, isInvite() ? timerT4 : timerT1 << 6); //64*T1 for non-INVITE
	 } catch (Exception e) {
		Logger.log("SipServerTransaction.setTimerIorJ(): ERROR: An Exception was caught while scheduling a timer: " + e.toString(), 64);
	 }

  }

  /** Sends a response message to the peer that sent the request. */
  protected void send(SipResponse response) throws SipException {
	 Logger.log(this + " is sending " + response.toShortString(), 64);
	 if (isInvite()){
		if (state == 3) {

				// A 100 that is not the first one is dropped entirely while proceeding. Responses
				// sent in any other INVITE state are ignored silently.
				if (!tryingSent || response.getStatusCode() != 100) {
				// Cancel the timer that was waiting to send a 100.
				if (timer200ms != null && response.getStatusCode() >= 100 && response.getStatusCode() <= 299)
				  timer200ms.cancel();

				// Save response unless it's a 2xx response
				if (response.getStatusCode() < 200 || response.getStatusCode() > 299)
				  recentResponse = response;

				sendResponse(response);

				// A final 3xx-6xx moves the transaction to completed. Over UDP timer G retransmits
				// the response until an ACK arrives.
				if (response.getStatusCode() >= 300 && response.getStatusCode() <= 699) {
				  ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);
				  if ("udp".equalsIgnoreCase(via.getTransport())) {

					 // Start timer G because the transport is UDP (unreliable)
					 setTimerG();
				  }
				  // Move to state = 4
				  state = 4;

				  // Start timer H to clean up the transaction.
				  setTimerH();
				}
				if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
				  // A 2xx ends the INVITE transaction at once.
				  close();
				}
			 }
		}
	 }else{
		if (state == 2 || state == 3) {

		  // Set the most recent response
		  recentResponse = response;

		  // Send the response to the peer.
		  sendResponse(response);

		  // A 200-699 response ends the non-INVITE exchange. Over UDP the transaction lingers for
		  // timer J to absorb retransmissions.
		  if (response.getStatusCode() >= 100 && response.getStatusCode() <= 199) {
			 state = 3;
			 
		  } else if (response.getStatusCode() >= 200 && response.getStatusCode() <= 699) {

			 state = 4;

			 ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);
			 if ("udp".equalsIgnoreCase(via.getTransport())) {

				// Start timer J.
				setTimerIorJ();
			 } else {
				close();
			 }
		  }
		}
	 }
  }

  private void sendResponse(SipResponse response) throws SipException {

	 // Send the response on an appropriate connection.
	 try {
		SipServerTransport.send(getInitialRequest().getCore(), this, response);
	 } catch (SipException e) {

		// If cannot be sent, terminate the transaction and report error.
		Logger.log("SipServerTransaction.sendResponse( ): ERROR: A SipException was caught: "+ e.toString(), 64);
		// Any send failure terminates the transaction before the exception is rethrown.
		close();

		// Rethrow the exception.
		throw e;
	 }
  }

  /** Terminates this transaction. */
  protected void close() {

	 // Stop the timers.
	 if (timerG != null)
		timerG.cancel();
	 if (timerH != null)
		timerH.cancel();
	 if (timerIorJ != null)
		timerIorJ.cancel();

	 // Change to Terminated state.
	 state = 6;

	 // Unregister the transaction object.
	 SipServerTransport.unregisterTransaction(this);

	 // The order matters here: the timers are cancelled before unregistering, so no timer fires
	 // against a released transaction.
	 super.close();
  }

  protected void receive(SipRequest request) throws SipException {

	 Logger.log(this + " received " + request.toShortString(), 64);

	 if ("ACK".equals(request.getMethod())) {

		// An ACK is only absorbed in completed INVITE state. Any other ACK falls through to the
		// core.
		if (state == 4 && isInvite()) {

		  // Cancel timers.
		  if (timerG != null)
			 timerG.cancel();
		  if (timerH != null)
			 timerH.cancel();

		  // Check the transport on which it was received.
		  ViaHop via = ((ViaHeader) request.getHeader("Via")).getHop(0);
		  if ("udp".equalsIgnoreCase(via.getTransport())) {

			 // Move to state = 5
			 state = 5;

			 // Set the 'Timer I' to clean up the transaction.
			 setTimerIorJ();
		  } else {
			 close();
		  }
		  return;
		}
	 } else if (state == 2) { // Not an ACK
		// In trying state there is no response to repeat yet.
		Logger.log("SipServerTransaction.receive( ): A retransmitted " + request.getMethod() + " request was received. Current" + " state is 'Trying', so ignoring the request.", 64);
		return;
	 } else if (state == 3 || state == 4) {
		Logger.log("SipServerTransaction.receive( ): A retransmitted " + request.getMethod() + " request was received. " + "Re-sending the most recent response.", 64);

		// Send the most up-to-date response to the requester.
		sendResponse(recentResponse);
		return;
	 }

	 // Let the core handle any other request.
	 if (request.getCore() != null) {
		request.getCore().receive(request, null);
	 }
  }

  public String toString() {
	 return "Server Transaction (" + Integer.toHexString(hashCode()) + ")";
  }

  public SipResponse getRecentResponse() {
	 return recentResponse;
  }

}
