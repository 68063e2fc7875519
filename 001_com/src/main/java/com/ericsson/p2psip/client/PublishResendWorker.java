/*
 * A thread that sleeps for ClientStatePublishSent.PUBLISH_RESEND_WAIT_TIME and then sends a
 * Publish to the routing table's successor. Any exception, including an interrupted sleep, is
 * logged and its stack trace printed, which ends the thread without a resend.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.chord.ChordStateContext;

class PublishResendWorker extends Thread
{
    private ChordStateContext context;
    final ClientState owner;

    public PublishResendWorker(ClientState owner, ChordStateContext context)
    {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run()
    {
        context.log("Entering method ClientStatePublishSent.PublishResendWorker.run().", 6);
        try
        {
            sleep(ClientStatePublishSent.PUBLISH_RESEND_WAIT_TIME);
            // Holding the context's lock keeps the send from running alongside other code that
            // synchronizes on the same lock.
            synchronized (context.getLock())
            {
                ClientStatePublishSent.sendPublish(context.getChordData().getRoutingTable().getSuccessor(), context);
            }
        }
        catch (Exception e)
        {
            context.log("ClientStatePublishSent.PublishResendWorker.run(): WARNING: caught an Exception: "
                    + e.toString(), 2);
            e.printStackTrace();
        }
        context.log("Exiting method ClientStatePublishSent.PublishResendWorker.run().", 6);
    }
}
