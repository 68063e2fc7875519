package com.ericsson.jiam.sip;

/***********************************************************************
 *                                                                     *
 *                            SipConstants                             *
 *                                                                     *
 *   This interface defines various constants that are used by other   *
 *   classes in the stack.                                             *
 *                                                                     *
 ***********************************************************************/

public interface SipConstants {

    //
    // General constants
    //

    public final static String SIP_PROTOCOL  = "SIP";
    /**
     * Goes with SIP_PROTOCOL to form the "SIP/2.0" token used in start lines and Via headers.
     */
    public final static String SIP_VERSION   = "2.0";
    public final static String SIP_SCHEME = "sip";
    public final static String SIPS_SCHEME = "sips";
    /**
     * Port for the plain sip scheme when a URI gives none; sips falls back to 5061.
     */
    public final static int    DEFAULT_SIP_PORT = 5060;
    public final static int    DEFAULT_SIPS_PORT = 5061;
    /**
     * MIN_SIP_PORT and MAX_SIP_PORT bound a range of 2001 ports, 5060 through 7060 inclusive.
     */
    public final static int    MIN_SIP_PORT = 5060;
    public final static int    MAX_SIP_PORT = 7060;

    // All timers T1, T2, ...
    public final static int DEFAULT_T1 = 500;
    /**
     * T2 caps retransmit intervals that start at T1 and double, so 500, 1000, 2000, 4000, then
     * stay at 4000.
     */
    public final static int DEFAULT_T2 = 4000;
    public final static int DEFAULT_T4 = 5000;
    
    /**
     * A Via branch value starting with this prefix marks a branch built by the RFC 3261 rules, so
     * it can be used as a transaction id.
     */
    public final static String BRANCH_MAGIC_COOKIE = "z9hG4bK";

    //
    // SIP Transport constants
    //

    public final static String TRANSPORT_TCP = "tcp";
    public final static String TRANSPORT_UDP = "udp";
    public final static String TRANSPORT_TLS = "tls";

    //
    // SIP Methods
    //

    public final static String SIP_METHOD_REGISTER  = "REGISTER";
    public final static String SIP_METHOD_INVITE    = "INVITE";
    public final static String SIP_METHOD_MESSAGE   = "MESSAGE";
    public final static String SIP_METHOD_OPTIONS   = "OPTIONS";
    public final static String SIP_METHOD_ACK       = "ACK";
    public final static String SIP_METHOD_BYE       = "BYE";
    public final static String SIP_METHOD_CANCEL    = "CANCEL";
    public final static String SIP_METHOD_PRACK     = "PRACK";
    public final static String SIP_METHOD_PUBLISH   = "PUBLISH";
    public final static String SIP_METHOD_SUBSCRIBE = "SUBSCRIBE";
    public final static String SIP_METHOD_NOTIFY    = "NOTIFY";
    public final static String SIP_METHOD_UPDATE    = "UPDATE";

    //
    // SIP header names
    //

    public final static String SIP_HEADER_CALL_ID        = "Call-ID";
    public final static String SIP_HEADER_CONTACT        = "Contact";
    public final static String SIP_HEADER_CONTENT_LENGTH = "Content-Length";
    public final static String SIP_HEADER_CONTENT_TYPE   = "Content-Type";
    public final static String SIP_HEADER_CSEQ           = "CSeq";
    public final static String SIP_HEADER_DATE           = "Date";
    public final static String SIP_HEADER_FROM           = "From";
    public final static String SIP_HEADER_MAX_FORWARDS   = "Max-Forwards";
    public final static String SIP_HEADER_RECORD_ROUTE   = "Record-Route";
    public final static String SIP_HEADER_ROUTE          = "Route";
    public final static String SIP_HEADER_SERVER         = "Server";
    public final static String SIP_HEADER_TO             = "To";
    public final static String SIP_HEADER_VIA            = "Via";
    public final static String SIP_HEADER_EXPIRES        = "Expires";
    public final static String SIP_HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";
    public final static String SIP_HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    public final static String SIP_HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";
    public final static String SIP_HEADER_AUTHORIZATION = "Authorization";

    //
    // SIP authentication parameter names
    //

    public final static String SIP_AUTH_REALM     = "realm";
    public final static String SIP_AUTH_OPAQUE    = "opaque";
    public final static String SIP_AUTH_ALGORITHM = "algorithm";
    public final static String SIP_AUTH_QOP       = "qop";
    public final static String SIP_AUTH_RESPONSE  = "response";
    public final static String SIP_AUTH_NC        = "nc";
    public final static String SIP_AUTH_CNONCE    = "cnonce";
    public final static String SIP_AUTH_NONCE     = "nonce";
    public final static String SIP_AUTH_DIGEST    = "Digest";
    public final static String SIP_AUTH_USERNAME  = "username";
    public final static String SIP_AUTH_URI  = "uri";

    //
    // Header parameter names
    //

    public final static String SIP_PARAMETER_BRANCH   = "branch";
    public final static String SIP_PARAMETER_TAG      = "tag";
    public final static String SIP_PARAMETER_RECEIVED = "received";
    public final static String SIP_PARAMETER_MADDR    = "maddr";
    public final static String SIP_PARAMETER_TTL      = "ttl";
    public final static String SIP_PARAMETER_TYPE     = "type";

    //
    // URI parameter names
    //

    public final static String SIP_URI_PARAMETER_TRANSPORT = "transport";
    public final static String SIP_URI_PARAMETER_USER      = "user";
    public final static String SIP_URI_PARAMETER_METHOD    = "method";
    public final static String SIP_URI_PARAMETER_TTL       = "ttl";
    public final static String SIP_URI_PARAMETER_MADDR     = "maddr";
    public final static String SIP_URI_PARAMETER_LR        = "lr";
    public final static String SIP_URI_PARAMETER_P2P       = "p2p";

    //
    // List of status codes
    //

    public final static int SIP_STATUS_CODES[] = {
        100,                   // Trying
        180,                   // Ringing
        181,                   // Call Is Being Forwarded
        182,                   // Queued
        183,                   // Session Progress
        200,                   // OK
        300,                   // Multiple Choices
        301,                   // Moved Permanently
        302,                   // Moved Temporarily
        305,                   // Use Proxy
        380,                   // Alternative Service
        400,                   // Bad Request
        401,                   // Unauthorized
        402,                   // Payment Required
        403,                   // Forbidden
        404,                   // Not Found
        405,                   // Method Not Allowed
        406,                   // Not Acceptable
        407,                   // Proxy Authentication Required
        408,                   // Request Timeout
        410,                   // Gone
        413,                   // Request Entity Too Large
        414,                   // Request-URI Too Long
        415,                   // Unsupported Media Type
        416,                   // Unsupported URI Scheme
        420,                   // Bad Extension
        421,                   // Extension Required
        423,                   // Interval Too Brief
        480,                   // Temporarily Unavailable
        481,                   // Call Leg/Transaction Does Not Exist
        482,                   // Loop Detected
        483,                   // Too Many Hops
        484,                   // Address Incomplete
        485,                   // Ambiguous
        486,                   // Busy Here
        487,                   // Request Terminated
        488,                   // Not Acceptable Here
        491,                   // Request Pending
        493,                   // Undecipherable
        500,                   // Server Internal Error
        501,                   // Not Implemented
        502,                   // Bad Gateway
        503,                   // Service Unavailable
        504,                   // Server Time-out
        505,                   // Version Not Supported
        513,                   // Message Too Large
        600,                   // Busy Everywhere
        603,                   // Decline
        604,                   // Does Not Exist Anywhere
        606                    // Not Acceptable
    };

    //
    // Miscellaneous SIP specific symbols
    //

    public final static String SEMICOLON    = ";";
    /**
     * Separators used when building and parsing header values.
     */
    public final static String COLON        = ":";
    public final static String COMMA        = ",";
    public final static String SLASH        = "/";

    //
    // Miscellaneous symbols
    //

    public final static String SP     = " ";
    public final static String EQUAL    = "=";
    public final static String STAR     = "*";
    /**
     * SIP lines end with CR LF; a bare LF is not this line terminator.
     */
    public final static String CRLF   = "\r\n";
    public final static String LT     = "<";
    public final static String GT     = ">";
    public final static String AT     = "@";
    public final static String QUOTE  = "\"";

}
