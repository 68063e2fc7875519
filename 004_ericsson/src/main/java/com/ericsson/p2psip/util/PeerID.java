package com.ericsson.p2psip.util;

import com.ericsson.p2psip.bignum.AddResult;
import com.ericsson.p2psip.bignum.ByteArray;
import com.ericsson.p2psip.bignum.ByteSource;
import com.ericsson.p2psip.bignum.MathUtils;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.log.Logger;

/**
 * Fixed-length identifier held as a ByteArray; arithmetic, ordering and range checks all treat it
 * as an unsigned big-endian number of that length.
 */
public class PeerID
{
	private ByteArray id;

	/**
	 * Wraps a new ByteArray built from the other ID's bytes rather than sharing the same ByteArray
	 * instance.
	 */
	public PeerID(PeerID id_in)
	{

		this.id = new ByteArray(id_in.getId());

	}

	public PeerID(ByteArray ID)
	{
		// Keeps the given ByteArray itself, so later changes through setId or increment are seen
		// by every holder of it.
		this.id = ID;

	}

	public PeerID(byte[] idArray, int intendedSize)
	{

		if (null == idArray)
		{
			throw new IllegalArgumentException(
					"PeerID.PeerID( ): ERROR: argument 'id' is NULL!");
		}

		id = new ByteArray(idArray, intendedSize);
	}

	public PeerID(byte aByte, int intendedLength)
	{

		id = new ByteArray((byte) aByte, intendedLength);

	}

	public PeerID(byte[] idArray)
	{
		this(idArray, idArray.length);
	}

	public PeerID(int anInt, int intendedLength)
	{
		id = new ByteArray(anInt, intendedLength);
	}

	/**
	 * Takes HIT bits 28..127 (the low nibble of byte 3 onward) and packs them left-aligned, so 100
	 * bits fill 12.5 bytes. Byte 12 gets the last nibble with a zero low half, and the rest is
	 * zero-filled. intendedIdLength must be at least 13 or the writes overrun idArray.
	 */
	public PeerID(Hit hit, int intendedIdLength)
	{

		byte[] hitArray = hit.getBytes();
		byte[] idArray = new byte[intendedIdLength];
		int idx = 0;
		byte aByte;
		byte upperNibble;

		// Each pass joins the low nibble of hitArray[i] with the high nibble of hitArray[i+1], so
		// the output is shifted four bits left relative to the HIT.
		for (int i = 3; i < 15; i++)
		{

			// copy the least significant four bits of the current element in the
			// Hit array

			aByte = BitOperations.getBitsInByteAsByte(hitArray[i], 0, 4);
			upperNibble = BitOperations.setBitsInByte((byte) 0, 4, 4, aByte);

			// copy the most significant four bits of the next element in the
			// Hit array
			aByte = BitOperations.getBitsInByteAsByte(hitArray[i + 1], 4, 4);
			idArray[idx] = BitOperations.setBitsInByte(upperNibble, 0, 4, aByte);

			idx++;
		}

		// the last byte
		aByte = BitOperations.getBitsInByteAsByte(hitArray[15],
				0, 4);
		upperNibble = BitOperations.setBitsInByte((byte) 0, 4, 4, aByte);

		aByte = 0;
		idArray[idx] = BitOperations.setBitsInByte(upperNibble, 0, 4, aByte);
		idx++;

		// add zeros (actually padding!) at the end to make the overlay-id as
		// long as the intended length

		while (idx < intendedIdLength)
		{

			idArray[idx] = 0;
			idx++;
		}

		id = new ByteArray(idArray, idArray.length);
	}

	public byte[] getBytes()
	{

		if (null == id)
			return null;

		return id.getBytes();
	}

	public ByteArray getId()
	{
		return id;
	}

	public void setId(byte[] newID)
	{
		id.setBytes(newID);
	}

	public int getLength()
	{
		return id.getLength();
	}

	public String toString()
	{
		return id.toString();
	}

	public String toHexString()
	{
		return id.toSpacedHexString();
	}

	public String toShortHexString()
	{
		return id.toShortHexString();
	}

	public String toHexStringWithoutSpaces()
	{
		return id.toHexString();
	}

	public String toString(int intendedLength)
	{
		return id.toPrefixString(intendedLength);
	}

	public int getBitOfId(int pos)
	{
		return id.getBitAt(pos);
	}

	/**
	 * XOR distance of equal-length IDs. id2 must be at least as long as this ID, or indexing it
	 * throws. Example: 0x0F ^ 0x3C = 0x33.
	 */
	public PeerID distanceTo(PeerID id2)
	{
		byte[] distance = new byte[id.getLength()];
		int add = 0;
		int carry = 0;
		int mask = 0x000000FF;
		int id1Value;
		int id2Value;
		byte[] id1BitArray = id.getBytes();

		for (int i = 0; i < id.getLength(); i++)
		{

			id1Value = id1BitArray[i] & mask;
			// Calls getBytes on id2 once per byte, so the cost grows with that call's cost times
			// the length.
			id2Value = id2.getId().getBytes()[i] & mask;

			distance[i] = (byte) (id1Value ^ id2Value);
		}

		return new PeerID(distance, id.getLength());
	}

	public int compareTo(PeerID toPeerID)
	{
		return id.compareWith((ByteSource) toPeerID.getId());
	}

	/**
	 * Returns false on null or on a non-PeerID, as the usual equals contract asks.
	 */
	public boolean equals(Object id2)
	{
		if (null == id2)
		{
			return false;
		}

		if (!(id2 instanceof PeerID))
		{
			return false;
		}

		if (0 == compareTo((PeerID) id2))
			return true;
		else
			return false;
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public int lengthOfCommonPrefix(PeerID toId)
	{
		return this.id.commonPrefixLength(toId.getId());
	}

	public String getBitsOfIdAsString(int intendedNumberOfBits)
	{
		return id.toBitString(intendedNumberOfBits);
	}

	public void incrementByOne()
	{
		id.increment();
	}

	/**
	 * Increments one step at a time, so time is linear in value. A value of zero or less changes
	 * nothing.
	 */
	public void add(long value)
	{
		for (int i = 0; i < value; i++)
		{
			incrementByOne();
		}
	}

	/**
	 * Puts the int in the last four bytes, the least significant end, and zeros the rest before a
	 * full-width add. The ID must be at least 4 bytes long. Any carry out of the top byte is
	 * discarded.
	 */
	public static PeerID addToPeerID(PeerID id1, int addendumValue)
	{

		byte[] addendum = BitOperations.splitIntToBytes(addendumValue);
		int size = id1.getLength();
		byte[] addendumInByteArray = new byte[size];

		addendumInByteArray[size - 4] = addendum[0];
		addendumInByteArray[size - 3] = addendum[1];
		addendumInByteArray[size - 2] = addendum[2];
		addendumInByteArray[size - 1] = addendum[3];

		for (int i = size - 5; i >= 0; i--)
		{
			addendumInByteArray[i] = 0;
		}

		PeerID peerId = new PeerID(addendumInByteArray, size);

		return new PeerID(addToPeerID(id1, peerId).getSum());
	}

	/**
	 * This method adds an arbitrary number of bytes as both operands. It will
	 * return the sum and the carry in a SumOfPeerIDs object.
	 * 
	 * @param id1
	 *            the first operand
	 * @param id2
	 *            the second operand
	 * 
	 * @return SumOfPeerIDs object containing the sum and the carry
	 */
	public static SumOfPeerIDs addToPeerID(PeerID id1, PeerID id2)
	{
		AddResult result = MathUtils.add(id1.getId(), id2.getId());
		return new SumOfPeerIDs(result);
	}

	/**
	 * Writes one difference bit of -1, 0 or 1 into peerID and returns the borrow. -1 sets the bit
	 * and borrows 1, as in 0 - 1 = 1 borrow 1.
	 */
	private static int setBitBasedOnSubtraction(int subRes, byte[] peerID,
			int byteIndex, int bitPosition)
	{
		int carry = 0;

		if (0 == subRes)
		{
			peerID[byteIndex] = BitOperations.setBitInByte(peerID[byteIndex],
					bitPosition, 0);
		} else if (1 == subRes)
		{
			peerID[byteIndex] = BitOperations.setBitInByte(peerID[byteIndex],
					bitPosition, 1);
		} else if (-1 == subRes)
		{
			peerID[byteIndex] = BitOperations.setBitInByte(peerID[byteIndex],
					bitPosition, 1);
			carry = 1;
		} else
		{
			throw new RuntimeException(
					"PeerID.subtract( ): Subtraction of two bits produced an invalid value: "
							+ subRes);
		}

		return carry;
	}

	public static PeerID subtract(PeerID op1, PeerID op2)
	{
		ByteArray difference = MathUtils.subtract(op1.getId(), op2.getId());
		return new PeerID(difference);

	}

	public void shiftToLeftByOne3()
	{
		id.shiftLeftWithCarry();
	}

	public PeerID divide(int val)
	{
		return divide(this, val);
	}

	public PeerID divide(PeerID val)
	{
		return divide(this, val);
	}

	public static PeerID divide(PeerID id, int val)
	{
		return divide(id, new PeerID(val, id.getLength()));
	}

	public static PeerID divide(PeerID op1, PeerID op2)
	{
		return new PeerID(MathUtils.divide(op1.getId(), op2.getId()));
	}

	/**
	 * This method takes two IDs as parameters and returns the distance of the
	 * two.
	 * 
	 * @param id1
	 *            one of the two IDs whose distance is to be calculated
	 * @param id2
	 *            the other ID whose distance is to be calculated
	 * 
	 * @return the distance of the two given IDs
	 */
	public static PeerID distance(PeerID id1, PeerID id2)
	{
		PeerID distance = null;
		int result = id1.compareTo(id2);

		// Relies on compareTo returning exactly -1, 0 or 1. Any other magnitude reaches the
		// default and throws.
		switch (result)
		{
		case -1: // id1 < id2
			Logger.getInstance()
					.log("PeerID.distance( ): second argument is larger than the first one.");

			// wrap around: all-ones minus the second operand, plus the first, plus one
			byte[] allOnesArray = new byte[id1.getLength()];

			for (int i = 0; i < id1.getLength(); i++)
			{
				allOnesArray[i] = (byte) 0xff;
			}

			PeerID allOnesPeerID = new PeerID(allOnesArray);
			PeerID temp = subtract(allOnesPeerID, id2);
			distance = new PeerID(addToPeerID(id1, temp).getSum());
			distance.incrementByOne();

			break;
		case 0: // id1 == id2
			Logger.getInstance().log(
					"PeerID.distance( ): the two Peer-IDs are equal!");
			distance = new PeerID(new byte[id1.getLength()]);
			break;

		case 1: // id1 > id2
			Logger.getInstance().log(
					"PeerID.distance( ): first argument is larger than the second one.");

			distance = PeerID.subtract(id1, id2);

			break;
		default:
			throw new RuntimeException(
					"PeerID.distance( ): An invalid return value from PeerID.compare( ): "
							+ result);
		}

		return distance;

	}

	/**
	 * Checks membership in the ring interval (start, end], with start excluded and end included,
	 * wrapping past zero when end < start. When start equals end, no case matches and the result
	 * is false.
	 */
	public boolean isWithinRange(PeerID start, PeerID end)
	{

		PeerID key = this;

		int startEnd = end.compareTo(start);
		int endId = end.compareTo(key);
		int startId = start.compareTo(key);

		if (endId >= 0 && startEnd > 0 && startId < 0)
		{
			Logger.getInstance()
					.log("PeerID.isWithinRange( ): case 1: end => key, end > start and start < key.",
							6);
			return true;
		} else if (endId >= 0 && startEnd < 0 && startId > 0)
		{
			Logger.getInstance()
					.log("PeerID.isWithinRange( ): case 2: end => key, end < start and start > key.",
							6);
			return true;
		} else if (endId <= 0 && startEnd < 0 && startId < 0)
		{
			Logger.getInstance()
					.log("PeerID.isWithinRange( ): case 3: end < key, end < start and start < key.",
							6);
			return true;
		} else
		{
			return false;
		}

	}

	/**
	 * Inverse of the Hit constructor. It rebuilds the 16-byte HIT from the fixed prefix plus the
	 * first 100 ID bits shifted four bits right. The ID must be at least 13 bytes long.
	 */
	public Hit peerIDToHit()
	{

		byte[] idBytes = id.getBytes();
		byte[] hitBytes = new byte[16];
		byte aByte;
		byte upperNibble;

		// fixed HIT prefix
		hitBytes[0] = 0x20;
		hitBytes[1] = 0x01;
		hitBytes[2] = 0x00;
		hitBytes[3] = 0x10;

		// first byte of id needs special treatment as only its four MSB are
		// used
		aByte = BitOperations.getBitsInByteAsByte(idBytes[0], 4, 4);
		// Replaces only the low nibble of byte 3, keeping the high nibble 0x1 from the prefix.
		hitBytes[3] = BitOperations.setBitsInByte(hitBytes[3], 0, 4, aByte);

		for (int i = 4; i < 16; i++)
		{
			// copy the least significant four bits of the current element in the
			// PeerID

			aByte = BitOperations.getBitsInByteAsByte(idBytes[i - 4], 0, 4);
			upperNibble = BitOperations.setBitsInByte((byte) 0, 4, 4, aByte);

			// copy the most significant four bits of the next element in the
			// PeerID
			aByte = BitOperations.getBitsInByteAsByte(idBytes[i - 3], 4, 4);
			hitBytes[i] = BitOperations.setBitsInByte(upperNibble, 0, 4, aByte);
		}

		return new Hit(hitBytes);
	}

	public boolean isZero()
	{
		return id.isZero();
	}

	public int getValueAsInt() throws NumberFormatException
	{
		return id.getValueAsInt();
	}

	public int getFirstTwoBytes()
	{
		return id.getLeadingShort();
	}
}
