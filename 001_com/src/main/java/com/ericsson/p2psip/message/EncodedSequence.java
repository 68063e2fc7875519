/*
 * Byte buffer with a single cursor, used for both writing and reading encoded messages; each write
 * or read starts at the cursor and moves it forward, and setPosition lets a caller jump back to
 * re-read. writeByte, writeBytes, writeInt, writeShort, writeInt24 and readByte let an
 * out-of-range index throw. readLong, readBytes, readShort, readInt and writeLong instead catch
 * the failure, print it, leave the cursor where it was, and return 0 or a zero-filled array.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.util.BitUtils;

import java.util.Arrays;

//
// helper class used for encoding
//
public class EncodedSequence
{
	private byte[] data = null;
	private int position = 0;
	
	public EncodedSequence(int size)
	{
		data = new byte[size];
		position = 0;
	}
	
	/**
	 * Wraps the given array without copying it, so writes go straight into the caller's array.
	 */
	public EncodedSequence(byte[] bytes)
	{
		data = bytes;
		position = 0;
	}
	
	/**
	 * Shares the same backing array but keeps its own cursor, which starts at the source's current
	 * position.
	 */
	public EncodedSequence(EncodedSequence es)
	{
		this.data = es.data;
		this.position = es.position;
	}
	
	public void writeByte(byte b)
	{
		data[position] = b;
		position++;
	}

	public byte readByte()
	{
		byte b = data[position];
		position++;
		return b;
	}
	
	public void writeBytes(byte[] bytes)
	{
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}
	
	public void writeInt(int i)
	{
		writeBytes(BitUtils.toBytes(i));
	}
	
	public void writeShort(short s)
	{
		writeBytes(BitUtils.toBytes(s));
	}
	
        public void writeInt24(int i)
        {
                // Only the last three of the four bytes are written; a value needing more than 24
                // bits loses whatever its first byte held.
                byte[] temp = BitUtils.toBytes(i);

                writeByte(temp[1]);
                writeByte(temp[2]);
                writeByte(temp[3]);
        }	

	public void writeLong(long l)
	{
		try {
			byte[] bytes = BitUtils.toBytes(l);
			System.arraycopy(bytes, 0, data, position, bytes.length);
			position += bytes.length;
		} catch (Exception e) {
			System.out.println("-- ERROR encodeLong --");
			e.printStackTrace();
		}

	}
	
        public long readLong()
        {
                long result = 0;

                try {
                        result = BitUtils.fromBytes8(data[position], data[position + 1],
                                            data[position + 2], data[position + 3],
                                            data[position + 4], data[position + 5],
                                            data[position + 6], data[position + 7]);
                        position += 8;
                } catch (Exception e) {
                        System.out.println("-- ERROR parseLong --");
                        e.printStackTrace();
                }

                return result;
        }
	
        public byte[] readBytes(int num)
        {
                byte[] result = new byte[num];

                try {
                        System.arraycopy(data, position, result, 0, num);
                        position += num;
                } catch (Exception e) {
                        System.out.println("-- ERROR parseByteArray --");
                        e.printStackTrace();
                }

                return result;
        }

        public short readShort()
        {
                short result = 0;
                try {
                        result = BitUtils.fromBytes2(data[position], data[position + 1]);
                        position += 2;
                } catch (Exception e) {
                        System.out.println("-- ERROR parseShort --");
                        e.printStackTrace();
                }
                
                return result;
        }

        public int readInt()
        {
                int result = 0;
                try {
                        result = BitUtils.fromBytes4(data[position], data[position + 1],
                                            data[position + 2], data[position + 3]);
                        position += 4;
                } catch (Exception e) {
                        System.out.println("-- ERROR parseInt --");
                        e.printStackTrace();
                }

                return result;
        }

	public void setPosition(int pos)
	{
		position = pos;
	}

	public String toString()
	{
		return new String("EncodedSequence [" +
				"data=" + Arrays.toString(data) +
				", pos=" + position +
				"]");
	}
	    
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * Capacity of the backing array, not the number of bytes written so far; getPosition gives
	 * that.
	 */
	public int getLength()
	{
		return data.length;
	}

        public int getPosition()
        {
                return position;
        }

}
