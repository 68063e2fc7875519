/*
 * Holds one set of self-tuning figures (a network size, join and leave rates, and two counts)
 * either for the local peer or as received from another peer. SelfTuner.computeEstimate builds the
 * local set with a timestamp and no peer ID. SelfTuner.mergeEstimates builds one set per remote
 * peer ID and later refreshes it through the setters. toDescriptor turns a stored set back into a
 * SelfTuningData so SelfTuner.sendEstimates can attach it to an outgoing message.
 */
package com.ericsson.p2psip.tuning;

import com.ericsson.p2psip.p2ppparser.SelfTuningData;
import com.ericsson.p2psip.util.PeerID;

public class PeerEstimate
{
  /**
   * Holds the time the snapshot was taken, not a duration; it is -1 for estimates received from
   * other peers.
   */
  private long  uptime;
  private int   uniqueIds;
  private double joinRate;
  private double leaveRate;
  private int   sizeEstimate;
  private int   peerCount;
  private int   validCount;

  private PeerID peerId;

  /**
   * Used for the local estimate. The peer ID stays null, and sendEstimates skips any entry whose
   * peer ID is null.
   */
  public PeerEstimate( long   snapshotTime,
                       int    networkSize,
                       double joinRate,
                       double leaveRate,
                       int    uniqueIdCount,
                       int    contactCount,
                       int    validCount )
  {
    this.uptime           = snapshotTime;
    this.uniqueIds        = networkSize;
    this.joinRate         = joinRate;
    this.leaveRate        = leaveRate;
    this.sizeEstimate     = uniqueIdCount;
    this.peerCount        = contactCount;
    this.validCount       = validCount;
    this.peerId           = null;
  }

  /**
   * Used for estimates received from other peers; -1 in the uptime and valid count marks them as
   * not carried by the message.
   */
  public PeerEstimate( int    networkSize,
                       double joinRate,
                       double leaveRate,
                       int    uniqueIdCount,
                       int    contactCount,
                       PeerID peerId )
  {
    this.uptime           = -1;
    this.uniqueIds        = networkSize;
    this.joinRate         = joinRate;
    this.leaveRate        = leaveRate;
    this.sizeEstimate     = uniqueIdCount;
    this.peerCount        = contactCount;
    this.validCount       = -1;
    this.peerId           = peerId;
  }

  public long getUptime()
  {
    return uptime;
  }

  public int getUniqueIds()
  {
    return uniqueIds;
  }

  public double getJoinRate()
  {
    return joinRate;
  }

  public double getLeaveRate()
  {
    return leaveRate;
  }

  public int getSizeEstimate()
  {
    return sizeEstimate;
  }

  public int getPeerCount()
  {
    return peerCount;
  }

  public int getValidCount()
  {
    return validCount;
  }

  public PeerID getPeerId()
  {
    return peerId;
  }

  public void setJoinRate( double newRate )
  {
    this.joinRate = newRate;
  }

  public void setLeaveRate( double newRate )
  {
    this.leaveRate = newRate;
  }

  public void setPeerCount( int newCount )
  {
    this.peerCount = newCount;
  }

  public void setSizeEstimate( int newSize )
  {
    this.sizeEstimate = newSize;
  }

  public void setUniqueIds( int netSize )
  {
    this.uniqueIds = netSize;
  }

  /**
   * Only the size, rate and count fields and the peer ID are packed, so the uptime and valid count
   * never leave this peer; the leading 1 is passed unchanged.
   */
  public SelfTuningData toDescriptor( )
  {
    return new SelfTuningData( 1,
      this.uniqueIds, this.joinRate, this.leaveRate, this.sizeEstimate,
      this.peerCount, this.peerId );
  }
}
