package com.ericsson.jiam.sdp;

/**
 * The SDP candidate type, which is found on lines starting with "a=candidate:"
 * ( i.e. "a=candidate:<candidate-string>" ).
 * The candidate type can be:
 * <ul>
 * <li>HOST ( "host" ).</li>
 * <li>SRFLX ( "srflx" ).</li>
 * <li>PRFLX ( "prflx" ).</li>
 * <li>RELAY ( "relay" ).</li>
 * </ul>
 */
public class CandidateType {
	
	/**
	 * Signifies that the candidate type is "host".
	 */
	public static final int HOST = 0;
	
	/**
	 * Signifies that the candidate type is "srflx".
	 */
	public static final int SRFLX = 1;
	
	/**
	 * Signifies that the candidate type is "prflx".
	 */
	public static final int PRFLX = 2;
	
	/**
	 * Signifies that the candidate type is "relay".
	 */
	public static final int RELAY = 3;
	
	/**
	 * Signifies that the candidate type is unknown, for example that a
	 * string could not be converted to a candidate type.
	 */
	public static final int UNKNOWN_VALUE = -1; 
	
	/**
	 * The candidate type string, when the candidate type integer value is
	 * <code>CandidateType.HOST</code>.
	 */
	private static final String HOST_NAME = "host";
	
	/**
	 * The candidate type string, when the candidate type integer value is
	 * <code>CandidateType.SRFLX</code>.
	 */
	private static final String SRFLX_NAME = "srflx";
	
	/**
	 * The candidate type string, when the candidate type integer value is
	 * <code>CandidateType.PRFLX</code>.
	 */
	private static final String PRFLX_NAME = "prflx";
	
	/**
	 * The candidate type string, when the candidate type integer value is
	 * <code>CandidateType.RELAY</code>.
	 */
	private static final String RELAY_NAME = "relay";
	
	/**
	 * The candidate type string, when the candidate type integer value is
	 * <code>CandidateType.UNKNOWN_VALUE</code>.
	 */
	private static final String UNKNOWN_NAME = "unknown";
	
	/**
	 * The candidate type value in this object. If the string given to the
	 * constructor is not a valid candidate type this
	 * variable will contain the <code>CandidateType.UNKNOWN_VALUE</code>.
	 */
	private int value;	
	
	/**
	 * Copy constructor.
	 * 
	 * @param src The source.
	 */
	public CandidateType( CandidateType src ) {
		
		this.value = src.value;
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param typeStr The candidate type as a string. Valid types:
	 *                <ul>
	 *                <li>"host".</li>
	 *                <li>"srflx".</li>
	 *                <li>"prflx".</li>
	 *                <li>"relay".</li>
	 *                </ul>
	 */
	public CandidateType( String typeStr ) {
		
		// An unrecognised string gives UNKNOWN_VALUE and does not throw.
		this.value = CandidateType.valueOf( typeStr );
		
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param type The candidate type as an integer. Valid types:
	 *             <ul>
	 *             <li><code>CandidateType.HOST</code>.</li>
	 *             <li><code>CandidateType.SRFLX</code>.</li>
	 *             <li><code>CandidateType.PRFLX</code>.</li>
	 *             <li><code>CandidateType.RELAY</code>.</li>
	 *             </ul>
	 */
	public CandidateType( int type ) {
		
		// The value is not checked; an out-of-range integer is later shown as "unknown" and gives
		// -1 from getIceValue.
		this.value = type;
		
	}
	
	/**
	 * This method gives the string representation of the candidate type.
	 * 
	 * @param value The candidate type.
	 * 
	 * @return The string representation of the specified candidate type.
	 */
	private static String nameOf( int value ) {
		
		String s;
		switch ( value ) {
		
			case CandidateType.HOST:
				s = CandidateType.HOST_NAME;
				break;
				
			case CandidateType.SRFLX:
				s = CandidateType.SRFLX_NAME;
				break;
				
			case CandidateType.PRFLX:
				s = CandidateType.PRFLX_NAME;
				break;
				
			case CandidateType.RELAY:
				s = CandidateType.RELAY_NAME;
				break;
				
			// Any value outside 0 to 3 is treated as unknown.
			default:
			case CandidateType.UNKNOWN_VALUE:
				s = CandidateType.UNKNOWN_NAME;
				break;
				
		}
		
		return s;
		
	}
	
	/**
	 * This method converts a candidate type to an integer. 
	 * ICE candidate types use the same integer values, so this method
	 * can also be used to convert ICE candidate types.
	 * 
	 * @param type The candidate type as a string. Valid types:
	 *             <ul>
	 *             <li>"host".</li>
	 *             <li>"srflx".</li>
	 *             <li>"prflx".</li>
	 *             <li>"relay".</li>
	 *             </ul>
	 *             
	 * @return The corresponding candidate type as an integer.
	 * 		   This will be <code>CandidateType.UNKNOWN_VALUE</code> if
	 * 		   the specified string does not represent a valid candidate
	 * 		   type.
	 */
	public static int valueOf( String type ) {
		
		// Matching ignores case, so "HOST" and "host" both give HOST.
		if ( type.equalsIgnoreCase( CandidateType.HOST_NAME ) )
			return CandidateType.HOST;
		
		if ( type.equalsIgnoreCase( CandidateType.SRFLX_NAME ) )
			return CandidateType.SRFLX;
		
		if ( type.equalsIgnoreCase( CandidateType.PRFLX_NAME ) )
			return CandidateType.PRFLX;
		
		if ( type.equalsIgnoreCase( CandidateType.RELAY_NAME ) )
			return CandidateType.RELAY;
		
		return CandidateType.UNKNOWN_VALUE;
		
	}
	
	/**
	 * This method converts the internal value of this object to a string.
	 * 
	 * @return The internal value in this object as a string. If the internal
	 *         value is not a valid candidate type the string "unknown"
	 *         will be returned.
	 */
	public String toString( ) {
		
		return CandidateType.nameOf( this.value );
		
	}
	
	/**
	 * This method gives the candidate type as an integer.
	 * 
	 * @return The internal value in this object as an integer.
	 */
	public int getValue( ) {
		
		return this.value;
		
	}

	/**
	 * This method converts a SDP candidate type to an ICE candidate type
	 * (integer values). In case the conversion fails it will return -1.
	 * 
	 * @return The ICE equivalent of this candidate type.
	 */
	public int getIceValue( ) {
		
		// The SDP and ICE codes are the same numbers at present, but this mapping keeps the two
		// sets independent.
		int typeVal;
		switch ( this.value ) {
		
			case CandidateType.HOST:
				typeVal = 0;
				break;
			case CandidateType.SRFLX:
				typeVal = 1;
				break;
				
			case CandidateType.PRFLX:
				typeVal = 2;
				break;
				
			case CandidateType.RELAY:
				typeVal = 3;
				break;
				
			default:
			case CandidateType.UNKNOWN_VALUE:
				typeVal = -1;
				break;
			
		}
		
		return typeVal;
		
	}

}
