package com.ericsson.jiam;

import com.ericsson.p2psip.util.PeerID;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The TimeIndexedStore class is used to store a number of SimuPeers
 * indexed by a time value.
 */
public class TimeIndexedStore {
	
	/**
	 * Used to store the peers sorted by their keys. 
	 */
	private TreeMap entries;
	
	/**
	 * Used to randomly select peers.
	 */
	private Random random;
	
	/**
	 * The seed used with the Random object above. 
	 */
	// Always the same starting point (with the Random class).
	private static final long RANDOM_SEED = 1357911L;

	/**
	 * Constructor.
	 */
	public TimeIndexedStore( ) {
		
		this.entries = new TreeMap( );
		// A fixed seed makes the sequence of random choices the same on every run.
		this.random = new Random( RANDOM_SEED );
		
	}
	
	/**
	 * This method is used to add the specified key and value
	 * as an entry.
	 * 
	 * @param key The key.
	 * @param value The value, which in this case is a {@link SimuPeer}. 
	 */
	public void add( long key, SimuPeer value ) {
		
		// Peers that share a key are kept together in one Vector, so no peer is overwritten when a
		// key repeats.
		Long longKey = new Long( key );
		Vector entry = ( Vector ) entries.get( longKey );
		if ( entry == null ) {
			
			// Add a new entry:
			
			Vector newEntry = new Vector( );
			newEntry.addElement( value );
			entries.put( longKey, newEntry );
		
		} else {
			
			// Add the new entry to the existing ones:
			
			entry.addElement( value );
			
		}
		
	}
	
	/**
	 * This method is used to return the number of entries in this store.
	 * 
	 * @return The number of entries in this store.
	 */
	public int size( ) {
		
		// Counts peers, not keys. Example: keys {5:[a,b], 9:[c]} gives 3, while keyCount gives 2.
		Vector currValues;
		int sizeVal = 0;
		Iterator iter = this.values( ).iterator( );
		while ( iter.hasNext( ) ) {
			
			currValues = ( Vector ) iter.next( );
			sizeVal += currValues.size( );
			
		}
		
		return sizeVal;
		
	}

	/**
	 * This method is used to return the number of keys in this store.
	 * 
	 * @return The number of keys in this store.
	 */
	public int keyCount( ) {
		
		return this.entries.size( );
		
	}
	
	/**
	 * This method is used to return all values in this store.
	 * 
	 * @return All values in this store (as a collection).
	 */
	public Collection values( ) {
		
		// This is a live view of the map, so changes to the store show up in it.
		return this.entries.values( );
		
	}
	
	/**
	 * This method is used to return the first key in this store.
	 * 
	 * @return The first key, or <code>null</code> if the store is empty.
	 */
	public Long firstKey( ) {
		
		if ( this.entries.isEmpty( ) ) return null;
		else return ( Long ) this.entries.firstKey( );
		
	}

	/**
	 * This method is used to retrieve the values associated with the
	 * specified key.
	 * 
	 * @param key The key to use.
	 * 
	 * @return The associated values, if any.
	 */
	public Vector get( Long key ) {
		
		// Returns null when the key is absent.
		return ( Vector ) entries.get( key );
		
	}

	/**
	 * This method is used to remove the specified key.
	 * 
	 * @param key The key to remove.
	 * 
	 * @return The associated values, if any.
	 */
	public Vector remove( Long key ) {
		
		return ( Vector ) this.entries.remove( key );
		
	}
	
	/**
	 * This method is used to remove all entries from this store.
	 */
	public void clear( ) {
		
		this.entries.clear( );
		
	}
	
	/**
	 * This method is used to return a randomly chosen peer.
	 * 
	 * @return A randomly chosen simulated peer.
	 */
	public SimuPeer randomEntry( ) {
		
		// Randomly select a key, and inside the Vector associated with the
		// key select one of the values:
		Object[ ] keyValues = this.values( ).toArray( );
		// A key is picked first and then a peer under that key, so peers under crowded keys are
		// less likely to be picked than lone ones. Throws on an empty store.
		int index = this.random.nextInt( keyValues.length );
		Vector entry = ( Vector ) keyValues[ index ];
		int index2 = this.random.nextInt( entry.size( ) );
		return ( SimuPeer ) entry.elementAt( index2 );
		
	}
	
	/**
	 * This method is used to find the store's peer with the given
	 * peer ID.
	 * 
	 * @param id The peer ID.
	 * 
	 * @return The found simulated peer, or <code>null</code> if
	 *         no such peer is found.
	 */
	public SimuPeer find( PeerID id ) {
		
		Vector entry;
		SimuPeer peer;
		
		// A linear scan through every peer; it returns the first match found in key order.
		Iterator iter = this.values( ).iterator( );
		while ( iter.hasNext( ) ) {
			
			entry = ( Vector ) iter.next( );
			
			for ( int i = 0; i < entry.size( ); i++ ) {
				
				peer = ( SimuPeer ) entry.elementAt( i );
				if ( peer.getPeerID( ).equals( id ) ) return peer;
				
			}
			
		}
		
		return null;
		
	}
	
}
