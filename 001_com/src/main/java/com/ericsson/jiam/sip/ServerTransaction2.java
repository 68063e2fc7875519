package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;

/**
 * Server transaction state machine using state codes 2 Trying, 3 Proceeding, 4 Completed, 5
 * Confirmed, 6 Dead.
 */
public class ServerTransaction2 
extends SipTransaction
{
  protected ScheduledTask sendTimer200;
  protected ScheduledTask sendTimerG;
  protected ScheduledTask sendTimerH;
  protected ScheduledTask sendTimerIorJ;
  long retransmitInterval;


  SipResponse lastResponse;
  boolean ackReceived;



  protected ServerTransaction2(SipRequest aRequest) 
  throws com.ericsson.jiam.sip.SipException {
    // Sanity check
    if ( aRequest==null ) {
      throw new IllegalArgumentException();
    }

    // Starting interval for timer G; TimerGTask doubles it after each retransmission.
    retransmitInterval = Configuration.getProperty("sipTimerT1",500);

    setInitialRequest(aRequest);

    // Get the branch identifier from the Via header
    ViaHeader viaHeader = (ViaHeader)aRequest.getHeader("Via");
    // The branch of the top Via identifies the transaction, so a request without it is rejected
    // before registration.
    if ( viaHeader==null || viaHeader.getNumberOfHops()==0 ) {
      throw new RuntimeException("Missing Via header");
    }
    else  {
      branch = viaHeader.getHop(0).getParameter("branch");
      if ( branch==null ) {
        throw new RuntimeException("Missing branch parameter in Via header");
      }
    }

    // Initialize the transaction ID
    transactionID = new SipTransactionID(aRequest);

    // Update the state of the transaction
    if ( isInvite() ) {
      state = 3; // Proceeding
    }
    else  {
      state = 2; // Trying
    }

    // Register
    transactionTable.put(this);

    if ( isInvite() ) {
      lastResponse = getInitialRequest().createResponse(100); // 100 Trying

      // Schedule the sending of this response. If an accepting response is not sent
      // within 200 ms, this 100 Trying response will be sent. It will be cancelled and not
      // sent if an accepting response is sent before. This is done when the send() method
      // is called for a suitable response.
      scheduleTimer200();
    }

    // Now the transaction seems to be valid, so the received request can be dispatched
    // to its owner object.
    aRequest.getCore().receive(aRequest,this);
  }





  //================================================
  // timer tasks

  protected void scheduleTimer200() {
    // 100 Trying is sent after 200 ms unless a 1xx or 2xx response cancels this timer first.
    sendTimer200 = new Timer200Task(this);
    try {
      TimerFacade t = new TimerFacade();
      t.schedule2(sendTimer200,200);
    }
    catch ( Exception ex )  {
      SipLog.logInfo("SipServerTransaction.setTimer200ms(): ERROR: An Exception was caught while scheduling a timer: " +
                   ex.toString(),64);
    }
  }



  protected void scheduleTimerG() {
    sendTimerG = new TimerGTask(this);
    try {
      TimerFacade t = new TimerFacade();
      t.schedule2(sendTimerG,retransmitInterval);
    }
    catch ( Exception ex )  {
      SipLog.logInfo("SipServerTransaction.setTimerG(): ERROR: An Exception was caught while scheduling a timer: " +
                       ex.toString(),64);
    }
  }



  protected void scheduleTimerH() {
    sendTimerH = new TimerHTask(this);
    try {
      int timerT1,timerH;
      timerT1 = Configuration.getProperty("sipTimerT1",500);
      // With the default T1 of 500 ms, timer H is 32000 ms.
      timerH = 64 * timerT1; // 64*T1
      TimerFacade t = new TimerFacade();
      t.schedule2(sendTimerH,timerH);
    }
    catch ( Exception ex )  {
      SipLog.logInfo("SipServerTransaction.setTimerH(): ERROR: An Exception was caught while scheduling a timer: " +
                       ex.toString(),64);
    }
  }



  protected void scheduleTimerIorJ() {
    sendTimerIorJ = new TimerIorJTask(this);
    try {
      int timerT1,timerTx;
      timerT1 = Configuration.getProperty("sipTimerT1",500);
      int timerT4 = Configuration.getProperty("sipTimerT4",5000);
      // INVITE uses T4 (default 5000 ms) as timer I; others use 64*T1 (default 32000 ms) as timer
      // J.
      timerTx = (isInvite()) ? timerT4 : 64 * timerT1;
      TimerFacade t = new TimerFacade();
      t.schedule2(this.sendTimerIorJ,timerTx);
    }
    catch ( Exception ex )  {
      SipLog.logInfo("SipServerTransaction.setTimerIorJ(): ERROR: An Exception was caught while scheduling a timer: " +
                       ex.toString(),64);
    }
  }



  //==========================================================
  // sending responses

  protected void send(SipResponse aResponse)
  throws com.ericsson.jiam.sip.SipException {

    SipLog.logInfo(this + " is sending " + aResponse.toShortString(),64);

    if ( isInvite() )  {

      if ( state == 3 ) { // Proceeding

        // Don't send another 100 Trying once the 200 ms timer has sent one
        if( ackReceived && aResponse.getStatusCode()==100) {
          // ackReceived is set once the timer has sent 100 Trying, not when an ACK arrives.
          return;
        }

        // Cancel the 100 Trying timer for responses from 100 to 299
        if ((sendTimer200 != null) && (aResponse.getStatusCode() >= 100) && (aResponse.getStatusCode() <= 299))
        sendTimer200.cancel();

        // 2xx responses are not kept, since the transaction closes right after sending them.
        if((aResponse.getStatusCode() < 200) || (aResponse.getStatusCode() > 299)) {
          // This will be needed if a retransmit of the request is received (receive(Request) -method)
          lastResponse = aResponse;
        }

        // Send the response immediately
        sendResponse(aResponse);

        // A final error response moves to Completed; timer G retransmits over UDP and timer H
        // bounds the wait for ACK.
        if ( (aResponse.getStatusCode()>=300) && (aResponse.getStatusCode()<=699) ) {
          // Set up timer G for response retransmission (UDP only)
          ViaHop via = ((ViaHeader)aResponse.getHeader("Via")).getHop(0);
          if ( "udp".equalsIgnoreCase(via.getTransport()) ) {
            scheduleTimerG();
          }
          // Set up timer H (for ACK)
          state = 4; // Completed
          scheduleTimerH();
        }

        // A 2xx response closes the transaction right away
        if ( (aResponse.getStatusCode()>=200) && (aResponse.getStatusCode()<=299) ) {
          close();
        }
      }
    }
    else  {

      // Responses in Completed or later states are silently dropped.
      if ( (state == 2) || (state == 3) ) { // Trying or Proceeding

        // This will be needed if a retransmit of the request is received (receive(Request) -method)
        lastResponse = aResponse;

        // Send the response immediately
        sendResponse(aResponse);

        // 1xx keeps the transaction in Proceeding; 2xx to 6xx complete it.
        if ( (aResponse.getStatusCode()>=100*1) && (aResponse.getStatusCode()<=100*2-1) ) {
          state = 3; // Proceeding
        }
        else if ( (aResponse.getStatusCode()>=100*2) && (aResponse.getStatusCode()<=100*7-1) ) {
          state = 4; // Completed
          // Set up timer J
          ViaHop via = ((ViaHeader)aResponse.getHeader("Via")).getHop(0);
          // Over UDP the transaction lingers for timer J to absorb request retransmissions;
          // reliable transports close at once.
          if ( "udp".equalsIgnoreCase(via.getTransport()) ) {
            scheduleTimerIorJ();
          }
          else  {
            // This closes the transaction right away
            close();
          }
        }

      } // else: do nothing
    }

  } // send()



  void sendResponse(SipResponse aResponse)
  throws com.ericsson.jiam.sip.SipException {
    try {
      // Send the response
      // Note: ServerTransport.send( ) is handling the resolution of the destination.
      ServerTransport.send(getInitialRequest().getCore(),this,aResponse);
    }
    catch ( com.ericsson.jiam.sip.SipException ex )  {
      SipLog.logInfo("SipServerTransaction.sendResponse( ): ERROR: A SipException was caught: " +
                    ex.toString(),64);
      // This closes the transaction immediately.
      close();
      // The transaction is closed before the exception is passed on, so callers must not send on
      // it again.
      throw ex;
    }
  }



  //==================================================================
  // closing the transaction

  @Override
  protected void close() {
    // sendTimer200 is not cancelled here; it may still fire after close.
    if ( sendTimerG != null ) {
      sendTimerG.cancel();
    }
    if ( sendTimerH != null ) {
      sendTimerH.cancel();
    }
    if ( sendTimerIorJ != null ) {
      sendTimerIorJ.cancel();
    }

    // Update the state of the transaction
    state = 6; // Dead

    ServerTransport.remove(this);
    super.close();
  }



  //=============================================================

  protected void receive(SipRequest aRequest)
  throws com.ericsson.jiam.sip.SipException {

    SipLog.logInfo(this + " received " + aRequest.toShortString(),64);

    if ( "ACK".equals(aRequest.getMethod()) )  {

      // The ACK request matches a non-2xx response sent by this transaction
      if ( state==4 && isInvite() ) { // Completed

        // Cancel sendTimerG and sendTimerH
        if ( sendTimerG != null ) {
          sendTimerG.cancel();
        }
        if ( sendTimerH != null ) {
          sendTimerH.cancel();
        }

        // Proceed to confirmed state. After UDP transport, wait timer I. After reliable 
        // transport, close right away
        ViaHop via = ((ViaHeader)aRequest.getHeader("Via")).getHop(0);
        if ( "udp".equalsIgnoreCase(via.getTransport()) ) {
          // Set up timer I
          state = 5; // Confirmed
          scheduleTimerIorJ();
        }
        else  {
          close();
        }

        return;
      }
    }
    else  {
      // In Trying no response has been sent yet, so there is nothing to resend.
      if ( state==2 ) { // Trying

        SipLog.logInfo("SipServerTransaction.receive( ): " + 
                      "A retransmitted " + 
                      aRequest.getMethod() + " request was received. " + 
                      "Current" + 
                      " state is 'Trying', so ignoring the request.",
                      64);

        // Request retransmissions are ignored until a provisional response is sent
        return;
      }
      else if ( (state==3) || (state==4) )  { // Proceeding or Completed
        // The transaction is no more in 'trying' state, so the last response can be
        // resent.
        SipLog.logInfo("SipServerTransaction.receive( ): " + 
                      "A retransmitted " + 
                      aRequest.getMethod() + " request was received. " + 
                      "Re-sending the most recent response.",
                      64);
        // lastResponse is the provisional 100 or the most recent non-2xx response.
        sendResponse(lastResponse);
        return;
      }
    }

    // Otherwise the request core is asked to dispatch the request.
    if ( aRequest.getCore()!=null ) {
      // Requests not absorbed by the state machine are dispatched without a transaction.
      aRequest.getCore().receive(aRequest,null);
    }

  } // receive()



  @Override
  public String toString() {
    return "Server Transaction (" +
           Integer.toHexString(hashCode()) +
           ")";
  }



  public SipResponse getLastResponse() {
    return lastResponse;
  }
}
