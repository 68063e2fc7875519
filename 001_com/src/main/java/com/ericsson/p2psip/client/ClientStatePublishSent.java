/*
 * Handles replies to a Publish request: a 200 answer moves the node to state 7 and reports a
 * completed join, and any other answer leads to another Publish. Outside simulated transport,
 * three status codes get a delayed resend on a separate PublishResendWorker thread. All other
 * failures are resent at once to the routing peer. A type 6 timeout also resends, after setting
 * state 11.
 */
package com.ericsson.p2psip.client;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * The purpose of this state is to handle the response to a Publish request.
 */
public class ClientStatePublishSent extends ClientState
{
    public static final int RESEND_DELAY_MS = 1000;

    @Override
    public void processMessage(P2ppMessage m, MessageContext c)
    {
        short msgType = m.getHeader().getMessageType();
        // Requests are dropped silently; among responses and response acks only message type 9 is
        // acted on.
        if (!m.isResponse() && !m.isResponseAck())
        {
            return;
        }
        if (msgType == 9)
        {
            // Response to a Publish request
            handlePublishResponse(m, c);
        }
    }

    private void handlePublishResponse(P2ppMessage response, MessageContext context)
    {
        ChordData cdata = context.getChord();

        // The stopwatch starts when each reply is handled; its elapsed time appears in the
        // join-completed text further down.
        context.getStopwatch().start(TimerFacade.currentTime());

        // The status code is read from getSequence; any value other than 200 counts as a failure.
        short code = response.getSequence();
        if (code != 200)
        {
            String status = P2ppUtils.getStatusText(code);

            context.logMessage("ClientStatePublishSent.processMessage( ): User registration "
                    + "failed: a '" + code + " " + status + "' response was received.", 2);
            cdata.logMessage("User registration failed: " + code + " " + status);

            Peer affectedPeer = cdata.getRoutingTables().getRoutingPeer();

            // Codes 490, 491 and 493 on a real transport start a delayed resend on its own thread
            // and return at once. With simulated transport, or any other code, the immediate
            // resend below runs instead; e.g. 491 with isSimuTransport false takes the worker
            // path.
            if (!context.getConfig().isSimuTransport()
                && (code == 491 || code == 490 || code == 493))
            {
                // Resend the request after a delay.
                SipLog.logDebug("ClientStatePublishSent.processMessage( ): Starting a new PublishResendWorker thread.", 3);
                new PublishResendWorker(this, context).start();
                return;
            }
            context.getLog().debug("ClientStatePublishSent.processMessage( ): sending another Publish request");
            // After this immediate resend, the state stays PUBLISH_SENT awaiting the next response.
            sendPublish(affectedPeer, context);
            return;
        }

        context.logMessage("ClientStatePublishSent.processMessage( ): A Publish response (" + code
                + ") was received, moving to state ACTIVE.", 5);
        // On success the state becomes 7 before the sender is looked up, the join report is shown
        // and ClientEvent 0 is sent to the handle.
        cdata.setState(7);

        Peer sender = ChordUtils.getSender(response, context);
        // The record location is named only when the sender has an unhashed id.
        if (sender.getUnhashedId() != null)
            cdata.logMessage("User registration done. Record stored at " + sender.getUnhashedId());
        else
            cdata.logMessage("User registration done");
        // Send a report of connection success
        cdata.showText("Join completed successfully. Time: " + context.getStopwatch().getElapsedTime() + "ms.",
            4, "PubSent");
        ClientEvent ev = new ClientEvent(0);
        cdata.sendHandle(ev);

        return;
    }

    @Override
    public void receiveTimeout(int code, MessageContext c)
    {
        Log logger = c.getLog();
        logger.logMethodEntry("ClientStatePublishSent.receiveTimeout( )");
        ChordData cdata = c.getChord();

        switch (code)
        {
        // Code 6 sets state 11 before resending, so the next reply is dispatched under state 11.
        case 6:
            logger.debug("ClientStatePublishSent.receiveTimeout( ): Publish request timed out. "
                        + "Resending the reqeust.");
            cdata.setState(11);
            sendPublish(cdata.getRoutingTables().getRoutingPeer(), c);
            break;

        default:
            logger.warning("ClientStatePublishSent.receiveTimeout( ): Not prepared to handle a "
                        + "timeout of type " + code);
        }

        logger.logMethodExit("ClientStateRemoveObjSent.receiveTimeout( )");
        return;
    }
}
