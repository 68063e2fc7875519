package com.ericsson.p2psip.p2ppparser;

import static org.junit.Assert.*;

import com.ericsson.p2psip.selftuning.FailureHistory;
import com.ericsson.p2psip.selftuning.FailureRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** P2PP encode/parse through P2ppMessage and P2ppParser, with the parser's rejections. */
public class P2ppCodecTest {

    private static byte[] id(int seed) {
        byte[] b = new byte[20];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (seed + i * 13);
        return b;
    }

    /** A client's Publish: Peer-Info (Unhashed-ID, IPv4 Address-Info), Request-Options, Resource-Object with Expires. */
    static byte[] publish(long tid) {
        P2ppMessage m = new P2ppMessage(CommonHeader.REQUEST, false, 9);
        m.commonHeader.transactionId(tid);
        m.commonHeader.ttl((short) 200);
        PeerInfo pi = new PeerInfo(0, 20, id(0x81), (short) 20);
        pi.add(new UnhashedID(1, 5, "alice".getBytes()));
        pi.add(new AddressInfo(0, (byte) 1, (byte) 0, (byte) 4, (byte) 1, (byte) 1, 0x7EFFFFFF,
                (byte) 0, (byte) 0, 5060, new byte[] {127, 0, 0, 1}));
        m.peerInfos.addElement(pi);
        m.requestOptions = new RequestOptions(0, true, false, false, false, false, false, true);
        ResourceObject ro = new ResourceObject(0, true, (short) 1, id(7), "sip:alice@127.0.0.1".getBytes(), 20);
        ro.add(new Expires(0, 3600));
        m.resourceObjects.addElement(ro);
        return m.encode();
    }

    /** Parses the bytes and checks that the parsed message encodes to the same bytes. */
    static P2ppMessage parse(byte[] wire) throws Exception {
        P2ppMessage d = new P2ppMessage();
        assertTrue(new P2ppParser(20).parse(wire, d));
        assertArrayEquals(wire, d.encode());
        return d;
    }

    @Test
    public void publishSurvivesEncodeParseEncode() throws Exception {
        P2ppMessage d = parse(publish(0x8000000000000001L));

        assertTrue(d.isRequest());
        assertEquals(9, d.requestType());
        assertFalse(d.commonHeader.getPBit());
        assertEquals(200, d.commonHeader.ttl());
        assertEquals(0x8000000000000001L, d.commonHeader.transactionId());
        PeerInfo pi = (PeerInfo) d.peerInfos.elementAt(0);
        assertArrayEquals(id(0x81), pi.getPeerID());
        assertEquals("alice", new String(pi.getUnhashedID().getValue()));
        assertEquals("127.0.0.1", pi.getFirstAddressInfo().getPeerAddressAsString());
        assertEquals(5060, pi.getFirstAddressInfo().getPort());
        assertEquals(0x7EFFFFFF, pi.getFirstAddressInfo().getPriority());
        assertTrue(d.requestOptions.iBit && d.requestOptions.sBit && !d.requestOptions.pBit);
        ResourceObject ro = (ResourceObject) d.resourceObjects.elementAt(0);
        assertArrayEquals(id(7), ro.getResourceID());
        assertEquals("sip:alice@127.0.0.1", new String(ro.getResourceObject()));
        assertEquals(3600, ro.getExpires().getExpiryTime());
    }

    @Test
    public void rangeLookupAndResponseWithRelayedAddressAndPayloadSurviveEncodeParseEncode() throws Exception {
        P2ppMessage lookup = new P2ppMessage(CommonHeader.REQUEST, true, 6);
        lookup.pLookup = new PLookup(0, 5, true, id(1), id(200), 20);
        PLookup pl = parse(lookup.encode()).pLookup;
        assertTrue(pl.getRBit());
        assertEquals(5, pl.getNum());
        assertArrayEquals(id(1), pl.getFirstPeerID());

        P2ppMessage ok = new P2ppMessage(CommonHeader.RESPONSE, true, 6, 200);
        PeerInfo pi = new PeerInfo(0, 20, id(3), (short) 20);
        AddressInfo ai = new AddressInfo(0, (byte) 1, (byte) 0, (byte) 4, (byte) 2, (byte) 1, 100,
                (byte) 0, (byte) 2, 40000, new byte[] {127, 0, 0, 2});
        ai.setRelAddr(new IPEndpoint("127.0.0.1", 5000));
        pi.add(ai);
        ok.peerInfos.addElement(pi);
        ok.setPayload(new Payload(1, "hello".getBytes()));
        P2ppMessage d = parse(ok.encode());
        assertEquals("hello", new String(d.getPayload().getData()));
        assertTrue(d.isResponse() && d.commonHeader.getPBit());
        assertEquals(200, d.responseCode());
        AddressInfo dai = ((PeerInfo) d.peerInfos.elementAt(0)).getFirstAddressInfo();
        assertEquals(5000, dai.getRelAddr().getPort());
        assertEquals("127.0.0.1", dai.getRelAddr().getIpAddress());
    }

    @Test
    public void resourceObjectsWithOwnIdLengthOrEmptyObjectSurviveEncodeParseEncode() throws Exception {
        // Without a fixed hash length the Resource-ID carries its own length field.
        P2ppMessage m = new P2ppMessage(CommonHeader.REQUEST, false, 9);
        m.resourceObjects.addElement(new ResourceObject(0, true, (short) 1, "carol".getBytes(),
                "sip:carol@127.0.0.1".getBytes(), 0));
        byte[] wire = m.encode();
        P2ppMessage d = new P2ppMessage();
        assertTrue(new P2ppParser(0).parse(wire, d));
        ResourceObject ro = (ResourceObject) d.resourceObjects.elementAt(0);
        assertEquals("carol", new String(ro.getResourceID()));
        assertEquals("sip:carol@127.0.0.1", new String(ro.getResourceObject()));
        assertArrayEquals(wire, d.encode());

        // An included but empty Resource-Object, also as printed by debug logging.
        P2ppMessage e = new P2ppMessage(CommonHeader.RESPONSE, true, 10, 200);
        e.resourceObjects.addElement(new ResourceObject(0, true, (short) 1, id(9), new byte[0], 20));
        d = parse(e.encode());
        assertTrue(d.resourceObjects.elementAt(0).toString().contains("I-bit: true"));
    }

    @Test
    public void streamBufferYieldsEveryMessageButADatagramOnlyItsFirst() throws Exception {
        byte[] a = publish(1), b = publish(2);
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);

        Vector tcp = new Vector();
        assertEquals(2, new P2ppParser(20).parse(both, tcp, "tcp"));
        assertEquals(2L, ((P2ppMessage) tcp.elementAt(1)).commonHeader.transactionId());
        assertEquals(1, new P2ppParser(20).parse(both, new Vector(), "udp"));
    }

    @Test
    public void nonP2ppTruncatedAndOverlongInputIsRefused() throws Exception {
        // A STUN Binding Request: its magic cookie is not P2PP's.
        byte[] stun = {0, 1, 0, 0, 0x21, 0x12, (byte) 0xA4, 0x42, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        assertThrows(NotP2ppMessageException.class, () -> new P2ppParser(20).parse(stun, new P2ppMessage()));

        byte[] wire = publish(3);
        assertFalse(new P2ppParser(20).parse(Arrays.copyOf(wire, 19), new P2ppMessage()));
        assertFalse(new P2ppParser(20).parse(Arrays.copyOf(wire, wire.length - 3), new P2ppMessage()));

        // First TLV (Peer-Info) claims more bytes than the message holds.
        byte[] overlong = wire.clone();
        overlong[22] = 0x7F;
        assertFalse(new P2ppParser(20).parse(overlong, new P2ppMessage()));
    }

    /** A forwarded request is a copy of the received one: its failure records keep their network size estimates. */
    @Test
    public void copiedMessageKeepsTheNetworkSizesOfItsFailures() throws Exception {
        FailureHistory history = new FailureHistory(20);
        history.addFailure(new PeerID(id(3)), 500);
        P2ppMessage m = new P2ppMessage(CommonHeader.REQUEST, false, 9);
        m.setFailureHistory(new Failures(history));

        P2ppMessage d = new P2ppMessage();
        assertTrue(new P2ppParser(20).parse(new P2ppMessage(m).encode(), d));
        FailureRecord failure = (FailureRecord) d.getFailureHistory().getFailures().elementAt(0);
        assertEquals(500, failure.getNetworkSize());
    }
}
