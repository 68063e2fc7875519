/*
 * Routes each event for a Chord peer to the state object that matches the peer's current state id.
 * Messages go through apply, timer expiries through applyTimeout, and send failures, ICE failures
 * and redirection results through the other apply methods. The state id lives in the context's
 * ChordData and is read again on each call, so a handler that changes it redirects the next event.
 * State objects come from a ChordStateFactory built once from the configuration. A null from the
 * factory is logged for messages and timeouts but thrown as NullPointerException for send errors
 * and redirection results.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

/**
 * The state machine of the Chord overlay algorithm.
 */
public class ChordStateMachine {
    /**
     * Maps a state id to its ChordState handler; getState is called for every event rather than
     * the handler being cached.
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

        // State 0 is the starting state, named 'CREATED' in the warning below. Only a message with
        // direction 0 may leave it; any other direction is dropped with a warning and no state
        // change.
        if (context.getChordData().getState() == 0) {
            if (context.getMessageDirection() != 0) {
                context.log("ChordStateMachine.apply( ): WARNING: A message was " +
                        "received in state 'CREATED'.", 2);
                return;
            }

            // The first message decides the next state: a Query moves the peer to state 2 and any
            // other request type to state 13. The handler for that new state then receives this
            // same message within the same call.
            if (msg.commonHeader.requestType() == P2ppConstants.QUERY) {
                context.getChordData().setState(2);
            } else {
                context.getChordData().setState(13);
            }
        }

        // The lookup uses the id the block above may have just set. An id the factory has no
        // handler for ends the call with a warning, and the exit is not logged.
        ChordState currentState = stateFactory.getState(context.getChordData().getState());
        if (currentState == null) {
            context.log("ChordStateMachine.apply( ): applying a message to the state " +
                    "machine in a null state: " + ChordStateId.stateName(context.getChordData().getState()),
                    2);
            return;
        }

        int reqType = msg.commonHeader.requestType();

        // Direction 1 dispatches on the request type to the matching receive method, and request
        // types without a case fall to processMessage. TRANSFER and TRANSFER_FH share
        // receiveTransfer.
        if (context.getMessageDirection() == 1) {
            switch (reqType) {
            case P2ppConstants.BOOTSTRAP:
                currentState.receiveBootstrap(msg, context);
                break;
            case P2ppConstants.JOIN:
                currentState.receiveJoin(msg, context);
                break;
            case P2ppConstants.LEAVE:
                currentState.receiveLeave(msg, context);
                break;
            case P2ppConstants.KEEP_ALIVE:
                currentState.receiveKeepAlive(msg, context);
                break;
            case P2ppConstants.LOOKUP_PEER:
                currentState.receiveLookupPeer(msg, context);
                break;
            case P2ppConstants.EXCHANGE_TABLE:
                currentState.receiveExchangeTable(msg, context);
                break;
            case P2ppConstants.QUERY:
                currentState.receiveQuery(msg, context);
                break;
            case P2ppConstants.PUBLISH:
                currentState.receivePublish(msg, context);
                break;
            case P2ppConstants.LOOKUP_OBJECT:
                currentState.receiveLookupObject(msg, context);
                break;
            case P2ppConstants.REMOVE_OBJECT:
                currentState.receiveRemoveObject(msg, context);
                break;
            case P2ppConstants.REPLICATE:
                currentState.receiveReplicate(msg, context);
                break;
            case P2ppConstants.TRANSFER:
            case P2ppConstants.TRANSFER_FH:
                currentState.receiveTransfer(msg, context);
                break;
            case P2ppConstants.TUNNEL:
                currentState.receiveTunnel(msg, context);
                break;
            case P2ppConstants.CONNECT:
                currentState.receiveConnect(msg, context);
                break;
            case P2ppConstants.CRAWLER:
                currentState.receiveCrawler(msg, context);
                break;
            case P2ppConstants.CRAWLER_ERROR:
                currentState.receiveCrawlerError(msg, context);
                break;
            case P2ppConstants.UPDATE:
                currentState.receiveUpdate(msg, context);
                break;
            case P2ppConstants.SELF_LOOKUP:
                currentState.receiveSelfLookup(msg, context);
                break;
            case P2ppConstants.GET_PREDECESSOR:
                currentState.receiveGetPredecessor(msg, context);
                break;
            case P2ppConstants.CHECK_FINGER:
                currentState.receiveCheckFinger(msg, context);
                break;
            case P2ppConstants.PING:
                currentState.receivePing(msg, context);
                break;
            case P2ppConstants.ATTACH:
                currentState.receiveAttach(msg, context);
                break;
            case P2ppConstants.BUBBLE_STORM:
                currentState.receiveBubbleStorm(msg, context);
                break;
            case P2ppConstants.PROBE:
                currentState.receiveProbe(msg, context);
                break;
            case P2ppConstants.APP_ATTACH:
                currentState.receiveAppAttach(msg, context);
                break;
            case P2ppConstants.MULTIHOP_PING:
                currentState.receiveMultihopPing(msg, context);
                break;
            default:
                currentState.processMessage(msg, context);
            }
        } else if (context.getMessageDirection() == 0) {
            // Direction 0 is the value ChordStateLeaving sets before forwarding a request.
            // Messages with it go to processMessage, which the send states such as
            // ChordStateSendQuery use to do their sending, except Remove Object, which has its own
            // sendRemoveObject method.
            if (reqType == P2ppConstants.REMOVE_OBJECT) {
                currentState.sendRemoveObject(msg, context);
            } else {
                currentState.processMessage(msg, context);
            }
        } else {
            // Any other direction value lands here. Only a Crawler message gets a dedicated
            // handler; everything else goes to processMessage.
            if (reqType == P2ppConstants.CRAWLER) {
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
        // If the factory returns no handler, only a warning is logged and the timeout is dropped.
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
        // In state 1, which ChordStateLeaving.terminate and the failed-send paths set, send errors
        // are ignored. The method returns before the state factory is consulted and without
        // logging its exit.
        if (currentStateID == 1) {
            return;
        }
        ChordState currentState = stateFactory.getState(currentStateID);
        if (currentState == null) {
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
