package com.ericsson.p2psip;

import com.ericsson.jiam.ApplicationMidlet;
import com.ericsson.jiam.JIAMMidlet;
import com.ericsson.jiam.OutboundProxy;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.LookupResult;

/**
 * This class is a proxy by which we partition handling for the Event
 * callbacks and for the InfoMessage callbacks in different application classes.
 */
public class ApplicationProxy
	implements ApplicationListener {

	// private Internals
	/** Nested midlet */
	private ApplicationMidlet midlet;
	/**
	 * This is set only by the two-argument constructor. Calls on it are guarded by a non-null
	 * midlet check.
	 */
	private P2PEngine eventListener;
	/** Nested logger */
	private Logger logger;

	// Construction & Initialization
	/**
	 * Constructs a new instance of the appliction proxy.
	 *
	 * @param g_midlet Midlet to which this proxy delegates
	 * eventOccurred() and infoToApplication() events.
	 * @param l_listener P2PEngine listening to Midlet's event.
	 */
	public ApplicationProxy(ApplicationMidlet g_midlet,
                        P2PEngine l_listener) {
		midlet = g_midlet;
		logger = Logger.getLogger("AppProxy");
		eventListener = l_listener;

	}

  /**
   * This constructor leaves midlet null. Events and lookup results are then dropped, and showText
   * only logs.
   */
  public ApplicationProxy(P2pSipMidlet midlet) {
    this.midlet = null;
    logger = Logger.getLogger("AppProxy");
  }

	// implementation of ApplicationListener
	/**
	 * Shows a message to the user.
	 *
	 * @param message Message string to be displayed to the user.
	 * @param level Severity level of the message.
	 * @param color Color of the message.
	 */
	@Override
	public void showText(String message, int level, String color) {
    if (midlet != null) {
  		logger.showText(message, level, color);
  		Logger.getDefault().log(message, level);
    } else {
      Logger.getDefault().log(message, level);
    }
	}


	/**
	 * Event from P2P-IAM engine occured.
	 *
	 * @param eventID ID of the event occurred.
	 */
	@Override
	public void eventOccurred(int eventID) {
    if (midlet != null) {
      eventListener.handleEvent(new DHTEvent(eventID));
    }
	}

	/**
	 * Event from P2P-IAM engine occured.
	 *
	 * @param event Event occurred.
	 */
	@Override
	public void eventOccurred(DHTEvent event) {
	  if (midlet != null) {
      // Type 20 goes to the midlet; every other event type goes to the engine.
      if (event.getType() == 20) {
        midlet.eventOccurred(event);
      } else {
        eventListener.handleEvent(event);
      }
    }
	}

	/**
	 * Lookup success.
	 *
	 * @param lookupResult LookupResult from P2P-IAM engine.
	 */
	@Override
	public void eventOccurred(LookupResult lookupResult) {
    if (midlet != null) {
      // Lookup results are routed by midlet type. For any other midlet type they are logged and
      // dropped.
      if (midlet instanceof JIAMMidlet) {
        eventListener.handleLookupResult(lookupResult);
      } else if (midlet instanceof OutboundProxy) {
        ((OutboundProxy) midlet).receiveCallback(lookupResult);
      } else {
        logger.debug("ApplicationProxy.eventOccurred( ): Ignoring the LookupResult.");
      }
    }
	}
	/**
	 * Received information message from P2P-IAM engine.
	 * <p>
	 * Note: InfoMessage is ignored.
	 * </p>
	 *
	 * @param message Info message received.
	 */
	@Override
	public void infoToApplication(String message) {
	}

	/**
	 * Accessor for ApplicationMidlet.
	 *
	 * @return ApplicationMidlet managed.
	 */
	@Override
	public ApplicationMidlet getMidlet() {
		return midlet;
	}

	/**
	 * Accessor for Logger.
	 *
	 * @return managed logger.
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}

  /**
   * Passes tunneled data to the midlet.
   *
   * @return the midlet's answer, or null without a midlet or on error
   */
  @Override
  public byte[] tunneledDataReceived(byte[] msgType, byte[] msgValueObject,
                                     byte[] payload) {
	  byte[] result = null;
	  if (midlet != null) {
      try {
        // Any exception from the midlet is printed and turned into a null answer, so it never
        // reaches the caller.
        result = midlet.tunneledDataReceived(msgType, msgValueObject,
                                              payload);
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
	  }
    return result;
  }

}
