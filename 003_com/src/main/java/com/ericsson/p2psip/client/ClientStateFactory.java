package com.ericsson.p2psip.client;

import com.ericsson.p2psip.util.ConfigData;

/**
 * A class to produce the possible ClientStates for the StateMachine.
 */

public class ClientStateFactory {
 
  private ClientState states[];
  
  /**
   * The state ID is the index into this table. Slots 0, 1 and every unassigned slot below 30 stay
   * null, so the caller must handle a null state.
   */
  public ClientStateFactory( ConfigData configData ){
    // Initialize the table of possible client states:
  
    // Create a table of the possible states.
    states = new ClientState[ 30 ];
    
    states[ 0 ] = null;
    states[ 1 ] = null;
    states[ 29 ] = new ClientStateInitial();
    states[ 15 ] = new ClientStateAttachSentToSP();
    states[ 4 ] = new ClientStateJoinSent();
    states[ 6 ] = new ClientStatePublishSent();
    states[ 7 ] = new ClientStateActive();
    states[ 8 ] = new ClientStateRemoveObjSent();
    states[ 11 ] = new ClientStateLeaveSent();
    states[ 16 ] = new ClientStateTURNServerDiscovery( configData );
  }
  
  // A method to map the client state id to the corresponding state instance.
  public ClientState getState( int state ){
    // An ID outside 0 to 29 returns null instead of throwing an ArrayIndexOutOfBoundsException.
    if ( ( state < 0 ) || ( state >= 30 ) )
      return null;
    else
      return states[ state ];
  }
  
  
}
