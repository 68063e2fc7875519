/*
 * Base for a SIP session tied to one buddy, holding the SIP session, its dialog handler, a URI, a
 * state and an expiry time; subclasses set the protected expiry and implement handleTimeout.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipSession;

/**
 * Contains information on a SIP session.
 */
public abstract class Session {
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int UNSET = -1;
    private SipSession dialog;
    private SipDialog handler;
    private Buddy buddy;
    private String uri;
    private int state;
    /**
     * Stays -1 until a subclass sets it; SessionTable skips -1 entries and compares other values
     * against the current time in milliseconds.
     */
    protected long expiry;

    public Session(Buddy buddy) {
        this.buddy = buddy;
        dialog = null;
        handler = null;
        uri = null;
        state = INACTIVE;

        // -1 means that no expiry time is set.
        expiry = -1;
    }

    public void setDialog(SipSession s) {
        this.dialog = s;
    }

    public void setHandler(SipDialog handler) {
        this.handler = handler;
    }

    public SipDialog getHandler() {
        return handler;
    }

    public Buddy getBuddy() {
        return buddy;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only ACTIVE counts as active, so INACTIVE, UNSET or any other value gives false.
     */
    public boolean isActive() {
        if (state == ACTIVE) {
            return true;
        }

        return false;
    }

    /**
     * The unit of the argument is whatever the subclass defines.
     */
    public abstract void handleTimeout(int timeoutValue);

    public long getExpiry() {
        return expiry;
    }
}
