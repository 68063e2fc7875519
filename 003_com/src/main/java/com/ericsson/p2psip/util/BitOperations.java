package com.ericsson.p2psip.util;

/**
 * Static helpers for reading and writing single bits and bit fields of bytes, shorts, ints and
 * longs, and for merging bytes into numbers and splitting numbers into bytes. Everything that
 * encodes or decodes P2PP messages uses them.
 *
 * Bit positions count from the least significant bit (position 0). A field given as
 * (pos, count) covers the bits pos ... pos + count - 1. Fields are read unsigned (without sign
 * extension), and a new field value is cut to count bits before it is written, so a negative
 * byte never spills into the neighbouring bits. Multi-byte merge and split are big-endian: the
 * first argument or element 0 is the most significant byte.
 */
public class BitOperations
{
	private BitOperations()
	{
	}

	/* ---------- masks ---------- */

	private static int intMask( int count )
	{
		return ( count >= 32 ) ? -1 : ( ( 1 << count ) - 1 );
	}

	private static long longMask( int count )
	{
		return ( count >= 64 ) ? -1L : ( ( 1L << count ) - 1 );
	}

	/* ---------- single bits ---------- */

	/**
	 * Returns the bit at position pos (0..7) of b as 0 or 1.
	 */
	public static int getBitInByte( byte b, int pos )
	{
		return ( b >> pos ) & 1;
	}

	/**
	 * Returns the bit at position pos (0..31) of value as 0 or 1.
	 */
	public static byte getBitInInt( int value, int pos )
	{
		return (byte) ( ( value >>> pos ) & 1 );
	}

	/**
	 * Sets the bit at position pos (0..7) of b to 1 if bitValue is not 0, else to 0.
	 */
	public static byte setBitInByte( byte b, int pos, int bitValue )
	{
		if( bitValue != 0 )
			return (byte) ( b | ( 1 << pos ) );
		return (byte) ( b & ~( 1 << pos ) );
	}

	/**
	 * Sets the bit at position pos (0..31) of value to 1 if bitValue is not 0, else to 0.
	 */
	public static int setBitInInt( int value, int pos, int bitValue )
	{
		if( bitValue != 0 )
			return value | ( 1 << pos );
		return value & ~( 1 << pos );
	}

	/**
	 * Sets the bit at position pos (0..31) of value to 1 if bitValue is true, else to 0.
	 */
	public static int setBitInInt( int value, int pos, boolean bitValue )
	{
		return setBitInInt( value, pos, bitValue ? 1 : 0 );
	}

	/**
	 * Sets the bit at position pos (0..63) of value to 1 if bitValue is not 0, else to 0.
	 */
	public static long setBitInLong( long value, long pos, int bitValue )
	{
		if( bitValue != 0 )
			return value | ( 1L << (int) pos );
		return value & ~( 1L << (int) pos );
	}

	/* ---------- reading bit fields ---------- */

	public static byte getBitsInByteAsByte( byte b, int pos, int count )
	{
		return (byte) ( ( ( b & 0xFF ) >>> pos ) & intMask( count ) );
	}

	public static byte getBitsInIntAsByte( int value, int pos, int count )
	{
		return (byte) ( ( value >>> pos ) & intMask( count ) );
	}

	public static short getBitsInIntAsShort( int value, int pos, int count )
	{
		return (short) ( ( value >>> pos ) & intMask( count ) );
	}

	public static int getBitsInIntAsInt( int value, int pos, int count )
	{
		return ( value >>> pos ) & intMask( count );
	}

	public static byte getBitsInLongAsByte( long value, int pos, int count )
	{
		return (byte) ( ( value >>> pos ) & longMask( count ) );
	}

	/* ---------- writing bit fields ---------- */

	public static byte setBitsInByte( byte b, int pos, int count, int newValue )
	{
		return (byte) setBitsInInt( b, pos, count, newValue );
	}

	public static short setBitsInShort( short s, int pos, int count, int newValue )
	{
		return (short) setBitsInInt( s, pos, count, newValue );
	}

	public static int setBitsInInt( int value, int pos, int count, int newValue )
	{
		int mask = intMask( count ) << pos;
		return ( value & ~mask ) | ( ( newValue << pos ) & mask );
	}

	public static long setBitsInLong( long value, int pos, int count, long newValue )
	{
		long mask = longMask( count ) << pos;
		return ( value & ~mask ) | ( ( newValue << pos ) & mask );
	}

	/* ---------- merging bytes (big-endian) ---------- */

	public static short mergeBytesToShort( byte b0, byte b1 )
	{
		return (short) ( ( ( b0 & 0xFF ) << 8 ) | ( b1 & 0xFF ) );
	}

	public static int mergeBytesToInt( byte b0, byte b1, byte b2, byte b3 )
	{
		return ( ( b0 & 0xFF ) << 24 ) | ( ( b1 & 0xFF ) << 16 ) | ( ( b2 & 0xFF ) << 8 ) | ( b3 & 0xFF );
	}

	public static long mergeBytesToLong( byte b0, byte b1, byte b2, byte b3,
	                                     byte b4, byte b5, byte b6, byte b7 )
	{
		long high = mergeBytesToInt( b0, b1, b2, b3 ) & 0xFFFFFFFFL;
		long low = mergeBytesToInt( b4, b5, b6, b7 ) & 0xFFFFFFFFL;
		return ( high << 32 ) | low;
	}

	/* ---------- splitting into bytes (big-endian) ---------- */

	public static byte[] splitShortToBytes( short value )
	{
		return new byte[] { (byte) ( value >> 8 ), (byte) value };
	}

	public static byte[] splitIntToBytes( int value )
	{
		byte[] b = new byte[4];
		for( int i = 0; i < 4; i++ )
			b[i] = (byte) ( value >>> ( 24 - 8 * i ) );
		return b;
	}

	public static byte[] splitLongToBytes( long value )
	{
		byte[] b = new byte[8];
		for( int i = 0; i < 8; i++ )
			b[i] = (byte) ( value >>> ( 56 - 8 * i ) );
		return b;
	}

	/* ---------- printing ---------- */

	/**
	 * Returns the 8 bits of b as a string of '0' and '1', most significant bit first.
	 */
	public static String byteToString( byte b )
	{
		StringBuffer sb = new StringBuffer( 8 );
		for( int i = 7; i >= 0; i-- )
			sb.append( getBitInByte( b, i ) );
		return sb.toString();
	}
}
