package com.ericsson.jiam.sip.parser;

import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.uri.UserInfo;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.Contact;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.ExtensionHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.Header;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.jiam.sip.header.RecordRouteHeader;
import com.ericsson.jiam.sip.header.RouteHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.jiam.sip.util.Parameterable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser for SIP messages (RFC 3261, section 25), SIP URIs and name-addr / addr-spec addresses.
 * <p>
 * A parser reads from a {@link CharStream}. A caller that reads several messages from one stream
 * (TCP) keeps that stream's parser, so the bytes it read ahead are not lost. A message is read
 * as its start line, the header lines (folded lines joined) up to the empty line, and exactly
 * Content-Length bytes of body.
 * <p>
 * Header fields are built as the classes of com.ericsson.jiam.sip.header: Via, From, To, Call-ID,
 * CSeq, Contact, Route, Record-Route, Max-Forwards, Content-Length and Content-Type, also in their
 * compact forms; every other field becomes an {@link ExtensionHeader} holding the raw value under
 * its usual spelling (e.g. "Expires", "Event", "Subscription-State").
 */
public class SipParser implements SipParserConstants {

    /** Usual spelling of the header names, by lower-case name and by compact form. */
    private static final Hashtable headerNames = new Hashtable();

    static {
        String[] names = {
            "Via", "From", "To", "Call-ID", "CSeq", "Contact", "Route", "Record-Route",
            "Max-Forwards", "Content-Length", "Content-Type", "Expires", "Event",
            "Subscription-State", "Accept", "Accept-Encoding", "Accept-Language", "Alert-Info",
            "Allow", "Allow-Events", "Authentication-Info", "Authorization", "Call-Info",
            "Content-Disposition", "Content-Encoding", "Content-Language", "Date", "Error-Info",
            "In-Reply-To", "MIME-Version", "Min-Expires", "Organization", "Path", "Priority",
            "Proxy-Authenticate", "Proxy-Authorization", "Proxy-Require", "Refer-To",
            "Referred-By", "Reply-To", "Require", "Retry-After", "Server", "Service-Route",
            "Session-Expires", "Subject", "Supported", "Timestamp", "Unsupported", "User-Agent",
            "Warning", "WWW-Authenticate"
        };
        for (int i = 0; i < names.length; i++)
            headerNames.put(names[i].toLowerCase(), names[i]);
        // Compact forms (RFC 3261 7.3.3, RFC 3265, RFC 3515, RFC 3892, RFC 4028)
        String[][] compact = {
            {"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"},
            {"l", "Content-Length"}, {"c", "Content-Type"}, {"e", "Content-Encoding"},
            {"k", "Supported"}, {"s", "Subject"}, {"o", "Event"}, {"u", "Allow-Events"},
            {"r", "Refer-To"}, {"b", "Referred-By"}, {"x", "Session-Expires"}
        };
        for (int i = 0; i < compact.length; i++)
            headerNames.put(compact[i][0], compact[i][1]);
    }

    /** The stream the parser reads. */
    private final CharStream stream;

    /** True once anything was read by the current call of SipMessage(). */
    private boolean gotBytes;

    protected SipParser(CharStream stream) {
        this.stream = stream;
    }

    /** Returns a parser over the given text (a null text parses as empty). */
    public static SipParser getParser(String text) {
        try {
            byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
            return new SipParser(new SipBackupCharStream(new ByteArrayInputStream(bytes)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Returns a new parser of the given stream. */
    public static SipParser getParser(InputStream is) {
        return new SipParser(new SipBackupCharStream(is));
    }

    //***************************************************************
    //                        Productions
    //***************************************************************

    /**
     * Reads one SIP request or response from the stream. Empty lines before the start line are
     * skipped (keep-alives). Returns null if the stream ends before any byte could be read.
     */
    public SipMessage SipMessage() throws ParseException {
        gotBytes = false;
        String startLine;
        do {
            startLine = readLine(true);
            if (startLine == null) {
                if (!gotBytes)
                    return null;
                throw new ParseException("The input ended before a start line");
            }
        } while (startLine.trim().length() == 0);

        // The header fields up to the empty line are read before any is parsed, so a message
        // with a parse error is skipped as a whole (body included) and the next one can be read.
        Vector lines = new Vector();
        String line;
        while ((line = readHeaderLine()) != null && line.length() > 0)
            lines.addElement(line);
        if (line == null)
            throw new ParseException("The input ended inside the header fields");

        SipMessage message;
        try {
            if (startLine.startsWith("SIP/"))
                message = statusLine(startLine);
            else
                message = requestLine(startLine);
            for (int i = 0; i < lines.size(); i++)
                message.addHeader(header((String) lines.elementAt(i)), false);
        } catch (ParseException e) {
            // The body of the skipped message is read too, as far as its Content-Length is readable.
            for (int i = 0; i < lines.size(); i++) {
                String l = (String) lines.elementAt(i);
                int colon = l.indexOf(':');
                String name = colon < 0 ? "" : l.substring(0, colon).trim();
                if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("l")) {
                    try {
                        readBody(Integer.parseInt(l.substring(colon + 1).trim()));
                    } catch (NumberFormatException | ParseException ignored) {
                    }
                }
            }
            throw e;
        }

        // Message body: exactly Content-Length bytes
        ContentLengthHeader cl = (ContentLengthHeader) message.getHeader("Content-Length");
        int length = cl != null ? cl.getNumber() : 0;
        if (length > 0)
            message.setBody(readBody(length));
        return message;
    }

    private byte[] readBody(int length) throws ParseException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            int c = i == 0 ? begin() : read();
            if (c < 0)
                throw new ParseException("The input ended after " + i + " of " + length
                                         + " body bytes");
            body.write(c);
        }
        return body.toByteArray();
    }

    /** Parses the whole text as a SIP URI (scheme, user info, host, port, parameters) into target. */
    public void SipURI(URI target) throws ParseException {
        parseURI(readRest().trim(), target);
    }

    /**
     * Parses the whole text as a name-addr ("Name" &lt;uri&gt;) or an addr-spec (uri). The
     * parameters of an addr-spec are kept in its URI.
     */
    public Address SipAddress() throws ParseException {
        Scanner s = new Scanner(readRest());
        Address a = address(s, false);
        s.skipWs();
        if (!s.atEnd())
            throw new ParseException("Unexpected text after the address: '" + s.rest() + "'");
        return a;
    }

    /** Succeeds if the whole text is an IPv4 address in dotted decimal form. */
    public void _ipv4address() throws ParseException {
        if (!isIPv4(readRest()))
            throw new ParseException("Not an IPv4 address");
    }

    //***************************************************************
    //                        Start lines
    //***************************************************************

    /** Status-Line = SIP-Version SP Status-Code SP Reason-Phrase */
    private SipResponse statusLine(String line) throws ParseException {
        Scanner s = new Scanner(line);
        SipResponse response = new SipResponse();
        version(s.upTo(" "), response);
        s.skipWs();
        String code = s.upTo(" ");
        if (code.length() != 3 || !isDigits(code))
            throw new ParseException("Bad status code '" + code + "'");
        response.setStatusCode(Integer.parseInt(code));
        s.skipWs();
        response.setReasonPhrase(s.rest().trim());
        return response;
    }

    /** Request-Line = Method SP Request-URI SP SIP-Version */
    private SipRequest requestLine(String line) throws ParseException {
        Scanner s = new Scanner(line);
        SipRequest request = new SipRequest();
        String method = s.upTo(" ");
        if (!isToken(method))
            throw new ParseException("Bad request line '" + line + "'");
        request.setMethod(method);
        s.skipWs();
        parseURI(s.upTo(" "), request.getRequestURI());
        s.skipWs();
        version(s.rest().trim(), request);
        return request;
    }

    private void version(String v, SipMessage message) throws ParseException {
        int slash = v.indexOf('/');
        if (slash <= 0 || !v.substring(0, slash).equalsIgnoreCase("SIP") || slash == v.length() - 1)
            throw new ParseException("Bad SIP version '" + v + "'");
        message.setProtocolName("SIP");
        message.setProtocolVersion(v.substring(slash + 1));
    }

    //***************************************************************
    //                        Header fields
    //***************************************************************

    /** Builds the header of one (unfolded) header line. */
    private Header header(String line) throws ParseException {
        int colon = line.indexOf(':');
        if (colon <= 0)
            throw new ParseException("Bad header line '" + line + "'");
        String name = line.substring(0, colon).trim();
        if (!isToken(name))
            throw new ParseException("Bad header name '" + name + "'");
        String known = (String) headerNames.get(name.toLowerCase());
        if (known != null)
            name = known;
        String value = line.substring(colon + 1).trim();
        Scanner s = new Scanner(value);

        if (name.equals("Via")) {
            ViaHeader via = new ViaHeader();
            do {
                via.addHop(viaHop(s), false);
            } while (s.skipComma());
            end(s, name);
            return via;
        }
        if (name.equals("From") || name.equals("To")) {
            Address a = address(s, true);
            Header h = name.equals("From") ? (Header) new FromHeader(a) : new ToHeader(a);
            parameters(s, h);
            end(s, name);
            return h;
        }
        if (name.equals("Call-ID")) {
            if (value.length() == 0)
                throw new ParseException("Empty Call-ID");
            return new CallIDHeader(value);
        }
        if (name.equals("CSeq")) {
            String number = s.upTo(" \t");
            s.skipWs();
            String method = s.rest().trim();
            if (!isDigits(number) || !isToken(method))
                throw new ParseException("Bad CSeq '" + value + "'");
            int seq;
            try {
                seq = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw new ParseException("Bad CSeq '" + value + "'");
            }
            return new CSeqHeader(seq, method);
        }
        if (name.equals("Contact")) {
            ContactHeader ch = new ContactHeader();
            if (value.equals("*")) {
                ch.setWildcard(true);
                return ch;
            }
            do {
                ch.addContact(contact(s), false);
            } while (s.skipComma());
            end(s, name);
            return ch;
        }
        if (name.equals("Route")) {
            RouteHeader rh = new RouteHeader();
            do {
                rh.addRoute(contact(s), false);
            } while (s.skipComma());
            end(s, name);
            return rh;
        }
        if (name.equals("Record-Route")) {
            RecordRouteHeader rrh = new RecordRouteHeader();
            do {
                rrh.addRoute(contact(s), false);
            } while (s.skipComma());
            end(s, name);
            return rrh;
        }
        if (name.equals("Max-Forwards"))
            return new MaxForwardsHeader(number(value, name));
        if (name.equals("Content-Length"))
            return new ContentLengthHeader(number(value, name));
        if (name.equals("Content-Type")) {
            String type = s.upTo("/").trim();
            if (!s.skip('/'))
                throw new ParseException("Bad Content-Type '" + value + "'");
            String subtype = s.upTo(";").trim();
            if (!isToken(type) || !isToken(subtype))
                throw new ParseException("Bad Content-Type '" + value + "'");
            ContentTypeHeader ct = new ContentTypeHeader(type, subtype);
            parameters(s, ct);
            end(s, name);
            return ct;
        }
        return new ExtensionHeader(name, value);
    }

    /** via-parm = sent-protocol LWS sent-by *( SEMI via-params ) */
    private ViaHop viaHop(Scanner s) throws ParseException {
        ViaHop hop = new ViaHop();
        s.skipWs();
        String protocol = s.upTo("/").trim();
        if (!s.skip('/'))
            throw new ParseException("Bad Via sent-protocol");
        String version = s.upTo("/").trim();
        if (!s.skip('/'))
            throw new ParseException("Bad Via sent-protocol");
        s.skipWs();
        String transport = s.upTo(" \t");
        if (!isToken(protocol) || !isToken(version) || !isToken(transport))
            throw new ParseException("Bad Via sent-protocol '" + protocol + "/" + version + "/" + transport + "'");
        hop.setProtocol(protocol);
        hop.setVersion(version);
        hop.setTransport(transport);
        s.skipWs();
        hop.setSentBy(hostPort(s.upTo(";,").trim()));
        parameters(s, hop);
        return hop;
    }

    /** A Contact, Route or Record-Route element: (name-addr / addr-spec) *( SEMI param ) */
    private Contact contact(Scanner s) throws ParseException {
        Contact c = new Contact(address(s, true));
        parameters(s, c);
        return c;
    }

    /**
     * name-addr = [ display-name ] LAQUOT addr-spec RAQUOT ; addr-spec = SIP-URI / absoluteURI.
     * In a header field (inHeader) the URI of an addr-spec ends at the first ';', ',' or
     * white space, and the parameters after it belong to the header (RFC 3261, 20.10).
     */
    private Address address(Scanner s, boolean inHeader) throws ParseException {
        s.skipWs();
        Address a = new Address();
        String display = null;
        if (s.peek() == '"') {
            display = s.quotedString();
            s.skipWs();
            if (s.peek() != '<')
                throw new ParseException("'<' expected after the display name");
        } else {
            // Display name of tokens: everything before a '<' that comes before any ',' or ';'
            int lt = s.indexOfBefore('<', ",;");
            if (lt >= 0) {
                display = s.take(lt).trim();
                if (display.length() == 0)
                    display = null;
            }
        }
        if (s.peek() == '<') {
            s.skip('<');
            String uri = s.upTo(">");
            if (!s.skip('>'))
                throw new ParseException("'>' expected after '" + uri + "'");
            parseURI(uri.trim(), a.getURI());
            a.setSeparators(true);
            a.setDisplayName(display);
        } else {
            String uri = inHeader ? s.upTo(";, \t") : s.upTo(" \t");
            parseURI(uri, a.getURI());
        }
        return a;
    }

    /** *( SEMI generic-param ), generic-param = token [ EQUAL ( token / host / quoted-string ) ] */
    private void parameters(Scanner s, Parameterable target) throws ParseException {
        s.skipWs();
        while (s.skip(';')) {
            s.skipWs();
            String name = s.upTo("=;, \t").trim();
            if (!isToken(name))
                throw new ParseException("Bad parameter name '" + name + "'");
            s.skipWs();
            String value = null;
            if (s.skip('=')) {
                s.skipWs();
                if (s.peek() == '"')
                    value = s.quotedString();
                else
                    value = s.upTo(";, \t").trim();
            }
            target.setParameter(name, value);
            s.skipWs();
        }
    }

    private void end(Scanner s, String name) throws ParseException {
        s.skipWs();
        if (!s.atEnd())
            throw new ParseException("Unexpected text in " + name + ": '" + s.rest() + "'");
    }

    private int number(String value, String name) throws ParseException {
        if (!isDigits(value) || value.length() > 9)
            throw new ParseException("Bad " + name + " '" + value + "'");
        return Integer.parseInt(value);
    }

    //***************************************************************
    //                        URIs
    //***************************************************************

    /**
     * SIP-URI = "sip:" [ userinfo ] hostport uri-parameters [ headers ] (also sips and other
     * schemes of the same form). An empty host and the host "*" are accepted (server URIs).
     * URI headers ("?...") are not kept.
     */
    private void parseURI(String text, URI uri) throws ParseException {
        int colon = text.indexOf(':');
        if (colon <= 0)
            throw new ParseException("URI without scheme: '" + text + "'");
        String scheme = text.substring(0, colon);
        if (!Character.isLetter(scheme.charAt(0)) || !isToken(scheme))
            throw new ParseException("Bad URI scheme '" + scheme + "'");
        String rest = text.substring(colon + 1);
        int question = rest.indexOf('?');
        if (question >= 0)
            rest = rest.substring(0, question);

        UserInfo userInfo = new UserInfo();
        int at = rest.indexOf('@');
        if (at >= 0) {
            String ui = rest.substring(0, at);
            int pw = ui.indexOf(':');
            if (pw >= 0) {
                userInfo.setUser(ui.substring(0, pw));
                userInfo.setPassword(ui.substring(pw + 1));
            } else
                userInfo.setUser(ui);
            if (userInfo.getUser().length() == 0)
                throw new ParseException("Empty user in '" + text + "'");
            rest = rest.substring(at + 1);
        }

        int semi = rest.indexOf(';');
        String hp = semi >= 0 ? rest.substring(0, semi) : rest;
        uri.setScheme(scheme);
        uri.setUserInfo(userInfo);
        uri.setHostPort(hostPort(hp));
        uri.removeParameters();
        if (semi >= 0) {
            Scanner s = new Scanner(rest.substring(semi));
            parameters(s, uri);
            end(s, "URI");
        }
    }

    /** hostport = host [ ":" port ]; host = hostname / IPv4address / "[" IPv6address "]" */
    private HostPort hostPort(String text) throws ParseException {
        HostPort hp = new HostPort();
        if (text.length() == 0)
            return hp;
        String host;
        String port = null;
        if (text.charAt(0) == '[') {
            int close = text.indexOf(']');
            if (close < 0)
                throw new ParseException("Bad IPv6 reference '" + text + "'");
            host = text.substring(0, close + 1);
            for (int i = 1; i < close; i++) {
                char c = host.charAt(i);
                if (!(isHex(c) || c == ':' || c == '.'))
                    throw new ParseException("Bad IPv6 reference '" + host + "'");
            }
            if (close + 1 < text.length()) {
                if (text.charAt(close + 1) != ':')
                    throw new ParseException("Bad host '" + text + "'");
                port = text.substring(close + 2);
            }
        } else {
            int colon = text.indexOf(':');
            host = colon >= 0 ? text.substring(0, colon) : text;
            if (colon >= 0)
                port = text.substring(colon + 1);
            if (!host.equals("*")) {
                for (int i = 0; i < host.length(); i++) {
                    char c = host.charAt(i);
                    if (!(Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_'))
                        throw new ParseException("Bad host '" + host + "'");
                }
            }
        }
        if (host.length() > 0)
            hp.setHost(host);
        if (port != null) {
            if (!isDigits(port) || port.length() > 5)
                throw new ParseException("Bad port '" + port + "'");
            hp.setPort(Integer.parseInt(port));
        }
        return hp;
    }

    //***************************************************************
    //                        Character classes
    //***************************************************************

    private static boolean isDigits(String s) {
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        return true;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** token = 1*(alphanum / "-" / "." / "!" / "%" / "*" / "_" / "+" / "`" / "'" / "~" ) */
    private static boolean isToken(String s) {
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                  || "-.!%*_+`'~".indexOf(c) >= 0))
                return false;
        }
        return true;
    }

    /** IPv4address = 1*3DIGIT "." 1*3DIGIT "." 1*3DIGIT "." 1*3DIGIT (each at most 255) */
    private static boolean isIPv4(String s) {
        int parts = 0;
        int start = 0;
        while (true) {
            int dot = s.indexOf('.', start);
            String part = dot >= 0 ? s.substring(start, dot) : s.substring(start);
            if (!isDigits(part) || part.length() > 3 || Integer.parseInt(part) > 255)
                return false;
            parts++;
            if (dot < 0)
                break;
            start = dot + 1;
        }
        return parts == 4;
    }

    //***************************************************************
    //                        Reading
    //***************************************************************

    /** Starts a new token and reads its first byte; -1 at the end of the input. */
    private int begin() {
        try {
            int c = stream.BeginToken() & 0xFF;
            gotBytes = true;
            return c;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads the next byte; -1 at the end of the input. */
    private int read() {
        try {
            int c = stream.readChar() & 0xFF;
            gotBytes = true;
            return c;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads one line up to LF (a CR before the LF is dropped) and decodes it as UTF-8. Returns
     * null if the input ends before the LF. The first line of a token (first) starts a new token
     * of the char stream, so the stream can drop what was read before.
     */
    private String readLine(boolean first) throws ParseException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = first ? begin() : read();
        if (c < 0)
            return null;
        while (c >= 0 && c != '\n') {
            line.write(c);
            c = read();
        }
        if (c < 0)
            return null;
        byte[] b = line.toByteArray();
        int len = b.length;
        if (len > 0 && b[len - 1] == '\r')
            len--;
        return decode(b, len);
    }

    /**
     * Reads one header line and joins the lines folded onto it (lines starting with SP or HTAB).
     * Returns "" for the empty line that ends the header fields, and null at the end of the input.
     */
    private String readHeaderLine() throws ParseException {
        String line = readLine(true);
        if (line == null || line.length() == 0)
            return line;
        StringBuffer sb = new StringBuffer(line);
        while (true) {
            int c = read();
            if (c == ' ' || c == '\t') {
                String more = readLine(false);
                if (more == null)
                    return null;
                sb.append(' ');
                sb.append(more.trim());
            } else {
                if (c >= 0)
                    stream.backup(1);
                return sb.toString();
            }
        }
    }

    /** Reads everything up to the end of the input (string parsers). */
    private String readRest() throws ParseException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int c = begin();
        while (c >= 0) {
            all.write(c);
            c = read();
        }
        byte[] b = all.toByteArray();
        return decode(b, b.length);
    }

    private static String decode(byte[] b, int len) throws ParseException {
        try {
            return new String(b, 0, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ParseException(e.toString());
        }
    }

    /**
     * Position in a header value, with the small steps the header grammar needs. Quoted strings
     * and "&lt;...&gt;" are skipped as a whole when looking for delimiters.
     */
    private static class Scanner {
        private final String s;
        private int pos;

        Scanner(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        int peek() {
            return pos < s.length() ? s.charAt(pos) : -1;
        }

        String rest() {
            return s.substring(pos);
        }

        void skipWs() {
            while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t'
                                        || s.charAt(pos) == '\r' || s.charAt(pos) == '\n'))
                pos++;
        }

        boolean skip(char c) {
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        /** Skips white space, a comma and white space; false if there is no comma. */
        boolean skipComma() {
            skipWs();
            if (skip(',')) {
                skipWs();
                return true;
            }
            return false;
        }

        /** Returns the text up to (not including) the first of the given characters. */
        String upTo(String delimiters) {
            int start = pos;
            boolean inBrackets = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '[')
                    inBrackets = true;
                else if (c == ']')
                    inBrackets = false;
                else if (!inBrackets && delimiters.indexOf(c) >= 0)
                    break;
                pos++;
            }
            return s.substring(start, pos);
        }

        /** Returns the next n characters. */
        String take(int n) {
            String t = s.substring(pos, pos + n);
            pos += n;
            return t;
        }

        /**
         * Returns the offset from here of the character c, if it comes before any of the
         * stoppers (outside quotes); else -1.
         */
        int indexOfBefore(char c, String stoppers) {
            boolean quoted = false;
            for (int i = pos; i < s.length(); i++) {
                char x = s.charAt(i);
                if (x == '"')
                    quoted = !quoted;
                else if (!quoted && x == c)
                    return i - pos;
                else if (!quoted && stoppers.indexOf(x) >= 0)
                    return -1;
            }
            return -1;
        }

        /** quoted-string = DQUOTE *(qdtext / quoted-pair) DQUOTE; returned with its quotes. */
        String quotedString() throws ParseException {
            int start = pos;
            if (!skip('"'))
                throw new ParseException("'\"' expected");
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\\')
                    pos++;
                else if (c == '"')
                    return s.substring(start, pos);
            }
            throw new ParseException("Unterminated quoted string");
        }
    }
}
