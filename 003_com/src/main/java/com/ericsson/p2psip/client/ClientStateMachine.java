package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;

/**
 * Dispatches messages, timeouts and errors to the current client state.
 */
public class ClientStateMachine
{
  /**
   * Represents the state factory which contains the states.
   */
  ClientStateFactory stateFactory;
  
  /**
   * Represents the class' logger instance.
   */
  P2pSipLogger logger;
  
  /**
   * The constructor.
   * @param cfgData The application's configuration data
   */
  public ClientStateMachine(ConfigData cfgData)
  {
    this.stateFactory = new ClientStateFactory(cfgData);
    this.logger = P2pSipLogger.getInstance("ClientSM");
  }
  
  /**
   * Starts the join process in the INITIAL client state.
   * @param context The context of the event
   */
  public void applyStartJoin(ChordStateContext context)
  {
      ClientStateInitial currentState =
      (ClientStateInitial)stateFactory.getState(ClientStateID.INITIAL);
      currentState.startJoin(context);
  }
  /**
   * Starts the leave process in the ACTIVE client state.
   * @param context The context of the event, made available to the ClientState
   * @return The DHTEvent object returned by the ACTIVE state
   */
  public DHTEvent applyStartLeave(ChordStateContext context)
  {
      ClientStateActive currentState =
        (ClientStateActive)stateFactory.getState(ClientStateID.ACTIVE);
      return currentState.startLeave(context);
  }  

  /**
   * Applies a received message to the state machine. 
   * @param msg The message received
   * @param context The context of the event i.e. the message,
   * made available to the ClientState extenders.
   */
  public void apply(P2ppMessage msg, ChordStateContext context)
  {
        logger.enter("ClientStateMachine.apply( )");
    
        //create the initial state if necessary
        ChordData data = context.getChordData();
        
        // In CREATED only outgoing messages are accepted, and only request type 25 moves the
        // machine to INITIAL before dispatch.
        if (data.getState() == ClientStateID.CREATED)
        {
            if (context.getMessageDirection() != 0)
            {
                logger.warning("ClientStateMachine.apply( ): WARNING: A message was received in state 'CREATED'.");  
                return;
            }
            if (msg.commonHeader.requestType() == P2ppConstants.ATTACH)
            {
                data.setState(ClientStateID.INITIAL);
            }
        }
    
        // Fetched after the possible CREATED to INITIAL change, so that message reaches the
        // INITIAL state.
        ClientState currentState = stateFactory.getState(data.getState());
    
        if (currentState == null)
        {
            logger.warning("ClientStateMachine.apply( ): applying a message to the state machine in a null state: " +
              ClientStateID.stateName(data.getState()));
            return;
        }

      //in case a new request arrives, check first its request type and
      //make necessary call to the current ClientState extender's r-msg method
      //else forward the message to the current ClientState extender's msg
      //method for processing
      int reqType;
      reqType = msg.commonHeader.requestType();
      
        // Incoming requests (direction 1) of selected types go to dedicated handlers; all other
        // incoming messages fall through to processMessage.
        if(context.getMessageDirection() == 1)
        {
            switch(reqType)
            {
            case P2ppConstants.LEAVE:
                currentState.receiveLeave(msg, context);
                break;
            case P2ppConstants.EXCHANGE_TABLE:
                currentState.receiveExchangeTable(msg, context);
                break;
            case P2ppConstants.KEEP_ALIVE:
                currentState.receiveKeepAlive(msg, context);
                break;
            case P2ppConstants.PROBE:
                currentState.receiveProbe(msg, context);
                break;
            case P2ppConstants.TUNNEL:  
                currentState.receiveTunnel(msg, context);
                break;
            case P2ppConstants.APP_ATTACH:
                currentState.receiveAppAttach(msg, context);
                break;
            default:
                currentState.processMessage(msg, context);
                break;
            }
        }
        else if(context.getMessageDirection() == 0)
        {
            // An outgoing request of type 11 starts de-registration via sendRemoveObject instead
            // of the general handler.
            if(reqType == P2ppConstants.REMOVE_OBJECT)
            {
                currentState.sendRemoveObject(msg, context);
            }
            else
            {
                currentState.processMessage(msg, context);
            }
        }
        else
        {
            // Any direction other than 0 or 1 is handed straight to processMessage.
            currentState.processMessage(msg, context);
        }
        
        logger.exit("ClientStateMachine.apply( )");
  }
  
  /**
   * Provides a possibility for ClientState extenders to receive
   * timeout events of a particular type, and to react upon them
   * accordingly.
   */
  void applyTimeout(int timeoutType, ChordStateContext context)
  {
      logger.enter("ClientStateMachine.applyTimeout( )");

      ClientState currentState = stateFactory.getState(context.getChordData().getState());
      
      if(currentState == null)
      {
          logger.warning("ClientStateMachine.applyTimeout( ): Current state is NULL!");
      }
      else
      {
          currentState.receiveTimeout(timeoutType, context);
      }
      
      logger.exit("ClientStateMachine.applyTimeout( )");
  }
  
  /**
   * This method is called by another thread when a send error occurs
   * to a particular sent message. 
   * @param message The message intended to be sent
   * @param destination The destination
   * @param context The context
   */
  public void applySendError( P2ppMessage message, Peer destination, ChordStateContext context)
  {
    logger.enter("ClientStateMachine.applySendError( )");
  
    int currentStateID = context.getChordData().getState();
  
    // Send errors after termination are ignored so a late error cannot restart a finished client.
    if( currentStateID == ClientStateID.TERMINATED )
    {
      // do nothing, the client is already terminated
      return;
    }
    else
    {
      ClientState currentState = stateFactory.getState(currentStateID);
      if( currentState == null )
      {
        // Unlike apply and applyTimeout, a missing state here is thrown rather than logged.
        throw new NullPointerException( "ClientStateMachine.applySendError( ): Could not fetch state " +
          context.getChordData().getState() + " from the state factory!" );
      }
      
      currentState.receiveSendError(message, destination, context);
    }
    
    logger.exit("ClientStateMachine.applySendError( )");  
  }
  
  public void applyIceError( ChordStateContext context )
  {
      logger.enter("ClientStateMachine.applyIceError( )");
  
      // No null check: an unknown state ID throws NullPointerException on the next line.
      ClientState currentState = stateFactory.getState(context.getChordData().getState());
      currentState.receiveIceError(context);
      
      logger.exit("ClientStateMachine.applyIceError( )");
  }

  
}
