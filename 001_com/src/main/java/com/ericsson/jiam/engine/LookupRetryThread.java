/*
 * Retries an asynchronous URI lookup on a separate thread. After a one-second pause it passes the
 * same URI, transaction id and listener back to the engine's asyncResolveURI, which may start
 * another such thread if the lookup must be retried again.
 */
package com.ericsson.jiam.engine;

import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.p2psip.util.ICallbackReceiver;

class LookupRetryThread extends Thread
{
    private SipUri uri;
    private ICallbackReceiver listener;
    private TransactionId callback;
    final P2PEngine engine;

    public LookupRetryThread(P2PEngine outer, SipUri uri,
                             TransactionId callback,
                             ICallbackReceiver listener)
    {
        engine = outer;
        this.uri = uri;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * This will try again to resolve the address by calling asyncResolveURI
     * function.
     */
    @Override
    public void run()
    {
        try
        {
            // An interrupt only ends the pause early; the lookup is still sent again.
            Thread.sleep(1000L);
        }
        catch(InterruptedException ex)
        {
        }

        engine.asyncResolveURI(uri, callback, listener);
    }
}
