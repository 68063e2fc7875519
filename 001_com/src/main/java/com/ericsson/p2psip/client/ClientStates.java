/*
 * Defines the integer state numbers used both as StateTable indexes and as the chord state, plus
 * readable names for logs.
 */
package com.ericsson.p2psip.client;

/**
 * This class contains all the states of the P2PP client.
 */
public abstract class ClientStates
{	
    public static final int STATE_CREATED = 0;
    public static final int STATE_TERMINATED = 1;
    /**
     * The values are not contiguous, for example 8, 11, 15, 16 and 29, so some slots in a table of
     * STATE_COUNT entries stay unused.
     */
    public static final int STATE_ATTACH_SENT = 15;
    public static final int STATE_INITIAL = 29;
    public static final int STATE_JOIN_SENT = 4;
    public static final int STATE_PUBLISH_SENT = 6;
    public static final int STATE_ACTIVE = 7;
    public static final int STATE_REMOVE_OBJECT_SENT = 8;
    public static final int STATE_LEAVE_SENT = 11;
    public static final int STATE_TURN_DISCOVERY = 16;
    /**
     * This is an array size, not a state; it must stay above the largest value, 29.
     */
    public static final int STATE_COUNT = 30;
    
    /**
     * This method returns the given state in a readable format.
     */
    public static String stateName(int state)
    {
        String str = new String("");

        // Every named state except STATE_COUNT has a label; any other value, such as 2 or 30,
        // gives "Unknown".
        switch (state)
        {
            case STATE_JOIN_SENT:
                str = "Join sent to super peer";
                break;
            case STATE_LEAVE_SENT:
                str = "LeaveSent";
                break;
            case STATE_REMOVE_OBJECT_SENT:
                str = "RemoveObject sent";
                break;
            case STATE_PUBLISH_SENT:
            	str = "Publish sent";
            	break;
            case STATE_ACTIVE:
            	str = "Active";
                break;
            case STATE_ATTACH_SENT:
            	str = "Attach sent to super peer";
            	break;
            case STATE_TERMINATED:
            	str = "Terminated";
            	break;
            case STATE_CREATED:
            	str = "Created";
            	break;
            case STATE_INITIAL:
            	str = "Initial";
            	break;
            case STATE_TURN_DISCOVERY:
                str = "TURN server discovery ongoing";
                break;
            default:
                str = "Unknown";
                break;
        }

        return str;
    }
}
