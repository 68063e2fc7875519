package com.ericsson.jiam.sip;

/**
 * Interface <code>SipConstants</code> specifies constants used by JIAM SIP package.
 *
 */
public interface SipConstants {

    /** Name of the SIP protocol. */
    String PROTOCOL_NAME = "SIP";

    /** The version of the SIP protocol used by the stack. */
    String SIP_VERSION = "2.0";

    /** The SIP URI scheme. */
    String SCHEME_SIP = "sip";

    /** The SIPS URI scheme. */
    String SCHEME_SIPS = "sips";

    /** The default port to send messages to. */
    int DEFAULT_PORT = 5060;

    /** The default TLS port to which messages should be sent. */
    int DEFAULT_TLS_PORT = 5061;

    /** The default port to send UDP messages to. */
    int DEFAULT_PORT_UDP = 5060;

    /** An alternative port. */
    int DEFAULT_PORT_ALT = 7060;

    // Default RFC 3261 Timer values
    /**
     * T1 is an estimate of the round-trip time (RTT) between the client and
     * server, initially set to 500 ms for UDP.
     */
    int TIMER_T1 = 500; // in milliseconds

    /**
     * Maximum request retransmit interval to be used for the UDP retransmission
     * timer.
     */
    int TIMER_T2 = 4000; // in milliseconds

    /**
     * The maximum time that a message will remain in network.
     */
    int TIMER_T4 = 5000; // in milliseconds

    /**
     * This magic branch ID identifies branch IDs that are compliant with RFC 3261.
     */
    String BRANCH_MAGIC = "z9hG4bK";

    /** TCP protocol working in reliable connection mode. */
    String TRANSPORT_TCP = "tcp";

    /** UDP protocol working in not-reliable connectionless mode. */
    String TRANSPORT_UDP = "udp";

    /** TLS protocol working over TCP. */
    String TRANSPORT_TLS = "tls";

    /**
     * Method names are compared with equals(), which is case-sensitive, throughout SipCore and the
     * transactions.
     */
    String METHOD_REGISTER = "REGISTER";

    String METHOD_INVITE = "INVITE";

    String METHOD_MESSAGE = "MESSAGE";

    String METHOD_OPTIONS = "OPTIONS";

    String METHOD_ACK = "ACK";

    String METHOD_BYE = "BYE";

    String METHOD_CANCEL = "CANCEL";

    String METHOD_PRACK = "PRACK";

    String METHOD_PUBLISH = "PUBLISH";

    String METHOD_SUBSCRIBE = "SUBSCRIBE";

    String METHOD_NOTIFY = "NOTIFY";

    String METHOD_UPDATE = "UPDATE";

    /**
     * Header names.
     */
    String HEADER_CALL_ID = "Call-ID";

    String HEADER_CONTACT = "Contact";

    String HEADER_CONTENT_LENGTH = "Content-Length";

    String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * ClientTransaction2 casts the value of this header to CSeqHeader when it builds an ACK.
     */
    String HEADER_CSEQ = "CSeq";

    String HEADER_DATE = "Date";

    String HEADER_FROM = "From";

    String HEADER_MAX_FORWARDS = "Max-Forwards";

    String HEADER_RECORD_ROUTE = "Record-Route";

    String HEADER_ROUTE = "Route";

    String HEADER_SERVER = "Server";

    String HEADER_TO = "To";

    String HEADER_VIA = "Via";

    String HEADER_EXPIRES = "Expires";

    String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";

    String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

    String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Parameter names for digest authentication.
     */
    String PARAM_REALM = "realm";

    String PARAM_OPAQUE = "opaque";

    String PARAM_ALGORITHM = "algorithm";

    String PARAM_QOP = "qop";

    String PARAM_RESPONSE = "response";

    String PARAM_NC = "nc";

    String PARAM_CNONCE = "cnonce";

    String PARAM_NONCE = "nonce";

    String DIGEST_SCHEME = "Digest";

    String PARAM_USERNAME = "username";

    String PARAM_URI = "uri";

    /**
     * Parameter names for header fields.
     */
    String PARAM_BRANCH = "branch";

    /**
     * SipCore checks the To tag with the literal "tag", which has the same value.
     */
    String PARAM_TAG = "tag";

    String PARAM_RECEIVED = "received";

    String PARAM_MADDR = "maddr";

    String PARAM_TTL = "ttl";

    String PARAM_TYPE = "type";

    String PARAM_TRANSPORT = "transport";

    /**
     * Parameter names for request URIs.
     */
    String PARAM_USER = "user";

    String PARAM_METHOD = "method";

    /**
     * This has the same value as PARAM_TTL.
     */
    String PARAM_TTL_ALT = "ttl";

    /**
     * This has the same value as PARAM_MADDR.
     */
    String PARAM_MADDR_ALT = "maddr";

    String PARAM_LR = "lr";

    /**
     * JIAM-specific Request-URI parameter; such requests get their target from
     * the P2P engine.
     */
    String PARAM_P2P = "p2p";

    /**
     * Response codes. They are numbered from 100 to 199 (provisional /
     * informational messages); from 200 to 299 (success messages); from 300 to 399
     * (redirection messages); from 400 to 499 (client error messages); from 500 to
     * 599 (server error messages); from 600 to 699 (global error messages).
     */
    int[] RESPONSE_CODES = { 100, 180, 181, 182, 183, 200, 300, 301, 302, 305,
            380, 400, 401, 402, 403, 404, 405, 406, 407, 408, 410, 413, 414, 415,
            416, 420, 421, 423, 480, 481, 482, 483, 484, 485, 486, 487, 488, 491,
            493, 500, 501, 502, 503,
            504, 505, 513,
            600, 603, 604, 606 };

    /**
     * Structural tokens/signs.
     */
    String SEMICOLON = ";";

    String COLON = ":";

    String COMMA = ",";

    String SLASH = "/";

    String SPACE = " ";

    String EQUALS = "=";

    String STAR = "*";

    /**
     * Syntactic tokens/signs.
     */
    String CRLF = "\r\n";

    String LEFT_ANGLE = "<";

    String RIGHT_ANGLE = ">";

    String AT_SIGN = "@";

    String QUOTE = "\"";
}
