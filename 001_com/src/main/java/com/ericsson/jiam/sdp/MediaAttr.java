package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.StringUtil;

import java.util.Vector;

/**
 * Description of the SDP media ( "m=" ).
 */
public class MediaAttr extends SdpField {
	
	/**
	 * The media type in this field.
	 */
	private String mediaType;

	/**
	 * The port in this field.
	 */
	private int port;
	
	/**
	 * The number of ports in this field.
	 */
	private int portCount;
	
	/**
	 * The protocol in this field. Whichever class uses the information in this
	 * field should perform checking to ensure that the protocol used is
	 * valid.
	 */
	private String protocol;
	
	/**
	 * The formats in this field.
	 */
	private Vector formats;
	
	/**
	 * Constructor.
	 * 
	 * @param mediaType The media type in this field.
	 * @param port The port in this field.
	 * @param portCount The number of ports in this field.
	 * @param protocol The protocol in this field.
	 * @param formats The formats in this field.
	 */
	public MediaAttr( String mediaType, int port, int portCount,
					  String protocol, Vector formats ) {
		
		this.mediaType = mediaType;
		this.port = port;
		this.portCount = portCount;
		this.protocol = protocol;
		// The caller's Vector is stored, not copied, so later changes to it affect this field.
		this.formats = formats;
		
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param src The source.
	 */
	public MediaAttr( MediaAttr src ) {
		
		this.mediaType = new String( src.mediaType );
		this.port = src.port;
		this.portCount = src.portCount;
		this.protocol = new String( src.protocol );
		
		this.formats = new Vector( );
		Integer format;
		for ( int i = 0; i < src.formats.size( ); i++ ) {
			
			format = ( Integer ) src.formats.elementAt( i );
			this.formats.addElement( new Integer( format.intValue( ) ) );
			
		}
		
	}	

	/**
	 * Constructor which converts a line string to an internal representation.
	 * 
	 * @param line The string representation.
	 * 
	 * @throws SdpException Conversion error.
	 */
	public MediaAttr( String line ) throws SdpException {
		
		Vector values = StringUtil.split( line, ' ' );
		if ( ( values == null ) || ( values.isEmpty( ) ) )
			throw new SdpException( "Media.<init>: No values on a 'm=' line!" );
		
		if ( values.size( ) < 4 )
			throw new SdpException( "Origin.<init>: " +
									"Invalid number of values on a 'm=' line: " +
									values.size( ) );
		
		this.mediaType = ( String ) values.elementAt( 0 );
		
		String portStr = ( String ) values.elementAt( 1 );
		try {
		int indexPos = portStr.indexOf( "/" );
		// "port/count" sets both values, for example "49170/2" gives port 49170 and count 2;
		// without a slash the count is 1. A leading slash (index 0) falls through to the else
		// branch, where parseInt fails on it.
		if ( indexPos > 0 ) {
			
			String portStr2 = portStr.substring( 0, indexPos );
			String portCountStr = portStr.substring( indexPos + 1 );
			
			this.port = Integer.parseInt( portStr2 );
			this.portCount = Integer.parseInt( portCountStr );
			
		} else {
			
			this.portCount = 1;
			this.port = Integer.parseInt( ( String ) values.elementAt( 1 ) );
			
		}
		
		this.protocol = ( String ) values.elementAt( 2 );
		
		this.formats = new Vector( );
		// Every token from the fourth one on must be an integer payload format, or an SdpException
		// is thrown.
		for ( int i = 3; i < values.size( ); i++ ) {
			
			int format = Integer.parseInt( ( String ) values.elementAt( i ) );
			Integer formatInt = new Integer( format );
			this.formats.addElement( formatInt );
			
		}
		} catch ( NumberFormatException e ) {
			throw new SdpException( "Media.<init>: Invalid number on a 'm=' line: " + line );
		}
		
	}
	
	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public char getType( ) {
		
		return 'm';
		
	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	public String toString( ) {
		
		String s = "m" +
				   "=" +
				   this.mediaType +
				   " " +
				   this.port;
		// A count of 1 is left out, so parsing and printing a line with no count gives the same
		// text. Example: port 5004, count 1, protocol RTP/AVP, formats 0 and 8 gives "m=audio 5004
		// RTP/AVP 0 8".
		if ( this.portCount > 1 ) s += "/" + this.portCount;
		s += " " + this.protocol + " ";
		for ( int i = 0; i < this.formats.size( ); i++ ) {
			
			s += this.formats.elementAt( i ).toString( );
			if ( i < this.formats.size( ) - 1 ) s += " ";
			
		}
		
		return s;
		
	}

	/**
	 * Sets the port in this field.
	 * 
	 * @param port The port to set.
	 */
	public void setPort( int port ) {
		
		this.port = port;
		
	}
	
	/**
	 * Returns the port in this field.
	 *
	 * @return The port in this field.
	 */
	public int getPort( ) {
		
		return this.port;
		
	}
	
	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public SdpField copy( ) {
		
		return new MediaAttr( this );
		
	}
	
	public String getMediaType( ) {
		
		return this.mediaType;
		
	}
	
}
