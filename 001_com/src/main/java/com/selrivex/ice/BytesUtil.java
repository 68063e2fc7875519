package com.selrivex.ice;

import java.security.SecureRandom;
import java.util.Random;

// ------------------------------------------------------------------------
public class BytesUtil
{
	
	/**
	 * One SecureRandom is shared by all callers of randomBytes and nextRandomInt.
	 */
	private static Random random = new SecureRandom();
    
   	/**
	 * Checks the equality of byte arrays.
	 *
	 * @param array1 Array 1
	 * @param array2 Array 2
	 *
	 * @return Byte arrays are equal
	 */
	public static boolean equalBytes(byte[] array1, byte[] array2)
	{
		// Compares over array1's length only. A shorter array2 throws
		// ArrayIndexOutOfBoundsException, and extra bytes in a longer array2 are ignored.
		for (int i = 0; i < array1.length; i++)
		{
			if (array1[i] != array2[i])
				return false;
		}

		return true;
	}


	/**
	 * Compares the two given arrays.
	 * <p>
	 * Assumes arrays to be of the same length.
	 *
	 * @param array1 Array 1
	 * @param array2 Array 2
	 *
	 * @return If array1 > array2 then 1 - if array1 < array2 then -1 - else 0
	 */
	public static int compareBytes(byte[] array1, byte[] array2)
	{
		for (int i = 0; i < array1.length; i++)
		{
			// Masking compares bytes as unsigned, so 0x80 (128) ranks above 0x7F (127).
			if ((array1[i]&0xff) > (array2[i]&0xff))
				return 1;
			if ((array1[i]&0xff) < (array2[i]&0xff))
				return -1;
		}

		return 0;
	}


	/**
	 * Converts integer to a byte array.
	 *
	 * @param value An integer to be converted.
	 * @return Byte array representation of an integer.
	 */
	public static byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		// Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
		bytes[0] = (byte) ( (value >> 24) & 0xFF);
		bytes[1] = (byte) ( (value >> 16) & 0xFF);
		bytes[2] = (byte) ( (value >> 8) & 0xFF);
		bytes[3] = (byte) (value & 0xFF);

		return bytes;
	}


	/**
	 * Converts byte array to integer
	 *
	 * @param bytes A byte array to be converted.
	 * @return Integer value of the first four bytes.
	 */
	public static int bytesToInt(byte[] bytes)
	{
		// Reads only the first four bytes, big-endian. Fewer than four throws.
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}


	/**
	 * Converts the given unsigned bytes to decimal.
	 * @param bytes The array bytes to read from.
	 * @return String of the decimal values of the given bytes.
	 */
	public static String bytesToDecimalString(byte[] bytes)
	{
		String msg = "";
		
		// Write to string
		for (int i = 0; i < bytes.length; i++)
			msg = msg + (bytes[i] & 0xFF);
		
		// Return the value
		return msg;
	}
	
	/**
	 * Generates a random array of bytes.
	 *
	 * @param numBytes Length of returned array.
	 * @return Generated array.
	 */
	public static byte[] randomBytes(int numBytes)
	{
		byte[] bytes = new byte[numBytes];
		int rand;
		int buf = 0;

		// Generate random numbers...
		for ( int i = 0; i < (numBytes / 4); i++, buf += 4 )
		{
			rand = random.nextInt();
			bytes[buf] = (byte) (rand >> 24);
			bytes[buf + 1] = (byte) ( (rand >> 16) & 0xFF);
			bytes[buf + 2] = (byte) ( (rand >> 8) & 0xFF);
			bytes[buf + 3] = (byte) (rand & 0xFF);
		}

		rand = random.nextInt();

		// ...with remaining bytes
		for ( int i = numBytes % 4; i > 0; i--, buf++ )
		{
			// Remaining bytes take shifts of i*8 for i from the remainder down to 1. For numBytes
			// 6, bytes 4 and 5 take shifts 16 and 8.
			bytes[buf] = (byte) ( (rand >> (i * 8)) & 0xFF);
		}

		return bytes;
	}
	
	/** Returns the next random int. */
	public static int nextRandomInt()
	{
		return random.nextInt();
	}
	
}
