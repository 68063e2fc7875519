/*
 * Holds one value and two neighbour links; CircularLinkedList wires them into a ring through its
 * sentinel.
 */
package com.ericsson.p2psip.util;

/**
 * This is a general purpose node for use with a doubly linked list
 */
public class ListNode {

  private Object value;
  private ListNode next;
  private ListNode prev;

  /**
   * Leaves both links null until the caller sets them, as the list does for its sentinel.
   */
  public ListNode(Object value) {
    this(value, null, null);
  }

  public ListNode(Object value, ListNode next, ListNode prev) {
    this.value = value;
    this.next = next;
    this.prev = prev;
  }

  public Object getValue() {
    return this.value;
  }

  public void setValue(Object val) {
    this.value = val;
  }

  public ListNode getNext() {
    return this.next;
  }

  public void setNext(ListNode next) {
    this.next = next;
  }

  public ListNode getPrev() {
    return prev;
  }

  public void setPrev(ListNode prev) {
    this.prev = prev;
  }

}
