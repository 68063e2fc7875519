/*
 * Wraps an ICE transport address together with its priority, foundation, component ID, candidate
 * type, transport and an optional related address, and converts between this form and the library
 * Candidate. The constructor that takes a library Candidate maps the library's numeric type codes
 * onto the TYPE_ constants and keeps the library's foundation string as the description.
 * toIceCandidate converts back through toIceType and reuses that string. The static helpers turn
 * type and transport codes into readable text and parse a transport name into a code.
 */
package com.ericsson.p2psip.ice;

import com.selrivex.ice.Candidate;
import com.selrivex.ice.TransportAddress;

/**
 * This class represents an ICE candidate with some additional info.
 */
public class IceCandidate {
	/*
	 * Constants related to the transport type
	 */
	public final static byte TRANSPORT_UDP = 0;
	public final static byte TRANSPORT_TCP = 1;
	public final static byte TRANSPORT_OTHER = 2;

	/**
	 * Constants related to candidate type.
	 */
	public final static byte TYPE_HOST = 0;
	public final static byte TYPE_SERVER_REFLEXIVE = 1;
	public final static byte TYPE_PEER_REFLEXIVE = 2;
	public final static byte TYPE_RELAYED = 3;

	
	

	private TransportAddress address;
	private TransportAddress relatedAddress;
	private int priority;
	private byte foundation;
	private byte componentId;
	private byte type;
	private byte transport;
	/**
	 * Holds the foundation string of a library candidate; it is null for candidates built from
	 * separate values.
	 */
	private String description;

	
	
	/**
	 * All numeric fields start at -1 to mark them unset; with type -1, toIceCandidate throws
	 * because toIceType rejects it.
	 */
	public IceCandidate(TransportAddress address) {
		this.address = address;
		this.relatedAddress = null;
		this.priority = -1;
		this.foundation = -1;
		this.componentId = -1;
		this.type = -1;
		this.transport = -1;
		this.description = null;
	}

	public IceCandidate(Candidate cand) {		
		
		if (cand == null)
			throw new IllegalArgumentException(
					"IceCandidate.<init>: Argument 'cand' is null!");
		this.address = cand.getAddress();
		this.priority = cand.getPriority();
		// The component ID is narrowed to a byte, so a value above 127 becomes negative.
		this.componentId = (byte) cand.getComponentId();		
	
		// Library codes 126, 100, 0 and 110 map to host, server reflexive, relayed and peer
		// reflexive; any other code throws before construction finishes.
		switch( cand.getType() ){
		case( 126 ):
			this.type = TYPE_HOST;
			break;
		case( 100 ):
			this.type = TYPE_SERVER_REFLEXIVE;
			break;
		case( 0 ):
			this.type = TYPE_RELAYED;
			break;
		case( 110 ):
			this.type = TYPE_PEER_REFLEXIVE;
			break;
		default:
			throw new IllegalArgumentException("IceCandidate.<init>: Illegal candidate type: " + cand.getType());
		}		
		this.description = cand.getFoundation();
		// The numeric foundation stays -1 because the library foundation is a string, which is
		// kept in description.
		this.foundation = -1;
		// Candidates built from the library are always marked as UDP.
		this.transport = TRANSPORT_UDP;	
		this.relatedAddress = null;
		// Only non-host candidates take the library base as their related address, and only when
		// that base is non-null.
		if( this.type != TYPE_HOST ){
			if( cand.getBase() != null )
				this.relatedAddress = cand.getBase();
		}
	}

	public IceCandidate(TransportAddress address, int priority, byte foundation,
			byte componentId, byte type, byte transport) {
		
		this.address = address;
		this.priority = priority;
		this.foundation = foundation;
		this.componentId = componentId;
		this.type = type;
		this.transport = transport;
		this.relatedAddress = null;
		this.description = null;
	}
	
	public TransportAddress getAddress() {
		return address;
	}
	
	public void setAddress(TransportAddress address) {
		this.address = address;
	}
	
	public TransportAddress getRelatedAddress() {
		return relatedAddress;
	}
	
	public void setRelatedAddress(TransportAddress address) {
		this.relatedAddress = address;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public byte getFoundation() {
		return foundation;
	}
	
	public void setFoundation(byte foundation) {
		this.foundation = foundation;
	}
	
	public String getDescription() {
		return description;
	}

	public byte getComponentId() {
		return componentId;
	}

	public void setComponentId(byte componentId) {
		this.componentId = componentId;
	}
	
	public byte getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public byte getTransport() {
		return transport;
	}
	
	public void setTransport(byte transport) {
		this.transport = transport;
	}
	
	
	/**
	 * Converts the supplied candidate type code to a string.
	 * @param type Candidate type code.
	 * @return Candidate type.
	 */
	public static String typeToString( byte type ){
		// Unset or unknown codes, such as -1, give "unknown candidate type".
		String typeStr = null;
		switch (type) {
			case TYPE_HOST:
				typeStr = "host candidate";
				break;
			case TYPE_SERVER_REFLEXIVE:
				typeStr = "server reflexive candidate";
				break;
			case TYPE_PEER_REFLEXIVE:
				typeStr = "peer reflexive candidate";
				break;
			case TYPE_RELAYED:
				typeStr = "relayed candidate";
				break;
			default:
				typeStr = "unknown candidate type";
				break;
		}
		return typeStr;
	}



	/**
	 * Converts the supplied transport type code to a string.
	 * @param transport Type of the transport.
	 * @return Transport type.
	 */
	public static String transportToString( byte transport ){
		// TRANSPORT_OTHER and -1 both fall through to "Unknown transport".
		String res = null;
		switch( transport ) {
			case TRANSPORT_UDP:
				res = "UDP";
				break;
			case TRANSPORT_TCP:
				res = "TCP";
				break;
			default:
				res = "Unknown transport";
				break;
		}
		return res;
	}
	
	

	
	
	/**
	 * Case is ignored, so "udp" gives TRANSPORT_UDP; any other string gives -1, and a null string
	 * throws NullPointerException.
	 */
	public static byte parseTransport( String transportStr ){
		byte res = -1;
		if( transportStr.equalsIgnoreCase( "UDP" ) )
			res = TRANSPORT_UDP;
		else if( transportStr.equalsIgnoreCase( "TCP" ) )
			res = TRANSPORT_TCP;
		return res;
	}
	
	/**
	 * Reverses the constructor's switch, so TYPE_RELAYED gives 0; -1 or any other unknown code
	 * throws IllegalArgumentException.
	 */
	public static byte toIceType( byte type ){
		switch (type) {
			case TYPE_HOST:
				return 126;
			case TYPE_SERVER_REFLEXIVE:
				return 100;
			case TYPE_PEER_REFLEXIVE:
				return 110;
			case TYPE_RELAYED:
				return 0;
			default:
				throw new IllegalArgumentException("IceCandidate.p2ppHtToIceAddressType( ): Invalid p2pp HT: " + type);
		}		
	}

	
	
	/**
	 * Creates an ICE Candidate from the local candidate information.
	 * @return ICE Candidate.
	 */
	public Candidate toIceCandidate(){
		Candidate cand = null;
		byte iceType = toIceType(type);
		// The library foundation kept in description is used when present; otherwise the numeric
		// foundation is used.
		String foundationStr = (this.description != null) ? this.description : new Integer(this.foundation).toString();
		// A numeric foundation of -1 becomes the string "-1" when description is null.
		cand = new Candidate(this.address, (byte)iceType, this.componentId, this.priority, foundationStr);
		return cand;
	}

	

	/**
	 * Prints the numeric foundation, so candidates built from the library show -1 here and their
	 * foundation string is not printed.
	 */
	public String toString(){
		String res = "Candidate addr: "+this.address.toString()+", ";
		res = res+"type: "+typeToString(this.type)+", ";
		res = res+"transport: "+transportToString(this.transport)+", ";
		res = res+"priority: "+this.priority+", ";
		res = res+"foundation: "+this.foundation+", ";
		res = res+"component-ID: "+this.componentId;
		if( this.relatedAddress != null )
			res = res+", rel-addr: "+this.relatedAddress.toString();
		return res;
	}
}
