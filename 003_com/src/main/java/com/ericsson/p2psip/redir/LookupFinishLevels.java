package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.MathUtils;

/**
 * Holds different redir lookup values, allows to return the most often occurring value.
 * <p>
 * We hold the latest 16 values in an array of length 16.
 */

public class LookupFinishLevels {
    private int[] levels;
    private int index;
    
    public LookupFinishLevels() {
        levels = new int[ 16 ];
        index = 0;
    }

    /**
     * index keeps growing and is taken modulo 16, so after 16 stores the oldest slot is
     * overwritten.
     */
    public void store(int level) {
        levels[ index % 16 ] = level;
        index ++;
    }
    
    /**
     * Returns the most often occurring value.
     */
    public int getMode() {
        // With no stored values a default of 2 is returned.
        if ( index == 0 ) return 2; // we return a default value
        else if ( index == 1 ) return levels[ 0 ];
        else if ( index < 16 ) {
            int[] newArray = new int[ index ]; 
            System.arraycopy( levels, 0, newArray, 0, index );
            return MathUtils.getMode( newArray );            
        } else {
            return MathUtils.getMode( levels );
        }
    }
    
    public String toString() {
        String result = "";
        for ( int i = 0; i < levels.length; i ++ ) {
            result += "levels[" + i + "]: " + levels[ i ] + "\n";
        }
        return result;
    }
    
    /**
     * Indexes raw slots, not the order of storing.
     */
    public int elementAt( int i ) {
        if ( i >= 0 && i < levels.length ) {
            return levels[ i ];
        } else {
            throw new ArrayIndexOutOfBoundsException( "LookupFinishLevels.elementAt( ): Invalid index: " + i );
        }   
    }
}
