package com.ericsson.p2psip.util;

/**
 * Simple implementation of a circular doubly linked list 
 * with a header node.
 * 
 *
 */
public class LinkedList
{
    private ListNode header;
    private int size;

    public LinkedList()
    {
        // The header holds no element and links to itself when the list is empty, so no insert or
        // remove needs a null check for the ends.
        header = new ListNode( null );
        header.setNext(header);
        // last -- header
        header.setPrev(header);
        size = 0;
    }

    /**
     * inserts an object after the node pointed by the iterator.
     */
    public void insertAfter( LinkedListItr iter, Object element )
    {
        // An iterator on the header inserts at the front.
        if( iter == null || iter.current == null )
            return;

        ListNode newNode = new ListNode( element, iter.current.getNext(), iter.current );
        ListNode itrNext = iter.current.getNext();
        if( itrNext != null ) // in case the node has no successor
            itrNext.setPrev( newNode );
        iter.current.setNext( newNode );    
        size++;
    }

    /**
     * inserts an object before the node pointed by the iterator.
     */
    public void insertBefore( LinkedListItr iter, Object element )
    {
        if( iter == null || iter.current == null )
            return;
        ListNode newNode = new ListNode( element, iter.current , iter.current.getPrev() );
        ListNode itrPrev = iter.current.getPrev();
        itrPrev.setNext( newNode );
        iter.current.setPrev( newNode );    
        size++;
    }

    /**
     * removes the node pointed by the iterator.
     */
    public void remove( LinkedListItr iter )
    {
        ListNode toBeRemoved = iter.current;
        ListNode next = toBeRemoved.getNext();
        ListNode prev = toBeRemoved.getPrev();
        prev.setNext( next );
        next.setPrev( prev );
        size--;
    }

    /**
     * inserts an object to the end of the list.
     */
    public void addToEnd( Object element )
    {
        ListNode oldLastNode = header.getPrev();
        ListNode newLastNode = new ListNode( element, header ,  oldLastNode);
        // link at the end
        header.setPrev( newLastNode );    
        oldLastNode.setNext( newLastNode );
        size++;
    }

    /**
     * removes and object from the beginning of the list.
     */
    public Object removeFromBeginning(){
        // Returns null for an empty list, which cannot be told apart from a stored null element.
        if (this.isEmpty())
            return null;
        ListNode firstNode = header.getNext();
        ListNode secondNode = firstNode.getNext();
        header.setNext( secondNode );    
        secondNode.setPrev( header );
        size--;
        return firstNode.getValue();
    }

    /**
     * get the header of the list.
     */
    public Object getHeader() {
        return header;
    }

    /**
     * get a list iterator pointing at the first element of the list.
     */
    public LinkedListItr first() 
    {
        return new LinkedListItr( header.getNext(), this );
    }


    /**
     * get a list iterator pointing at the last element of the list.
     */
    public LinkedListItr last() 
    {
        return new LinkedListItr( header.getPrev(), this );
    }
    /**
     * get a list iterator pointing at the header of the list.
     */
    public LinkedListItr zeroth() 
    {
        return new LinkedListItr( header, this );
    }

    /**
     * Tests if the list is empty.
     */
    public boolean isEmpty( )
    {
        if ( header.getNext( ) == header )
            return true;
        return false;
    }

    /**
     * get the list size.
     */
    public int size(){
        return size;
    }

    /**
     * find an object in the list.
     */
    public LinkedListItr find( Object x )
    {
        // Matches by reference identity, not equals(). Returns null when the element is absent.
        LinkedListItr iter = first(); // start at first
        while( ! iter.isPastEnd() )
        {
            if( iter.retrieve() == x )
                return iter;
            iter.advance( );
        }
        //if this point is reached then the element is not in the list
        return null;
    }

    /**
     * prints the list.
     */
    public void print()
    {
        if(! this.isEmpty())
        {
            LinkedListItr itr = this.first();
            int i = 1;
            // Uses isLast instead of isPastEnd so the last element can be printed after the loop.
            while( !itr.isLast() )
            {
                System.out.println("list["+i+"]:\t" +( itr.retrieve() ));
                itr.advance(); i++;
            }
            System.out.println("list["+i+"]:\t" +( itr.retrieve() ));
        }
        else{
            System.out.println("Empty list");
        }
    }
}
