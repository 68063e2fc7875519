/*
 * Supplies a CrawlerListener whose overrides all do nothing, so crawler code can make reports with
 * no effect when no real listener is wanted. Void reports have empty bodies. Value-returning
 * queries give 0, an empty string or null, so a caller reading accumulators, counters or results
 * from this listener must handle null.
 */
package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.listener.CrawlerEventSink;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 *  Class NoOpCrawlerListener is a dual class to CrawlerListener. Its only purpose is to
 *  provide empty implementations of the methods of CrawlerListener.
 *
 */
public class NoOpCrawlerListener extends CrawlerListener {

  @Override public void reportLookupResult( boolean nodeFound, int dhtGet, boolean success ) { };
  @Override public void reportSisterCount( int msize, int sisterCount, int smallSister ) { };
  @Override public void reportStatus( int status ) { };
  @Override public void reportExtraTime( int s, int extms ) { };
  @Override public void reportSmallSisterCount( int msize, int sisterCount, int smallSister ) { };
  @Override public void reportRtt( int s, int rtt ) { };
  @Override public void reportJoinStatus( int status ) { };
  @Override public void reportConnectionId( int s, int cid ) { };

  @Override public void reportSisterConfig( int msize, int sisterCount, int smallSister, ConfigData config ) { }

  @Override public void reportStunResult( int s, int stun ) { };
  @Override public void reportSmallSisterConfig( int msize, int sisterCount, int smallSister, ConfigData config ) { }
  @Override public void reportSisterChange( int msize, int sisterCount, int smallSister ) { };
  @Override public void reportLeaveStatus( int status ) { };
  @Override public void reportStartStatus( int status ) { };
  @Override public void reportStopStatus( int status ) { };
  @Override public void reportErrorStatus( int status ) { };
  @Override public void reportNameResult( int s, int name ) { };
  @Override public void reportStep( int s ) { };
  @Override public void reportComparison( int s, int comp ) { };
  /**
   * Returns 0 for every adv value.
   */
  @Override public int getAdvertisement( int adv ) { return 0; };
  @Override public void reportAlignment( boolean alignment, int rate ) { };
  @Override public void reportAlignmentCheck( int s, int comp ) { };
  @Override public void reportRoundTrip( int status, long rtt ) { };
  /**
   * Returns 0 for every dhtGet value.
   */
  @Override public long getDhtGetTime( int dhtGet ) { return 0; };
  @Override public void reportEvent( boolean flag, int value, boolean secondFlag, boolean thirdFlag, String text ) { };
  @Override public void reportSequence( int s ) { };
  /**
   * No state is kept, so there is nothing to clear.
   */
  @Override public void reset( ) { };
  /**
   * Returns an empty string rather than null, so appending it adds no text.
   */
  @Override public String describePeer( IPEndpoint addr, ChordData data ) { return ""; };
  @Override public void updateChordData( ChordData data ) { };
  /**
   * The address and configuration are ignored and nothing is stored.
   */
  @Override public void configure( IPEndpoint addr, ConfigData config ) { };
  /**
   * Returns null rather than an empty array; check for null before reading the length or indexing.
   */
  @Override public Accumulator[] getAccumulators( ) { return null; };
  /**
   * Returns null as well, not an empty array.
   */
  @Override public int[] getCounters( ) { return null; };
  /**
   * The sink is discarded, so this listener never forwards events to it.
   */
  @Override public void setEventSink( CrawlerEventSink eventSink ) { };
  /**
   * Returns null, not an empty Vector.
   */
  @Override public Vector getResults( ) { return null; };

}
