package com.ericsson.p2psip.util;

/**
 * BitUtils is a class that implements a set of static methods to get and set
 * a single bits of an <code>int</code>, <code>long</code> or single
 * <code>byte</code> or set of bits - bitfield. It also includes methods to
 * convert the values to byte arrays or strings.
 * 
 */
public class BitUtils
{

	/**
	 * Boolean constants for bit values.
	 */
	public static final boolean TRUE_VALUE = true;

	public static final boolean FALSE_VALUE = false;

	/**
	 * Private constructor prevents from creating instances of this class,
	 * because the purpose of this class is to offer just several useful
	 * methods.
	 */
	private BitUtils( )
	{
	}

	/**
	 * A method for getting the value of a given bit from a given
	 * <code>int</code>.
	 * 
	 * 0 &lt;= bitpos &lt;= 31
	 */
	public static byte getBit( final int value, final int bitPos )
	{
		// Arithmetic shift then mask by 1, so a negative value still gives 0 or 1 for every
		// position.
		return (byte) ( ( value >> bitPos ) & 1 );
	}

	/**
	 * A method for getting the value of a given bit from a given
	 * <code>long</code>.
	 * 
	 * 0 &lt;= bitpos &lt;= 63
	 */
	public static byte getBit( final long value, final int bitPos )
	{
		return (byte) ( ( value >> (long) bitPos ) & 1 );
	}

	/**
	 * A method for getting the value of a given bit from a given
	 * <code>byte</code>.
	 * 
	 * 0 &lt;= bitpos &lt;= 7
	 */
	public static byte getBit( final byte value, final int bitPos )
	{
		return (byte) ( ( value >> bitPos ) & 1 );
	}

	/**
	 * A method for setting the value of a given bit to a <code>byte</code>.
	 * newValue should be either 0 or non-zero integer:
	 * <ul>
	 * <li>if 0 sets the bit to 0</li>
	 * <li>otherwise sets the bit to 1</li>
	 * </ul>
	 * 
	 * 0 &lt;= bitpos &lt;= 7
	 */
	public static byte setBit( final byte bitfield,
	                           final int bitPos,
	                           final int newValue )
	{
		// The mask is an int, so positions 8 to 31 fall outside the byte and are lost by the cast.
		final int mask = ( 1 << bitPos );
		if ( newValue != 0 )
		{
			return (byte) ( bitfield | mask );
		} else
		{
			return (byte) ( bitfield & ~mask );
		}
	}

	/**
	 * A method for setting the value of a given bit to an <code>int</code>
	 * bitfield. newValue should be either 0 or 1:
	 * <ul>
	 * <li>if 0 sets the bit to 0</li>
	 * <li>if 1 sets the bit to 1</li>
	 * </ul>
	 * 
	 * 0 &lt;= bitpos &lt;= 31
	 */
	public static int setBit( final int bitfield,
	                          final int bitPos,
	                          final int newValue )
	{
		if ( newValue != 0 )
		{
			return bitfield | ( 1 << bitPos );
		} else
		{
			return bitfield & ~( 1 << bitPos );
		}
	}

	/**
	 * A method for setting the value of a given bit to an <code>int</code>
	 * bitfield. newValue should be either 0 or 1:
	 * <ul>
	 * <li>if 0 sets the bit to 0</li>
	 * <li>if 1 sets the bit to 1</li>
	 * </ul>
	 * 
	 * 0 &lt;= bitpos &lt;= 31
	 */
	public static int setBit( final int bitField,
	                          final int bitPos,
	                          final boolean newValue )
	{
		if ( newValue )
		{
			return bitField | ( 1 << bitPos );
		} else
		{
			return bitField & ~( 1 << bitPos );
		}
	}

	/**
	 * A method for setting the value of a given bit to a <code>long</code>
	 * bitfield. newValue should be either 0 or 1:
	 * <ul>
	 * <li>if 0 sets the bit to 0</li>
	 * <li>if 1 sets the bit to 1</li>
	 * </ul>
	 * 
	 * 0 &lt;= bitpos &lt;= 63
	 */
	public static long setBit( final long bitfield,
	                           final long bitPos,
	                           final int newValue )
	{
		if ( newValue != 0 )
		{
			// The position is cast to int before shifting; Java takes only the low 6 bits of a
			// long shift count, so positions over 63 wrap.
			return bitfield | ( 1l << (int) bitPos );
		} else
		{
			return bitfield & ~( 1l << (int) bitPos );
		}
	}

	/**
	 * A method for setting the value of a given bit field to an
	 * <code>int</code> bitfield. newValue should be bitLength bits long.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 31
	 */
	public static int setBitField( final int bitField,
	                               final int bitPos,
	                               final int bitLength,
	                               final int newValue )
	{
		// Mask of bitLength ones, e.g. bitLength 8 gives 0xFF. bitLength 32 gives 0, since shift
		// counts are taken mod 32.
		final int mask = ~( -1 << bitLength );
		// newValue is not masked, so bits above bitLength overwrite neighbouring bits. Callers
		// passing a sign-extended byte must keep this in mind.
		return ( bitField & ( ~( mask << bitPos ) ) )
		       | ( newValue << bitPos );
	}

	/**
	 * A method for setting the value of a given bit field to an
	 * <code>long</code> bitfield. newValue should be bitLength bits long.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 63
	 */
	public static long setBitField( final long bitField,
	                                final int bitPos,
	                                final int bitLength,
	                                final long newValue )
	{
		// With bitLength 8 the mask is 0xFF; newValue is shifted unmasked, so a negative byte such
		// as -1 widened to long sets every bit from bitPos up.
		final long mask = ~( -1l << bitLength );
		return ( bitField & ( ~( mask << bitPos ) ) )
		       | ( newValue << bitPos );
	}

	public static byte setBitFieldByte( final int bitField,
	                                    final int bitPos,
	                                    final int bitLength,
	                                    final int newValue )
	{
		final int mask = ~( -1 << bitLength );
		return (byte) ( ( bitField & ( ~( mask << bitPos ) ) )
		                | ( newValue << bitPos ) );
	}

	public static short setBitFieldShort( final short bitField,
	                                      final int bitPos,
	                                      final int bitLength,
	                                      final int newValue )
	{
		final int mask = ~( -1 << bitLength );
		return (short) ( ( bitField & ( ~( mask << bitPos ) ) )
		                 | ( newValue << bitPos ) );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>int</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 7
	 */
	public static byte getBitFieldByte( final int bitField,
	                                    final int bitPos,
	                                    final int bitLength )
	{
		// The mask is shifted to the field before the AND, then shifted back; the byte cast keeps
		// only the low 8 bits. For example 0x1234 with bitPos 8 and bitLength 8 gives 0x12.
		return (byte) ( ( ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>int</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 15
	 */
	public static short getBitFieldShort( final int bitField,
	                                      final int bitPos,
	                                      final int bitLength )
	{
		return (short) ( ( ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>long</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 31
	 */
	public static int getBitFieldInt( final long bitField,
	                                  final int bitPos,
	                                  final int bitLength )
	{
		// A -1l mask is used so fields above bit 31 of the long can be read before narrowing to
		// int.
		return (int) ( ( bitField & ( ~( -1l << bitLength ) << bitPos ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>long</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 8
	 */
	public static byte getBitFieldByte( final long bitField,
	                                    final int bitPos,
	                                    final int bitLength )
	{
		return (byte) ( ( ( bitField & ( ~( -1l << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>long</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 16
	 */
	public static short getBitFieldShort( final long bitField,
	                                      final int bitPos,
	                                      final int bitLength )
	{
		// The int -1 mask is widened to long only after the shift, so for bitLength 16 it is
		// 0xFFFF, which is enough for short fields.
		return (short) ( ( ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>byte</code> bitfield.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 7
	 */
	public static byte getBitFieldByte( final byte bitField,
	                                    final int bitPos,
	                                    final int bitLength )
	{
		return (byte) ( ( ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>short</code> bitfield.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 15
	 */
	public static byte getBitFieldByte( final short bitField,
	                                    final int bitPos,
	                                    final int bitLength )
	{
		return (byte) ( ( ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) ) >> bitPos );
	}

	/**
	 * A method for getting the value of a given bit field from a given
	 * <code>int</code>.
	 * 
	 * 0 &lt;= bitPos + bitLength &lt;= 31
	 */
	public static int getBitFieldInt( final int bitField,
	                                  final int bitPos,
	                                  final int bitLength )
	{
		// The right shift is arithmetic, so a field reaching bit 31 comes back sign-extended.
		return ( bitField & ( ~( -1 << bitLength ) << bitPos ) ) >> bitPos;
	}

	/**
	 * A method for getting the bytes of a given <code>int</code>.
	 */
	public static byte[] toBytes( final int _int )
	{
		final byte[] ba = new byte[4];
		// The result is big-endian: index 0 holds bits 24 to 31, e.g. 0x01020304 gives {1, 2, 3,
		// 4}.
		ba[3] = BitUtils.getBitFieldByte( _int, 0, 8 );
		ba[2] = BitUtils.getBitFieldByte( _int, 8, 8 );
		ba[1] = BitUtils.getBitFieldByte( _int, 16, 8 );
		ba[0] = BitUtils.getBitFieldByte( _int, 24, 8 );
		return ba;
	}

	/**
	 * A method for getting the bytes of a given <code>long</code>.
	 */
	public static byte[] toBytes( final long _long )
	{
		final byte[] ba = new byte[8];
		ba[7] = BitUtils.getBitFieldByte( _long, 0, 8 );
		ba[6] = BitUtils.getBitFieldByte( _long, 8, 8 );
		ba[5] = BitUtils.getBitFieldByte( _long, 16, 8 );
		ba[4] = BitUtils.getBitFieldByte( _long, 24, 8 );
		ba[3] = BitUtils.getBitFieldByte( _long, 32, 8 );
		ba[2] = BitUtils.getBitFieldByte( _long, 40, 8 );
		ba[1] = BitUtils.getBitFieldByte( _long, 48, 8 );
		ba[0] = BitUtils.getBitFieldByte( _long, 56, 8 );
		return ba;
	}

	/**
	 * A method for getting the bytes of a given <code>short</code>. The
	 * first <code>byte</code> in the array is the most significant byte.
	 */
	public static byte[] toBytes( final short _short )
	{
		final byte[] ba = new byte[2];
		ba[1] = BitUtils.getBitFieldByte( _short, 0, 8 );
		ba[0] = BitUtils.getBitFieldByte( _short, 8, 8 );
		return ba;
	}

	/**
	 * A method for converting <code>byte</code> array to a
	 * <code>long</code>. First <code>byte</code> in the array is the most
	 * significant byte and the last the least significant byte.
	 */
	public static long fromBytes8( final byte b7,
	                               final byte b6,
	                               final byte b5,
	                               final byte b4,
	                               final byte b3,
	                               final byte b2,
	                               final byte b1,
	                               final byte b0 )
	{
		long _long = 0l;
		// Bytes are written from the lowest field up, so each later call overwrites the high bits
		// a sign-extended negative byte spilled into. b7 at position 56 is last and leaves its own
		// sign in the top byte.
		_long = BitUtils.setBitField( _long, 0, 8, b0 );
		_long = BitUtils.setBitField( _long, 8, 8, b1 );
		_long = BitUtils.setBitField( _long, 16, 8, b2 );
		_long = BitUtils.setBitField( _long, 24, 8, b3 );
		_long = BitUtils.setBitField( _long, 32, 8, b4 );
		_long = BitUtils.setBitField( _long, 40, 8, b5 );
		_long = BitUtils.setBitField( _long, 48, 8, b6 );
		_long = BitUtils.setBitField( _long, 56, 8, b7 );
		return _long;
	}

	/**
	 * A method for converting <code>byte</code> array to an
	 * <code>int</code>. First <code>byte</code> in the array is the most
	 * significant byte and the last the least significant byte.
	 */
	public static int fromBytes4( final byte b0,
	                              final byte b1,
	                              final byte b2,
	                              final byte b3 )
	{
		int _int = 0;
		// Same ordering as fromBytes8: the most significant byte goes last so its field replaces
		// any sign-extension from the lower bytes.
		_int = BitUtils.setBitField( _int, 0, 8, b3 );
		_int = BitUtils.setBitField( _int, 8, 8, b2 );
		_int = BitUtils.setBitField( _int, 16, 8, b1 );
		_int = BitUtils.setBitField( _int, 24, 8, b0 );
		return _int;
	}

	/**
	 * A method for converting <code>byte</code> array to a
	 * <code>short</code>. First <code>byte</code> in the array is the most
	 * significant byte and the last the least significant byte.
	 */
	public static short fromBytes2( final byte b0, final byte b1 )
	{
		short _short = 0;
		// b0 is written last at position 8 so that sign-extension from b1 is overwritten; the
		// short cast keeps 16 bits.
		_short = BitUtils.setBitFieldShort( _short, 0, 8, b1 );
		_short = BitUtils.setBitFieldShort( _short, 8, 8, b0 );
		return _short;
	}

	/**
	 * A method for creating a <code>String</code> presentation of a
	 * <code>long</code>.
	 * 
	 * @param value a 64-bit value
	 * @return a binary <code>String</code> presentation
	 */
	public static String toBinaryString( final long value )
	{
		String binary = new String( "{" );

		for ( int i = 0, j = 63; i < 64; i++, j-- )
		{
			if ( getBit( value, j ) == 1 )
			{
				binary = binary.concat( "1" );
			} else
			{
				binary = binary.concat( "0" );
			}
			// A bar is placed after every 8 bits except the last, so the 64 bits read as 8 groups.
			if ( ( i + 1 ) % 8 == 0 && i + 1 != 64 )
			{
				binary = binary.concat( "|" );
			}
		}

		binary = binary.concat( "}" );
		return binary;
	}

	/**
	 * A method for creating a <code>String</code> presentation of an
	 * <code>int</code>.
	 * 
	 * @param value a 32-bit value
	 * @return a binary <code>String</code> presentation
	 */
	public static String toBinaryString( final int value )
	{
		String binary = new String( "{" );

		for ( int i = 0, j = 31; i < 32; i++, j-- )
		{
			if ( getBit( value, j ) == 1 )
			{
				binary = binary.concat( "1" );
			} else
			{
				binary = binary.concat( "0" );
			}
			if ( ( i + 1 ) % 8 == 0 && i + 1 != 32 )
			{
				binary = binary.concat( "|" );
			}
		}

		binary = binary.concat( "}" );
		return binary;
	}

	/**
	 * A method for creating a <code>String</code> presentation of a
	 * <code>byte</code>.
	 * 
	 * @param value an 8-bit value
	 * @return a binary <code>String</code> presentation
	 */
	public static String toBinaryByteString( final int value )
	{

		String binary = new String( "{" );

		// Only the low 8 bits are shown, so a negative byte widened to int prints its two's
		// complement pattern, e.g. -1 as {11111111}.
		for ( int i = 0, j = 7; i < 8; i++, j-- )
		{
			if ( getBit( value, j ) == 1 )
			{
				binary = binary.concat( "1" );
			} else
			{
				binary = binary.concat( "0" );
			}
		}

		binary = binary.concat( "}" );
		return binary;
	}

	/**
	 * A method for creating a <code>String</code> presentation of an
	 * <code>int</code>.
	 * 
	 * @param b a 4 byte array
	 * @return a binary <code>String</code> presentation
	 */
	public static String bytes4ToBinary( final byte[] b )
	{
		// The array needs at least 4 bytes, most significant first; extra bytes are ignored.
		return BitUtils.toBinaryString( BitUtils.fromBytes4(
		                                                     b[0],
		                                                     b[1],
		                                                     b[2],
		                                                     b[3] ) );
	}

	/**
	 * A method for creating a <code>String</code> presentation of a byte
	 * array.
	 * 
	 * @param b a byte array
	 * @return a binary <code>String</code> presentation
	 */
	public static String bytesToBinary( final byte[] b )
	{
		String s = "";
		String name = "";
		for ( int i = 0; i < b.length; i++ )
		{
			name = BitUtils.toBinaryByteString( b[i] );
			// Each byte gets its own braces, so 2 bytes give "{........}{........}".
			s = s.concat( name );
			name = null;
		}
		return s;
	}

	/**
	 * Concatenates two byte arrays
	 * @param a the preceding part of the new array
	 * @param b the next part of the new array
	 * @return a <code>byte</code> array including a & b 
	 */
	public static byte[] concatBytes( final byte[] a, final byte[] b )
	{
		final byte[] concat = new byte[a.length + b.length];
		// Neither array may be null; the result is a new array and the inputs are left unchanged.
		System.arraycopy( a, 0, concat, 0, a.length );
		System.arraycopy( b, 0, concat, a.length, b.length );
		return concat;
	}

}
