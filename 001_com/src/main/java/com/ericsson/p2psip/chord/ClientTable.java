/*
 * Keeps a list of client peers in which each PeerID appears at most once. Lookups scan the list
 * and match PeerIDs with compareTo, and addClient skips an id that is already present. The
 * synchronized methods run the duplicate check and the append under one lock.
 */
package com.ericsson.p2psip.chord;

import java.util.Vector;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

public class ClientTable 
{
   /**
    * Holds Peer objects in insertion order, and since entries are only appended, an index stays
    * valid.
    */
   private Vector clients = new Vector();
   private Log logger = Log.create("ClientTbl");
   
   /**
    * Not synchronized itself, but it takes the lock through indexOf(PeerID).
    */
   public int indexOf(Peer client)
   {
      return indexOf(client.getPeerId());
   }
   
   public synchronized int indexOf(PeerID id)
   {
      for(int i=0; i<clients.size(); i++)
      {
         Peer p = (Peer)clients.elementAt(i);
         PeerID opid = p.getPeerId();
         if(opid.compareTo(id)==0)
         {
            return i;
         }
      }
      // -1 means the id is absent, and getClient turns that into null.
      return -1;
   }
  
   public synchronized Peer getClient(PeerID id)
   {
      int pos = indexOf(id);
      if(pos < 0)
      {
         return null;
      }
      return (Peer)clients.elementAt(pos);
   } 
   
   public synchronized void addClient(Peer client)
   {
      // Because the check and the append share the lock, two concurrent adds of one id store only
      // one entry.
      if(indexOf(client)>=0)
      {
         if(logger.getLevel() >= 5)
         {
            logger.debug("ClientTable.addElement( ): The client is already present in the table. Node-ID: "+client.toHexString());
         }  
         return;
      }
      
      clients.addElement(client);
   }
   
   public int size()
   {
      return clients.size();
   }
}
