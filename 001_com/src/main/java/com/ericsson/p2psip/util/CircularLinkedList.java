package com.ericsson.p2psip.util;

/**
 * This is a list that is implemented using a doubly linked list.  The actual list is implemented using
 * a pointer to the head used as a sentinel to simplify operations at the beginning of the list.
 * 
 * @memo    Implements doubly linked list
 */
public class CircularLinkedList {

  private ListNode sentinel;
  private int size;

  public CircularLinkedList() {
    // The sentinel links to itself, so an empty list has no null links and head and tail
    // operations need no special cases.
    sentinel = new ListNode(null);
    sentinel.setNext(sentinel);
    sentinel.setPrev(sentinel);
    size = 0;
  }

  /**
   * Insert the object directly after the cursor's element (between it and its successor).
   * @param object
   */
  public void insertBefore(ListCursor list, Object object) {
    if (list == null || list.node == null) {
      return;
    }
    // The new node sits between the cursor's node and its old successor.
    ListNode newNode = new ListNode(object, list.node.getNext(), list.node);
    ListNode n = list.node.getNext();
    // In a list built by this class the successor is never null, because it is at worst the
    // sentinel.
    if (n != null) {
      n.setPrev(newNode);
    }
    list.node.setNext(newNode);
    size++;
  }

  /**
   * Insert the object directly before the cursor's element (between it and its predecessor).
   * @param object
   */
  public void insertAfter(ListCursor list, Object object) {
    if (list == null || list.node == null) {
      return;
    }
    // The new node sits between the cursor's node and its old predecessor.
    ListNode newNode = new ListNode(object, list.node, list.node.getPrev());
    list.node.getPrev().setNext(newNode);
    list.node.setPrev(newNode);
    size++;
  }

  /**
   * Remove the element at the cursor
   * @param list
   */
  public void remove(ListCursor list) {
    // The removed node keeps its own links, so a cursor on it can still step back into the list.
    // Removing the sentinel would corrupt the list.
    ListNode node = list.node;
    ListNode newNext = node.getNext();
    ListNode newPrev = node.getPrev();
    newPrev.setNext(newNext);
    newNext.setPrev(newPrev);
    size--;
  }

  /**
   * Add element to the end of the list
   * @param object
   */
  public void addLast(Object object) {
    ListNode lastNode = sentinel.getPrev();
    ListNode newListNode = new ListNode(object, sentinel, lastNode);
    sentinel.setPrev(newListNode);
    lastNode.setNext(newListNode);
    size++;
  }

  /**
   * Remove the element at the beginning of the list
   * @return the removed value, or null if the list is empty
   */
  public Object removeFirst() {
	// Returning null on empty also covers the case where the list stores null values.
	if (isEmpty()) { return null; }	  
    ListNode n = (sentinel.getNext());
    ListNode beyondFirstNode = n.getNext();
    sentinel.setNext(beyondFirstNode);
    beyondFirstNode.setPrev(sentinel);
    size--;
    return n.getValue();
  }

  /**
   * Returns the sentinel node of the list.
   * @return
   */
  public Object getHead() {
    return sentinel;
  }

  /**
   * Get a cursor representing the element that is identical to object
   * @param object
   * @return the cursor, or null if not found
   */
  public ListCursor findCursor(Object object) {
    ListCursor cur = getFirstCursor();
    while (!cur.isAtEnd()) {
      // Elements are matched by identity (==), not by equals. The returned cursor is the live
      // cursor used for the scan.
      if (cur.getValue() == object) {
        return cur;
      }
      cur.moveNext();
    }
    return null;
  }

  /**
   * Get a cursor pointing to first element on list
   * @return
   */
  public ListCursor getFirstCursor() {
    return (new ListCursor(sentinel.getNext(), this));
  }

  /**
   * Get a cursor pointing to last element on list
   * @return
   */
  public ListCursor getLastCursor() {
    return (new ListCursor(sentinel.getPrev(), this));
  }

  public ListCursor getHeadCursor() {
    return (new ListCursor(sentinel, this));
  }

  /**
   *
   * @return true if the list has no elements
   */
  public boolean isEmpty() {
    if (sentinel.getNext() == sentinel) {
		return true;
	} else {
		return false;
	}
  }

  /**
   * Return number of elements in list.
   */
  public int getSize() {
    return size;
  }

  public void printList() {
    if (isEmpty()) {
      System.out.println("Empty list");
      return;
    }
    ListCursor cursor = getFirstCursor();
    int counter = 1;
    // An empty list is handled first, so the first cursor is on a real element. The last element
    // is printed after the loop.
    while (!cursor.isLast()) {
      System.out.println("list[" + counter + "]:\t" + cursor.getValue());
      cursor.moveNext();
      counter++;
    }
    System.out.println("list[" + counter + "]:\t" + cursor.getValue());
  }

}
