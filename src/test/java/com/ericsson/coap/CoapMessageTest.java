package com.ericsson.coap;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** CoapMessage encoding (header bits, option deltas and lengths) and decoding of the bytes back. */
public class CoapMessageTest {

    private static String value(Vector options, int i) {
        return new String(((CoapOption) options.elementAt(i)).getValue());
    }

    @Test
    public void confirmableGetWithOptionsRoundTrips() {
        CoapMessage get = new CoapMessage(MessageType.CONFIRMABLE, RequestMethod.GET, (short) 0xBEEF);
        get.addOption(new UriPathOption("nodeb"));
        get.addOption(new UriHostOption("127.0.0.1"));
        get.addOption(new UriPathOption("ln0"));
        get.addOption(new UriQueryOption("sensor=temperature")); // 18 bytes: length nibble 15 + 3
        get.addOption(new UriPortOption(5683));
        byte[] wire = get.encode().getData();

        assertEquals(0x45, wire[0] & 0xff);       // version 1, CON, 5 options
        assertEquals(RequestMethod.GET, wire[1]);
        assertEquals(0xBEEF, ((wire[2] & 0xff) << 8) | (wire[3] & 0xff));
        assertEquals(0x59, wire[4] & 0xff);       // Uri-Host first: delta 5, length 9
        assertEquals(0x6F, wire[wire.length - 20] & 0xff); // Uri-Query: delta 15-9, extended length
        assertEquals(3, wire[wire.length - 19]);

        CoapMessage d = new CoapMessage(wire);
        assertEquals(MessageType.CONFIRMABLE, d.getType());
        assertEquals(RequestMethod.GET, d.getCode());
        assertEquals((short) 0xBEEF, d.getMessageId());
        assertFalse(d.isResponse());
        Vector path = d.getOptions("Uri-Path");
        assertEquals("nodeb", value(path, 0));
        assertEquals("ln0", value(path, 1));
        assertEquals("127.0.0.1", value(d.getOptions("Uri-Host"), 0));
        assertEquals("sensor=temperature", value(d.getOptions("Uri-Query"), 0));
        assertArrayEquals(new byte[] {0, 0, 0x16, 0x33}, ((CoapOption) d.getOptions("Uri-Port").elementAt(0)).getValue());
        assertArrayEquals(wire, d.encode().getData());
    }

    @Test
    public void payloadFollowsTheOptionsOfAResponse() {
        CoapMessage ack = new CoapMessage(MessageType.ACK, (byte) 69, (short) 7);
        ack.addOption(new ContentFormatOption(0));
        ack.setPayload("22.3 C".getBytes());
        CoapMessage d = new CoapMessage(ack.encode().getData());
        assertTrue(d.isResponse());
        assertEquals(MessageType.ACK, d.getType());
        assertEquals(1, d.getOptions("Content-Type").size());
        assertEquals("22.3 C", new String(d.getPayload()));
    }

    @Test
    public void proxyUriLongerThan127BytesRoundTrips() {
        String uri = "coap://127.0.0.1:5683/" + "a".repeat(180);
        CoapMessage get = new CoapMessage(MessageType.CONFIRMABLE, RequestMethod.GET, (short) 1);
        get.addOption(new ProxyUriOption(uri));
        CoapMessage d = new CoapMessage(get.encode().getData());
        assertEquals(uri, value(d.getOptions("Proxy-Uri"), 0));
    }

    @Test
    public void shortOrGarbledDatagramsAreRefused() {
        byte[][] bad = {
            {0x40, 0x01},                                              // shorter than the header
            {0x41, 0x01, 0, 1, (byte) 0x95, 'a', 'b'},                 // Uri-Path of 5 bytes, 2 present
            {0x41, 0x01, 0, 1, (byte) 0x21, 0x3C},                     // option 2 (Max-Age) not handled
        };
        for (byte[] b : bad)
            assertThrows(RuntimeException.class, () -> new CoapMessage(b));
    }
}
