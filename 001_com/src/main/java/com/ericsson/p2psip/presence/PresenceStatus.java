package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;

/**
 * Maps between the integer status codes and PIDF presence documents that carry RPID activities. It
 * holds only static helpers.
 */
public abstract class PresenceStatus
{
    
    /** Possible values for the current status. */
    public final static int ONLINE  = 0;
    public final static int OFFLINE = 1;
    public final static int BUSY    = 2;
    public final static int AWAY    = 3;
    public final static int ON_THE_PHONE   = 4;
    /**
     * This is the fallback for any code outside 0 to 4 in statusText and rpidValue, and the result
     * parseStatus gives for documents it cannot read.
     */
    public final static int UNKNOWN = 5;
    
    /** Constants for document generation. */
    public final static String DM_PERSON_TAG        = "dm:person";
    public final static String RPID_ACTIVITIES_TAG  = "rpid:activities";
    
    /**
     * Generates the text value of a status.
     *
     * @param newStatus The status.
     *
     * @return The text equivalent of a status.
     */
    public static String statusText( int newStatus )
    {
        String statusText;
        
        switch( newStatus )
        {
            case ONLINE:
                statusText = "Online";
                break;
            case OFFLINE:
                statusText = "Offline";
                break;
            case BUSY:
                statusText = "Busy (DND)";
                break;
            case AWAY:
                statusText = "Away";
                break;
            case ON_THE_PHONE:
                statusText = "On the phone";
                break;
            default:
                statusText = "Unknown";
        }
        
        return statusText;
    }
    
    /**
     * Generates the RPID value of a status.
     *
     * @param newStatus The status.
     *
     * @return The RPID value of a status.
     */
    public static String rpidValue( int newStatus )
    {
        String statusText;
        
        switch( newStatus )
        {
            // ONLINE and OFFLINE have no RPID activity token. buildDocument writes them as an
            // empty activities element and does not call this method for them.
            case ONLINE:
                statusText = "";
                break;
            case OFFLINE:
                statusText = "";
                break;
            case BUSY:
                statusText = "busy";
                break;
            case AWAY:
                statusText = "away";
                break;
            case ON_THE_PHONE:
                statusText = "on-the-phone";
                break;
            default:
                statusText = "unknown";
        }
        
        return statusText;
    }
    
    /**
     * Generates the buddy's notification document.
     *
     * @param status The new status of the buddy.
     * @param buddy The buddy represented by the document.
     * @param newState The subscription state; "active" yields an open basic status unless the
     * status is OFFLINE.
     *
     * @return The buddy's notification document.
     */
    public static String buildDocument( int status, Buddy buddy, String newState )
    {
        String snippet = "";
        
        snippet += "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
        snippet += "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" ";
        snippet += "xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" ";
        snippet += "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"";
        // The buddy URI is inserted as it is, both here and in the contact element below.
        snippet += buddy.getUri() + "\">";
        
        snippet += "<" + DM_PERSON_TAG + " id=\"p1\">";
        
        // An empty activities element is what parseStatus reads back as ONLINE, unless the basic
        // status is closed, which it reads back as OFFLINE. The open/closed basic status is the
        // only thing that separates them.
        if( ( status == PresenceStatus.ONLINE ) || ( status == PresenceStatus.OFFLINE ) )
        {
            snippet += "<" + RPID_ACTIVITIES_TAG + "/>";
        }
        else
        {
            snippet += "<" + RPID_ACTIVITIES_TAG + ">";
            // For example, AWAY produces "<rpid:away/>", and any code outside 0 to 4 produces
            // "<rpid:unknown/>".
            snippet += "<rpid:" + rpidValue( status );
            snippet += "/>";
            snippet += "</" + RPID_ACTIVITIES_TAG + ">";
        }
        
        snippet += "</" + DM_PERSON_TAG + ">";
        
        snippet += "<tuple id=\"t1\">";
        snippet += "<status>";
        snippet += "<basic>";
        
        // newState must not be null. Any value other than "active", in any letter case, or an
        // OFFLINE status gives "closed".
        if( newState.equalsIgnoreCase( "active" ) && ( status != PresenceStatus.OFFLINE ) )
        {
            snippet += "open";
        }
        else
        {
            snippet += "closed";
        }
        
        snippet += "</basic>";
        snippet += "</status>";
        
        snippet += "<contact>";
        snippet += buddy.getUri();
        snippet += "</contact>";
        
        snippet += "<note>";
        snippet += statusText( status );
        snippet += "</note>";
        
        snippet += "</tuple>";
        snippet += "</presence>";
        
        return snippet;
    }
    
    /**
     * Parses the body of a notify message.
     * Extracts the status from the body.
     *
     * @param body The body of the notify message.
     *
     * @return The status.
     */
    public static int parseStatus( String body ) throws ParserException {
    	Log log = Log.create( "PresenceStatus" );
        
        // Create the Parser
        
    	SimpleXmlParser parser = new SimpleXmlParser();
        
        // Extract the person
        
    	String person = parser.getElement( body, DM_PERSON_TAG );
        
        // A missing or empty dm:person means the body is not read as an RPID document, so the
        // result is UNKNOWN rather than an exception.
        if( ( person == null ) || ( person.length() == 0 ) ) {
            log.warning( "PresenceStatus.getStatusFromNotifyBody: no " +
            		DM_PERSON_TAG + " element was found." );
            
            // This probably is not an RPID document (the dm:person element is missed)
            
            return UNKNOWN;
        }
        
        // Extract the activities
        
    	String activities = parser.getElement( person, RPID_ACTIVITIES_TAG );
        
        // Only a missing activities element counts as not RPID. An element that is present but
        // empty is handled next as ONLINE.
        if( activities == null ) {
            log.warning( "PresenceStatus.getStatusFromNotifyBody( ): no " +
            		RPID_ACTIVITIES_TAG + " element was found." );
            
            // This probably is not an RPID document (the rpid:activities element is missed)
            
            return UNKNOWN;
        }
        
        if ( activities.length() == 0 ) {
            // An empty activities element is treated as ONLINE, or OFFLINE if the basic status is closed
            String basic = parser.getElement( body, "basic" );
            if( ( basic != null ) && basic.trim().equalsIgnoreCase( "closed" ) ) {
                return OFFLINE;
            }
            return ONLINE;
        }
        
        // Otherwise search the activities for a known rpid value
        
    	int newStatus = parseRpidStatus( activities );
        
        log.debug( "PresenceStatus.getStatusFromNotifyBody( ): returning: " + newStatus );
        
        return newStatus;
    }
    
    /**
     * Parses the status from the received activities.
     *
     * @param body The content of the activities element.
     *
     * @return The status in the body.
     */
    public static int parseRpidStatus( String body )
    {
        // This is a substring search. The first token found in this order wins, so a body with
        // both online and busy yields ONLINE. If no token is found, the result stays UNKNOWN.
        int newStatus = UNKNOWN;
        
        if( body.indexOf( "rpid:online" ) >= 0 )
        {
            newStatus = ONLINE;
        }
        else if( body.indexOf( "rpid:offline" ) >= 0 )
        {
            newStatus = OFFLINE;
        }
        else if( body.indexOf( "rpid:busy" ) >= 0 )
        {
            newStatus = BUSY;
        }
        else if( body.indexOf( "rpid:away" ) >= 0 )
        {
            newStatus = AWAY;
        }
        else if( body.indexOf( "rpid:on-the-phone" ) >= 0 )
        {
            newStatus = ON_THE_PHONE;
        }
        
        return newStatus;
    }
}
