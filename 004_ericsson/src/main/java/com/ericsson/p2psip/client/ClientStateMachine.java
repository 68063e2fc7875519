package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;

/**
 * This class implements the P2P-SIP client "state machine".
 * 
 * The ClientStateMachine creates the ClientStateRegistry, which holds the
 * client states. Messages, timeouts, send errors and ICE errors are passed to
 * the current state, which is read from the ChordData of the state context.
 * 
 */
public class ClientStateMachine
{

   /**
    * The ClientStateRegistry, which handles the different states that are
    * available in the client. A certain state can be reached by querying the
    * factory with a state ID.
    */
   ClientStateRegistry factory;

   Logger logger;

   /**
    * Creates a new instance of ClientStateMachine, the java "state machine"
    * class in the P2P-SIP client.
    */
   public ClientStateMachine(ConfigData configData)
   {
      factory = new ClientStateRegistry(configData);
      logger = Logger.getLogger("ClientSM");
   }

   /**
    * Starts the join procedure of the state with ID 29.
    * 
    * @param context
    */
   public void startRemoval(StateContext context)
   {
      // The registry must hold a ClientStateSendAttachToSP under ID 29, or the cast throws
      // ClassCastException.
      ClientStateSendAttachToSP sendAttachAtSp;
      sendAttachAtSp = (ClientStateSendAttachToSP) factory
            .getState(29);
      sendAttachAtSp.startJoin(context);
   }

   /**
    * Starts the leave procedure of the state with ID 7 and returns the
    * resulting DHTEvent.
    * 
    * @param context
    */

   public DHTEvent getDhtEvent(StateContext context)
   {
      // The registry must hold a ClientStateActive under ID 7, or the cast throws
      // ClassCastException.
      ClientStateActive clientStateActive = (ClientStateActive) factory
            .getState(7);
      return clientStateActive.startLeave(context);
   }

   /**
    * Apply a message to the state machine. In state 0 only messages with
    * sequence 0 are accepted; a request of type 25 then moves the state
    * machine to state 29 before the message is handled.
    * 
    * @param message
    * @param context
    */
   public void applyMessage(P2ppMessage message, StateContext context)
   {
      logger.enter("ClientStateMachine.apply( )");

      ChordData chordData = (ChordData) context.getChord();
      // State 0 only accepts a message whose context sequence is 0; anything else is logged and
      // dropped before any state lookup.
      if (chordData.getState() == 0)
      {
          if(context.getSequence() != 0)
          {
              logger.warning("ClientStateMachine.apply( ): WARNING: A message was received in state 'CREATED'.");
              return;
          }
            
          
          // A type 25 request in state 0 switches to state 29 first, so the lookup below hands
          // this message to state 29 instead of state 0.
          if(message.commonHeader.requestType() == 25)
              chordData.setState(29);
          

      }
      
      // The state is read again after the possible switch above; a state ID the registry does not
      // know gives null and the message is dropped.
      ClientState state = factory.getState(chordData.getState());
      
      if (state == null)
      {
         logger
               .warning("ClientStateMachine.apply( ): applying a message to the state machine in a null state: "
                     + ClientStateNames.getStateName(chordData.getState()));
         return;
         
      }
      
      short requestType = message.commonHeader.requestType();
      
     
      /*
       * Sequence 1 is dispatched by request type, sequence 0 only treats
       * request type 11 separately; everything else goes to processMessage.
       */
     
      if (context.getSequence() == 1)
      {
         switch (requestType)
         {
            case 4:
               state.receiveLeave(message, context);
               break;

            case 5:
               state.receiveTunnel(message, context);
               break;

            case 7:
               state.receiveProbe(message, context);
               break;

            case 14:
               state.receiveAppAttach(message, context);
               break;

            case 28:
               state.receiveKeepAlive(message, context);
               break;

            case 29:
               state.receiveExchangeTable(message, context);
               break;

            default:
               state.processMessage(message, context);
         }
      }
      else if (context.getSequence() == 0)
      {
         
         // With sequence 0, type 11 goes to sendRemoveObject rather than processMessage.
         if (requestType == 11)
            state.sendRemoveObject(message, context);
         else
            state.processMessage(message, context);
         
      }

      else
      {
         state.processMessage(message, context);
      }
      logger.exit("ClientStateMachine.apply( )");
   }

   /**
    * Handle a timeout event by passing it to the current state.
    * 
    * @param reason
    *           The reason for the timeout. This information indicates what
    *           actions should be taken.
    */
   void applyTimeout(int reason, StateContext context)
   {
      logger.enter("ClientStateMachine.applyTimeout( )");
      ClientState state = factory.getState(context.getChord().getState());
      // A missing state is only logged here, unlike applySendError, which throws.
      if (state == null)
      {
         logger
               .warning("ClientStateMachine.applyTimeout( ): Current state is NULL!");
      }
      else
         state.receiveTimeout(reason, context);
      logger.exit("ClientStateMachine.applyTimeout( )");
   }

   /**
    * Register that an error occurred when sending a message. Nothing is done
    * in state 1.
    * 
    * @param request
    *           The message that caused the send error.
    */
   public void applySendError(P2ppMessage request, Peer destination,
         StateContext context)
   {
      logger.enter("ClientStateMachine.applySendError( )");
      int state = context.getChord().getState();
      // Send errors in state 1 are ignored before any state lookup, so no exception is raised even
      // if state 1 has no registry entry.
      if (state == 1)
      {
         return;
      }
      ClientState currentState = factory.getState(state);
      if (currentState == null)
      {
         // A state missing from the registry is treated as a hard error and thrown to the caller.
         throw new NullPointerException(
               "ClientStateMachine.applySendError( ): Could not fetch state "
                     + context.getChord().getState()
                     + " from the state factory!");
      }
      else
         currentState.receiveSendError(request, destination, context);
      logger.exit("ClientStateMachine.applySendError( )");
   }

   /**
    * Register that a critical ICE error occured and pass it to the current
    * state.
    * 
    * @param context
    *           The context for this state machine.
    */
   public void applyIceError(StateContext context)
   {
      logger.enter("ClientStateMachine.applyIceError( )");

      // There is no null check: a state ID missing from the registry makes this line throw
      // NullPointerException.
      factory.getState(context.getChord().getState()).receiveIceError(context);

      logger.exit("ClientStateMachine.applyIceError( )");
   }
}
