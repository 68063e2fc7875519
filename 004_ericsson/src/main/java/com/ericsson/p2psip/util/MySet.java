package com.ericsson.p2psip.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that can be used to store some unique objects. A "set" can not contain same
 * objects 2 times, because the string is used as index to the stored object.
 */
public class MySet {
      private Hashtable set;

    /** Constructor. */
      public MySet( ) {
            set = new Hashtable( );
    }

    /**
     * The first element stored under an index is kept, and later puts with the same index are
     * ignored. A null index or element throws in Hashtable.
     */
    public void put(String index, Object element) {
            if (set.get(index) != null) {
                    return;
            }

            set.put(index,element);
    }

    public Enumeration elements( ) {
            return set.elements( );
    }

    /** Returns size of a set. */
      public int size( ) {
            return set.size( );
    }
}
