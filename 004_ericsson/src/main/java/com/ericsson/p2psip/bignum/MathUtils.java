package com.ericsson.p2psip.bignum;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.math.Bit;
import com.ericsson.p2psip.math.BitPos;
import com.ericsson.p2psip.math.MyComparable;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.MyPair;

import java.util.Vector;

/**
 * Math methods for use in connection with 'Bignum' objects.
 * 
 * The methods include basic mathematical operations on bignums (objects of 'ByteArray') such as
 * addition and subtraction, and some statistical methods, i.e. 'mean' and 'mode', as well some
 * fundamental methods such as rounding.
 * 
 */

public class MathUtils {

  /**
   * Multiply one bignum ( = 'first' or 'second' ) with another. <br>
   * <br>
   * Repeated additions and bitwise-shiftings are used to implement the multiply algorithm.
   * 
   * @param first
   * @param second
   * @return the product of the two bignums.
   * @exception NumberFormatException
   *              when the product of the bignums is an overflow.
   */
  public static ByteArray multiply(ByteArray first, ByteArray second) {

    // The cursor starts at the least significant bit of 'second' and walks left.
    BitPos cursor = new BitPos(first.getLength() - 1, 0, first.getLength());
    ByteArray newNum = new ByteArray((byte) 0, first.getLength());

    // 'newNum' is the result, 'addend2' is the current shifted value of the 'first'
    // bignum.
    ByteArray addend1;
    // A copy, because the shifts on addend2 below change it in place.
    ByteArray addend2 = new ByteArray(first);
    AddResult addResult;
    boolean doShift = false; // because the first (rightmost) bit needs no shift.
    boolean lostBits = false; // set once a shift of addend2 has pushed a 1 past the top bit.
    int bit;

    // Go through the bits of the 'second' num starting at the least
    // significant (rightmost) bit and going to the left one bit at a time:
    // ---------------------------------------------------------------------
    while (true) {

      // Get this bit in the 'second' ByteArray:
      // ---------------------------------------
      bit = second.getBit(cursor);

      // Continue shifting the 'num' ByteArray by one bit to the left:
      // -------------------------------------------------------------
      if ((doShift == false))
        doShift = true;
      else {
        lostBits = lostBits || addend2.getBitAt(0) == 1;
        addend2.shiftLeftWithCarry();
      }

      if (bit == 1) {
        addend1 = newNum;
        addResult = add(addend1, addend2);
        // A carry out of the top bit, or bits that addend2 lost when it was shifted past the top,
        // count as overflow.
        if ((addResult.getOverflow() > 0) || lostBits)
          throw new NumberFormatException(
                  "MathUtils.multiply( ): The product of the ByteArrays exceeds the maximum!");
        else {
          newNum = addResult.getSum();
        }
      } // if bit == 1

      // The top bit of the first byte is the last one to be used.
      if (cursor.isFirstPos())
        break;
      cursor.incrementPos();

    } // while

    return newNum;

  } // multiply( )

  /**
   * Divide a bignum by a (relatively small) positive integer value.
   * 
   * @param divisor
   *          an integer value that is the divisor
   * @return the quotient as a ByteArray.
   * @exception IllegalArgumentException
   *              when the value of the divisor is zero.
   */
  public static ByteArray divideByInt(ByteArray first, int divisor) {
    // The ByteArray(int, int) constructor needs first to be at least 4 bytes long; a divisor of 0
    // throws from divide.
    return divide(first, new ByteArray(divisor, first.getLength()));
  }

  /**
   * Divide a bignum by a (relatively small) positive long integer value.
   * 
   * @param divisor
   *          a long integer value that is the divisor
   * @return the quotient as a ByteArray.
   * @exception IllegalArgumentException
   *              when the value of the divisor is zero.
   */
  public static ByteArray divideByLong(ByteArray first, long divisor) {
    // Needs first to be at least 8 bytes long.
    return divide(first, new ByteArray(divisor, first.getLength()));
  }

  /**
   * Divide the 'first' number by the 'second'.
   * 
   * @param first
   *          a ByteArray object.
   * @param second
   *          a ByteArray object.
   * @return the quotient as a ByteArray.
   * @exception IllegalArgumentException
   *              when the value of the divisor is zero.
   */
  public static ByteArray divide(ByteArray first, ByteArray second) {

    P2pSipLogger.getInstance("MathUtils");

    int length = first.getLength();

    // Check the divisor first...
    // --------------------------
    BitPos divisorMSBit = second.findMostSignificantBit();
    // An undefined position means the divisor has no set bit, i.e. it is zero.
    if ((divisorMSBit.isEmpty()))
      throw new IllegalArgumentException("MathUtils.divide( ): Divisor is zero!");

    // Check if dividend is zero first:
    // --------------------------------
    BitPos dividendMSBit = first.findMostSignificantBit();
    if ((dividendMSBit.isEmpty()))
      return new ByteArray(new byte[first.getLength()]); // i.e. return 0

    int count;

    // initLength is the width of the divisor in bits, from its highest set bit down to the end.
    int initLength = divisorMSBit.getBitPosFromRight();

    // Compares the leading divisor-width bits of the dividend with the divisor; if they are
    // smaller one more bit is taken, so the first trial remainder is at least the divisor.
    switch (first.compareSubsequence(divisorMSBit, dividendMSBit, initLength, second)) {
    case 0:
      count = initLength;
      break;

    case -1:
      count = initLength + 1;
      break;

    case 1:
      count = initLength;
      break;

    default:
      throw new RuntimeException(
              "MathUtils.divide( ): Invalid return value from ByteArray.compareSubsequence");
    }

    Vector bits = new Vector();
    ByteArray remainderFromPrevStep; // initially set to the leading bits of the first num
    ByteArray remainderFromCurrStep; // the result of subtracting the divisor from the
    // previous remainder.

    // The leading bits that are common in width with divisor
    remainderFromPrevStep = first.takeLeadingBits(dividendMSBit, count);

    // Loop through the remaining bits of the first num, i.e. up to the LSBit at
    // length - 1..

    BitPos goodRemainderPos = dividendMSBit;
    // This moves dividendMSBit itself, since no copy is made; it now marks the last dividend bit
    // taken into the remainder.
    goodRemainderPos.decrementPos(count - 1);
    int subtractResult;

    // Long division: each step gives one quotient bit, then the remainder is shifted and takes the
    // next dividend bit.
    while (!goodRemainderPos.isLastPos()) {

      subtractResult = remainderFromPrevStep.compareTo(second);

      if (subtractResult >= 0) { // remainder >= divisor. Then we get the
        // quotient bit 1

        bits.addElement(new Bit(true));

        remainderFromCurrStep = subtract(remainderFromPrevStep, second);

        remainderFromCurrStep.shiftLeftWithCarry();

        // Get the next bit from the first num...
        // -------------------------------------------------
        goodRemainderPos.decrementPos();
        int nextFirstBit = first.getBit(goodRemainderPos);
        // After the shift the lowest bit is 0, so setting it puts the next dividend bit in place.
        remainderFromCurrStep.setBit(new BitPos(length - 1, 0, length), nextFirstBit);

        remainderFromPrevStep = remainderFromCurrStep;

      }

      else { // we get a 0 !

        bits.addElement(new Bit(false));

        goodRemainderPos.decrementPos();

        // Shift left the remainder and get a new bit from the first num...
        remainderFromPrevStep.shiftLeftWithCarry();
        int nextFirstBit = first.getBit(goodRemainderPos);
        remainderFromPrevStep.setBit(new BitPos(length - 1, 0, length), nextFirstBit);

      }

    } // while

    // The last quotient bit:
    // --------------------------------------------------------------------------
    if (remainderFromPrevStep.compareTo(second) >= 0) {
      bits.addElement(new Bit(true));
    } else {
      bits.addElement(new Bit(false));
    }

    // From 'bits' vector create the ByteArray-result.
    // The least significant bit is at the very end of the vector,
    // so we move through it from end to start...
    // ------------------------------------------------------------------------
    Bit nextBit;
    BitPos countPos = new BitPos(length - 1, 0, length);
    int angb;
    ByteArray result = new ByteArray(new byte[length]);

    for (int i = bits.size() - 1; i >= 0; i--) {
      nextBit = (Bit) bits.elementAt(i);
      angb = nextBit.getIntValue();
      result.setBit(countPos, angb);
      // The position stays on the first bit, so extra quotient bits would overwrite it instead of
      // running off the array.
      if (countPos.isFirstPos() == false)
        countPos.incrementPos();
    }

    return result;

  } // divide( )

  /**
   * Subtract the number 'subtrahend' from the number 'minuend'.
   * 
   * @param minuend
   *          the number to subtract from.
   * @param subtrahend
   *          the number to subtract.
   * @return the difference as a new ByteArray.
   */
  public static ByteArray subtract(ByteArray minuend, ByteArray subtrahend) {

    // Check that both byte arrays are of same length!
    // -----------------------------------------------
    if (minuend.getLength() != subtrahend.getLength())
      throw new IllegalArgumentException(
              "MathUtils.subtract2( ): The Peer-IDs are of different length!");

    // Compares subtrahend with minuend, so -1 here means the minuend is larger.
    switch (subtrahend.compareTo(minuend)) {

    // minuend > subtrahend :
    // -------------------------------------------------------------
    case -1:

      byte[] one = minuend.getBytes();

      byte[] two = subtrahend.getBytes();
      byte oneB;
      byte twoB;

      byte[] result = new byte[minuend.getLength()];
      // The top byte is subtracted without borrowing; later bytes borrow from it through result[].
      result[0] = (byte) ((one[0] & 0xff) - (two[0] & 0xff));

      for (int i = 1; i < result.length; i++) {

        // &0xff is the mask to get the int value of the byte :
        // ---------------------------------------------------
        oneB = one[i];
        twoB = two[i];

        if ((oneB & 0xff) >= (twoB & 0xff))

          // Do a simple subtraction if oneB >= twoB :
          // -----------------------------------------
          result[i] = (byte) ((oneB & 0xff) - (twoB & 0xff));

        else {// oneB < twoB : need to 'borrow'

          // Borrow: need to get to the first byte that is not 0 to the left in
          // result[] :
          // --------------------------------------------------------------------------------
          boolean foundSubtractableBit = false;
          // Borrowing goes left through bytes already written: zeros become 0xff until a non-zero
          // byte is decremented. Since minuend > subtrahend, such a byte is always found.
          for (int j = i - 1; foundSubtractableBit == false; j--) {

            if (result[j] == 0)
              result[j] = (byte) 0xff;
            else {// result[j] != 0 :

              result[j] = (byte) (result[j] - 1);
              foundSubtractableBit = true;
            }

          } // for (foundSubtractableBit)

          // Do the subtraction :
          // --------------------

          int newByteValue = BitOperations.mergeBytesToInt((byte) 0, (byte) 0, (byte) 1, one[i]);
          newByteValue -= (two[i] & 0xff);
          result[i] = (byte) newByteValue;

        } // borrowing case

      } // for i

      return new ByteArray(result);

    // minuend == subtrahend :
    // --------------------------
    case 0:

      byte[] toReturn = new byte[subtrahend.getLength()];
      return new ByteArray(toReturn);

    // minuend < subtrahend :
    // -------------------------
    case +1:

      throw new IllegalArgumentException(
              "MathUtils.subtract2( ): Argument 'second' is larger than argument 'first'!");

    default:
      throw new RuntimeException(
              "MathUtils.subtract2( ): Invalid return value from ByteArray.compare( )");
    }

  } // subtract( )

  /**
   * Take the sum of two bits and the carry over bit (a value between 0 and 3), set the resulting
   * bit at the given position and return the new carry over bit.
   */
  public static int setSumBit(int sum, byte[] byteAry, int byteNo, int offset) {

    int carryOver = 0;

    // sum is at most 3 (two bits and a carry); any other value leaves the bit as it is and returns
    // carry 0.
    if (sum == 0) {
      byteAry[byteNo] = BitOperations.setBitInByte(byteAry[byteNo], offset, 0);
      carryOver = 0;
    } else if (sum == 1) {
      byteAry[byteNo] = BitOperations.setBitInByte(byteAry[byteNo], offset, 1);
      carryOver = 0;
    } else if (sum == 2) {
      byteAry[byteNo] = BitOperations.setBitInByte(byteAry[byteNo], offset, 0);
      carryOver = 1;
    } else if (sum == 3) {
      byteAry[byteNo] = BitOperations.setBitInByte(byteAry[byteNo], offset, 1);
      carryOver = 1;
    }

    return carryOver;

  } // setSumBit( )

  /**
   * Add two bignums.
   * 
   * @param augend
   * @param addend
   * @return an object with the result of the addition in it, and a value that tells if an overflow
   *         error occurred.
   */
  public static AddResult add(ByteArray augend, ByteArray addend) {

    int carryOver = 0;
    byte[] pByteAry1 = augend.getBytes();
    byte[] pByteAry2 = addend.getBytes();
    int length = augend.getLength();
    byte[] resultByteAry = new byte[length];
    int noDataLossError = 0;

    int byteValue1 = 0;
    int byteValue2 = 0;
    int sumByteValue = 0; // the result of adding byte1 and byte2

    // Go through the bits from the end of the bignum towards the
    // beginning and perform the addition
    // -------------------------------------------------------------------------
    for (int currentByte = length - 1; currentByte >= 0; currentByte--) {

      for (int currentBitOffset = 0; currentBitOffset < 8; currentBitOffset++) {

        // Check the sum of these bit and the carry over bit:
        // --------------------------------------------------
        sumByteValue = BitOperations.getBitInByte(pByteAry1[currentByte], currentBitOffset)
                + BitOperations.getBitInByte(pByteAry2[currentByte], currentBitOffset) + carryOver;

        carryOver = setSumBit(sumByteValue, resultByteAry, currentByte, currentBitOffset);
        if (sumByteValue >= 2) {
          // A carry out of the top bit means the sum no longer fits in length bytes; it is counted
          // and the result is the truncated sum.
          if (currentByte == 0 && currentBitOffset == 7)
            noDataLossError += 1;
        }

      } // for ( offsetInByte )

    } // for ( currentByte )

    ByteArray resultID = new ByteArray(resultByteAry, length);
    return new AddResult(resultID, noDataLossError);

  } // add( )

  /**
   * Sort an integer array into ascending order.
   * 
   * Sorting method used is that of Bubble sort which is quite inefficient for an array with many
   * elements.
   * 
   * @param array
   *          an array of integers to sort.
   * @return the input array after it has been sorted in ascending order.
   */
  public static int[] sortInts(int[] array) {

    boolean outerChangeFlag = true;
    int passes = 0;

    while (outerChangeFlag == true) {

      outerChangeFlag = false;
      passes++;

      // Each pass moves the largest remaining value to the end, so the last 'passes' slots are
      // final and skipped.
      for (int i = 0; i < (array.length - passes); i++) {
        if (array[i] > array[i + 1]) {
          swap(array, i, i + 1);
          outerChangeFlag = true;
        }
      } // for ...

    } // while ( outerChangeFlag )

    return array;
  }

  /**
   * Compute the mode of a set of numbers.
   * 
   * This is done by first creating an item->frequency Vector, and then collecting the items whose
   * frequency equals the max frequency. Finally, in case of ties for the mode value, the rounded
   * mean of the tied items is returned.
   * 
   * @param array
   *          an int[] array.
   * @return an integer value being the statistical mode of the given sample
   */
  public static int computeMode(int array[]) {

    P2pSipLogger.getInstance("MathUtils");

    // An empty array makes the function return 0, since no frequency exceeds the starting value.
    if (array.length == 1)
      return array[0];

    // Returns a vector of MyPair objects as (value, frequency) pairs :
    // --------------------------------------------------------
    Vector frequencies = toFrequencyPairs(array);

    // Check those frequency values to determine the mode value(s) :
    // --------------------------------------------------------------
    MyPair nextMyPair;
    int frequency;
    int maxFreq = 0; // the element whose frequency equals this value should be
    // returned as the result.
    int maxFreqCount = 0; // number of elements with the max frequency

    for (int i = 0; i < frequencies.size(); i++) {

      nextMyPair = (MyPair) frequencies.elementAt(i);
      frequency = ((Integer) (nextMyPair.getSecond())).intValue();

      // Check if this frequency is the hightest so far.
      // If ==, count one more element with this frequency.
      // -----------------------------------------------
      if (frequency > maxFreq) {
        maxFreq = frequency;
        maxFreqCount = 1;
      } else if (frequency == maxFreq) {
        maxFreqCount++;
      }

    } // for i

    // Ties between several values give their mean, rounded by round(); e.g. modes 2 and 5 give
    // 3.5, which rounds to 4.
    Vector uniqueElems = filterByCount(frequencies, maxFreq);

    // Mode is computed :
    // ------------------
    if (uniqueElems.size() == 1)
    {
      return ((Integer) uniqueElems.firstElement()).intValue();
    } else {
      double sum = 0;
      for (int i = 0; i < uniqueElems.size(); i++) {
        sum += ((Integer) uniqueElems.elementAt(i)).intValue();
      } // for i

      // The mean is of the tied values, not of the whole sample.
      return round(sum / uniqueElems.size());
    }

  } // computeMode( )

  /**
   * Round to the nearest integer, with halves rounded up. Only works for positive values.
   */
  public static int round(double number) {

    int intPart = (int) (number);
    // For negative numbers (int) truncates toward zero, so -2.7 gives -2, not -3.
    if (number >= (intPart + 0.5))
      return (intPart + 1);
    return intPart;
  } // round( )

  /** Used by computeMode( ). */
  private static Vector filterByCount(Vector v, int count) {

    Vector result = new Vector();
    for (int i = 0; i < v.size(); i++) {
      MyPair e = (MyPair) v.elementAt(i);
      if (((Integer) e.getSecond()).intValue() == count)
        result.addElement(e.getFirst());
    }

    return result;

  } // filterByCount( )

  /**
   * The method returns in a Vector the unique elements of the argument array and for each such
   * element registers in the same Vector the frequency of occurence of the element in the array.
   * The argument array is sorted in place.
   * 
   * In short, transforms an int[] into a Vector of MyPair's as follows : [(item1, freq1), (item2,
   * freq2), ...].
   * 
   * @param array
   *          an int[] array.
   * @return a Vector with (element, frequency) tuples wrapped as a MyPair object.<br>
   *         Note. The frequency is returned as an 'Integer' object so in the caller of this
   *         method, after a downcast, you need to get the -Value on the 'Integer' object.
   */
  public static Vector toFrequencyPairs(int[] array) {

    Vector toReturn = new Vector();

    // A single element needs no sort; an empty array returns an empty Vector.
    if (array.length == 1) {
      toReturn.addElement(new MyPair(new Integer(array[0]), new Integer(1)));
      return toReturn;
    }

    int currentValue;
    int currentFreq;
    // Sorts the caller's array in place; equal values become adjacent so each run can be counted.
    array = sortInts(array);
    int i = 0;

    // --------------------------------------------------------
    while (i < array.length) {

      currentValue = array[i];
      currentFreq = 0;

      // Counts the run of equal values that starts at i, leaving i on the first different value.
      while (i < array.length && currentValue == array[i]) {
        i++;
        currentFreq++;
      }

      toReturn.addElement(new MyPair(new Integer(currentValue), new Integer(currentFreq)));

    }// while

    return toReturn;

  } // toFrequencyPairs( )

  /**
   * Sort the given bignums and return the distinct ones in ascending order.
   */
  public static Vector sortedUnique(Object[] elems) {

    Object[] sorted = sortObjects(elems);
    Vector result = new Vector();
    // Throws ArrayIndexOutOfBoundsException for an empty array; elems is also sorted in place.
    result.addElement(sorted[0]);

    MyComparable previous = (MyComparable) sorted[0];
    MyComparable current = null;
    for (int i = 1; i < sorted.length; i++) {
      current = (MyComparable) sorted[i];
      // Duplicates are adjacent after the sort, so comparing with the last kept element is enough.
      if (current.compareTo(previous) != 0) {
        result.addElement(current);
        previous = current;
      }
    }

    return result;

  } // sortedUnique( )

  /**
   * Sort objects that implement 'MyComparable' into ascending order.
   * 
   * Sorting method used is that of Bubble sort which is quite inefficient for an array with many
   * elements.
   * 
   * @param array
   *          an array of objects to sort.
   * @return the input array after it has been sorted in ascending order.
   */
  public static Object[] sortObjects(Object array[]) {

    boolean outerChangeFlag = true;
    int passes = 0;

    while (outerChangeFlag == true) {

      outerChangeFlag = false;
      passes++;

      for (int i = 0; i < (array.length - passes); i++) {

        // Ordered with compareWith, so all elements must be ByteArrays of the same length.
        if (((MyComparable) array[i]).compareTo((MyComparable) array[i + 1]) > 0) {
          swap(array, i, i + 1);
          outerChangeFlag = true;
        }
      } // for ...

    } // while ( outerChangeFlag )

    return array;

  } // sortObjects( )

  private static void swap(int array[], int pos1, int pos2) {
    int dummy = array[pos1];
    array[pos1] = array[pos2];
    array[pos2] = dummy;
  }

  private static void swap(Object array[], int pos1, int pos2) {
    Object dummy = array[pos1];
    array[pos1] = array[pos2];
    array[pos2] = dummy;
  }

} // end-of-class
