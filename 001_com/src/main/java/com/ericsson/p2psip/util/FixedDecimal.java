package com.ericsson.p2psip.util;

/**
 * In contrast to a floating point number (<n x M>^<e>),
 * this class has a fixed presentation of the form <n>.<M>, where n is a
 * integer part before point and M is digits after point. This presentation
 * can be used for example with the XSD 'decimal' data type.
 */
public class FixedDecimal
{
    /** This number is the maximum allowed number of digits after the decimal point. */
	public static final int MAX_FRACTION_DIGITS = 9;

	/** Integer part of the number.
	 */
	private short integerPart;

	/** Fraction part of the number.
	 */
	private int fractionPart;

	/** Number of leading zeros in the fraction part.
	 */
	private byte leadingZeros;

	/** True if the number was parsed from a negative value.
	 */
	private boolean negative;

	/** Parses the given values into a FixedDecimal object. The value for fraction part should not have any leading zeros and the value given for
	 * leading zeros should refer to the number of leading zeros in the fraction part.
	 *
	 * @param integerPart		Integer part of the number.
	 * @param fractionPart		Fraction part of the number.
	 * @param leadingZeros		Number of leading zeros in the number.
	 * @throws IllegalArgumentException If an illegal value is given as argument.
	 */
	public FixedDecimal( short integerPart,
		       int   fractionPart,
		       byte  leadingZeros)
	{
		// A short can never exceed Short.MAX_VALUE, so this check never fires.
		if( integerPart > Short.MAX_VALUE )
			throw new IllegalArgumentException( "MyDouble.<init>: Too large digitsBeforeDP value: "+ integerPart );
		// The limit is exclusive, so at most 8 leading zeros are accepted.
		if( leadingZeros >= MAX_FRACTION_DIGITS )
			throw new IllegalArgumentException("MyDouble.<init>: Too many leading zeros: "+ leadingZeros);

		this.integerPart = integerPart;
		this.fractionPart = fractionPart;
		this.leadingZeros = leadingZeros;
	}



	/** This parser will convert the given double value to the FixedPoint presentation. If double is in scientific presentation
	 * with a negative exponent it is shifted to decimal presentation. The method is intended to be used with small numbers that can be
	 * presented without loss of information as a float-point value.
	 *
	 * @param value
	 */
	public FixedDecimal( double value )
	{
		String valueStr = String.valueOf( value );
		String fractionPart;

		// convert scientific value "1.0588E-4" -> 0.00010588
		if( valueStr.indexOf("E-") > 0 )
			valueStr = expandScientific( valueStr );

		int endIndex = valueStr.indexOf( '.' );
		String integerPartStr = valueStr.substring( 0, endIndex ); // '(0).1'
		fractionPart = valueStr.substring( endIndex + 1 );

		// Limit number of digits after the decimal point to 9 max if needed
		if( fractionPart.length() > MAX_FRACTION_DIGITS )
			fractionPart = fractionPart.substring( 0, MAX_FRACTION_DIGITS );

		// Calculate leadingZeros
		this.leadingZeros = countLeadingZeros( fractionPart );

		// Integer parts outside the short range make this throw a NumberFormatException.
		this.integerPart = Short.parseShort( integerPartStr );
		this.negative = integerPartStr.startsWith( "-" );
		this.fractionPart = Integer.parseInt( fractionPart );

	}

	/** Converts the scientific double presentation 4.25E-3 to decimal format 0.00425.
	 *
	 * @param valueStr	Scientific notation double presentation string, (4.25E-3)
	 * @return			The double value converted to decimal notation, x * 10^0 (0.00425)
	 */
	public static String expandScientific( String valueStr )
	{
		// 0 skip the sign of the double, if it is negative
		int signatureIndex = valueStr.indexOf( "-" );
		if( signatureIndex == 0 )
			valueStr = valueStr.substring( 1 );

		// 1 separate significand and exponent
		int indexE = valueStr.indexOf( "E-" );
		String significantStr = valueStr.substring( 0, indexE ); // 4.25
		int exponent = Integer.parseInt( valueStr.substring( indexE + 2 ) ); // 3

		// 2 remove the decimal point from the significand
		String significant = removeDots( significantStr ); // 425

		// 3 leading zeros after the decimal point
		String decimalExponent = "0.";  // -> 0.00
		// The exponent minus one zeros are added, because the significand already supplies the
		// first digit. For example, with 4.25E-3 the loop adds 2 zeros, giving 0.00425.
		for( int i=0; i < exponent -1; i++ )
		{
			decimalExponent += "0";
		}

		// 4 concatenate exponent with significant -> 0.00425
		String expanded = decimalExponent + significant;

		// 5 add the sign if it was skipped
		if( signatureIndex == 0 )
			expanded = "-" + expanded;

		return expanded;
	}


	/** Removes the decimal point from the given x.xxx string.
	 *
	 * @param significantDigitsStr
	 * @return		The string without the dot
	 */
	private static String removeDots( String significantDigitsStr )
	{
		char[] allChars = significantDigitsStr.toCharArray();
		// This assumes exactly one dot. A string without a dot throws, because the array ends up
		// one slot too short.
		char[] digits = new char[ allChars.length - 1]; // minus one for the single dot

		int insertionPos = 0;
		for( int i=0; i< allChars.length; i++ )
		{
			if( allChars[ i ] == '.' ) continue;

			digits[ insertionPos ] = allChars[ i ];
			insertionPos++;
		}

		return new String( digits );
	}

	/**
	 *
	 * @param numStr
	 * @return		The number of leading zeros in the given numStr
	 */
	private byte countLeadingZeros( String numStr )
	{
		int leadingZeros = 0;
		char[] chars = numStr.toCharArray();
		for( int i=0; i < chars.length; i++ )
		{
			if( chars[ i ] == '0' )
				leadingZeros++;
			else
				break;
		}
		return (byte) leadingZeros;
	}

	/** Gets the String format of the number.
	 *
	 * @return	The decimalPresentation as a String, custom format.
	 */
	public String toString()
	{
		String value = "";
		for( int i=0; i < leadingZeros; i++ )
			value += "0";

		// The fraction is printed after its leading zeros. For example, integer 0, 2 zeros and
		// fraction 425 give "0.00425". Trailing zeros of the fraction are kept, as in "0.0105880".
		return ( negative && integerPart == 0 ? "-" : "" ) + integerPart +"."+ value +""+ fractionPart;
	}

	/**
	 *
	 * @return leading zeros to be written for fraction after decimal point.
	 */
	public int getLeadingZeros()
	{
		return leadingZeros;
	}

	/**
	 *
	 * @return Integer part as short variable 16-bits.
	 */
	public short getIntegerPart()
	{
		return integerPart;
	}

	/**
	 *
	 * @return fraction part as int variable 32-bit
	 */
	public int getFractionPart()
	{
		return fractionPart;
	}

	public double toDouble()
	{
		return Double.valueOf( toString() ).doubleValue();
	}

}//end class FixedDecimal
