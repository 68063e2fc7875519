/*
 * Handles the outcome of a RemoveObject request while leaving. Whatever happens to it (a 200
 * reply, a failure reply, a type 5 timeout or a failure to send it), the node goes on to send a
 * Leave request to the routing peer. sendLeave builds a message-code-4 request carrying this
 * node's PeerInfo. It stores the remote peer and state code 0 on the context, routes the request
 * through the scheduler and sets state 11 to await the answer. If routing fails, the state drops
 * to 1 and ClientEvent 13 is sent to the handle.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.ClientEvent;

/**
 * The purpose of this state is to handle the response to a RemoveObject request.
 */
public class ClientStateRemoveObjSent extends ClientState
{
    @Override
    public void processMessage(P2ppMessage m, MessageContext c)
    {
        Log logger = c.getLog();
        logger.logMethodEntry("ClientStateRemoveObjSent.processMessage( )");
        ChordData chord = c.getChord();
        short seq = m.getSequence();
        short type = m.getHeader().getMessageCode();
        String msgName = P2ppUtils.getMessageName(type);

        // Requests are rejected before the switch, so only a reply carrying message code 11 is
        // processed.
        if (m.isRequest() == true)
        {
            logger.warning("ClientStateRemoveObj.processMessage( ): Not expecting a " + msgName
                + " request in this state.");
            return;
        }

        switch (type)
        {
        case 11:
            handleRemObjResponse(m, c);
            break;

        default:
            logger.warning("ClientStateRemoveObj.processMessage( ): Not expecting a " + msgName
                + " response in this state.");
        }
        logger.logMethodExit("ClientStateRemoveObjSent.processMessage( )");
    }

    /**
     * The status is read from getSequence. Success and failure differ only in what is logged; both
     * continue to the Leave.
     */
    private void handleRemObjResponse(P2ppMessage m, MessageContext c)
    {
        short seq = m.getSequence();
        ChordData chord = c.getChord();
        Log logger = c.getLog();

        if (seq != 200)
        {
            String status = P2ppUtils.getStatusText(seq);

            c.logMessage("ClientStateRemoveObjSent.handleRemObjResponse( ): User de-registration failed: "
                    + "a '" + seq + " " + status + "' response was received.", 2);
            chord.logMessage("User de-registration failed: " + seq + " " + status);
        }
        else
        {
            String msg = "ClientStateRemoveObjSent.handleRemObjResponse( ): A 200 OK response was received to a "
                    + "RemoveObject request.";
            logger.debug(msg);
            chord.logMessage(msg);
        }
        // Continue with sending the Leave request
        sendLeave(c);
        return;
    }

    private void sendLeave(MessageContext c)
    {
        Log logger = c.getLog();
        ChordData chord = c.getChord();
        Peer to = chord.getRoutingTables().getRoutingPeer();
        // The Leave request uses message code 4; its only attribute is this node's PeerInfo, built
        // from the node id and config.
        P2ppMessage req = new P2ppMessage(0, false, 4);

        PeerInfo newInfo = ChordUtils.createPeerInfo(c.getChord().getNodeId(), c.getConfig());
        req.attributes.addElement(newInfo);

        c.setRemotePeer(to);
        c.setStateCode(0);
        SendResult result = c.getChord().getScheduler().routeMessage(req, to, true);
        // State 11 is set even when routing fails, and the check below then overrides it. E.g. a
        // failed SendResult leaves state 1 and raises ClientEvent 13.
        chord.setState(11);
        if (!result.isSuccess())
        {
            logger.error("ClientStateRemoveObjSent.sendLeave( ): Couldn't send a Leave request.");
            chord.setState(1);
            chord.sendHandle(new ClientEvent(13));
        }
        return;
    }

    @Override
    public void receiveTimeout(int code, MessageContext c)
    {
        Log logger = c.getLog();
        logger.logMethodEntry("ClientStateRemoveObjSent.receiveTimeout( )");
        ChordData chord = c.getChord();
        String msg;

        switch (code)
        {
        // A RemoveObject timeout (code 5) is not retried; the Leave is sent anyway. sendLeave sets
        // state 11 again itself.
        case 5:
            msg = "ClientStateRemoveObjSent.receiveTimeout( ): RemoveObject request timed out. "
                    + "However, proceeding by sending a Leave request.";
            logger.debug(msg);
            chord.setState(11);
            sendLeave(c);
            break;

        default:
            logger.warning("ClientStateRemoveObjSent.receiveTimeout( ): Not prepared to handle a "
                        + "timeout of type " + code);
        }

        logger.logMethodExit("ClientStateRemoveObjSent.receiveTimeout( )");
        return;
    }

    @Override
    public void receiveSendError(P2ppMessage m, Peer offender, MessageContext c)
    {
        Log logger = c.getLog();
        logger.logMethodEntry("ClientStateRemoveObjSent.receiveSendError( )");
        short typeCode = m.getHeader().getMessageCode();
        String msg;
        ChordData chord = c.getChord();

        // Only requests continue to the switch; for responses just a warning is logged, since
        // the type 11 case below reports a request that could not be sent.
        if (m.isResponse() == true)
        {
            logger.warning("ClientStateRemoveObjSent.receiveSendError( ): Not expecting response send errors!");
        }
        else
        {
            switch (typeCode)
            {
            case 11:
                msg =
                    "ClientStateRemoveObjSent.receiveSendError( ): Could not send a RemoveObject request. "
                        + "However, proceeding by sending a Leave request.";
                logger.debug(msg);
                chord.setState(11);
                sendLeave(c);
                break;

            default:
                logger.warning("ClientStateRemoveObjSent.receiveSendError( ): Not prepared to handle a "
                    + m.getMethodName() + " request send error.");
            }
        }

        logger.logMethodExit("ClientStateRemoveObjSent.receiveSendError( )");
        return;
    }
}
