package com.ericsson.jiam.engine;

import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.p2psip.util.ICallbackReceiver;

/**
 * Retries one asynchronous lookup after a delay, off the caller's thread.
 */
class RetryLookupThread extends Thread {
    
    final P2PEngine engine;
    private SipUri uri;

    private ICallbackReceiver receiver;
    private TransactionId context;

    public RetryLookupThread(
            P2PEngine engine2, 
            SipUri uri, 
            TransactionId context,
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
            // An interrupt only shortens the delay; the retry still happens.
            Thread.sleep(1000);
        } catch (InterruptedException e) {}
        // Retries with the original URI, so the p2p transport is applied again and the retry chain
        // can repeat.
        this.engine.asyncResolveURI(uri, context, receiver);
    }

}
