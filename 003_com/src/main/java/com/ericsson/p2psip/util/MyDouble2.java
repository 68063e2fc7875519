package com.ericsson.p2psip.util;

import java.math.BigDecimal;

/**
 * Represents a double value in another form.
 */
public class MyDouble2 {

	private static final int NUMBER_OF_BITS_IN_INT = 32;
	private static final int MAX_NUMBER_OF_BITS = 31;

	private int integerPart;

	private int decimalPart;

	/**
	 * True if the number was parsed from a negative value.
	 */
	private boolean negative;

	/**
	 * Constructor.
	 * 
	 * @param d
	 *          The double to be represented.
	 */
	public MyDouble2(double d) {
		String dStr = String.valueOf(d);
		// Exponent forms are expanded first so the text always has a single decimal point to split
		// on.
		if (dStr.indexOf("E-") > 0) {
			dStr = MyDouble.removeExp(dStr);
		} else if (dStr.indexOf('E') > 0) {
			dStr = new BigDecimal(dStr).toPlainString();
			if (dStr.indexOf('.') < 0)
				dStr = dStr + ".0";
		}
		int posOfDP = dStr.indexOf('.');
		String firstPart = dStr.substring(0, posOfDP);
		String secondPart = dStr.substring(posOfDP + 1);
		this.integerPart = Integer.parseInt(firstPart);
		this.negative = firstPart.startsWith("-");
		if (secondPart.length() > MyDouble.MAX_NUMBER_OF_DIGITS_AFTER_DP) {
			secondPart = secondPart.substring(0, MyDouble.MAX_NUMBER_OF_DIGITS_AFTER_DP);
		}
		// A slot holding -1 marks where the fraction expansion stopped.
		byte[] array = new byte[NUMBER_OF_BITS_IN_INT];
		for (int i = 0; i < NUMBER_OF_BITS_IN_INT; i++) {
			array[i] = -1;
		}
		secondPart = "0." + secondPart;
		double decimal = Double.valueOf(secondPart).doubleValue();
		int currentPos = 0;
		double temp = decimal;
		// At most 31 binary fraction digits are produced; an exact fraction such as 0.5 stops
		// early.
		while (temp != 0 && currentPos < MAX_NUMBER_OF_BITS) {
			temp = toBinary(temp, array, currentPos);
			currentPos++;
		}
		int value = 0;
		for (int i = 0; i < array.length && array[i] != -1; i++) {
			// The first fraction bit goes into bit 31, so 0.5 is stored as 0x80000000, a negative
			// int.
			value = BitOperations.setBitInInt(value, (MAX_NUMBER_OF_BITS) - i,
					array[i]);
		}
		this.decimalPart = value;
	}

	/**
	 * Constructor.
	 * 
	 * @param integerPart
	 *          Integer part of a double.
	 * @param decimalPart
	 *          Decimal part of a double.
	 */
	public MyDouble2(int integerPart, int decimalPart) {
		this.integerPart = integerPart;
		this.decimalPart = decimalPart;
	}

	/**
	 * Converts this value back to a primitive double.
	 * 
	 * @return The double value.
	 */
	public double toDouble() {
		// If decimalPart is zero this returns 32 and the loop below reads no bit.
		int posOfLastNonZero = getPosOfLastNonZeroBit(decimalPart);
		// Only the bits down to the lowest set bit contribute to the sum.
		int bitPos = NUMBER_OF_BITS_IN_INT - posOfLastNonZero;
		int pow = 1;
    double sum = 0;
		for (int i = 0; i < bitPos; i++) {
			int bit = BitOperations.getBitInInt(decimalPart, (NUMBER_OF_BITS_IN_INT)
					- (i + 1));
			double d = 1.0 / P2ppUtils.twoToPowerOptimized(pow);
			double toAdd = bit * d;
			sum += toAdd;
			pow++;
		}
		String dStr = new Double(sum).toString();
		if (dStr.indexOf("E-") > 0) {
			dStr = MyDouble.removeExp(dStr);
		}
		// Drops the leading "0" from "0.xxx" so the fraction can be appended directly to the
		// integer text.
		dStr = dStr.substring(1);
		// The int integer part cannot hold "-0", so a value between -1 and 0 takes its sign from
		// here.
		String iStr = (negative && integerPart == 0 ? "-" : "") + new Integer(integerPart).toString();
		return Double.parseDouble(iStr + dStr);
	}

	/**
	 * Gets the position of the lowest set bit in a specified 'value'.
	 * 
	 * @param value
	 *          An int that represents a value of bits.
	 * @return The pos. of the lowest set bit, or 32 if none is set.
	 */
	private int getPosOfLastNonZeroBit(int value) {
		for (int i = 0; i < NUMBER_OF_BITS_IN_INT; i++) {
			byte bit = BitOperations.getBitInInt(value, i);
			if (bit == 1) { return i; }
		}
		return NUMBER_OF_BITS_IN_INT;
	}

	/**
	 * Converts a decimal double number to a binary value.
	 * 
	 * @param decimal
	 * @param array
	 * @param currentPos
	 * @return The modified decimal.
	 */
	private double toBinary(double decimal, byte[] array, int currentPos) {
		// Keeps writes within the 31 positions that the constructor expects.
		if (currentPos >= MAX_NUMBER_OF_BITS) {
			throw new NumberFormatException(
					"MyDouble2.toBinary( ): Max number of bits exceeded: "
							+ currentPos);
		}
		double temp = decimal * 2.0; // shift one bit to the left

		if (temp >= 1.0) {
			// One bit to the left of the decimal point is now a 1
			array[currentPos] = 1;
			temp = temp - 1.0; // retain only the fractional part
		} else {
			// One bit to the left of the decimal point is a 0
			array[currentPos] = 0;
		}
		// Only the local copy changes; the caller advances its own position.
		currentPos++;
		return temp;
	}

	/**
	 * Gets the decimal part.
	 * 
	 * @return Decimal part of double.
	 */
	public int getDecimalPart() {
		return decimalPart;
	}

	/**
	 * Gets the integer part.
	 * 
	 * @return Integer part of double.
	 */
	public int getIntegerPart() {
		return integerPart;
	}
}
