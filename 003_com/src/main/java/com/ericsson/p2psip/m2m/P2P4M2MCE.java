/*
 * Runs the node-side side of P2P4M2M on top of an asynchronous DHT engine, which is created with
 * this object as its callback. Join and leave calls send async stores, removes and lookups. The
 * engine answers through lookupReady, which updates the shared records "short_info", "last_book"
 * and "update_list" and writes them back. A node's name is stored as the key for its proxy
 * endpoint. The blocking getters issue a lookup and then poll every 100 ms until lookupReady
 * publishes a result whose ID matches theirs through the shared resultIsReady and lu_result
 * fields. Lookup IDs are the current time in milliseconds; join and leave IDs also get a suffix.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

/**
 * This class is the main class of our P2P4M2M implementation.
 */
public class P2P4M2MCE extends UnicastRemoteObject implements IP2P4M2MCallback, IM2M {
    /**
     * The configuration file for P2P4M2M.
     */
    public static String CONFIG_FILE;

    /**
     * Logger of this class.
     */
    private P2pSipLogger logger;

    /**
     * The engine for P2P4M2M.
     */
    private IP2P4M2M engine;

    /**
     * Holds all bookkeeping values for this node.
     */
    public Bookkeeping bookData;

    /**
     * The P2P4M2MLookups make sure, that the lookupreadyevent won't be messed up (which lookup was which?). Variables will be overwritten by each lookup.
     */
    private P2P4M2MLookUps lu;

    /**
     * A NameIP is a NodeName accompanied by an IP. The node can be local or peer with this NameIP.
     */
    private NameIP nip;

    /**
     * Is this node joined?.
     */
    private boolean joined;

    /**
     * Is there a result waiting?.
     */
    private volatile boolean resultIsReady;

    /**
     * Is this node the PN?.
     */
    private boolean isPN = false;

    /**
     * Leave lookups still to be processed before the proxy node leaves.
     */
    private int pendingLeaveLookups;

    /**
     * This is the result of the toplevel lookup to be processed further.
     */
    private volatile P2P4M2MLookupResult lu_result;

    /**
     * Zero-filled placeholder stored to initialise and reset entries.
     */
    private static byte[] emptyData = new byte[4];

    /**
     * Creates the engine and initialises the bookkeeping values of this node.
     * 
     * @throws RemoteException
     */
    public P2P4M2MCE() throws RemoteException {
        // Only bootstrap mode below or joinReady set this to true. The getters only print a
        // warning when it is false and still issue their lookup; put refuses to store.
        joined = false;
        logger = P2pSipLogger.getInstance("P2P4M2MCE");
        // The engine gets this object as its callback target, so all of its upcalls (lookupReady,
        // storeReady, joinReady, ...) arrive here. The cast that follows needs the concrete
        // P2P4M2MEngine to reach getName, getIPEndpoint and getConfig.
        engine = new P2P4M2MEngine(this);
        P2P4M2MEngine temp = (P2P4M2MEngine) engine;
        lu = new P2P4M2MLookUps();
        bookData = new Bookkeeping();

        // Bookkeeping
        Record pninfo = new Record(0, temp.getName(), temp.getIPEndpoint(), new Date().getTime(), 0);
        // The proxy-node record has index 0, the engine's name and endpoint, the join time set to
        // now and the leave time 0.
        bookData.setPnode((new ProxyNode(pninfo)));
        logger.logToConsole("P2P4M2MCE: Local IP is " + temp.getIPEndpoint().toString() + ".", 4);
        logger.logToConsole("P2P4M2MCE: Local name is " + temp.getName() + ".", 4);
        // A bootstrap node counts as joined without asyncJoin. It seeds the DHT with a default
        // short_info, the 4-byte zero placeholder for last_book and update_list, and its own name
        // mapped to its endpoint.
        if (temp.getConfig().getBooleanProperty("bootstrapMode") == true) {
            joined = true;
            // The flag byte is 0 here, as in leave entries; join() uses 1.
            NameIP anip = new NameIP(temp.getName(), temp.getIPEndpoint(), (byte) 0);
            UpdateList aul = new UpdateList();
            aul.addnameip(anip);
            bookData.setUlist(aul);
            logger.logToConsole("P2P4M2MCE: Node is Bootstrap ", 4);
            // Each store ID is the current time in milliseconds as a decimal string. storeReady
            // only logs, so the ID is not matched later.
            engine.asyncStore(new Long(new Date().getTime()).toString(), "short_info", new ShortInfo().getBytes());
            engine.asyncStore(new Long(new Date().getTime()).toString(), "last_book", emptyData);
            engine.asyncStore(new Long(new Date().getTime()).toString(), "update_list", emptyData);
            // The name-to-endpoint value uses getIpPortBytes20, the same form join and joinReady
            // store and getIP later parses.
            engine.asyncStore(new Long(new Date().getTime()).toString(), bookData.getPnode().getPn().getName(), bookData
                    .getPnode().getPn().getIp().getIpPortBytes20());
            logger.logToConsole("P2P4M2MCE: Bookkeeping values initialized.", 4);
        }
    }

    /**
     * This method makes a switch-case statement on the lookup IDs of this node Lookup-IDs depend on the last event taking place: join, leave or regular P2P4M2M remote access Only the
     * join-lookup and the leave-lookup have an effect on local bookkeeping variables.
     */
    @Override
    public void lookupReady(P2P4M2MLookupResult result) {
        logger.logToConsole("P2P4M2MCE.lookupReady Result is ready, store result.", 4);
        // Only answers to the four blocking getters' lookups are published to the polling fields.
        // Join and leave answers are never handed to a waiting getter. The getters also compare
        // the lookup ID, so an older answer to another getter is not taken.
        synchronized (this) {
            String id = result.getLookupID();
            if (id.equals(lu.getLookup_getString()) || id.equals(lu.getLookup_getIP())
                    || id.equals(lu.getLookup_getList()) || id.equals(lu.getLookup_getUpdates())) {
                resultIsReady = true;
                lu_result = result;
            }
        }
        printLookUpResult(result);
        String lookup = result.getLookupID();
        // A status of 0 is handled as success and 1 as failure; any other value is only logged.
        if (result.getStatus() == 0) {
            // The join short_info is parsed and added_nodes is incremented, for example 4 becomes
            // 5. It is then cached in bookData and stored back under the same key.
            if (lookup.equals(lu.getLookup_shortinfo_join())) {
                logger.logToConsole("P2P4M2MCE.lookupReady Node has joined, modifying shortinfo.", 4);
                ShortInfo info = ShortInfo.parse(new EncodedSequence(result.getData()));
                int added = info.getAdded_nodes() + 1;
                info.setAdded_nodes(added);
                bookData.setShortinfo(info);
                engine.asyncStore(new Long(new Date().getTime()).toString(), "short_info", info.getBytes());
            } else if (lookup.equals(lu.getLookup_last_book_join())) {
                logger.logToConsole("P2P4M2MCE.lookupReady Node has joined, modifying last book.", 4);
                // If the lookup returned the placeholder array itself, this empty Book is used
                // instead of a parsed one.
                Book book = new Book();
                if (result.getData() != emptyData) {
                    book = Book.parse(new EncodedSequence(result.getData()));
                }
                bookData.setMybook(book);
                // If the proxy node is already in the book, its entry is overwritten with the
                // current record, local nodes included. Otherwise the record is appended.
                int findposition = book.findPN(bookData.getPnode());
                if (findposition >= 0) {
                    book.setPN(bookData.getPnode(), findposition);
                } else {
                    book.insertAtEndPN(bookData.getPnode());
                }
                engine.asyncStore(new Long(new Date().getTime()).toString(), "last_book", book.getBytes());
            } else if (lookup.equals(lu.getLookup_update_list_join())) {
                logger.logToConsole("P2P4M2MCE.lookupReady Node has joined, modifying updatelist.", 4);
                UpdateList ul = new UpdateList();
                if (result.getData() != emptyData) {
                    ul = UpdateList.parse(new EncodedSequence(result.getData()));
                }
                // nip was set by join() with flag 1, so the joining node is recorded as a join
                // entry.
                ul.addnameip(nip);
                bookData.setUlist(ul);
                engine.asyncStore(new Long(new Date().getTime()).toString(), "update_list", ul.getBytes());
            } else if (isLeaveLookup(lookup)) {
                // Leave answers can arrive in any order. Each of the three branches ends in
                // leaveLookupAnswered.
                if (lookup.equals(lu.getLookup_update_list_leave())) {
                    logger.logToConsole("P2P4M2MCE.lookupReady Node is leaving, modifying updatelist.", 4);
                    UpdateList ul = new UpdateList();
                    // Here an empty answer is detected by its length 0, not by comparing it to the
                    // placeholder.
                    if (result.getData().length != 0) {
                        ul = UpdateList.parse(new EncodedSequence(result.getData()));
                    }
                    ul.addnameip(nip);
                    // When the proxy node itself leaves, each of its local-node records is added
                    // as well, with flag 0. For example, a proxy with 2 local nodes adds 3
                    // entries.
                    if (nip.getName().equals(bookData.getPnode().getPn().getName())) {
                        for (int i = 0; i < bookData.getPnode().getNlns(); i++) {
                            Record aln = bookData.getPnode().getLns().elementAt(i);
                            ul.addnameip(new NameIP(aln.getName(), aln.getIp(), (byte) 0));
                        }
                    }
                    bookData.setUlist(ul);
                    engine.asyncStore(new Long(new Date().getTime()).toString(), "update_list", ul.getBytes());
                } else if (lookup.equals(lu.getLookup_last_book_leave())) {
                    logger.logToConsole("P2P4M2MCE.lookupReady Node is leaving, modifying last book.", 4);
                    Book book = new Book();
                    if (result.getData().length != 0) {
                        book = Book.parse(new EncodedSequence(result.getData()));
                    }
                    // The book is rewritten with the proxy record, whose leave time (proxy leave)
                    // or local-node leave time was set in leave().
                    int findposition = book.findPN(bookData.getPnode());
                    // As in the join branch, a proxy node missing from the book is appended.
                    if (findposition >= 0) {
                        book.setPN(bookData.getPnode(), findposition);
                    } else {
                        book.insertAtEndPN(bookData.getPnode());
                    }
                    engine.asyncStore(new Long(new Date().getTime()).toString(), "last_book", book.getBytes());
                } else if (lookup.equals(lu.getLookup_shortinfo_leave())) {
                    logger.logToConsole("P2P4M2MCE.lookupReady Node is leaving, modifying short info.", 4);
                    // departed_nodes is incremented, for example 2 becomes 3, then cached and
                    // stored back.
                    ShortInfo info = ShortInfo.parse(new EncodedSequence(result.getData()));
                    int departed = info.getDeparted_nodes() + 1;
                    info.setDeparted_nodes(departed);
                    bookData.setShortinfo(info);
                    engine.asyncStore(new Long(new Date().getTime()).toString(), "short_info", info.getBytes());
                }
                leaveLookupAnswered();
            } else {
                logger.logToConsole("LookupReady LookUpID is Unknown: " + result.toString(), 4);
            }
        } else if (result.getStatus() == 1) {
            logger.logToConsole("LookupReady results was a FAILURE: " + result.toString(), 4);
            // A failed leave lookup still counts, so the proxy node's leave is not held back.
            if (isLeaveLookup(lookup)) {
                leaveLookupAnswered();
            }
        } else {
            logger.logToConsole("LookupReady results is Strange: " + result.toString(), 4);
        }
    }

    /**
     * Is this the ID of one of the three leave lookups?.
     */
    private boolean isLeaveLookup(String lookup) {
        return lookup.equals(lu.getLookup_shortinfo_leave()) || lookup.equals(lu.getLookup_update_list_leave())
                || lookup.equals(lu.getLookup_last_book_leave());
    }

    /**
     * Counts an answered (or failed) leave lookup. The proxy node leaves the overlay only after all
     * three leave lookups have answered, and isPN is cleared first so asyncLeave is called only once.
     */
    private void leaveLookupAnswered() {
        // leave() sets the count to 3 for a proxy node, so the third answer brings it to 0. For a
        // local-node leave isPN is false and nothing happens.
        if (isPN == true && --pendingLeaveLookups <= 0) {
            isPN = false;
            engine.asyncLeave();
        }
    }

    /**
     * This method assists debugging.
     * 
     * @param result
     */
    private void printLookUpResult(P2P4M2MLookupResult result) {
    }

    /**
     * This method is filling storeready.
     */
    @Override
    public void storeReady(String storeID, P2P4M2MCallbackResult result) {
        // Stores are fire-and-forget here; the result is only logged.
        logger.logToConsole("P2P4M2MCE.storeReady( ): result: " + result, 4);
    }

    /**
     * This method is filling removeready.
     */
    @Override
    public void removeReady(String removeID, P2P4M2MCallbackResult result) {
        // Only logs; leave() does not wait for the remove to finish.
        logger.logToConsole("P2P4M2MCE.removeReady( ): result: " + result, 4);
    }

    /**
     * Issues a lookup for key under a millisecond-time ID and sleeps 100 ms between checks until
     * lookupReady publishes a result with that ID. On success it clears resultIsReady. In every
     * case it returns the raw bytes of lu_result.
     */
    @Override
    public byte[] get(String key) {
        if (joined == false) {
            System.out.println("Please join first!");
        }
        try {
            logger.logToConsole("P2P4M2MCE.get(String).", 4);
            lu.setLookup_getString((new Long(new Date().getTime())).toString());
            // The ID is stored in lu before the lookup is sent, so lookupReady can recognise the
            // answer even if it arrives at once.
            engine.asyncLookup(lu.getLookup_getString(), key);
            while (true) {
                if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getString())) {
                    if (lu_result.getStatus() == 0) {
                        resultIsReady = false;
                    } else {
                        System.out.println("P2P4M2MCE.getIP: The Lookup failed");
                    }
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lu_result.getData();
    }

    /**
     * Unlike the getters, this returns without storing when the node has not joined.
     */
    @Override
    public void put(String key, byte[] value) {
        if (joined == false) {
            System.out.println("Please join first!");
            return;
        }
        engine.asyncStore((new Long(new Date().getTime())).toString(), key, value);
    }

    /**
     * With indht false, coapName joins as a local node of this proxy. With true, this node joins
     * the DHT itself, and the rest happens in joinReady.
     */
    @Override
    public void join(String coapName, boolean indht) {
        logger.logToConsole("P2P4M2MCE.join.", 4);
        // The name is paired with the proxy's endpoint and flag 1. lookupReady adds it to the
        // update list, and leave() later replaces it.
        nip = new NameIP(coapName, bookData.getPnode().getPn().getIp(), (byte) 1);
        if (indht == false) {
            // Node is a WN or LN.
            ProxyNode pn = bookData.getPnode();
            boolean there = false;
            // A known local node keeps its record and index but gets a fresh join time and a leave
            // time of 0. All records with that name are reset.
            for (int i = 0; i < pn.getNlns(); i++) {
                if (coapName.equals(pn.getLns().elementAt(i).getName())) {
                    System.out.println("Old Local Node.");
                    pn.getLns().elementAt(i).setT_join(new Date().getTime());
                    pn.getLns().elementAt(i).setT_leave(0);
                    there = true;
                }
            }
            bookData.setPnode(pn);
            if (there == false) {
                System.out.println("New Local Node. ");
                // A new local node's index is the current count, so with 3 local nodes it gets
                // index 3. It shares the proxy's endpoint.
                Record ln = new Record(pn.getNlns(), coapName, pn.getPn().getIp(), new Date().getTime(), 0);
                pn.addLN(ln);
            }
            bookData.setPnode(pn);
            // The local node's name is mapped to the proxy's endpoint, so getIP for that name
            // returns the proxy's address.
            engine.asyncStore(new Long(new Date().getTime()).toString(), nip.getName(), bookData.getPnode().getPn()
                    .getIp().getIpPortBytes20());
            this.joinlookups();
        } else {
            // Node is a PN.
            logger.logToConsole("P2P4M2MCE.join Node is in DHT.", 4);
            engine.asyncJoin();
            // The proxy record's name is set right after asyncJoin. joinReady then stores it under
            // nip's name, which carries the same coapName.
            bookData.getPnode().getPn().setName(coapName);
        }
    }

    /**
     * Runs when the engine reports that the DHT join is done, for whatever result. It marks the
     * node joined, publishes its name-to-endpoint entry and starts the three join lookups.
     */
    @Override
    public void joinReady(P2P4M2MCallbackResult result) {
        logger.logToConsole("P2P4M2MCE.joinReady( ): result: " + result, 4);
        joined = true;
        engine.asyncStore((new Long(new Date().getTime())).toString(), nip.getName(), bookData.getPnode().getPn()
                .getIp().getIpPortBytes20());
        this.joinlookups();
    }

    /**
     * This method makes asyncLookups for joining nodes. The results are evaluated in the lookupready upcall.
     */
    private void joinlookups() {
        logger.logToConsole("P2P4M2MCE.joinlookups.", 4);
        logger.logToConsole("P2P4M2MCE.joinReady( ): Now Looking for: short_info", 4);
        // The suffix keeps the three IDs distinct when they are created in the same millisecond,
        // which lookupReady needs to route each answer.
        lu.setLookup_shortinfo_join((new Long(new Date().getTime())).toString() + "shortinfo_join");
        engine.asyncLookup(lu.getLookup_shortinfo_join(), "short_info");

        logger.logToConsole("P2P4M2MCE.joinReady( ): Now Looking for: update_list", 4);
        lu.setLookup_update_list_join((new Long(new Date().getTime())).toString() + "update_list_join");
        engine.asyncLookup(lu.getLookup_update_list_join(), "update_list");

        logger.logToConsole("P2P4M2MCE.joinReady( ): Now Looking for: last_book", 4);
        lu.setLookup_last_book_join((new Long(new Date().getTime())).toString() + "last_book_join");
        engine.asyncLookup(lu.getLookup_last_book_join(), "last_book");
    }

    /**
     * This method deals with leaving nodes be it PN or LN.
     */
    @Override
    public void leave(String coapName) {
        // isPN is cleared first, so only a proxy leave turns on the leave countdown. nip gets flag
        // 0 so lookupReady records a leave entry.
        isPN = false;
        nip = new NameIP(coapName, bookData.getPnode().getPn().getIp(), (byte) 0);
        if (coapName.equals(bookData.getPnode().getPn().getName())) {
            isPN = true;
            // This must be set before leavelookups sends the lookups, because each answer
            // decrements it.
            pendingLeaveLookups = 3;
            // Checking whether it's a local node or a PN
            logger.logToConsole("P2P4M2MCE.leave Node is PN or WN.", 4);
            bookData.getPnode().getPn().setT_leave(new Date().getTime());
        } else if (!coapName.equals(bookData.getPnode().getPn().getName())) {
            logger.logToConsole("P2P4M2MCE.leave Node is LN.", 4);
            ProxyNode pn = bookData.getPnode();
            for (int i = 0; i < pn.getNlns(); i++) {
                if (coapName.equals(pn.getLns().elementAt(i).getName())) {
                    pn.getLns().elementAt(i).setT_leave(new Date().getTime());
                }
            }
            bookData.setPnode(pn);
        }
        // In both cases the name's endpoint entry is removed and the three leave lookups are
        // started.
        engine.asyncRemove(new Long(new Date().getTime()).toString(), coapName);
        leavelookups();
    }

    /**
     * Sends the leave lookups for the three shared records. lookupReady handles the answers, and
     * for a proxy node the third answer triggers asyncLeave.
     */
    private void leavelookups() {
        logger.logToConsole("P2P4M2MCE.leavelookups.", 4);
        lu.setLookup_shortinfo_leave((new Long(new Date().getTime())).toString() + "shortinfo_leave");
        engine.asyncLookup(lu.getLookup_shortinfo_leave(), "short_info");

        lu.setLookup_update_list_leave((new Long(new Date().getTime())).toString() + "update_list_leave");
        engine.asyncLookup(lu.getLookup_update_list_leave(), "update_list");

        lu.setLookup_last_book_leave((new Long(new Date().getTime())).toString() + "last_book_leave");
        engine.asyncLookup(lu.getLookup_last_book_leave(), "last_book");
    }

    /**
     * Only logs. The proxy's DHT leave is requested by leaveLookupAnswered, not here.
     */
    @Override
    public void leaveReady(P2P4M2MCallbackResult result) {
        logger.logToConsole("P2P4M2MCE.leaveReady( ): result: " + result, 4);
    }

    /**
     * Polls like get, but parses the stored value as an IPEndpoint. If the lookup fails or throws,
     * the freshly constructed default IPEndpoint is returned.
     */
    @Override
    public IPEndpoint getIP(String key) {
        IPEndpoint ip = new IPEndpoint();
        if (joined == false) {
            System.out.println("Please join first!");
        }
        try {
            logger.logToConsole("P2P4M2MCE.getIP.", 4);
            lu.setLookup_getIP((new Long(new Date().getTime())).toString());
            engine.asyncLookup(lu.getLookup_getIP(), key);
            while (true) {
                if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getIP())) {
                    if (lu_result.getStatus() == 0) {
                        ip = IPEndpoint.parse(new EncodedSequence(lu_result.getData()));
                        resultIsReady = false;
                    } else {
                        System.out.println("P2P4M2MCE.getIP: The Lookup failed");
                    }
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Reads the shared last_book record with the same polling scheme. An empty Book is returned if
     * the lookup fails.
     */
    @Override
    public Book getList() {
        Book book = new Book();
        if (joined == false) {
            System.out.println("Please join first!");
        }
        try {
            logger.logToConsole("P2P4M2MCE.getList.", 4);
            lu.setLookup_getList((new Long(new Date().getTime())).toString());
            engine.asyncLookup(lu.getLookup_getList(), "last_book");
            while (true) {
                if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getList())) {
                    if (lu_result.getStatus() == 0) {
                        book = Book.parse(new EncodedSequence(lu_result.getData()));
                        resultIsReady = false;
                    } else {
                        System.out.println("P2P4M2MCE.getList: The Lookup failed");
                    }
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    /**
     * Reads the shared update_list with the same polling scheme and returns an empty UpdateList if
     * nothing is parsed. listRead records a successful read for the reset below.
     */
    @Override
    public UpdateList getUpdates() {
        UpdateList uls = new UpdateList();
        boolean listRead = false;
        if (joined == false) {
            System.out.println("Please join first!");
        }
        try {
            logger.logToConsole("P2P4M2MCE.getUpdates.", 4);
            lu.setLookup_getUpdates((new Long(new Date().getTime())).toString());
            engine.asyncLookup(lu.getLookup_getUpdates(), "update_list");
            while (true) {
                if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getUpdates())) {
                    if (lu_result.getStatus() == 0) {
                        // The array equals check compares references, so it matches only when the
                        // returned data is the placeholder array itself.
                        if (lu_result.getData().equals(emptyData)) {
                            System.out.println("P2P4M2MCE.getUpdates: UpdateList is empty");
                        } else {
                            uls = UpdateList.parse(new EncodedSequence(lu_result.getData()));
                        }
                        listRead = true;
                        resultIsReady = false;
                    } else {
                        System.out.println("P2P4M2MCE.getUpdates: The Lookup failed");
                    }
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.logToConsole("P2P4M2MCE.getUpdates Storing 0 in List.", 4);
        // Reading the update list also resets it to the placeholder, so each update is handed out
        // once; after a failed lookup the list is kept.
        if (listRead) {
            engine.asyncStore(new Long(new Date().getTime()).toString(), "update_list", emptyData);
        }
        return uls;
    }

    /**
     * This method returns the Bookkeeping Data class containing information about the P2P4M2MCE.
     * 
     * @return
     */
    @Override
    public Bookkeeping getBookData() {
        // The live Bookkeeping object is returned, so callers see later changes made by
        // lookupReady, join and leave.
        return bookData;
    }
}
