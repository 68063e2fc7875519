package com.ericsson.p2psip.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PresenceStatusTest {

    @Test
    public void anOfflineNotifyIsReadBackAsOffline() throws Exception {
        String body = PresenceStatus.getNotifyContent(PresenceStatus.OFFLINE,
                new Buddy("alice", "sip:alice@127.0.0.1"), "active");
        assertEquals(PresenceStatus.OFFLINE, PresenceStatus.getStatusFromNotifyBody(body));
        String body1 = com.ericsson.p2psip.presence.PresenceStatus.buildDocument(PresenceStatus.OFFLINE,
                new com.ericsson.p2psip.presence.Buddy("alice", "sip:alice@127.0.0.1"), "active");
        assertEquals(PresenceStatus.OFFLINE, com.ericsson.p2psip.presence.PresenceStatus.parseStatus(body1));
    }
}
