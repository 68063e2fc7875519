package com.ericsson.p2psip.util;

/**
 * An iterator class for linked list.
 * 
 *
 */ 
public class LinkedListItr
{
    LinkedList list;
    ListNode current;
    public LinkedListItr( ListNode node, LinkedList list )
    {
        this.list = list;
        this.current = node;
    }

    public ListNode getCurrent() {
        return current;
    }

    /**
     * is the iterator pointing to the last element.
     */
    public boolean isLast( )
    {
        if ( current.getNext( ) == list.getHeader( ) )
            return true;
        return false;
    }
    /**
     * is the iterator pointing to the first element.
     */
    public boolean isFirst( )
    {
    	// The header is compared with equals, while the other checks use identity.
    	return current.getPrev().equals(list.getHeader());
    }
    

    /**
     * is the iterator pointing past the beginning of the list.
     */
    public boolean isPastBeginning( )
    {
        // Same test as isPastEnd because the list is circular: the header sits both before the
        // first and after the last element.
        if( current == list.getHeader( ) )
            return true;
        return false;
    }

    /**
     * is the iterator pointing past the end of the list.
     */
    public boolean isPastEnd( )
    {
        if( current == list.getHeader( ) )
            return true;
        return false;
    }

    /**
     * get the element pointed to by the iterator.
     */
    public Object retrieve( )
    {
        return current.getValue( );
    }

    /**
     * advance the iterator to next node.
     */
    public void advance( )
    {
        current = current.getNext( );
    }

    /**
     * move the iterator back.
     */
    public void back( )
    {
        current = current.getPrev( );
    }
    /**
     * get the whole list.
     */
    public LinkedList getList() {
        return list;
    }
}
