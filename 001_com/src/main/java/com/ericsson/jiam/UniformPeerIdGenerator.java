package com.ericsson.jiam;

import com.ericsson.p2psip.bits.BitPos;
import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.MathUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.PeerID;

/**
* Creates a number of uniformly distributed peers in the ID space.<p>
*
* One way to create a set of uniformly distributed peers in the ID space is to
* set each peer forward on the ring by the same distance. The distance between
* the peers depends on how many peers that are to be set up, taking each peer
* one round on the ring (that is, by finding the most significant bit of the
* largest peer ID).
*/
public class UniformPeerIdGenerator {

  private static UniformPeerIdGenerator instance;
  private int peerIdBits;
  private int round;     // The current laps around the ring.
  private int idsRemaining; // The remaining IDs to generate before increasing the round.
  private int generatedCount; // The ID sequence number in the current round.
  private int byteLength;
  private ByteArray currentSum; // The sum of each ID so far.
  private Log logger;

  /**
   * Returns an instance.
   *
   * @return the instance
   */
  public static UniformPeerIdGenerator getInstance(int idLength) {
    // This is not synchronized, and a later call with another length still returns the first
    // instance.
    if (instance == null) instance = new UniformPeerIdGenerator(idLength);
    return instance;
  }

  /*
   * Creates an instance for peer IDs of a given length.
   */
  public UniformPeerIdGenerator(int idLength) {
    round = 1;
    idsRemaining = 1;
    peerIdBits = idLength;
    // The length is truncated to whole bytes, so 160 bits gives 20 bytes.
    byteLength = peerIdBits / 8;
    generatedCount = 0;
    new ByteArray(0, byteLength);
    logger = Log.create("UniPidGen");
  }

  /**
   * Calculates two raised to a power as a ByteArray object.
   *
   * @param exp the exponent
   *
   * @return the number 2^exp
   */
  private ByteArray twoToPower(int exp) {
    logger.debug("UniformPeerIDGenerator.twoToPower( ): exp: " + exp);
    ByteArray ba = new ByteArray(0, byteLength);
    BitPos bp = new BitPos(0, 0, byteLength);
    bp.setAbsoluteIndex(exp);
    logger.debug("UniformPeerIDGenerator.twoToPower( ): BitPos: " + bp.toString());
    ba.setBit(bp, 1);
    return ba;
  }

  /**
   * Generates the next uniform peer ID. In round r, the IDs start at
   * 2^(N-r) and are spaced 2^(N-r+1) apart.
   *
   * @return the new peer ID
   */
  public PeerID nextPeerId() {
    // In round r the step is 2^(N-r); with N=4, round 1 gives 8, and round 2 gives 4 then 4+8=12.
    ByteArray ba = twoToPower(peerIdBits - round);
    generatedCount++;
    if (generatedCount == 1) {
      currentSum = ba;
    }
    else {
      // The shift doubles the power to 2^(N-r+1), the spacing between IDs after the first in a
      // round.
      ba.shiftLeftBitsCarry();
      currentSum = MathUtils.add(currentSum, ba).getValue();
    }
    idsRemaining--;
    PeerID peer = new PeerID(currentSum.getBytes());
    System.out.println("Sum: " + currentSum.toString() + ", round: " + round
        + ", IDs generated: " + generatedCount);
    if (idsRemaining == 0) {
      round++;
      // Round r yields 2^(r-1) IDs: 1, then 2, then 4, so each round fills the gaps left by the
      // rounds before it.
      idsRemaining = P2ppUtils.twoToPowerOptimized(round-1);
      generatedCount = 0;
      // The sum restarts at zero so the next round begins from its own offset.
      currentSum = new ByteArray(0, byteLength);
    }
    return peer;
  }
}
