package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * A local node's join and leave each issue their three bookkeeping lookups (short_info,
 * update_list, last_book) at once, as the program does; the overlay answers only after all three
 * are out, and each answer must reach its own branch, even when all were made in one millisecond.
 */
public class P2P4M2MCELookupsTest {

    /** The overlay as seen by P2P4M2MCE: it keeps each lookup (ID, key) to be answered later. */
    private static class Overlay implements IP2P4M2M {
        final List<String[]> lookups = new CopyOnWriteArrayList<String[]>();
        int leaves;

        public void asyncLookup(String id, String key) {
            lookups.add(new String[] { id, key });
        }

        public void asyncJoin() {}
        public void asyncLeave() {
            leaves++;
        }
        public void asyncLookup(String id, byte[] key) {}
        public void asyncStore(String id, String key, byte[] value) {}
        public void asyncStore(String id, byte[] key, byte[] value) {}
        public void asyncRemove(String id, String key) {}
        public void asyncRemove(String id, byte[] key) {}
    }

    private static void answer(P2P4M2MCE ce, Overlay overlay, ShortInfo info, UpdateList ul, Book book) {
        for (String[] l : overlay.lookups) {
            byte[] data = l[1].equals("short_info") ? info.getBytes()
                    : l[1].equals("update_list") ? ul.getBytes() : book.getBytes();
            ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.SUCCESS, data, l[0]));
        }
        overlay.lookups.clear();
    }

    @Test(timeout = 30000)
    public void joinAndLeaveResultsReachTheirOwnBranch() throws Exception {
        P2P4M2MCE.CONFIG_FILE = M2MLoopbackTest.config("rmi", 17106).getPath();
        P2P4M2MCE ce = new P2P4M2MCE();
        Overlay overlay = new Overlay();
        Field engine = P2P4M2MCE.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(ce, overlay);

        UpdateList ul = new UpdateList();
        ul.addnameip(new NameIP("node0", new IPEndpoint("127.0.0.1", 7100), (byte) 1));
        Book book = new Book();
        book.insertAtEndPN(new ProxyNode(new Record(0, "node0", new IPEndpoint("127.0.0.1", 7100), 1, 0)));

        ce.join("ln0", false);
        assertEquals(3, overlay.lookups.size());
        answer(ce, overlay, new ShortInfo(1, 0), ul, book);
        assertEquals(2, ce.bookData.getShortinfo().getAdded_nodes());
        UpdateList joined = ce.bookData.getUlist();
        assertEquals(2, joined.getNupdts());
        assertEquals("[ln0 | 127.0.0.3:17106 | 1]", joined.getNameiplist().get(1).toString());
        assertEquals(2, ce.bookData.getMybook().getNpns());

        ce.leave("ln0");
        answer(ce, overlay, ce.bookData.getShortinfo(), joined, ce.bookData.getMybook());
        assertEquals(1, ce.bookData.getShortinfo().getDeparted_nodes());
        assertEquals("[ln0 | 127.0.0.3:17106 | 0]", ce.bookData.getUlist().getNameiplist().get(2).toString());
    }
    /** Each test has its own port, since the engine of a P2P4M2MCE keeps its server port open. */
    private static P2P4M2MCE withOverlay(Overlay overlay, int port) throws Exception {
        P2P4M2MCE.CONFIG_FILE = M2MLoopbackTest.config("rmi", port).getPath();
        P2P4M2MCE ce = new P2P4M2MCE();
        Field engine = P2P4M2MCE.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(ce, overlay);
        return ce;
    }

    /** The proxy node leaves the overlay once all three leave lookups have answered, one of them failing. */
    @Test(timeout = 30000)
    public void proxyNodeLeavesAfterItsThreeLeaveLookups() throws Exception {
        Overlay overlay = new Overlay();
        P2P4M2MCE ce = withOverlay(overlay, 17107);

        ce.leave(ce.bookData.getPnode().getPn().getName());
        assertEquals(3, overlay.lookups.size());
        String[] shortInfo = overlay.lookups.get(0), updateList = overlay.lookups.get(1), lastBook = overlay.lookups.get(2);
        // the stored book does not hold this proxy node yet
        ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.SUCCESS, new Book().getBytes(), lastBook[0]));
        ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.SUCCESS, new ShortInfo(1, 0).getBytes(), shortInfo[0]));
        assertEquals(0, overlay.leaves);
        ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.FAILURE, new byte[0], updateList[0]));
        assertEquals(1, overlay.leaves);
        assertEquals(1, ce.bookData.getShortinfo().getDeparted_nodes());
    }

    /** A local node whose name is longer than the 32-byte name field joins; its update list entry keeps the first 32 bytes. */
    @Test(timeout = 30000)
    public void localNodeWithALongNameJoins() throws Exception {
        Overlay overlay = new Overlay();
        P2P4M2MCE ce = withOverlay(overlay, 17109);
        String name = "temperature-sensor-kitchen-second-floor";
        ce.join(name, false);
        answer(ce, overlay, new ShortInfo(1, 0), new UpdateList(), new Book());
        UpdateList stored = UpdateList.parse(new EncodedSequence(ce.bookData.getUlist().getBytes()));
        assertEquals(name.substring(0, 32), stored.getNameiplist().get(0).getName());
    }

    /** A get waiting for its answer is not taken over by a join's bookkeeping answer arriving right after. */
    @Test(timeout = 30000)
    public void getKeepsItsAnswerWhenABookkeepingAnswerFollows() throws Exception {
        final Overlay overlay = new Overlay();
        final P2P4M2MCE ce = withOverlay(overlay, 17108);
        ce.join("ln1", false);
        String[] joinShortInfo = overlay.lookups.get(0);
        overlay.lookups.clear();

        final byte[][] got = new byte[1][];
        Thread getter = new Thread() {
            public void run() {
                got[0] = ce.get("temperature");
            }
        };
        getter.setDaemon(true);
        getter.start();
        while (overlay.lookups.isEmpty()) {
            Thread.sleep(10);
        }
        ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.SUCCESS, "21".getBytes(), overlay.lookups.get(0)[0]));
        ce.lookupReady(new P2P4M2MLookupResult(P2P4M2MLookupResult.SUCCESS, new ShortInfo(1, 0).getBytes(), joinShortInfo[0]));
        getter.join(5000);
        assertFalse("get never returned", getter.isAlive());
        assertEquals("21", new String(got[0]));
    }
}
