package com.ericsson.p2psip.util;

import java.math.BigDecimal;

/**
 * Holds a fraction as 31 binary fraction bits, stored high bit first from bit 31 down, next to an
 * int integer part.
 */
public class MyDouble2 {
    private static final int NUMBER_OF_BITS_IN_INT = 32;

    private static final int MAX_NUMBER_OF_BITS = 31;

    private int integerPart;

    private int decimalPart;

    /** True if the number was parsed from a negative value. */
    private boolean negative;

    public MyDouble2(double value) {
        String valueStr = String.valueOf(value);
        int decimalPointPos;
        int i;
        // One slot per bit. A -1 marks an unused slot, since 0 and 1 are real bit values.
        byte ret[] = new byte[NUMBER_OF_BITS_IN_INT];

        // Convert from exponential notation to the normal form if needed.
        if (valueStr.indexOf("E-") > 0) {
            valueStr = MyDouble.removeExp(valueStr);
        } else if (valueStr.indexOf('E') > 0) {
            valueStr = new BigDecimal(valueStr).toPlainString();
            if (valueStr.indexOf('.') < 0)
                valueStr = valueStr + ".0";
        }

        decimalPointPos = valueStr.indexOf('.');
        String left = valueStr.substring(0,decimalPointPos);
        String right = valueStr.substring(decimalPointPos + 1);

        this.integerPart = Integer.parseInt(left);
        this.negative = left.startsWith("-");

        // Change maximum length of a number to 9
        if (right.length() > MyDouble.MAX_NUMBER_OF_DIGITS_AFTER_DP)
            right = right.substring(0,MyDouble.MAX_NUMBER_OF_DIGITS_AFTER_DP);

        // First set each bit to -1. This is used to know where to stop in a later
        // 'for' loop.
        for (i = 0;i < NUMBER_OF_BITS_IN_INT;i++)
            ret[i] = -1;

        // Create an array of bytes representing the decimal part in binary format.
        double decValue = Double.valueOf("0." + right).doubleValue();
        // Each step doubles the fraction and takes the carry as the next bit. Example: 0.75 gives
        // 1, then 1, then stops at 0.
        for (i = 0;(decValue != 0) && (i < MAX_NUMBER_OF_BITS);i++) {
            // Continue until the number is 0 or MAX_NUMBER_OF_BITS is reached.
            decValue = toBinary(decValue,ret,i);
        }//for i

        int tmp = 0;

        // Change the bytes representing the decimal part to an int.
        for (i = 0;(i < ret.length) && (ret[i] != -1);i++) {
            // Bit i of the expansion goes to bit position 31 - i, so the first halves bit sits
            // highest.
            tmp = BitOperations.setBitInInt(tmp,(MAX_NUMBER_OF_BITS - i),ret[i]);
        }//for i

        this.decimalPart = tmp;
    }

    public MyDouble2(int integerPart, int decimalPart) {
        this.integerPart = integerPart;
        this.decimalPart = decimalPart;
    }

    public double toDouble( ) {

        // Get the pos of the last bit in "decimalPart". The other bits can be ignored
        // when calculating the double value.
        int temp = this.getPosOfLastNonZeroBit(this.decimalPart);
        int powerOfTwo = 1;
        double ret = 0;
        double decValue = 0;

        // Gives the number of bits to read from the top. If decimalPart is 0, temp is 32 and this
        // gives 0.
        temp = NUMBER_OF_BITS_IN_INT - temp;

        // Calculate the double value of the decimal part.
        for (int i = 0;i < temp;i++) {
            // The bit read from position 32 - (i + 1) is weighted by 1/2^(i+1).
            ret = BitOperations.getBitInInt(decimalPart,NUMBER_OF_BITS_IN_INT
                    - (i + 1))
                    * (1.0 / P2ppUtils.twoToPowerOptimized(powerOfTwo));
            decValue = decValue + ret;
            powerOfTwo++;
        }//for i

        ret = decValue;
        Double d = new Double(ret);
        String rightStr = d.toString();

        if (rightStr.indexOf("E-") > 0)
            rightStr = MyDouble.removeExp(rightStr);

        // Drops the leading "0" of "0.xxx" so that only ".xxx" is joined to the integer part.
        rightStr = rightStr.substring(1);

        // The int integer part cannot hold "-0", so a value between -1 and 0 takes its sign from
        // here.
        String leftStr = (this.negative && this.integerPart == 0 ? "-" : "")
                + new Integer(this.integerPart).toString();
        return Double.parseDouble(leftStr + rightStr);
    }

    /**
     * Finds position of the last non-zero bit in "n".
     * 
     * @param n int
     * @return int
     */
    private int getPosOfLastNonZeroBit(int n) {
        for (int i = 0;i < NUMBER_OF_BITS_IN_INT;i++) {
            if (BitOperations.getBitInInt(n,i) == 1)
                return i;
        }//for i

        // If all bits are zero return 32.
        return NUMBER_OF_BITS_IN_INT;
    }

    /**
     * Doubles n1 and writes the integer carry as bit n3 of n2. The increment of n3 has no effect
     * outside.
     */
    private double toBinary(double n1,byte[] n2,int n3) {
        if (n3 >= MAX_NUMBER_OF_BITS)
            throw new NumberFormatException(
                    "MyDouble2.toBinary( ): Max number of bits exceeded: " + n3);

        n1 = n1 * 2;
        if (n1 >= 1) {
            n2[n3] = 1;
            n1 = n1 - 1;
        } else {
            n2[n3] = 0;
        }
        n3++;
        return n1;
    }

    public int getDecimalPart( ) {
        return this.decimalPart;
    }

    public int getIntegerPart( ) {
        return this.integerPart;
    }
}
