package com.ericsson.p2psip;

import com.ericsson.jiam.AuthProvider;
import com.ericsson.jiam.JIAMMidlet;
import com.ericsson.jiam.OutboundProxy;
import com.ericsson.jiam.engine.P2PEngine;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.MessageInfo;

/**
 * Passes stack callbacks on to the application.
 *
 */
public class ApplicationProxy implements StackCallback {

    private AuthProvider application;
    private Log logger;
    private P2PEngine eventHandler;

    /**
     * Creates a proxy for the given application.
     *
     * @param authProvider The application
     * @param eventHandler Receiver of the stack events
     */
    public ApplicationProxy(AuthProvider authProvider, P2PEngine eventHandler) {
        application = authProvider;
        logger = Log.create("AppProxy");
        this.eventHandler = eventHandler;
    }

    /**
     * Creates a proxy without an application.
     *
     * @param app The midlet
     */
    public ApplicationProxy(P2pSipMidlet app) {
        // The eventHandler stays null in this constructor. Every callback that uses it first
        // checks that an application is set, so it is never reached here.
        application = null;
        logger = Log.create("AppProxy");
    }

    @Override
    public void onEvent(String message, int level, String client) {
        if (application != null) {
            // With an application, the message is logged once with client context and once to the
            // default log.
            logger.logWithContext(message, level, client);
            Log.createDefault().logMessage(message, level);
        }
        else {
             Log.createDefault().logMessage(message, level);
        }
    }

    @Override
    public void setState(int state) {
        if (application != null) {
            // State changes reach the engine only when an application is set. Without one they are
            // dropped.
            ClientEvent event = new ClientEvent(state);
            eventHandler.receiveEvent(event);
        }
    }

    @Override
    public void setHandler(ClientEvent data) {
        if (application != null) {

            // Event type 20 is handled by the application itself.
            if (data.getEventType() == 20) {
                application.handleEvent(data);
            }
            else {
                eventHandler.receiveEvent(data);
            }
        }
    }

    @Override
    public void setEndpoint(MessageInfo data) {
        if (application != null) {
            // The lookup result is routed by the application's type. Any type other than the two
            // handled here is only logged and dropped.
            if (application instanceof JIAMMidlet) {
                eventHandler.receiveLookupEvent(data);
            }
            else if (application instanceof OutboundProxy) {
                ((OutboundProxy) application).handleLookupResult(data);
            }
            else {
                logger.warning("ApplicationProxy.eventOccurred( ): Ignoring the LookupResult.");
            }
        }
    }

    @Override
    public void setName(String name) {
    }

    /**
     * Get the application.
     *
     * @return The application, or null if none is set
     */
    @Override
    public AuthProvider getNetwork() {
        return application;
    }

    /**
     * Get the logger.
     *
     * @return The logger.
     */
    @Override
    public Log getLogger() {
        return logger;
    }

    @Override
    public byte[] computeHmac(byte[] realm, byte[] user, byte[] username) {
        if (application != null) {
            try {
                // A failure in key derivation is printed and reported as null. Callers must handle
                // null both here and when no application is set.
                return application.deriveKey(realm, user, username);
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }
        else {
            return null;
        }
    }
}
