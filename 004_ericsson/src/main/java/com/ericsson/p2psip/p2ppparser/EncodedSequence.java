package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

import java.util.Arrays;

/**
 * Generic class that encodes a sequence of bytes and objects into a byte array.
 *
 */
public class EncodedSequence {
	
	/**
	 * The byte array to which are encoded.
	 */
	private byte[] data;
	/**
	 * Index of the next byte that is to be set.
	 */
	private int pos;
	
	/**
	 * Constructor to create a new byte array of given size.
	 * 
	 * @param size size of the newly created array.
	 */
	public EncodedSequence(int size) {
		// The array size is fixed, so adding past it throws or is caught, as each method shows.
		data = new byte[size];
		pos = 0;
	}
	
	/**
	 * Constructor that uses an already existing byte array.
	 * 
	 * @param data existing byte array.
	 */
	public EncodedSequence(byte[] data) {
		this.data = data;
		pos = 0;
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param other EncodedSequence that is duplicated.
	 */
	public EncodedSequence(EncodedSequence other){
		// Shares the array with the original; only the position is independent.
		this.data = other.data;
		this.pos = other.pos;
	}

	/**
	 * Adds the next byte to the byte array.
	 * 
	 * @param byteElement the byte that is added.
	 */
	public void addByte(byte byteElement) {
		data[pos] = (byte)byteElement;
		pos++;
	}

    /**
     * Parses the next byte of the byte array.
     * 
     * @return byte at which the pointer is.
     */
    public byte parseByte(){
        byte b = data[pos];
        pos++;
        return b;
    }
	
	/**
	 * Adds the next byte[] to the byte array.
	 * 
	 * @param bytesToAdd the byte[] that is added.
	 */
	public void add(byte[] bytesToAdd) {
		System.arraycopy(bytesToAdd,0,data,pos,bytesToAdd.length);
		pos += bytesToAdd.length;
	}
	
	/**
	 * Adds the next int to the byte array.
	 * 
	 * @param intToAdd the int that is added.
	 */
	public void addInt(int intToAdd) {
		this.add(BitOperations.splitIntToBytes(intToAdd));
	}
	
	/**
	 * Adds the next short to the byte array.
	 * 
	 * @param shortToAdd the short that is added.
	 */
	public void addShort(short shortToAdd) {
		this.add(BitOperations.splitShortToBytes(shortToAdd));
	}
	
	/**
	 * Adds the lower three bytes of an int to this array.
	 * 
	 * @param threeBytes three bytes as int; the most significant byte is dropped.
	 */
	public void addThreeBytes(int threeBytes) {
		byte[] b = BitOperations.splitIntToBytes(threeBytes);
		addByte(b[1]);
		addByte(b[2]);
		addByte(b[3]);
	}
	
	/**
	 * Adds long to the byte array.
	 * 
	 * @param longToAdd the long that is added.
	 */
	public void addLong(long longToAdd) {
		try{
			byte[] myBytes = BitOperations.splitLongToBytes(longToAdd);
			System.arraycopy(myBytes,0,data,this.pos,myBytes.length);
			this.pos += myBytes.length;
		}catch(Exception e){
			System.out.println("-- ERROR encodeLong --");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the long from the encoded sequence at the
	 * current byte position. The byte position will be
	 * increased.
	 * 
	 * @return the long value
	 */
	public long parseLong(){
		long toEncode = 0L;
		try{
			toEncode = BitOperations.mergeBytesToLong(
						data[pos  ], data[pos+1], data[pos+2], data[pos+3],
						data[pos+4], data[pos+5], data[pos+6], data[pos+7]);
			pos += 8;
		}catch(Exception e){
			System.out.println("-- ERROR parseLong --");
			e.printStackTrace();
		}
		return toEncode;
	}
	
	public byte[] parseByteArray(int length){
		byte[] b = new byte[length];
		try{
			System.arraycopy(data,pos,b,0,length);
			pos += length;
		}catch( Exception e){
			System.out.println("-- ERROR parseByteArray --");
			e.printStackTrace();
		}
		return b;
	}
	
	public short parseShort(){
		short s = 0;
		try{
			s = BitOperations.mergeBytesToShort(data[pos], data[pos+1]);
			pos += 2;
		}catch(Exception e){
			System.out.println("-- ERROR parseShort --");
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Parses new integer from position pos.
	 * 
	 * @return new integer
	 */
	public int parseInt(){
		int i = 0;
		try{
			i = BitOperations.mergeBytesToInt(data[pos], data[pos+1], data[pos+2],data[pos+3]);
			pos += 4;
		}catch(Exception e){
			System.out.println("-- ERROR parseInt --");
			e.printStackTrace();
		}
		return i;
	}
	
	public void setPos(int pos){
		this.pos = pos;
	}

    @Override
	public String toString() {
		return "EncodedSequence [data=" + Arrays.toString(data) + ", pos=" + pos
				+ "]";
	}
	
	public byte[] getBytes(){
		return data;
	}
	
	public int getSize(){
		return data.length;
	}
	
	public int getPos(){
		return pos;
	}
}
