package com.ericsson.p2psip.statemachine;

/**
 * P2ppThStateFactory class contains the generation of the states that are attached to the state
 * machine.
 *
 */
public class StateFactory {

   /** Contains all the different states that this class is responsible for producing. */
   private State[] states;
	


   /**
    * States 0 and 1 have no handler; StateMachine maps 0 to a start state and treats 1 as
    * terminated before looking one up.
    */
   public StateFactory(){
	  
      this.states = new State[8];
      states[0] = null;
      states[1] = null;
      states[2] = new SendRequestState();
      states[3] = new ReceiveRequestState();
      states[4] = new TransReqState();
      states[5] = new InReqWaitForResponseState();
      states[6] = new OutReqWaitForRespState();
      states[7] = new TransRespState();
   }

   

   
   
   /**
    * Get certain state from the factory. The state is given in integer form.
    *
    * @param stateNumber number of the state
    *
    * @return state a ThState that represents a P2P-SIP TH state
    */

   public State getState(int stateNumber) {

      State ret = null;
      
      // Numbers outside 0 to 7 yield null, which StateMachine reports as an error.
      if(stateNumber>=0 && stateNumber<8){
         return states[stateNumber];
      }
      return ret;
   }
   
   
}
