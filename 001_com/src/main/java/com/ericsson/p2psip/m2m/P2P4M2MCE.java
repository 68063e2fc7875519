package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Date;

/**
 * Class that implements the IM2M interface.
 */
public class P2P4M2MCE extends UnicastRemoteObject implements IM2M, P2PEngineListener{

	/**
	 * Static, so it is shared by every instance in the JVM.
	 */
	public static String configPath;
	
	private Log log;

	private P2PEngineApi dht; //handles the DHT
	
	public BookData bookData;

	private TextRecord lookupIds;
	
	private PeerRecord localNode;
	
	/**
	 * Set by bootstrap mode or by notifyJoin; get, getIP, getList and getUpdates only print a
	 * warning when it is false.
	 */
	private boolean joined;
	
	/**
	 * Written by notifyLookup and read by the polling loops; the polling loops clear it only after
	 * a successful match.
	 */
	private volatile boolean lookupDone;
	/**
	 * Set by leave() for this node itself, so the overlay leave runs only after the leave lookups
	 * have answered.
	 */
	private boolean leaving = false;
	/*Number of leave lookups answered since the last call to leave().*/
	private int leaveAnswers;
	
	/*This variable handles the result of an specific lookup*/
	private volatile LookupResult lookupResult;
	/*Placeholder value stored in the DHT for empty bookkeeping entries.*/
    private static byte  emptyValue[] = new byte[4];
    
	/**
	 * Class constructor. It creates the P2P Engine and initializes some 
	 * bookData values 
	 * 
	 * @throws RemoteException
	 */
	public P2P4M2MCE() throws RemoteException{
		joined = false;
		log = Log.create("P2P4M2MCE");
		// The engine gets this object as its listener, so the notify callbacks below arrive from
		// it.
		dht = new P2pOverlayEngine(this);
		
		/*Now get lookupIds to check their value in the results*/
		lookupIds = new TextRecord();
		
		bookData = new BookData();
		ServicePointer pointer;		
		P2pOverlayEngine engine = (P2pOverlayEngine) dht;
		// Current time in milliseconds is used as the last update time; the first and last
		// arguments are 0.
		pointer = new ServicePointer(0, engine.getUserName(), engine.getLocalAddress() , (new Date()).getTime(), 0);
		bookData.setLocalRecord(new LocalNodeSet(pointer));
		
		log.log("P2P4M2MCE: Local IP is "+ engine.getLocalAddress().toString() +".", 4);
		log.log("P2P4M2MCE: Local name is "+ engine.getUserName() +".", 4);
		
		// A bootstrap node counts as joined at once and seeds the four bookkeeping keys that later
		// joins read and rewrite.
		if (engine.getConfig().getBoolean("bootstrapMode") == true) {
			
			joined = true;
			PeerRecord peerRecord = new PeerRecord(engine.getUserName() , engine.getLocalAddress(), (byte) 0);
			UpdateList updateList = new UpdateList();
			updateList.add(peerRecord);
			bookData.setUpdateList(updateList);
			
			log.log("P2P4M2MCE: Node is Bootstrap ", 4);
			
			// Each store gets the current time in milliseconds as its operation id, for example
			// "1700000000000".
			dht.storeByString(new Long((new Date()).getTime()).toString(), "short_info", new ShortInfo().toBytes());
			dht.storeByString(new Long((new Date()).getTime()).toString(), "last_book", emptyValue);
			dht.storeByString(new Long((new Date()).getTime()).toString(), "update_list", emptyValue);
			// The node's name key maps to its encoded endpoint, which getIP decodes.
			dht.storeByString(new Long((new Date()).getTime()).toString(), bookData.getLocalRecord().getLocalNode().getName(), bookData.getLocalRecord().getLocalNode().getEndpoint().toBytes());
			log.log("P2P4M2MCE: Bookkeeping values initialized.", 4);
		}
	}
	
	@Override	
	public void notifyLookup (LookupResult _result){
		log.log("P2P4M2MCE.lookupReady Result is ready, store result.", 4);
		// Holds the lock only while publishing the result; the polling loops read these fields
		// without it. Only answers to the polled lookups take the single result slot.
		String polledId = _result.getLookupId();
		synchronized(this) {
			if(polledId.equals(lookupIds.getTextValue11()) || polledId.equals(lookupIds.getTextValue12()) || polledId.equals(lookupIds.getTextValue13()) || polledId.equals(lookupIds.getTextValue14())){
				this.lookupDone = true;
				this.lookupResult = _result;
			}
		}
		handleLookup(_result);
		String key = _result.getLookupId();
		
		// Status 0 means success and 1 means failure; any other value is only logged.
		if(_result.getStatus() == 0){
			// Ids 1, 9 and 7 come from joinLookups; each key is read, changed and written back.
			if(key.equals(lookupIds.getTextValue1())){
				log.log("P2P4M2MCE.lookupReady Node has joined, modifying shortinfo.", 4);
				ShortInfo shortInfo = ShortInfo.readFrom(new EncodedSequence(_result.getData()));
				// One more node has joined, so the added count goes up by one.
				shortInfo.setAddedNodes(shortInfo.getAddedNodes() + 1);
				bookData.setShortInfo(shortInfo);
				dht.storeByString(new Long(new Date().getTime()).toString(), "short_info", shortInfo.toBytes());
			}else if(key.equals(lookupIds.getTextValue7())){
				log.log("P2P4M2MCE.lookupReady Node has joined, modifying last book.", 4);
				RecordList list = new RecordList();
				// Data equal to the placeholder bytes counts as empty here.
				if(!Arrays.equals(_result.getData(), emptyValue))
					list = RecordList.decode(new EncodedSequence(_result.getData()));
				bookData.setBookList(list);
				int i;
				// A record with the same local node name is replaced in place; otherwise the
				// record is appended.
				i = list.indexOf(bookData.getLocalRecord());
				if(i >=0){
					list.replaceAt(bookData.getLocalRecord(), i);
				}else{
					list.add(bookData.getLocalRecord());
				}
				dht.storeByString(new Long(new Date().getTime()).toString(), "last_book", list.encode());
				
			}else if(key.equals(lookupIds.getTextValue9())){
				log.log("P2P4M2MCE.lookupReady Node has joined, modifying updatelist.", 4);
				UpdateList list = new UpdateList();
				if(!Arrays.equals(_result.getData(), emptyValue))
				list = UpdateList.readFrom(new EncodedSequence(_result.getData()));
				// localNode was set by join() just before these lookups.
				list.add(localNode);
				bookData.setUpdateList(list);
				dht.storeByString(new Long(new Date().getTime()).toString(), "update_list", list.toBytes());
			}else if(isLeaveLookup(key)){
				if(key.equals(lookupIds.getTextValue10())){
					log.log("P2P4M2MCE.lookupReady Node is leaving, modifying updatelist.", 4);
					UpdateList list = new UpdateList();
					if(_result.getData().length !=0 && !Arrays.equals(_result.getData(), emptyValue))
					list = UpdateList.readFrom(new EncodedSequence(_result.getData()));
					list.add(localNode);
					// Only when the node leaving is this node itself are all of its neighbors also
					// added to the update list.
					if(localNode.getName().equals(bookData.getLocalRecord().getLocalNode().getName())){
						for(int i=0; i < bookData.getLocalRecord().getNeighborCount(); i++ ){
							ServicePointer pointer = (ServicePointer) bookData.getLocalRecord().getNeighbors().elementAt(i);
							list.add(new PeerRecord(pointer.getName(), pointer.getEndpoint(), (byte) 0));
						}
					}
					bookData.setUpdateList(list);
					dht.storeByString(new Long(new Date().getTime()).toString(), "update_list", list.toBytes());
				}else if (key.equals(lookupIds.getTextValue8())){
					log.log("P2P4M2MCE.lookupReady Node is leaving, modifying last book.", 4);
					RecordList book = new RecordList();
					if(_result.getData().length != 0 && !Arrays.equals(_result.getData(), emptyValue))
					book = RecordList.decode(new EncodedSequence(_result.getData()));
					int i = book.indexOf(bookData.getLocalRecord());
					// This replaces at the index found by name, so the record must already be in
					// the book.
					book.replaceAt(bookData.getLocalRecord(), i);
					dht.storeByString(new Long(new Date().getTime()).toString(), "last_book", book.encode());
				}else if (key.equals(lookupIds.getTextValue2())){
					log.log("P2P4M2MCE.lookupReady Node is leaving, modifying short info.", 4);
					ShortInfo info = ShortInfo.readFrom(new EncodedSequence(_result.getData()));
					// One more node has left, so the departed count goes up by one.
					info.setDepartedNodes(info.getDepartedNodes() + 1);
					bookData.setShortInfo(info);
					dht.storeByString(new Long(new Date().getTime()).toString(), "short_info", info.toBytes());
				}
				leaveLookupAnswered();
			}else log.log("LookupReady LookUpID is Unknown: " + _result.toString(), 4);
		
		}else if(_result.getStatus() == 1){
			log.log("LookupReady results was a FAILURE: " + _result.toString(), 4);
			// A failed leave answer still counts, so the overlay leave is not held back.
			if(isLeaveLookup(key))
				leaveLookupAnswered();
		}else 
			log.log("LookupReady results is Strange: " + _result.toString(), 4);
	}
	
	/*True for the ids of the three leave lookups.*/
	private boolean isLeaveLookup(String key){
		return key.equals(lookupIds.getTextValue2()) || key.equals(lookupIds.getTextValue10()) || key.equals(lookupIds.getTextValue8());
	}
	
	/*Counts an answered or failed leave lookup; the overlay leave runs once, after the third answer.*/
	private void leaveLookupAnswered(){
		if(leaving && ++leaveAnswers == 3){
			leaving = false;
			dht.leave();
		}
	}

	/*
	 * Placeholder for handling unusual lookup results; currently does nothing.
	 */
	private void handleLookup( LookupResult _result){
		
	}
	
	
	public void notifyStore (String _lookupId, OperationResult _result){
		log.log("P2P4M2MCE.storeReady( ): result: " + _result, 4);
	}

public void notifyRemove (String _lookupId, OperationResult _result){
		log.log("P2P4M2MCE.removeReady( ): result: " + _result, 4);
	}
	
	/**
	 * @param _key string passed to the DHT
	 * @return data stored under the key
	 */	
	public byte[] get(String _key) {
		if (!joined) {
			System.out.println("Please join first!");
		}
		try {
			log.log("P2P4M2MCE.get(String).", 4);
			
			// The id is the time in milliseconds; the loop waits for a result whose id matches it.
			lookupIds.setTextValue11(new Long((new Date()).getTime()).toString());
			dht.lookupByString(lookupIds.getTextValue11(), _key);
			// Polls every 100 ms with no limit, so a lookup that never answers blocks this call
			// forever.
			while(true){
				if(lookupDone && lookupResult.getLookupId().equals(lookupIds.getTextValue11())){
					if (lookupResult.getStatus() == 0) {
						lookupDone = false;
						break;						
					} else {
						System.out.println("P2P4M2MCE.getIP: The Lookup failed");
						break;
					}
				}else Thread.sleep(100);
			}				
		}catch (Exception e) {
			e.printStackTrace();
		}
		// On failure this still returns the data of the last stored result.
		return lookupResult.getData();
	}
	
	/**
	 * @param _key string passed to the DHT
	 * @param _data data to be stored in the DHT
	 */
	public void put(String _key, byte[] _data){
		// Unlike the lookups, put stores nothing until the node has joined.
		if (!joined) {
			System.out.println("Please join first!");
			return;
		}

		dht.storeByString(new Long((new Date()).getTime()).toString(), _key, _data);
	}

	/**
	 * @param _machineName name of the local node 
	 * @param inDht if true the node joins the DHT itself, otherwise it is
	 * added as a local node of this one
	 */	
	public void join(String _machineName, boolean inDht) {
		log.log("P2P4M2MCE.join.", 4);
		
		// Type byte 1 marks a joining node; leave() builds the record with 0.
		localNode = new PeerRecord(_machineName, bookData.getLocalRecord().getLocalNode().getEndpoint(), (byte) 1);
		
		
		// A local node is registered under this node's own endpoint, and the shared lists are
		// updated at once, without waiting for an overlay join.
		if(inDht == false){
			LocalNodeSet temp = bookData.getLocalRecord();
			/*This bool indicates if the neigbor is in the record or not*/
			boolean var = false;
			// A neighbor whose name is already known has its time refreshed and its expiration
			// reset to 0.
			for(int i = 0; i < temp.getNeighborCount(); i++){
				if(_machineName.equals(((ServicePointer)temp.getNeighbors().elementAt(i)).getName())){
					System.out.println("Old Local Node.");
					((ServicePointer)temp.getNeighbors().elementAt(i)).setLastUpdate( (new Date()).getTime());
					((ServicePointer)temp.getNeighbors().elementAt(i)).setExpiration(0);
					var = true;
				}
			}
			bookData.setLocalRecord(temp);
			
			if(var == false){
				System.out.println("New Local Node. ");
				// The new neighbor's id is the neighbor count before it is added, for example 3
				// when three are already held.
				int id = temp.getNeighborCount();
				ServicePointer pointer = new ServicePointer(id,_machineName,temp.getLocalNode().getEndpoint(),(new Date()).getTime(),0);
				temp.addNeighbor(pointer);
			}
			bookData.setLocalRecord(temp);
			dht.storeByString(new Long((new Date()).getTime()).toString(), localNode.getName(), bookData.getLocalRecord().getLocalNode().getEndpoint().toBytes());
			joinLookups();
			
			
		}else{
			log.log("P2P4M2MCE.join Node is in DHT.", 4);
			// An overlay join; the bookkeeping updates follow in notifyJoin.
			dht.join();
			bookData.getLocalRecord().getLocalNode().setName(_machineName);
		}
	}
	
	/**
	 * Callback for the overlay join; it records the join, stores this node's endpoint, then starts
	 * the bookkeeping lookups.
	 */
	public void notifyJoin( OperationResult _joinResult){
		log.log("P2P4M2MCE.joinReady( ): result: " + _joinResult, 4);
		joined = true;
		dht.storeByString(new Long((new Date()).getTime()).toString(), localNode.getName(),
				bookData.getLocalRecord().getLocalNode().getEndpoint().toBytes());
		joinLookups();
	}
	
	/**
	 * Starts three lookups whose ids the join branches in notifyLookup match on; each gets its
	 * own id.
	 */
	private void joinLookups(){
		log.log("P2P4M2MCE.joinlookups.", 4);
		log.log("P2P4M2MCE.joinReady( ): Now Looking for: short_info", 4);
		lookupIds.setTextValue1(new Long(new Date().getTime()).toString() + "shortinfo_join");
		dht.lookupByString(lookupIds.getTextValue1(), "short_info");
		
		log.log("P2P4M2MCE.joinReady( ): Now Looking for: update_list", 4);
		lookupIds.setTextValue9(new Long(new Date().getTime()).toString() + "update_list_join");
		dht.lookupByString(lookupIds.getTextValue9(), "update_list");
		
		log.log("P2P4M2MCE.joinReady( ): Now Looking for: last_book", 4);
		lookupIds.setTextValue7(new Long(new Date().getTime()).toString() + "last_book_join");
		dht.lookupByString(lookupIds.getTextValue7(), "last_book");
	}
		
	/**
	 * @param _machineName name of the local node
	 */
	public void leave(String _machineName){
		leaving = false;
		leaveAnswers = 0;
		// Type byte 0 marks a leaving node.
		localNode = new PeerRecord(_machineName, bookData.getLocalRecord().getLocalNode().getEndpoint(), (byte) 0);
		/*In case the local node is a PN or WN*/
		if(_machineName.equals(bookData.getLocalRecord().getLocalNode().getName())){
			leaving = true;
			log.log("P2P4M2MCE.leave Node is PN or WN.", 4);
			// Expiration is set to the current time, which marks the node as gone.
			bookData.getLocalRecord().getLocalNode().setExpiration((new Date()).getTime());
		}else{  /*In case the local node is an LN */
			if(!(_machineName.equals(bookData.getLocalRecord().getLocalNode().getName()))){
				log.log("P2P4M2MCE.leave Node is LN.", 4);
				LocalNodeSet tmp = bookData.getLocalRecord();
				for(int i = 0; i < tmp.getNeighborCount(); i++){
					if(_machineName.equals(((ServicePointer)tmp.getNeighbors().elementAt(i)).getName())){
						((ServicePointer)tmp.getNeighbors().elementAt(i)).setExpiration((new Date()).getTime());
					}
				}
				bookData.setLocalRecord(tmp);
			}
		}
		// The name key is removed before the shared lists are updated.
		dht.removeByString(new Long( (new Date()).getTime()).toString(), _machineName);
		leaveLookups();		
	}
	
	/**
	 * Starts three lookups whose ids the leave branches in notifyLookup match on.
	 */
	private void leaveLookups(){
		log.log("P2P4M2MCE.leavelookups.", 4);
		lookupIds.setTextValue2(new Long((new Date()).getTime()).toString() + "shortinfo_leave");
		dht.lookupByString(lookupIds.getTextValue2(), "short_info");
			
		lookupIds.setTextValue10(new Long((new Date()).getTime()).toString() + "update_list_leave");
		dht.lookupByString(lookupIds.getTextValue10(), "update_list");
		
		lookupIds.setTextValue8(new Long((new Date()).getTime()).toString() + "last_book_leave");
		dht.lookupByString(lookupIds.getTextValue8(), "last_book");
	}
	
	public void notifyLeave( OperationResult _leaveResult){
		log.log("P2P4M2MCE.leaveReady( ): result: " + _leaveResult, 4);
	}
	
	/**
	 * @param _key string passed to the DHT
	 * @return endpoint stored under the key
	 */
	public IPEndpoint getIP(String _key) {
		// A failed lookup returns this empty endpoint.
		IPEndpoint clientIP = new IPEndpoint(); 
		if (!joined) {
			System.out.println("Please join first!");
		}
		try {
			log.log("P2P4M2MCE.getIP.", 4);

			lookupIds.setTextValue12(new Long((new Date()).getTime()).toString());
			dht.lookupByString(lookupIds.getTextValue12(), _key);
			while(true){
				if(lookupDone && lookupResult.getLookupId().equals(lookupIds.getTextValue12())){
					if (lookupResult.getStatus() == 0) {
						// The data must be an endpoint encoding as stored by join.
						clientIP = IPEndpoint.readFrom(new EncodedSequence(lookupResult.getData()));
						lookupDone = false;
						break;
					} else {
						System.out.println("P2P4M2MCE.getIP: The Lookup failed");
						break;
					}
				}else Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clientIP;
	}
	
	/**
	 * @return the book stored in the DHT
	 */
	public RecordList getList(){
		// A failed lookup returns this empty list.
		RecordList temp = new RecordList();
		if (!joined) {
			System.out.println("Please join first!");
		}
		try {
			log.log("P2P4M2MCE.getList.", 4);

			lookupIds.setTextValue13(new Long((new Date()).getTime()).toString());
			dht.lookupByString(lookupIds.getTextValue13(), "last_book");
			while(true){
				if(lookupDone && lookupResult.getLookupId().equals(lookupIds.getTextValue13())){
					if (lookupResult.getStatus() == 0) {
						temp = RecordList.decode(new EncodedSequence(lookupResult.getData()));
						lookupDone = false;
						break;
					} else {
						System.out.println("P2P4M2MCE.getList: The Lookup failed");
						break;
					}
				}else Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}	
	
	/**
	 * @return the update list read from the DHT; the stored list is reset afterwards
	 */
	public UpdateList getUpdates(){
		UpdateList temp = new UpdateList();
		boolean listRead = false;
		if (!joined) {
			System.out.println("Please join first!");
		}
		try {
			log.log("P2P4M2MCE.getUpdates.", 4);

			lookupIds.setTextValue14(new Long((new Date()).getTime()).toString());
			dht.lookupByString(lookupIds.getTextValue14(), "update_list");
			while(true){
				if(lookupDone && lookupResult.getLookupId().equals(lookupIds.getTextValue14())){
					if (lookupResult.getStatus() == 0) {
						// Data equal to the placeholder bytes means the list is empty.
						if(Arrays.equals(lookupResult.getData(), emptyValue))
							System.out.println("P2P4M2MCE.getUpdates: UpdateList is empty");
						else
							temp = UpdateList.readFrom(new EncodedSequence(lookupResult.getData()));
						listRead = true;
						lookupDone = false;
						break;
					} else {
						System.out.println("P2P4M2MCE.getUpdates: The Lookup failed");
						break;
					}
				}else Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.log("P2P4M2MCE.getUpdates Storing 0 in List.", 4);
		// The reset runs only when the list was read, so pending updates are kept otherwise.
		if(listRead)
			dht.storeByString(new Long(new Date().getTime()).toString(), "update_list", emptyValue);
		return temp;
	}
	
	/**
	 * @return current bookData 
	 */
	public BookData getBookData(){
		return bookData;
	}
}
