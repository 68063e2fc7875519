package com.ericsson.jiam.sdp;

import static org.junit.Assert.*;

import org.junit.Test;

/** Session descriptions read by SDPParser and written back by SessionDescription.encode(). */
public class SDPParserTest {

    static final String SDP = String.join("\r\n",
            "v=0",
            "o=- 2890844526 2890842807 IN IP4 127.0.0.1",
            "s=-",
            "c=IN IP4 127.0.0.1",
            "t=0 0",
            "m=audio 49170 RTP/AVP 0 8",
            "a=rtpmap:0 PCMU/8000",
            "a=candidate:1 1 UDP 2130706431 127.0.0.1 49170 typ host",
            "m=video 51372/2 RTP/AVP 31",
            "a=candidate:2 1 UDP 1694498815 127.0.0.2 51372 typ srflx raddr 127.0.0.1 rport 51372");

    @Test
    public void twoMediaSectionsParseAndEncodeBackUnchanged() throws Exception {
        SessionDescription sd = new SDPParser().parse((SDP + "\r\n").getBytes());
        assertEquals(2, sd.getNumberOfMediaStreams());
        assertEquals("127.0.0.1", sd.getSessionLevelDescription().getCLine().getConnectionAddr().getIpAddress());
        MediaDescription audio = (MediaDescription) sd.getMediaLevelDescriptions().elementAt(0);
        MediaDescription video = (MediaDescription) sd.getMediaLevelDescriptions().elementAt(1);
        assertEquals("audio", audio.getMediaLine().getMediaType());
        assertEquals(51372, video.getPort());
        assertEquals(SDP, sd.encode());

        CandidateAttr srflx = (CandidateAttr) video.removeICECandidates().elementAt(0);
        assertEquals("127.0.0.2", srflx.toIceCandidateObj().getTransportAddress().getAddress());
        assertFalse(sd.encode().contains("raddr"));
    }

    @Test
    public void malformedDescriptionsAreRefused() {
        String head = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\n";
        String[] bad = {
            head + "s=-\r\n",                                   // no media section
            head + "not a line\r\nm=audio 1 RTP/AVP 0",          // no '='
            head + "ab=1\r\nm=audio 1 RTP/AVP 0",                // type longer than one char
            head + "m=audio 1 RTP/AVP",                          // no format
            head + "m=audio port RTP/AVP 0",                     // port not a number
            head + "c=XX IP4 127.0.0.1\r\nm=audio 1 RTP/AVP 0",  // not IN
            "v=1\r\nm=audio 1 RTP/AVP 0",                        // version other than 0
            head + "m=audio 1 RTP/AVP 0\r\na=candidate:1 1 UDP 1 127.0.0.1 1 typ host raddr",
        };
        for (String s : bad)
            assertThrows(s, SDPParseException.class, () -> new SDPParser().parse(s));
    }
}
