package com.ericsson.p2psip.util;

/**
 * Represents a double value.
 */
public class MyDouble {

	private short digitsBeforeDP;

	private int digitsAfterDP;

	private byte leadingZeros;

	/**
	 * True if the number was parsed from a negative value.
	 */
	private boolean negative;

	/**
	 * Maximum number of digits kept after the decimal point.
	 */
	public static final int MAX_NUMBER_OF_DIGITS_AFTER_DP = 9;

	/**
	 * Constructor.
	 * 
	 * @param digitsBeforeDP
	 *          Digits before decimal point.
	 * @param digitsAfterDP
	 *          Digits after decimal point.
	 * @param leadingZeros
	 *          Number of leading zeros after the decimal point
	 */
	public MyDouble(short digitsBeforeDP, int digitsAfterDP, byte leadingZeros) {
		// A short can never exceed Short.MAX_VALUE, so this check never fires.
		if (digitsBeforeDP > Short.MAX_VALUE) {
			throw new IllegalArgumentException("MyDouble.<init>: "
					+ "Too large digitsBeforeDP value: " + digitsBeforeDP);
		}
		// The limit is 8, so at least one significant digit always fits within the nine kept
		// digits.
		if (leadingZeros > MAX_NUMBER_OF_DIGITS_AFTER_DP - 1) {
			throw new IllegalArgumentException("MyDouble.<init>: "
					+ "Too many leading zeros: " + leadingZeros);
		}
		this.digitsBeforeDP = digitsBeforeDP;
		this.digitsAfterDP = digitsAfterDP;
		this.leadingZeros = leadingZeros;
	}

	/**
	 * Constructor.
	 * 
	 * @param d
	 *          Any primitive double number
	 */
	public MyDouble(double d) {
		String dStr = String.valueOf(d);
		// Small values such as 1.23E-5 print in exponent form and are rewritten as 0.0000123
		// first.
		if (dStr.indexOf("E-") > 0) {
			dStr = removeExp(dStr);
		}
		int posOfDP = dStr.indexOf('.');
		String firstPart = dStr.substring(0, posOfDP);
		String secondPart = dStr.substring(posOfDP + 1);
		// Extra fraction digits are cut off, not rounded: 0.1234567891 keeps 123456789.
		if (secondPart.length() > MAX_NUMBER_OF_DIGITS_AFTER_DP) {
			secondPart = secondPart.substring(0, MAX_NUMBER_OF_DIGITS_AFTER_DP);
		}
		// Leading zeros must be counted before parsing, because parseInt drops them and toString()
		// has to put them back.
		this.leadingZeros = countLeadingZeros(secondPart);
		// The integer part must fit in a short, or parseShort throws NumberFormatException.
		this.digitsBeforeDP = Short.parseShort(firstPart);
		this.negative = firstPart.startsWith("-");
		this.digitsAfterDP = Integer.parseInt(secondPart);
	}

	/**
	 * Returns a non-exponential notation in String format. For example, 0.0000123
	 * instead of 1.23E-5.
	 * 
	 * @param dStr
	 *          A String that may contain the exponetial notation.
	 * @return The same value as dStr, but without the exp. notation.
	 */
	public static String removeExp(String dStr) {
		// A leading minus is removed here and put back at the end, so the digit handling only sees
		// unsigned text.
		int minusPos = dStr.indexOf("-");
		if (minusPos == 0) {
			dStr = dStr.substring(1);
		}
		int pos = dStr.indexOf("E-");
		String expRemoved = dStr.substring(0, pos);
		String expStr = dStr.substring(pos + 2); // remove E- as well
		int exp = Integer.parseInt(expStr);
		String result = "0.";
		// Exponent 5 gives "0." plus four zeros, then the mantissa digits: 1.23E-5 becomes
		// 0.0000123.
		for (int i = 0; i < exp - 1; i++) {
			result += "0";
		}
		result += removeDecimalPoint(expRemoved);
		if (minusPos == 0) {
			result = "-" + result;
		}
		return result;
	}

	/**
	 * Removes the decimal point.
	 * 
	 * @param dStr
	 *          A String in which the decimal is removed.
	 * @return The same String, but without the decimal point.
	 */
	private static String removeDecimalPoint(String dStr) {
		char[] c = dStr.toCharArray();
		// One slot fewer than the input, so the input must contain exactly one '.'.
		char[] result = new char[c.length - 1];
		int pos = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] != '.') {
				result[pos] = c[i];
				pos++;
			}
		}
		return new String(result);
	}

	/**
	 * Count the leading '0's.
	 * 
	 * @param value
	 * @return Total number of leading zeros.
	 */
	private byte countLeadingZeros(String value) {
		char[] c = value.toCharArray();
		byte i = 0;
		for (i = 0; i < c.length; i++) {
			if (c[i] != '0') {
				break;
			}
		}
		return i;
	}

	/**
	 * Returns the double in String format.
	 * 
	 * @return A double value in String.
	 */
	public String toString() {
		String zeros = "";
		// Example: zeros 2 and digits 5 produce "0.005", matching what the double constructor
		// split apart.
		for (int i = 0; i < leadingZeros; i++) {
			zeros += "0";
		}
		// The short integer part cannot hold "-0", so a value between -1 and 0 takes its sign from
		// here.
		return (negative && digitsBeforeDP == 0 ? "-" : "") + digitsBeforeDP + "." + zeros
				+ digitsAfterDP;
	}

	/**
	 * Returns total leading zeros.
	 * 
	 * @return Leading zeros.
	 */
	public int getLeadingZeros() {
		return leadingZeros;
	}

	/**
	 * Returns the left hand side digits.
	 * 
	 * @return LHS
	 */
	public short getLHS() {
		return digitsBeforeDP;
	}

	/**
	 * Returns right hand side digits.
	 * 
	 * @return RHS
	 */
	public int getRHS() {
		return digitsAfterDP;
	}

	/**
	 * Returns a Double representation of this class.
	 * 
	 * @return Double representation.
	 */
	public double toDouble() {
		Double d = Double.valueOf(toString());
		return d.doubleValue();
	}
}
