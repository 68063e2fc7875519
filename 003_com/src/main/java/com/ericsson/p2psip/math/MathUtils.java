package com.ericsson.p2psip.math;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.MyPair;

import java.util.Vector;

/**
 * This class provides some mathematical functionality like multiplying and
 * dividing <code>ByteArray</code>s, computing the mode of samples and sorting.
 */
public class MathUtils {


	/**
	 * Multiplies two <code>PeerID</code>s or <code>PeerHashValue</code>s
	 * or baseclass <code>ByteArray</code>s.
	 * Both have to be equal in length!
	 * 
	 * @param a the first term of the product
	 * @param b the second term of the product
	 * @return the product
	 * @throws NumberFormatException if the product exceeds the maximum value
	 */
	public static ByteArray multiply( ByteArray a, ByteArray b ) {
		// Multiplication runs shift-and-add over b's bits, starting at the lowest bit of the last
		// byte; each round doubles aShiftedLeft before adding it when b's bit is set.
		BitPos pos = new BitPos( a.getLength( ) - 1, 0, a.getLength( ) );
		ByteArray sum = new ByteArray( (byte) 0, a.getLength( ) );
		ByteArray aShiftedLeft = new ByteArray( a );
		boolean isFirstRound = true;
		boolean lostBits = false; // set once a shift has pushed a 1 past the top bit

		// The loop stops after the top bit of byte 0 has been examined, so every bit of b is used.
		while( true ) {
			int bit = b.getBit( pos );
			// The first round uses a unshifted, and every later round shifts once more, so round n
			// adds a times 2 to the power n.
			if( isFirstRound ) {
				isFirstRound = false;
			}
			else {
				lostBits = lostBits || aShiftedLeft.getBitOfId( 0 ) == 1;
				aShiftedLeft.shiftToLeftByOne3( );
			}

			if( bit == 1 ) {
				SumOfByteArrays soba = addToPeerID( sum, aShiftedLeft );
				// Any carry out of the top bit means the product no longer fits into the fixed
				// length, so the method fails instead of wrapping around.
				if( soba.getTimesMaxValueExceeded( ) > 0 || lostBits ) {
					throw new NumberFormatException( "MathUtils.multiply( ): The product of the ByteArrays exceeds the maximum!" );
				}
				sum = soba.getSum( );
			}
			if( pos.isFirstPos( ) ) {
				break;
			}
			pos.incrementPos( );
		}

		return sum;
	}


	/**
	 * Divides a <code>ByteArray</code> by an integer value.
	 * Irrelevant decimal places will be stripped.
	 * 
	 * @param dividend the dividend
	 * @param divisorVal the divisor
	 * @return the result of the division
	 */
	public static ByteArray divide( ByteArray dividend, int divisorVal ) {
		// The divisor is widened to the dividend's length because the ByteArray divide requires
		// operands of equal length.
		ByteArray divisor = new ByteArray( divisorVal, dividend.getLength( ) );
		return divide( dividend, divisor );
	}


	/**
	 * Divides a <code>ByteArray</code> by a long integer value.
	 * Irrelevant decimal places will be stripped.
	 * 
	 * @param dividend the dividend
	 * @param divisorVal the divisor
	 * @return the result of the division
	 */
	public static ByteArray divide( ByteArray dividend, long divisorVal ) {
		ByteArray divisor = new ByteArray( divisorVal, dividend.getLength( ) );
		return divide( dividend, divisor );
	}


	/**
	 * Divides two <code>ByteArray</code>s, e.g. 160-bit <code>PeerHashValue</code>s.
	 * <code>ByteArray</code>s must be of equal length or the result will be incorrect!
	 * The decimals will be stripped after the division.<br><br>
	 * 
	 * The bits of the quotient are collected in a <code>Vector</code> of <code>Bit</code>s,
	 * so a lot of objects are created dynamically.
	 * 
	 * @param dividend Divide this number...
	 * @param divisor ...by this one.
	 * @return the quotient
	 * @throws IllegalArgumentException if the divisor is zero
	 */
	public static ByteArray divide( ByteArray dividend, ByteArray divisor ) {
		P2pSipLogger.getInstance( "MathUtils" );
		int peerIDLen = dividend.getLength( );
		// The first non-zero bit gives the divisor's significant width; if there is none, the
		// divisor is zero and division is refused.
		BitPos fnzbDivisor = divisor.getFirstNonZeroBit( );
		if( fnzbDivisor.isEmpty( ) ) {
			throw new IllegalArgumentException( "MathUtils.divide( ): Divisor is zero!" );
		}

		BitPos fnzbDividend = dividend.getFirstNonZeroBit( );
		// A zero dividend gives an all-zero quotient of the same length without entering the long
		// division.
		if( fnzbDividend.isEmpty( ) ) {
			return new ByteArray( new byte[ dividend.getLength( ) ] );
		}

		int divisorLen = fnzbDivisor.getBitPosFromRight( );
		// Long division starts with the top bits of the dividend; when they are smaller than the
		// divisor, one more bit is taken so that the first step can subtract.
		int compResult = dividend.compareSubSequence( fnzbDivisor, fnzbDividend, divisorLen, divisor );
		int dividendSSLen = 0;

		switch( compResult ) {
		case 1:
		case 0:
			dividendSSLen = divisorLen;
			break;

		case -1:
			dividendSSLen = divisorLen + 1;
			break;

		default:
			throw new RuntimeException( "MathUtils.divide( ): Invalid return value from ByteArray.compareSubsequence" );
		}

		Vector result = new Vector( );
		ByteArray current = dividend.getSubsequence( fnzbDividend, dividendSSLen );
		// index aliases fnzbDividend, so moving it also changes that BitPos.
		BitPos index = fnzbDividend;
		// index now points to the last dividend bit already taken into current.
		index.decrementPos( dividendSSLen - 1 );

		while( ! index.isLastPos( ) )
		{
			// Each round yields one quotient bit and then brings down the next dividend bit into
			// the lowest bit of the remainder.
			compResult = current.compareTo( divisor );

			if( compResult >= 0 ) {
				result.addElement( new Bit( true ) );
				ByteArray difference = subtract( current, divisor );
				difference.shiftToLeftByOne3( );
				index.decrementPos( );
				// The next dividend bit is written into the lowest bit of the last byte of the
				// remainder.
				difference.setBit( new BitPos( peerIDLen - 1, 0, peerIDLen ), dividend.getBit( index ) );

				current = difference;
				continue;
			}
			else {
				result.addElement( new Bit( false ) );
				index.decrementPos( );
				current.shiftToLeftByOne3( );
				current.setBit( new BitPos( peerIDLen - 1, 0, peerIDLen ), dividend.getBit( index ) );
			}
		}	// while

		// The last brought-down bit still has to be compared, which yields the final quotient bit.
		compResult = current.compareTo( divisor );
		if( compResult >= 0 ) {
			result.addElement( new Bit( true ) );
		}
		else {
			result.addElement( new Bit( false ) );
		}

		BitPos pos = new BitPos( peerIDLen - 1, 0, peerIDLen );
		ByteArray returnValue = new ByteArray( new byte[ peerIDLen ] );

		// Quotient bits were collected from most to least significant, so they are written from
		// the end of the vector starting at the lowest result bit.
		for( int i = result.size( ) - 1; i >= 0; i-- ) {

			returnValue.setBit( pos, ( (Bit)result.elementAt( i ) ).getIntValue( ) );

			// Guarding the last position stops incrementPos from stepping past the top bit.
			if( ! pos.isFirstPos( ) )
				pos.incrementPos( );
		}

		return returnValue;
	}


	/**
	 * Subtracts the argument 'second' from the argument 'first'.<br><br>
	 * 
	 * This will only compute the correct result, if 'first' is larger or equal than 'second'.
	 * If 'second' is larger than 'first', an exception will be thrown.
	 * Moreover, the ByteArrays must be of equal length.
	 * 
	 * @param first Subtract from this one...
	 * @param second ...this one.
	 * @return The difference as a <code>ByteArray</code>
	 */
	public static ByteArray subtract( ByteArray first, ByteArray second ) {
		if( first.getLength( ) != second.getLength( ) ) {
			throw new IllegalArgumentException( "MathUtils.subtract2( ): The Peer-IDs are of different length!" );
		}

		// compareTo is expected to return only -1, 0 or 1; equal operands return zero directly.
		int compResult = second.compareTo( first );
		switch( compResult ) {
		case 0:
			byte[ ] temp = new byte[ second.getLength( ) ];
			return new ByteArray( temp );

		case 1:
			throw new IllegalArgumentException( "MathUtils.subtract2( ): Argument 'second' is larger than argument 'first'!" );

		case -1:
			break;

		default:
			throw new RuntimeException( "MathUtils.subtract2( ): Invalid return value from ByteArray.compare( )" );
		}


		int firstI, secondI;
		byte[ ] bFirst = first.getBytes( );
		byte[ ] bSecond = second.getBytes( );
		int pidLen = first.getLength( );
		byte[ ] result = new byte[ pidLen ];
		// Byte 0 is the most significant; it is first stored without a borrow, and later bytes
		// borrow from it when needed.
		firstI = bFirst[ 0 ] & 0xff;
		secondI = bSecond[ 0 ] & 0xff;
		result[ 0 ] = (byte) ( firstI - secondI );

		for( int i = 1; i < pidLen; i++ ) {
			firstI = bFirst[ i ] & 0xff;
			secondI = bSecond[ i ] & 0xff;

			if( firstI < secondI ) {
				// borrow from the preceding bytes
				boolean keepGoing = true;
				int k = i - 1;
				// Borrowing runs leftward through zero bytes, turning each into 0xff until it
				// reaches a non-zero byte; since first is larger than second, a non-zero byte is
				// always found.
				while( keepGoing ) {
					if( result[ k ] == 0 ) {
						result[ k ] = (byte) -1;
						k--;
					}
					else {
						result[ k ]--;
						keepGoing = false;
					}
				}

				// The merged value is 256 plus the unsigned byte of first, so the subtraction
				// cannot go negative; for example 0x05 minus 0x10 gives 261 minus 16, which is
				// 245.
				int temp = BitOperations.mergeBytesToInt( (byte)0, (byte)0, (byte)1, bFirst[ i ] );
				result[ i ] = (byte) ( temp - secondI );
			}
			else {
				result[ i ] = (byte) ( firstI - secondI );
			}
		}
		return new ByteArray( result );
	}


	/**
	 * Maps a summed bit value onto the 'current' byte of the result.
	 * 
	 * @param sum The summed value
	 * @param result The array where the temporarily result is stored
	 * @param posInPid The current position in the result byte array
	 * @param k The current bit which should be set
	 * @return 0 or 1, the newly calculated carry.
	 */
	public static int setBitBasedOnSum( int sum, byte[ ] result, int posInPid, int k ) {
		// sum is the sum of two bits and the incoming carry, so it lies between 0 and 3; any other
		// value leaves the bit unchanged and returns carry 0.
		int carry = 0;
		if( sum == 0 ) {
			result[ posInPid ] = BitOperations.setBitInByte( result[ posInPid ], k, 0 );
			carry = 0;
		}
		else if( sum == 1 ) {
			result[ posInPid ] = BitOperations.setBitInByte( result[ posInPid ], k, 1 );
			carry = 0;
		}
		else if( sum == 2 ) {
			result[ posInPid ] = BitOperations.setBitInByte( result[ posInPid ], k, 0 );
			carry = 1;
		}
		else if( sum == 3 ) {
			result[ posInPid ] = BitOperations.setBitInByte( result[ posInPid ], k, 1 );
			carry = 1;
		}
		return carry;
	}


	/**
	 * Adds the <code>PeerID</code> to a <code>ByteArray</code>.
	 * It will return a <code>SumOfByteArrays</code> which contains a <code>ByteArray</code>,
	 * the dynamically created peer-ID caused by adding the two numbers.
	 * The other value, <code>timesMaxValueExceeded</code>,
	 * counts how often the sum overflowed the highest bit.<br>
	 * This implementation performs the addition in O(n * 8) time because all bits of
	 * both byte-arrays are analyzed...
	 * 
	 * @param pid The <code>PeerID</code> of this node
	 * @param value The value which should be added to the node's <code>PeerID</code>
	 * @return A <code>SumOfByteArrays</code> holding the sum of both values
	 */
	public static SumOfByteArrays addToPeerID( ByteArray pid, ByteArray value ) {

		int carry = 0;

		byte[ ]	bytesOfPid	= pid.getBytes( );
		byte[ ]	bytesOfValue = value.getBytes( );
		int pidLen = pid.getLength( );
		byte[ ] result = new byte[ pidLen ];
		int maxValueExceeded = 0;

		int i = 0;
		int k = 0;
		// Addition goes from the last byte to the first and from bit 0 to bit 7 inside each byte,
		// so that carries flow upward.
		for( i = pidLen - 1; i >= 0; i-- ) {

			for( k = 0; k < 8; k++ ) {
				int bitOfPid = BitOperations.getBitInByte( bytesOfPid[ i ], k );
				int bitOfValue = BitOperations.getBitInByte( bytesOfValue[ i ], k );
				int sum = bitOfPid + bitOfValue + carry;
				carry = setBitBasedOnSum( sum, result, i, k );
				// Only a carry out of bit 7 of byte 0 is counted as overflow; that carry is
				// discarded, so the sum wraps modulo the fixed width.
				if( sum >= 2 ) {
					if( i == 0 && k == 7 ) {
						maxValueExceeded++;
					}
				}
			}

		}	// for'i'

		ByteArray toReturn = new ByteArray( result, pidLen );
		return new SumOfByteArrays( toReturn, maxValueExceeded );
	}


	/**
	 * BubbleSorts the given array of integers.
	 * 
	 * @param arr The array of integers
	 * @return The array of integers, but now sorted
	 */
	public static int[] bubbleSort( int arr[ ] ) {
		boolean swapped = true;
		int j = 0;
		while( swapped ) {
			swapped = false;
			j++;
			// After pass j, the last j elements are already in place, so each pass stops j
			// elements earlier; the array is sorted in place and returned as the same object.
			for( int i = 0; i < arr.length - j; i++ ) {
				int first = arr[ i ];
				int second = arr[ i + 1 ];
				if( first > second ) {
					swap( arr, i, i + 1 );
					swapped = true;
				}
			}
		}
		return arr;
	}


	/**
	 * Calculates the <b>mode</b> of the values of the array.
	 * 
	 * @param array The samples; note that the array gets sorted
	 * @return the mode. In case of a tie, the rounded average of all modes is returned.
	 */
	public static int getMode( int[ ] array ) {
		P2pSipLogger.getInstance( "MathUtils" );

		// A single sample is its own mode; an empty array reaches countDuplicates and then returns
		// 0 from the average of no entries... except that dividing 0 by 0 gives NaN, which is cast
		// to 0.
		if( array.length == 1 ) {
			return array[ 0 ];
		}

		// countDuplicates sorts the caller's array in place.
		Vector counts = countDuplicates( array );
		int highestCount = 0;
		int amount = 0;

		for( int i = 0; i < counts.size( ); i++ ) {
			MyPair mp = (MyPair) counts.elementAt( i );
			int temp = ( (Integer) mp.getSecond( ) ).intValue( );
			if( temp > highestCount ) {
				highestCount = temp;
				amount = 1;
			}
			else if( temp == highestCount ) {
				amount++;
			}

		}	// for

		Vector highest = getEntriesWithCount( counts, highestCount );
		if( highest.size( ) == 1 ) {
			return ( (Integer)highest.firstElement( ) ).intValue( );
		}
		// else: mode is not unique -> create average of all modes!

		double sum = 0;
		for( int i = 0; i < highest.size( ); i++ ) {
			sum += ( (Integer) highest.elementAt( i ) ).intValue( );
		}
		double avg = sum / (double)highest.size( );
		return round( avg );
	}


	/**
	 * Rounds 'value' to its nearest integer value.
	 * 
	 * @param value The double value to be rounded
	 * @return The rounded integer value
	 */
	public static int round( double value ) {
		// The cast truncates toward zero, so negative values round upward at halves; for example
		// minus 2.5 gives minus 2.
		int i = (int) value;
		double limit = i + 0.5;
		if( value >= limit ) {
			return i + 1;
		}
		return i;
	}


	/**
	 * Returns all entries in the given <code>Vector</code> which have a frequency
	 * equal to the given 'count'.
	 * 
	 * @param counts A <code>Vector</code> of <code>MyPair</code>s.
	 * @param count The frequency which the entries should have...
	 * @return A <code>Vector</code> of <code>Integer</code>s
	 */
	private static Vector getEntriesWithCount( Vector counts, int count ) {
		Vector result = new Vector( );
		for( int i = 0; i < counts.size( ); i++ ) {
			MyPair mp = (MyPair)counts.elementAt( i );
			int temp = ( (Integer) mp.getSecond( ) ).intValue( );
			if( temp == count ) {
				result.addElement( mp.getFirst( ) );
			}
		}
		return result;
	}


	/**
	 * Counts duplicate occurrences of the values in <code>array</code> and creates
	 * a <code>Vector</code> of <code>MyPair</code>s.
	 * A <code>MyPair</code> consists of an <code>Integer</code> which has to be counted
	 * and an <code>Integer</code> which holds the occurrences in the array.
	 * 
	 * @param array The input array of integers; it gets sorted
	 * @return A <code>Vector</code> of <code>MyPair</code>s
	 */
	public static Vector countDuplicates( int[ ] array ) {
		Vector counts = new Vector( );

		if( array.length == 1 ) {
			MyPair mp = new MyPair( new Integer( array[ 0 ] ), new Integer( 1 ) );
			counts.addElement( mp );
		}

		else {
			int[ ] sorted = bubbleSort( array );

			int current, i;
			// Because the array is sorted, equal values are next to each other and each run
			// becomes one pair, in ascending order.
			for( i = 0; i < sorted.length; ) {
				current = sorted[ i ];

				int count = 0;
				while( i < sorted.length && current == sorted[ i ] ) {
					count++;
					i++;
				}
				MyPair mp = new MyPair( new Integer( current ), new Integer( count ) );
				counts.addElement( mp );

			}	// for
		}
		return counts;
	}


	/**
	 * Removes duplicate occurrences of the <code>Object</code>s in the input array
	 * and returns the result in a <code>Vector</code>.<br><br>
	 * 
	 * Note: Only succeeds, if all objects of the input array are comparable to each other
	 * and if they are comparable to the first element of the input array!!!
	 * 
	 * @param array An array of <code>MyComparable</code> objects
	 * @return A <code>Vector</code> with all elements of the input array, but only unique ones!
	 */
	public static Vector removeDuplicates( Object[ ] array ) {
		// Sorting brings equal elements together, so comparing each element with the last kept
		// element is enough; the input array is reordered.
		Object[ ] sorted = bubbleSort( array );
		Vector result = new Vector( );

		// The code below assures, that there will be at least one element in result...
		result.addElement( sorted[ 0 ] );

		MyComparable previous, current;
		previous = (MyComparable) sorted[ 0 ];
		for( int i = 1; i < sorted.length; i++ )
		{
			current = (MyComparable) sorted[ i ];
			if( current.compareTo( previous ) != 0 ) {
				result.addElement( current );
				previous = current;
			}
		}	// for

		return result;
	}


	/**
	 * Uses <b>BubbleSort</b> to output the input array in ascending order.
	 * Note: Only succeeds, if all objects of the input array are comparable to each other
	 * and if they are comparable to the first element of the input array!!!
	 * 
	 * @param arr The input array of <code>MyComparable</code>s which should be sorted in <b>ascending</b> order.
	 * @return The input array, sorted in place.
	 */
	public static Object[ ] bubbleSort( Object[ ] arr ) {
		boolean swapped = true;
		int j = 0;
		while( swapped ) {
			swapped = false;
			j++;
			for( int i = 0; i < arr.length - j; i++ ) {
				MyComparable first = (MyComparable) arr[ i ];
				MyComparable second = (MyComparable) arr[ i + 1 ];
				if( first.compareTo( second ) > 0 ) {
					swap( arr, i, i + 1 );
					swapped = true;
				}
			}
		}
		return arr;
	}


	/**
	 * Private helper method for BubbleSort: this method exchanges two <code>int</code>s in 'a'.
	 * 
	 * @param a The array in which the exchanges should take place.
	 * @param one The index of the first number to be exchanged
	 * @param two The index of the second number to be exchanged
	 */
	private static void swap( int a[ ], int one, int two ) {
		int temp = a[ one ];
		a[ one ] = a[ two ];
		a[ two ] = temp;
	}


	/**
	 * Private helper method for BubbleSort: this method exchanges two <code>MyComparable</code>s in 'a'.
	 * 
	 * @param a The array in which the exchanges should take place.
	 * @param one The index of the first object to be exchanged
	 * @param two The index of the second object to be exchanged
	 */
	private static void swap( Object[ ] a, int one, int two ) {
		Object temp = a[ one ];
		a[ one ] = a[ two ];
		a[ two ] = temp;
	}
}
