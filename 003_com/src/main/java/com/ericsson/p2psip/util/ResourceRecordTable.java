package com.ericsson.p2psip.util;

import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.redir.DictionaryEntry;
import com.ericsson.p2psip.redir.EncodedData;
import com.ericsson.p2psip.redir.RedirParseException;
import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.redir.RedirUtils;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;

import java.util.Random;
import java.util.Vector;

/*
 * ResourceRecordTable is responsible for handling resource records.
 */

public class ResourceRecordTable
{

	//A vector for the resource records
	private Vector table = new Vector();

	/**
	 * Holds pending removals added by addRecordToBeRemoved; removeRecords drains the entries whose
	 * transfer target matches a given peer.
	 */
	private Vector recordsToBeRemoved = new Vector();

	private P2pSipLogger logger = null;

	/**
	 * everytime we go through the table with all resource records
	 * we check if we have some records that have expired. The
	 * records are removed if they have expired.
	 */
	private MyTimerTask removeExpiredResourcesTimer = null;
	/**
	 * Interval in milliseconds between expiry sweeps, passed to MyTimer.schedule; each sweep
	 * schedules the next.
	 */
	private final static int CHECK_FOR_EXPIRED_RESOURCES_INTERVAL = 10000;

	/**
	 * Constructor.
	 */
	public ResourceRecordTable()
	{
		logger = P2pSipLogger.getInstance();

		// The sweep timer starts as soon as the table is built, so every instance has a pending
		// timer until stopRemoveExpiredResourcesTimer is called.
		startRemoveExpiredResourcesTimer();
	}

	/**
	 * Parses the entry's value as a service provider when its first byte is 1, else as a TURN
	 * server, and returns quietly on an empty value or a parse error.
	 */
	private void test( DictionaryEntry de, PeerID resID )
	{
		byte[] bytes = de.getValue();

		if( bytes == null || bytes.length == 0 )
			return;

		EncodedData ed = new EncodedData( bytes );

		RedirServiceProvider rsp = null;

		try
		{
			if( bytes[0] == 1 )
				rsp = new RedirServiceProvider( ed );
			else
				rsp = new RedirTurnServer( ed );
		}
		catch( RedirParseException e )
		{
			return;
		}

		if( rsp == null )
			return;

		long pos   = rsp.getPosition();
		int  level = rsp.getLevel();

		byte[] id = RedirUtils.createResourceID(
				ResourceRecord.kindToStr( 4 ), level, pos );

		/**
		 * The DE is converted into a RedirServiceProvider or RedirTurnServer
		 * to get the level and position. From that an ID is created and
		 * compared with the resource-ID; the result is not used.
		 */
		ByteArray ba = new ByteArray( id );

		int result = resID.getId().compareTo( ba );

	}

	/**
	 * Called with the table lock held by addElement. For kind 4 the existing record at position is
	 * updated in place and the table is left unchanged; other kinds replace the element at
	 * position. Returns position, or -1 when a kind 4 record has no entries.
	 */
	public int replaceOrAddToDictionary( int           position,
			                             ResourceRecord newRR,
			                             ResourceRecord oldRR )
	{
		if( logger.checkLevel() >= 5 )
			logger.debug( "ResourceRecordTable.addElement( ): " +
					      "The Resource-ID " +
					      newRR.getResourceID().toShortHexString() +
					      " is already present in the resource record " +
					      "table." );

		// Kind 4 is taken to be a DictionaryRecord, so both newRR and oldRR are cast without a
		// check.
		if( newRR.getKindID() == 4 )
		{
			/**
			 * The resource-object is already present in the table.
			 * - If it is a DictionaryRecord, only its first
			 *   DictionaryEntry is used.
			 *   - If the DictionaryEntry is already in the existing
			 *     DictionaryRecord, it is replaced.
			 *   - If the DictionaryEntry is NOT in the existing
			 *     DictionaryRecord, it is added.
			 * - In case of any other resource-kind, the old resource-object
			 *   is overwritten.                                            */

			DictionaryRecord newRec = (DictionaryRecord) newRR;

			Vector entries = newRec.getEntries();
			if( entries == null || entries.isEmpty() )
			{
				logger.warning( "ResourceRecordTable.addElement( ): " +
								"The DictionaryRecord has no entries!" );
				return -1;
			}

			DictionaryEntry de = (DictionaryEntry) entries.firstElement();

			test( de, newRR.getResourceID() );

			// The old Dictionary record with same ID is updated
			DictionaryRecord existingRec = (DictionaryRecord) oldRR;

			//remove the old dict entry and add the received one
			int index = existingRec.indexOf( de.getKey() );
			if( index >= 0 )
				existingRec.removeEntryAt( index );

			// Removing any entry with the same key first keeps each key at most once in the
			// record.
			existingRec.addEntry( de );
		}
		else  // It is not a DictionaryRecord
		{
			// Removing and then inserting at the same index keeps the resource-ID order of the
			// table.
			table.removeElementAt( position );
			table.insertElementAt( newRR, position );
		}

		return position;
	}

	/**
	 * Inserts the record in resource-ID order. If a record with the same
	 * resource-ID and kind already exists, it is replaced or, for a
	 * DictionaryRecord, its entry is merged into the existing record.
	 */
	public int addElement( ResourceRecord ro )
	{
		// The table stays sorted by resource-ID, and equal IDs of different kinds sit side by
		// side. A duplicate is detected only when it matches the same kind before a larger ID is
		// reached.
		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord temp = (ResourceRecord) table.elementAt( i );

				int result = ro.compareTo( temp );

				if( result == 0 &&
					temp.getKindID() == ro.getKindID() )
				{
					// The resource-object is already present in the table.
					return replaceOrAddToDictionary( i, ro, temp );
				}

				if( result < 0 )
				{
					/**
					 * The received resource-ID < current resource-ID
					 * Thus, insert at current position in table.  */
					if( logger.checkLevel() >= 6 )
						logger.log( "ResourceRecordTable.addElement( ): " +
								    "Inserting resource-object " +
									ro.getResourceID().toShortHexString() +
									" to position " + i, 6 );

					table.insertElementAt( ro, i );

					/* ---- A test dump */
					if( logger.checkLevel() >= 6 )
						for( int j=0; j<table.size(); j++ )
						{
							ResourceRecord current = (ResourceRecord) table.elementAt( j );
							logger.log( "ResourceRecordTable.addElement( ): " +
		                                "elementAt(" + j + "): " +
		                                current.getResourceID().toShortHexString(), 6 );
						}
					/* ---- End test */

					return i;
				}

			}

			/* No table entries, table is empty or
			 * The received resource-ID > all current resource-IDs.
			 * In both cases the new entry is added to the end of the table.
			 */
			if( logger.checkLevel() >= 6 )
				logger.log( "ResourceRecordTable.addElementd( ): Inserting " +
			                "resource-object " +
							ro.getResourceID().getBitsOfIdAsString( 8 ) +
							" to the end of the table (position " + table.size() + ")", 6 );

			table.addElement( ro );

			// Index of the appended record; for an empty table this is 0.
			return table.size()-1;
		}
	}

	/**
	 * Synchronized on this object, not on table; the callers below already hold the table lock
	 * while they iterate.
	 */
	public synchronized ResourceRecord elementAt( int index )
	{
		ResourceRecord ro = (ResourceRecord) table.elementAt( index );

		return ro;
	}

	/**
	 * Collects records this peer no longer covers once newPredecessor is its predecessor. The
	 * records are not removed here.
	 */
	public Vector getRecordsNotWithinRange( PeerID         newPredecessor,
                                            PeerID         myID,
                                            ChordStateContext context )
	{
		Vector objects = new Vector();
		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord ro = elementAt( i );
	
				if( logger.checkLevel() >= 6 )
				{
					logger.log( "ResourceRecordTable.getRecordsNotWithinRange( ): " +
							"key: " + ro.getResourceID().toString(), 6 );
					logger.log( "ResourceRecordTable.getRecordsNotWithinRange( ): " +
							"me: " + myID.toString(), 6 );
					logger.log( "ResourceRecordTable.getRecordsNotWithinRange( ): " +
							"pred: " + newPredecessor.toString(), 6 );
				}
	
				if( !ChordRoutingTable.amIResponsibleForKey(
						ro.getResourceID(),
						myID,
						newPredecessor,
						context ) )
					objects.addElement( ro );
			}
	
			return objects;
		}
	}

	public Vector getRecordsWithinRange( PeerID startRange, PeerID endRange )
	{
		Vector records = new Vector();
		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord ro = elementAt( i );
	
				if( ro.getResourceID().isWithinRange( startRange, endRange ) )
					records.addElement( ro );
			}
	
			return records;
		}
	}

	/**
	 * The index advances only when nothing is removed, because removal shifts later elements down.
	 * lastIndex is re-read after each removal.
	 */
	public void removeRecordsWithinRange( PeerID startRange, PeerID endRange )
	{
		synchronized( table )
		{
			int count = 0;
			int lastIndex = table.size();
			int i = 0;
			while( i < lastIndex )
			{
				ResourceRecord ro = elementAt( i );
	
				if( ro.getResourceID().isWithinRange( startRange, endRange ) )
				{
					table.removeElementAt( i );
					lastIndex = table.size();
					count = count + 1;
				}
				else
					i = i + 1;
			}

			return;
		}
	}

	/**
	 * Returns the live Vector, so callers that iterate it should lock on it just as this class
	 * does.
	 */
	public Vector getAllObjects()
	{
		return table;
	}

	public ResourceRecord getObject( PeerID                   resourceID,
			                         ChordStateContext        context,
			                         int                      kindID )
	{
		return getObject( resourceID, context.getMeasurementData(), kindID );
	}

	public ContactRecord getContactRecord( PeerID resourceID, ChordStateContext context )
	{
		return( (ContactRecord) getObject( resourceID, context.getMeasurementData(),
				0 ) );
	}

	public ResourceRecord getObject( PeerID resourceID,
			                         MeasurementData md,
			                         int kindID )
	{
		// Counts a lookup of the current table size before the lock is taken; the scan is linear.
		md.updateAverage( 1, table.size() );

		ResourceRecord result = null;

		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord ro = elementAt( i );

				if( ro.compareTo( resourceID ) == 0 && ro.getKindID() == kindID )
				{
					result = ro;
					break;
				}
			}

			return result;
		}
	}

	/**
	 * Returns the first index matching both resource-ID and kind, or -1.
	 */
	public int indexOf( PeerID resourceID, MeasurementData md, int kindID )
	{
		md.updateAverage( 1, table.size() );

		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord ro = elementAt( i );

				if( ro.compareTo( resourceID ) == 0 && ro.getKindID() == kindID )
					return i;
			}

			return -1;
		}
	}

	private void removeElementAt( int index )
	{
		table.removeElementAt( index );
	}

	public boolean removeObject( PeerID resourceID, MeasurementData md, int kindID )
	{
		synchronized( table )
		{
			// indexOf also locks table; the lock is reentrant, so nesting it here does not
			// deadlock.
			int ind = indexOf( resourceID, md, kindID );

			if( ind == -1 )
				return false;
			else
				removeElementAt( ind );
	
			return true;
		}
	}

	public boolean removeDictionaryEntry( PeerID resourceID,
			                              byte[] dictKey,
			                              MeasurementData md,
			                              int kindID )
	{
		synchronized( table )
		{
			int ind = indexOf( resourceID, md, kindID );

			if( ind == -1 )
				return false;
			else
			{
				ResourceRecord rr = elementAt( ind );

				// A record found under this kind that is not a DictionaryRecord breaks the kind
				// invariant and throws.
				if( !(rr instanceof DictionaryRecord) )
					throw( new RuntimeException(
						"ResourceRecordTable.removeDictionaryEntry( ): " +
						"Kind-ID is " + ResourceRecord.kindToStr( kindID ) + " " +
						"but the returned record is not a DictionaryRecord!" ) );

				DictionaryRecord dr = (DictionaryRecord) rr;

				int keyIndex = dr.indexOf( dictKey );

				if( keyIndex < 0 )
					return false;

				dr.removeEntryAt( keyIndex );

				// A dictionary whose last entry has been removed is dropped from the table.
				if( dr.isEmpty() )
					removeElementAt( ind );
			}

			return true;
		}
	}

	public boolean isEmpty()
	{
		return table.isEmpty();
	}

	public int size()
	{
		return table.size();
	}

	public int sizeOfToBeRemovedList()
	{
		return recordsToBeRemoved.size();
	}

	public void addRecordToBeRemoved( PeerID resourceID,
									  PeerID remotePeerID,
									  int kindID )
	{
		recordsToBeRemoved.addElement(
			new ToBeRemovedRecord( resourceID, remotePeerID, kindID ) );
	}

	/**
	 * Remove the resouce records with transferTarget PeerID
	 *
	 * @param remotePeerID        transfer target of the resources
	 *                            to be removed
	 */
	public int removeRecords( PeerID remotePeerID, MeasurementData md )
	{
		int count = 0;
		int lastIndex = recordsToBeRemoved.size();
		int i = 0;

		while( i < lastIndex )
		{
			ToBeRemovedRecord tbrr = (ToBeRemovedRecord) recordsToBeRemoved.elementAt( i );

			PeerID current = tbrr.getTransferTarget();

			if( current.compareTo( remotePeerID ) == 0 )
			{
				PeerID rrID = tbrr.getResourceID();

				// removeObject() will call indexOf() of this class so no need to compute it
				removeObject( rrID, md, tbrr.getKindID() );

				count = count + 1;
				recordsToBeRemoved.removeElementAt( i );
				lastIndex = recordsToBeRemoved.size();
			}
			else
				i = i + 1;
		}

		logger.debug( "ResourceRecordTable.removeRecords( ): " +
					  count + " records were removed." );

		return count;
	}


	public Vector getRecordsOfKind( int kindID )
	{
		Vector result = new Vector();

		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				ResourceRecord rr = elementAt( i );

				if( rr.getKindID() == kindID )
					result.addElement( rr );
			}

			return result;
		}
	}

	/**
	 * Returns a randomly chosen record of the given kind.
	 *
	 * @return ResourceRecord, or null if there is none of that kind
	 */
	public ResourceRecord getRandomElement( int kindID )
	{
		Vector elements = getRecordsOfKind( kindID );

		if( elements.isEmpty() )
			return null;

		// A single candidate is returned without creating a Random.
		if( elements.size() == 1 )
			return (ResourceRecord) elements.elementAt( 0 );

		int rand = (new Random()).nextInt( elements.size() );

		return (ResourceRecord) elements.elementAt( rand );
	}

	/**
	 * Takes no lock itself; the timer task calls it while holding the table lock.
	 */
	public void removeExpiredRecords()
	{
		long currentTime = MyTimer.getTime();
		/**
		 * while removing expired elements, the lastIndex decreases,
		 * therefore it is decremented whenever a record is removed
		 */
		int lastIndex = table.size();
		int i = 0;
		while( i < lastIndex )
		{
			ResourceRecord rr = elementAt( i );
			// For a DictionaryRecord, check if there are
			// any expired entries and remove them. If all
			// entries are removed (i.e empty record) then
			// the record itself is removed from the table.
			if( rr instanceof DictionaryRecord )
			{
				DictionaryRecord dr = (DictionaryRecord) rr;
				Vector dictionary = dr.getEntries();
				int size = dictionary.size();
				int k = 0;
				// The same removal pattern as the outer loop: k advances only when the entry at k
				// is kept.
				while( k < size )
				{
					DictionaryEntry de = (DictionaryEntry) dictionary.elementAt( k );
					if( de.hasExpired() )
					{
						dr.removeEntryAt( k );
						size = dictionary.size();
					}
					else k++;
				}

				if( dictionary.isEmpty() )
				{
					removeElementAt( i );
					lastIndex--;
				}
				else i = i + 1;
			}
			else
			{
				// A negative expiry time means the record never expires.
				if( rr.getExpiryTime() >= 0 && rr.getExpiryTime() < currentTime )
				{
					if( logger.checkLevel() >= 5 )
						logger.debug( "ResourceRecordTable.removeExpiredRecords( ): " +
								"Removing an expired record at position " + i + ". " +
								"Current time: " + currentTime + ", " +
								"expiry time: " + rr.getExpiryTime() + ", " +
								"resource-ID: " + rr.getResourceID().toHexString() );
					removeElementAt( i );
					lastIndex--;
				}
				else i = i + 1;
			}
		}
	}

	public void stopRemoveExpiredResourcesTimer()
	{
		if( removeExpiredResourcesTimer != null )
			removeExpiredResourcesTimer.cancel();
	}

	public void startRemoveExpiredResourcesTimer()
	{
		removeExpiredResourcesTimer = new MyTimerTask()
		{
			public void run()
			{
				/*
				 * since all methods in this class operate
				 * on 'table' vector, synchronize 'table'
				 * so that the two cannot run simultaneously
				 */
				synchronized( table )
				{
					removeExpiredRecords();
				}

				// Rescheduling after each run makes the timer repeat. A scheduling failure is only
				// logged, and sweeping then stops.
				startRemoveExpiredResourcesTimer();
			}

		};

		try
		{
			(new MyTimer()).schedule( removeExpiredResourcesTimer,
					CHECK_FOR_EXPIRED_RESOURCES_INTERVAL );
		}
		catch( Exception e )
		{
			logger.error( "ResourceRecordTable.startRemoveExpiredResourcesTimer( ): " +
					"ERROR: An exception was caught while scheduling a timer: " + e.toString() );
		}
	}

	public String toString()
	{
		String result = "";

		synchronized( table )
		{
			for( int i=0; i<table.size(); i++ )
			{
				result += "----\n";
				result += "ResourceObjectTable[" + i + "]:\n" + table.elementAt( i ).toString();
				result += "\n";
			}

			return result;
		}
	}

}
