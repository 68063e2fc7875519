package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.FixedDecimal;
import com.ericsson.p2psip.util.PeerID;

/**
 * Implements the Self-Tuning-Data TLV object.
 */

public class SelfTuningData extends TlvObject {
    
    /**
     * Fixed kind.
     */ 
    public static final byte KIND_FIXED = 0;
    
    /**
     * Adaptive kind.
     */ 
    public static final byte KIND_ADAPTIVE = 1;

    private int networkSize;
    private double joinRate;
    private double leaveRate;
    private int routingTableSize;
    private int fhSize;
    /**
     * The fixed part after the header is 3+1+2+2+4+4+1+1 = 18 bytes, and the 20-byte Peer-ID
     * brings the payload to LENGTH 38.
     */
    private static final int MIN_LENGTH = 9;
    private static final int MAX_VALUE = 0xffff;
    private static final int LENGTH = 38;

    private PeerID peerIdValue;

    /**
     * Constructor.
     * <p>
     * @param access The access value of this TLV, bypass this value to the parent.
     * @param networkSize network size
     * @param joinRate join rate
     * @param leaveRate leave rate
     * @param routingTableSize routing table size
     * @param fhSize forwarding table size
     * @param peerIdValue Peer-ID
     */
    public SelfTuningData(int access, 
			  int networkSize,
			  double joinRate,
			  double leaveRate,
			  int routingTableSize,
			  int fhSize,
			  PeerID peerIdValue){
        super(access, P2ppConstants.SELF_TUNING_DATA, LENGTH);

        this.networkSize = networkSize;
        this.joinRate = joinRate;
        this.leaveRate = leaveRate;
	this.routingTableSize = routingTableSize;
        this.fhSize = fhSize;
        this.peerIdValue = peerIdValue;
    }

    /**
     * Copy constructor.
     * Creates an identical copy of given SelfTuningData object.
     * <p>
     * @param d object to be copied.
     */
    public SelfTuningData(SelfTuningData d){
        super(d);

        this.networkSize = d.networkSize;
        this.joinRate = d.joinRate;
        this.leaveRate = d.leaveRate;
	this.routingTableSize = d.routingTableSize;
	this.fhSize = d.fhSize;
	this.peerIdValue = new PeerID(d.peerIdValue);
    }

    public SelfTuningData(ByteReader reader, int access){

        // Length is fixed at 38 whatever the reader holds; exactly 38 bytes are taken from it
        // below.
        super(access, P2ppConstants.SELF_TUNING_DATA, LENGTH);

        // Network size is a 24-bit unsigned field; the top byte is forced to zero.
        networkSize = BitUtils.fromBytes4((byte)0, reader.readByte(), reader.readByte(), reader.readByte() );

        byte temp = reader.readByte();
        // The low nibble holds the leading-zero count of the leave rate and the high nibble that
        // of the join rate.
        byte lengthOfLeaveRate = BitUtils.getBitFieldByte(temp, 0, 4);
        byte lengthOfJoinRate = BitUtils.getBitFieldByte(temp, 4, 4);

        short joinRateI = reader.readShort();
        short leaveRateI = reader.readShort();

        int joinRateF = reader.readInt32();
        int leaveRateF = reader.readInt32();

        joinRate = (new FixedDecimal(joinRateI, joinRateF, lengthOfJoinRate)).toDouble();
        leaveRate = (new FixedDecimal(leaveRateI, leaveRateF, lengthOfLeaveRate)).toDouble();
	// Read as signed bytes, so sizes over 127 come back negative.
	routingTableSize = reader.readByte();
        fhSize = reader.readByte();

	// The Peer-ID is always read as 20 bytes.
	peerIdValue = new PeerID(reader.readBytes(20), 20);

    }

    /**
     * Converts this object to byte array.
     * <p>
     * @return Self-Tuning-Data in byte array
     */
    public byte []getBytes(){

        byte []bytes = new byte[getTotalLength()];

        byte []tlv = super.getBytes();
        System.arraycopy(tlv, 0, bytes, 0, 6);
        int pos = 6;

        byte []netSize = BitUtils.toBytes(networkSize);

        // Only the low 3 bytes are sent, so network sizes above 16777215 are cut off.
        bytes[pos] = netSize[1]; pos++;
        bytes[pos] = netSize[2]; pos++;
        bytes[pos] = netSize[3]; pos++;

        FixedDecimal joinR = new FixedDecimal(joinRate);
        FixedDecimal leaveR = new FixedDecimal(leaveRate);

        byte joinRateFields = 0;
        byte temp1 = (byte)leaveR.getLeadingZeros();
        temp1 = BitUtils.setBitFieldByte(joinRateFields, 0, 4, temp1);
        byte temp2 = (byte)joinR.getLeadingZeros();
        temp2 = BitUtils.setBitFieldByte(temp1, 4, 4, temp2);

        bytes[pos] = temp2; pos++;

        byte []iRate = BitUtils.toBytes(joinR.getIntegerPart());
        bytes[pos] = iRate[0]; pos++;
        bytes[pos] = iRate[1]; pos++;

        iRate = BitUtils.toBytes(leaveR.getIntegerPart());
        bytes[pos] = iRate[0]; pos++;
        bytes[pos] = iRate[1]; pos++;

        byte []fRate = BitUtils.toBytes(joinR.getFractionPart());
        System.arraycopy(fRate, 0, bytes, pos, 4);
        pos += 4;

        fRate = BitUtils.toBytes(leaveR.getFractionPart());
        System.arraycopy(fRate, 0, bytes, pos, 4);
        pos += 4;

	bytes[pos] = (byte)routingTableSize; pos++;
        bytes[pos] = (byte)fhSize; pos++;

        // The Peer-ID must be 20 bytes to fit the fixed length; the decoder reads exactly 20.
        byte []tempPid = peerIdValue.getBytes();
        System.arraycopy(tempPid, 0, bytes, pos, tempPid.length);
        pos+= tempPid.length;

        return bytes;
    }

/**
 * Returns the network size.
 * <p>
 * @return network size
 */
    public int getNetworkSize(){
        return networkSize;
    }

/**
 * Returns the join rate.
 * <p>
 * @return join rate
 */
    public double getJoinRate(){
        return joinRate;
    }

/**
 * Returns the leave rate.
 * <p>
 * @return leave rate
 */
    public double getLeaveRate(){
        return leaveRate;
    }

/**
 * Returns the size of routing table.
 * <p>
 * @return size of routing table
 */
    public int getRoutingTableSize(){
	return routingTableSize;
    }

/**
 * Returns the forwarding table size.
 * <p>
 * @return forwarding table size
 */
    public int getFhSize(){
        return fhSize;
    }

/**
 * Returns the Peer-ID.
 * <p>
 * @return PeerIdValue
 */
    public PeerID getPeerId(){
        return peerIdValue;
    }

    public String toString(){

        String str = new String("<SelfTuningData>\n");
        str += super.toString();

        str += "  Network size: " + networkSize + "\n";
        str += "  Join rate: " + joinRate + "\n";
        str += "  Leave rate: " + leaveRate + "\n";
	str += "  RT size: " + routingTableSize + "\n";
        str += "  FH size: " + fhSize + "\n";
        str += "  Peer-ID: " + peerIdValue.toHexString() + "\n";

        str += "</SelfTuningData>\n";

        return str;
    }
}
