package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.redirect.RedirResult;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

/**
 * Applies P2PP messages and events to the current state of the Chord state
 * machine.
 * 
 */
public class ChordStateMachine
{
    /** The factory of states. */
    StateTable stateTable;

    /**
     * Ctor. Initialize the state map.
     * 
     * @param config
     *            ConfigData
     */
    public ChordStateMachine(ConfigData config)
    {
        stateTable = new StateTable(config);
    }

    /**
     * Applies a P2ppMessage to the current state of the state machine.
     * 
     * @param message
     *            P2ppMessage The P2PP message being applied.
     * @param stateTools
     *            StateContext
     */
    public void apply(P2ppMessage message, StateContext stateTools)
    {
        // The sequence value picks the path: 0 for a message being sent, 1 for a received request,
        // any other value for a received response.
        stateTools.log("Entering method ChordStateMachine.apply( )", 5);
        // If the Chord state is CREATED ...
        if (stateTools.getChord().getState() == 0)
        {
            // If this is a received message then it's too late to do anything
            if (stateTools.getSequence() != 0)
            {
                stateTools
                        .log("ChordStateMachine.apply( ): WARNING: A message was received "
                                + "in state 'CREATED'.", 2);
                return;
            }
            if (message.commonHeader.requestType() == 8)
            {
                stateTools.getChord().setState(2);
            }
            else
            {
                stateTools.getChord().setState(13);
            }
        }

        // Obtain a reference to the current state and apply the P2PP message
        // to it
        ChordState current = stateTable.getState(stateTools.getChord().getState());

        // If the current State is null log a warning and return
        if (current == null)
        {
            stateTools
                    .log(
                            "ChordStateMachine.apply( ): applying a message to the state machine in a null state: "
                                    + StateNames.getName(stateTools.getChord()
                                            .getState()), 2);
            return;
        }

        // Handle now a received message
        short requestType = message.commonHeader.requestType();
        if (stateTools.getSequence() == 1)
        {
            switch (requestType)
            {
            // Handle the message based on its type
            case 2:
                current.handleBootstrap(message, stateTools);
                break;
            case 3:
                current.handleJoin(message, stateTools);
                break;
            case 4:
                current.handleLeave(message, stateTools);
                break;
            case 5:
                current.handleKeepAlive(message, stateTools);
                break;
            case 6:
                current.handleRequestType6(message, stateTools);
                break;
            case 7:
                current.handleExchangeTable(message, stateTools);
                break;
            case 8:
                current.handleQuery(message, stateTools);
                break;
            case 9:
                current.handlePublish(message, stateTools);
                break;
            case 10:
                current.handleLookupObject(message, stateTools);
                break;
            case 11:
                current.handleRemoveObject(message, stateTools);
                break;
            case 12:
                current.handleRequestType12(message, stateTools);
                break;
            case 13:
            // Types 13 and 31 are both handled as a transfer.
            case 31:
                current.handleTransfer(message, stateTools);
                break;
            case 14:
                current.handleRequestType14(message, stateTools);
                break;
            case 15:
                current.handleConnect(message, stateTools);
                break;
            case 17:
                current.routeBootstrap(message, stateTools);
                break;
            case 18:
                current.handleRequestType18(message, stateTools);
                break;
            case 19:
                current.handleRequestType19(message, stateTools);
                break;
            case 21:
                current.handleRequestType21(message, stateTools);
                break;
            case 22:
                current.handleGetPredecessor(message, stateTools);
                break;
            case 23:
                current.handleRequestType23(message, stateTools);
                break;
            case 24:
                current.handlePing(message, stateTools);
                break;
            case 25:
                current.handleRequestType25(message, stateTools);
                break;
            case 26:
                current.handleRequestType26(message, stateTools);
                break;
            case 28:
                current.handleRequestType28(message, stateTools);
                break;
            case 29:
                current.handleRequestType29(message, stateTools);
                break;
            case 32:
                current.handleRequestType32(message, stateTools);
                break;
            default:
                // Request types without their own handler fall back to the generic handleMessage.
                current.handleMessage(message, stateTools);
                break;
            }
        }
        else if (stateTools.getSequence() == 0)
        {
            // If the Remove Object request, just send it
            if (requestType == 11)
            {
                current.sendRemoveObject(message, stateTools);
            }
            else
            {
                current.handleMessage(message, stateTools);
            }
        }
        else
        {
            // For responses, type 17 is routed to the non-OK response handler and all others go to
            // handleMessage.
            if (requestType == 17)
            {
                current.handleNonOkResponse(message, stateTools);
            }
            else
            {
                // Handle the message based on role
                current.handleMessage(message, stateTools);
            }

        }
        stateTools.log("Exiting method ChordStateMachine.apply( )", 5);
    }

    /**
     * Applies a timeout event to the state machine.
     * 
     * @param timeoutEvent
     *            int The timeout event to apply.
     * @param stateTools
     *            StateContext
     */
    void applyTimeout(int timeoutEvent, StateContext stateTools)
    {
        stateTools.log("Entering method ChordStateMachine.applyTimeout( )", 6);
        ChordState current = stateTable.getState(stateTools.getChord().getState());
        if (current == null)
        {
            stateTools
                    .log(
                            "ChordStateMachine.applyTimeout( ): WARNING: Current state is NULL!",
                            2);
        }
        else
        {
            current.handleTimeout(timeoutEvent, stateTools);
        }
        stateTools.log("Exiting method ChordStateMachine.applyTimeout( )", 6);
    }

    /**
     * Apply a send error event
     * 
     * @param message
     *            P2ppMessage P2PP message gotten from Transaction.
     * @param peer
     *            Peer Target peer for the message.
     * @param stateTools
     *            StateContext
     */
    public void applySendError(P2ppMessage message, Peer peer,
            StateContext stateTools)
    {
        stateTools.log("Entering method ChordStateMachine.applySendError( )", 6);

        int state = stateTools.getChord().getState();
        // In state 1, send errors are ignored before the state lookup, so a missing entry for that
        // state never throws here.
        if (state == 1)
        {
            // Send errors are not handled in this state.
            return;
        }

        ChordState current = stateTable.getState(state);
        if (current == null)
        {
            // Unlike apply and applyTimeout, which log and return, a missing state here throws.
            throw new NullPointerException(
                    "ChordStateMachine.applySendError( ): Could not fetch state "
                            + stateTools.getChord().getState()
                            + " from the state factory!");
        }
        current.handleSendError(message, peer, stateTools);
        stateTools.log("Exiting method ChordStateMachine.applySendError( )", 6);
    }

    /**
     * Applies an ICE error event to the chord state machine.
     * 
     * @param stateTools
     *            StateContext
     */
    public void applyIceError(StateContext stateTools)
    {
        stateTools.getLogger().entering(
                "ChordStateMachine.applyIceError( )");
        // There is no null check on the state here, unlike in the other apply methods.
        ChordState current = stateTable.getState(stateTools.getChord().getState());
        current.handleIceError(stateTools);
        stateTools.getLogger().exiting(
                "ChordStateMachine.applyIceError( )");
    }

    /**
     * Applies a redirection result event to the chord state machine.
     * 
     * @param result
     *            RedirResult The result of the redirection.
     * @param stateTools
     *            StateContext
     */
    public void applyRedirResult(RedirResult result, StateContext stateTools)
    {
        stateTools.getLogger().entering(
                "ChordStateMachine.applyRedirResult( )");

        // Obtain the current state from the state factory
        ChordState current = stateTable.getState(stateTools.getChord().getState());
        if (current == null)
        {
            throw new NullPointerException(
                    "ChordStateMachine.applyRedirResult( ): Trying to apply to a null state: "
                            + StateNames.getName(stateTools.getChord().getState()));
        }

        // Invoke the state handler for redirection result
        current.handleRedirResult(result, stateTools);
        stateTools.getLogger().exiting(
                "ChordStateMachine.applyRedirResult( )");
    }
}
