/*
 * Defines the integer kinds a SIP lexer gives its tokens, numbered without gaps from 0 (EOF) to
 * 129 (UNKNOWN_SYMBOL), and TOKEN_IMAGES, an array of 130 display strings indexed by kind, so
 * TOKEN_IMAGES[SP] is the quoted space and TOKEN_IMAGES[VIA] is the quoted "Via". Adding, removing
 * or renumbering a kind means changing the array at the same index, or every later image shifts by
 * one position. Quoted images are fixed literal text, while angle-bracketed ones name a class of
 * text. The ALT_ constants are second names that share existing values.
 */
package com.ericsson.jiam.sip.lexer;

/**
 * Constants for Sip Lexer and Token Image.
 */
public interface TokenManager {
    /**
     * Kind 0 marks end of input; its image is <EOF>.
     */
    public static final int EOF = 0;
    /**
     * Kind 1 has image <_QUOTED_STRING> and is a different kind from QUOTED_STRING (96), whose
     * image has no leading underscore.
     */
    public static final int RAW_QUOTED_STRING = 1;
    public static final int CRLF = 2;
    /**
     * SP and TAB are single whitespace characters, shown as a quoted space and a quoted escaped
     * tab; LWS (5) is a named class.
     */
    public static final int SP = 3;
    public static final int TAB = 4;
    public static final int LWS = 5;
    /**
     * NUMBER is a class image, while DOT and AT are the literal characters "." and "@".
     */
    public static final int NUMBER = 6;
    public static final int DOT = 7;
    public static final int AT = 8;
    /**
     * Kinds 9 and 10 are the lowercase literals lr and ip; kinds 11 and 12 are the uppercase
     * literals ACK and BYE.
     */
    public static final int LR_PARAM = 9;
    public static final int IP_PARAM = 10;
    public static final int ACK = 11;
    public static final int BYE = 12;
    /**
     * Each case variant gets its own kind, so a check against TCP_LOWER alone does not match
     * "TCP"; in every lower and upper pair the lower form comes first, except the SIP pair.
     */
    public static final int TCP_LOWER = 13;
    public static final int TCP_UPPER = 14;
    public static final int TAG_PARAM = 15;
    public static final int TTL_PARAM = 16;
    public static final int UDP_LOWER = 17;
    public static final int UDP_UPPER = 18;
    /**
     * Reversed order: SIP_UPPER is 19 with image "SIP", and SIP_LOWER is 20 with image "sip".
     */
    public static final int SIP_UPPER = 19;
    public static final int SIP_LOWER = 20;
    public static final int TLS_LOWER = 21;
    public static final int TLS_UPPER = 22;
    /**
     * Kinds 23 to 29 are three-letter day names and 30 to 41 three-letter month names, each with a
     * capital first letter, followed by GMT at 42.
     */
    public static final int MON = 23;
    public static final int TUE = 24;
    public static final int WED = 25;
    public static final int THU = 26;
    public static final int FRI = 27;
    public static final int SAT = 28;
    public static final int SUN = 29;
    public static final int JAN = 30;
    public static final int FEB = 31;
    public static final int MAR = 32;
    public static final int APR = 33;
    public static final int MAY = 34;
    public static final int JUN = 35;
    public static final int JUL = 36;
    public static final int AUG = 37;
    public static final int SEP = 38;
    public static final int OCT = 39;
    public static final int NOV = 40;
    public static final int DEC = 41;
    public static final int GMT = 42;
    /**
     * The image of SIPS is lowercase "sips", unlike SIP_UPPER's "SIP".
     */
    public static final int SIPS = 43;
    public static final int SCTP_LOWER = 44;
    public static final int SCTP_UPPER = 45;
    /**
     * Kinds 46 to 53 are lowercase literals; for example, USER is "user" and BRANCH is "branch".
     */
    public static final int USER = 46;
    public static final int TEXT = 47;
    public static final int IMAGE = 48;
    public static final int AUDIO = 49;
    public static final int VIDEO = 50;
    public static final int PHONE = 51;
    public static final int MADDR = 52;
    public static final int BRANCH = 53;
    /**
     * CANCEL, INVITE and OPTIONS are uppercase literals, but METHOD (56) and MESSAGE (57), which
     * sit between them, are lowercase "method" and "message".
     */
    public static final int CANCEL = 54;
    public static final int INVITE = 55;
    public static final int METHOD = 56;
    public static final int MESSAGE = 57;
    public static final int OPTIONS = 58;
    public static final int LBRACKET = 59;
    /**
     * Kinds 60 to 67 are single lowercase letters: F_HDR is "f", I_HDR is "i", and so on through
     * C_HDR "c".
     */
    public static final int F_HDR = 60;
    public static final int I_HDR = 61;
    public static final int M_HDR = 62;
    public static final int Q_HDR = 63;
    public static final int T_HDR = 64;
    public static final int V_HDR = 65;
    public static final int L_HDR = 66;
    public static final int C_HDR = 67;
    /**
     * Kinds 68 to 79 carry the exact mixed case and hyphens shown in their images, such as
     * "Call-ID" and "Max-Forwards".
     */
    public static final int TO = 68;
    public static final int VIA = 69;
    public static final int FROM = 70;
    public static final int CSEQ = 71;
    public static final int CALL_ID = 72;
    public static final int ROUTE = 73;
    public static final int SERVER = 74;
    public static final int CONTACT = 75;
    public static final int RECORD_ROUTE = 76;
    public static final int CONTENT_TYPE = 77;
    public static final int CONTENT_LENGTH = 78;
    public static final int MAX_FORWARDS = 79;
    public static final int EXPIRES = 80;
    /**
     * EXPIRES and RECEIVED are lowercase, REGISTER is uppercase, and TRANSPORT, MULTIPART and
     * APPLICATION are lowercase.
     */
    public static final int RECEIVED = 81;
    public static final int REGISTER = 82;
    public static final int TRANSPORT = 83;
    public static final int MULTIPART = 84;
    public static final int APPLICATION = 85;
    /**
     * From kind 86 on, images are angle-bracketed class names, apart from the two literal
     * characters at 97 and 98.
     */
    public static final int SWS = 86;
    public static final int HCOLON = 87;
    public static final int COLON = 88;
    public static final int SEMI = 89;
    public static final int EQUAL = 90;
    public static final int SLASH = 91;
    /**
     * COMMA (92) and COLON (88) are class kinds distinct from COMMA_CHAR (97) and COLON_CHAR (98),
     * whose images are the bare literals "," and ":".
     */
    public static final int COMMA = 92;
    public static final int STAR = 93;
    public static final int LAQUOT = 94;
    public static final int RAQUOT = 95;
    public static final int QUOTED_STRING = 96;
    public static final int COMMA_CHAR = 97;
    public static final int COLON_CHAR = 98;
    /**
     * Kinds 99 to 105 have images starting with an underscore, as do some later kinds such as
     * DOMAINLABEL, TOPLABEL, HEXSEQ, RESERVED and TOKEN.
     */
    public static final int ALPHA = 99;
    public static final int DIGIT = 100;
    public static final int ALPHANUM = 101;
    public static final int HEXDIGIT = 102;
    public static final int ESCAPED = 103;
    public static final int UNRESERVED = 104;
    public static final int USER_COMMON = 105;
    public static final int U_USERNAME = 106;
    public static final int USER_UNRESERVED = 107;
    public static final int P_PASSWORD = 108;
    public static final int H_HOSTNAME = 109;
    public static final int H_IPV4ADDRESS = 110;
    public static final int H_IPV6REFERENCE = 111;
    public static final int H_IPV6ADDRESS = 112;
    public static final int DOMAINLABEL = 113;
    public static final int TOPLABEL = 114;
    public static final int HEXSEQ = 115;
    public static final int RESERVED = 116;
    public static final int RP_REASON_PHRASE = 117;
    /**
     * TOKEN (118) shows as <_TOKEN> while T_TOKEN (119) shows as <T_TOKEN>, so the two must not be
     * confused when matching by kind.
     */
    public static final int TOKEN = 118;
    public static final int T_TOKEN = 119;
    public static final int PS_PARAM_STRING = 120;
    public static final int MB_MESSAGE_BODY_CHAR = 121;
    public static final int DN_DISPLAY_NAME = 122;
    public static final int QV_Q_VALUE = 123;
    public static final int W_WORD = 124;
    public static final int U_UTF8_CONT = 125;
    public static final int U_UTF8_NONASCII = 126;
    public static final int U_TEXT_UTF8CHAR = 127;
    public static final int U_UTF8_HEADER_VALUE = 128;
    /**
     * UNKNOWN_SYMBOL is the highest kind and the last TOKEN_IMAGES entry; a new kind numbered 130
     * needs its image appended after "<UNKNOWN_SYMBOL>".
     */
    public static final int UNKNOWN_SYMBOL = 129;

    // Alias constants
    public static final int ALT_EOF = EOF;
    /**
     * ALT_QUOTED_STRING is 1, the RAW_QUOTED_STRING kind, not QUOTED_STRING (96).
     */
    public static final int ALT_QUOTED_STRING = RAW_QUOTED_STRING;
    public static final int ALT_CRLF = CRLF;
    /**
     * Only kinds 0 to 12 have ALT_ names, and each equals its base constant, so either name works
     * in comparisons.
     */
    public static final int ALT_SP = SP;
    public static final int ALT_TAB = TAB;
    public static final int ALT_LWS = LWS;
    public static final int ALT_NUMBER = NUMBER;
    public static final int ALT_DOT = DOT;
    public static final int ALT_AT = AT;
    public static final int ALT_LR_PARAM = LR_PARAM;
    public static final int ALT_IP_PARAM = IP_PARAM;
    public static final int ALT_ACK = ACK;
    public static final int ALT_BYE = BYE;

    // Literal token values.
    public static final String[] TOKEN_IMAGES = { "<EOF>", "<_QUOTED_STRING>", "<CRLF>", "\" \"", "\"\\t\"", "<LWS>", "<NUMBER>",
            "\".\"", "\"@\"", "\"lr\"", "\"ip\"", "\"ACK\"", "\"BYE\"", "\"tcp\"", "\"TCP\"", "\"tag\"", "\"ttl\"",
            "\"udp\"", "\"UDP\"", "\"SIP\"", "\"sip\"", "\"tls\"", "\"TLS\"", "\"Mon\"", "\"Tue\"", "\"Wed\"", "\"Thu\"",
            "\"Fri\"", "\"Sat\"", "\"Sun\"", "\"Jan\"", "\"Feb\"", "\"Mar\"", "\"Apr\"", "\"May\"", "\"Jun\"", "\"Jul\"",
            "\"Aug\"", "\"Sep\"", "\"Oct\"", "\"Nov\"", "\"Dec\"", "\"GMT\"", "\"sips\"", "\"sctp\"", "\"SCTP\"",
            "\"user\"", "\"text\"", "\"image\"", "\"audio\"", "\"video\"", "\"phone\"", "\"maddr\"", "\"branch\"",
            "\"CANCEL\"", "\"INVITE\"", "\"method\"", "\"message\"", "\"OPTIONS\"", "\"[\"", "\"f\"", "\"i\"", "\"m\"",
            "\"q\"", "\"t\"", "\"v\"", "\"l\"", "\"c\"", "\"To\"", "\"Via\"", "\"From\"", "\"CSeq\"", "\"Call-ID\"",
            "\"Route\"", "\"Server\"", "\"Contact\"", "\"Record-Route\"", "\"Content-Type\"", "\"Content-Length\"",
            "\"Max-Forwards\"", "\"expires\"", "\"received\"", "\"REGISTER\"", "\"transport\"", "\"multipart\"",
            "\"application\"", "<_SWS>", "<HCOLON>", "<COLON>", "<SEMI>", "<EQUAL>", "<SLASH>", "<COMMA>", "<STAR>",
            "<LAQUOT>", "<RAQUOT>", "<QUOTED_STRING>", "\",\"", "\":\"", "<_ALPHA>", "<_DIGIT>", "<_ALPHANUM>",
            "<_HEXDIGIT>", "<_ESCAPED>", "<_UNRESERVED>", "<_USER_COMMON>", "<U_USERNAME>", "<_USER_UNRESERVED>",
            "<P_PASSWORD>", "<H_HOSTNAME>", "<H_IPV4ADDRESS>", "<H_IPV6REFERENCE>", "<H_IPV6ADDRESS>", "<_DOMAINLABEL>",
            "<_TOPLABEL>", "<_HEXSEQ>", "<_RESERVED>", "<RP_REASON_PHRASE>", "<_TOKEN>", "<T_TOKEN>",
            "<PS_PARAM_STRING>", "<MB_MESSAGE_BODY_CHAR>", "<DN_DISPLAY_NAME>", "<QV_Q_VALUE>", "<W_WORD>",
            "<_U_UTF8_CONT>", "<_U_UTF8_NONASCII>", "<_U_TEXT_UTF8CHAR>", "<U_UTF8_HEADER_VALUE>", "<UNKNOWN_SYMBOL>", };

}
