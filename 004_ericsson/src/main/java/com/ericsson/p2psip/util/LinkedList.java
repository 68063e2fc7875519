/*
 * Keeps objects in a circular doubly linked list built around one header sentinel node, with
 * positions expressed as LinkedListItr objects that point at nodes. Insertions and removals go
 * through an iterator or through the front and back of the list. Each change relinks the
 * neighbouring nodes and adjusts a separate size counter. Walking from the header forward or
 * backward visits every element and returns to the header, which iterators treat as the end.
 */
package com.ericsson.p2psip.util;

public class LinkedList
{        
       private ListNode header;
        
       private int size;
       
       /**
        * The header is a sentinel with a null element that links to itself, so an empty list needs
        * no null checks when nodes are linked in.
        */
       public LinkedList()
       {
           header = new ListNode(null);
           header.setNext(header);
           header.setPrevious(header);
           size = 0;
       }
        
       /**
        * Links the new node right after the iterator's node, so an iterator from zeroth() inserts
        * at the front. A null iterator or node makes this a no-op.
        */
       public void insertAfter(LinkedListItr itr, Object obj)
       {
           if(itr == null || itr.current == null)
           {
               return;
           }
            
           ListNode newNode = new ListNode(obj, itr.current.getNext(), itr.current);
            
           ListNode temp = itr.current.getNext();
            
           if(temp != null)
           {
               temp.setPrevious(newNode);
           }
            
           itr.current.setNext(newNode);
            
           size++;
       }
        
       /**
        * From an iterator on the header this appends at the end, since the header's previous node
        * is the last one.
        */
       public void insertBefore(LinkedListItr itr, Object obj)
       {
           if(itr == null || itr.current == null)
           {
               return;
           }
        
           ListNode newNode = new ListNode(obj, itr.current, itr.current.getPrevious());
        
           itr.current.getPrevious().setNext(newNode);
           itr.current.setPrevious(newNode);
        
           size++;
       }
        
       /**
        * Unlinks the iterator's node but leaves the iterator on it; the node's own links are
        * untouched, so advance() still moves to the node that followed.
        */
       public void remove(LinkedListItr itr)
       {
           ListNode tempNode = itr.current;    //the node to remove
                
           ListNode nextNode = tempNode.getNext(); 
           ListNode prevNode = tempNode.getPrevious();
            
           prevNode.setNext(nextNode);
           nextNode.setPrevious(prevNode);
            
           size--;
       }
        
       public void addToEnd(Object obj)
       {
           ListNode lastNode = header.getPrevious();
            
           ListNode newNode = new ListNode(obj, header, lastNode);
            
           header.setPrevious(newNode);
           lastNode.setNext(newNode);
            
           size++;
       }
       
       /**
        * Returns null when the list is empty, which looks the same as a stored null element.
        */
       public Object removeFromBeginning()
       {
           if(isEmpty())
           {
               return null;
           }
    	   
    	   	ListNode firstNode = header.getNext();
    	   	ListNode newFirstNode = firstNode.getNext();
            
           header.setNext(newFirstNode);
           newFirstNode.setPrevious(header);
            
           size--;
            
           return firstNode.getElement();
       }

       public Object getHeader()
       {
           return header;
       }
        
       public LinkedListItr first()
       {
           return new LinkedListItr(header.getNext(), this);
       }
        
       public LinkedListItr last()
       {
           return new LinkedListItr(header.getPrevious(), this);
       }
        
       public LinkedListItr zeroth()
       {
           return new LinkedListItr(header, this);
       }
        
       /**
        * Emptiness is read from the links, not from the size counter.
        */
       public boolean isEmpty()
       {
           if(header.getNext() == header) return true;
           else return false;
       }
        
       public int size()
       {
           return size;
       }
        
       /**
        * Compares by identity (==), not equals(), and returns null if no node holds that exact
        * object.
        */
       public LinkedListItr find(Object obj)
       {
    	   LinkedListItr itr = first();
           
    	   while(!itr.isPastEnd())
           {
               if(itr.retrieve() == obj)
               {
                   return itr;
               }
    
               itr.advance();
           }
        
           return null;
       }
        
        
       public void print()
       {
           if(!isEmpty())
           {
        	   LinkedListItr itr = first();
               int count = 1;
               while(!itr.isLast())
               {
                   System.out.println("list[" + count + "]:\t" + itr.retrieve());
                   itr.advance();
                   count++;
               }
                
               System.out.println("list[" + count + "]:\t" + itr.retrieve());    //Print the last item  
           }
           else
           {
        	   System.out.println("Empty list");
           }
        }
}
