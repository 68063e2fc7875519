package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.BitPos;
import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;
import com.ericsson.p2psip.math.SumOfByteArrays;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.PeerID;

/**
 * Produces IDs that split the ID space into ever finer halves: round r gives 2^(r-1) IDs spaced
 * 2^(m-r+1) apart. With m=8: round 1 gives 128; round 2 gives 64 and 192.
 */
public class UniformPeerIDGenerator {
    private static UniformPeerIDGenerator instance;
    private int round;
    private int idsLeftInCurrentRound;

    private int m;
    private int idsGenerated;
    // The sum counts the previously generated IDs
    private ByteArray sum;
    private int idLen;
    private P2pSipLogger logger;

    /**
     * Gets an instance of UniformPeerIDGenerator
     */
    public static UniformPeerIDGenerator getInstance(int m)
    {
        // Not synchronized, and the m of any later call is ignored once the instance exists.
        if (instance == null)
            instance = new UniformPeerIDGenerator(m);
        return instance;
    }


    public UniformPeerIDGenerator(int m)
    {
        round = 1;
        idsLeftInCurrentRound = 1;
        // Initialize internal variables
        this.m = m;
        // m is expected to be a multiple of 8; any remainder bits are dropped.
        idLen = m / 8;
        idsGenerated = 0;
        // The local initialSum is never stored; sum stays null until the first getNextID call sets it.
        ByteArray initialSum = new ByteArray(0, idLen);
        logger = P2pSipLogger.getInstance("UniPidGen");
    }


    private ByteArray twoToPower(int exp)
    {
        logger.debug("UniformPeerIDGenerator.twoToPower( ): exp: " + exp);
        ByteArray ba = new ByteArray(0, idLen);
        // Bit exp of an idLen-byte array is set, giving 2^exp; exp must lie within 0..m-1.
        BitPos pos = new BitPos(0, 0, idLen);
        pos.setPosToBitNumber(exp);
        logger.debug("UniformPeerIDGenerator.twoToPower( ): BitPos: " + pos.toString());
        ba.setBit(pos, 1);
        return ba;
    }


    public PeerID getNextID()
    {
        // This is the increase of the ID coming next in the sequence
        int incrementExp = m - round;
        // The first ID of a round is the odd multiple 2^(m-round); each later one adds twice that
        // step.
        ByteArray increment = twoToPower(incrementExp);
        idsGenerated++;
        if (idsGenerated == 1)
            sum = increment;
        else {
            // Double the increase (i.e., shift to left by 1) and add to sum
            increment.shiftToLeftByOne3();
            SumOfByteArrays soba = MathUtils.addToPeerID(sum, increment);
            sum = soba.getSum();
        }
        // When this reaches zero below, the round advances and the sum restarts from zero.
        idsLeftInCurrentRound--;

        // Encapsulate the sum into a peer ID
        PeerID id = new PeerID(sum);
        System.out.println("Sum: " + sum.toString() + ", round: " + round + ", IDs generated: "
                + idsGenerated);

        // Then go to the next round, if there are no ID's left for the
        // current one
        if (idsLeftInCurrentRound == 0) {
            round++;
            // Round r holds 2^(r-1) IDs: round 2 holds 2, round 3 holds 4.
            idsLeftInCurrentRound = P2ppUtils.twoToPowerOptimized(round - 1);
            idsGenerated = 0;
            // Restart the sum for the  next loop
            sum = new ByteArray(0, idLen);
        }

        return id;
    }

}
