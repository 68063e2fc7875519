package com.ericsson.p2psip.util;

import java.util.Vector;

/**
 * Class that implements and acts like a queue, backed by a Vector.
 */
public class MyQueue {
      protected Vector table;

      protected int maxSize;

      /**
       * MyQueue constructor.
       *
       * @param n int
       */
      public MyQueue(int n) {
            this.maxSize = n;
            // The capacity only presizes the Vector; the limit itself is enforced by put and
            // insertElementAt.
            table = new Vector(maxSize);
    }

      /**
       * Each of the elements is added in "FIFO" manner. If the queue is full, the
       * oldest element is removed and returned.
       *
       * @param e Object
       * @return Object
       */
      public Object put(Object e) {
            Object ret=null;

            // When full, the oldest element is evicted and returned to the caller. Otherwise the
            // return is null.
            if (table.size() == maxSize) {
                    ret = table.elementAt(0);
                    table.removeElementAt(0);
            }//if

            table.addElement(e);
            return ret;
    }

      /**
       * Returns size of the queue.
       *
       * @return int
       */
      public int size() {
            return table.size();
    }

         /**
          * Gives a reference to the oldest element in queue. Element is not removed from
          * the queue.
          *
          * @return Object
          */
         public Object getOldest()
         {
                 if (!table.isEmpty()) {
                         return table.firstElement();
                 } else {
                         return null;
                 }//if-else
         }

         /**
          * Gives a reference to the newest element inserted to the queue. Element is not
          * removed from the queue.
          *
          * @return Object
          */
         public Object getNewest()
         {
                 if (!table.isEmpty()) {
                         return table.lastElement();
                 } else {
                         return null;
                 }//if-else
         }


      /**
       * Gets a reference to the newest element in queue. Element is removed from the queue.
       *
       * @return Object
       */
      public Object popNewest()
      {
              Object tmp;
              if ( !table.isEmpty() ) {
                      tmp = table.elementAt(table.size() - 1);
                      // Goes through the bounds-checked remover of this class. The index is always
                      // valid here because the queue is not empty.
                      this.removeElementAt(table.size() - 1);
                      return tmp;
              } else {
                      return null;
              }//if-else
      }

      /**
       * Returns the element at the given index in queue.
       *
       * @param n int
       * @return Object
       */
      public Object elementAt(int n) {
            return table.elementAt(n);
    }

      /**
       * Inserts an element to a given index in queue.
       *
       * @param obj Object
       * @param n int
       */
      public void insertElementAt(Object obj, int n) {
            // Rejects only indexes at or above maxSize. Vector still throws for an index past the
            // current size.
            if (n >= maxSize)
                    throw new ArrayIndexOutOfBoundsException(
                               "MyQueue( ): index is" +
                               "greater than the max size of the queue: "+n+" >= "+
                               maxSize
                               );
            // If the queue is full, destroy the oldest element in queue to make space
            // for the new element.
            if (table.size() == maxSize)
                table.removeElementAt(0);

            table.insertElementAt(obj,n);
    }

      /**
       * Tells if some content is contained in the queue.
       *
       * @param obj Object
       * @return boolean
       */
      public boolean contains(Object obj) {
            for (int i=0; i<table.size(); i++) {
                    // A null element in the table would throw here. The obj argument is compared
                    // through the stored element's equals.
                    if (table.elementAt(i).equals(obj)) {
                            return true;
                    }
            }//for i

            return false;
    }

      /**
       * Removes an element at given index of the table.
       *
       * @param n int
       */
      public void removeElementAt(int n) {
            if ( (n >= 0) && (n < this.size()) )
                    table.removeElementAt(n);
              else
                  throw new ArrayIndexOutOfBoundsException(
                              "MyQueue.removeElementAt( ): " +
                              "Index out of bounds: "+n
                              );
    }

      /**
       * Tells if the queue is empty.
       *
       * @return boolean
       */
      public boolean isEmpty() {
            return table.isEmpty();
    }

    /**
     * Tells if the queue is full.
     *
     * @return boolean
     */
    public boolean isFull() {
          // Checks >= rather than == so it still reports full if the size ever reaches or passes
          // maxSize.
          if (table.size() >= maxSize)
                  return true;
          return false;
    }

      /**
       * Deletes all elements in the queue.
       */
      public void clear() {
            table.removeAllElements();
    }

    public Vector getElements() {
        // Returns the backing Vector itself, so changes to it bypass the maxSize limit.
        return table;
    }

}
