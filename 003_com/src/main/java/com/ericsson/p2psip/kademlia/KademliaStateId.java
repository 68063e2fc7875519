/*
 * Integer IDs for the Kademlia states, stored as the state in KademliaData, used as indices into
 * the state array of KademliaStateFactory, and turned into names for log output.
 */
package com.ericsson.p2psip.kademlia;

public class KademliaStateId {

    /**
     * The class only holds constants and static helpers, so it cannot be instantiated.
     */
    private KademliaStateId() {
    }

    /**
     * The IDs run from 0 to 7 without gaps because the factory sizes its array with SIZE and
     * indexes it by these values; a new state needs the next free ID and a larger SIZE.
     */
    public static final int CREATED = 0;
    public static final int TERMINATED = 1;
    public static final int SEND_QUERY = 2;
    public static final int QUERY_SENT = 3;
    public static final int JOIN_ONGOING = 4;
    public static final int WAIT_FOR_LOOKUP_RESPONSES = 5;
    public static final int PUBLISH_ONGOING = 6;
    public static final int ACTIVE = 7;

    // The number of states in the Kademlia P2P Algorithm.
    public static final int SIZE = 8;

    /**
     * Converts a state ID to a state name.
     */
    public static String stateName(int stateId) {
        String res = new String("");

        switch (stateId) {
            case CREATED : {
                res = "Created";
                break;
            }
            case TERMINATED : {
                res = "Terminated";
                break;
            }
            case SEND_QUERY : {
                res = "SendQuery";
                break;
            }
            case QUERY_SENT : {
                res = "QuerySent";
                break;
            }
            case JOIN_ONGOING : {
                res = "JoinOngoing";
                break;
            }
            case WAIT_FOR_LOOKUP_RESPONSES : {
                res = "WaitForLookupResponses";
                break;
            }
            case PUBLISH_ONGOING : {
                res = "PublishOngoing";
                break;
            }
            case ACTIVE : {
                res = "Active";
                break;
            }
            // Any ID outside 0..7, such as -1 or 8, gives "Unknown" rather than an exception, so
            // log messages can be built from any int.
            default : {
                res = "Unknown";
                break;
            }
        }

        return res;
    }
}
