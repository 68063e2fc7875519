package com.ericsson.jiam.sip.parser;

/**
* Token literal values and constants.
*/

public interface SipParserConstants {

  /** End of File. */
  int EOF                  = 0;
  /** RegularExpression Id. */
  int _QUOTED_STRING       = 1;
  /** RegularExpression Id. */
  int CRLF                 = 2;
  /** RegularExpression Id. */
  int SP                   = 3;
  /** RegularExpression Id. */
  int _HTAB                = 4;
  /** RegularExpression Id. */
  int LWS                  = 5;
  /** RegularExpression Id. */
  int NUMBER               = 6;
  /** RegularExpression Id. */
  int DOT                  = 7;
  /** RegularExpression Id. */
  int AT                   = 8;
  /** RegularExpression Id. */
  int LR                   = 9;
  /** RegularExpression Id. */
  int IP                   = 10;
  /** RegularExpression Id. */
  int ACK                  = 11;
  /** RegularExpression Id. */
  int BYE                  = 12;
  /** RegularExpression Id. */
  int TCP                  = 13;
  /** RegularExpression Id. */
  int C_TCP                = 14;
  /** RegularExpression Id. */
  int TAG                  = 15;
  /** RegularExpression Id. */
  int TTL                  = 16;
  /** RegularExpression Id. */
  int UDP                  = 17;
  /** RegularExpression Id. */
  int C_UDP                = 18;
  /** RegularExpression Id. */
  int C_SIP                = 19;
  /** RegularExpression Id. */
  int SIP                  = 20;
  /** RegularExpression Id. */
  int TLS                  = 21;
  /** RegularExpression Id. */
  int C_TLS                = 22;
  /** RegularExpression Id. */
  int MON                  = 23;
  /** RegularExpression Id. */
  int TUE                  = 24;
  /** RegularExpression Id. */
  int WED                  = 25;
  /** RegularExpression Id. */
  int THU                  = 26;
  /** RegularExpression Id. */
  int FRI                  = 27;
  /** RegularExpression Id. */
  int SAT                  = 28;
  /** RegularExpression Id. */
  int SUN                  = 29;
  /** RegularExpression Id. */
  int JAN                  = 30;
  /** RegularExpression Id. */
  int FEB                  = 31;
  /** RegularExpression Id. */
  int MAR                  = 32;
  /** RegularExpression Id. */
  int APR                  = 33;
  /** RegularExpression Id. */
  int MAY                  = 34;
  /** RegularExpression Id. */
  int JUN                  = 35;
  /** RegularExpression Id. */
  int JUL                  = 36;
  /** RegularExpression Id. */
  int AUG                  = 37;
  /** RegularExpression Id. */
  int SEP                  = 38;
  /** RegularExpression Id. */
  int OCT                  = 39;
  /** RegularExpression Id. */
  int NOV                  = 40;
  /** RegularExpression Id. */
  int DEC                  = 41;
  /** RegularExpression Id. */
  int C_GMT                = 42;
  /** RegularExpression Id. */
  int SIPS                 = 43;
  /** RegularExpression Id. */
  int SCTP                 = 44;
  /** RegularExpression Id. */
  int C_SCTP               = 45;
  /** RegularExpression Id. */
  int USER                 = 46;
  /** RegularExpression Id. */
  int TEXT                 = 47;
  /** RegularExpression Id. */
  int IMAGE                = 48;
  /** RegularExpression Id. */
  int AUDIO                = 49;
  /** RegularExpression Id. */
  int VIDEO                = 50;
  /** RegularExpression Id. */
  int PHONE                = 51;
  /** RegularExpression Id. */
  int MADDR                = 52;
  /** RegularExpression Id. */
  int BRANCH               = 53;
  /** RegularExpression Id. */
  int CANCEL               = 54;
  /** RegularExpression Id. */
  int INVITE               = 55;
  /** RegularExpression Id. */
  int METHOD               = 56;
  /** RegularExpression Id. */
  int MESSAGE              = 57;
  /** RegularExpression Id. */
  int OPTIONS              = 58;
  /** RegularExpression Id. */
  int LEFT_SQUARE_BRACKET  = 59;
  /** RegularExpression Id. */
  int F                    = 60;
  /** RegularExpression Id. */
  int I                    = 61;
  /** RegularExpression Id. */
  int M                    = 62;
  /** RegularExpression Id. */
  int Q                    = 63;
  /** RegularExpression Id. */
  int T                    = 64;
  /** RegularExpression Id. */
  int V                    = 65;
  /** RegularExpression Id. */
  int L                    = 66;
  /** RegularExpression Id. */
  int C                    = 67;
  /** RegularExpression Id. */
  int TO                   = 68;
  /** RegularExpression Id. */
  int VIA                  = 69;
  /** RegularExpression Id. */
  int FROM                 = 70;
  /** RegularExpression Id. */
  int CSEQ                 = 71;
  /** RegularExpression Id. */
  int CALLID               = 72;
  /** RegularExpression Id. */
  int ROUTE                = 73;
  /** RegularExpression Id. */
  int SERVER               = 74;
  /** RegularExpression Id. */
  int CONTACT              = 75;
  /** RegularExpression Id. */
  int RECORDROUTE          = 76;
  /** RegularExpression Id. */
  int CONTENTTYPE          = 77;
  /** RegularExpression Id. */
  int CONTENTLENGTH        = 78;
  /** RegularExpression Id. */
  int MAXFORWARDS          = 79;
  /** RegularExpression Id. */
  int EXPIRES              = 80;
  /** RegularExpression Id. */
  int RECEIVED             = 81;
  /** RegularExpression Id. */
  int REGISTER             = 82;
  /** RegularExpression Id. */
  int TRANSPORT            = 83;
  /** RegularExpression Id. */
  int MULTIPART            = 84;
  /** RegularExpression Id. */
  int APPLICATION          = 85;
  /** RegularExpression Id. */
  int _SWS                 = 86;
  /** RegularExpression Id. */
  int HCOLON               = 87;
  /** RegularExpression Id. */
  int COLON                = 88;
  /** RegularExpression Id. */
  int SEMI                 = 89;
  /** RegularExpression Id. */
  int EQUAL                = 90;
  /** RegularExpression Id. */
  int SLASH                = 91;
  /** RegularExpression Id. */
  int COMMA                = 92;
  /** RegularExpression Id. */
  int STAR                 = 93;
  /** RegularExpression Id. */
  int LAQUOT               = 94;
  /** RegularExpression Id. */
  int RAQUOT               = 95;
  /** RegularExpression Id. */
  int QUOTED_STRING        = 96;
  /** RegularExpression Id. */
  int S_COMMA              = 97;
  /** RegularExpression Id. */
  int S_COLON              = 98;
  /** RegularExpression Id. */
  int _ALPHA               = 99;
  /** RegularExpression Id. */
  int _DIGIT               = 100;
  /** RegularExpression Id. */
  int _ALPHANUM            = 101;
  /** RegularExpression Id. */
  int _HEXDIGIT            = 102;
  /** RegularExpression Id. */
  int _ESCAPED             = 103;
  /** RegularExpression Id. */
  int _UNRESERVED          = 104;
  /** RegularExpression Id. */
  int _USER_COMMON         = 105;
  /** RegularExpression Id. */
  int U_USERNAME           = 106;
  /** RegularExpression Id. */
  int _USER_UNRESERVED     = 107;
  /** RegularExpression Id. */
  int P_PASSWORD           = 108;
  /** RegularExpression Id. */
  int H_HOSTNAME           = 109;
  /** RegularExpression Id. */
  int H_IPV4ADDRESS        = 110;
  /** RegularExpression Id. */
  int H_IPV6REFERENCE      = 111;
  /** RegularExpression Id. */
  int H_IPV6ADDRESS        = 112;
  /** RegularExpression Id. */
  int _DOMAINLABEL         = 113;
  /** RegularExpression Id. */
  int _TOPLABEL            = 114;
  /** RegularExpression Id. */
  int _HEXSEQ              = 115;
  /** RegularExpression Id. */
  int _RESERVED            = 116;
  /** RegularExpression Id. */
  int RP_REASON_PHRASE     = 117;
  /** RegularExpression Id. */
  int _TOKEN               = 118;
  /** RegularExpression Id. */
  int T_TOKEN              = 119;
  /** RegularExpression Id. */
  int PS_PARAM_STRING      = 120;
  /** RegularExpression Id. */
  int MB_MESSAGE_BODY_CHAR = 121;
  /** RegularExpression Id. */
  int DN_DISPLAY_NAME      = 122;
  /** RegularExpression Id. */
  int QV_Q_VALUE           = 123;
  /** RegularExpression Id. */
  int W_WORD               = 124;
  /** RegularExpression Id. */
  int _U_UTF8_CONT         = 125;
  /** RegularExpression Id. */
  int _U_UTF8_NONASCII     = 126;
  /** RegularExpression Id. */
  int _U_TEXT_UTF8CHAR     = 127;
  /** RegularExpression Id. */
  int U_UTF8_HEADER_VALUE  = 128;
  /** RegularExpression Id. */
  int UNKNOWN_SYMBOL       = 129;

  /** Lexical state. */
  int DEFAULT           = 0;
  /** Lexical state. */
  int LS_DISPLAY_NAME   = 1;
  /** Lexical state. */
  int LS_UTF            = 2;
  /** Lexical state. */
  int LS_SYMBOLS        = 3;
  /** Lexical state. */
  int LS_USER           = 4;
  /** Lexical state. */
  int LS_PASSWORD       = 5;
  /** Lexical state. */
  int LS_HOST           = 6;
  /** Lexical state. */
  int LS_TOKEN          = 7;
  /** Lexical state. */
  int LS_REASON_PHRASE  = 8;
  /** Lexical state. */
  int LS_PARAM_STRING   = 9;
  /** Lexical state. */
  int LS_MESSAGE_BODY   = 10;
  /** Lexical state. */
  int LS_Q_VALUE        = 11;
  /** Lexical state. */
  int LS_WORD           = 12;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<_QUOTED_STRING>",
    "<CRLF>",
    "\" \"",
    "\"\\t\"",
    "<LWS>",
    "<NUMBER>",
    "\".\"",
    "\"@\"",
    "\"lr\"",
    "\"ip\"",
    "\"ACK\"",
    "\"BYE\"",
    "\"tcp\"",
    "\"TCP\"",
    "\"tag\"",
    "\"ttl\"",
    "\"udp\"",
    "\"UDP\"",
    "\"SIP\"",
    "\"sip\"",
    "\"tls\"",
    "\"TLS\"",
    "\"Mon\"",
    "\"Tue\"",
    "\"Wed\"",
    "\"Thu\"",
    "\"Fri\"",
    "\"Sat\"",
    "\"Sun\"",
    "\"Jan\"",
    "\"Feb\"",
    "\"Mar\"",
    "\"Apr\"",
    "\"May\"",
    "\"Jun\"",
    "\"Jul\"",
    "\"Aug\"",
    "\"Sep\"",
    "\"Oct\"",
    "\"Nov\"",
    "\"Dec\"",
    "\"GMT\"",
    "\"sips\"",
    "\"sctp\"",
    "\"SCTP\"",
    "\"user\"",
    "\"text\"",
    "\"image\"",
    "\"audio\"",
    "\"video\"",
    "\"phone\"",
    "\"maddr\"",
    "\"branch\"",
    "\"CANCEL\"",
    "\"INVITE\"",
    "\"method\"",
    "\"message\"",
    "\"OPTIONS\"",
    "\"[\"",
    "\"f\"",
    "\"i\"",
    "\"m\"",
    "\"q\"",
    "\"t\"",
    "\"v\"",
    "\"l\"",
    "\"c\"",
    "\"To\"",
    "\"Via\"",
    "\"From\"",
    "\"CSeq\"",
    "\"Call-ID\"",
    "\"Route\"",
    "\"Server\"",
    "\"Contact\"",
    "\"Record-Route\"",
    "\"Content-Type\"",
    "\"Content-Length\"",
    "\"Max-Forwards\"",
    "\"expires\"",
    "\"received\"",
    "\"REGISTER\"",
    "\"transport\"",
    "\"multipart\"",
    "\"application\"",
    "<_SWS>",
    "<HCOLON>",
    "<COLON>",
    "<SEMI>",
    "<EQUAL>",
    "<SLASH>",
    "<COMMA>",
    "<STAR>",
    "<LAQUOT>",
    "<RAQUOT>",
    "<QUOTED_STRING>",
    "\",\"",
    "\":\"",
    "<_ALPHA>",
    "<_DIGIT>",
    "<_ALPHANUM>",
    "<_HEXDIGIT>",
    "<_ESCAPED>",
    "<_UNRESERVED>",
    "<_USER_COMMON>",
    "<U_USERNAME>",
    "<_USER_UNRESERVED>",
    "<P_PASSWORD>",
    "<H_HOSTNAME>",
    "<H_IPV4ADDRESS>",
    "<H_IPV6REFERENCE>",
    "<H_IPV6ADDRESS>",
    "<_DOMAINLABEL>",
    "<_TOPLABEL>",
    "<_HEXSEQ>",
    "<_RESERVED>",
    "<RP_REASON_PHRASE>",
    "<_TOKEN>",
    "<T_TOKEN>",
    "<PS_PARAM_STRING>",
    "<MB_MESSAGE_BODY_CHAR>",
    "<DN_DISPLAY_NAME>",
    "<QV_Q_VALUE>",
    "<W_WORD>",
    "<_U_UTF8_CONT>",
    "<_U_UTF8_NONASCII>",
    "<_U_TEXT_UTF8CHAR>",
    "<U_UTF8_HEADER_VALUE>",
    "<UNKNOWN_SYMBOL>",
  };

}
