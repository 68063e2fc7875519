/*
 * Represents one service provider record and converts it to and from its octet encoding: a type
 * octet, a two-octet length, level, load and max load, an eight-octet position, then node-ID and
 * namespace, each preceded by a one-octet length. The parsing constructor reads this layout from
 * an EncodedData cursor and advances the cursor. getBytes writes the same layout back, sized by
 * the stored length. Records are ordered by node-ID alone.
 */
package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MyComparable;
import com.ericsson.p2psip.util.BitOperations;

/**
 * A REDIR service provider record holding level, position, load, max load,
 * node-ID and namespace.
 */
public class RedirServiceProvider implements MyComparable {

	/**
	 * Total encoded size in octets, including the type octet and this field itself. getBytes
	 * allocates exactly this many octets, so it must match the real field sizes.
	 */
	private short length;
	private short level;
	private long position;
	private short load;
	private short maxLoad;
	private byte[] nodeID;
	private byte[] namespace;
	
	private static final int LENGTH_FIELD_SIZE = 2;
	private static final int LEVEL_LENGTH = 2;
	private static final int POSITION_LENGTH = 8;
	private static final int NODE_ID_LENGTH_FIELD_SIZE = 1;
	private static final int NAMESPACE_LENGTH_FIELD_SIZE = 1;
	private static final int TYPE_FIELD_SIZE = 1;
	private static final int LOAD_FIELD_SIZE = 2;
	private static final int MAX_LOAD_FIELD_SIZE = 2;
	
	/**
	 * Copies the scalar fields and gives the copy its own node-ID and namespace arrays, so later
	 * changes to either array of the original do not reach the copy.
	 */
	public RedirServiceProvider(RedirServiceProvider orig) {
		this.length = orig.length;
		this.level = orig.level;
		this.load = orig.load;
		this.maxLoad = orig.maxLoad;
		this.position = orig.position;
		this.nodeID = new byte[orig.nodeID.length];
		this.namespace = new byte[orig.namespace.length];
		System.arraycopy(orig.nodeID, 0, nodeID, 0, orig.nodeID.length);
		System.arraycopy(orig.namespace, 0, namespace, 0, orig.namespace.length);
	}
	
	public RedirServiceProvider(short level, long position, byte[] nodeID, byte[] namespace, short load, short maxLoad) {
		this.level = level;
		this.position = position;
		this.load = load;
		this.maxLoad = maxLoad;
		// Both arrays are kept by reference, so changes the caller makes to them later show up in
		// this record.
		this.nodeID = nodeID;
		this.namespace = namespace;
		// Worked example: a 20-octet node-ID and an 11-octet namespace give 1+2+2+2+2+8+1+20+1+11
		// = 50. The sum is cast to short, so totals above 32767 wrap to a negative value.
		this.length = (short)(1 + LENGTH_FIELD_SIZE + LEVEL_LENGTH + LOAD_FIELD_SIZE + MAX_LOAD_FIELD_SIZE + POSITION_LENGTH + NODE_ID_LENGTH_FIELD_SIZE + this.nodeID.length +
				NAMESPACE_LENGTH_FIELD_SIZE + this.namespace.length); // Length also included in length
		// Remember to update also the public byte[] getBytes() -method, when you update this method
	}
	
	/**
	 * Parses a service provider record from the encoded data, starting after the type octet,
	 * and moves the position of the encoded data past the record.
	 * @param encodedData
	 * @throws RedirParseException
	 */
	public RedirServiceProvider(EncodedData encodedData) throws RedirParseException {
		byte[] data = encodedData.getData();
		// Requires at least 18 octets from the current position, covering the fixed fields plus
		// the node-ID length octet, so every fixed-field read below stays in bounds.
		if ( data.length - encodedData.getPos() < TYPE_FIELD_SIZE + LENGTH_FIELD_SIZE + LEVEL_LENGTH + LOAD_FIELD_SIZE + MAX_LOAD_FIELD_SIZE + POSITION_LENGTH + NODE_ID_LENGTH_FIELD_SIZE )
		{
			throw new RedirParseException("RedirServiceProvider.<init>: The input sequence is too short!");
		}
		// Reading starts at the encoded data's current position, skipping the type octet.
		int index = encodedData.getPos() + TYPE_FIELD_SIZE;
		// The length octets are taken as stored. The record's end is found from the node-ID and
		// namespace length octets, not from this value.
		this.length = BitOperations.mergeBytesToShort(data[index], data[index+1]);
		index += LENGTH_FIELD_SIZE;
		this.level = BitOperations.mergeBytesToShort(data[index], data[index+1]);
		index += LEVEL_LENGTH;
		this.load = BitOperations.mergeBytesToShort(data[index], data[index+1]);
		index += LOAD_FIELD_SIZE;
		this.maxLoad = BitOperations.mergeBytesToShort(data[index], data[index+1]);
		index += MAX_LOAD_FIELD_SIZE;
		// Read position, which is a 8-octet field
		this.position = BitOperations.mergeBytesToLong(data[index], data[index+1], data[index+2], data[index+3], data[index+4], data[index+5], data[index+6], data[index+7]);
		index += POSITION_LENGTH;
		// Byte array to integer
		int nodeIDLen = data[index];
		index += NODE_ID_LENGTH_FIELD_SIZE;
		if ( nodeIDLen <= 0 ) {
			throw new RedirParseException("RedirServiceProvider.<init>: The length of the node-ID is invalid: "+nodeIDLen);
		}
		// Ensures that the node-ID and the namespace length octet after it both fit in the
		// remaining data.
		if ( nodeIDLen + NAMESPACE_LENGTH_FIELD_SIZE > data.length - index ) {
			throw new RedirParseException("RedirServiceProvider.<init>: The input sequence is too short!");
		}
		this.nodeID = new byte[nodeIDLen];
		System.arraycopy(data, index, this.nodeID, 0, nodeIDLen);
		index += nodeIDLen;
		int namespaceLen = data[index];
		index++;
		if ( namespaceLen <= 0 ) {
			throw new RedirParseException("RedirServiceProvider.<init>: The length of the namespace is invalid: "+namespaceLen);
		}
		if ( namespaceLen > data.length - index ) {
			throw new RedirParseException("RedirServiceProvider.<init>: The input sequence is too short!");
		}
		this.namespace = new byte[namespaceLen];
		System.arraycopy(data, index, this.namespace, 0, namespaceLen);
		index += namespaceLen;
		// The cursor moves only after every check has passed, so a thrown RedirParseException
		// leaves the position unchanged.
		encodedData.setPos(index);
	}
	
	public byte[] getBytes() {
		// The buffer is sized from the length field. If that is smaller than the fields written,
		// an arraycopy throws; if it is larger, the trailing octets stay zero.
		byte[] data = new byte[this.length];
		int index = 0;
		data[index] = RedirConstants.RECORD_TYPE_REGULAR; // 1 byte
		index++;
		// Length
		byte[] temp = BitOperations.splitShortToBytes(this.length); // 2 bytes
		System.arraycopy(temp, 0, data, index, temp.length);
		index += temp.length;
		// level
		temp = BitOperations.splitShortToBytes(this.level); // 2 bytes
		System.arraycopy(temp, 0, data, index, temp.length);
		index += temp.length;
		// load
		temp = BitOperations.splitShortToBytes(this.load); // 2 bytes
		System.arraycopy(temp, 0, data, index, temp.length);
		index += temp.length;
		// max load
		temp = BitOperations.splitShortToBytes(this.maxLoad); // 2 bytes
		System.arraycopy(temp, 0, data, index, temp.length);
		index += temp.length;
		// Position
		temp = BitOperations.splitLongToBytes(this.position); // 8 bytes
		System.arraycopy(temp, 0, data, index, temp.length);
		index += temp.length;
		// node-ID
		data[index] = (byte)this.nodeID.length; // 1 byte
		index++;
		System.arraycopy(this.nodeID, 0, data, index, this.nodeID.length);
		index += this.nodeID.length; // Variable length
		// Namespace
		data[index] = (byte)this.namespace.length; // 1 byte
		index++;
		System.arraycopy(this.namespace, 0, data, index, this.namespace.length);
		index += this.namespace.length; // Variable length
		return data;
	}
	
	public short getLevel() {
		return this.level;
	}

	public long getPosition() {
		return this.position;
	}

	public short getLoad() {
		return this.load;
	}
	
	public short getMaxLoad() {
		return this.maxLoad;
	}

	public byte[] getNodeID() {
		return this.nodeID;
	}
	
	/**
	 * Replacing the node-ID does not recompute length. If the new node-ID differs in size,
	 * setLength must be called before getBytes.
	 */
	public void setNodeID(byte[] value) {
		this.nodeID = value;
	}

	public byte[] getNamespace() {
		return this.namespace;
	}
	
	public String getNamespaceAsString() {
		return new String(this.namespace);
	}

	public short getLength() {
		return this.length;
	}
	
	public void setLength(short value) {
		this.length = value;
	}
	
	public void setLevel(short value) {
		this.level = value;
	}
	
	/**
	 * Level is a short, so incrementing past 32767 wraps to -32768.
	 */
	public short incrementLevel() {
		this.level++;
		return this.level;
	}
	
	public short decrementLevel() {
		this.level--;
		return this.level;
	}
	
	public void setPosition(long value) {
		this.position = value;
	}

	/**
	 * This method compares the node-IDs of the RSP records.
	 * @param another
	 * @return
	 */
	public int compareTo(MyComparable another) {
		// Throws ClassCastException when another is not a RedirServiceProvider. Level, load and
		// position play no part, so records with equal node-IDs compare as equal.
		RedirServiceProvider rsp = (RedirServiceProvider)another;
		ByteArray mine = new ByteArray(this.nodeID);
		ByteArray others = new ByteArray(rsp.getNodeID());
		return mine.compareTo(others);
	}
	
	/**
	 * Returns true when the current load has reached or exceeded the max load.
	 * Returns false if this service provider is not overloaded.
	 * @return
	 */
	public boolean isOverloaded() {
	    if ( this.load >= this.maxLoad ) {
	    	return true;
	    }
	    return false;
	}
	
	public int getType() {
		return RedirConstants.RECORD_TYPE_REGULAR;
	}
	
	public String toString() {
		String result = "";
		ByteArray temp = new ByteArray(this.nodeID);
		String tempStr = new String(this.namespace);
		result += "length: " + this.length + ", level: " + this.level + ", load: " + this.load + ", max load: " + this.maxLoad + ", position: " + this.position + ", node-ID: {" + temp.toShortHexString() + "}, namespace: " + tempStr;
		return result;
	}
	
}
