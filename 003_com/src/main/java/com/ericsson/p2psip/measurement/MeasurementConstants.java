/*
 * Defines constants in an interface, so a class that implements it can use them without
 * qualification: a weight of 0.125 and ten fixed SIP URI strings.
 */
package com.ericsson.p2psip.measurement;

/**
 * Constants used by the measurements: the averaging factor and bogus records.
 */
public interface MeasurementConstants{
	/**
	 * 0.125 is 1/8, exactly representable as a double.
	 */
	public static final double alpha = 0.125;
	
	public static final String bogusRecordOne = "sip:bogus1@p2psip.net";
	public static final String bogusRecordTwo = "sip:foo2@overlay.com";
	public static final String bogusRecordThree = "sip:bar3@network.fi";
	public static final String bogusRecordFour = "sip:test4@foobar.org";
	public static final String bogusRecordFive = "sip:invalid5@bogus.se";

	public static final String bogusRecordSix = "sip:bogus6@overlay.com";
	public static final String bogusRecordSeven = "sip:foo7@network.fi";
	public static final String bogusRecordEight = "sip:bar8@foobar.org";
	public static final String bogusRecordNine = "sip:test9@bogus.se";
	public static final String bogusRecordTen = "sip:invalid10@p2psip.net";
}
