/*
 * Carries two int counters, added and departed nodes, and encodes them as an 8-byte record.
 * toBytes writes added then departed, and readFrom reads them back in that same order. Both use
 * the message package's EncodedSequence with readInt and writeInt, not the parser one used for
 * service pointers.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.message.EncodedSequence;
import java.io.Serializable;

public class ShortInfo implements Serializable
{
  private static final long serialVersionUID = -2886024799194108071L;
  /**
   * Byte size of the encoded record: the two ints written by toBytes.
   */
  public static final int   SIZE             = 8;
  private int               addedNodes;
  private int               departedNodes;

  public ShortInfo()
  {
    this.addedNodes = 0;
    this.departedNodes = 0;
  }

  public ShortInfo(int added, int departed)
  {
    this.addedNodes = added;
    this.departedNodes = departed;
  }

  public static ShortInfo readFrom(EncodedSequence encodedSequence)
  {
    ShortInfo shortInfo = new ShortInfo();

    shortInfo.setAddedNodes(encodedSequence.readInt());
    shortInfo.setDepartedNodes(encodedSequence.readInt());

    return shortInfo;
  }

  public int getAddedNodes()
  {
    return addedNodes;
  }

  public void setAddedNodes(int addedNodes)
  {
    this.addedNodes = addedNodes;
  }

  public int getDepartedNodes()
  {
    return departedNodes;
  }

  public void setDepartedNodes(int departedNodes)
  {
    this.departedNodes = departedNodes;
  }

  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("ShortInfo [added_nodes=").append(this.addedNodes)
        .append(", departed_nodes=").append(this.departedNodes).append("]");

    return stringBuilder.toString();
  }

  public byte[] toBytes()
  {
    EncodedSequence encodedSequence = new EncodedSequence(SIZE);

    encodedSequence.writeInt(this.addedNodes);
    encodedSequence.writeInt(this.departedNodes);

    return encodedSequence.getData();
  }

  public void print()
  {
    StringBuilder sb = new StringBuilder();

    // Prints a compact form such as {3 | 1} to standard output; toString instead returns a
    // labelled string and prints nothing.
    sb.append("{").append(this.addedNodes).append(" | ").append(this.departedNodes).append("}");
    System.out.println(sb.toString());
  }
}
