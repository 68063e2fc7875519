package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtil;
import com.selrivex.ice.TransportAddress;

import java.util.Vector;

/**
 * Description of the SDP 'candidate' attribute ( "a=candidate:" ).
 */
public class CandidateAttr extends SdpField {
	
	private static final String TOKEN_TYP = "typ";
	private static final String TOKEN_RADDR = "raddr";
	private static final String TOKEN_RPORT = "rport";
	
	/**
	 * The 'foundation' value.
	 */
	private int foundation;
	
	/**
	 * The 'component ID' value.
	 */
	private int componentId;
	
	/**
	 * The transport. Whichever class uses an object of this class
	 * should ensure that the value is valid.
	 */
	private String transport;
	
	/**
	 * The priority value.
	 */
	private int priority;
	
	/**
	 * The IP-address in this field.
	 */
	private IPEndpoint address;
	
	/**
	 * The candidate type.
	 */
	private CandidateType type;
	
	/**
	 * The 'related address'.
	 */
	private IPEndpoint relatedAddress;
	
	/**
	 * Constructor.
	 * 
	 * @param foundation The 'foundation' value.
	 * @param componentId The 'component ID' value.
	 * @param protocol The transport. Whichever class uses an object of this class
	 *                 should ensure that the value is valid.
	 * @param priority The priority value.
	 * @param address The candidate's IP-address.
	 * @param type The candidate type.
	 * @param relatedAddress The related address.
	 */
	public CandidateAttr( int foundation, int componentId, String protocol,
						  int priority, IPEndpoint address, CandidateType type,
						  IPEndpoint relatedAddress ) {
		
		this.foundation = foundation;
		this.componentId = componentId;
		this.transport = protocol;
		this.priority = priority;
		this.address = address;
		this.type = type;
		this.relatedAddress = relatedAddress;
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param candidate The ICE candidate this attribute shall convert.
	 */
	public CandidateAttr( IceCandidate candidate ) {

		this.foundation = candidate.getFoundation( );
		this.componentId = candidate.getComponentId( );
		
		this.transport = IceCandidate.transportToString( candidate.getTransport( ) );
		
		this.priority = candidate.getPriority( );
		
		TransportAddress transAddr = candidate.getAddress( );
		this.address = new IPEndpoint( transAddr.getAddress( ),
									   transAddr.getPort( ) );
		
		// Convert the candidate type:
		
		byte candidateType = candidate.getType( );
		// Only the ICE type codes 0 to 3 are accepted; any other code throws, so typeVal is never
		// left at -1.
		int typeVal = -1;
		switch ( candidateType ) {
		
			case 0:
				typeVal = CandidateType.HOST;
				break;
				
			case 1:
				typeVal = CandidateType.SRFLX;
				break;
				
			case 2:
				typeVal = CandidateType.PRFLX;
				break;
				
			case 3:
				typeVal = CandidateType.RELAY;
				break;
				
			default:
				throw new IllegalArgumentException( "CandidateAttr.<init>: " +
										            "Invalid candidate type: " +
												    candidateType );
			
		}
		
		this.type = new CandidateType( typeVal );
		
		// Convert the 'related address':
		
		TransportAddress ta = candidate.getRelatedAddress( );
		// When there is no related address the field stays null and toString leaves out the raddr
		// and rport part.
		if ( ta != null ) {
			
			this.relatedAddress = new IPEndpoint( ta.getAddress( ), ta.getPort( ) );
			
		}

	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param src The source.
	 */
	public CandidateAttr( CandidateAttr src ) {
		
		this.foundation = src.foundation;
		this.componentId = src.componentId;
		
		this.transport = new String( src.transport );
		
		this.priority = src.priority;
		
		this.address = new IPEndpoint( src.address );
		
		this.type = new CandidateType( src.type );
		
		// The related address is copied only when it is set in the source.
		this.relatedAddress = ( src.relatedAddress != null ) ?
							  new IPEndpoint( src.relatedAddress ) : null;
		
	}	
	
	/**
	 * Constructor which converts a line string to an internal representation.
	 * 
	 * @param line The string representation.
	 * 
	 * @throws SdpException Conversion error.
	 */
	public CandidateAttr( String line ) throws SdpException {
		
		// Splits at the first colon. Everything before it is kept in attr, and everything after it
		// is parsed.
		int equalsSign = line.indexOf( ":" );
		String attr = line.substring( 0, equalsSign );
		String valuesStr = line.substring( equalsSign + 1 );
		
		Vector values = StringUtil.split( valuesStr, ' ' );
		if ( ( values == null ) || ( values.isEmpty( ) ) )
			throw new SdpException( "CandidateAttr.<init>: No values on a 'a=candidate:' line!" );
		
		// Exactly 8 tokens means no related address and exactly 12 means one is present; any count
		// in between or above 12 is rejected below.
		if ( values.size( ) < 8 )
			throw new SdpException( "CandidateAttr.<init>: Invalid number of values on " +
									"a 'a=candidate:' line: " + values.size( ) );
		
		this.foundation = Integer.parseInt( ( String ) values.elementAt( 0 ) );
		this.componentId = Integer.parseInt( ( String ) values.elementAt( 1 ) );
		this.transport = ( String ) values.elementAt( 2 );
		this.priority = Integer.parseInt( ( String ) values.elementAt( 3 ) );
		
		// Get the IP-address:
		String address = ( String ) values.elementAt( 4 );
		int port = Integer.parseInt( ( String ) values.elementAt( 5 ) );
		this.address = new IPEndpoint( address, port );
		
		// Get the 'typ' token and candidate type:
		String typToken = ( String ) values.elementAt( 6 );
		if ( ! typToken.equals( CandidateAttr.TOKEN_TYP ) )
			throw new SdpException( "CandidateAttr.<init>: " +
									"Invalid token encountered when expecting " +
									"a 'typ' string: '" +
									typToken + "', line: " + values.size( ) );
		
		String typeStr = ( String ) values.elementAt( 7 );		
		// An unrecognised type string is stored as UNKNOWN_VALUE rather than rejected, and fails
		// later in toIceCandidate.
		this.type = new CandidateType( typeStr );
		
		if ( values.size( ) > 8 ) {
			
			if ( values.size( ) != 12 )
				throw new SdpException( "CandidateAttr.<init>: Invalid number of values on " +
										"a 'a=candidate:' line: " + values.size( ) );
			
			// Get the 'raddr' token, IP-address and port:
			String raddrToken = ( String ) values.elementAt( 8 );
			if ( ! raddrToken.equals( CandidateAttr.TOKEN_RADDR ) )
				throw new SdpException( "CandidateAttr.<init>: " +
										"Invalid token encountered when expecting " +
										"a 'raddr' string: '" +
										raddrToken + "', line: " + values.size( ) );
			String raddr = ( String ) values.elementAt( 9 );
			String rportToken = ( String ) values.elementAt( 10 );
			if ( ! rportToken.equals( CandidateAttr.TOKEN_RPORT ) )
				throw new SdpException( "CandidateAttr.<init>: " +
										"Invalid token encountered when expecting " +
										"a 'rport' string: '" +
										rportToken + "', line: " + values.size( ) );
			int rport = Integer.parseInt( ( String ) values.elementAt( 11 ) );
			
			this.relatedAddress = new IPEndpoint( raddr, rport );
			
		} else {
			
			this.relatedAddress = null;
			
		}
		
	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public char getType( ) {
		
		return 'a';
		
	}

	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	public String toString( ) {
		
		String s = "" + getType( ) +
				   "=" +
				   "candidate" +
				   ":" +
				   this.foundation +
				   " " +
				   this.componentId +
				   " " +
				   this.transport +
				   " " +
				   this.priority +
				   " " +
				   this.address.getAddress( ) +
				   " " +
				   this.address.getPort( ) +
				   " " +
				   CandidateAttr.TOKEN_TYP +
				   " " +
				   this.type.toString( );
		
		if ( this.relatedAddress != null ) {
		
			s += " " + CandidateAttr.TOKEN_RADDR + " " +
				 this.relatedAddress.getAddress( ) + " " +
				 CandidateAttr.TOKEN_RPORT + " " +
				 this.relatedAddress.getPort( );
			
		}
		
		return s;
						  
	}
	
	/**
	 * Converts this object to an ICE candidate object.
	 * 
	 * @return The equivalent ICE candidate object.
	 */
	public IceCandidate toIceCandidate( ) {
		
		TransportAddress ta = new TransportAddress( this.address.getAddress( ),
												    this.address.getPort( ) );
		int ct = this.type.getIceValue( );
		if ( ct < 0 ) throw new IllegalArgumentException( "CandidateAttr.toIceCandidateObj( ): " +
														  "Invalid candidate type: " + ct );
		
		byte transportVal = IceCandidate.parseTransport( this.transport );
		if ( transportVal < 0 ) throw new IllegalArgumentException( "CandidateAttr.toIceCandidateObj( ): " +
				  												    "Invalid transport type: " +
				  												    transportVal );
				
		// The foundation and component ID are cast to byte, so values above 127 wrap around.
		return new IceCandidate( ta, this.priority, ( byte ) this.foundation,
								 ( byte ) this.componentId, ( byte ) ct,
								 transportVal );

	}
	
	/**
	 * Implementation of the corresponding method in {@link SdpField}.
	 */
	@Override
	public SdpField copy( ) {
		
		return new CandidateAttr( this );
		
	}

}
