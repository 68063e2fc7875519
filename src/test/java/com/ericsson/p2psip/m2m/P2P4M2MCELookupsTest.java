package com.ericsson.p2psip.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ericsson.p2psip.util.IPEndpoint;

/**
 * A local node's join and leave each issue their three bookkeeping lookups (short_info,
 * update_list, last_book) at once, as the program does; the overlay answers only after all three
 * are out, and each answer must reach its own branch, even when all were made in one millisecond.
 */
public class P2P4M2MCELookupsTest {

    /** The overlay as seen by P2P4M2MCE: it keeps each lookup (ID, key) to be answered later. */
    private static class Overlay implements IP2P4M2M {
        final List<String[]> lookups = new ArrayList<String[]>();

        public void asyncLookup(String id, String key) {
            lookups.add(new String[] { id, key });
        }

        public void asyncJoin() {}
        public void asyncLeave() {}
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
}
