/*
 * Holds a timestamp, an int size and a byte kind, fixed by the constructor with no setters.
 */
package com.ericsson.p2psip.crawler;

public class Sample {
  private Long stamp;
  private int size;
  private byte kind;

  public Sample(Long s, int i, byte k) {
    stamp = s;
    size = i;
    kind = k;
  }

  public Long getStamp() {
    return stamp;
  }

  public int getSize() {
    return size;
  }

  public byte getKind() {
    return kind;
  }

}
