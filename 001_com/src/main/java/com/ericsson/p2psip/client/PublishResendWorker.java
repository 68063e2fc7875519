package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.MessageContext;

/**
 * Resends a Publish after RESEND_DELAY_MS without blocking the thread that received the failure
 * response.
 */
class PublishResendWorker extends Thread
{
    private MessageContext context;
    final ClientStatePublishSent owner;

    public PublishResendWorker(ClientStatePublishSent owner, MessageContext context)
    {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run()
    {
        context.logMessage("Entering method ClientStatePublishSent.PublishResendWorker.run().", 6);
        try
        {
            sleep(ClientStatePublishSent.RESEND_DELAY_MS);
            // Holds the context lock so the resend does not run concurrently with other message
            // handling on the same context.
            synchronized (context.getLock())
            {
                ClientStatePublishSent.sendPublish(context.getChord().getRoutingTables().getRoutingPeer(), context);
            }
        }
        catch (Exception e)
        {
            context.logMessage("ClientStatePublishSent.PublishResendWorker.run(): WARNING: caught an Exception: "
                    + e.toString(), 2);
            e.printStackTrace();
        }
        context.logMessage("Exiting method ClientStatePublishSent.PublishResendWorker.run().", 6);
    }
}
