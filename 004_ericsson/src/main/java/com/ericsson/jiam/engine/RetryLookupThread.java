/*
 * Runs one delayed retry of an asynchronous URI lookup on its own thread, passing the stored URI,
 * transaction context and receiver back to the engine.
 */
package com.ericsson.jiam.engine;

import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.util.ICallbackReceiver;

class RetryLookupThread extends Thread {
    
    final P2PEngine engine;
    private URI uri;

    private ICallbackReceiver receiver;
    private SipTransactionID context;

    public RetryLookupThread(
            P2PEngine engine2, 
            URI uri, 
            SipTransactionID context,
            ICallbackReceiver receiver
    )
    {
        super();
        this.engine = engine2;
        this.uri = uri;
        this.receiver = receiver;
        this.context = context;
    }

    public void run() {
        try {
            // An interrupt during the one-second delay is ignored, so the retry then runs at once.
            Thread.sleep(1000);
        } catch (InterruptedException e) {}
        this.engine.asyncResolveURI(uri, context, receiver);
    }

}
