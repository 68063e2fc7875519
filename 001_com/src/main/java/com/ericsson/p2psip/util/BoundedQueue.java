package com.ericsson.p2psip.util;

import java.util.Vector;

/**
 * Implements a bounded queue. It can be used to 
 * implement a fixed number of list of entries where
 * if the queue is full the oldest entries are replaced without
 * checking them.
 */
public class BoundedQueue {    

	/**
	 * Holds at most capacity elements, oldest at index 0 and newest at the end.
	 */
	protected Vector elements; 
	protected int capacity;

	/**
	 * Constructs an empty queue of fixed capacity based on
	 * the specified <b>capacity</b>.
	 */
	public BoundedQueue(int capacity) {
		this.capacity = capacity;
		// The Vector can still grow beyond this initial size. Only enqueue and insertAt keep the
		// bound.
		elements = new Vector(this.capacity);
	}
	/**
	 * Add a new element to the end of the queue, but checks
     * if this makes the queue more than full first, if yes, 
     * one element from the front of the queue will be removed
     * first. Element replaced is returned or null if no element
     * was removed.
     */
	public Object enqueue(Object object) {
       
		Object removedElement = null; 
		// Evicts from the front only when exactly full, so one call removes at most one element.
		if (elements.size() == capacity) {
			removedElement = elements.elementAt(0);
			elements.removeElementAt(0);
		}
		elements.addElement(object);
		return removedElement;
	}

	/**
	 * Returns the size of the queue.
	 */
	public int size() {
		return elements.size();
	}
	/**
	 * Returns first element of queue without removing it
	 * from queue. If the queue is empty, returns null.
	 *
	 */
	public Object getFirst() {
		if (!elements.isEmpty()) {
			return elements.firstElement();
		}
		return null;
	}
	/**
	 * Returns last element of queue without removing it
	 * from queue. If the queue is empty, returns null.
	 *
	 */
	public Object getLast() {
		if (!elements.isEmpty()) {
			return elements.lastElement();
		}
		return null;
	}
 
	/**
	 * Returns and removes the last element from the list.
	 * If queue is empty, it returns null.
	 */
	public Object pollLast() {
		if (!elements.isEmpty()) {
			// Reads the element before removing it, because removeAt does not return it.
			Object o = elements.elementAt(elements.size() - 1);
			removeAt(elements.size() - 1);
			return o;
		}
		return null;
	}
    
	/**
	 * Returns the ith element from the queue. 
	 */
	public Object get(int i) {
		return elements.elementAt(i);
	}

	/**
	 * Add a new element at the given index, but checks 
     * if this makes the queue more than full first, if yes, 
     * one element from the front of the queue will be removed
     * first.
     */
	public void insertAt(Object object, int index) {
		// Only the upper bound is checked here. A negative index, or one greater than the current
		// size, fails inside the Vector instead.
		if (index >= capacity) throw new ArrayIndexOutOfBoundsException("MyQueue( ): index is" +
				"greater than the max size of the queue: " + index + " >= " +
				capacity);
			
		// The front is evicted before inserting, so every index shifts down by one. An index equal
		// to the old size is then out of range and throws after the element was already dropped.
		if (elements.size() == capacity){
			elements.removeElementAt(0);
		}
		elements.insertElementAt(object, index);
	}
	/**
	 * Checks if this queue contains the specified element.  Returns
     * <tt>true</tt> if it does or <tt>false</tt> if not.
	 */
	public boolean contains(Object o) {

		Object element = null;

		for (int i = 0; i < elements.size(); i++) {
			
			element = elements.elementAt(i);
			
			// Check if a given element is in the queue
			if (element.equals(o)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the element from the <b>index</b> of the queue.
	 */
	public void removeAt(int index) {

		// Check the index of removal
		if (index < 0 || index >= size()) {
			throw new ArrayIndexOutOfBoundsException("MyQueue.removeElementAt( ): Index out of bounds: " + index);
		}
		elements.removeElementAt(index);
	}
	/**
	 * Checks if the queue is empty.
	 */
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * Checks if the queue is full.
	 */
	public boolean isFull() {
		// Uses >= rather than ==, so it still reports full if the Vector was grown past capacity
		// through getElements.
		if (elements.size() >= capacity) return true;
		return false;
	}
	/**
	 * Removes all elements from queue
	 */
	public void clear() {
		elements.removeAllElements();
	}

	/**
	 * Returns the elements of this queue in a vector type.
	 */
	public Vector getElements() {
		// Returns the live internal Vector. Changes made through it bypass the capacity rule.
		return this.elements;
	}

}
