/*
 * Shared separators and line-type letters that the SDP line classes use to split lines into tokens
 * and to rebuild them; getType() results are compared against these letters.
 */
package com.ericsson.jiam.sdp;

public abstract class SDPConstants {
	public static final String SEPARATOR = " ";
	public static final String EQUALS = "=";
	public static final String NEWLINE = "\r\n";
	public static final String COLON = ":";
	public static final String SLASH = "/";

	// flags for specifying field type
	public static final char ORIGIN = 'o';
	public static final char VERSION = 'v';
	public static final char CONNECTION = 'c';
	public static final char ATTRIBUTE = 'a';
	public static final char MEDIA = 'm';

	public static final String CANDIDATE_ATTRIBUTE = "candidate";

}
