package com.ericsson.p2psip.client;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Represents the state where a Publish request has been successfully
 * sent by the client. 
 */

public class ClientStatePublishSent extends ClientState
{
    /**
     * Delay before PublishResendWorker resends a Publish after a 490, 491 or 493 response.
     */
    public static final int PUBLISH_RESEND_WAIT_TIME = 1000; // in milliseconds

    /** 
     * Processes a response to a previously sent Publish request. These can be e.g.
     * 200, 493, ...
     * @param message The response received to the Publish
     * @param context The context, which includes the event
     */
    @Override
    public void processMessage(P2ppMessage message,
                               ChordStateContext context)

    {
        int reqType = message.getCommonHeader().requestType();

        //in response to a Publish, we should get only a Publish
        //response (or responseAck)
        if (((message.isResponse()) || (message.isResponseAck()))
                && (reqType == P2ppConstants.PUBLISH)
           )
        {
          handlePublishResponse(message, context);
        }
    }
      
    private void handlePublishResponse(P2ppMessage message, ChordStateContext context)
    {
        ChordData data = context.getChordData();
        
        // The join procedure end time is stamped on every Publish response, including failures.
        context.getMeasurementData().setEndTimeOfJoinProcedure( MyTimer.getTime() );

        int respCode = message.responseCode();

        if (respCode != P2ppConstants.OK)
        {
            String reasonPhrase = P2ppUtils.getRespReasonPhrase(respCode);

            String text =
                "ClientStatePublishSent.processMessage( ): User registration failed: "
                    + "a '" + respCode + " " + reasonPhrase + "' response was received.";
            context.log(text, 2);
            data.showText("User registration failed: " + respCode + " " + reasonPhrase);

            Peer target = data.getRoutingTable().getSuccessor();

            //resend Publish after a delay for these response codes
            if (!context.getConfigData().isSimulation()
                && ((respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING)
                 || (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE)
                 || (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE)))
            {   
                String text2 = "ClientStatePublishSent.processMessage( ): Starting a new PublishResendWorker thread.";
                Logger.logToConsole( text2, 3 );
                //Start a PublishResendWorker thread, which will wait
                //a second before trying to Publish again

                new PublishResendWorker(context).start();

                return;
            }

            context.getLogger().debug("ClientStatePublishSent.processMessage( ): sending another Publish request");
            
            // After this immediate resend, the state stays PUBLISH_SENT awaiting the next response.
            sendPublish(target, context);
            return;
        }

        context.log("ClientStatePublishSent.processMessage( ): A Publish response ("
            + respCode + ") was received, moving to state ACTIVE.",
            5);

        data.setState(ClientStateID.ACTIVE);
    
        Peer sender = ChordUtils.getSender(message, context);

        if (sender.getUnhashedID() != null)
        {
            data.showText( "User registration done. Record stored at " + sender.getUnhashedID() );
        }
        else
          data.showText("User registration done" );
        
        data.showText( "Join completed successfully. Time: " + context.getMeasurementData().getTimeOfJoinProcedure() + "ms.",
                       4, "PubSent");

        data.informApplication( new DHTEvent( 0 ) );
    }

  /**
   * Runs once: sleeps PUBLISH_RESEND_WAIT_TIME, then sends a Publish to the current successor
   * while holding the context lock.
   */
  class PublishResendWorker extends Thread
  {
    private ChordStateContext context;

    public PublishResendWorker(ChordStateContext context)
    {
      this.context = context;
    }

    @Override
    public void run()
    {
      context.log("Entering method ClientStatePublishSent.PublishResendWorker.run().", 6);

      try
      {
        // wait before resending the Publish request
        sleep(PUBLISH_RESEND_WAIT_TIME);

        // The send happens under the context lock because this thread runs alongside the state
        // machine's own thread.
        synchronized (context.getLock())
        {
          // send another Publish

          Peer target = context.getChordData().getRoutingTable().getSuccessor();
          
          ClientStatePublishSent.sendPublish(target, context);
        }
      }
      catch (Exception e)
      {
        context.log("ClientStatePublishSent.PublishResendWorker.run(): "
          + "WARNING: caught an Exception: " + e.toString(), 2);
        e.printStackTrace();
      }

      context.log("Exiting method ClientStatePublishSent.PublishResendWorker.run().", 6);
    }
  }

  /**
   * Handles possible timeouts that may occur while waiting for Publish responses.
   */
  @Override
  public void receiveTimeout(int timeoutType, ChordStateContext context)
  {
      P2pSipLogger logger = context.getLogger();
      logger.enter("ClientStatePublishSent.receiveTimeout( )");
      
      ChordData data = context.getChordData();
      
      switch (timeoutType)
      {
          case 6 :
              logger.debug("ClientStatePublishSent.receiveTimeout( ): Publish request timed out. Resending the reqeust.");
              // The state is reassigned to PUBLISH_SENT, keeping it unchanged while the Publish is
              // resent.
              data.setState(ClientStateID.PUBLISH_SENT);
              Peer target = data.getRoutingTable().getSuccessor();
              sendPublish(target, context);
              break;
          default:
              logger.warning("ClientStatePublishSent.receiveTimeout( )"
                      + ": Not prepared to handle a timeout of type " + timeoutType);
              break;
      }
  
      logger.exit("ClientStateRemoveObjSent.receiveTimeout( )");
  }

}
