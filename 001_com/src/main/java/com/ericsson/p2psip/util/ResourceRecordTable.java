/*
 * Holds a node's resource records in a Vector kept in ascending resource-ID order, and merges
 * dictionary entries when a kind-4 record with an existing ID is added again. Scans, range queries
 * and removals synchronize on that vector. The constructor schedules an ExpiryTask that purges
 * expired records and expired dictionary entries. Removals can also be queued as RemovalRequests
 * and carried out later by removeRecords for a given predecessor. Lookups match on both resource
 * ID and kind, so one ID may hold several records of different kinds.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.Ordered;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.redir.ByteCursor;
import com.ericsson.p2psip.redir.ExpiringEntry;
import com.ericsson.p2psip.redir.RedirException;
import com.ericsson.p2psip.redir.RedirIpServiceProvider;
import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.redir.RedirUtils;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import java.util.Random;
import java.util.Vector;

public class ResourceRecordTable {

    //--------------
    // Attributes
    //--------------
    Vector /*ResourceRecord*/ records;

    // Records that are scheduled for removal.
    private Vector /*RemovalRequest*/ removalRequests;
    private Log logger;
    /**
     * Delay handed to TimerFacade.schedule2 each time startExpiryTimer schedules a new ExpiryTask.
     */
    private static final int EXPIRY_CHECK_INTERVAL = 10000;
    /**
     * Most recently created expiry task; stopTimer cancels only this one, so a task replaced by a
     * later startExpiryTimer call can no longer be reached from here.
     */
    private ScheduledTask expiryTimer;

    //--------------
    // Operations
    //--------------
    public ResourceRecordTable () {
        // Kept in ascending resource-ID order by addRecord; getRecords returns this same vector,
        // so callers see and can change the live table.
        this.records = new Vector ();

        this.removalRequests = new Vector ();
        this.logger = Log.createDefault ();
        // Called last so that records, removalRequests and logger are already set when the new
        // ExpiryTask first runs against this table.
        startExpiryTimer ();
    }

    /**
     * Reads the service provider stored in the value of the provided entry,
     * derives the redirect key from its level and position and passes that
     * key to the provided resource ID.
     */
    private void dispatchRecordMessage (ExpiringEntry entry, PeerID resourceId){
        
        // The first byte selects the parser: 1 reads a RedirServiceProvider and any other value a
        // RedirIpServiceProvider; an empty array makes value[0] throw
        // ArrayIndexOutOfBoundsException, which the RedirException handler below does not catch.
        byte[] value = entry.getValue ();
        ByteCursor cursor = new ByteCursor(value);
        RedirServiceProvider rsp = null;
        
        try {
            if (value [0] == 1){
                rsp = new RedirServiceProvider (cursor);
            } else {
                rsp = new RedirIpServiceProvider (cursor);
            } 
        } catch (RedirException e) {
            // The exception is logged and the entry is not dispatched.
            this.logger.warning ("ResourceRecordTable.dispatchRecordMessage( ): " + e.toString ());
            return;
        }
        
        // rsp is set here, since a RedirException returns above.
        long position = rsp.getPosition ();
        short level = rsp.getLevel ();
        
        // The key is generated from the name of kind 4, the same kind number that updateRecordAt
        // treats as a DictionaryRecord, together with the provider's level and position.
        byte [] digest = RedirUtils.generateKey (ResourceRecord.kindToName(4), level, position);
        ByteArray seventh = new ByteArray (digest);
        
        
        resourceId.getKey().compareTo( (Ordered)seventh );
    }
    
    /**
     * Called by addRecord once a record with the same resource ID and kind was found at index. For
     * kind 4 both records are cast to DictionaryRecord and only the new record's first entry is
     * merged into the old record in place, so the table slot keeps the old object; for any other
     * kind the slot at index is overwritten with the new record. Returns index, or -1 when the new
     * dictionary record has no entries.
     */
    public int updateRecordAt( int index, ResourceRecord newResRecord, ResourceRecord oldResRecord ) {
        if (this.logger.getLevel () >= 5) {
            this.logger.debug ("ResourceRecordTable.addElement( ): The Resource-ID " +
            newResRecord.getResourceId ().toHexString () + " is already present in the resource " +
            "record table.");
        }
        
        ExpiringEntry toBeAdded = null;
        
        if (newResRecord.getKind () == 4) {
            
            DictionaryRecord dRecord = (DictionaryRecord)newResRecord;
            Vector entryVector = dRecord.getEntries ();
            
            if (entryVector == null || entryVector.isEmpty ()) {
                this.logger.warning ("ResourceRecordTable.addElement( ): The DictionaryRecord has no entries!");
                return -1;
            }
            
            // Only the first entry of the new dictionary record is considered.
            toBeAdded = (ExpiringEntry)entryVector.firstElement ();
            // Runs before the merge; a provider value that fails to parse is logged and the merge
            // still goes ahead.
            this.dispatchRecordMessage (toBeAdded, newResRecord.getResourceId ());
            
			// The key-part of the entry is used to check whether that
			// entry already exists. If that is the case, the old entry
			// will be replaced by the current one. If it is not found
			// then the current entry will be added.
			DictionaryRecord oldDRecord = (DictionaryRecord)oldResRecord;
			// findEntryIndex returns a negative value when no entry has this key, and the entry is
			// then simply added.
			int sameEntryIndex = oldDRecord.findEntryIndex (toBeAdded.getKey ());
			
			if (sameEntryIndex >= 0) {
				// Removing the matching entry first stops addEntry from leaving two entries with
				// the same key.
				oldDRecord.removeEntry (sameEntryIndex);
			}
			
			oldDRecord.addEntry (toBeAdded);
			
		} else {
			// Replace the existing record by the new one.
			this.records.removeElementAt (index);
			// Removing and inserting at the same index keeps the table sorted, since the new
			// record has the same resource ID as the one it replaces.
			this.records.insertElementAt (newResRecord, index);
		}
		
		return index;
	}
	
    /**
     * Walks the sorted table under the records lock and stops at the first record whose resource
     * ID is not smaller. Example with IDs 2, 5, 9: adding 7 compares greater than 2 and 5 and less
     * than 9, so it is inserted at index 2 and 2 is returned; adding 12 passes all three and is
     * appended at index 3. An equal ID with the same kind goes to updateRecordAt, while an equal
     * ID with a different kind is passed over, so the new record lands after it.
     */
    public int addRecord (ResourceRecord resRecord) {
        ResourceRecord currentResRecord = null;
        int relation = 0;
        int tableIndex = 0;
        
        // The table is kept in ascending order, so the new record is
        // inserted in front of the first record that sorts after it.
        synchronized (this.records) {
            for (; tableIndex < this.records.size (); tableIndex++) {
                currentResRecord = (ResourceRecord)this.records.elementAt (tableIndex);
                relation = resRecord.compareResourceId (currentResRecord);
                
                if (relation == 0 &&
                    currentResRecord.getKind () == resRecord.getKind ()) {
                    // 0 == resource-id found
                    return this.updateRecordAt( tableIndex, resRecord, currentResRecord );
                    
                } else if (relation < 0) {
                    // The new record sorts before the current one.
                    
                    if (this.logger.getLevel () >= 6) {
                        this.logger.logMessage ("ResourceRecordTable.addElement( ): Inserting " +
                        "resource-object " + resRecord.getResourceId ().toHexString () +
                            " to position " + tableIndex,6);
                    }
                    
                    this.records.insertElementAt (resRecord, tableIndex);
                    
                    // Only for debugging
                    for (int i = 0; i < this.records.size (); i++) {
                        ResourceRecord tempResRecord = (ResourceRecord)this.records.elementAt (i);
                        if (this.logger.getLevel () >= 6) {
                            this.logger.logMessage ("ResourceRecordTable.addElement( ): elementAt(" + i + "): " +
                            tempResRecord.getResourceId ().toHexString (), 6);
                        }
                    }
                    
                    return tableIndex;
                }
                
            } // End of iteration
            
            if (this.logger.getLevel () >= 6) {
                this.logger.logMessage (
                    "ResourceRecordTable.addElementd( ): Inserting resource-object " + resRecord.getResourceId ().toStringWithBase (8) +
                        " to the end of the table (position " + this.records.size () + ")"
                        , 6
                    );
            }
            // Reached when every existing record sorts before the new one, or when the table is
            // empty; the returned value is then the new last index.
            this.records.addElement (resRecord);
            return (this.records.size () - 1);
        }
    }
    
    /**
     * Locks the table object itself, not the records vector; the scanning methods call it while
     * already holding the vector's monitor.
     */
    public synchronized ResourceRecord getRecord (int index) {
        return (ResourceRecord)this.records.elementAt (index);
    }
    
    /**
     * Returns the internal vector, not a copy, so callers that iterate it while other threads add
     * or remove records should synchronize on it, as the methods here do.
     */
    public Vector /*ResourceRecord*/ getRecords () {
        return this.records;
    }
    
    /**
     * Collects, in table order, every record for which ChordRoutingTable.isResponsibleForKey
     * returns false. The arguments are passed as (resource ID, to, from, context), and the log
     * output labels to as "me" and from as "pred". The records stay in the table; the returned
     * vector only refers to them.
     */
    public Vector getRecordsNotWithinRange( PeerID from, PeerID to,
        MessageContext msgContext ) {
            int index = 0;
            Vector returnVector  = new Vector ();
            ResourceRecord curRecord = null;
            
            synchronized (this.records) {
                for (; index < this.records.size (); index++) {
                    curRecord = this.getRecord (index);
                    
                    if (this.logger.getLevel () >= 6) {
                        this.logger.logMessage ("ResourceRecordTable.getRecordsNotWithinRange( ): key: " +
                        curRecord.getResourceId ().toString (), 6);
                        
                        this.logger.logMessage ("ResourceRecordTable.getRecordsNotWithinRange( ): me: " +
                        to.toString (), 6);
                        
                        this.logger.logMessage ("ResourceRecordTable.getRecordsNotWithinRange( ): pred: " +
                        from.toString (), 6);
                    }
                    
                    if (!ChordRoutingTable.isResponsibleForKey (curRecord.getResourceId (), to, from, msgContext)) {
                        returnVector.addElement (curRecord);
                    }
                }
                return returnVector;
            }
        }
        
        /**
         * Returns a new vector with every record whose resource ID isWithinRange(from, to), in
         * table order; the record objects are shared with the table.
         */
        public Vector getRecordsWithinRange (PeerID from, PeerID to) {
            int index = 0;
            Vector returnVector = new Vector ();
            ResourceRecord curRecord = null;
            
            synchronized (this.records) {
                for (; index < this.records.size (); index++) {
                    curRecord = this.getRecord (index);
                    if (curRecord.getResourceId ().isWithinRange (from, to)) {
                        returnVector.addElement (curRecord);
                    }
                }
                return returnVector;
            }
        }
        
        /**
         * Removes in place every record whose resource ID isWithinRange(from, to). After a removal
         * index is not advanced, because the next record has shifted into that slot. Example with
         * records a, b, c where a and b match: a is removed at 0, b now at 0 is removed, c at 0 is
         * kept, index becomes 1 and equals the size of 1, so the loop ends.
         */
        public void removeRecordsWithinRange (PeerID from, PeerID to) {
            int index = 0;
            ResourceRecord currentRecord = null;
            int recordCount = 0;
            
            synchronized (this.records) {
                recordCount = this.records.size ();
                while (index < recordCount) {
                    currentRecord = this.getRecord (index);
                    if (currentRecord.getResourceId ().isWithinRange (from, to)) {
                        this.records.removeElementAt (index);
                        recordCount = this.records.size ();
                    } else {
                        index++;
                    }
                }
            }
        }
        
        /**
         * Returns a new vector holding every record of the given kind, in table order; it is
         * empty, not null, when none match.
         */
        public Vector getRecordsOfKind( int kind ) {
            int index = 0;
            Vector returnVector = new Vector ();
            ResourceRecord curRecord = null;
            
            synchronized (this.records) {
                for (; index < this.records.size (); index++) {
                    curRecord = this.getRecord (index);
                    if (curRecord.getKind () == kind) {
                        returnVector.addElement (curRecord);
                    }
                }
                return returnVector;
            }
        }
        
        public ResourceRecord findRecord( PeerID peerId, MessageContext msgContext, int kind ) {
            return this.findRecordByKey (peerId, msgContext.getNetworkConfig (), kind);
        }
        
        /**
         * Looks up kind 0 and casts the result to ContactRecord, so a kind-0 record of another
         * class would throw ClassCastException; a null result passes through the cast unchanged.
         */
        public ContactRecord findNodeRecord (PeerID peerId, MessageContext msgContext) {
            return (ContactRecord)this.findRecordByKey (peerId, msgContext.getNetworkConfig (), 0);
        }
        
        /**
         * Linear scan returning the first record whose ID compares equal to peerId and whose kind
         * matches, or null. The range check on netConfig runs before the records lock is taken,
         * and a null netConfig throws NullPointerException there.
         */
        public ResourceRecord findRecordByKey( PeerID peerId, NetworkConfig netConfig, int kind ) {
            netConfig.checkRange (1, this.records.size ());
            int index = 0;
            ResourceRecord curRecord = null;
            ResourceRecord returnRecord = null;
            
            synchronized (this.records) {
                for (; index < this.records.size (); index++) {
                    curRecord = this.getRecord (index);
                    if (curRecord.compareId (peerId) == 0 && curRecord.getKind () == kind) {
                        returnRecord = curRecord;
                        break;
                    }
                }
                
                return returnRecord;
            }
        }
        
        /**
         * Returns the index of the record, specified by both key and record
         * type if it exists.
         * If no such record could be found then it returns with -1.
         */
        public int indexOfRecord (PeerID key, NetworkConfig netConfig, int recordType) {
            ResourceRecord curRecord = null;
            netConfig.checkRange (1, this.records.size ());
            
            synchronized (this.records) {
                // addRecord merges or replaces a record with equal ID and kind instead of adding a
                // second one, so through addRecord the first match here is the only one.
                for (int index = 0; index < this.records.size (); index++) {
                    curRecord = this.getRecord (index);
                    if (curRecord.compareId (key) == 0 &&
                        curRecord.getKind () == recordType) {
                            return index;
                        }
                }
                
                return -1;
            }
        }
        
        /**
         * Does no locking of its own: removeRecord and removeDictionaryEntry call it inside
         * synchronized(records), and removeExpiredRecords calls it without taking that lock.
         */
        private void removeRecordAt (int index) {
            this.records.removeElementAt (index);
        }
        
        public boolean removeRecord( PeerID peerId, NetworkConfig netConfig, int kind ) {
            synchronized (this.records) {
                // The lock is held across lookup and removal so no other method locking records
                // can shift the index in between; the nested synchronized in indexOfRecord
                // re-enters the same monitor.
                int index = this.indexOfRecord (peerId, netConfig, kind);
                if (index == -1) {
                    return false;
                }
                
                this.removeRecordAt (index);
                return true;
            }
        }
        
        /**
         * Removes a dictionary entry that is stored at the dictionary record
         * specified by the provided key and record-type value. If there is
         * no dictionary record that fulfills those two criteria's
         * then false is returned.
         * If the dictionary record has no further entries
         * then it is removed from the record table.
         */
        public boolean removeDictionaryEntry (PeerID key, byte[] entryKey, NetworkConfig netConfig, int recordType) {
            synchronized (this.records) {
                int recordIndex = this.indexOfRecord (key, netConfig, recordType);
                if (recordIndex == -1) {
                    return false;
                }
                
                ResourceRecord realRecord = this.getRecord (recordIndex);
                // Only a DictionaryRecord has entries to remove, so another class under this kind
                // is treated as an error instead of returning false.
                if (!(realRecord instanceof DictionaryRecord)) {
                    throw new RuntimeException ("ResourceRecordTable.removeDictionaryEntry( ): Kind-ID is " +
                    ResourceRecord.kindToName (recordType) + " but the " +
                    "returned record is not a DictionaryRecord!");
                }
                
                DictionaryRecord dRecord = (DictionaryRecord)realRecord;
                int entryIndex = dRecord.findEntryIndex (entryKey);
                
                if (entryIndex < 0) {
                    return false;
                }
                
                dRecord.removeEntry (entryIndex);
                // Dropping the record when its last entry goes keeps empty dictionary records out
                // of the table, as removeExpiredRecords also does.
                if (dRecord.hasNoEntries ()) {
                    this.removeRecordAt (recordIndex);
                }
                
                return true;
            }
        }
        
        public boolean isEmpty () {
            return this.records.isEmpty ();
        }
        
        public int size () {
            return this.records.size ();
        }
        
        public int getPendingRemovalCount () {
            return this.removalRequests.size ();
        }
        
        /**
         * Only queues the request; nothing leaves the table until removeRecords is called with a
         * predecessor that the request's owner compares equal to. Duplicate calls queue separate
         * requests.
         */
        public void scheduleRemoval (PeerID key, PeerID predecessor, int kind) {
            this.removalRequests.addElement (new RemovalRequest (key, predecessor, kind));
        }
        
        /**
         * Processes the queue in order, removing both the matching record and its request. After a
         * removal index is stepped back and count re-read, so the request that shifts into the
         * freed slot is still examined. The return value counts matched requests, including any
         * whose record was already gone, since the boolean from removeRecord is not used.
         */
        public int removeRecords (PeerID predecessor, NetworkConfig netConfig) {
            int totalRemoved = 0;
            
            RemovalRequest curRequest = null;
            for (int index = 0, count = this.removalRequests.size ();
            index < count;
            index++) {
                curRequest = (RemovalRequest)this.removalRequests.elementAt (index);
                
                if (curRequest.getOwner ().compareTo (predecessor) == 0) {
                    this.removeRecord (curRequest.getKey (), netConfig, curRequest.getKind ());
                    totalRemoved++;
                    
                    this.removalRequests.removeElementAt (index);
                    index--;
                    count = this.removalRequests.size ();
                }
            }
            
            this.logger.debug ("ResourceRecordTable.removeRecords( ): " + totalRemoved + " records were removed.");
            return totalRemoved;
        }
        
        /**
         * This method returns a random record of the given kind, or null
         * if this table holds no such record.
         */
        public ResourceRecord getRandomRecordOfKind (int recordKind) {
            // The pick is taken from the new vector built by getRecordsOfKind, not from the table
            // itself.
            Vector froggerVector = this.getRecordsOfKind (recordKind);
            if (froggerVector.isEmpty ()) {
                return null;
            } else if (froggerVector.size () == 1) {
                return (ResourceRecord)froggerVector.elementAt (0);
            } else {
                Random froggerRandom = new Random ();
                // nextInt(n) yields 0 to n-1, so with three matching records index 0, 1 or 2 can
                // be chosen.
                int index = froggerRandom.nextInt (froggerVector.size ());
                return (ResourceRecord)froggerVector.elementAt (index);
            }
            
        }
        
        /**
         * Takes no lock itself; ExpiryTask calls it while synchronized on the table's
         * getAllObjects() result. currentTime is read once, so every record in one pass is judged
         * against the same instant.
         */
        public void removeExpiredRecords () {
            ResourceRecord currentRecord = null;
            long currentTime = TimerFacade.currentTime ();
            
            for (int index = 0, count = this.records.size (); index < count; index++) {
                currentRecord = this.getRecord (index);
                
                if (currentRecord instanceof DictionaryRecord) {
                    // The following code removes those (expired) dictionary entries
                    // from the dictionary record. After finishing this, it is checked
                    // whether the dictionary record is empty.
                    // Therefore, it is guaranteed that empty dictionary records are
                    // removed.
                    DictionaryRecord dRecord = (DictionaryRecord)currentRecord;
                    Vector entryVector = dRecord.getEntries ();
                    ExpiringEntry currentEntry = null;
                    
                    // After removeEntry the count is re-read from entryVector and entryIndex
                    // stepped back, so the entry now at that position is checked next.
                    for (int entryIndex = 0, entryCount = entryVector.size ();
                    entryIndex < entryCount;
                    entryIndex++) {
                        currentEntry = (ExpiringEntry)entryVector.elementAt (entryIndex);
                        
                        if (currentEntry.isExpired ()) {
                            dRecord.removeEntry (entryIndex);
                            entryCount = entryVector.size ();
                            entryIndex--;
                        }
                    } // END: Iteration over the dictionary records entries
                    
                    // A dictionary record left without entries, including one that had none to
                    // begin with, is removed, and index and count are adjusted so the record
                    // shifting into its slot is not skipped.
                    if (entryVector.isEmpty ()) {
                        this.removeRecordAt (index);
                        index--;
                        count = this.records.size ();
                    }
                    
                } else {
                    // A normal resource record.
                    // If the record has a non-negative expiration time that is
                    // smaller than the current TimerFacade's time then the
                    // record will be removed.
                    if (currentRecord.getExpires () >= 0 && currentRecord.getExpires () < currentTime) {
                        // Since the table's size may be changed, the count and index
                        // values must change as well.
                        if (this.logger.getLevel () >= 5) {
                            this.logger.debug ("ResourceRecordTable.removeExpiredRecords( ): Removing an expired record at position " + index +
                            ". Current time: " + currentTime +
                            ", expiry time: " + currentRecord.getExpires () +
                            ", resource-ID: " + currentRecord.getResourceId ().toBitString ());
                            
                        }
                        
                        // Reached only for an expiry time that is non-negative and before
                        // currentTime: with currentTime 6000, a record expiring at 5000 is
                        // removed, while ones at 6000 or -1 are kept.
                        this.removeRecordAt (index);
                        index--;
                        count = this.records.size ();
                    } // END: if-checking for a non dictionary resource record
                } // END: if-checking for a dictionary resource record
                
            } // END: Iteration over the record table
        }
        
        /**
         * Cancels the task last created by startExpiryTimer.
         */
        public void stopTimer () {
            if (this.expiryTimer != null) {
                this.expiryTimer.cancel ();
            }
        }
        
        /**
         * Creates and schedules a fresh ExpiryTask with EXPIRY_CHECK_INTERVAL. A scheduling
         * failure is only logged, so the table still works but this task never runs, although
         * expiryTimer still refers to it.
         */
        public void startExpiryTimer () {
            this.expiryTimer = new ExpiryTask (this);
            try {
                new TimerFacade ().schedule2 (this.expiryTimer, EXPIRY_CHECK_INTERVAL);
            } catch (Exception ex) {
                this.logger.error ("ResourceRecordTable.startRemoveExpiredResourcesTimer( ): ERROR: An " +
                "exception was caught while scheduling a timer: " + ex.toString ());
            }
        }
        
        /**
         * Builds the dump by string concatenation under the records lock, one "----" separated
         * block per record with its index; an empty table gives an empty string.
         */
        public String toString () {
            String returnVal = "";
            
            synchronized (this.records) {
                for (int index = 0; index < this.records.size (); index++) {
                    returnVal = returnVal + "----\n";
                    returnVal = returnVal + "ResourceObjectTable[" + index + "]" + ":\n";
                    returnVal = returnVal + this.records.elementAt (index).toString ();
                    returnVal = returnVal + "\n";
                }
                return returnVal;
            }
        }
    }
