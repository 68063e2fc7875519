/*
 * Routes each event for a client node (a received message, a timer expiry, a send error, an ICE
 * error, or the start of a join or a leave) to a ClientState object taken from StateTable. apply,
 * applyTimeout, applySendError and applyIceError look up the state number stored in the context's
 * ChordData afresh on each call. A handler that changes that number therefore decides which object
 * gets the next event. applyDisconnect and applyActiveState skip that lookup and use the objects
 * stored under 29 and 7. Received messages are dispatched on the context's state code and the
 * header's message type, with processMessage as the fallback.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.Peer;

/**
 * This class is reactive to messages, timeout, error messages and user interface commands.
 *  These objects arrive from the Core.
 * 
 * THE FUNCTIONALITY IS DELEGATED TO THE CURRENT STATE.
 * 
 */
public class ClientStateMachine
{

    /**
     * Maps state numbers to state objects; built once from the config and shared by every call on
     * this machine.
     */
    StateTable stateFactory;
    com.ericsson.p2psip.log.Log log;

    /**
     * @pre consumes a reference to 'config'.
     */
    public ClientStateMachine(ConfigData config)
    {
        stateFactory = new StateTable(config);
        log = com.ericsson.p2psip.log.Log.create("ClientSM");
    }

    /**
     * Starts a join through the object stored for state 29 without reading the current state; the
     * cast throws ClassCastException if the table holds another type there.
     */
    public void applyDisconnect(MessageContext c)
    {
        SendAttachToSuperPeerState state =
            (SendAttachToSuperPeerState)stateFactory.getState(29);

        state.startJoin(c);

        return;
    }

    /**
     * Starts a leave through the ActiveState stored under 7, whatever the current state is, and
     * returns the ClientEvent that startLeave produces.
     */
    public ClientEvent applyActiveState(MessageContext c)
    {
        ActiveState s = (ActiveState)stateFactory.getState(7);
        return s.startLeave(c);
    }

    public void apply(P2ppMessage m, MessageContext c)
    {
        log.logMethodEntry("ClientStateMachine.apply( )");

        ChordData cdata = c.getChord();

        // A special case: receive a message in the 'CREATED' state.
        if (cdata.getState() == 0)
        {
            if (c.getStateCode() != 0)
            {
                log.warning("ClientStateMachine.apply( ): WARNING: A message was received in state 'CREATED'.");
                return;
            }
            else if (m.header.getMessageType() == 25)
            {
                cdata.setState(29);
            }
        }
        ClientState s = stateFactory.getState(cdata.getState());

        if (s == null)
        {
            log.warning("ClientStateMachine.apply( ): applying a message to the state machine "
                + "in a null state: " + ClientStates.stateName(cdata.getState()));
            return;
        }

        short messageType = m.header.getMessageType();

        // With state code 1 the listed message types go to dedicated receive methods of the
        // current state; e.g. type 7 reaches receiveExchangeTable. Unlisted types, and codes other
        // than 0 and 1, fall back to processMessage.
        if (c.getStateCode() == 1)
        {
            // dispatch on the message type
            switch (messageType)
            {
                case 4:
                s.receiveMessageType4(m, c);
                break;

                case 5:
                s.receiveMessageType5(m, c);
                break;

                case 7:
                s.receiveExchangeTable(m, c);
                break;

                case 14:
                s.receiveMessageType14(m, c);
                break;

                case 28:
                s.receiveMessageType28(m, c);
                break;

                case 29:
                s.receiveMessageType29(m, c);
                break;

            default:
                s.processMessage(m, c);
                break;
            }
        }
        else if (c.getStateCode() == 0)
        {
            // With state code 0, type 11 is routed to sendRemoveObject instead of processMessage.
            if (messageType == 11)
            {
                s.sendRemoveObject(m, c);
            }
            else
            {
                s.processMessage(m, c);
            }
        }
        else
        {
            s.processMessage(m, c);
        }
        log.logMethodExit("ClientStateMachine.apply( )");
    }

    /**
     * Package-private. Hands the timer code to the current state's receiveTimeout, or only logs a
     * warning when no state object exists for the current number.
     */
    void applyTimeout(int code, MessageContext handle)
    {
        log.logMethodEntry("ClientStateMachine.applyTimeout( )");
        ChordData cdata = handle.getChord();
        ClientState s = stateFactory.getState(cdata.getState());

        if (s == null)
        {
            log.warning("ClientStateMachine.applyTimeout( ): Current state is NULL!");
            log.logMethodExit("ClientStateMachine.applyTimeout( )");
            return;
        }
        s.receiveTimeout(code, handle);
        log.logMethodExit("ClientStateMachine.applyTimeout( )");
    }

    /**
     * Send errors are thrown when a message could not be sent properly for some reason.
     */
    public void applySendError(P2ppMessage m, Peer offenderPeer, MessageContext c)
    {
        log.logMethodEntry("ClientStateMachine.applySendError( )");
        ChordData cdata = c.getChord();
        int state = cdata.getState();

        // Send errors are dropped in state 1, before any state lookup.
        if (state == 1)
        {
            return;
        }
        ClientState s = stateFactory.getState(state);

        // Unlike apply and applyTimeout, a missing state object here is thrown to the caller
        // rather than logged.
        if (s == null)
        {
            throw new NullPointerException("ClientStateMachine.applySendError( ): Could not fetch state "
                + c.getChord().getState() + " from the state factory!");
        }
        s.receiveSendError(m, offenderPeer, c);
        log.logMethodExit("ClientStateMachine.applySendError( )");
    }

    /**
     * Passes an ICE error to the current state.
     */
    public void applyIceError(MessageContext c)
    {
        log.logMethodEntry("ClientStateMachine.applyIceError( )");
        ClientState s = stateFactory.getState(c.getChord().getState());
        s.receiveIceError(c);
        log.logMethodExit("ClientStateMachine.applyIceError( )");
    }
}
