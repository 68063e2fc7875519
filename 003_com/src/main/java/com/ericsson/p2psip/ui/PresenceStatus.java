package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * Status codes 0..5 with helpers that build and parse PIDF/RPID presence documents.
 */
public abstract class PresenceStatus {
  public static final int ONLINE          = 0;
  public static final int OFFLINE         = 1;
  public static final int DO_NOT_DISTURB  = 2;
  public static final int AWAY            = 3;
  public static final int ON_THE_PHONE    = 4;
  public static final int UNKNOWN         = 5;
  
  //A RPID Activity is an element from the RPID namespace which specifies what
  //the person is doing. If the status is 'online' or 'offline', there are no
  //activities because the status already describes implicitly the activity.
  public static final String PERSON = "dm:person";
  public static final String ACTIVITIES = "rpid:activities";
  
  public static String getStatusString(int status) {
    String result;
    switch (status) {
      case ONLINE:
        result = "Online";
        break;
      case OFFLINE:
        result = "Offline";
        break;
      case DO_NOT_DISTURB:
        result = "Busy (DND)";
        break;
      case AWAY:
        result = "Away";
        break;
      case ON_THE_PHONE:
        result = "On the phone";
        break;
      default:
        result = "Unknown";
        break;
    }
    return result;
  }
  
  /**
   * ONLINE and OFFLINE map to an empty string because they are sent as an empty activities
   * element.
   */
  public static String getRPIDActivityString(int status) {
    String result;
    switch (status) {
      case ONLINE:
        result = "";
        break;
      case OFFLINE:
        result = "";
        break;
      case DO_NOT_DISTURB:
        result = "busy";
        break;
      case AWAY:
        result = "away";
        break;
      case ON_THE_PHONE:
        result = "on-the-phone";
        break;
      default:
        result = "unknown";
        break;
    }
    return result;
  }
  
  /**
   * Builds a PIDF document; basic is "open" only when subsState equals "active" ignoring case and
   * the status is not OFFLINE, otherwise "closed".
   */
  public static String getNotifyContent(int status, Buddy localUser, String subsState) {
    String content = "";
    String XMLTag = "?xml";
    content += "<" + XMLTag + " version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
    content += "<presence " + "xmlns=\"urn:ietf:params:xml:ns:pidf\" " +
               "xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" " +
               "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\"" + " entity=\"" + localUser.getUri() + "\">";
    // ONLINE and OFFLINE both produce an empty activities element; the basic status below tells
    // them apart.
    if ((status == ONLINE) || (status == OFFLINE)) {
      content += "<" + PERSON + " id=\"p1\">" + "<" + ACTIVITIES + "/>" + "</" + PERSON + ">";
    } else {
      content += "<" + PERSON + " id=\"p1\">" + "<" + ACTIVITIES + ">" +
                 "<rpid:" + getRPIDActivityString(status) + "/>" +
                 "</" + ACTIVITIES + ">" +
                 "</" + PERSON + ">";
    }
    content += "<tuple id=\"t1\">";
    content += "<status>";
    content += "<basic>";
    if (subsState.equalsIgnoreCase("active") && (status != OFFLINE)) {
      content += "open";
    } else {
      content += "closed";
    }
    content += "</basic>";
    content += "</status>";
    content += "<contact>" + localUser.getUri() + "</contact>";
    content += "<note>" + getStatusString(status) + "</note>";
    content += "</tuple>";
    
    content += "</presence>";
    return content;
  }
  
  /**
   * Returns UNKNOWN when the person or activities element is missing; an empty activities element
   * means ONLINE, or OFFLINE when the basic status is closed.
   */
  public static int getStatusFromNotifyBody(String body) throws XMLParseException {
    int status = UNKNOWN;
    P2pSipLogger logger = P2pSipLogger.getInstance("PresenceStatus");
    SimpleXMLParser parser = new SimpleXMLParser();
    String dmPerson = parser.getElement(body, PERSON);
    if ((dmPerson != null) && (dmPerson.length() != 0)) {
      String activities = parser.getElement(dmPerson, ACTIVITIES);
      if (activities == null) {
        logger.warning("PresenceStatus.getStatusFromNotifyBody( ): no " + 
                       ACTIVITIES + " element was found.");
        return UNKNOWN;
      } else if (activities.length() == 0) {
        String basic = parser.getElement(body, "basic");
        status = ((basic != null) && basic.trim().equalsIgnoreCase("closed")) ? OFFLINE : ONLINE;
      } else {
        status = getStatus(activities);
        logger.debug("PresenceStatus.getStatusFromNotifyBody( ): returning: " + status);
      }
    } else {
      logger.warning("PresenceStatus.getStatusFromNotifyBody: no " + 
           PERSON + " element was found.");
      return UNKNOWN;
    }
    return status;
  }
  
  /**
   * Substring checks run in this order, so the first listed activity wins when several appear.
   */
  public static int getStatus(String activities) {
    int status;
    if (activities.indexOf("rpid:online") >= 0) {
      status = ONLINE;
    } else if (activities.indexOf("rpid:offline") >= 0) {
      status = OFFLINE;
    } else if (activities.indexOf("rpid:busy") >= 0) {
      status = DO_NOT_DISTURB;
    } else if (activities.indexOf("rpid:away") >= 0) {
      status = AWAY;
    } else if (activities.indexOf("rpid:on-the-phone") >= 0) {
      status = ON_THE_PHONE;
    } else {
      status = UNKNOWN;
    }
    return status;
  }
}
