package com.selrivex.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two ICE agents on loopback gather candidates against the program's own STUN/TURN server (a Stun
 * with its TURN server enabled, on a free port) and run connectivity checks through the relay, as
 * TestProgram does for a pair.
 */
public class IceLoopbackTest {

    /** Rebuilds the candidates from the fields TestProgram exchanges through the rendezvous server. */
    private static Vector<Candidate> asRemote(Vector<Candidate> candidates) {
        Vector<Candidate> remote = new Vector<Candidate>();
        for (Candidate c : candidates) {
            remote.addElement(new Candidate(new Address(c.getTransportAddress().getAddress(),
                    c.getTransportAddress().getPort()), c.getTypePreference(), c.getComponentID(),
                    c.getPriority(), c.getFoundationID()));
        }
        return remote;
    }

    private static boolean hasType(Vector<Candidate> candidates, int typePreference) {
        for (Candidate c : candidates) {
            if (c.getTypePreference() == typePreference) return true;
        }
        return false;
    }

    @Test(timeout = 60000)
    public void twoAgentsGatherAndCheckThroughOwnTurnServer() throws Exception {
        Stun server = new Stun("127.0.0.1", 0);
        server.enableTurnserver(true);
        int port = server.getHostAddress().getPort();
        short[] components = {1};
        Vector<Address> turn = new Vector<Address>();
        turn.addElement(new Address("127.0.0.1", port, Address.TURN_SERVER));
        Vector<Address> stun = new Vector<Address>();
        stun.addElement(new Address("127.0.0.1", port, Address.STUN_SERVER));
        Vector<String> hostA = new Vector<String>();
        hostA.addElement("127.0.0.1");
        Vector<String> hostB = new Vector<String>();
        hostB.addElement("127.0.0.1");
        final Ice controlling = new Ice(turn, hostA, components, true);
        final Ice controlled = new Ice(stun, hostB, components, false);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Vector<Candidate> a = controlling.gatherCandidates();
            Vector<Candidate> b = controlled.gatherCandidates();
            assertTrue("host candidate", hasType(a, 126));
            assertTrue("relayed candidate", hasType(a, 0));
            assertTrue("host candidate", hasType(b, 126));

            // As in TestProgram: the TURN client offers only its relayed candidate
            TestProgram.onlyRelayedCandidates(a);
            final Vector<Candidate> forControlled = asRemote(a);
            final Vector<Candidate> forControlling = asRemote(b);
            Future<Hashtable<String, CandidatePair>> checksA = pool.submit(() -> controlling.startConnectivityChecks(forControlling));
            Future<Hashtable<String, CandidatePair>> checksB = pool.submit(() -> controlled.startConnectivityChecks(forControlled));
            Hashtable<String, CandidatePair> selectedA = checksA.get(30, TimeUnit.SECONDS);
            Hashtable<String, CandidatePair> selectedB = checksB.get(30, TimeUnit.SECONDS);
            assertFalse(selectedA.isEmpty());
            assertFalse(selectedB.isEmpty());
            assertEquals(0, selectedA.get("1").getLocalCandidate().getTypePreference());

            // Data goes over the selected pairs, through the relay
            controlling.send("0th d from 0".getBytes(), 1);
            Future<DataMessage> received = pool.submit(() -> controlled.receive(1));
            DataMessage message = received.get(10, TimeUnit.SECONDS);
            assertNotNull(message);
            assertEquals("0th d from 0", new String(message.getData(), 0, message.getLength()));
        } finally {
            pool.shutdownNow();
            controlling.close();
            controlled.close();
            server.close();
        }
    }
}
