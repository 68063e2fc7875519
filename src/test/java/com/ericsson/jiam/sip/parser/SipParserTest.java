package com.ericsson.jiam.sip.parser;

import static org.junit.Assert.*;

import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.header.ViaHeader;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.junit.Test;

/** SIP messages read by SipParser, written back by SipRequest/SipResponse. */
public class SipParserTest {

    static final String BODY = "v=0\r\ns=-\r\n";
    static final String INVITE = "INVITE sip:bob@127.0.0.1:5070;transport=udp SIP/2.0\r\n"
            + "v: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776;rport\r\n"
            + "f: \"Alice\" <sip:alice@127.0.0.1>;tag=1928\r\n"
            + "t: <sip:bob@127.0.0.1>\r\n"
            + "i: a84b4c76e66710@127.0.0.1\r\n"
            + "CSeq: 314159 INVITE\r\n"
            + "m: <sip:alice@127.0.0.1:5060>\r\n"
            + "Subject: lunch\r\n  plans\r\n"
            + "c: application/sdp\r\n"
            + "l: " + BODY.length() + "\r\n\r\n" + BODY;

    static SipMessage parse(String text) throws ParseException {
        return SipParser.getParser(text).SipMessage();
    }

    static void assertInvite(SipMessage m) {
        SipRequest r = (SipRequest) m;
        assertEquals("INVITE", r.getMethod());
        assertEquals(5070, r.getRequestURI().getHostPort().getPort());
        assertEquals("udp", r.getRequestURI().getParameter("transport"));
        ViaHeader via = (ViaHeader) m.getHeader("Via");
        assertEquals("127.0.0.1", via.getHop(0).getSentBy().getHost());
        assertEquals("z9hG4bK776", via.getHop(0).getParameter("branch"));
        assertEquals("1928", m.getHeader("From").getParameter("tag"));
        assertEquals("a84b4c76e66710@127.0.0.1", m.getHeader("Call-ID").getValue());
        CSeqHeader cseq = (CSeqHeader) m.getHeader("CSeq");
        assertEquals(314159, cseq.getNumber());
        assertEquals("INVITE", cseq.getMethod());
        assertEquals("lunch plans", m.getHeader("Subject").getValue());
        assertEquals("sdp", ((ContentTypeHeader) m.getHeader("Content-Type")).getComposite());
        assertEquals(BODY, new String(m.getBody()));
    }

    @Test
    public void compactInviteWithBodyParsesAndSurvivesReserialisation() throws Exception {
        SipMessage m = parse(INVITE);
        assertInvite(m);
        String out = m.toString();
        assertTrue(out, out.contains("\r\nCall-ID: ") && !out.contains("\r\ni: "));
        assertInvite(parse(out));
    }

    @Test
    public void copyOfAMessageKeepsTheContentTypeParameters() throws Exception {
        SipMessage m = parse(INVITE.replace("c: application/sdp", "c: application/sdp;charset=UTF-8"));
        SipMessage copy = (SipMessage) m.clone();
        assertEquals("UTF-8", copy.getHeader("Content-Type").getParameter("charset"));
    }

    @Test
    public void bodyWrittenThroughTheStreamAfterAToStringIsKept() throws Exception {
        SipMessage m = parse(INVITE);
        OutputStream os = m.openOutputStream();
        os.write("v=0\r\n".getBytes());
        m.toString();
        os.write("s=-\r\n".getBytes());
        assertTrue(m.toString().endsWith("\r\n\r\n" + BODY));
    }

    @Test
    public void malformedMessageIsRefusedAndTheNextOnTheStreamStillRead() throws Exception {
        String bad = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\nCSeq: many OPTIONS\r\nContent-Length: 5\r\n\r\nhello";
        String tooBig = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\nCSeq: 4294967296 OPTIONS\r\nContent-Length: 5\r\n\r\nhello";
        String negative = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\nCSeq: many OPTIONS\r\nContent-Length: -1\r\n\r\n";
        SipParser parser = SipParser.getParser(new ByteArrayInputStream((bad + tooBig + negative + INVITE).getBytes("UTF-8")));
        for (int i = 0; i < 3; i++) {
            try {
                parser.SipMessage();
                fail("bad CSeq accepted");
            } catch (ParseException expected) {
            }
        }
        assertInvite(parser.SipMessage());
        assertNull(parser.SipMessage());
        assertThrows(ParseException.class, () -> parse("INVITE sip:bob@127.0.0.1 HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void ackFor200TakesContactTargetInviteCSeqAndNewBranch() throws Exception {
        SipRequest invite = (SipRequest) parse(INVITE);
        SipResponse ok = (SipResponse) parse("SIP/2.0 200 OK\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776\r\n"
                + "From: \"Alice\" <sip:alice@127.0.0.1>;tag=1928\r\n"
                + "To: <sip:bob@127.0.0.1>;tag=a6c85cf\r\n"
                + "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
                + "CSeq: 314159 INVITE\r\n"
                + "Contact: <sip:bob@127.0.0.1:5071>\r\n"
                + "Content-Length: 0\r\n\r\n");
        assertEquals(200, ok.getStatusCode());
        ok.setRequest(invite);

        SipRequest ack = ok.createAck();
        assertEquals("ACK", ack.getMethod());
        assertEquals(5071, ack.getRequestURI().getHostPort().getPort());
        CSeqHeader cseq = (CSeqHeader) ack.getHeader("CSeq");
        assertEquals(314159, cseq.getNumber());
        assertEquals("ACK", cseq.getMethod());
        assertEquals("a6c85cf", ((ToHeader) ack.getHeader("To")).getParameter("tag"));
        assertEquals("1928", ((FromHeader) ack.getHeader("From")).getParameter("tag"));
        assertEquals("a84b4c76e66710@127.0.0.1", ack.getHeader("Call-ID").getValue());
        String branch = ((ViaHeader) ack.getHeader("Via")).getHop(0).getParameter("branch");
        assertTrue(branch, branch.startsWith("z9hG4bK") && !branch.equals("z9hG4bK776"));
        assertEquals("ACK", ((SipRequest) parse(ack.toString())).getMethod());
    }
}
