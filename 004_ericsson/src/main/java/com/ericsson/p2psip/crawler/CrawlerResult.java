/*
 * Records the outcome of one crawler run (hop-count size, delay, timestamp, result code and
 * direction) plus an optional sender, target and per-test-peer counters, and renders it as one
 * text line. The full constructor takes a snapshot of the message-queue size from the context's
 * HIP support, so the value shows the queue at the moment the result was built. The no-argument
 * constructor fills -1 sentinels instead. toString adds sender, target and counters only when they
 * are non-null, so setSender and setCounters must be called before formatting for those parts to
 * appear.
 */
package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.p2ppparser.CrawlerData;
import com.ericsson.p2psip.util.Peer;

import java.util.Date;

public class CrawlerResult {
  private long id;
  private int size;
  private int delay;
  private long time;
  private int result;
  private byte direction;
  private int queue;
  private Peer sender;
  private String target;
  private int[] counters;

  public CrawlerResult( int sz,
                        int dly,
                        long tm,
                        int rslt,
                        byte dir,
                        String target,
                        long id,
                        StateContext ctx ) {
    size = sz;
    delay = dly;
    time = tm;
    result = rslt;
    direction = dir;
    this.target = target;
    this.id = id;
    counters = null;
    // ctx must be non-null; the queue size is read once here and never refreshed.
    queue = ctx.getHipSupport( ).getMessageQueueSize( );
  }

  public CrawlerResult( ) {
    size = -1;
    delay = -1;
    time = -1;
    direction = -1;
    sender = null;
    target = null;
    id = -1;
    counters = null;
    // result is not assigned here and stays at its default 0.
    queue = -1;
  }

  public long getId( ) {
    return id;
  }

  public int getSize( ) {
    return size;
  }

  public void setSize( int sz ) {
    size = sz;
  }

  public int getDelay( ) {
    return delay;
  }

  /**
   * Widening keeps the sign, so the -1 sentinel comes back as -1, not 255.
   */
  public int getDirection( ) {
    return (int) direction;
  }

  public int getResult( ) {
    return result;
  }

  public void setDelay( int newDelay ) {
    delay = newDelay;
  }

  public long getTime( ) {
    return time;
  }

  public void setSender( Peer peer ) {
    sender = peer;
  }

  public void setCounters( int[] peers ) {
    counters = peers;
  }

  /**
   * counters must be non-null and hold at least one element. For example, {3,0,1} yields "3,0,1",
   * because the last value is appended after the loop without a trailing comma.
   */
  public String formatCounters( ) {
    String str = "";
    for ( int i = 0; i < counters.length - 1; i++ ) {
      str += counters[i] + ",";
    }
    str += counters[counters.length - 1];
    return str;
  }

  @Override
  public String toString( ) {
    String str = new Date( time ).toString( );
    // Any code other than the success constant is labelled failed.
    if ( result != DHTCrawler.CRAWLER_SUCCESS ) {
      str += ", failed";
    } else {
      str += ", success";
    }
    str += ", id: " + id + ", size: " + size + ", delay: " + delay +
      ", direction: " + CrawlerData.getDirectionAsString( direction );
    str += ", '" + DHTCrawler.getCrawlerSendResultAsText( result ) + "'";
    str += ", queue: " + queue;

    if ( sender != null ) {
      str += ", sender: " + sender.toStringWithoutPeerID( );
    }

    if ( target != null ) {
      str += ", target: " + target;
    }


    if ( counters != null ) {
      str += ", counters: ";
      str += formatCounters( );
    }

    return str;
  }
}
