package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * State in which the local peer registers its user with a Publish request.
 * Upon receiving the Publish response the local peer state is set to Active.
 */
public class ChordStateUserRegistration extends ChordStateActive{

    /**
     * Milliseconds to wait before entering this state again after failing a
     * Publish transaction
     */
    public static final int PUBLISH_RESEND_WAIT_TIME=1000;

    /**
     * Worker thread, sleeps for given time and then enters the state again.
     */
    class PublishResendWorker extends Thread{

        /**
         * The worker holds the context so the retry can run outside the message thread that
         * received the failure.
         */
        private ChordStateContext context;

        public PublishResendWorker(ChordStateContext context){
            this.context=context;
        }

        @Override
        public void run(){
            context.log("Entering method ChordStateUserRegistration.PublishResendWorker"+
                    ".run().",6);
            // The sleep happens outside the lock, so other processing is not blocked for the
            // second the worker waits.
            try{
                // Wait
                sleep(PUBLISH_RESEND_WAIT_TIME);
                // Retry
                synchronized(context.getLock()){
                    doUserRegistration(context);
                }
            } catch(Exception e){
                context.log("ChordStateUserRegistration.PublishResendWorker"+
                        ".run(): WARNING: "+"caught an Exception: "+e.toString(),
                        2);
                e.printStackTrace();
            }
            context.log("Exiting method ChordStateUserRegistration.PublishResendWorker"+
                    ".run().",6);
        }
    }

    @Override
    public void processMessage(P2ppMessage message,ChordStateContext context){

        if(!message.isResponse()&&!message.isResponseAck()){
            // A request received
            context
                    .log(
                            "ChordStateUserRegistration.processMessage( ): WARNING: No "+
                                    "processing implemented for a "+message.commonHeader.requestType()
                                    +" request.",2);
        }
        // In state USER_REGISTRATION
        else{
            // A response received
            int reqType=message.commonHeader.requestType();
            if(reqType==P2ppConstants.TRANSFER){
                handleTransferRespReception(message,context);
            }
            else if(reqType==P2ppConstants.KEEP_ALIVE){
                handleKeepAliveRespReception(message,context);
            }
            else if(reqType==P2ppConstants.LOOKUP_PEER){
                handleLookupPeerRespReception(message,context);
            }
            // For a LookupObject request, inform upper layers
            else if(reqType==P2ppConstants.LOOKUP_OBJECT){
                context
                        .log(
                                "ChordStateUserRegistration.processMessage( ): A "+
                                        "LookupObject response was received. Informing upper layers.",
                                6);

                context.getChordData().getCore().lookupResponseReceived(message);

            }
            // SelfLookup response
            else if(reqType==P2ppConstants.SELF_LOOKUP){

                // Process the received response
                context.getStrongStab().processSelfLookupResponse(message,context);
            }
            // No processing is needed after Update
            else if(reqType==P2ppConstants.UPDATE){
                context.log("ChordStateActive.processMessage( ): An Update response"+
                        " was received. Nothing is done.",
                        6);
            }
            // Response to ExchangeTable request
            else if(reqType==P2ppConstants.EXCHANGE_TABLE){
                handleExchangeTableRespReception(message,context);
                if(context.getLogger().checkLevel()>=6){
                    context.log("ChordStateActive.processMessage( ): Chord routing"+
                            " table:\n"
                            +context.getChordData().getRoutingTable().toString(),
                            6);
                }
            }
            // No processing is needed after Replicate
            else if(reqType==P2ppConstants.REPLICATE){
                context
                        .log(
                                "ChordUserRegistration.processMessage( ): A "+
                                        "Replicate response was received. Nothing is done.",
                                6);
            }
            // Publish response: the user registration is finished
            else if(reqType==P2ppConstants.PUBLISH){

                ChordData data=context.getChordData();

                // The join end time is recorded for every Publish response, whether it succeeded
                // or not.
                context.getMeasurementData().setEndTimeOfJoinProcedure(
                        MyTimer.getTime());

                int respCode=message.responseCode();

                // DHT specific handling
                data.getCore().getDHT().publishResponseReceived(message);

                // Process the possible failure of the Publish request
                if(respCode!=P2ppConstants.OK){
                    String reasonPhrase=P2ppUtils.getRespReasonPhrase(respCode);
                    String msg="ChordStateUserRegistration.processMessage( ): User registratio"
                            +"n failed: a '"+respCode+" "+reasonPhrase+"' response was received.";
                    context.log(msg,2);
                    data.showText("User registration failed: "+respCode+" "+reasonPhrase);

                    // Check for circumstances that justify a retry
                    if((!context.getConfigData().isSimulation())
                            &&((respCode==P2ppConstants.RESPONSE_CODE_REJECTED_STATE)||(respCode==P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE)||(respCode==P2ppConstants.RESPONSE_CODE_REJECTED_JOINING))){

                        context.getMeasurementData().incrementCounter(22);

                        // Keep the state and sleep a while before trying the same
                        // request again
                        String msg2="ChordStateUserRegistration.processMessage( ): Starting a new PublishResendWorker thread.";
                        Logger.logToConsole(msg2,3);

                        // The return keeps the peer in user registration until the delayed retry
                        // completes, so it does not move to active here.
                        new PublishResendWorker(context).start();
                        return;
                    }

                    // Recover from other kind of faulty responses
                    else{
                        context.getLogger().debug(
                                "ChordStateUserRegistration.processMessage( ): sending "+
                                        "another Publish request");

                        // Other error codes are not retried after a delay: a new Publish is sent
                        // and the code below still moves the peer to active.
                        publishResource(context,data.getUserData(),-1);
                    }

                }

                // Enter active state
                String msg=
                        "ChordStateUserRegistration.processMessage( ): A "+
                                "Publish response ("+respCode+") was received, moving to state ACTIVE.";
                context.log(msg,5);
                // State 7 is active. This is reached on success and on non-retried failures.
                data.setState(7);

                // Get the Peer of the sender
                Peer sender=ChordUtils.getSender(message,context);

                // Update user interface
                if(sender.getUnhashedID()!=null){
                    data.showText("User registration done. Record stored at "
                            +sender.getUnhashedID());
                }
                else{
                    data.showText("User registration done");
                }

                // Measurement point
                data.showText("Join completed successfully. Time: "+
                        context.getMeasurementData().getTimeOfJoinProcedure()+
                        "ms.",4,"UserReg");

                // Inform upper layers
                data.informApplication(new DHTEvent(20));
            }
            else if(reqType==P2ppConstants.CONNECT){
                context
                        .log(
                                "ChordStateUserRegistration.processMessage( ): A Connect response"+
                                        " was received.",5);
                receiveConnectResponse(message,context);
            }
            else if(reqType==P2ppConstants.ATTACH){
                context
                        .getLogger()
                        .log(
                                "ChordStateUserRegistration.processMessage( ): An Attach"+
                                        " response was received.",6);
                context.getIceCore().receiveAttachResponse(message,context);
            }
            else if(reqType==P2ppConstants.APP_ATTACH){
                context
                        .getLogger()
                        .log(
                                "ChordStateUserRegistration.processMessage( ): An AppAttach"+
                                        " response was received.",6);
                context.getIceCore().receiveAppAttachResponse(message,context);
            }
            else if(reqType==P2ppConstants.PING){
                context.getPNS().handlePingRespReception(message,context);
            }
            else if(reqType==P2ppConstants.PROBE){
                // do nothing
            }
            else if(reqType==P2ppConstants.CHECK_FINGER){
                context.getPNS().handleCheckFingerRespReception(message,context);
            }
            // Multihop ping
            else if(reqType==P2ppConstants.MULTIHOP_PING){
                context.getChordData().getCore().getDHT()
                        .multihopPingResponseReceived(message);
            }
            else{
                context.log(
                        "ChordStateUserRegistration.processMessage( ): WARNING: No "+
                                "processing implemented for a "+
                                message.commonHeader.requestType()+" response.",
                        2);
            }

        }
    }

    @Override
    public void receiveTimeout(int timeoutType,ChordStateContext context){

        // Publish transaction timed out
        if(timeoutType==6){

            context.log("ChordStateUserRegistration.receiveTimeout( ): Publish "+
                    "transaction timed out.",5);

            ChordData data=context.getChordData();

            data.showText("User registration failed due to Publish timeout.");

            // Recover from the timeout
            actionsOnPublishFailure(context);

        }
        // All other timeouts are handled by base class
        else{
            super.receiveTimeout(timeoutType,context);
        }
    }

    /**
     * Does the actions required when the Publish transaction has failed. In
     * practice, this consists of moving the peer to Active state and starting
     * over the transaction.
     *
     * @param context
     */
    private void actionsOnPublishFailure(ChordStateContext context){
        // On failure the peer is still made active, so a failed Publish never holds up the join;
        // the Publish is then started again from the active state.
        ChordData data=context.getChordData();

        // Enter ACTIVE state
        data.setState(7);

        // Measurement point
        context.getMeasurementData().setEndTimeOfJoinProcedure(MyTimer.getTime());

        // Inform upper layers
        data.informApplication(new DHTEvent(20));

        // Re-start the procedure
        context.getLogger().debug(
                "ChordStateUserRegistration.actionsOnPublishFailure( ): sending "+
                        "another Publish request");

        publishResource(context,data.getUserData(),-1);
    }

    /**
     * Is the given Publish message a redirect Publish message?
     *
     * @param publish
     *            Publish request to be checked.
     * @return True, if given Publish request is redirected one.
     */
    private boolean isRedirPublish(P2ppMessage publish){
        // Get the published resource object
        if(publish.resourceObjects!=null&&!publish.resourceObjects.isEmpty()){

            // Only the first resource object decides whether the Publish is a redirect.
            ResourceObject ro=(ResourceObject)publish.resourceObjects.firstElement();

            // Check if it is a redirect Publish message
            if(ro.getContentType()==4){
                return true;
            }
            return false;
        }

        return false;
    }

    @Override
    public void receiveSendError(P2ppMessage request,Peer destination,
            ChordStateContext context){
        int reqType=request.commonHeader.requestType();

        // Handle a send error of the Publish request
        if(reqType==P2ppConstants.PUBLISH){

            // A redirect Publish that fails to send does not count as a failure of the user's own
            // registration, so it does not trigger recovery.
            if(isRedirPublish(request)){
                // A send error of a redirect Publish is ignored
                return;
            }

            String errMsg=
                    "ChordStateUserRegistration.receiveSendError( ): Publish send error "+
                            "occurred.";
            context.log(errMsg,2);

            ChordData data=context.getChordData();

            data.showText("User registration failed due to Publish send error.");

            // Recover from the failed transaction
            actionsOnPublishFailure(context);

        }
    }
}
