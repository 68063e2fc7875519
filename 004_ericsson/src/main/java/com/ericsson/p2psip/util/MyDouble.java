package com.ericsson.p2psip.util;

/**
 * Fixed-point decimal split into an integer part, the digits after the point read as an int, and a
 * count of zeros that come before those digits (an int drops them).
 */
public class MyDouble {
    public static final int MAX_NUMBER_OF_DIGITS_AFTER_DP = 9;

    private short digitsBeforeDP;

    private int digitsAfterDP;

    private byte leadingZeros;

    /** True if the number was parsed from a negative value. */
    private boolean negative;

    public MyDouble(short n1, int n2, byte n3) {
        // A short parameter can never exceed Short.MAX_VALUE, so this check never throws.
        if (n1 > Short.MAX_VALUE)
            throw new IllegalArgumentException(
                    "MyDouble.<init>: Too large digitsBeforeDP value: " + n1);
        // More than 8 leading zeros plus at least one digit would not fit in the 9 kept fraction
        // digits.
        if (n3 > 8)
            throw new IllegalArgumentException(
                    "MyDouble.<init>: Too many leading zeros: " + n3);
        digitsBeforeDP = n1;
        digitsAfterDP = n2;
        leadingZeros = n3;
    }

    /**
     * Example: 3.05 gives "3.05", so left "3", right "05", leadingZeros 1, digitsAfterDP 5.
     */
    public MyDouble(double n) {
        String tmpStr = String.valueOf(n);
        int decimalPointPos;

        // Small values such as 1.2E-5 print in exponent form and have no plain digits to split, so
        // they are expanded first.
        if (tmpStr.indexOf("E-") > 0) {
            tmpStr = removeExp(tmpStr);
        }

        decimalPointPos = tmpStr.indexOf('.');
        String left = tmpStr.substring(0,decimalPointPos);
        String right = tmpStr.substring(decimalPointPos + 1);

        // Keeps at most 9 fraction digits so the value still fits in an int, since 999999999 is
        // under Integer.MAX_VALUE.
        if (right.length() > MAX_NUMBER_OF_DIGITS_AFTER_DP)
            right = right.substring(0,MyDouble.MAX_NUMBER_OF_DIGITS_AFTER_DP);

        leadingZeros = countLeadingZeros(right);
        // Throws NumberFormatException if the integer part is outside the short range.
        digitsBeforeDP = Short.parseShort(left);
        negative = left.startsWith("-");
        digitsAfterDP = Integer.parseInt(right);
    }

    /**
     * Converts a string representing a double number in the form of x.yyyE-z to the normal form.
     * 
     * @param n String e.g. 1.2E-5
     * @return String
     */
    public static String removeExp(String n) {
        // Example: "1.2E-5" makes "0." plus four zeros plus "12", giving "0.000012".
        String tmpStr = "0.";
        boolean isNegative = false;

        //Check if the number is negative.
        int dashIndex = n.indexOf("-");
        // The sign is removed here so that indexOf("E-") below finds the exponent marker and not
        // the sign.
        if (dashIndex == 0) {
            n = n.substring(1);
            isNegative = true;
        }

        //Get both part of the number around the exp. E.g. 1.2E-5 -> 1.2
        int expIndex = n.indexOf("E-");
        String left = n.substring(0,expIndex);
        String right = n.substring(expIndex + 2);

        //Create exp long string.
        int exp = Integer.parseInt(right);
        // Adds exp - 1 zeros because the one digit before the point in the mantissa supplies the
        // last place.
        for (int i = 0;i < (exp - 1);i++)
            tmpStr += "0";

        //Change rep to normal form.
        tmpStr = tmpStr + removeDecimalPoint(left);

        //If original number was negative, add dash back in position.
        if (isNegative)
            tmpStr = "-" + tmpStr;

        return tmpStr;
    }

    private static String removeDecimalPoint(String n) {
        char tmpArray[] = n.toCharArray();
        // Assumes exactly one '.' in the input; with none, the last write goes past the end of the
        // array.
        char resultAsCharArray[] = new char[tmpArray.length - 1];
        int j = 0;

        for (int i = 0;i < tmpArray.length;i++) {
            if (tmpArray[i] != '.') {
                resultAsCharArray[j] = tmpArray[i];
                j++;
            }//if
        }//for i

        return new String(resultAsCharArray);
    }

    private byte countLeadingZeros(String n1) {
        byte n;
        char charArray[] = n1.toCharArray();

        // Counts only up to the first non-zero char; an all-zero string returns its full length.
        for (n = 0;n < charArray.length;n++) {
            if (charArray[n] != '0') {
                break;
            }//if
        }//for n

        return n;
    }

    public String toString() {
        String tmpStr = "";

        for (int i=0; i<this.leadingZeros; i++)
            tmpStr += "0";

        // The leading zeros go back between the point and the digits, so 3, 5 and 1 print as
        // "3.05".
        // The short integer part cannot hold "-0", so a value between -1 and 0 takes its sign from
        // here.
        tmpStr = (negative && digitsBeforeDP == 0 ? "-" : "") + digitsBeforeDP + "." + tmpStr +
                digitsAfterDP;
        return tmpStr;
    }

    public int getLeadingZeros() {
        return leadingZeros;
    }

    public short getLHS() {
        return digitsBeforeDP;
    }

    public int getRHS() {
        return digitsAfterDP;
    }

    public double toDouble() {
        return Double.valueOf(this.toString()).doubleValue();
    }
}
