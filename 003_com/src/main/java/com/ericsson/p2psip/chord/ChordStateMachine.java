package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

/**
 * The state machine of the Chord overlay algorithm.
 */
public class ChordStateMachine {
    /**
     * Supplies one state object per state id. A null result means that state has no handler.
     */
    ChordStateFactory stateFactory;

    /**
     * Constructs a ChordStateMachine using the given configuration data.
     *
     * @param configData configuration data
     */
    public ChordStateMachine(ConfigData configData) {
        stateFactory = new ChordStateFactory(configData);
    }

    /**
     * Applies a P2PP message to the state machine.
     *
     * @param msg the message
     * @param context the context in which the message is to be applied
     */
    public void apply(P2ppMessage msg, ChordStateContext context) {
        context.log("Entering method ChordStateMachine.apply( )", 5);

        // State 0 (CREATED) accepts only locally sent messages. The first one picks the start
        // state: a Query (8) leads to state 2, and anything else leads to 13.
        if (context.getChordData().getState() == 0) {
            if (context.getMessageDirection() != 0) {
                context.log("ChordStateMachine.apply( ): WARNING: A message was " +
                        "received in state 'CREATED'.", 2);
                return;
            }

            if (msg.commonHeader.requestType() == 8) {
                context.getChordData().setState(2);
            } else {
                context.getChordData().setState(13);
            }
        }

        ChordState currentState = stateFactory.getState(context.getChordData().getState());
        if (currentState == null) {
            context.log("ChordStateMachine.apply( ): applying a message to the state " +
                    "machine in a null state: " + ChordStateId.stateName(context.getChordData().getState()),
                    2);
            return;
        }

        int reqType = msg.commonHeader.requestType();

        // Direction 1 is an incoming request, and it is dispatched by request type. Unlisted types
        // fall through to processMessage.
        if (context.getMessageDirection() == 1) {
            switch (reqType) {
            case 2:
                currentState.receiveBootstrap(msg, context);
                break;
            case 3:
                currentState.receiveJoin(msg, context);
                break;
            case 4:
                currentState.receiveLeave(msg, context);
                break;
            case 5:
                currentState.receiveKeepAlive(msg, context);
                break;
            case 6:
                currentState.receiveLookupPeer(msg, context);
                break;
            case 7:
                currentState.receiveExchangeTable(msg, context);
                break;
            case 8:
                currentState.receiveQuery(msg, context);
                break;
            case 9:
                currentState.receivePublish(msg, context);
                break;
            case 10:
                currentState.receiveLookupObject(msg, context);
                break;
            case 11:
                currentState.receiveRemoveObject(msg, context);
                break;
            case 12:
                currentState.receiveReplicate(msg, context);
                break;
            case 13:
            // Types 13 and 31 are both handled as a Transfer.
            case 31:
                currentState.receiveTransfer(msg, context);
                break;
            case 14:
                currentState.receiveTunnel(msg, context);
                break;
            case 15:
                currentState.receiveConnect(msg, context);
                break;
            case 17:
                currentState.receiveCrawler(msg, context);
                break;
            case 18:
                currentState.receiveCrawlerError(msg, context);
                break;
            case 19:
                currentState.receiveUpdate(msg, context);
                break;
            case 21:
                currentState.receiveSelfLookup(msg, context);
                break;
            case 22:
                currentState.receiveGetPredecessor(msg, context);
                break;
            case 23:
                currentState.receiveCheckFinger(msg, context);
                break;
            case 24:
                currentState.receivePing(msg, context);
                break;
            case 25:
                currentState.receiveAttach(msg, context);
                break;
            case 26:
                currentState.receiveBubbleStorm(msg, context);
                break;
            case 28:
                currentState.receiveProbe(msg, context);
                break;
            case 29:
                currentState.receiveAppAttach(msg, context);
                break;
            case 32:
                currentState.receiveMultihopPing(msg, context);
                break;
            default:
                currentState.processMessage(msg, context);
            }
        } else if (context.getMessageDirection() == 0) {
            if (reqType == 11) {
                currentState.sendRemoveObject(msg, context);
            } else {
                currentState.processMessage(msg, context);
            }
        } else {
            // Any other direction is treated as a response. Only Crawler responses get a dedicated
            // handler.
            if (reqType == 17) {
                currentState.receiveCrawlerResponse(msg, context);
            } else {
                currentState.processMessage(msg, context);
            }
        }

        context.log("Exiting method ChordStateMachine.apply( )", 5);
    }

    /**
     * Lets the state machine know that a timer has expired.
     *
     * @param timeoutType the type of the expired timer
     * @param context the context in which the timer has expired
     */
    void applyTimeout(int timeoutType, ChordStateContext context) {
        context.log("Entering method ChordStateMachine.applyTimeout( )", 6);
        ChordState currentState = stateFactory.getState(context.getChordData().getState());
        if (currentState == null) {
            context.log("ChordStateMachine.applyTimeout( ): WARNING: Current state " +
                    "is NULL!", 2);
        } else {
            currentState.receiveTimeout(timeoutType, context);
        }
        context.log("Exiting method ChordStateMachine.applyTimeout( )", 6);
    }

    /**
     * Lets the state machine know that a message sending has failed.
     *
     * @param message the message whose sending has failed
     * @param context the context in which the send failure has occurred
     */
    public void applySendError(P2ppMessage message, Peer destination, ChordStateContext context) {
        context.log("Entering method ChordStateMachine.applySendError( )", 6);
        int currentStateID = context.getChordData().getState();
        // In state 1 send errors are ignored. Some states set state 1 right after a failed send,
        // so a later error report could otherwise reach a state with no handler.
        if (currentStateID == 1) {
            return;
        }
        ChordState currentState = stateFactory.getState(currentStateID);
        if (currentState == null) {
            // Unlike apply and applyTimeout, which only log a null state, this method throws.
            throw new NullPointerException("ChordStateMachine.applySendError( ): Could not fetch state " +
                    context.getChordData().getState() + " from the state factory!");
        }
        currentState.receiveSendError(message, destination, context);
        context.log("Exiting method ChordStateMachine.applySendError( )", 6);
    }

    /**
     * Lets the state machine know that an ICE failure has occurred.
     *
     * @param context the context in which the ICE failure has occurred
     */
    public void applyIceError(ChordStateContext context) {
        context.getLogger().enter("ChordStateMachine.applyIceError( )");

        // There is no null check here, so a state id without a handler throws
        // NullPointerException.
        ChordState currentState = stateFactory.getState(context.getChordData().getState());
        currentState.receiveIceError(context);

        context.getLogger().exit("ChordStateMachine.applyIceError( )");
    }

    /**
     * Lets the state machine know that a redirection result has been received.
     *
     * @param result
     *            the redirection result
     * @param context
     *            the context in which the processing will take place
     */
    public void applyRedirResult(RedirResult result, ChordStateContext context) {
        context.getLogger().enter("ChordStateMachine.applyRedirResult( )");

        ChordState currentState = stateFactory.getState(context.getChordData().getState());
        if (currentState == null) {
            throw new NullPointerException(
                    "ChordStateMachine.applyRedirResult( ): Trying to apply to a null state: "
                            + ChordStateId.stateName(context.getChordData().getState()));
        }
        currentState.receiveRedirResult(result, context);

        context.getLogger().exit("ChordStateMachine.applyRedirResult( )");
    }
}
