package com.ericsson.p2psip.chord;

/**
 * This class defines all of the states within the P-Chord finite state
 * machine.
 */
public abstract class ChordStateId
{
	// All the defined states
	public static final int CREATED                       = 0;
	/**
	 * The values must stay dense from 0 to SIZE-1 because the factory uses them directly as array
	 * indices.
	 */
	public static final int TERMINATED                    = 1;
	public static final int SEND_QUERY                    = 2;
	public static final int QUERY_SENT                    = 3;
	public static final int JOIN_SENT                     = 4;
	public static final int WAIT_FOR_JOIN_RESP            = 5;
	public static final int USER_REGISTRATION_ONGOING     = 6;
	public static final int ACTIVE                        = 7;
	public static final int USER_DEREGISTRATION_ONGOING   = 8;
	public static final int LEAVE_SENT_TO_PREDECESSOR     = 9;
	public static final int LEAVE_SENT_TO_SUCCESSOR       = 10;
	public static final int LEAVING                       = 11;
	public static final int WAIT_FOR_EXCHANGE_TABLE       = 12;
	public static final int SEND_BOOTSTRAP                = 13;
	public static final int BOOTSTRAP_SENT                = 14;
	public static final int ATTACH_SENT_TO_AP             = 15;
	/**
	 * Adding a state needs a new constant, SIZE raised by one, a factory entry and a case in
	 * stateName; otherwise getState drops it or the array index overflows.
	 */
	public static final int TURN_SERVER_DISCOVERY_ONGOING = 16;

	// The number of states defined in this finite state machine. Used for the array size.
	public static final int SIZE = 17;

	/**
	 * A method for returning the state's name as a string for logging purposes.
	 *
	 * @param id the identifier of the state whose name is being requested
	 * @return  a string describing the state
	 */
	public static String stateName(int id)
	{
		// The empty string is always replaced below, since the default case catches every id
		// without a name.
		String name = new String("");

		switch (id)
        {
            case CREATED:
                name = "Created";
                break;
            case TERMINATED:
                name = "Terminated";
                break;
            case SEND_QUERY:
                name = "SendQuery";
                break;
            case QUERY_SENT:
                name = "QuerySent";
                break;
            case JOIN_SENT:
                name = "JoinSent";
                break;
            case WAIT_FOR_JOIN_RESP:
                name = "WaitForJoinResponse";
                break;
            case USER_REGISTRATION_ONGOING:
                name = "UserRegistrationOngoing";
                break;
            case ACTIVE:
                name = "Active";
                break;
            case USER_DEREGISTRATION_ONGOING:
                name = "UserDeRegistrationOngoing";
                break;
            case LEAVE_SENT_TO_PREDECESSOR:
                name = "LeaveSentToPredecessor";
                break;
            case LEAVE_SENT_TO_SUCCESSOR:
                name = "LeaveSentToSuccessor";
                break;
            case LEAVING:
                name = "Leaving";
                break;
            case WAIT_FOR_EXCHANGE_TABLE:
                name = "WaitForExchangeTable";
                break;
            case SEND_BOOTSTRAP:
                name = "SendBootstrap";
                break;
            case BOOTSTRAP_SENT:
                name = "BootstrapSent";
                break;
            case ATTACH_SENT_TO_AP:
                name = "AttachSentToAdmittingPeer";
                break;
            case TURN_SERVER_DISCOVERY_ONGOING:
                name = "TURNServerDiscoveryOngoing";
                break;
            // Ids with no constant, including negative ones and SIZE itself, give "Unknown" rather
            // than an exception, so a bad id can still be logged.
            default:
                name = "Unknown";
                break;
		};

		return name;
	}
}
