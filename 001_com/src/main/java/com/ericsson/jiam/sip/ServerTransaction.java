package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.p2p.P2PEngine;

/**
 * Class for SIP transactions on the server side.
 * 
 */
public abstract class ServerTransaction extends SipCore {

    /**
     * Creates the server side and opens the public SIP server port for TCP
     * and UDP.
     * 
     * @param owner
     *            Exception listener.
     * @param engine
     *            The engine passed on to the core.
     * @throws SipException
     */
    protected ServerTransaction(SipExceptionHandler owner, P2PEngine engine)
            throws SipException {
        super(owner, 1, engine);
        // Both transports read the same public property, so TCP and UDP always share one port
        // number, 5060 by default.
        int tcp = Configuration.getProperty("sipServerPortPublic", 5060);

        SipIPConnection.openServerPort(this, tcp, "tcp");

        int udp = Configuration.getProperty("sipServerPortPublic", 5060);

        SipIPConnection.openServerPort(this, udp, "udp");
    }

    /**
     * Creates the server side and opens the SIP server port for TCP and UDP:
     * the local port when mode is 0, the public port otherwise.
     * 
     * @param owner
     *            Exception listener.
     * @param mode
     *            The mode of this side.
     * @param engine
     *            The engine passed on to the core.
     * @throws SipException
     */
    protected ServerTransaction(SipExceptionHandler owner, int mode, P2PEngine engine)
            throws SipException {
        super(owner, mode, engine);

        // Mode 0 uses the local port property and any other mode the public one; TCP is opened
        // before UDP.
        if (mode == 0) {
            final int tcp = Configuration.getProperty("sipServerPortLocal", 5060);

            SipIPConnection.openServerPort(this, tcp, "tcp");
        } else {
            final int tcp = Configuration.getProperty("sipServerPortPublic", 5060);

            SipIPConnection.openServerPort(this, tcp, "tcp");
        }

        if (mode == 0) {
            final int udp = Configuration.getProperty("sipServerPortLocal", 5060);

            SipIPConnection.openServerPort(this, udp, "udp");
        } else {
            final int udp = Configuration.getProperty("sipServerPortPublic", 5060);

            SipIPConnection.openServerPort(this, udp, "udp");
        }
    }

    /**
     * Returns the name of this side.
     * 
     * @return "UAS".
     */
    @Override
    public String toString() {
        return "UAS";
    }

    /**
     * Handle an incoming SIP message, which can be a Request or a Response.
     * 
     * @param message The message to process.
     */
    @Override
    public final void doMessage(SipMessage message) {
        // Anything that is not a request is cast to a response; any other type throws
        // ClassCastException.
        if (message instanceof SipRequest) {
            handleRequest((SipRequest) message);
        } else {
            handleResponse((SipResponse) message);
        }
    }
    
    /**
     * Handle requests on server side. 
     * 
     * @param request Incoming request. 
     */
    protected abstract void handleRequest(SipRequest request);
    
    /**
     * Handle responses on server side. 
     * 
     * @param response Incoming response. 
     */
    protected abstract void handleResponse(SipResponse response);
  
}
