/*
 * Acts as the M2M front end over a DHT engine: it keeps a local Bookkeeping record of the proxy
 * node and its local nodes, and mirrors the shared short_info, update_list and last_book values in
 * the DHT. Every engine call is asynchronous and tagged with a millisecond-timestamp ID that is
 * saved in the lookups holder, and lookupReady matches each returned ID against those saved IDs to
 * decide what to do. Join and leave each fire three lookups whose results are read, changed and
 * stored back. The get, getIP, getList and getUpdates calls instead block, polling every 100 ms
 * until lookupReady puts their result into the single shared slot.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

/**
 * The constructor registers this object with the engine as its callback, so engine threads call
 * lookupReady and the other Ready methods while client calls arrive through the IM2M methods.
 */
public class P2P4M2MCE extends UnicastRemoteObject implements IM2M, IP2P4M2MCallback
{

  /**
   * Set by leave when the leaving name is the proxy node's own; the next successful leave lookup
   * result then clears it and asks the engine to leave.
   */
  private boolean isPN = false; 

  private Logger logger;

  /**
   * Written under the object lock in lookupReady but read without it by the polling getters. There
   * is a single result slot, which only the results of the polled lookups take.
   */
  private volatile boolean resultIsReady;

  /**
   * The last result whose ID matched one of the four polled lookups; each polling getter reads it
   * only after seeing resultIsReady and its own ID here.
   */
  private volatile P2P4M2MLookupResult lu_result;

  /**
   * Name and endpoint of the node in the latest join or leave call, with flag 1 from join and 0
   * from leave; lookupReady and joinReady read it later, so it must be set before those callbacks
   * run.
   */
  private NameIP nip;

  public static String CONFIG_FILE;

  /**
   * Local state: the proxy node record with its local node records, and the last short info, book
   * and update list read from the DHT.
   */
  public Bookkeeping bookData;

  /**
   * Holds the ID of the most recent lookup of each kind; a newer call of the same kind overwrites
   * it, and lookupReady compares returned IDs against these.
   */
  private P2P4M2MLookUps lu;

  private IP2P4M2M engine; 

  /**
   * True after joinReady or in bootstrap mode; put refuses to store while it is false, but the
   * getters only print a warning and go on.
   */
  private boolean joined = false;

  /**
   * Four zero bytes stored as the initial or reset value of last_book and update_list.
   */
  private static byte[] emptyValue = new byte[4];

  /**
   * Builds the local proxy node record with index 0, the engine's name and endpoint, join time now
   * and leave time 0.
   */
  public P2P4M2MCE() throws RemoteException
  {

    logger = Logger.getLogger("P2P4M2MCE");
    engine = new P2P4M2MEngine(this);
    lu = new P2P4M2MLookUps();
    // load "bookData" from engine
    P2P4M2MEngine x = (P2P4M2MEngine)engine;
    bookData = new Bookkeeping();
    Record pn = new Record(0,x.getName(), x.getIPEndpoint(), (new Date()).getTime(), 0);
    ProxyNode pnode = new ProxyNode(pn);
    bookData.setPnode(pnode);

    logger.log("P2P4M2MCE: Local IP is " + x.getIPEndpoint().toString() + ".", 4);
    logger.log("P2P4M2MCE: Local name is " + x.getName() + ".", 4);
    // In bootstrap mode the node counts as joined at once and seeds the DHT with a fresh
    // short_info, emptyValue under last_book and update_list, and its own name mapped to its
    // 20-byte IP/port form.
    if(x.getConfig().getBooleanProperty("bootstrapMode") == true)
    {
      joined = true;
      NameIP nip = new NameIP (x.getName(), x.getIPEndpoint(), (byte)0);
      UpdateList ul = new UpdateList();
      ul.addnameip(nip);
      bookData.setUlist(ul);
      logger.log("P2P4M2MCE: Node is Bootstrap ", 4);
      // dht init
      engine.asyncStore((new Long((new Date()).getTime())).toString(),
        "short_info", (new ShortInfo()).getBytes());
      engine.asyncStore((new Long((new Date()).getTime())).toString(),
          "last_book",emptyValue);
      engine.asyncStore((new Long((new Date()).getTime())).toString(),
          "update_list",emptyValue);
      engine.asyncStore((new Long((new Date()).getTime())).toString(),
          pnode.getPn().getName(),pnode.getPn().getIp().getIpPortBytes20());
      logger.log("P2P4M2MCE: Bookkeeping values initialized.", 4);

    }
  }

  /**
   * Runs for every lookup the engine completes. Results of the four polled lookups go to the
   * shared slot first; then, for status 0, the ID is matched against the join IDs and then the
   * leave IDs, and each match parses the returned value, changes it and stores it back under the
   * same key. Status 1 and any other status are only logged.
   */
  @Override
  public void lookupReady(P2P4M2MLookupResult result)
  {
    logger.log("P2P4M2MCE.lookupReady Result is ready, store result." , 4);
    synchronized (this)
    {
      String id = result.getLookupID();
      // Only the polled getters' IDs fill the slot, so join and leave results never end a getter's
      // wait.
      if (id.equals(lu.getLookup_getString()) || id.equals(lu.getLookup_getIP())
          || id.equals(lu.getLookup_getList()) || id.equals(lu.getLookup_getUpdates()))
      {
        resultIsReady = true;
        lu_result = result;
      }
    }
    printLookUpResult(result);
    String luID = result.getLookupID();
    // Join
    if (result.getStatus() == 0)
    {
      if (luID.equals(lu.getLookup_shortinfo_join()))
      {
        logger.log("P2P4M2MCE.lookupReady Node has joined, modifying shortinfo.", 4);
        // Each join adds one to the added-nodes counter, so a stored count of 5 is written back as
        // 6.
        ShortInfo shortinfo = ShortInfo.parse(new EncodedSequence(result.getData()));
        shortinfo.setAdded_nodes(shortinfo.getAdded_nodes()+1);
        bookData.setShortinfo(shortinfo);
        // Serialize shortinfo  
        engine.asyncStore((new Long((new Date()).getTime())).toString(),
            "short_info", shortinfo.getBytes());
      } 
      else if (luID.equals(lu.getLookup_last_book_join()))
      {
        logger.log("P2P4M2MCE.lookupReady Node has joined, modifying last book." ,
            4);
        Book lastbook = new Book();
        // An empty Book is kept only when the data is the emptyValue array instance itself; any
        // other data is parsed.
        if (result.getData() != emptyValue)
        {
          lastbook = Book.parse(new EncodedSequence(result.getData()));
        }
        bookData.setMybook(lastbook);
        // A non-negative index from findPN means the proxy node is already listed, and that entry
        // is overwritten with the current record.
        int found = lastbook.findPN(bookData.getPnode());
        if (found >= 0)
          { lastbook.setPN(bookData.getPnode(), found); }
        else
          { lastbook.insertAtEndPN(bookData.getPnode()); }

        // Serialize last_book  
        engine.asyncStore((new Long((new Date()).getTime())).toString(),
            "last_book", lastbook.getBytes());
      }
      else if (luID.equals(lu.getLookup_update_list_join()))
      {
        logger.log(
            "P2P4M2MCE.lookupReady Node has joined, modifying updatelist." ,
            4);
        UpdateList ul = new UpdateList();
        if (result.getData() != emptyValue)
        {
          ul = UpdateList.parse(new EncodedSequence(result.getData()));
        }
        // Adds the node named in the last join call, with flag 1, to the list read from the DHT
        // before storing it back.
        ul.addnameip(nip);
        bookData.setUlist(ul);
        // Serialize update_list
        engine.asyncStore((new Long((new Date()).getTime())).toString(),
            "update_list", ul.getBytes());
      }
      // Leave
      else if (luID.equals(lu.getLookup_name_leave()) ||
               luID.equals(lu.getLookup_shortinfo_leave()) ||
               luID.equals(lu.getLookup_update_list_leave()) ||
               luID.equals(lu.getLookup_last_book_leave())  )
      {
        // All four leave IDs reach the stack-leave step below, but the name-leave ID rewrites no
        // stored value.
        if (luID.equals(lu.getLookup_update_list_leave()))
        {
          logger.log("P2P4M2MCE.lookupReady Node is leaving, modifying updatelist.", 4);
          UpdateList ul = new UpdateList();
          // In the leave path, an empty list is detected by a data length of 0.
          if (result.getData().length != 0)
          {
            ul = UpdateList.parse(new EncodedSequence(result.getData()));
          }
          ul.addnameip(nip);

          // the nodes leaves, all of its  LN must also be updated by the PN
          if (nip.getName().equals(bookData.getPnode().getPn().getName()))
          {
            for (int x = 0; x < bookData.getPnode().getNlns(); x++)
            {
              Record lnrec = (Record) bookData.getPnode().getLns().elementAt(x);
              NameIP lnnip = new NameIP(lnrec.getName(), lnrec.getIp(),
                  (byte)0);
              ul.addnameip(lnnip);
            }
          }
          bookData.setUlist(ul);
          // Serialize update_list 
          engine.asyncStore((new Long((new Date()).getTime())).toString(),
              "update_list", ul.getBytes());
        }
        else if (luID.equals(lu.getLookup_last_book_leave()))
        {
          logger.log("P2P4M2MCE.lookupReady Node is leaving, modifying last book.", 4);
          Book lastbook = new Book();
          if (result.getData().length != 0)
          {
            lastbook = Book.parse(new EncodedSequence(result.getData()));
          }
          // modify the last book (replace IP's of LN in PN's)

          int found = lastbook.findPN(bookData.getPnode());
          // As in the join path, a proxy node missing from the book is appended.
          if (found >= 0)
            { lastbook.setPN(bookData.getPnode(), found); }
          else
            { lastbook.insertAtEndPN(bookData.getPnode()); }
          // Serialize last_book 
          engine.asyncStore((new Long((new Date()).getTime())).toString(),
              "last_book", lastbook.getBytes());
        }
        else if (luID.equals(lu.getLookup_shortinfo_leave()))
        {
          logger.log("P2P4M2MCE.lookupReady Node is leaving, modifying short info.", 4);
          ShortInfo shortinfo = ShortInfo.parse(new EncodedSequence(result
            .getData()));
          // Each leave adds one to the departed-nodes counter.
          shortinfo.setDeparted_nodes(shortinfo.getDeparted_nodes() + 1);
          bookData.setShortinfo(shortinfo);
          // Serialize shortinfo 
          engine.asyncStore((new Long((new Date()).getTime())).toString(),
              "short_info", shortinfo.getBytes());
        }

        // Send leave to stack
        if (isPN)
        {
          isPN = false;
          engine.asyncLeave();
        }
      }

      else
      {
        // Also reached by the polled getters' results, which were already placed in the slot
        // above.
        logger.log("LookupReady LookUpID is Unknown: "+result.toString(), 4);
      }
    }
    else if (result.getStatus() == 1)
    {
      logger.log("LookupReady results was a FAILURE: "+result.toString(), 4);
    }
    else
    {
      logger.log("LookupReady results is Strange: "+result.toString(), 4);
    }
  }

  private void printLookUpResult(P2P4M2MLookupResult result)
  {
    // Currently does nothing
  }

  /**
   * Store and remove completions are only logged; nothing waits on them.
   */
  @Override
  public void storeReady(String storeID, P2P4M2MCallbackResult result)
  {
    logger.log("P2P4M2MCE.storeReady( ): result: " + result , 4);
  }

  @Override
  public void removeReady(String removeID, P2P4M2MCallbackResult result)
  {
    logger.log("P2P4M2MCE.removeReady( ): result: " + result , 4);
  }

  /*
   * Looks up the value stored under the given key and waits for the result.
   */
  @Override
  public byte[] get(String key)
  {

    // Not being joined only prints a warning; the lookup still goes ahead.
    if (joined == false)
    {
      System.out.println("Please join first!");
    }

    try
    {
      logger.log("P2P4M2MCE.get(String).", 4);
      lu.setLookup_getString((new Long((new Date()).getTime())).toString());
      engine.asyncLookup(lu.getLookup_getString(), key);
      // Poll until the lookup result arrives
      while (true)
      {
        // Waits until the slot holds this call's ID; a result for another polled lookup keeps the
        // loop going.
        if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getString()))
        {
          if (lu_result.getStatus() == 0)
          {
            // Clearing the flag frees the slot for the next polled result; after a failure it
            // stays set.
            resultIsReady = false;
          } else
          {
            System.out.println("P2P4M2MCE.getIP: The Lookup failed");
          }
          break;
        }
        Thread.sleep(100);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // Returns the data of the result that ended the loop, whatever its status.
    return lu_result.getData();

  }

  /**
   * Stores only once joined or in bootstrap mode; otherwise the value is dropped with a message.
   */
  @Override
  public void put(String key, byte[] value)
  {
    //Check if node has joined
    if (joined == false)
    {
      System.out.println("Please join first!");
    } else
    {
      engine.asyncStore((new Long((new Date()).getTime())).toString(), key, value); 
    }
  }

  /*
   * Using the join API for adding/re-adding LNs. If the peer is already part
   * of the DHT, the stack join is triggered instead.
   */
  @Override
  public void join(String name, boolean name_joined)
  {
    logger.log("P2P4M2MCE.join.", 4);

    // Local nodes share the proxy's endpoint, so nip pairs the given name with the proxy node's
    // IP.
    nip = new NameIP(name, bookData.getPnode().getPn().getIp(),
                     (byte)1);
      // Check if peer is already part of the DHT
      if (name_joined == false)
      {
        // New local node or re-adding an old one
        boolean isRec = false;

        ProxyNode pnode = bookData.getPnode();
        // Look at LN
        for (int x = 0; x < pnode.getNlns(); x++)
        {
          // A matching record is reused, with its join time set to now and its leave time reset to
          // 0.
          if ((name.equals(((Record) pnode.getLns().elementAt(x)).getName())))
          {
            System.out.println("Old Local Node.");
            ((Record) pnode.getLns().elementAt(x)).setT_join((new Date()).getTime());
            ((Record) pnode.getLns().elementAt(x)).setT_leave(0);
            isRec = true;
          }
        }
        // Update bookData.PNODE
        bookData.setPnode(pnode);
        if (isRec == false)
        {
          System.out.println("New Local Node. ");
          // New node
          Record lnrec = new Record(pnode.getNlns(), name,
              pnode.getPn().getIp(),(new Date()).getTime(), 0);
          pnode.addLN(lnrec);
        }
        // Update bookData.PNODE
        bookData.setPnode(pnode);
        engine.asyncStore((new Long((new Date()).getTime())).toString(),
            nip.getName(), bookData.getPnode().getPn().getIp().getIpPortBytes20());
        // Lookups
        joinlookups();
      }
      else
      {
        // name exists
        logger.log("P2P4M2MCE.join Node is in DHT.", 4);

       // Here the engine is asked to join and the proxy record is renamed; the name store and join
       // lookups wait for joinReady.
       engine.asyncJoin();
       (bookData.getPnode().getPn()).setName(name);
      }
  }

  /**
   * Marks the node joined, maps the name from the preceding join call to the proxy's 20-byte
   * endpoint, and refreshes the shared values through joinlookups.
   */
  @Override
  public void joinReady(P2P4M2MCallbackResult result)
  {
    logger.log("P2P4M2MCE.joinReady( ): result: " + result , 4);
    joined = true;
    // Store also name-IP in the DHT 
    engine.asyncStore((new Long((new Date()).getTime())).toString(),
                    nip.getName(), bookData.getPnode().getPn().getIp().getIpPortBytes20());

    // At join time all Bookkeeping data has to be updated
    joinlookups();
  }

  /**
   * Issues three lookups, each with a fresh timestamp ID saved before the call so lookupReady can
   * recognise the reply; the values change only when the replies arrive.
   */
  private void joinlookups()
  {
    logger.log("P2P4M2MCE.joinlookups.", 4);
    logger.log("P2P4M2MCE.joinReady( ): Now Looking for: short_info", 4);
    lu.setLookup_shortinfo_join((new Long((new Date()).getTime())).toString());
    engine.asyncLookup(lu.getLookup_shortinfo_join(), "short_info");
    // GET Update_List
    logger.log("P2P4M2MCE.joinReady( ): Now Looking for: update_list", 4);
    lu.setLookup_update_list_join((new Long((new Date()).getTime())).toString());
    engine.asyncLookup(lu.getLookup_update_list_join(), "update_list");
    // GET Last_Book  
    logger.log("P2P4M2MCE.joinReady( ): Now Looking for: last_book", 4);
    lu.setLookup_last_book_join((new Long((new Date()).getTime())).toString());
    engine.asyncLookup(lu.getLookup_last_book_join(), "last_book");
  }

  /**
   * Sets the leave time on the matching proxy or local node record, removes the name's DHT entry,
   * then starts the leave lookups whose replies update the shared values.
   */
  @Override
  public void leave(String name)
  {
    isPN = false;
    nip = new NameIP(name, bookData.getPnode().getPn().getIp(),
                (byte)0);

    // Check if peer is a PN or WN 
    if (name.equals(bookData.getPnode().getPn().getName()))
    {
      isPN = true;
      logger.log("P2P4M2MCE.leave Node is PN or WN.", 4);
      (bookData.getPnode().getPn()).setT_leave((new Date()).getTime());
    // check if peer is a LN
    }
    else if (!name.equals(bookData.getPnode().getPn().getName()))
    {
      // A name that matches no local node record changes nothing locally, but its entry is still
      // removed and it is still added to the update list.
      logger.log("P2P4M2MCE.leave Node is LN.", 4);
      ProxyNode pnode = bookData.getPnode();
      for (int i = 0; i < pnode.getNlns(); i++)
      {
        if (name.equals(((Record)pnode.getLns().elementAt(i)).getName()))
        {
          ((Record)pnode.getLns().elementAt(i)).setT_leave((new Date()).getTime());
        }
      }
      // update bookData.PNODE
      bookData.setPnode(pnode);
    }
    // Clear local data in the DHT under key "name"
    engine.asyncRemove((new Long((new Date()).getTime())).toString(), name);
    
    //Do Lookups
    leavelookups();
  }

  private void leavelookups()
  {
    
    // GET Short_Info 
    logger.log("P2P4M2MCE.leavelookups.", 4);

    // The suffix keeps this ID distinct from the plain timestamp IDs set just after it, even
    // within the same millisecond.
    lu.setLookup_shortinfo_leave((new Long((new Date()).getTime())).toString() + "shortinfo_leave");
    engine.asyncLookup(lu.getLookup_shortinfo_leave(), "short_info");

    // GET Update_List
    lu.setLookup_update_list_leave((new Long((new Date()).getTime())).toString());
    engine.asyncLookup(lu.getLookup_update_list_leave(), "update_list");

    // GET Last_Book
    lu.setLookup_last_book_leave((new Long((new Date()).getTime())).toString());
    engine.asyncLookup(lu.getLookup_last_book_leave(), "last_book");    
  }

  /**
   * Only logged; isPN was already cleared before asyncLeave was called.
   */
  @Override
  public void leaveReady(P2P4M2MCallbackResult result)
  {
    logger.log("P2P4M2MCE.leaveReady( ): result: " + result , 4);
  }

  /*
   * This function looks up the IP endpoint stored under the given key.
   */
  @Override
  public IPEndpoint getIP(String key)
  {
    // Returned unchanged when the lookup fails or an exception is caught.
    IPEndpoint ne = new IPEndpoint();
    
    if (joined == false)
    {
      System.out.println("Please join first!");
    }
    try
    {
      logger.log("P2P4M2MCE.getIP.", 4);
      
      lu.setLookup_getIP((new Long((new Date()).getTime())).toString());
      engine.asyncLookup(lu.getLookup_getIP(), key);
      // Poll until the lookup result arrives
      while (true)
      {
        if (resultIsReady == true && lu_result.getLookupID().equals(lu.getLookup_getIP()))
        {
          if (lu_result.getStatus() == 0)
          {
            // Values stored by the constructor, join and joinReady use the getIpPortBytes20
            // encoding.
            ne = IPEndpoint.parse(new EncodedSequence(lu_result.getData()));
            resultIsReady = false;
          } 
          else
          {
            System.out.println("P2P4M2MCE.getIP: The Lookup failed");
          }
          break;
        }
        Thread.sleep(100);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return ne;

  }

  /*
   * This function gets the last Book and returns it
   */  
  @Override
  public Book getList()
  {
    // Returned empty when the lookup fails or an exception is caught.
    Book newbook = new Book();
    
    if (joined == false)
    {
      System.out.println("Please join first!");
    }
    
    try
    {
      logger.log("P2P4M2MCE.getList.", 4);
      lu.setLookup_getList((new Long((new Date()).getTime())).toString());      
      engine.asyncLookup(lu.getLookup_getList(), "last_book");
      // Poll until the lookup result arrives
      while (true)
      {
        if (resultIsReady == true && 
          lu_result.getLookupID().equals(lu.getLookup_getList()))
        {
          if (lu_result.getStatus() == 0)
          {
            newbook = Book.parse(new EncodedSequence(lu_result.getData()));
            resultIsReady = false;
          } 
          else
          {
            System.out.println("P2P4M2MCE.getList: The Lookup failed");
          }
          break;
        }
        Thread.sleep(100);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return newbook;
  }

  /*
   * This function gets the update list, returns it and then resets it in the DHT
   */
  @Override
  public UpdateList getUpdates()
  {
    UpdateList ul = new UpdateList();
    // Becomes true only after a successful read, and only then is the DHT list reset; a failed
    // lookup leaves the stored list as it was.
    boolean listRead = false;
    
    if (joined == false)
    {
      System.out.println("Please join first!");
    }
    
    try
    {
      logger.log("P2P4M2MCE.getUpdates.", 4);
      lu.setLookup_getUpdates((new Long((new Date()).getTime())).toString());      
      engine.asyncLookup(lu.getLookup_getUpdates(), "update_list");
      // Poll until the lookup result arrives
      while (true)
      {
        if (resultIsReady == true && lu_result.getLookupID().equals
                                    (lu.getLookup_getUpdates()))
        {
          if (lu_result.getStatus() == 0)
          {
            // Only data equal to the emptyValue array skips parsing and keeps the empty list.
            if (lu_result.getData().equals(emptyValue))
            { 
              System.out.println("P2P4M2MCE.getUpdates: UpdateList is empty");
            }
            else
            {
              ul = UpdateList.parse(new EncodedSequence(lu_result.getData()));
            }            
            listRead = true;
            resultIsReady = false;
          } 
          else
          {
            System.out.println("P2P4M2MCE.getUpdates: The Lookup failed");
          }
          break;
        }
        Thread.sleep(100);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // Empty the update list once it has been read
    logger.log("P2P4M2MCE.getUpdates Storing 0 in List.", 4);
    // Storing emptyValue resets the shared list, so each read hands out the updates gathered since
    // the previous reset.
    if (listRead)
      engine.asyncStore((new Long((new Date()).getTime())).toString(),"update_list",emptyValue);    
    
    return ul;    
  }

  /**
   * Returns the Bookkeeping field itself, so callers see and can change the live local state.
   */
  @Override
  public Bookkeeping getBookData() {
    return bookData;
  }

}
