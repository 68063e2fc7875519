/*
 * Defines the integer IDs of the client state machine's states and turns an ID into a display
 * name. The IDs are not contiguous (0, 1, 4, 6, 7, 8, 11, 15, 16, 29), but each is below SIZE.
 */
package com.ericsson.p2psip.client;

/**
 * Lists the client state IDs of the client state machine.
 */
public abstract class ClientStateID
{
  public static final int CREATED = 0;
  public static final int TERMINATED = 1;
  public static final int ATTACH_SENT_TO_SP = 15;
  public static final int INITIAL = 29;
  public static final int JOIN_SENT_TO_SP = 4;
  public static final int PUBLISH_SENT = 6;
  public static final int ACTIVE = 7;
  public static final int REMOVE_OBJECT_SENT = 8;
  public static final int LEAVE_SENT = 11;
  public static final int TURN_SERVER_DISCOVERY_ONGOING = 16;
  
  /**
   * A constant that defines the number of different states for this class
   */
  public static final int SIZE = 30;
  
  /**
   * Looks the ID up in a switch over the constants. Any other value, such as 2, 30 or a negative
   * number, falls to the default and gives "Unknown", so the result is never null or empty.
   */
  public static String stateName(int n)
  {
    String name = new String("");
    switch (n)
    {
      case CREATED:
        name = "Created";
        break;
      case TERMINATED:
        name = "Terminated";
        break;
      case JOIN_SENT_TO_SP:
        name = "Join sent to super peer";
        break;
      case PUBLISH_SENT:
        name = "Publish sent";
        break;
      case ACTIVE:
        name = "Active";
        break;
      case REMOVE_OBJECT_SENT:
        name = "RemoveObject sent";
        break;
      case LEAVE_SENT:
        name = "LeaveSent";
        break;
      case ATTACH_SENT_TO_SP:
        name = "Attach sent to super peer";
        break;
      case TURN_SERVER_DISCOVERY_ONGOING:
        name = "TURN server discovery ongoing";
        break;
      case INITIAL:
        name = "Initial";
        break;
      default:
        name = "Unknown";
        break;
    }
    return name;
  }


}
