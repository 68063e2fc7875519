package com.ericsson.p2psip.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

/** IPEndpoint's 20-byte encoding (as stored in M2M bookkeeping records) read back. */
public class IPEndpointTest {

    private static IPEndpoint roundTrip(IPEndpoint ipe) {
        EncodedSequence es = new EncodedSequence(20);
        ipe.encode(es);
        es.setPos(0);
        return IPEndpoint.parse(es);
    }

    @Test
    public void ipv4AndIpv6EndpointsSurviveEncodeAndParse() {
        IPEndpoint v4 = roundTrip(new IPEndpoint("127.0.0.1", 4564));
        assertEquals("127.0.0.1", v4.getIpAddress());
        assertEquals(4564, v4.getPort());

        // Zero bytes in the middle of an IPv6 address, and a trailing "::".
        IPEndpoint v6 = roundTrip(new IPEndpoint("2001:db8:0:0:1::", 5060));
        assertEquals(IPAddrUtils.ipBytesToStr(new byte[] { 0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 }),
                v6.getIpAddress());
        assertEquals(5060, v6.getPort());
    }

    @Test
    public void hostNameEndpointIsEncodedAsItsAddress() {
        IPEndpoint ipe = roundTrip(new IPEndpoint("localhost", 5683));
        assertEquals("127.0.0.1", ipe.getIpAddress());
        assertEquals(5683, ipe.getPort());
    }
}
