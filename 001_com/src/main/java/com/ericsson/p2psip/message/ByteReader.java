/*
 * Sequential decoder over a byte array: each read takes bytes at the cursor and moves it forward,
 * so callers must read fields in their wire order.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.util.BitUtils;

//
// helper class used for decoding
//
public class ByteReader
{
	private byte[] data;
	/**
	 * Index of the next byte to read; skips and reads only move it forward.
	 */
	private int position;

	public ByteReader(byte[] data, int position)
	{
		this.position = position;
		this.data = data;
	}
	
	public void skipByte()
	{
		position++;
	}
	
	public void skipBytes(int num)
	{
		position +=num;
	}
	
	public int getPosition()
	{
		return position;
	}	
	public byte[] readBytes(int num)
	{
		byte[] bufTemp = new byte[num];
		System.arraycopy(data, position, bufTemp, 0, num);
		position += num;
		return bufTemp;
	}

	public byte[] getData()
	{
		return data;
	}

	public byte readByte() 
	{
		byte result = data[position];
		position++;
		return result;
	}
	
        public int readUInt24()
        {
                // Java evaluates arguments left to right, so the three bytes are read in order,
                // and the zero first byte leaves the top byte of the int clear.
                return BitUtils.fromBytes4((byte) 0, readByte(), readByte(), readByte());
        }
        
        public int readInt32()
        {
                return BitUtils.fromBytes4(readByte(), readByte(), readByte(), readByte());
        }

        public short readShort()
        {
                return BitUtils.fromBytes2(readByte(), readByte());
        }   	

}
