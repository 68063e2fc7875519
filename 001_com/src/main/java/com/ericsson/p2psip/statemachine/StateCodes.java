/*
 * Result codes; ACCEPTED also marks a finished transaction, stopping StateMachine.apply.
 */
package com.ericsson.p2psip.statemachine;

public interface StateCodes {    
    public static final int ACCEPTED                       = 1;      
    public static final int REJECTED                       = 2;
}
