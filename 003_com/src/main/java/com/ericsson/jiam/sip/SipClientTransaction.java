package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

/**
 * This class represents a SIP client transaction.
 */
public class SipClientTransaction
extends SipTransaction {

  /** The IP address used to send the initial request. */
  private String ipaddr;
  /** The port number used to send the initial request. */
  private int port;
  /** The transport used to send the initial request. */
  private String transport;

  /** Value of Timer A or Timer E (in ms). */
  private long timerAorEValue;
  /** Timer A or E. */
  protected MyTimerTask timerAorE;
  /** Timer B or F. */
  protected MyTimerTask timerBorF;
  /** Timer D or K. */
  protected MyTimerTask timerDorK;




  /** Creates a new client transaction.
    * @param initialRequest the initial request
    * @param ipaddr the destination address
    * @param port the destination port
    * @param transport the destination transport */
  protected SipClientTransaction(SipRequest initialRequest,
                                 String ipaddr,
                                 int port,
                                 String transport)
  throws SipException {

    // Initialize

    super();

    if (   (initialRequest == null)
        || (ipaddr == null)
        || (transport == null)) {
      throw new IllegalArgumentException();
    }

    // Get the timer value from the configuration

    timerAorEValue = Configuration.getProperty("sipTimerT1", 500);

    // Set the initial request and IP data

    setInitialRequest(initialRequest);
    this.ipaddr = ipaddr;
    this.port = port;
    this.transport = transport;

    // Work on the initial request

    if (isInvite()) {
      // State 1 is used for INVITE and 2 for other requests; receive later moves between 3
      // (provisional seen), 4 (final seen, waiting on Timer D/K) and 6 (closed).
      state = 1;
    } else {
      state = 2;
    }
    // The Via header is added before the transaction ID is built from the request, and the ID
    // depends on the request's contents.
    addViaHeader(initialRequest);

    transactionID = new SipTransactionID(initialRequest);

    // Put in the transaction in the table and forward the request

    transactionTable.put(this);

    Logger.log(this+" is sending "+initialRequest.toShortString(),
               64);

    // A failed first send closes the transaction again, since no timer would ever close it.
    try {
      SipClientTransport.send(getInitialRequest().getCore(), initialRequest,
        ipaddr, port, transport);
    } catch (SipException e) {
      close();
      throw e;
    }

    // Retransmission only over UDP; reliable transports rely on Timer B/F alone.
    if ("udp".equals(transport)) {
      setTimerAorE();
    }

    setTimerBorF();

  } // SipClientTransaction



  /** Sets Timer A or E. */
  protected void setTimerAorE() {

    timerAorE = new MyTimerTask() {
      public void run() {
        try {
          Logger.log("SipClientTransaction( ): Timer A or E fired. Retransmitting the "
                     +getInitialRequest().getMethod()+" request.",
                     64);
          SipClientTransport.send(getInitialRequest().getCore(),
            getInitialRequest(), ipaddr, port, transport);
          int timerT2 = Configuration.getProperty("sipTimerT2", 4000);
          // Doubles the interval up to T2, and uses T2 directly once a provisional response has
          // been seen (state 3); with T1=500 and T2=4000 the gaps are 500, 1000, 2000, 4000,
          // 4000...
          timerAorEValue = (state == 3)?timerT2:Math.min(timerAorEValue << 1, timerT2);
          // The task schedules its own next run, so retransmission continues until timerAorE is
          // cancelled.
          setTimerAorE();
        } catch (Exception e) {
          handleException(new SipException(e.getMessage()));
        }
      }
    };

    try {
      (new MyTimer()).schedule(timerAorE, timerAorEValue);
    } catch (IllegalStateException e) {
      Logger.log("SipClientTransaction.setTimerAorE(): ERROR: An IllegalStateException was caught: "
                 +e.toString()+", state: "+state+", transaction: "
                 +toString()+".", 64);
      e.printStackTrace();
    } catch (Exception e) {
      Logger.log("SipClientTransaction.setTimerAorE(): ERROR: An exception was caught while scheduling a timer: "
                 +e.toString(), 64);
    }

  } // setTimerAorE



  /** Sets Timer B or F. */
  protected void setTimerBorF() {
    timerBorF = new MyTimerTask() {
      public void run() {
        try {
          Logger.log("SipClientTransaction( ): Timer B or F fired. "
                     +"Closing the transaction and throwing an exception.",
                     64);
          close();
        } catch (Exception e) {
          Logger.log("SipClientTransaction.setTimerBorF(): ERROR: An exception was caught: "
                     +e.toString(), 64);
        }

        SipRequest req = getInitialRequest();
        String info = "";
        if (req != null) {
          info = " ("+req.getMethod()+")";
        }

        handleException(new SipException("Timeout in "+SipClientTransaction.this+info));
      }
    }; // TimerTask()

    try {
      // Timeout is 64*T1, which gives 32000 ms with the default T1 of 500.
      int timerT1 = Configuration.getProperty("sipTimerT1", 500);
      (new MyTimer()).schedule(timerBorF, timerT1 << 6);
    } catch (IllegalStateException e) {
      Logger.log("SipClientTransaction.setTimerBorF(): ERROR: An IllegalStateException was caught: "
                 +e.toString()+", state: "+state+", transaction: "
                 +toString()+".", 64);
      e.printStackTrace();
    } catch (Exception e) {
      Logger.log("SipClientTransaction.setTimerBorF(): ERROR: An exception was caught while scheduling a timer: "
                 +e.toString(), 64);
    }
  } // setTimerBorF



  /** Sets Timer D or K. */
  protected void setTimerDorK() {

    timerDorK = new MyTimerTask() {
      public void run() {
        try { close(); } catch (Exception e) {
          Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was caught while closing the transaction: "
                     +e.toString(), 64);
        }
      }
    };

    try {
      // INVITE waits a fixed 32000 ms; other requests wait T4.
      int timerT4 = Configuration.getProperty("sipTimerT4", 5000);
      (new MyTimer()).schedule(timerDorK, isInvite()?32000:timerT4);
    } catch (IllegalStateException e) {
      Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An IllegalStateException was caught: "
                 +e.toString()+", state: "+state+", transaction: "
                 +toString()+".", 64);
      e.printStackTrace();
    } catch (Exception e) {
      Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was caught while scheduling a timer: "
                 +e.toString(), 64);
    }

  } // setTimerDorK



  /** Creates an ACK request for the given response. */
  private SipRequest createAck(SipResponse response) {
    // The ACK reuses Call-ID, From, top Via and the CSeq number of the initial request, but takes
    // To from the response so it carries the response's tag.
    SipRequest ack = new SipRequest("ACK", getInitialRequest().getRequestURI());
    ack.setHeader(getInitialRequest().getHeader("Call-ID"));
    ack.setHeader(getInitialRequest().getHeader("From"));
    ack.setHeader(response.getHeader("To"));
    ack.setHeader(getInitialRequest().getHeader("Via"));
    CSeqHeader cseq = (CSeqHeader)(getInitialRequest().getHeader("CSeq"));
    ack.setHeader(new CSeqHeader(cseq.getNumber(),"ACK"));
    if (isInvite()) {
      Header routes[] = getInitialRequest().getHeaders("Route");
      if (routes != null && routes.length > 0) {
        ack.setHeaders(routes);
      }
    }
    ack.setHeader(new MaxForwardsHeader(70));

    ack.setCore(response.getCore());

    return ack;

  } // createAck



  /** Gets a response from the layer below. */
  protected void receive(SipResponse response)
  throws SipException {

    Logger.log("Entering method SipClientTransaction.receive( )", 64);

    // Check and log

    if (response == null) {
      throw new IllegalArgumentException();
    }
    // Links the response to its request before it reaches the core.
    response.setRequest(getInitialRequest());
    Logger.log(this+" received "+response.toShortString(), 64);

    // Cancel Timer A/E and Timer B/F if needed
    // Move to the appropriate state

    int code = response.getStatusCode();
    if (isInvite()) {
      // Only in state 1 are both timers cancelled; any first response to an INVITE stops
      // retransmission and the timeout.
      if (state == 1 && timerAorE != null) {
        timerAorE.cancel();
      }
      if (state == 1 && timerBorF != null) {
        timerBorF.cancel();
      }
      if (   (state == 1   || state == 3)
          && code >= 100 &&  code <= 299) {
        if (code >= 100 &&  code <= 199) {
          state = 3;
        } else {
          state = 6;
        }
      }
      // Every final error response, including retransmissions received in state 4, is answered
      // with a new ACK.
      if (   (state == 1 || state == 3 || state == 4)
          && code >= 300 && code <= 699) {

        // Send out ACK in any cases
        // And stay in 'Completed' or move to 'Terminated'
        // if UDP is used.

        if (timerDorK != null) {
          timerDorK.cancel();
        }
        SipClientTransport.send(getInitialRequest().getCore(),
          createAck(response), ipaddr, port, transport);
        if ("udp".equals(transport)) {
          setTimerDorK();
          // A repeated error response in state 4 restarts Timer D and returns without passing the
          // response to the core again.
          if (state == 4) {
            return;
          }
          state = 4;
        } else {
          state = 6;
        }
      }
    } else { // not invite


    	// Responses arriving after a final response to a non-INVITE are dropped without reaching
    	// the core.
    	if (state == 4) {
    		// If we are in completed state then just return
    		return;
    	}

    	if ((state == 2 || state == 3)
          && code >= 100 && code <= 199) {
        state = 3;
      }

      if ((state == 2 || state == 3)
          && code >= 200 && code <= 699) {
        if (timerAorE != null) {
          Logger.log("SipClientTransaction.receive( ): Timer A or E was cancelled.", 64);
          timerAorE.cancel();
        }
        if (timerBorF != null) {
          Logger.log("SipClientTransaction.receive( ): Timer B or F was cancelled.", 64);
          timerBorF.cancel();
        }

        if ("udp".equals(transport)) {
          setTimerDorK();
          state = 4;
        } else {
          state = 6;
        }

      }
    }

    // Push the response to the core
    if ((getInitialRequest() != null) && (getInitialRequest().getCore() != null)) {
      getInitialRequest().getCore().receive(response, this);
    }

    if (state == 6) {
      close();
    }

    Logger.log("Exiting method SipClientTransaction.receive( )", 64);

  } // receive



  /** Closes the transaction. */
  protected void close() {

    if (timerAorE != null) {
      timerAorE.cancel();
    }
    if (timerBorF != null) {
      timerBorF.cancel();
    }
    if (timerDorK != null) {
      timerDorK.cancel();
    }

    // Puts the transaction in state 6 after all timers are cancelled, whatever state it was in
    // before.
    state = 6;

    super.close();

  } // close



  /** For debugging purposes. */
  public String toString() {
    return "Client Transaction ("+Integer.toHexString(hashCode())+")";
  }

} // SipClientTransaction
