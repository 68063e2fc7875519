package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main class for the M2M Node
 */
public class P2P4M2MMain implements P2PEngineListener {

	/**
	 * Set by main (from "-c file") before the node is built; ConfigLoader reads it.
	 */
	public static String configFile;
	
	private Log log;

	private P2PEngineApi dht; //handles the DHT
	
	/*This is the storage of our application*/
	private Bookkeeping bookkeeping;
	
	/*Now get lookupIds to check their value in the results*/
	private TextRecord lookupIds;
	
	private BufferedReader reader;
	

	private boolean joined;

	/* Set while this node itself is leaving: the overlay leave follows the bookkeeping updates */
	private boolean leaving;

	/* Leave lookups of this node that have not yet been answered */
	private int leaveLookups;

	/* The node (name, endpoint, join/leave flag) that the pending join or leave lookups record */
	private NameIP changedNode;

	/* Placeholder value stored to initialise and reset the shared keys */
	private static byte[] emptyData = new byte[4];

	/* The key looked up under each pending lookup id, and how often a bookkeeping lookup was retried */
	private Hashtable lookupKeys = new Hashtable();
	private Hashtable lookupTries = new Hashtable();

	/* A freshly joined node may be responsible for a key whose record is still being transferred to
	 * it: a failed bookkeeping lookup is repeated after RETRY_DELAY ms, at most MAX_TRIES times. */
	private static final int RETRY_DELAY = 1000;
	private static final int MAX_TRIES = 5;
	private Timer retryTimer = new Timer(true);
	
	/**
	 * Creates the overlay engine (which reads the config file) and the bookkeeping of this node.
	 * A bootstrap node counts as joined at once and seeds the shared keys short_info, last_book,
	 * update_list and its own name.
	 */
	public P2P4M2MMain(){
		joined = false;
		log = Log.create("P2P4M2MMain");
		lookupIds = new TextRecord();
		dht = new P2pOverlayEngine(this);
		P2pOverlayEngine engine = (P2pOverlayEngine) dht;

		bookkeeping = new Bookkeeping();
		Record local = new Record(0, engine.getUserName(), engine.getLocalAddress(), new Date().getTime(), 0);
		bookkeeping.setPnode(new ProxyNode(local));
		log.log("P2P4M2MMain: Local IP is " + engine.getLocalAddress().toString() + ".", 4);
		log.log("P2P4M2MMain: Local name is " + engine.getUserName() + ".", 4);

		if (engine.getConfig().getBooleanProperty("bootstrapMode")) {
			joined = true;
			UpdateList updateList = new UpdateList();
			updateList.addnameip(new NameIP(engine.getUserName(), engine.getLocalAddress(), (byte) 0));
			bookkeeping.setUlist(updateList);
			log.log("P2P4M2MMain: Node is Bootstrap ", 4);
			dht.storeByString(newId("store"), StorageKeys.SHORT_INFO_KEY, new ShortInfo().getBytes());
			dht.storeByString(newId("store"), StorageKeys.LAST_BOOK_KEY, emptyData);
			dht.storeByString(newId("store"), StorageKeys.UPDATE_LIST_KEY, emptyData);
			dht.storeByString(newId("store"), local.getName(), local.getIp().getIpPortBytes20());
			log.log("P2P4M2MMain: Bookkeeping values initialized.", 4);
		}
	}

	/* A lookup/store id: the purpose and the current time, so the ids of one burst differ */
	private static String newId(String purpose){
		return purpose + "-" + new Date().getTime();
	}

	/**
	 * Console commands: join, leave [name], add <name>, lookup <name>, get <key>, put <key> <value>,
	 * book, updates, help, quit.
	 */
	private void handleInput(String input){
		String[] words = input.trim().split("\\s+");
		String command = words[0].toLowerCase();
		String localName = bookkeeping.getPnode().getPn().getName();

		if (command.length() == 0) {
			return;
		} else if (command.equals("join")) {
			if (joined) {
				System.out.println("Already joined as " + localName + ".");
			} else {
				changedNode = new NameIP(localName, bookkeeping.getPnode().getPn().getIp(), (byte) 1);
				dht.join();
			}
		} else if (command.equals("add") && words.length > 1) {
			// A local node behind this node: it gets this node's endpoint and is recorded at once
			if (!joined) {
				System.out.println("Please join first!");
				return;
			}
			ProxyNode pnode = bookkeeping.getPnode();
			boolean known = false;
			for (int i = 0; i < pnode.getNlns(); i++) {
				Record ln = pnode.getLns().elementAt(i);
				if (words[1].equals(ln.getName())) {
					ln.setT_join(new Date().getTime());
					ln.setT_leave(0);
					known = true;
				}
			}
			if (!known) {
				pnode.addLN(new Record(pnode.getNlns(), words[1], pnode.getPn().getIp(), new Date().getTime(), 0));
			}
			changedNode = new NameIP(words[1], pnode.getPn().getIp(), (byte) 1);
			dht.storeByString(newId("store"), words[1], pnode.getPn().getIp().getIpPortBytes20());
			startLookups("join");
		} else if (command.equals("leave")) {
			if (!joined) {
				System.out.println("Please join first!");
				return;
			}
			String name = words.length > 1 ? words[1] : localName;
			changedNode = new NameIP(name, bookkeeping.getPnode().getPn().getIp(), (byte) 0);
			ProxyNode pnode = bookkeeping.getPnode();
			if (name.equals(localName)) {
				leaving = true;
				leaveLookups = 3;
				pnode.getPn().setT_leave(new Date().getTime());
			} else {
				for (int i = 0; i < pnode.getNlns(); i++) {
					Record ln = pnode.getLns().elementAt(i);
					if (name.equals(ln.getName())) {
						ln.setT_leave(new Date().getTime());
					}
				}
			}
			dht.removeByString(newId("remove"), name);
			startLookups("leave");
		} else if (command.equals("lookup") && words.length > 1) {
			lookupIds.setTextValue12(newId("lookup"));
			lookup(lookupIds.getTextValue12(), words[1]);
		} else if (command.equals("get") && words.length > 1) {
			lookupIds.setTextValue11(newId("get"));
			lookup(lookupIds.getTextValue11(), words[1]);
		} else if (command.equals("put") && words.length > 2) {
			if (!joined) {
				System.out.println("Please join first!");
				return;
			}
			dht.storeByString(newId("store"), words[1], words[2].getBytes());
		} else if (command.equals("book")) {
			lookupIds.setTextValue13(newId("book"));
			lookup(lookupIds.getTextValue13(), StorageKeys.LAST_BOOK_KEY);
		} else if (command.equals("updates")) {
			lookupIds.setTextValue14(newId("updates"));
			lookup(lookupIds.getTextValue14(), StorageKeys.UPDATE_LIST_KEY);
		} else if (command.equals("help")) {
			System.out.println("Commands: join | leave [name] | add <name> | lookup <name> | get <key> | "
					+ "put <key> <value> | book | updates | quit");
		} else {
			System.out.println("Unknown command '" + input.trim() + "', type help.");
		}
	}

	/* True once the last of this node's three leave lookups has been answered */
	private boolean leaveLookupDone(String key){
		return leaving && (key.equals(lookupIds.getTextValue2()) || key.equals(lookupIds.getTextValue8())
				|| key.equals(lookupIds.getTextValue10())) && --leaveLookups == 0;
	}

	/* Looks up a key, remembering which key the lookup id stands for */
	private void lookup(String id, String key){
		lookupKeys.put(id, key);
		dht.lookupByString(id, key);
	}

	/* Reads the three shared keys; notifyLookup updates and stores them back */
	private void startLookups(String event){
		if (event.equals("join")) {
			lookupIds.setTextValue1(newId("join-short_info"));
			lookup(lookupIds.getTextValue1(), StorageKeys.SHORT_INFO_KEY);
			lookupIds.setTextValue9(newId("join-update_list"));
			lookup(lookupIds.getTextValue9(), StorageKeys.UPDATE_LIST_KEY);
			lookupIds.setTextValue7(newId("join-last_book"));
			lookup(lookupIds.getTextValue7(), StorageKeys.LAST_BOOK_KEY);
		} else {
			lookupIds.setTextValue2(newId("leave-short_info"));
			lookup(lookupIds.getTextValue2(), StorageKeys.SHORT_INFO_KEY);
			lookupIds.setTextValue10(newId("leave-update_list"));
			lookup(lookupIds.getTextValue10(), StorageKeys.UPDATE_LIST_KEY);
			lookupIds.setTextValue8(newId("leave-last_book"));
			lookup(lookupIds.getTextValue8(), StorageKeys.LAST_BOOK_KEY);
		}
	}
	
	/**
	 * Main method. Usage: -c config_file.txt ; then commands are read from the console.
	 */
	public static void main (String[] args){
		if (args.length < 2 || !args[0].equals("-c")) {
			System.err.println("Usage: java com.ericsson.p2psip.m2m.P2P4M2MMain -c config_file.txt");
			System.exit(1);
		}
		configFile = args[1];
		P2P4M2MMain node = new P2P4M2MMain();
		node.reader = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Node " + node.bookkeeping.getPnode().getPn().getName() + " ready, type help.");
		try {
			String line;
			while ((line = node.reader.readLine()) != null) {
				if (line.trim().equalsIgnoreCase("quit") || line.trim().equalsIgnoreCase("exit")) {
					break;
				}
				node.handleInput(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Method that handles the lookup results: the join and leave lookups update the shared
	 * bookkeeping keys, the console lookups are printed by handleLookup.
	 */
	public void notifyLookup (LookupResult _result){
		final String key = _result.getLookupId();
		if (_result.getStatus() != LookupResult.SUCCESS) {
			boolean bookkeeping = key.equals(lookupIds.getTextValue1()) || key.equals(lookupIds.getTextValue2())
					|| key.equals(lookupIds.getTextValue7()) || key.equals(lookupIds.getTextValue8())
					|| key.equals(lookupIds.getTextValue9()) || key.equals(lookupIds.getTextValue10());
			Integer tries = (Integer) lookupTries.get(key);
			int tried = tries == null ? 0 : tries.intValue();
			if (bookkeeping && tried < MAX_TRIES) {
				lookupTries.put(key, new Integer(tried + 1));
				retryTimer.schedule(new TimerTask() {
					public void run() {
						dht.lookupByString(key, (String) lookupKeys.get(key));
					}
				}, RETRY_DELAY);
			} else {
				handleLookup(_result);
				if (leaveLookupDone(key)) {
					leaving = false;
					dht.leave();
				}
			}
			return;
		}
		byte[] data = _result.getData();

		if (key.equals(lookupIds.getTextValue1()) || key.equals(lookupIds.getTextValue2())) {
			ShortInfo info = ShortInfo.parse(new EncodedSequence(data));
			if (key.equals(lookupIds.getTextValue1())) {
				info.setAdded_nodes(info.getAdded_nodes() + 1);
			} else {
				info.setDeparted_nodes(info.getDeparted_nodes() + 1);
			}
			bookkeeping.setShortinfo(info);
			dht.storeByString(newId("store"), StorageKeys.SHORT_INFO_KEY, info.getBytes());
		} else if (key.equals(lookupIds.getTextValue7()) || key.equals(lookupIds.getTextValue8())) {
			Book book = Book.parse(new EncodedSequence(data));
			int position = book.findPN(bookkeeping.getPnode());
			if (position >= 0) {
				book.setPN(bookkeeping.getPnode(), position);
			} else {
				book.insertAtEndPN(bookkeeping.getPnode());
			}
			bookkeeping.setMybook(book);
			dht.storeByString(newId("store"), StorageKeys.LAST_BOOK_KEY, book.getBytes());
		} else if (key.equals(lookupIds.getTextValue9()) || key.equals(lookupIds.getTextValue10())) {
			UpdateList list = UpdateList.parse(new EncodedSequence(data));
			list.addnameip(changedNode);
			// When this node itself leaves, the local nodes behind it leave with it
			if (key.equals(lookupIds.getTextValue10())
					&& changedNode.getName().equals(bookkeeping.getPnode().getPn().getName())) {
				for (int i = 0; i < bookkeeping.getPnode().getNlns(); i++) {
					Record ln = bookkeeping.getPnode().getLns().elementAt(i);
					list.addnameip(new NameIP(ln.getName(), ln.getIp(), (byte) 0));
				}
			}
			bookkeeping.setUlist(list);
			dht.storeByString(newId("store"), StorageKeys.UPDATE_LIST_KEY, list.getBytes());
		} else {
			handleLookup(_result);
			return;
		}

		// The overlay leave of this node follows its last bookkeeping update
		if (leaveLookupDone(key)) {
			leaving = false;
			dht.leave();
		}
	}

	/* Prints the result of a console lookup; a failed lookup is reported, not thrown */
	private void handleLookup( LookupResult _result){
		String key = _result.getLookupId();
		if (_result.getStatus() != LookupResult.SUCCESS) {
			System.out.println("Lookup of '" + lookupKeys.get(key) + "' failed: nothing is stored under it");
			return;
		}
		if (key.equals(lookupIds.getTextValue12())) {
			IPEndpoint endpoint = IPEndpoint.parse(new EncodedSequence(_result.getData()));
			System.out.println("Endpoint: " + endpoint.toString());
		} else if (key.equals(lookupIds.getTextValue13())) {
			Book book = Book.parse(new EncodedSequence(_result.getData()));
			book.print();
		} else if (key.equals(lookupIds.getTextValue14())) {
			UpdateList list = UpdateList.parse(new EncodedSequence(_result.getData()));
			list.print();
		} else if (key.equals(lookupIds.getTextValue11())) {
			System.out.println("Value: " + new String(_result.getData()));
		} else {
			log.log("P2P4M2MMain.notifyLookup: unknown lookup id " + key, 4);
		}
	}

	/**
	 * The overlay join is done: store this node's endpoint under its name and update the
	 * bookkeeping keys.
	 */
	public void notifyJoin( OperationResult _joinResult){
		System.out.println("Join: " + _joinResult);
		joined = true;
		Record local = bookkeeping.getPnode().getPn();
		if (changedNode == null) {
			changedNode = new NameIP(local.getName(), local.getIp(), (byte) 1);
		}
		dht.storeByString(newId("store"), local.getName(), local.getIp().getIpPortBytes20());
		startLookups("join");
	}

	public void notifyStore (String _lookupId, OperationResult _result){
		log.log("P2P4M2MMain.notifyStore( ): " + _lookupId + ": " + _result, 4);
	}

	public void notifyRemove (String _lookupId, OperationResult _result){
		log.log("P2P4M2MMain.notifyRemove( ): " + _lookupId + ": " + _result, 4);
	}

	public void notifyLeave( OperationResult _leaveResult){
		System.out.println("Leave: " + _leaveResult);
		joined = false;
	}

}
