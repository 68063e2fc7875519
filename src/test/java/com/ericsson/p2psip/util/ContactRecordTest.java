package com.ericsson.p2psip.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactRecordTest {

    @Test
    public void contactSurvivesEncodeDecodeWithAPortAbove32767() {
        byte[] id = new byte[20];
        id[0] = 0x42;
        ContactRecord sent = new ContactRecord("alice", new Peer(new PeerID(id, 20), new IPEndpoint("127.0.0.1", 40000)), 1);
        ContactRecord read = new ContactRecord(null, sent.getBytes(), 20, 60, 1);
        assertEquals("127.0.0.1", read.getIpEndpoint().getIpAddress());
        assertEquals(40000, read.getIpEndpoint().getPort());
        assertEquals(sent.getPeerID().toString(), read.getPeerID().toString());
    }
}
