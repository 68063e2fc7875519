package com.ericsson.p2psip.redir;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.util.MyPair;

import java.util.Vector;

/**
 * Contains the parsed dictionary.
 */

public class ParsedDictionary {
    private Vector parsedEntries; // entries in the dictionary, parsed, contains MyPairs of dictionary key and the rsp.
    private Vector mIntervals;
    private P2pSipLogger logger;
    
    /**
     * keyLength is not used; intervals are built with a fixed 20-byte key length.
     */
    public ParsedDictionary( Vector rawEntries, int level, long pos, int keyLength ) {
        this.logger = P2pSipLogger.getInstance( "ParsedDict" );
        
        this.parsedEntries = new Vector();
        // parse the data in this entry
        P2pSipLogger logger = P2pSipLogger.getInstance( "ReDiR.parseAllEntries( )" );
        for (int i = 0; i < rawEntries.size(); i++) {
            DictionaryEntry de = (DictionaryEntry) rawEntries.elementAt(i);
            RedirServiceProvider rsp = null;
            try {
                // Get entry value
                byte[] bytes = de.getValue(); // the encoded service provider
                EncodedData ed = new EncodedData(bytes);
                // The first byte of the encoded value selects the type: 0x01 is a plain service
                // provider, anything else a TURN server.
                if (bytes[0] == 0x01) {
                    rsp = new RedirServiceProvider(ed);
                } else {
                    rsp = new RedirTurnServer(ed);
                }
            } catch (RedirParseException e) {
                logger.error("ReDiR.isKeyHighestOrLowest( ): A RedirParseException was caught: " + e.toString());
                continue;
            }
            parsedEntries.addElement(new MyPair(de.getKey(), rsp));
        } // end for de

        // Must run before interval building; mixed levels raise a RuntimeException instead of
        // returning false.
        validateEntries();
        
        // Intervals must exist before entries are assigned to them.
        createIntervals( level, pos );
        assignEntriesToIntervals();
    }

    /**
     * Throws an exception if the entries have different levels
     */
    public boolean validateEntries(){
        // An empty dictionary is valid.
        if(parsedEntries.isEmpty())
            return true;

        MyPair mp = (MyPair) parsedEntries.firstElement();
        int level = ((RedirServiceProvider)mp.getSecond()).getLevel();
        for(int i = 0 ; i < parsedEntries.size() ; i++){
            mp = (MyPair) parsedEntries.elementAt(i);
            RedirServiceProvider current = (RedirServiceProvider) mp.getSecond();
            if( current.getLevel( ) != level ) {
                throw new RuntimeException( "ReDiR.validateEntries( ): There are entries with different levels in the dictionary: " + current.getLevel( ) + " != " + level );
            }
        }
        return true;
    }

    /**
     * Returns true if the given key is smaller or equal to all other node IDs or if it is greater than or equal to all other node IDs.
     */
    public boolean isKeyHighestOrLowestInItsInterval(byte[] keyBytes, int level){
        ByteArray key = new ByteArray(keyBytes);
        boolean isHighest = true , isLowest = true;

        // The key must fall inside one of this node's ten intervals, else a RuntimeException is
        // thrown.
        Interval interval = getInterval( keyBytes );
        if ( interval == null ) {
            String txt = "ParsedDictionary.isKeyHighestOrLowestInIntsInterval( ): No interval found for the key! Intervals: " + mIntervals.size( );
            logger.error( txt );
            System.err.println( txt );
            throw new RuntimeException( txt );
        }
        Vector entries = interval.getEntries( );
        
        // measurement, only stepdown
        if ( !entries.isEmpty() && level == 1 ) {
            SrvDscStats.getInstance( ).updateAverage( 28, entries.size( ) );
        }

        // Equal node IDs change neither flag, so a key equal to every entry counts as both highest
        // and lowest; an empty interval returns true.
        for ( int i = 0; i < entries.size( ); i ++ ) {
            RedirServiceProvider rsp = ( RedirServiceProvider ) entries.elementAt( i );
            ByteArray current = new ByteArray( rsp.getNodeID( ) );
            int result = current.compareTo(key);
            if(result > 0){
                isHighest = false;
            } else if(result < 0){
                isLowest = false;
            }
            if(!isHighest && !isLowest)
                break;
        }

        if(isHighest || isLowest)
            return true;
        else
            return false;
    }

    /**
     * Returns true if the given key is smaller or equal to all other node IDs or if it is greater than or equal to all other node IDs.
     */
    public boolean isKeyHighestOrLowestInNode(byte[] keyBytes){
        ByteArray key = new ByteArray(keyBytes);
        boolean isHighest = true , isLowest = true;

        for(int i = 0 ; i < parsedEntries.size() ; i++){
            MyPair mp = (MyPair) parsedEntries.elementAt(i);
            RedirServiceProvider current = (RedirServiceProvider) mp.getSecond();
            ByteArray currentbigInt = new ByteArray(current.getNodeID());
            int result = currentbigInt.compareTo(key);
            if(result > 0){
                isHighest = false;
            } else if(result < 0){
                isLowest = false;
            }
            if(!isHighest && !isLowest)
                break;
        }

        if(isHighest || isLowest)
            return true;
        else
            return false;
    }
    
    public boolean contains( byte[] nodeID ) {
        ByteArray key = new ByteArray( nodeID );
        for ( int i = 0; i < this.size( ); i ++ ) {
            RedirServiceProvider rsp = this.elementAt( i );
            ByteArray current = new ByteArray( rsp.getNodeID( ) );
            if ( current.compareTo( key ) == 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the provider with the smallest node ID above nodeID and its index in the sorted
     * order, or (null, -1) if none is higher.
     */
    public MyPair getSuccessor( byte[] nodeID ){
        ByteArray key = new ByteArray( nodeID );
        // find the first sorted entry whose node ID is higher than the key
        Object[] array = new Object[ this.size( ) ];
        for ( int i = 0; i < this.size( ); i ++ ) {
            array[ i ] = this.elementAt( i );
        }
        // Sorting is done on a copy; parsedEntries keeps its original order.
        Object[] sorted = MathUtils.bubbleSort( array );
        for ( int i = 0; i < sorted.length; i ++ ) {
            RedirServiceProvider rsp = ( RedirServiceProvider ) sorted[ i ];
            ByteArray current = new ByteArray( rsp.getNodeID( ) );
            if ( current.compareTo( key ) > 0 ) {
                return new MyPair( rsp, new Integer( i ) );
            }
        }
        return new MyPair( null, new Integer( -1 ) );
    }

    public RedirServiceProvider elementAt(int i) {
        MyPair mp = (MyPair) parsedEntries.elementAt(i);
        return (RedirServiceProvider) mp.getSecond();
    }

    public int size() {
        return parsedEntries.size();
    }

    public boolean isEmpty() {
        return parsedEntries.isEmpty();
    }

    public RedirServiceProvider firstElement() {
        MyPair mp = (MyPair) parsedEntries.firstElement();
        return (RedirServiceProvider) mp.getSecond();
    }


    /**
     * Assigns parsed entries to the intervals.
     */
    private void assignEntriesToIntervals() {
        // Each entry goes into the first interval whose end is greater than its key; a key at or
        // beyond the last end is left out.
        int added = 0;
        for ( int i = 0; i < this.parsedEntries.size( ); i ++ ) {
            MyPair mp = ( MyPair ) this.parsedEntries.elementAt( i ); 
            RedirServiceProvider rsp = ( RedirServiceProvider ) mp.getSecond( );
            byte[] key = ( byte[] ) mp.getFirst( );
            ByteArray id = new ByteArray( key );

            for ( int k = 0; k < this.mIntervals.size( ); k ++ ) {
                Interval interval = ( Interval ) this.mIntervals.elementAt( k );
                ByteArray end = interval.getEnd( );

                if ( id.compareTo( end ) < 0 ) {
                    interval.addEntry( rsp ); 
                    added ++;
                    break;
                }
            } // end for
        } // end for
        // Any unassigned entry makes the whole parse fail with a RuntimeException.
        if ( added != this.parsedEntries.size( ) ) {
            String txt = "ParsedDictionary.assignEntriesToIntervals( ): Not all entries could be assigned to intervals: added: " +
            			added + ", all: " + this.parsedEntries.size( );
            System.out.println( txt );
            logger.error( txt );
            throw new RuntimeException( txt );
        }
    } // end assignEntriesToIntervals( )

    /**
     * Returns true if the interval where the given PeerID belongs is empty.
     */
    public boolean isIntervalEmpty( byte[] id ){

        Interval interval = getInterval( id );

        // Thrown as a NullPointerException with details instead of returning a result.
        if ( interval == null ) { // this should never happen
            throw new NullPointerException( "ParsedDictionary.isIntervalEmpty( ): Could not find an interval. Parsed entries: " +
            					parsedEntries.size( ) + ", intervals: " + this.mIntervals.size( ) + ", id: " + new ByteArray( id ).toString( ) );
        }

        if (interval.isEmpty()) {
            return true;
        } else {
            return false;
        }
    } // end isIntervalEmpty( )


    /**
     * Returns the interval for the given PeerID, searching from the middle of the ten intervals.
     */
    public Interval getInterval( byte[] id ) {
    	ByteArray key = new ByteArray( id );
    	
    	int index = 5;
    	int increment = index / 2;
    	boolean searching = true;
    	
    	while ( searching ) {
    		Interval interval = ( Interval ) this.mIntervals.elementAt( index );
    		ByteArray start = interval.getStart( );
    		ByteArray end = interval.getEnd( );
    		
    		int result = key.compareTo( start );
    		// The index is moved before the end check, so a match returns this interval, not the
    		// one at the new index.
    		if ( result > 0 ){
    			// start is smaller
    			index += increment;
    			// check if end is larger, if not, then increment is too large
    			if ( key.compareTo( end ) < 0 ) {
    				searching = false;
    				return interval;
    			}
    		} else {
    			if ( result < 0 ) {
    				// start is larger, e.g. not matching
    				index -= increment;
    			} else if ( result == 0 ) {
    				// id and start are the same
    				searching = false;
    				return interval;
    			}
    		}
    		increment = increment / 2; // increment divided by two
    		
    		// Keeping the step at one lets the search keep moving, but a key outside all intervals
    		// can drive the index out of range and throw.
    		if ( increment == 0 ) increment = 1; // always increase/decrease the index by at least one   		
    	}

        return null;
    }

    /**
     * Linear search returning the first interval whose end is above the key, or null if the key is
     * past the last end.
     */
    public Interval getInterval2( byte[] id ){
        ByteArray key = new ByteArray( id );

        for(int k = 0 ; k < mIntervals.size() ; k++){
            Interval interval = (Interval) mIntervals.elementAt(k);
            ByteArray end = interval.getEnd();

            if(key.compareTo(end) < 0){
                return interval;
            }
        } 
        return null;
    }


    /**
     * Creates the service provider intervals.
     */
    public void createIntervals2( int level, long triePos ) {
        // Alternative to createIntervals that takes precomputed intervals. They are copied, as the
        // tree's own intervals are shared by every dictionary, and the entries are assigned again.
        Vector nodeIntervals = TreeConstants.getInstance().getIntervalsOfNode( level, triePos );
        this.mIntervals = new Vector();
        for ( int k = 0; k < nodeIntervals.size( ); k ++ ) {
            Interval interval = ( Interval ) nodeIntervals.elementAt( k );
            this.mIntervals.addElement( new Interval( interval.getStart( ), interval.getEnd( ) ) );
        }
        assignEntriesToIntervals();
    }
    
    /**
     * Creates the ten consecutive intervals of the tree node at the given level and position.
     */
    private void createIntervals( int level, long pos ) {
    	
        int keyLength = 20;
        ByteArray ONE_NODES_RANGE = null;
        ByteArray ONE_INTERVALS_RANGE = null;

        // Levels 0 to 5 use stored ranges; higher levels compute them from MAX divided by 10 to
        // the power of the level.
        if ( level <= 5 ) {
        	// precomputed ranges for the lowest levels
        	switch ( level ) {
        		case 0: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_0;
        				ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_0; break;

        		case 1: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_1;
						ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_1; break;     		        	

        		case 2: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_2;
						ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_2; break;     		                	

        		case 3: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_3;
						ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_3; break;     		                	

        		case 4: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_4;
						ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_4; break;     		                	

        		case 5: ONE_NODES_RANGE = RedirConstants.ONE_NODES_RANGE_LEVEL_5;
						ONE_INTERVALS_RANGE = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_5; break;     		                	

				default: break;     		                			
        	}
        } else {
            // The following will fail if pow( ) overflows its long return value
        	long nowNumOfNodesAtThatLevel = RedirUtils.pow( 10L, level );
        	ONE_NODES_RANGE = MathUtils.divide( RedirConstants.MAX, nowNumOfNodesAtThatLevel );
        	// Each node's range is split into ten equal intervals, e.g. a node range of 1000 gives
        	// intervals of 100.
        	ONE_INTERVALS_RANGE = MathUtils.divide( ONE_NODES_RANGE, 10 );
        }
        
        // The node's first ID is its position times the node range, e.g. pos 3 with range 1000
        // starts at 3000.
        ByteArray start = MathUtils.multiply( ONE_NODES_RANGE, new ByteArray( pos, keyLength ) );
        ByteArray sum = start;

    	sum = MathUtils.addToPeerID( sum, ONE_INTERVALS_RANGE ).getSum( );
        Interval previous = new Interval( start, sum );
        Interval current;
        
        this.mIntervals = new Vector();
        this.mIntervals.addElement(previous);

        for(int i = 1 ; i < 10 ; i++){
            // Each interval starts where the previous one ends, so the ten intervals are
            // contiguous and end-exclusive.
            start = new ByteArray(previous.getEnd());

            sum = start;
            sum = MathUtils.addToPeerID( sum, ONE_INTERVALS_RANGE ).getSum( );
            current = new Interval( start, sum );
            
            this.mIntervals.addElement(current);
            previous = current;
        }
    } // end createIntervals( )
    
    
    public Vector getIntervals() {
        return this.mIntervals;
    }

    public ByteArray getStart( ) {
        Interval first = ( Interval ) mIntervals.firstElement( );
        return first.getStart( );
    }

    /**
     * End of the tenth interval, which is the end of the node's range.
     */
    public ByteArray getEnd( ) {
        Interval last = ( Interval ) mIntervals.elementAt( mIntervals.size( ) - 1 );
        return last.getEnd( );
    }
    
}
