/*
 * Computes a 20-byte SHA-1 digest of the first msgLength bytes of a byte array, holding every
 * 32-bit word in a long that is masked back to 32 bits. computeMessageDigest first pads the
 * message into a short buffer via pad, then takes 64-byte blocks with get16WordBlock. Each block
 * is expanded to 80 words and run through 80 rounds that use S for rotations, f for the round
 * function and k for the round constants. The five chaining words are summed after each block and
 * finally written out by formMessageDigest. All members are static and nothing is shared between
 * calls.
 */
package com.ericsson.p2psip.util;

public class SecureHashAlgorithm //-- SHA-1
{
	//length in bytes of the has value
	public static final int SHA_1_HASH_LENGTH = 20;

	/**
	 * Round constants indexed by round number t: four distinct values, each repeated for 20
	 * consecutive rounds, so entries 0..79 line up with the four round ranges in f.
	 */
	private static final long k[] =
	{ 0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,
	  0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,
	  0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,0x5A827999L,
	  0x5A827999L,0x5A827999L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,
	  0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,
	  0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,
	  0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x6ED9EBA1L,0x8F1BBCDCL,0x8F1BBCDCL,
	  0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,
	  0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,
	  0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,0x8F1BBCDCL,
	  0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,
	  0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,
	  0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,0xCA62C1D6L,
	  0xCA62C1D6L,0xCA62C1D6L
	};

	/**
	 * Private so the class is used only through its static methods.
	 */
	private SecureHashAlgorithm()
	{

	}

	//-----------------------------------------------------
	// This method does the padding and returns the length
	// of the padded message created
	private static int pad( byte[] message, int length, short[] paddedMsg )
	{
		int msgLength = length;
		int nBytes, nZeros, len, sizeOfLength = 8;
		int messageSize = 512;


		nBytes = ( (length * 8) % 512) / 8;
		// Bits left in the last 512-bit block after the message, the single 1 bit and the 64-bit
		// length field. Example: 3 bytes gives 512-24-64-1 = 423, while 60 bytes gives -33, which
		// the next step turns into 479.
		nZeros = messageSize - ( (length * 8) % 512) - sizeOfLength * 8 - 1;
		// no room for the length in the last block: pad into an extra block
		if( nZeros < 0 )
			nZeros += messageSize;
		for( int i = 0; i < length; i++ )
			paddedMsg[i] = message[i];

		// 0x80 supplies the 1 bit plus seven zero bits, which is why 7 is subtracted from nZeros
		// below.
		paddedMsg[length] = 0x80;
		length++;

		// Example: 3 bytes gives (423-7)/8 = 52 zero bytes, so 3+1+52+8 = 64, one block. 56 bytes
		// gives nZeros 511 and 63 zero bytes, so 56+1+63+8 = 128, two blocks.
		nBytes = (nZeros - 7) / 8;
		for( int i = 0; i < nBytes; i++ )
			paddedMsg[length + i] = 0;

		length += nBytes;

		// Only the low four bytes of the 64-bit length come from len and the top four are zero, so
		// msgLength*8 must fit in an int.
		len = msgLength * 8;   // length in bits
    	for( int i = 0; i < 4; i++ )
    		paddedMsg[length + i] = 0; //since the length of length(in bits) is 8 byte
		length += 4;

		paddedMsg[length++] = BitOperations.getBitsInIntAsShort( len, 24, 8 );
		paddedMsg[length++] = BitOperations.getBitsInIntAsShort( len, 16, 8 );
		paddedMsg[length++] = BitOperations.getBitsInIntAsShort( len, 8, 8 );
		paddedMsg[length++] = BitOperations.getBitsInIntAsShort( len, 0, 8 );

		// A multiple of 64 bytes, the total padded length.
		return length;
	}

	//---------------------------------------------------------------
	// Converts four chars(bytes) to 32 bit uint method
	private static long concatenateFourBytes( short byte1, short byte2, short byte3, short byte4 )
	{
		long result = 0;

		// byte1 becomes the most significant byte, giving big-endian word order.
		result = BitOperations.setBitsInLong( result, 24, 8, byte1 );
		result = BitOperations.setBitsInLong( result, 16, 8, byte2 );
		result = BitOperations.setBitsInLong( result,  8, 8, byte3 );
		result = BitOperations.setBitsInLong( result,  0, 8, byte4 );

		return result;
	}

	//---------------------------------------------------------------------
	// This method is to convert chars(bytes) to 16 32-bit words
	private static int get16WordBlock( int start, long[] result, short[] paddedMsg )
	{
		// Reads 64 bytes from start into result[0..15], four bytes per word, and returns the
		// offset of the next block, which drives the loop in computeMessageDigest.
		for( int i = 0; i < 16; i++ )
			result[i] = concatenateFourBytes( paddedMsg[start + 4 * i],
			                                  paddedMsg[start + 1 + 4 * i],
			                                  paddedMsg[start + 2 + 4 * i],
			                                  paddedMsg[start + 3 + 4 * i] );
		return( start + 64 );
	}

	//--------------------------------------------------
	// Define the S(n,value) function
	private static long S( long value, int n, long mask )
	{
		int  rightShift = 32 - n;
		long mask2      = 0x00000000;
		int  temp       = -1;

		mask2 = BitOperations.setBitsInLong( mask2, 0,  32 - rightShift, temp );
		mask2 = BitOperations.setBitsInLong( mask2, 32 - rightShift, rightShift, 0 );
		// The actual operation here is still unsigned; so no need to bother
		// the mask.
		long result = 0x00000000;

		// Left rotation by n within 32 bits: the shifted value is cut back to 32 bits, and the n
		// bits pushed past bit 31 come back at the bottom through the right shift. Since inputs
		// stay below 2^32, value >> (32-n) already holds only those n bits.
		long first   = (value << n)         & mask;
		long second  = (value >> rightShift)& mask2;
		result = first | second;

		return result;
	}

	//--------------------------------------------------
	// the f method to calculate the function f
	private static long f( long first, long second, long third, int t, long mask )
	{
		long result=0x00000000;

		// Rounds 0-19 take each bit from second or third depending on first, and ~first is masked
		// because on a long it would set the upper 32 bits. Rounds 20-39 and 60-79 use XOR parity,
		// and rounds 40-59 use the majority of the three.
		if( (t>=0) && (t<=19) )
			result = (first & second) | ((~first & mask) & third);
		else if( (t>=20) && (t<=39) )
    		result = first ^ second ^ third;
   	   	else if( (t>=40) && (t<=59) )
   	   		result = (first & second) | (first & third) | (second & third);
   	   	else
   	   		result = first ^ second ^ third;

    	return result;
	}

	//-----------------------------------------------------------
	// Create the final Hash value from the h[] 32-bit values
	private static void formMessageDigest( byte[] hashValue,  long[] h )
	{
		// Each chaining word is written most significant byte first, so hash must hold at least
		// SHA_1_HASH_LENGTH bytes.
		hashValue[0] = BitOperations.getBitsInLongAsByte( h[0], 24, 8 );
		hashValue[1] = BitOperations.getBitsInLongAsByte( h[0], 16, 8 );
		hashValue[2] = BitOperations.getBitsInLongAsByte( h[0],  8, 8 );
		hashValue[3] = BitOperations.getBitsInLongAsByte( h[0],  0, 8 );

		hashValue[4] = BitOperations.getBitsInLongAsByte( h[1], 24, 8 );
		hashValue[5] = BitOperations.getBitsInLongAsByte( h[1], 16, 8 );
		hashValue[6] = BitOperations.getBitsInLongAsByte( h[1],  8, 8 );
		hashValue[7] = BitOperations.getBitsInLongAsByte( h[1],  0, 8 );

		hashValue[8]  = BitOperations.getBitsInLongAsByte( h[2], 24, 8 );
		hashValue[9]  = BitOperations.getBitsInLongAsByte( h[2], 16, 8 );
		hashValue[10] = BitOperations.getBitsInLongAsByte( h[2],  8, 8 );
		hashValue[11] = BitOperations.getBitsInLongAsByte( h[2],  0, 8 );

		hashValue[12] = BitOperations.getBitsInLongAsByte( h[3], 24, 8 );
		hashValue[13] = BitOperations.getBitsInLongAsByte( h[3], 16, 8 );
		hashValue[14] = BitOperations.getBitsInLongAsByte( h[3],  8, 8 );
		hashValue[15] = BitOperations.getBitsInLongAsByte( h[3],  0, 8 );

		hashValue[16] = BitOperations.getBitsInLongAsByte( h[4], 24, 8 );
		hashValue[17] = BitOperations.getBitsInLongAsByte( h[4], 16, 8 );
		hashValue[18] = BitOperations.getBitsInLongAsByte( h[4],  8, 8 );
		hashValue[19] = BitOperations.getBitsInLongAsByte( h[4],  0, 8 );
    }

	//---------------------------------------------------------
	// This method is to compute the Message digest
	public static boolean computeMessageDigest( byte[] message, int msgLength, byte[] hash )
	{
    	int    t;
    	long   a, b, c, d, e, temp;
    	long   mask = 0xFFFFFFFFL;
    	long   h[] = new long[5];
    	long   w[] = new long[80];
    	short  paddedMsg[] = null;
    	int    paddedMsgLength;
    	int    index;

        // Starting chaining values; each block's result is added onto them.
        h[0] = 0x67452301L;
        h[1] = 0xEFCDAB89L;
        h[2] = 0x98BADCFEL;
        h[3] = 0x10325476L;
        h[4] = 0xC3D2E1F0L;

        // The 72 extra slots cover the most padding pad can add: 1 marker byte, 63 zero bytes and
        // 8 length bytes.
        paddedMsg = new short[msgLength + 72];
        paddedMsgLength = pad( message, msgLength, paddedMsg );

        if( paddedMsgLength == -1 )
            return false;
        else
        {
            index = 0;
            while( index < paddedMsgLength )
            {
            	// Each pass consumes one 64-byte block, and index advances by 64 until it reaches
            	// the padded length.
            	index = get16WordBlock( index, w, paddedMsg );
                //16 word block w[t], t=0..15 has been set for one 512-bit message block
                for( t=16; t<=79; t++ )
                   w[t] = S( w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16], 1, mask );

                a = h[0];
                b = h[1];
                c = h[2];
                d = h[3];
                e = h[4];

                for( t=0; t<=79; t++ )
                {
                    // Every addition is masked at once to keep arithmetic modulo 2^32. Without
                    // that, carries past bit 31 would feed into later rotations.
                    temp = S( a, 5, mask ) + f( b, c, d, t, mask );
                    temp = (temp & mask);
                    temp = (temp + e) & mask;
                    temp = (temp + w[t]) & mask;
                    temp = (temp + k[t]) & mask;

                    e = d;
                    d = c;
                    // b is rotated left by 30 as it moves down into c.
                    c = S( b, 30, mask );
                    b = a;
                    a = temp;
                }

                // The block's working values are added into the chaining state and masked below,
                // so the next block starts from the combined result.
                h[0] = h[0]+a;
                h[1] = h[1]+b;
                h[2] = h[2]+c;
                h[3] = h[3]+d;
                h[4] = h[4]+e;

                h[0] = h[0] & mask;
                h[1] = h[1] & mask;
                h[2] = h[2] & mask;
                h[3] = h[3] & mask;
                h[4] = h[4] & mask;
            }

            formMessageDigest( hash, h );

            String result = "";

            for( int i=0; i < SHA_1_HASH_LENGTH; i++ )
            {
                   int   tmp = hash[i];
                   int   mask2 = 0xFF;
                   result += Integer.toHexString( tmp & mask2) ;
                   result += " ";
            }

            return true;
        }
	}
}
