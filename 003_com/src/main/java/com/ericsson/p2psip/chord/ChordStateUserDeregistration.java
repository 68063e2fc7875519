/*
 * Handles a peer that is de-registering its user before leaving the overlay. It reuses the active
 * state's response handlers, so routing maintenance, ICE, PNS and DHT responses are still
 * processed meanwhile. Three RemoveObject outcomes lead to startLeaveProcedure: its response with
 * any code, its timeout and its send error. That procedure stops timers, removes TURN server
 * pointers if this peer is one, changes state and runs the simple leave. Join and LookupPeer
 * requests are refused with the reject-leave response code, and a new RemoveObject cannot be sent
 * in this state.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * This state is entered upon local peer accepting user de-registration.
 * Graceful user de-registration by this peer is requested with a RemoveObject
 * request. Received Join and LookupPeer requests are answered with a 490
 * response.
 */
public class ChordStateUserDeregistration extends ChordStateActive{

    @Override
    public void processMessage(P2ppMessage message,ChordStateContext context){

        // A request arriving here is only logged with a warning. Responses are dispatched by the
        // type of request they answer.
        if(!message.isResponse()&&!message.isResponseAck()){
            // A request received
            context
                    .log(
                            "ChordStateUserDeregistration.processMessage( ): WARNING: No "+
                                    "processing implemented for a "+message.commonHeader.requestType()
                                    +" request.",2);
        }
        // In state USER_DEREGISTRATION
        else{
            // A response received
            int reqType=message.commonHeader.requestType();

            // RemoveObject
            if(reqType==P2ppConstants.REMOVE_OBJECT){
                // The response code is only logged. Success and failure both lead to the leave
                // procedure, so a failed de-registration does not stop the peer from leaving.
                int respCode=message.commonHeader.responseCode();
                context.log("ChordStateUserDeregistration( ): A RemoveObject response "
                        +respCode+" '"+P2ppUtils.getRespReasonPhrase(respCode)
                        +"' was received. A Leave request will be sent to the "+
                        "successor.",5);

                ChordData data=context.getChordData();

                data.showText("User de-registration done");

                startLeaveProcedure(context);
            }
            else if(reqType==P2ppConstants.TRANSFER){
                // Transfer, KeepAlive, LookupPeer and ExchangeTable responses go to the same
                // inherited handlers the active state uses.
                handleTransferRespReception(message,context);
            }
            // No processing is needed after Update
            else if(reqType==P2ppConstants.UPDATE){
                context
                        .log(
                                "ChordStateUserDeregistration.processMessage( ): An Update "+
                                        "response was received. Nothing is done.",
                                6);
            }
            // Response to ExchangeTable request
            else if(reqType==P2ppConstants.EXCHANGE_TABLE){
                // The routing table is turned into a string only when the log level is at least 6,
                // so toString is skipped otherwise.
                handleExchangeTableRespReception(message,context);
                if(context.getLogger().checkLevel()>=6){
                    context
                            .getLogger()
                            .dev("ChordStateUserDeregistration.processMessage( ): Chord"+
                                    " routing table:\n"
                                    +context.getChordData().getRoutingTable().toString());
                }
            }
            else if(reqType==P2ppConstants.CONNECT){
                context
                        .log(
                                "ChordStateUserDeregistration.processMessage( ): A Connect response"+
                                        " was received.",6);
                // receiveConnectResponse is inherited, so Connect responses are handled as in the
                // active state.
                receiveConnectResponse(message,context);

            }
            else if(reqType==P2ppConstants.ATTACH){
                context
                        .getLogger()
                        .log(
                                "ChordStateUserDeregistration.processMessage( ): An Attach"+
                                        " response was received.",6);
                context.getIceCore().receiveAttachResponse(message,context);
            }
            else if(reqType==P2ppConstants.APP_ATTACH){
                context
                        .getLogger()
                        .log(
                                "ChordStateUserDeregistration.processMessage( ): An AppAttach"+
                                        " response was received.",6);
                context.getIceCore().receiveAppAttachResponse(message,context);
            }
            else if(reqType==P2ppConstants.LOOKUP_PEER){
                handleLookupPeerRespReception(message,context);
            }
            // SelfLookup response
            else if(reqType==P2ppConstants.SELF_LOOKUP){

                // Process the received response
                context.getStrongStab().processSelfLookupResponse(message,context);
            }
            // For a LookupObject request, inform upper layers
            else if(reqType==P2ppConstants.LOOKUP_OBJECT){

                context
                        .log(
                                "ChordStateUserDeregistration.processMessage( ): A "+
                                        "LookupObject response was received. Informing upper layers.",
                                6);

                context.getChordData().getCore().lookupResponseReceived(message);
            }
            else if(reqType==P2ppConstants.KEEP_ALIVE){
                handleKeepAliveRespReception(message,context);
            }
            // No processing is needed for Replicate
            else if(reqType==P2ppConstants.REPLICATE){
                context
                        .log(
                                "ChordUserDeregistration.processMessage( ): A "+
                                        "Replicate response was received. Nothing is done.",
                                6);
            }
            else if(reqType==P2ppConstants.PING){
                context.getPNS().handlePingRespReception(message,context);
            }
            // Nothing is done for these responses
            else if(reqType==P2ppConstants.PROBE
                    ||reqType==P2ppConstants.TRANSFER_FH
                    ||reqType==P2ppConstants.CHECK_FINGER){

                // Do nothing

            }
            // Publish: the response code is not checked
            else if(reqType==P2ppConstants.PUBLISH){
                context.getChordData().getCore().getDHT()
                        .publishResponseReceived(message);
            }

            // Multihop ping
            else if(reqType==P2ppConstants.MULTIHOP_PING){
                context.getChordData().getCore().getDHT()
                        .multihopPingResponseReceived(message);
            }

            else{
                context.log("ChordStateUserDeregistration.processMessage( ): WARNING: "+
                        "No processing implemented for a "+
                        message.commonHeader.requestType()+" response.",
                        2);
            }

        }

    }

    /**
     * This method starts the leave procedure. If the local peer is a TURN
     * server, its TURN server pointers are removed first.
     *
     * @param context
     *            ChordStateContext
     */
    public static void startLeaveProcedure(ChordStateContext context){
        // Being static, it works only on the context passed in, and the steps run in a fixed
        // order. Timers are stopped first, and TURN server pointers are removed while the state is
        // still unchanged. Only then is the state set to 11 and simpleLeaveProcedure run. Each of
        // the three RemoveObject outcomes in this class ends here.
        ChordData data=context.getChordData();

        data.stopTimers();

        // Remove the TURN server pointers
        if(data.getIsLocalPeerTURNServer()){
            data.getIceCore().removeTURNServerPointers(context);
        }

        // Send leave request
        data.setState(11);
        simpleLeaveProcedure(context);
    }

    @Override
    public void receiveJoin(P2ppMessage join,ChordStateContext context){
        context.log("Entering method ChordStateUserDeregistration.receiveJoin( )",
                5);

        // The Join is not processed. It is answered at once with the reject-leave response code,
        // so this peer creates no join state while de-registering.
        P2ppMessage response=ChordUtils.createResponse(join,P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE,context);

        sendResponse(response,context);

        context.log("Exiting method ChordStateUserDeregistration.receiveJoin( )",
                5);
    }

    @Override
    public void receiveTimeout(int timeoutType,ChordStateContext context){
        context.log("Entering method ChordStateUserDeregistration.receiveTimeout( ): "+
                "a "+ChordUtils.getTimeoutName(timeoutType)+
                " timeout was received.",5);

        // A RemoveObject timeout (type 5) is treated as a failed de-registration, and the peer
        // leaves anyway. Types 1 to 3 still run the stabilize, check-predecessor and fix-fingers
        // handlers. Types 15 and 16 are ignored without a warning.
        switch(timeoutType){

        // RemoveObject timeout
        case 5:
            context
                    .log(
                            "ChordStateUserDeregistration.receiveTimeout( ): User de-registration "+
                                    "failed. Sending a leave request to the successor.",
                            5);

            ChordData data=context.getChordData();
            data.showText("User de-registration failed");

            startLeaveProcedure(context);
            break;

        case 1:
            handleStabilizeTimeout(context);
            break;

        case 2:
            handleCheckPredecessorTimeout(context);
            break;

        case 3:
            handleFixFingersTimeout(context);
            break;

            // Nothing is done for these timeouts
        case 15:
        case 16:
            break;

        default:
            context.log("ChordStateUserDeregistration.receiveTimeout( ): WARNING: "+
                    "An unsupported timeout event was received.",
                    2);
            break;
        }

        context.log("Exiting method ChordStateUserDeregistration.receiveTimeout( ).",
                5);
    }

    /**
     * The override only logs a warning. The message is not sent, so no further RemoveObject leaves
     * this peer in this state.
     */
    @Override
    public void sendRemoveObject(P2ppMessage removeObj,ChordStateContext context){
        context
                .log(
                        "ChordStateUserDeregistration.sendRemoveObject( ): WARNING: "+
                                "sendRemoveObject( ) not supported in this state.",
                        2);
    }

    @Override
    public void receiveLookupPeer(P2ppMessage lookupPeer,ChordStateContext context){
        context.log("Entering method ChordStateUserDeregistration.receiveLookupPeer( ).",
                5);

        // Refused the same way as Join: no lookup is done, and the reject-leave code is returned.
        P2ppMessage response=ChordUtils.createResponse(lookupPeer,P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE,context);

        sendResponse(response,context);

        context.log("Exiting method ChordStateUserDeregistration.receiveLookupPeer( ).",
                5);
    }

    @Override
    public void receiveSendError(P2ppMessage request,Peer destination,
            ChordStateContext context){
        int reqType=request.commonHeader.requestType();

        // A failed RemoveObject send is handled like a RemoveObject timeout, and the peer leaves
        // without de-registering. Send errors of other request types are only logged at level 6
        // and otherwise ignored.
        switch(reqType){

        // RemoveObject
        case P2ppConstants.REMOVE_OBJECT:
            // The RemoveObject request could not be sent, leave anyway
            context
                    .log(
                            "ChordStateUserDeregistration.receiveSendError( ):"
                                    +"Sending of a RemoveObject request failed.",
                            2);
            startLeaveProcedure(context);

            break;

        default:
            context.log("ChordStateUserDeregistration.receiveSendError( ): Implementation"+
                    " of "+P2ppUtils.getMessageName(reqType)+
                    " request send error is missing.",
                    6);
            break;
        }
    }
}
