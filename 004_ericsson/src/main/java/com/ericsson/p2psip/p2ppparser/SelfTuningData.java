package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.MyDouble;
import com.ericsson.p2psip.util.PeerID;

/**
 * This class represents the Self-Tuning-Data object
 * 
 *
 */
public class SelfTuningData extends TlvObject {
    
    // Constants
    public static final byte MODE_ZERO = 0x00;
    public static final byte MODE_ONE = 0x01; 
    
    // Variables
    private int networkSize = 0;      //Ns = Estimated network size (24 bits)
    private double joinRate = 0.00;   //JRn = Join rate in "network"
    private double leaveRate = 0.00;  //LRn = Leave rate in "network"
    private int routingTableSize = 0; //RTk = Size of the routing table of the peer
    private int failureHistorySize = 0;   //FHk = Size of the failure history of the peer
    private PeerID peerID = null;     //IDk = The ID of the peer
    
    // Constants
    private static final int HEADER_LENGTH = 9;
    private static final int MAX_UNSIGNED_SHORT = 65535;
    /**
     * Value layout is 3 + 1 + 2 + 2 + 4 + 4 + 1 + 1 + 20 = 38 bytes, so the Peer-ID must be
     * exactly 20 bytes.
     */
    private static final int VALUE_LENGTH = 38;       
 
    /**
     * Copy constructor
     * 
     */ 
    public SelfTuningData(SelfTuningData selfTuningData) {
        super(selfTuningData);
        this.networkSize = selfTuningData.networkSize;
        this.joinRate = selfTuningData.joinRate;
        this.leaveRate = selfTuningData.leaveRate;
        this.routingTableSize = selfTuningData.routingTableSize;
        this.failureHistorySize = selfTuningData.failureHistorySize;
        this.peerID = new PeerID(selfTuningData.peerID);
    }  
    
    public SelfTuningData(
            int ab, 
            int networkSize, 
            double joinRate, 
            double leaveRate, 
            int routingTableSize, 
            int failureHistorySize, 
            PeerID peerID) {
        
        super(ab, (byte) 0x59, VALUE_LENGTH);
        this.networkSize = networkSize;
        this.joinRate = joinRate;
        this.leaveRate = leaveRate;
        this.routingTableSize = routingTableSize;
        this.failureHistorySize = failureHistorySize;
        // Stored by reference, unlike the copy constructor, which makes a new PeerID.
        this.peerID = peerID;
    }       
    
    /**
     * Constructor to create instance of this object from a received P2PP message
     * 
     */
    public SelfTuningData(EncodedMsg msg, int ab){
        super(ab, (byte) 0x59, VALUE_LENGTH);
        // A zero high byte is prepended, so the 24-bit size is read as unsigned.
        networkSize = BitOperations.mergeBytesToInt((byte)0x00,msg.getNextByte(),msg.getNextByte(),msg.getNextByte());
        byte tmp = msg.getNextByte();
        // The low nibble pairs with the leave rate and the high nibble with the join rate,
        // matching how getBytes writes them.
        byte nbrOfDecimals = BitOperations.getBitsInByteAsByte(tmp,0,4);
        byte wholeNumbers = BitOperations.getBitsInByteAsByte(tmp,4,4);
        short joinRateWholeNumbers = msg.getNextShort();
        short leaveRateWholeNumbers = msg.getNextShort();
        int joinRateDecimalsPart = msg.getNextInt();
        int leaveRateDecimalsPart = msg.getNextInt();
        this.joinRate = (new MyDouble(joinRateWholeNumbers, joinRateDecimalsPart, wholeNumbers)).toDouble();
        this.leaveRate = (new MyDouble(leaveRateWholeNumbers, leaveRateDecimalsPart,  nbrOfDecimals)).toDouble();
        // Read as signed bytes, so values 128-255 become negative.
        this.routingTableSize = msg.getNextByte();
        this.failureHistorySize = msg.getNextByte(); 
        // A Peer-ID of exactly 20 bytes is always read.
        this.peerID = new PeerID(msg.getNextNBytes(20), 20);
    }
  

    
    /**
     * To get the object as a bytestream as it should be encoded in the TLV
     * 
     * @return The object as a bytestream
     */
    public byte[] getBytes() {
        int tlvSize = this.tlvSize();
        
        byte[] toReturn = new byte[tlvSize];
        
        byte[] tmpValue = super.getBytes();
        int pos = 0;
        System.arraycopy(tmpValue, 0, toReturn, 0, 6);
        pos += 6;
          
        byte[] networkSizeBytes = BitOperations.splitIntToBytes(this.networkSize);
        // Skips byte 0 and keeps the low 24 bits; for example, 70000 is written as 01 11 70.
        toReturn[pos] = networkSizeBytes[1];
        pos ++;
        toReturn[pos] = networkSizeBytes[2];
        pos ++;
        toReturn[pos] = networkSizeBytes[3];
        pos ++;
        
        MyDouble jR = new MyDouble(this.joinRate); 
        MyDouble lR = new MyDouble(this.leaveRate);
        
        int jRLHS = jR.getLHS();
        int lRLHS = lR.getLHS();
        int jRRHS = jR.getRHS();
        int lRRHS = lR.getRHS();
        int jRLZ = jR.getLeadingZeros();
        int lRLZ = lR.getLeadingZeros();
        
        byte firstByte = 0x00;
        // Each leading-zero count must fit in 4 bits (0-15); the leave rate goes in the low nibble
        // and the join rate in the high nibble.
        firstByte = BitOperations.setBitsInByte(firstByte, (byte)0, (byte)4, (byte)lRLZ);
        firstByte = BitOperations.setBitsInByte(firstByte, (byte)4, (byte)4, (byte)jRLZ );
        
        toReturn[pos] = firstByte;
        pos++;
        
        // Whole-number parts are cut to 16 bits; values above 65535 wrap.
        byte[] jRLEHSBytes = BitOperations.splitShortToBytes((short)jRLHS);
        toReturn[pos] = jRLEHSBytes[0];
        pos++;
        toReturn[pos] = jRLEHSBytes[1];
        pos++;
        byte[] lRLHSBytes = BitOperations.splitShortToBytes((short)lRLHS);
        toReturn[pos] = lRLHSBytes[0];
        pos++;
        toReturn[pos] = lRLHSBytes[1];
        pos++;
        
        System.arraycopy(BitOperations.splitIntToBytes(jRRHS), 0, toReturn, pos, 4); 
        pos += 4;
       
        System.arraycopy(BitOperations.splitIntToBytes(lRRHS), 0, toReturn, pos, 4); 
        pos += 4;
        
        // Values are cut to one byte, so sizes above 255 wrap.
        toReturn[pos] = (byte)this.routingTableSize;
        pos++;
        
        toReturn[pos] = (byte)this.failureHistorySize;
        pos++;
        
        byte[] peerIDBytes = this.peerID.getBytes();
        System.arraycopy(peerIDBytes, 0, toReturn, pos, peerIDBytes.length);
        pos += peerIDBytes.length;
        
        return toReturn;
    }    

    /**
     * Fetches the Network Size
     * 
     * @return The Network Size
     */
    public int getNetworkSize() {
        return networkSize;
    }

    /**
     * Fetches the Join Rate
     * 
     * @return The Join Rate
     */    
    public double getJoinRate() {
        return joinRate;
    }

    /**
     * Fetches the Leave Rate
     * 
     * @return The Leave Rate
     */    
    public double getLeaveRate() {
        return leaveRate;
    }

    /**
     * Fetches the Routing Table Size
     * 
     * @return The Routing Table Size
     */    
    public int getRoutingTableSize() {
        return routingTableSize;
    }

    /**
     * Fetches the Failure History Size
     * 
     * @return The Failure History Size
     */    
    public int getFailureHistorySize() {
        return failureHistorySize;
    }

    /**
     * Fetches the Peer ID
     * 
     * @return The Peer ID
     */    
    public PeerID getPeerID() {
        return peerID;
    }
    
    
    /**
     * The object is printed on a human readable form to the console
     * 
     * @return The object as a String
     */
    public String toString() {
       String toString = new String("");
       toString += "<SelfTuningData>\n";
       
       toString += super.toString();
       toString += "  Network size: " + this.networkSize + "\n";
       toString += "  Join rate: " + this.joinRate + "\n";
       toString += "  Leave rate: " + this.leaveRate + "\n";
       toString += "  RT size: " + this.routingTableSize + "\n";
       toString += "  FH size: " + this.failureHistorySize  + "\n";
       toString += "  Peer-ID: " + this.peerID.toShortHexString() + "\n";
 
       toString += "</SelfTuningData>\n";
       
       return toString;
    }        
}
