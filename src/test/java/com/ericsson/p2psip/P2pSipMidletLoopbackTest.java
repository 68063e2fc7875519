package com.ericsson.p2psip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.ericsson.jiam.LoopbackProgram;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.NeighborList;
import com.ericsson.p2psip.chord.SrvDscUtils;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.EmptyMeasurementData;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

/**
 * A bootstrap peer and two joining peers of the Chord overlay on 127.0.0.1, each in its own JVM
 * (the peer keeps static state), driven through the console menu as a user would: both join, a
 * lookup of the other peer's user name finds it, a name nobody holds is not found and exit prints
 * the uptime.
 */
public class P2pSipMidletLoopbackTest {

    private static final int BP_PORT = 17080;

    private final List<LoopbackProgram> peers = new ArrayList<LoopbackProgram>();

    private static LoopbackProgram peer(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("-cfgFile", "config/p2psip-peer.cfg"));
        all.addAll(Arrays.asList(args));
        return new LoopbackProgram(P2pSipMidlet.class.getName(), all.toArray(new String[0]));
    }

    private LoopbackProgram joiningPeer(int port, String user) throws Exception {
        LoopbackProgram p = peer("-port", String.valueOf(port), "-bootstrapMode", "no",
                "-bootstrapPeerIP", "127.0.0.1", "-bootstrapPeerPort", String.valueOf(BP_PORT),
                "-userCommandMode", "yes", "-user", user);
        peers.add(p);
        return p;
    }

    @Test(timeout = 90000)
    public void peersJoinAndLookUpEachOther() throws Exception {
        LoopbackProgram alice = peer("-port", String.valueOf(BP_PORT), "-bootstrapMode", "yes",
                "-userCommandMode", "yes", "-user", "alice");
        peers.add(alice);
        assertTrue(alice.output(), alice.waitFor(0, 15000, "Creating user 'alice'"));

        LoopbackProgram bob = joiningPeer(BP_PORT + 1, "bob");
        assertTrue(bob.output(), bob.waitFor(0, 15000, "Creating user 'bob'"));
        bob.type("1");
        assertTrue(bob.output(), bob.waitFor(0, 20000, "Join done"));

        LoopbackProgram carol = joiningPeer(BP_PORT + 2, "carol");
        assertTrue(carol.output(), carol.waitFor(0, 15000, "Creating user 'carol'"));
        carol.type("1");
        assertTrue(carol.output(), carol.waitFor(0, 20000, "Join done"));
        // Join done comes before carol's contact record is stored at its peer; a lookup before that is a 404.
        assertTrue(carol.output(), carol.waitFor(0, 20000, "User registration done"));

        int m = bob.mark();
        bob.type("2", "carol");
        assertTrue(bob.output(), bob.waitFor(m, 15000, "Result of"));

        m = carol.mark();
        carol.type("2", "bob");
        assertTrue(carol.output(), carol.waitFor(m, 15000, "Result of"));

        m = bob.mark();
        bob.type("2", "nobody");
        assertTrue(bob.output(), bob.waitFor(m, 15000, "Lookup", "404"));

        m = bob.mark();
        bob.type("4");
        assertTrue(bob.output(), bob.waitFor(m, 15000, "Uptime (seconds)"));
    }

    /**
     * A peer with several connections under one key: closing one leaves the others registered, and
     * closing all of them closes each (a close unregisters the connection, as P2ppIPConnection does).
     */
    @Test
    public void connectionTableKeepsAndClosesEachConnectionOfAPeer() throws Exception {
        final ConnectionTable table = new ConnectionTable();
        final List<P2ppIPConnection> closed = new ArrayList<P2ppIPConnection>();
        PeerID key = ConnectionManager.createConnectionKey("127.0.0.1", BP_PORT, "tcp");
        P2ppIPConnection[] conns = new P2ppIPConnection[3];
        for (int i = 0; i < conns.length; i++) {
            conns[i] = new P2ppIPConnection(null, null, false, key) {
                protected String getTransport() {
                    return "tcp";
                }

                public SocketIO getSocketIO() {
                    return null;
                }

                protected void close(boolean informCore, boolean sendCloseMessage, boolean isFailure, boolean isLeaving) {
                    closed.add(this);
                    table.unregisterConnection(this);
                }
            };
            table.put(key, conns[i]);
        }
        table.unregisterConnection(conns[0]);
        assertEquals(Arrays.asList(conns[1], conns[2]), table.get(key));
        table.closeAllConnections(false);
        assertEquals(Arrays.asList(conns[1], conns[2]), closed);
        assertEquals(0, table.size());
    }

    /** Three equal peers in a row (e.g. the same successor reported three times) leave one. */
    @Test
    public void removeDuplicatesLeavesOneOfThreeEqualPeers() {
        Vector peers = new Vector();
        for (int i = 0; i < 3; i++) {
            peers.addElement(new Peer(new PeerID(new byte[20]), new IPEndpoint("127.0.0.1", BP_PORT)));
        }
        NeighborList.removeDuplicates(peers);
        assertEquals(1, peers.size());
    }

    /** A TURN server discovery that found no server does not stop the next one from completing. */
    @Test
    public void turnServerDiscoveryCompletesAfterAFailedRound() {
        ChordData data = new ChordData() {
            public void setState(int state) {
            }

            public synchronized void informApplication(DHTEvent event) {
            }

            public MeasurementData getMeasurementData() {
                return new EmptyMeasurementData();
            }
        };
        ChordStateContext context = new ChordStateContext(data, P2pSipLogger.getInstance());
        SrvDscUtils discovery = new SrvDscUtils();
        assertFalse(discovery.handleRedirResult(context, new RedirGetResult(0, null)));
        RedirTurnServer server = new RedirTurnServer((short) 0, 0L, new byte[20], new byte[0], (byte) 4,
                "127.0.0.1", (short) BP_PORT, (short) 0, (short) 10);
        assertTrue(discovery.handleRedirResult(context, new RedirGetResult(0, server)));
    }

    @After
    public void stopPeers() throws Exception {
        for (LoopbackProgram p : peers) {
            try {
                p.type("4");
            } catch (Exception e) {
                // already gone
            }
        }
        for (LoopbackProgram p : peers) {
            if (!p.process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                p.process.destroyForcibly();
            }
        }
    }
}
