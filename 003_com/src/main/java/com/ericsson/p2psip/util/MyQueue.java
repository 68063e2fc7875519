package com.ericsson.p2psip.util;

import java.util.Vector;

/**
 * This class implements a queue.
 */
public class MyQueue {

    /**
     * Indicates the maximum size.
     */
    protected int maxSize;

    /**
     * List of elements.
     */
    protected Vector table = null;

    /**
     * Constructor that sets the maximum size of this queue.
     * 
     * @param size
     *          the maximum size of this queue.
     */
    public MyQueue(int size) {
        this.maxSize = size;
        // The capacity given to the Vector is only an initial size, so maxSize is enforced by put
        // and insertElementAt.
        this.table = new Vector(maxSize);
    }

    /**
     * Adds an element to the queue.
     * 
     * @param obj
     *          Object to be put in queue.
     * @return The oldest object or null. The oldest object is removed if the
     *         table is full, i.e. no more elements can be added.
     */
    public Object put(Object obj) {
        Object toReturn = null;
        // When full, the oldest element is evicted and returned, so the size never exceeds maxSize
        // through put.
        if (table.size() == maxSize) {
            toReturn = table.elementAt(0);
            table.removeElementAt(0);
        }
        table.addElement(obj);
        return toReturn;
    }

    /**
     * Returns queue size.
     * 
     * @return Queue size.
     */
    public int size() {
        return table.size();
    }

    /**
     * Returns the oldest object.
     * 
     * @return The oldest object, or null if no objects.
     */
    public Object getOldest() {
        if (table.isEmpty() == false) { return table.firstElement(); }
        return null;
    }

    /**
     * Returns the newest object.
     * 
     * @return The newest object, or null if no objects.
     */
    public Object getNewest() {
        if (table.isEmpty() == false) { return table.lastElement(); }
        return null;
    }

    /**
     * Gets the newest element and removes it from the queue.
     * 
     * @return The newest element, null if the table is empty.
     */
    public Object popNewest() {
        if (table.isEmpty() == false) {
            Object newest = table.elementAt(table.size() - 1);
            // This goes through the bounds-checked removeElementAt of this class rather than the
            // Vector directly.
            removeElementAt(table.size() - 1);
            return newest;
        }
        return null;
    }

    /**
     * Gets an object at a specified index.
     * 
     * @param index
     *          Index of an element.
     * @return Element at index.
     * @see Vector#elementAt(int)
     */
    public Object elementAt(int index) {
        return table.elementAt(index);
    }

    /**
     * Inserts element at index. The contents of the remaining elements are simply
     * shifted right. If the queue is full, the oldest element is removed first.
     * 
     * @param element
     *          Object to be inserted.
     * @param index
     *          Position at which the element is to be inserted.
     */
    public void insertElementAt(Object element, int index) {
        // An index within maxSize but beyond the current size still makes the Vector throw.
        if (index >= maxSize) {
            throw new ArrayIndexOutOfBoundsException("MyQueue( ): index is"
                    + "greater than the max size of the queue: " + index + " >= "
                    + maxSize);
        }
        // Evicting before inserting shifts indexes down by one, so the element lands one slot
        // later than a caller reading the old layout expects.
        if (table.size() == maxSize) {
            table.removeElementAt(0);
        }
        table.insertElementAt(element, index);
    }

    /**
     * Returns true if the specified object is contained in this table.
     * 
     * @param obj
     *          The object to be looked for.
     * @return true if the specified object is contained in this table.
     */
    public boolean contains(Object obj) {
        for (int i = 0; i < table.size(); i++) {
            Object curr = table.elementAt(i);
            // Elements are compared with equals, and a null element would throw here.
            if (curr.equals(obj)) { return true; }
        }
        return false;
    }

    /**
     * Removes the object at the specified index.
     * 
     * @param i
     *          Index of the element to be removed.
     */
    public void removeElementAt(int i) {
        if (i < 0 || i >= size()) { throw new ArrayIndexOutOfBoundsException(
                "MyQueue.removeElementAt( ): " + "Index out of bounds: " + i); }
        table.removeElementAt(i);
    }

    /**
     * Tests if this table has no elements.
     * 
     * @return true if the table is empty.
     */
    public boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * Tests whether or not this table is full
     * 
     * @return True if the table is full, false otherwise.
     */
    public boolean isFull() {
        // Reports full once the size reaches maxSize; put then evicts instead of growing.
        if (table.size() >= maxSize) { return true; }
        return false;
    }

    /**
     * Removes all the elements of this queue.
     */
    public void clear() {
        table.removeAllElements();
    }

    /**
     * Returns all the elements of this queue.
     * 
     * @return The vector backing this queue.
     */
    public Vector getElements() {
        // The live Vector is returned, so changes made through it bypass the size limit.
        return table;
    }
}
