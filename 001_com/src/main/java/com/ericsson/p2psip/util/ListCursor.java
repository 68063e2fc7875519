/*
 * Marks one node of a CircularLinkedList and moves along its links; the list's sentinel, returned
 * by getHead, ends each pass, and stepping past it wraps around to the first element.
 */
package com.ericsson.p2psip.util;

public class ListCursor {

  /**
   * Read and relinked directly by CircularLinkedList inserts.
   */
  ListNode node;
  CircularLinkedList list;

  public ListCursor(ListNode node, CircularLinkedList list) {
    this.list = list;
    this.node = node;
  }

  public ListNode getNode() {
    return node;
  }

  public boolean isLast() {
    if (node.getNext() == list.getHead()) {
        return true;
    } else {
        return false;
    }
  }

  public boolean isFirst() {
    return node.getPrev().equals(list.getHead());
  }

  public boolean isAtSentinel() {
    if (node == list.getHead()) {
		return true;
	} else {
		return false;
	}
  }

  /**
   * Same test as isAtSentinel; findCursor loops until it holds.
   */
  public boolean isAtEnd() {
    if (node == list.getHead()) {
		return true;
	} else {
		return false;
	}
  }

  public Object getValue() {
    return node.getValue();
  }

  public void moveNext() {
    node = node.getNext();
  }

  public void movePrevious() {
    node = node.getPrev();
  }

  public CircularLinkedList getList() {
    return list;
  }
}
