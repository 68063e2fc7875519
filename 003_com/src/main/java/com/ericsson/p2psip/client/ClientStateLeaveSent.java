package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Represents the state where a Leave request has been successfully sent by the client. 
 */
public class ClientStateLeaveSent extends ClientState
{ 
    /**
     * Processes a response to a previously sent Leave request.
     * @param msg The response received to the Leave
     * @param context The context, which includes the event
     */
    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientStateLeaveSent.processMessage( )");
        
        ChordData data = context.getChordData();
        int respCode = msg.responseCode();
        int reqType = msg.getCommonHeader().getRequestType();
        String reqName = P2ppUtils.getMessageName(reqType);
        
        // Requests arriving in this state are ignored; only responses are acted upon.
        if (msg.isRequest())
        {
            logger.warning("ClientStateLeaveSent.processMessage( ): Not expecting a " + reqName 
                                + " request in this state.");
            return;
        }
        
        switch (reqType) 
        {
            // Any Leave response, whatever its code, terminates the client; the code is passed to
            // the application with DHTEvent 1.
            case P2ppConstants.LEAVE :
                //a Leave response terminates the client and is reported
                //to the application as a failed leave
                logger .error("ClientStateLeaveSent.handleRemObjResponse( ): A " + respCode + " response was received to a Leave request.");
                data.setState(ClientStateID.TERMINATED);
                data.informApplication(new DHTEvent(1, respCode));
                break;
            default :
                logger.warning("ClientStateLeaveSent.processMessage( ): Not expecting a " + reqName 
                                + " response in this state.");
        }
        
        logger.exit("ClientStateLeaveSent.processMessage( )");
    }

}
