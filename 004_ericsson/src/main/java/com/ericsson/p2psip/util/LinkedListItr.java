/*
 * Marks a position in a LinkedList by holding one of its nodes. The list's header sentinel stands
 * for the spot both before the first element and after the last, so moving off either end lands on
 * the header rather than on null.
 */
package com.ericsson.p2psip.util;

public class LinkedListItr
{
	   //reference to the actual node in the list the iterator object represents
	   ListNode current;
	      
	   LinkedList list;
	   
	   public LinkedListItr(ListNode node, LinkedList list)
	   {
	       this.list = list;
	       current = node;
	   }
	   
	   public ListNode getCurrent()
	   {
	       return current;
	   }
	   
	   public boolean isLast()
	   {
	       if(current.getNext() == list.getHeader()) return true;
	       else return false;
	   }
	   
	   public boolean isFirst()
	   {
	       return current.getPrevious().equals(list.getHeader());
	   }
	   
	   /**
	    * Same test as isPastEnd, because the circular list has a single sentinel for both ends.
	    */
	   public boolean isPastBeginning()
	   {
	       if(current == list.getHeader()) return true;
	       else return false;
	   }
	   
	   
	   public boolean isPastEnd()
	   {
	       if(current == list.getHeader()) return true;
	       else return false;
	   }
	   
	   
	   public Object retrieve()
	   {
	       return current.getElement();
	   }
	   
	   
	   public void advance()
	   {
	       current = current.getNext();    
	   }
	   
	   
	   public void back()
	   {
	       current = current.getPrevious();
	   }
	   
	    public LinkedList getList()
	    {
	        return list;
	    }
}
