package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtil;

import java.util.Vector;

/**
 * Description of the SDP connection ( "c=" ).
 */
public class ConnectionData extends SdpField {
	
	public static final String NETWORK_IN = "IN";
	public static final String ADDRESS_IP4 = "IP4";
	public static final String ADDRESS_IP6 = "IP6";
	
	/**
	 * The actual IP address in this field.
	 */
	private IPEndpoint address;

	/**
	 * The address type in this field.
	 */
	private String addressType;
	
	/**
	 * Copy constructor.
	 * 
	 * @param src The source.
	 */
	public ConnectionData( ConnectionData src ) {
		
		this.addressType = new String( src.addressType );
		this.address = new IPEndpoint( src.address );
		
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param addressType The address type in this field. Whichever class
	 *                    uses an object of this class must ensure that
	 *                    the address type given in this field is the
	 *                    same as that given in 'address'.
	 * @param address The actual IP address in this field.
	 */
	public ConnectionData( String addressType, IPEndpoint address ) {
		
		this.addressType = addressType;
		// The unspecified address is replaced by loopback. The caller's IPEndpoint is changed in
		// place, not copied.
		if ( address.getAddress( ).equalsIgnoreCase( "0.0.0.0" ) )
				address.setAddress( "127.0.0.1" );
		this.address = address;
		
	}
	
	/**
	 * Constructor which converts a line string to an internal representation.
	 * 
	 * @param line The string representation.
	 * 
	 * @throws SdpException Conversion error.
	 */
	public ConnectionData( String line ) throws SdpException {
		
		Vector values = StringUtil.split( line, ' ' );
		if ( ( values == null ) || ( values.isEmpty( ) ) )
			throw new SdpException( "ConnectionData.<init>: No values in a 'c=' line!" );
		
		if ( values.size( ) != 3 )
			throw new SdpException( "ConnectionData.<init>: " +
									"Invalid number of values on a 'c=' line: " + values.size( ) );
		
		String networkType = ( String ) values.elementAt( 0 );
		if ( ! networkType.equals( ConnectionData.NETWORK_IN ) )
			throw new SdpException( "ConnectionData.<init>: " +
									"Invalid network type: " + networkType );
		
		this.addressType = ConnectionData.parseIpVersion( ( String ) values.elementAt( 1 ) );
		
		String addr = ( String ) values.elementAt( 2 );

		// Replace the unspecified address 0.0.0.0 with the loopback address:
		if ( addr.equalsIgnoreCase( "0.0.0.0" ) )
			addr = "127.0.0.1";
		// Port -1 means a c= line has no port. The scope is removed so that only the address is
		// kept.
		this.address = new IPEndpoint( addr, -1 );
		this.address.removeScope( );
		
		if ( ( this.address.getVersion( ) != 4 ) &&
			 ( this.address.getVersion( ) != 6 ) )
			throw new SdpException( "ConnectionData.<init>: Not an IPaddress: " + addr );
		
	}

	/**
	 * Matching ignores case, but the result is always the uppercase constant, so toString writes
	 * "IP4" or "IP6".
	 */
	public static String parseIpVersion( String ipVersionStr ) throws SdpException {
		
		if ( ipVersionStr.equalsIgnoreCase( ConnectionData.ADDRESS_IP4 ) )
			return ConnectionData.ADDRESS_IP4;
		
		if ( ipVersionStr.equalsIgnoreCase( ConnectionData.ADDRESS_IP6 ) )
			return ConnectionData.ADDRESS_IP6;
		
		throw new SdpException( "ConnectionData.<init>: Invalid IP version: " +
				    			ipVersionStr );
		
	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public char getType( ) {
		
		return 'c';
		
	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	public String toString( ) {
		
		String s = "" + getType( ) +
				   "=" +
				   ConnectionData.NETWORK_IN +
				   " " +
				   this.addressType +
				   " " +
				   this.address.getAddress( );
		
		return s;
		
	}

	/**
	 * Returns the IP-address contained in this field.
	 * 
	 * @return The IP-address in this field.
	 */
	public IPEndpoint getAddress( ) {
		
		return this.address;
		
	}
	
	/**
	 * This changes the shared IPEndpoint that getAddress returns.
	 */
	public void setAddressValue( String address ) {
		
		this.address.setAddress( address );

	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public SdpField copy( ) {
		
		return new ConnectionData( this );
		
	}
	
}
