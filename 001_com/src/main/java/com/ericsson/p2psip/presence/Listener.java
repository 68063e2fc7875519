package com.ericsson.p2psip.presence;

/**
 * Receiver of notifications. The default implementation does nothing.
 *
 *
 */
public class Listener {
    /**
     * Subclasses override this to react; the base call is a no-op.
     */
    public void onEvent() {
    }
}
