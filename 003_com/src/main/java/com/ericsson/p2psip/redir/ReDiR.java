package com.ericsson.p2psip.redir;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.util.MyPair;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * With this class, services can be registered, updated and revoked. Users of the
 * library can also search for registered services, by a key-based search.
 */
public class ReDiR {
	
	// The underlying DHT:
	private IPutGet dht;
	
	// The currently pending operations are stored in this hashtable:
	private Hashtable pendingOperations; // <String, PendingOperation>
	
	// The logger used to log messages:
	private P2pSipLogger logger;
	
	/* The implementor of this interface will be notified asynchronously of the
	 * results of ReDiR's operations:
	 */
	private IRedirCallbackReceiver callbackReceiver;
	
	// The 'lowest level at which registration last completed' value:
	private int lowestLevelAtWhichRegistrationLastCompleted;
	
	/* This object stores the levels at which the lookups of the node were
	 * finished.
    */
	private LookupFinishLevels lookupFinishLevels;
	
	// A vector of instances of StoredRecord. Contains all registration entries.
	private Vector treeNodesContainingMyRecords;
	
	// The stats regarding this ReDiR implementation:
	private RedirStats stats;
	
	// The scheduler for retrying requests.
	private IRetryScheduler retryScheduler;
	
	// Used for generating random numbers.
	private Random random;
	
	
	/**
	 * Constructor. The 'dht' argument MUST NOT be null. The 'callbackReceiver'
	 * argument must implement the IRedirCallbackReceiver interface.
	 * 
	 * @param dht The underlying DHT instance that will be used. Must not be null.
	 * @param ircr The instance that will be informed asynchronously of the results
	 * of the operations performed on the dht. Must not be null.
	 * @param irs The object which will schedule retries of get and put requests.
	 * @param random The object used for generating random numbers.
	 */
	public ReDiR ( IPutGet dht, IRedirCallbackReceiver ircr, IRetryScheduler irs,
			Random random )
	{	
		this.dht = dht;  // 1. 'dht'
		
		pendingOperations = new Hashtable();  // 2. 'pendingOperations'
		
		callbackReceiver = ircr;  // 3. 'callbackReceiver'
		
		logger = P2pSipLogger.getInstance( "ReDiR" );  // 4. 'logger'
		
		// 5. The 'lowest level at which registration last completed' starts at two:
		lowestLevelAtWhichRegistrationLastCompleted = 2;
		
		lookupFinishLevels = new LookupFinishLevels();  // 6. 'lookupFinishLevels'
		
		treeNodesContainingMyRecords = new Vector();  // 7. 'treeNodesContainingMyRecords'
		
		stats = new RedirStats();  // 8. 'stats'
		
		retryScheduler = irs;  // 9. 'retryScheduler'
		
		this.random = random;  // 10. random
	}// Constructor
	
	
	/**
	 * Initiates the procedure for registering a service. The outcome of each
	 * put must be passed to putSucceeded( ) or putFailed( ), and the outcome of
	 * each get to getSucceeded( ) or getFailed( ).
	 * 
	 * @param namespace The namespace to which the service belongs. Must not be
	 * null.
	 * @param dictionaryKey The Dictionary Key of the service provider. Must not 
	 * be null.
	 * @param value The RedirServiceProvider structure to be sent in the body 
	 * field of the Put request. Must not be null.
	 * @param now The current time, in milliseconds.
	 * 
	 * @throws IllegalArgumentException The method wasn't passed a 20-octet long 
	 * Dictionary Key value.
	 */
	public synchronized void registerService ( byte[] namespace, 
			byte[] dictionaryKey, RedirServiceProvider value, long now )
	{
		// If the key isn't valid:
		if ( dictionaryKey.length != 20 )
			throw new IllegalArgumentException( "ReDiR.registerService( ): " +
					"Invalid key length: " + dictionaryKey.length );
		
		String nsStr = new String( namespace );
		
		// 1. Create the put ID from the namespace, the clock value and a random number:
		String putID = nsStr + "-put-" + now + random.nextInt( );
		
		logger.debug( "ReDiR.registerService( ): namespace: " + nsStr );
		
		// 2. The resource ID:
		int level = 2;
		
		// If the position cannot be computed, the code retries at level 2. Because the start level
		// is already 2, that retry runs the same computation again.
		long position;
		try {
			position = RedirUtils.getNodeResponsibleFor( dictionaryKey, level );
		}
		catch ( NumberFormatException nfe ) {
			/* We encountered a set too large for tree error! What we do in 
			 * this case is we change the starting level to two, which should 
			 * work no matter what the size of the set is... However, we will
			 * increment a counter indicating we encountered this error (too
			 * large set for tree error!), since these messages should NOT be
			 * encountered frequently.
			 */ 
			level = 2;
			position = RedirUtils.getNodeResponsibleFor( dictionaryKey, level );		
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 44 );
		}// catch
		
		byte[] resourceID = RedirUtils.createResourceID( nsStr, level, 
				position );
		
		value.setLevel( (short) level );
		value.setPosition( position );
		
		// Type 1: registration.
		PendingOperation po = new PendingOperation( putID, 
				1, nsStr/*namespace*/, resourceID,
				value, dictionaryKey );
		
		// Phase 1 is the upward walk. Each successful get or put at a level moves the walk one
		// level toward the root.
		po.setPhase( 1 );  // upward walk
		
		po.setStartTime( now );
		
		// 3. Store the pending operation in the hashtable:
		pendingOperations.put( putID, po );
		
		/* 4. We need to do a get before the put, to check if the node is the
		 *    first to occupy this interval!
		 */
		debug( "ReDiR.registerService( ): Doing a get for node " + 
				po.getPosition( ) + " at level " + po.getLevel( ) );
		
		// The get count must be incremented before the get. continueRegistrationOnGetResp treats a
		// count of 1 as the first get and checks the whole node in that case.
		po.incrementGetCount( );  // Increment the get count.
		
		// 5. performing the actual get:
		dht.get( resourceID, putID, nsStr );
		
		// 6. Updating stats:
		stats.incrementCounter( 0 );
		
		// 7. Statistics:
		SrvDscStats.getInstance( ).incrementCounter( 12 );
	}// registerService
	
	
	/**
	 * @return An integer from 1 to 3, chosen randomly with a uniform 
	 * distribution.
	 */
	public int randomStartingLevel( ) {
		/* We want a level between 1 and a maximum level. Using nextInt( n )
		 * ensures a diversity of values for the starting level.
		 */
		int maxValue = 3;
		// nextInt(3) returns 0 to 2, so after adding 1 the level is 1 to 3.
		int level = random.nextInt( maxValue );
		return level + 1;
	}// randomStartingLevel
	
	
	/**
	 * Initiates the procedure of looking up a service. The outcome of each Get
	 * must be passed to getSucceeded( ) or getFailed( ).
	 * 
	 * @param namespace The namespace which the service to search for belongs to.
	 * Must not be null.
	 * @param searchKey The dictionary key used for the lookup. Must not be null.
	 * @param now The current date and time, in milliseconds.
	 */
	public void findService ( String namespace, byte[] searchKey, long now )
	{
		findService( namespace.getBytes( ), searchKey, now );
	}// findService
	
	
	/**
	 * Initiates the procedure of looking up a service. The outcome of each Get
	 * must be passed to getSucceeded( ) or getFailed( ).
	 * 
	 * @param namespace The namespace which the service to search for belongs to.
	 * Must not be null.
	 * @param searchKey The dictionary key used for the lookup. Must not be null.
	 * @param now The current date and time, in milliseconds.
	 */
	public synchronized void findService ( byte[] namespace, byte[] searchKey, 
			long now )
	{
		// If the key isn't valid:
		if ( searchKey.length != 20 )
			throw new IllegalArgumentException( "ReDiR.findService( ): " +
					"Invalid key length: " + searchKey.length );
		
		String nsStr = new String( namespace );
		
		// 1. Create the get ID and the 'pending operation':
		String getID = nsStr + "-get-" + now + random.nextInt( );
		
		// 2. The resource ID:
		int level = 2;
		
		debug( "ReDiR.findService( ): Setting the starting level to " + 
				level + "." );
		
		long position;
		try {
			position = RedirUtils.getNodeResponsibleFor( searchKey, level );
		}
		catch ( NumberFormatException nfe ) {
			/* We encountered a set too large for tree error! What we do in 
			 * this case is we change the starting level to two, which should 
			 * work no matter what the size of the set is... However, we will
			 * increment a counter indicating we encountered this error (too
			 * large set for tree error!), since these messages should NOT be
			 * encountered frequently.
			 */ 
			level = 2;
			position = RedirUtils.getNodeResponsibleFor( searchKey, level );		
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 44 );
		}// catch
		
		byte[] resourceID = RedirUtils.createResourceID( nsStr, level, 
				position );
		
		RedirServiceProvider value = new RedirServiceProvider( ( short ) level,
				position, searchKey, namespace, ( short ) 0, 
				( short ) 0 );
		
		// Type 0: discovery.
		PendingOperation po = new PendingOperation( getID, 
				0, nsStr/*namespace*/, resourceID,
				value, searchKey );
		
		po.setStartTime( now );
						
		// 3. Store the pending operation in the hashtable:
		pendingOperations.put( getID, po );
		
		// 4. performing the actual get:
		po.incrementGetCount( );  // get count should be incremented BEFORE get!
		dht.get( resourceID, getID, nsStr );
		
		// 6. Updating stats:
		stats.incrementCounter( 0 );
		
		// 7. Statistics:
		SrvDscStats.getInstance( ).incrementCounter( 1 );
	}// findService
	
	
	/**
	 * Removes all records of this service stored by this node from the 
	 * underlying DHT.
	 * 
	 * @param namespace The namespace of the service. Must not be null.
	 * @param dictionaryKey The dictionary key with which the service was 
	 * registered.
	 */
	public synchronized void removeService ( String namespace, byte[] dictionaryKey )
	{
		removeService( namespace.getBytes( ), dictionaryKey );
	}// removeService
	
	
	/**
	 * Removes all records of this service stored by this node from the 
	 * underlying DHT.
	 * 
	 * @param namespace The namespace of the service.
	 * @param dictionaryKey The dictionary key with which the service was 
	 * registered.
	 */
	public synchronized void removeService ( byte[] namespace, 
			byte[] dictionaryKey )
	{
		logger.enter( "ReDiR.removeService( ): " + 
				treeNodesContainingMyRecords.size( ) + " records " +
				"will be removed." );
		
		StoredRecord record;
		for ( int i = 0; i < treeNodesContainingMyRecords.size( ); i++ ) {
			record = ( StoredRecord ) treeNodesContainingMyRecords.elementAt( i );
			
			dht.remove( record.getResourceID( ), record.getDictionaryKey( ), 
					record.getNamespace( ) );
		}// for
		
		// The records are dropped from the list after the removes are issued. The outcome of each
		// remove is not checked here.
		treeNodesContainingMyRecords.clear( );		
		
		logger.exit( "ReDiR.removeService( )" );
	}// removeService
	
	
	/**
	 * Refreshes a service registration: forgets the tree nodes currently 
	 * storing this node's records and registers the service again.
	 * 
	 * @param nameSpace The namespace of the service.
	 * @param key The Dictionary Key of the service.
	 * @param value The Resource Descriptor of the service.
	 * @param refreshTime The current time, in milliseconds.
	 */
	public synchronized void refreshRegistration( String nameSpace, byte[] key,
			RedirServiceProvider value, long refreshTime )
	{
		// Re-initializing an important vector:
		debug( "ReDiR.refreshRegistration( ): Clearing the array storing " +
				"the currently used tree nodes. Then re-initiating service " + 
				"provider registration." );
		// The records list is cleared without any DHT removes, so the entries stored before the
		// refresh are no longer tracked by removeService.
		treeNodesContainingMyRecords.clear( );
		
		// Update statistics:
		SrvDscStats.getInstance( ).incrementCounter( 21 );
		
		// Re-initiate service provider registration:
		registerService( nameSpace.getBytes( ), key, value, refreshTime );
	}// refreshRegistration


	/**
	 * Performs actions related to a success in registering a Service Provider.
	 * 
	 * @param result The result of the registration operation (hopefully a success).
	 * @param po The corresponding instance of PendingOperation.
	 */
	private void actionsOnRegistrationSuccess ( RedirResult result, 
			PendingOperation po )
	{
		// Update statistics:
		po.incrementCounter( 5 );
		
		// Remove the pending operation - it is over.
		pendingOperations.remove( po.getId( ) );
		
		long now = dht.getTime( );
		// Elapsed milliseconds cast to int. This stays exact for spans below about 24.8 days.
		int diff = ( int ) ( now - po.getStartTime( ) );
		// Updating statistics:
		stats.updateAverage( 4, diff );
		stats.updateAverage( 1, po.getGetCount( ) );
		stats.updateAverage( 2, po.getPutCount( ) );
		stats.updateAverage( 6, po.getAllPutRetransmissions( ) +
				po.getAllGetRetransmissions( ) );
		
		// Success! Now do a callback to the receiver of this event:
		callbackReceiver.onRedirRegistrationResult( result );
		
		if ( po.hasRetransmissions( ) ) {
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 39 );
			
			if ( po.getAllPutRetransmissions( ) > 0 )
				// Some put retransmissions were needed.
				SrvDscStats.getInstance( ).incrementCounter( 40 );
		}// if
		
		// Update statistics:
		SrvDscStats.getInstance( ).updateAverage( 18, po.getLevel( ) );
	}// actionsOnRegistrationSuccess
	
	
	/**
	 * Performs actions related to a success in service discovery operations.
	 * 
	 * @param po The pending operation that finished successfully.
	 * @param level The level on which the lookup ended.
	 * @param result The result of the operation (hopefully a success).
	 */
	private void actionsOnDiscoverySuccess ( PendingOperation po, int level,
			RedirGetResult result )
	{
		// 1. Store the level at which this lookup was finished:
		lookupFinishLevels.store( level );
		
		// 2. Updating statistics:
		long now = dht.getTime( );
		int diff = ( int ) ( now - po.getStartTime( ) );
		
		stats.updateAverage( 3, diff );
		stats.updateAverage( 0, po.getGetCount( ) );
		stats.updateAverage( 5, po.getAllGetRetransmissions( ) );
		
		// Success! Now do a callback to the receiver of this event:
		callbackReceiver.onRedirDiscoveryResult( result );
		
		if ( po.hasRetransmissions( ) ) {
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 34 );
		}// if
		
		// Update statistics:
		SrvDscStats.getInstance( ).updateAverage( 17, level );
	}// actionsOnDiscoverySuccess
	

	/**
	 * The ReDiR instance is informed through this method that a put succeeded.
	 * 
	 * @param putID The ID of the put which succeeded. Must not be null.
	 */
	public synchronized void putSucceeded ( String putID )
	{
		logger.enter( "ReDiR.putSucceeded( )" );
		
		// 1. Get the pending operation with this put ID:
		PendingOperation po = ( PendingOperation ) pendingOperations.get( putID );
		
		if ( po == null )
		{
			// Could not find a put operation with this ID - log an error.
			logger.error( "ReDiR.putSucceeded( ): " + 
					"Could not find a put operation with the provided ID: " + 
					putID );
			
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 26 );
			
			return;
		}// if
		
		// 2. A put was successful, so it's normal to reset the put retransmissions:

		po.resetRetransmissions( );
		
		// 3. Debugging:
		debug( "ReDiR.putSucceeded( ): Phase: " + po.getPhaseAsStr( ) );
		
		// Every successful put is recorded, so that removeService can later delete all of this
		// node's entries from the DHT.
		StoredRecord sr = new StoredRecord( po.getNamespace( ), 
				po.getResourceID( ), po.getDictionaryKey( ) );
		treeNodesContainingMyRecords.addElement( sr );
		
		int nextLevel;
		
		// 4. Depending on the phase of ReDiR, we continue the operation:
		switch ( po.getPhase( ) )
		{
			case 1:  // upward walk
				// In the upward walk the level number decreases toward the root, which is level 0.
				nextLevel = po.decrementLevel( );
				
				debug( "ReDiR.putSucceeded( ): Current phase is 'upward walk'. " +
						"Continuing by doing a get for the next level, " +
						"which is " + nextLevel + "." );
				
				// Continue by doing a get at the level above:
				doGet( po, nextLevel, putID );
				break;
				
			case 2:  // downward walk
				// In the downward walk the level number increases, going away from the root.
				nextLevel = po.incrementLevel( );
				
				debug( "ReDiR.putSucceeded( ): Current phase is " +
						"'downward walk'. Continuing by doing a get for " +
						"the next level, which is " + nextLevel + "." );
				
				// Continue by doing a get at the level below:
				doGet( po, nextLevel, putID );
				break;
				
			case 3:  // final put
				// Now, finally, we have associated the dictionary key to a node!
				RedirResult result = new RedirResult( 0 );
				
				// A larger level number is deeper in the tree. This field only moves deeper; it
				// starts at 2 and is never lowered here.
				if ( po.getLevel( ) > lowestLevelAtWhichRegistrationLastCompleted )
				{
					debug( "ReDiR.putSucceeded( ): Final put succeeded. " +
							"Service registration has finished. " + 
							"Setting the 'lowest level at which registration " +
							"last completed' field to " + po.getLevel( ) );
					
					// Now update the 'lowest level at which registration finished' field:
					lowestLevelAtWhichRegistrationLastCompleted = po.getLevel( );
				}// if
				
				actionsOnRegistrationSuccess( result, po );
				break;
			
			case 4:  // put before the downward walk
				
				/* The final put before the downward walk was pending. We
				 * proceed to the downward walk by first setting the po's level
				 * to the one below the starting level.
				 */
				po.setLevel( ( short ) ( po.getStartLevel( ) + 1 ) );
				po.setPhase( 2 );
				
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 29 );
				
				String text = "ReDiR.putSucceeded( ): " +
					"The final put before the downward walk was pending. " + 
					"Starting the downward walk.";
				logger.debug( text );
				
				// Do a get to find out what our next values will be:
				
				try {
					// A NumberFormatException from the downward get ends the registration as a
					// success at the root put.
					doGet( po, po.getLevel( ), putID );
				}
				catch ( NumberFormatException nfe )
				{
					// Potential problem: not a base-2^depth number!
					
					// Create a "RedirResult" instance representing the success:
					result = new RedirResult( 0 );
					
					// Perform actions signaling the success:
					actionsOnRegistrationSuccess( result, po );
					
					// Update statistics:
					SrvDscStats.getInstance( ).incrementCounter( 44 );
				}// catch
				break;
				
			default:
				throw new RuntimeException( "ReDiR.putSucceeded( ): Invalid " +
						"phase: " + po.getPhase( ) );
		}// switch
		
		// 5. Update statistics:
		po.incrementCounter( 2 );
		
		logger.exit( "ReDiR.putSucceeded( )" );		
	}// putSucceeded
	

	/**
	 * Informs the ReDiR instance that a put request failed.
	 * 
	 * @param putID The ID of the put which failed. Must not be null.
	 * @param reason The reason for the failure of the operation.
	 */
	public synchronized void putFailed ( String putID, int reason )
	{	
		logger.warning( "ReDiR.putFailed( ): A put operation failed. Reason: " + 
				RedirResult.reasonToStr( reason ) );
		
		// This null check runs after the warning is logged, so a null ID is still logged once
		// before the exception is thrown.
		if ( putID == null )
			throw new IllegalArgumentException( "ReDiR.putFailed( ): " +
					"The put-ID provided as an argument is null!" );
		
		// 1. Get the pending operation with this put ID:
		PendingOperation po = ( PendingOperation ) pendingOperations.get( putID );
		
		if ( po == null )
		{
			// Could not find a put operation with this ID - log an error.
			logger.error( "ReDiR.putFailed( ): " + 
					"Could not find a put operation with the provided ID: " + 
					putID );
			
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 26 );
			
			return;
		}// if
		
		// 2. Update the statistics regarding this operation:
		po.incrementCounter( 0 );
		
		// 3. Such an event causes removal of the pending operation:
		pendingOperations.remove( putID );
		
		// 4. Notify the registering entity of this event:
		
		RedirResult rr = new RedirResult( reason );
		
		callbackReceiver.onRedirRegistrationResult( rr );
	}// putFailed
	
	
	
	
	/**
	 * Retransmits a Put request that previously failed.
	 * 
	 * @param po The pending operation for which the Put request failed.
	 * @param reason The reason of the failure of the put request.
	 */
	private void retryPut ( PendingOperation po, int reason )
	{
		if ( po.hasRetransmissions( ) == false )
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 37 );
		
		// Update the statistics for this operation:
		po.incrementPutRetransmissions( );
		
		debug( "Redir.retryPut( ): A Put request failed: " +
				RedirResult.reasonToStr( reason ) + ". " +
				"Retransmitting the Put. All retransmissions: " +
				po.getPutRetransmissions( ) );
		
		// Update statistics:
		SrvDscStats.getInstance( ).incrementCounter( 38 );
		
		// The delay grows linearly with the number of retransmissions:
		int delay = po.getPutRetransmissions( ) * 4000;
				
		retryScheduler.doDelayedOperation( po, delay, false );
	}// retryPut
	
	
	
	/**
	 * Informs the ReDiR instance that a get request succeeded and hence this 
	 * instance can continue the registration or discovery procedure.
	 * 
	 * @param id The ID of the get/put whose associated get succeeded. Must not
	 * be null.
	 * @param dictionary The entire dictionary fetched.
	 * @param namespace Additional information about the get response.
	 */
	public synchronized void getSucceeded ( String id, Vector dictionary,
			String namespace )
	{
		logger.enter( "ReDiR.getSucceeded( )" );
		
		// 1. Get the pending operation with this get ID:
		PendingOperation po = ( PendingOperation ) pendingOperations.get( id );
		
		if ( po == null )
		{
			// Could not find a get operation with this ID - log an error.
			logger.error( "ReDiR.getSucceeded( ): " + 
					"Could not find a get/put operation with the provided ID: " + 
					id );
			
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 27 );
			
			return;
		}// if
		
		po.incrementCounter( 3 );  // 2. Update statistics
		po.resetRetransmissions( );  // 3. Successful get -> reset all re-transmissions.
		
		// 4. Parse the fetched dictionary:
		ParsedDictionary parsedEntries = new ParsedDictionary( dictionary, po.getLevel( ),
				po.getPosition( ), po.getDictionaryKey( ).length );
		
		// 5. Depending on the type of this operation, we continue the process differently:
		if ( po.getType( ) == 0 )  // Discovery operation
		{
			// Only non-empty tree nodes are kept in the operation's cache of fetched nodes.
			if ( parsedEntries.isEmpty( ) == false )
			{
				// Store the entry in our fetched tree nodes cache.
				po.getCacheOfFetchedTreeNodes( ).addElement( parsedEntries );
			}// if
			
			continueDiscoveryOnGetResp( po, parsedEntries, id );
		}// if
		else  // Registration of a service
		{
			continueRegistrationOnGetResp( po, parsedEntries, id, namespace );
		}// else
		
		logger.exit( "ReDiR.getSucceeded( )" );		
	}// getSucceeded
	
	
	
	/**
	 * Informs the ReDiR instance that a get request failed.
	 * 
	 * @param getID The ID of the get/put whose associated get failed. Must not 
	 * be null.
	 * @param reason The reason of the failure of this get operation. See class
	 * "RedirResult" for possible values.
	 * @param namespace Additional information, passed on when processing continues.
	 */
	public synchronized void getFailed ( String getID, int reason, String namespace )
	{
		warning( "ReDiR.getFailed( ): A lookup operation failed. Reason: " +
				RedirResult.reasonToStr( reason ) );
		
		// A null get-ID is not accepted:
		if ( getID == null )
			throw new IllegalArgumentException( "ReDiR.getFailed( ): " +
					"A null get-ID was provided as an argument!" );
		
		// 1. Get the pending operation with this get ID:
		PendingOperation po = ( PendingOperation ) pendingOperations.get( getID );
		
		if ( po == null )
		{
			// Could not find a get operation with this ID - log an error.
			logger.error( "ReDiR.getFailed( ): " + 
					"Could not find a get/put operation with the provided ID: " + 
					getID );
			
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 27 );
			
			return;
		}// if
		
		// 2. Update the statistics for this operation:
		po.incrementCounter( 1 );
		
		
		/* 3. If the get failed because processing of the Get response failed,
		 *    there's no point in doing retransmissions: processing continues
		 *    as if an empty dictionary was fetched.
		 */
		if ( reason == 6 )
		{
			debug( "Redir.getFailed( ): ReDiR processing is continued." );
			
			if ( po.getType( ) == 0 ) {
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 43 );
			}// if
				
			po.incrementCounter( 4 );
						
			// Pass an empty dictionary to 'getSucceeded( ): ' 
			getSucceeded( getID, new Vector( ), namespace );
			
			return;
		}// if
		
		
		// 5. Depending on the type of this operation, we continue the process differently:
		if ( po.getType( ) == 0 )  // Discovery operation
			handleDiscoveryRelatedGetFailure( reason, po, getID );
		else  // Registration of a service:
		{
			/* Statistics: We want to know out of all operations that started, how many
			 * passed the first 'get from possibly cache' phase.
			 */
			if ( po.hasFirstGetFinished( ) == false )
			{
				po.setFirstGetFinished( true );
				
				SrvDscStats.getInstance( ).incrementCounter( 30 );
			}// if
			
			/* 
			 * Any kind of failure causes the deletion of the pending operation. 
			 */
			pendingOperations.remove( getID );
			
			
			// 6. Notify the registering entity of this event:
			RedirResult rr = new RedirResult( reason );
			
			callbackReceiver.onRedirRegistrationResult( rr );
		}// else
	}// getFailed
	
	
	
	/**
	 * This schedules a delayed get retry for a registration. The delay is the get retransmission
	 * count times 4000 ms, so the first retry waits 4000 ms and the second 8000 ms.
	 */
	private void retryRegistrationRelatedGet ( 
			PendingOperation po, int reason )
	{
		// Get failed. Retry it.
		if ( po.hasRetransmissions( ) == false )
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 37 );
		
		// Update the statistics for this operation:
		po.incrementGetRetransmissions( );
		
		debug( "Redir.retryRegistrationRelatedGet( ): Get failed: " +
				RedirResult.reasonToStr( reason ) + ". " +
				"Retransmitting the lookup. All retransmissions: " +
				po.getGetRetransmissions( ) );
		
		// Update statistics:
		SrvDscStats.getInstance( ).incrementCounter( 36 );
		
		// The delay grows linearly with the number of retransmissions:
		int delay = po.getGetRetransmissions( ) * 4000;
		
		retryScheduler.doDelayedOperation( po, delay, true );
	}// retryRegistrationRelatedGet
	
	
	
	private void handleDiscoveryRelatedGetFailure ( int reason, 
			PendingOperation po, String getID )
	{
		// 1. Remove the pending operation:
		pendingOperations.remove( getID );
		
		// Update statistics:
		RedirResult rr = new RedirResult( reason );
		SrvDscStats.getInstance( ).incrementCounter( rr, po.getType( ) );
		
		/* Statistics: We want to know out of all operations that started, how many
		 * passed the first get-from-possibly-cache stage.
		 */
		if ( po.hasFirstGetFinished( ) == false )
		{
			po.setFirstGetFinished( true );
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 32 );
		}// if
		
		RedirGetResult rgr = new RedirGetResult( reason, null );
		
		// 2. Notify the discovering entity of this event:
		callbackReceiver.onRedirDiscoveryResult( rgr );
	}// handleDiscoveryRelatedGetFailure
	
	
	/**
	 * Discovery gets are retried with the same linear backoff: retransmissions × 4000 ms.
	 */
	private void retryDiscoveryRelatedGet ( 
			PendingOperation po, int reason )
	{
		// Get failed. Retry it.
		if ( po.hasRetransmissions( ) == false )
			// Update statistics:
			SrvDscStats.getInstance( ).incrementCounter( 35 );
		
		// Update the statistics for this operation:
		po.incrementGetRetransmissions( );
		
		// The Get operation failed. Reason: ...
		debug( "Redir.getFailed( ): Get failed: " +
				RedirResult.reasonToStr( reason ) + ". " +
				"Retransmitting the Lookup. All retransmissions: " +
				po.getGetRetransmissions( ) );
		
		// Update statistics:
		SrvDscStats.getInstance( ).incrementCounter( 33 );
		
		// The delay grows linearly with the number of retransmissions:
		int delay = po.getGetRetransmissions( ) * 4000;
				
		retryScheduler.doDelayedOperation( po, delay, true );
	}// retryDiscoveryRelatedGet
	
	
	/**
	 * Returns the PendingOperation instance corresponding to the id provided as
	 * an argument.
	 * 
	 * @param id The ID of the pending operation to retrieve. Must not be null.
	 * 
	 * @return If such a PendingOperation instance exists in the hashtable, 
	 * it will be returned. Otherwise, null will be returned.
	 */
	protected synchronized PendingOperation getPendingOperation ( String id )
	{
		return ( PendingOperation ) pendingOperations.get( id );
	}// getPendingOperation
	
	
	/**
	 * Handles the case which the response to a Get request has no successor.
	 * 
	 * @param po The PendingOperation instance associated with this get.
	 * @param successor The discovered successor. Currently this is null.
	 * @param getID The ID of the get operation for which the response was received.
	 * @param parsedDictionary The parsed entries of the ReDiR tree node 
	 * contained within the body of the get response.
	 * @param level The level of the tree on which the discovery ended up.
	 */
	private void noSuccessorInGetResponse ( PendingOperation po, 
			RedirServiceProvider successor, String getID,
			ParsedDictionary parsedDictionary, int level )
	{
		int nextLevel = po.decrementLevel( );
		
		RedirGetResult result;
		
		// A negative next level means level 0 has already been fetched. If level 0 held entries,
		// one of them is picked at random as the result; if it was empty, the discovery ends with
		// reason 6.
		if ( nextLevel < 0 ) {
			// Note: level 0 was already visited at this point.
			pendingOperations.remove( getID );
			
			if ( parsedDictionary.isEmpty( ) == false )
				// We found something at level 0. Return it:
			{
				if ( parsedDictionary.size( ) == 1 )
					successor = parsedDictionary.firstElement( );
				else {
					// Pick a successor at random:
					int pos = random.nextInt( parsedDictionary.size( ) );
					successor = parsedDictionary.elementAt( pos );
				}// else
				
				result = new RedirGetResult( 0, successor ); 
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 42 );
			}// if
			else
			{
				logger.warning( "ReDiR.continueDiscoveryOnGetResp( ): " +
						"Could not find a successor even from level 0." );
				result = new RedirGetResult( 6, null );
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 7 );
			}// else
						
			// Now do a callback to the receiver of this event:
			actionsOnDiscoverySuccess( po, level, result );
			
			return;
		}// if
		
		debug( "ReDiR.continueDiscoveryOnGetResp( ): " + 
				"Couldn't find a successor from the current level. " +
				"Starting an upward walk. Next level: " + nextLevel );
		
		// Set the phase to 'upward walk':
		po.setPhase( 1 );
		
		// Do a get for the next level now, to see if we can discover a successor!
		doGet( po, nextLevel, getID );
	}// noSuccessorInGetResponse
	
	
	/**
	 * Computes the position and resource ID for the given level, stores them in the operation,
	 * then issues the get with the same ID. This means the response finds the same pending
	 * operation.
	 */
	private void doGet ( PendingOperation po, int level, String id )
	{
		// Statistics: how many gets are done at level zero?
		if ( level == 0 ) {
			if ( po.getType( ) == 0 )
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 45 );
			else
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 46 );
		}// if
		
		// Update the 'position' of this 'pending operation' as well as the resource ID:
		long position = RedirUtils.getNodeResponsibleFor( po.getDictionaryKey( ), level );
				
		String namespace = po.getNamespace( );
		
		byte[] resId = RedirUtils.createResourceID( namespace, level, position );
		
		po.setResourceID( resId );
		po.setPosition( position );
		
		// Do a get at this new level:
		po.incrementGetCount( );  // Remember to increment the get count!
		
		dht.get( resId, id, namespace );
		
		// Increment the stats for gets:
		stats.incrementCounter( 0 );
	}// doGet
	
	
	/**
	 * Continues a service discovery process on receipt of the Get response.
	 * 
	 * @param po The PendingOperation instance associated with this get.
	 * @param parsedDictionary The parsed entries of the ReDiR tree node 
	 * contained within the body of the get response.
	 * @param getID The ID of the get operation for which the response was received.
	 */
	private synchronized void continueDiscoveryOnGetResp ( PendingOperation po,
			ParsedDictionary parsedDictionary, String getID )
	{
		int level = po.getLevel( );
		
		// 0.1 Statistics:
		if ( po.hasFirstGetFinished( ) == false )
		{
			po.setFirstGetFinished( true );
			SrvDscStats.getInstance( ).incrementCounter( 32 );
		}// if		
		
		// 0.2 Checking if the provided level and the level in the entries match:
		if ( parsedDictionary.isEmpty( ) == false )
		{
			RedirServiceProvider item = parsedDictionary.firstElement( );
			int temp = item.getLevel( );
			
			// An entry whose level differs from the requested level makes the whole response
			// unusable. The discovery is reported with reason 5 and no successor, but the pending
			// operation is not removed.
			if ( temp != level )
			{
				String text = "ReDiR.continueDiscoveryOnGetResp( ): " +
				"The level returned in the Get response does not match " +
				"the level for which the Get was done!";
				
				logger.error( text );
				
				RedirGetResult result = new RedirGetResult( 5, null );
				
				callbackReceiver.onRedirDiscoveryResult( result );
				
				return;
			}// if
		}// if
		
		// 1. Print out the number of entries of the dictionary:
		debug( "ReDiR.continueDiscoveryOnGetResp( ): The fetched " +
				"tree node contains " + parsedDictionary.size( ) + " " +
				"entries:" );
		
		// 2. Search for a successor for our key within the dictionary:
		MyPair pair = parsedDictionary.getSuccessor( po.getDictionaryKey( ) );
		RedirServiceProvider successor = ( RedirServiceProvider ) pair.getFirst( );
		
		if ( successor == null )
			noSuccessorInGetResponse( po, successor, getID, parsedDictionary, level );
		else {  // A successor was found!
			if ( logger.checkLevel( ) >= 5 )
				debug( "ReDir.continueDiscoveryOnGetResp( ): " + 
						"Successor: " + new ByteArray( successor.getNodeID( ) ).toString( 4 ) );
			
			// Whether this dictionary key is the smallest or largest in its interval:
			boolean isHighestOrLowest;
			// Once past the first get, the key is judged only against its own interval at this
			// level. A false result is what lets a discovery keep descending, because the search
			// key sits between other keys.
			isHighestOrLowest = parsedDictionary.isKeyHighestOrLowestInItsInterval(
					po.getDictionaryKey( ), level );
			
			// The walk stops at the first successor found while walking upward, or when the key is
			// at an edge of its interval. A deeper get is tried only from phase 0 or phase 2.
			if ( po.getPhase( ) != 1 &&
					isHighestOrLowest == false )
			{
				if ( po.getPhase( ) == 2 )  // downward walk
				{
					int nextLevel = po.incrementLevel( );
					
					debug( "ReDiR.continueDiscoveryOnGetResp( ): " + 
							"Found a successor from level " + po.getLevel( ) + 
							" while performing a downward walk. Checking the " +
							"level below to see if it has closer successors." );
					
					// Do a get at this new level:
					try {
						doGet( po, nextLevel, getID );
					}
					catch ( NumberFormatException nfe ) {
						// Potential problem: not a base-2^depth number!
						
						// Create a "RedirResult" instance representing the success:
						RedirGetResult result = new RedirGetResult( 0, successor );
						
						// Perform actions signaling the success:
						actionsOnDiscoverySuccess( po, level, result );
						
						// Update statistics:
						SrvDscStats.getInstance( ).incrementCounter( 44 );
					}// catch
				}// if
				else if ( po.getPhase( ) == 0 )  // initial get
				{
					/* Do a get one level deeper, to see if maybe a successor can
					 * be found for the search key which is even closer.
					 */
					int nextLevel = po.incrementLevel( );
					
					debug( "ReDiR.continueDiscoveryOnGetResp( ): " + 
							"The initial get found a successor from level " + 
							po.getLevel( ) + " (sandwitched)" + 
							". Checking the level below to see if it has closer " +
							"successors." );
					
					po.setPhase( 2 );
					
					doGet( po, nextLevel, getID );
				}// else if
				else
					throw new IllegalStateException( "ReDiR.continueDiscoveryOnGetResp( ): " +
							"Invalid phase: " + po.getPhase( ) );
			}// if
			else
			{
				// Return the result to the discovering entity:
				if ( po.getPhase( ) == 1 )
					debug( "ReDiR.continueDiscoveryOnGetResp( ): " + 
							"Found a successor from level " + po.getLevel( ) + 
							" while performing an upward walk. Service " + 
							"discovery is finished." );
				else
					debug( "ReDiR.continueDiscoveryOnGetResp( ): " + 
							"The search key is not sandwitched in its interval " + 
							"of the fetched tree node. Service discovery is " + 
							"finished." );
				
				// 1. Remove the pending operation - the job is done.
				pendingOperations.remove( getID );
				
				// 2. Notify the discovering entity of the successor obtained:
				RedirGetResult result = new RedirGetResult( 0, successor ); 
				
				// Successful discovery! Now do a callback to the receiver of this event:
				actionsOnDiscoverySuccess( po, level, result );
			}// else
		}// else
	}// continueDiscoveryOnGetResp
	
	
	/**
	 * Puts the value at the operation's current level. The put count is incremented first, and the
	 * value's level is overwritten to match the level it is placed at.
	 */
	private void doPutAtCurrentLevel ( PendingOperation po )
	{		
		// Increment the put count before issuing a new put request:
		po.incrementPutCount( );
		
		int level = po.getLevel( );
		String putID = po.getId( );
		
		// Update the 'position' of this 'pending operation' as well as the resource ID:
		long position = RedirUtils.getNodeResponsibleFor( po.getDictionaryKey( ), level );
		String namespace = po.getNamespace( );
		byte[] resourceID = RedirUtils.createResourceID( namespace, level, position );
		
		po.setResourceID( resourceID );
		po.setPosition( position );
		
		// Set the level at which this entry will be put:
		RedirServiceProvider rsp = po.getValue( );
		rsp.setLevel( ( short ) level );
		
		dht.put( resourceID, po.getDictionaryKey( ), rsp.getBytes( ),
				po.getNamespace( ), putID );
		
		// Update statistics:
		stats.incrementCounter( 1 );
	}// doPutAtCurrentLevel
	
	
	private void continueRegistrationOnGetResp ( PendingOperation po, 
			ParsedDictionary parsedDictionary, String putID, 
			String namespace )
	{
		// 0.1 Print out the put ID: 
		debug( "ReDiR.continueRegistrationOnGetResp( ): put-ID: " + putID );		
		
		int level = po.getLevel( );
		
		// 0.2. Performing statistics related work
		if ( parsedDictionary.size( ) > 0 )
		{
			if ( level == 1 )
				// Update statistics:
				SrvDscStats.getInstance( ).updateAverage( 20, parsedDictionary.size( ) );
			else if ( level == 2 )
				// Update statistics:
				SrvDscStats.getInstance( ).updateAverage( 21, parsedDictionary.size( ) );
		}// if
		
		/* Statistics: We want to know out of all operations that started, how many
		 * passed the first get-from-possibly-cache stage.
		 */
		if ( po.hasFirstGetFinished( ) == false )
		{
			po.setFirstGetFinished( true );
			SrvDscStats.getInstance( ).incrementCounter( 30 );
		}// if 
		
		// 0.3 Checking if the provided level and the level in the entries match:
		if ( parsedDictionary.isEmpty( ) == false )
		{
			RedirServiceProvider item = parsedDictionary.firstElement( );
			int temp = item.getLevel( );
			
			// On a level mismatch, registration fails with reason 5, and the pending operation
			// stays in the table.
			if ( temp != level )
			{
				String text = "ReDiR.continueRegistrationOnGetResp( ): " +
				"The level returned in the Get response (" + temp + ") does " +
				"not match the level for which the Get was done (" + level +
				"). Gets done: " + po.getGetCount( ) + ", puts done: " + 
				po.getPutCount( );
				
				logger.error( text );
				
				RedirResult result = new RedirResult( 5 );
				
				callbackReceiver.onRedirRegistrationResult( result );
				
				return;
			}// if
		}// if
		
		/* 4. Special Case: Root level reached - start of the downward walk. 
		 * Let's check the phase.
		 */
		if ( level == 0 && po.getPhase( ) == 1 )
		{
			debug( "ReDiR.continueRegistrationOnGetResponse( ): The root level was reached." );
			
			/* Perform a put at the root now, before starting the downward walk.
			 * The phase is set so that once the put receives its response,
			 * the downward walk is started.
			 */
			po.setPhase( 4 );
			
			String text = "ReDiR.continueRegistrationOnGetReception( ): " + 
				"Doing a put before starting the downward walk.";
			
			doPutAtCurrentLevel( po );
			
			return;
		}// if
		
		
		/* 5. Special Case: The node detected an empty interval in which its
		 * dictionary key will be the only key, so the final put is
		 * performed now.
		 */
		if ( parsedDictionary.isIntervalEmpty( po.getDictionaryKey( ) ) && 
				po.getPhase( ) == 2 )
		{
			debug( "ReDiR.continueRegistrationOnGetResponse( ): Found an interval " +
					"in which this node's dictionary key will be the only key. " +
					"Doing the final put." );
			
			try {
				po.incrementCounter( 6 );  // update stats for this op
				
				po.setPhase( 3 );  // final put
				
				// Perform the final put now!
				
				doPutAtCurrentLevel( po );
								
				SrvDscStats.getInstance( ).incrementCounter( 28 );
			}
			catch ( NumberFormatException nfe ) {
				// When the final put cannot be placed, the registration is still reported as
				// successful and counter 44 is incremented.
				nfe.printStackTrace();
				
				// Problem detected: not a base-2^depth number!
				// Create a "RedirResult" instance representing the success:
				RedirResult result = new RedirResult( 0 );
				
				// Perform actions signaling the success:
				actionsOnRegistrationSuccess( result, po );
				
				// Update statistics:
				SrvDscStats.getInstance( ).incrementCounter( 44 );
			}// catch
			
			return;
		}// if
		
		boolean isHighestOrLowest;
		
		/* 6. On the first get, check the whole node; afterwards, check only
		 *    the interval of the key.
		 */
		if ( po.getGetCount( ) == 1 )
			isHighestOrLowest = parsedDictionary.isKeyHighestOrLowestInNode( po.getDictionaryKey( ) );
		else
			isHighestOrLowest = parsedDictionary.isKeyHighestOrLowestInItsInterval( 
					po.getDictionaryKey( ), level );
		
		if ( isHighestOrLowest )
		{	
			if ( po.getPhase( ) == 1 )  // upward walk.
			{
				debug( "ReDiR.continueRegistrationOnGetReception( ): This node's " +
						"dictionary key is the highest or lowest key. Doing a put and then " +
						"continuing the upward walk. Current level: " + level );
				
				// Do a put at this level:
				doPutAtCurrentLevel( po );
			}// if
			else if ( po.getPhase( ) == 2 )  // downward walk
			{
				debug( "ReDiR.continueRegistrationOnGetReception( ): This node's " +
						"dictionary key is the highest or lowest key. Doing a put and then " +
						"continuing the downward walk. Current level: " + level );
				
				// If this node's key is the only entry, this put is the final one:
				if ( parsedDictionary.size( ) == 1 && parsedDictionary.contains( po.getDictionaryKey( ) ) )
				{
					po.incrementCounter( 6 );  // update stats for this op
					
					po.setPhase( 3 );  // final put
					
					// Update statistics:
					SrvDscStats.getInstance( ).incrementCounter( 28 );
				}// if
				
				try {
					// Perform the put:
					doPutAtCurrentLevel( po );
				}
				catch ( NumberFormatException nfe )
				{
					nfe.printStackTrace();
					// Potential problem: not a base-2^depth number!
					
					// Create a "RedirResult" instance representing the success:
					RedirResult result = new RedirResult( 0 );
					
					// Perform actions signaling the success:
					actionsOnRegistrationSuccess( result, po );
					
					// Update statistics:
					SrvDscStats.getInstance( ).incrementCounter( 44 );
				}// catch
			}// else if
			else
			{
				RedirResult result = new RedirResult( 5 );
				
				callbackReceiver.onRedirRegistrationResult( result );
				
				String text = "ReDiR.continueRegistrationOnGetReception( ): " +
					"Invalid phase: " + PendingOperation.phaseToStr( po.getPhase( ) );
				
				throw new IllegalStateException( text );
			}// else
		}// if
		else
		{
			/* Depending on the current phase (upward or downward walk), 
			 * we decide which get/put to perform now:
			 */
			if ( po.getPhase( ) == 1 )  // upward walk
			{			
				/* Okay, now we are about to start the downward walk. Put
				 * this node's entry into this tree node first. Once that put
				 * receives its response, the downward walk is started.
				 */
				po.setPhase( 4 );
				
				String text = "ReDiR.continueRegistrationOnGetReception( ): " + 
					"Doing a put before starting the downward walk.";
				
				doPutAtCurrentLevel( po );
			}// if
			else if ( po.getPhase( ) == 2 )  // downward walk
			{
				int nextLevel = po.incrementLevel( );
				
				debug( "ReDiR.continueRegistrationOnGetReception( ): " +
						"Continuing the downward walk by doing a get " +
						"(this node's dictionary key was NOT the " + 
						"highest or lowest key). Next level: " + 
						nextLevel + "." );
				
				// A NumberFormatException from computing a deeper position is treated as a
				// successful registration at the current level, and it is counted in statistic 44.
				try {
					doGet( po, nextLevel, putID );
				}
				catch ( NumberFormatException nfe ) {
					nfe.printStackTrace();
					// Potential problem: not a base-2^depth number!
					
					// Create a "RedirResult" instance representing the success:
					RedirResult result = new RedirResult( 0 );
					
					// Perform actions signaling the success:
					actionsOnRegistrationSuccess( result, po );
					
					// Update statistics:
					SrvDscStats.getInstance( ).incrementCounter( 44 );
				}// catch
			}// else if
			else
			{
				RedirResult result = new RedirResult( 5 );
				
				callbackReceiver.onRedirRegistrationResult( result );
				
				String text = "ReDiR.continueRegistrationOnGetReception( ): " +
					"Invalid phase: " + PendingOperation.phaseToStr( po.getPhase( ) ) +
					", put-ID: " + putID;
								
				throw new IllegalStateException( text );
			}// else
		}// else
	}// continueRegistrationOnGetResp
	
	
	private void debug( String text )
	{
		// Log the message as a debugging message:
		logger.debug( text );
	}// debug
	
	
	private void warning( String text )
	{
		logger.warning( text );
	}// warning
	
	
	/**
	 * Returns stored measurements regarding the performance of ReDiR.
	 * 
	 * @return The stored measurements of service discovery performance, as an
	 * instance of the 'RedirStats' class.
	 */
	public RedirStats getStats( )
	{
		return stats;
	}// getStats
	
}// class ReDiR
