/*
 * Holds PeerRecord entries plus a separate count that prefixes them on the wire. readFrom reads
 * the count, then that many records. writeTo and toBytes write the count and then the first count
 * entries. add keeps count and entries in step, but setCount and setEntries change each one alone.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.message.EncodedSequence;
import java.io.Serializable;
import java.util.Vector;

public class UpdateList implements Serializable
{
  private static final long serialVersionUID = 4563794882258475259L;

  private int               count;
  private Vector            entries;

  public UpdateList()
  {
    this.count = 0;
    this.entries = new Vector();
  }
  
  /**
   * Builds a new Vector but fills it with the same PeerRecord objects; the cast only checks their
   * type.
   */
  public UpdateList(UpdateList updateList)
  {
    this.count = updateList.count;
    this.entries = new Vector();
    
    for (int i = 0; i < updateList.entries.size(); i++)
      this.entries.addElement((PeerRecord)updateList.entries.elementAt(i));
  }

  public static UpdateList readFrom(EncodedSequence encodedSequence)
  {
    UpdateList updateList = new UpdateList();
    updateList.setCount(encodedSequence.readInt());

    Vector vector = new Vector();

    // A zero or negative count reads no records and leaves an empty list.
    for (int i = 0; i < updateList.getCount(); i++)
    {
      PeerRecord peerRecord = PeerRecord.read(encodedSequence);
      vector.addElement(peerRecord);
    }

    updateList.setEntries(vector);

    return updateList;
  }

  public byte[] writeTo(EncodedSequence encodedSequence)
  {
    PeerRecord peerRecord;

    encodedSequence.writeInt(this.count);

    // Writes count entries, so count must not exceed entries.size() or elementAt throws.
    for (int i = 0; i < this.count; i++)
    {
      peerRecord = (PeerRecord)this.entries.elementAt(i);
      peerRecord.write(encodedSequence);
    }

    return encodedSequence.getData();
  }

  public byte[] toBytes()
  {
    PeerRecord peerRecord;
    // The buffer is sized from entries.size() at 53 bytes each, while the loop below writes count
    // records.
    EncodedSequence encodedSequence = new EncodedSequence(this.getSerializedSize());

    encodedSequence.writeInt(this.count);

    for (int i = 0; i < this.count; i++)
    {
      peerRecord = (PeerRecord)this.entries.elementAt(i);
      peerRecord.write(encodedSequence);
    }

    return encodedSequence.getData();
  }

  public int getSerializedSize()
  {
    // count (4 bytes) + |peerRecords| * 53
    return 4 + this.entries.size() * 53;
  }

  public void print()
  {
    PeerRecord peerRecord;

    // Nothing is printed when count is zero, even if entries holds records.
    if (this.count > 0)
    {
      System.out.println("  Update List :");

      for (int i = 0; i < this.entries.size(); i++)
      {
        peerRecord = (PeerRecord)this.entries.elementAt(i);
        // The index is put directly before the record text, with no separator.
        System.out.println("     " + i + peerRecord.toString());
      }
    }
  }

  public void add(PeerRecord newRecord)
  {
    this.entries.add(newRecord);
    this.setCount(this.getCount() + 1);
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public Vector getEntries()
  {
    return entries;
  }

  public void setEntries(Vector entries)
  {
    this.entries = entries;
  }
}
