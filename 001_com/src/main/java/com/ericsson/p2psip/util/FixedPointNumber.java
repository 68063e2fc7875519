package com.ericsson.p2psip.util;

import java.math.BigDecimal;

/**
 * Converts doubles -> Fixed-Point and Fixed-Point -> doubles
 */
public class FixedPointNumber
{
    private final static int PRECISION         = 32;
    private final static int MAX_FRACTION_BITS = (PRECISION - 1);
    private       int        integerPart;
    private       int        fractionBits;
    /** True if the number was parsed from a negative value. */
    private       boolean    negative;

    public FixedPointNumber(double realDouble)
    {
        String str = String.valueOf(realDouble);
        str = ((str.indexOf("E-") > 0) ? FixedDecimal.expandScientific(str) : str);
        // Positive exponents remain, e.g. "1.0E7" becomes plain "10000000", so ".0" is appended to
        // give the split below a dot.
        if (str.indexOf('E') > 0)
        {
            str = new BigDecimal(str).toPlainString();
            str = ((str.indexOf('.') < 0) ? str + ".0" : str);
        }
        int dotPosition = str.indexOf('.');

        String intPartStr      = str.substring(0, dotPosition);                        // XXXXX
        String fractionPartStr = str.substring(dotPosition + 1);                       // XXXX
        // Throws NumberFormatException when the integer part exceeds the int range.
        integerPart            = Integer.parseInt(intPartStr);                         // int(XXXXX)
        // For -0.5 the integer part parses to 0, so the sign is kept separately; the two-int
        // constructor leaves it false.
        negative               = intPartStr.startsWith("-");

        final byte[] doubleBits = new byte[MAX_FRACTION_BITS + 1];

        if (fractionPartStr.length() > 9)
        {
            fractionPartStr = fractionPartStr.substring(0, 9);
        }
        double fractionPart = Double.valueOf("0." + fractionPartStr);
        double value = fractionPart;
        double value_temp = value;

        for (int i = 0; i <= MAX_FRACTION_BITS; i++)
        {
            // -1 marks slots never filled, so the copy loop below stops after the last real bit.
            doubleBits[i] = -1;         // default value
        }

        int bitPosition = 0;

        // Stops early once the remainder is exactly zero: 0.75 gives 1.5 → bit 1, then 1.0 → bit
        // 1, then 0.
        while (value_temp != 0.0 && bitPosition < MAX_FRACTION_BITS)
        {
            value_temp = nextBit(value_temp, doubleBits, bitPosition);
            bitPosition++;
        }

        int fractionBits = 0;
        int i            = 0;

        while (i < doubleBits.length && doubleBits[i] != (byte) -1)
        {
            // The first bit goes to position 31, the next to 30, so 0.75 sets positions 31 and 30.
            fractionBits = BitUtils.setBit(fractionBits, (MAX_FRACTION_BITS - i), doubleBits[i]);
            i++;
        }

        this.fractionBits = fractionBits;
    }

    public FixedPointNumber(int integerPart, int fractionBits)
    {
        this.integerPart = integerPart;
        this.fractionBits = fractionBits;
    }

    public double toDouble()
    {
        // Number of top bits to read: for 0.75 the lowest set bit is 30, giving 2 terms, 1/2 +
        // 1/4. A zero word gives 0 terms.
        int lsb = (PRECISION - lowestSetBit(fractionBits));
        double m = 0;
        int    j = 1;

        for (int i = 0; i < lsb; i++)
        {
            m += (BitUtils.getBit(fractionBits, (PRECISION - j))) * (1.0 / P2ppUtils.twoToPowerOptimized(i + 1));
            j++;
        }

        Double db = new Double(m);
        String dbStr = db.toString();
        dbStr = ((dbStr.indexOf("E-") > 0) ? FixedDecimal.expandScientific(dbStr) : dbStr);
        // Drops the leading "0" of e.g. "0.75", leaving ".75" to append after the integer text.
        dbStr = dbStr.substring(1);

        Integer intObj = new Integer(integerPart);
        // The int integer part cannot hold "-0", so a value between -1 and 0 takes its sign from here.
        String intStr = (negative && integerPart == 0 ? "-" : "") + intObj.toString();

        StringBuffer res = new StringBuffer();
        res = res.append(intStr);
        res = res.append(dbStr);

        return Double.parseDouble(res.toString());
    }
    
    private int lowestSetBit(int fractionBits)
    {
        for (int i = 0; i < PRECISION; i++)
        {
            if (BitUtils.getBit(fractionBits, i) == 1)
            {
                return i;
            }
        }

        // No bit set: toDouble then reads no fraction bits.
        return PRECISION;
    }

    private double nextBit(double value, byte[] doubleBits, int currentBit)
    {
        if (currentBit >= MAX_FRACTION_BITS)
        {
            throw new NumberFormatException("MyDouble2.toBinary( ): Max number of bits exceeded: " + currentBit);
        }

        // get next bit
        double  doubled  = 2 * value;
        // Doubling shifts the next binary digit into the units place; subtracting 1 keeps the
        // remainder below 1.
        boolean bitValue = (doubled >= 1) ? true : false;

        if (bitValue == true)
        {
            doubleBits[currentBit] = (byte) 1;
            doubled               -= 1;
        }
        else
        {
            doubleBits[currentBit] = (byte) 0;
        }

        currentBit++;

        return doubled;
    }

    public int getFractionBits()
    {
        return fractionBits;
    }

    public int getIntegerPart()
    {
        return integerPart;
    }
}
