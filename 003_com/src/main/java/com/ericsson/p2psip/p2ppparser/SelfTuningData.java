/*
 * Carries self-tuning statistics as a fixed 38-byte TLV body: a 3-byte network size, one byte of
 * two leading-zero counts, join and leave rates each split into a 2-byte integer part and a 4-byte
 * fraction part, one byte each for the routing table and failure history sizes, and a 20-byte peer
 * ID. Rates are kept as doubles and pass through MyDouble on both read and write. The parsing
 * constructor and getBytes use the same field order, with both LHS values before both RHS values.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.MyDouble;
import com.ericsson.p2psip.util.PeerID;

public class SelfTuningData extends TlvObject {
    public static final byte REQUEST  = 0;
    public static final byte RESPONSE = 1;
    private       int    networkSize;
    private       double joinRate;
    private       double leaveRate;
    private       int    routingTableSize;
    private       int    failHistSize;
    private static final int  MAX_NUMBERS_AFTER_DECIMAL_POINT = 9;
    private static final int  MAX_VALUE_BEFORE_DECIMAL_POINT  = 65535;
    /**
     * Body size: 3 + 1 + 2 + 2 + 4 + 4 + 1 + 1 + 20 = 38 bytes, so tlvSize is 44.
     */
    private static final int  LENGTH                          = 32 + 4 + 2;
    private       PeerID peerID;

    public SelfTuningData(int AB, int networkSize, double jr,double lr,
                          int rtSize,int failHistSize,PeerID pid) {
        super(AB,P2ppConstants.SELF_TUNING_DATA,LENGTH);
        this.networkSize = networkSize;
        joinRate         = jr;
        leaveRate        = lr;
        routingTableSize = rtSize;
        this.failHistSize = failHistSize;
        peerID           = pid;
    }

    public SelfTuningData(SelfTuningData another) {
        super(another);
        networkSize      = another.networkSize;
        joinRate         = another.joinRate;
        leaveRate        = another.leaveRate;
        routingTableSize = another.routingTableSize;
        failHistSize     = another.failHistSize;
        peerID           = new PeerID(another.peerID);
    }

    /**
     * Reads the body from the current position with no length check; the header length is set to
     * LENGTH, not taken from the message.
     */
    public SelfTuningData(EncodedMsg encodedMsg,int AB) {
        super(AB,P2ppConstants.SELF_TUNING_DATA,LENGTH);
        byte first  = encodedMsg.getNextByte();
        byte second = encodedMsg.getNextByte();
        byte third  = encodedMsg.getNextByte();
        // The network size therefore ranges from 0 to 16777215.
        networkSize = BitOperations.mergeBytesToInt((byte)0, // Only 3 bytes are sent, the high byte is 0
                                                    first,
                                                    second,
                                                    third);
        //-----------------------------------------
        // Next byte contains leading zeros for join and leave rates
        //-----------------------------------------
        byte temp = encodedMsg.getNextByte();
        // Length of leading zeros in leaveRate, occupies the first nibble
        byte lzlr = BitOperations.getBitsInByteAsByte(temp,0,4);
        // Length of leading zeros in joinRate, occupies the last nibble
        byte lzjr = BitOperations.getBitsInByteAsByte(temp,4,4); 
        //-----------------------------------------
        // Join and leave rates both have LHS and RHS fields.
        //-----------------------------------------
        short jrLHS = encodedMsg.getNextShort();
        // Both LHS fields come before both RHS fields, so the join and leave values are
        // interleaved on the wire.
        short lrLHS = encodedMsg.getNextShort();
        int   jrRHS = encodedMsg.getNextInt();
        int   lrRHS = encodedMsg.getNextInt();
        // MyDouble rebuilds each rate from its integer part, fraction part and leading-zero count,
        // using the nibble that belongs to that rate.
        joinRate    = new MyDouble(jrLHS,jrRHS,lzjr).toDouble();
        leaveRate   = new MyDouble(lrLHS,lrRHS,lzlr).toDouble();
        // The byte is widened with its sign, so wire values 128 to 255 read back as negative
        // numbers, for example 200 as -56.
        routingTableSize = encodedMsg.getNextByte();
        failHistSize = encodedMsg.getNextByte();
        // The peer ID always takes exactly 20 bytes of the message.
        peerID       = new PeerID(encodedMsg.getNextNBytes(20),20);
    }

    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()];
        byte[] superBytes = super.getBytes();
        int    index    = 0;
        System.arraycopy(superBytes,0,b,0,headerLength);
        index += headerLength;
        //-----------------------------------------
        // Write the Network-Size (3 bytes)
        //-----------------------------------------
        byte[] nwsBytes = BitOperations.splitIntToBytes(networkSize);
        // Keeps bytes 1 to 3 of the 4-byte int, so only the low 24 bits are sent; for example,
        // 16777216 would be written as 0.
        b[index++]    = nwsBytes[1]; // The high byte is not sent
        b[index++]    = nwsBytes[2];
        b[index++]    = nwsBytes[3];
        //-----------------------------------------
        // Write the number of leading zeroes (1 byte)
        //-----------------------------------------
        MyDouble jr = new MyDouble(joinRate);
        MyDouble lr = new MyDouble(leaveRate);
        byte temp = 0;
        // Leave-rate count goes in bits 0-3 and join-rate count in bits 4-7, mirroring the parsing
        // constructor.
        temp = BitOperations.setBitsInByte(temp,0,4,(byte)lr.getLeadingZeros());
        temp = BitOperations.setBitsInByte(temp,4,4,(byte)jr.getLeadingZeros());
        b[index++] = temp;
        //-----------------------------------------
        // Write Join-Rate LHS (2 bytes) and RHS (4 bytes)
        // Write Leave-Rate LHS (2 bytes) and RHS (4 bytes)
        //-----------------------------------------
        byte[] jrLHSBytes = BitOperations.splitShortToBytes(jr.getLHS());
        b[index++] = jrLHSBytes[0];
        b[index++] = jrLHSBytes[1];
        byte[] lrLHSBytes = BitOperations.splitShortToBytes(lr.getLHS());
        b[index++] = lrLHSBytes[0];
        b[index++] = lrLHSBytes[1];
        byte[] jrBytes = BitOperations.splitIntToBytes(jr.getRHS());
        System.arraycopy(jrBytes,0,b,index,4);
        index += 4;
        byte[] lrBytes = BitOperations.splitIntToBytes(lr.getRHS());
        System.arraycopy(lrBytes,0,b,index,4);
        index += 4;
        //-----------------------------------------
        // Write RT size and FH size (1 byte each)
        //-----------------------------------------
        b[index++] = (byte)routingTableSize;
        b[index++] = (byte)failHistSize;
        //-----------------------------------------
        // Write the PeerID
        //-----------------------------------------
        byte[] peerIDBytes = peerID.getBytes();
        // The buffer reserves 20 bytes for the peer ID, so peerID must encode to 20 bytes to fit.
        System.arraycopy(peerIDBytes,0,b,index,peerIDBytes.length);
        index += peerIDBytes.length;
        return b;
    }

    public int getNetworkSize() {
        return networkSize;
    }

    public double getJoinRate() {
        return joinRate;
    }

    public double getLeaveRate() {
        return leaveRate;
    }

    public int getRoutingTableSize() {
        return routingTableSize;
    }

    public int getFailureHistorySize() {
        return failHistSize;
    }

    public PeerID getPeerID() {
        return peerID;
    }

    public String toString() {
        String contents = new String("<SelfTuningData>\n");
        contents += super.toString();
        contents += "  Network size: " + networkSize + "\n";
        contents += "  Join rate: " + joinRate + "\n";
        contents += "  Leave rate: " + leaveRate + "\n";
        contents += "  RT size: " + routingTableSize + "\n";
        contents += "  FH size: " + failHistSize + "\n";
        contents += "  Peer-ID: " + peerID.toShortHexString() + "\n";
        contents += "</SelfTuningData>\n";
        return contents;
    }
}
