package com.ericsson.p2psip.ice;

import com.selrivex.ice.Address;
import com.selrivex.ice.Candidate;

/**
 * This class models an ICE candidate.<br>
 * 
 * IceCandidate-objects can be converted to ICE-library candidates 
 * via toCandidate( )-method. Likewise, an ICE-library candidate can be converted
 * to an IceCandidate-object via the IceCandidate(Candidate)-constructor.
 * 
 */

public class IceCandidate {

  // transport types
  public static final byte TRANSPORT_UDP = 0;
  public static final byte TRANSPORT_TCP = 1;

  /**
   * Used for simulated transport; transportTypeToStr has no case for it and prints it as "Unknown
   * transport".
   */
  public static final byte TRANSPORT_SIMU = (byte)2;

  // address types
  public static final byte HOST_CANDIDATE = 0;             // same value as the Schema Number in the p2pp!
  public static final byte SERVER_REFLEXIVE_CANDIDATE = 1; // same value as the Schema Number in the p2pp!
  public static final byte PEER_REFLEXIVE_CANDIDATE = 2;   // same value as the Schema Number in the p2pp!
  public static final byte RELAYED_CANDIDATE = 3;          // same value as the Schema Number in the p2pp!

  /**
   * The address and port of the candidate itself.
   */
  private Address transportAddress; /**< IP address and the port number into per se! */
  private Address relAddr; /**< Base address of a non-host candidate. */
  /**
   * The full int is kept here, while foundation and component ID are narrowed to a byte.
   */
  private int priority;     /**< Priority of the candidate, must be set if the transportAddresss is a local address. */
  private byte foundation;
  private String foundationStr;
  private byte componentID; /**< Only a tag to pair the actual application data with the right candidate pair! */
  private byte addressType;
  private byte transportType;


  /** Constructor that initializes all of the data members. */
  public IceCandidate(Address candidateAddr, int priority, byte foundation, byte componentID,
                      byte addressType, byte transportType) {
    this.transportAddress = candidateAddr;
    this.priority = priority;
    this.foundation = foundation;
    this.componentID = componentID;
    this.addressType = addressType;
    this.transportType = transportType;
    this.relAddr = null;
    this.foundationStr = null;
  }




  /**
   * Constructor with the "candidate" param only. NOTE: all the other data members will be -1 or NULL, so use
   * this ONLY if you're sure that you will not need them!
   */
  public IceCandidate(Address candidateAddr) {
    this.transportAddress = candidateAddr;
    this.priority = -1;
    this.foundation = -1;
    this.componentID = -1;
    this.addressType = -1;
    this.transportType = -1;
    this.relAddr = null;
    this.foundationStr = null;
  }





  /**
   * Converts a library candidate. Foundation is taken only as a string, and the byte foundation is
   * set to -1.
   */
  public IceCandidate(Candidate cand) {
    
    if (cand == null) throw new IllegalArgumentException("IceCandidate.<init>: Argument 'cand' is null!");
    
    this.transportAddress = cand.getTransportAddress();
    this.priority = cand.getPriority();
    // The cast to byte keeps only the low 8 bits, so component IDs above 127 wrap around.
    this.componentID = (byte)cand.getComponentID();
    
    // ICE type preference -> address type
    switch (cand.getTypePreference()) {
      // The type preferences 126, 110, 100 and 0 are the only ones accepted; they must match the
      // values in p2ppHtToIceTypePreference below, or a round trip through toCandidate will fail.
      case 126:
        this.addressType = HOST_CANDIDATE;
        break;
      case 0:
        this.addressType = RELAYED_CANDIDATE;
        break;
      case 110:
        this.addressType = PEER_REFLEXIVE_CANDIDATE;
        break;
      case 100:
        this.addressType = SERVER_REFLEXIVE_CANDIDATE;
        break;
      default:
        throw new IllegalArgumentException("IceCandidate.<init>: Illegal candidate type: "+cand.getTypePreference());
    }  //End: switch (cand.getTypePreference()
    
    this.foundationStr = cand.getFoundationID();

    // All the candidates will be UDP for now on. TODO: support for the TCP!
    this.foundation = -1;
    this.transportType = IceCandidate.TRANSPORT_UDP;
    
    // A base or related address is kept only for non-host candidates.
    if (addressType != HOST_CANDIDATE && cand.getBase() != null) {
		relAddr = cand.getBase();
    }
  }



  public Address getTransportAddress() {
    return transportAddress;
  }





  public void setTransportAddress(Address transportAddress) {
    this.transportAddress = transportAddress;
  }



  public Address getRelAddr() {
	return relAddr;
  }


  public void setRelAddr(Address relAddr) {
	this.relAddr = relAddr;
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
  
  public String getFoundationStr() {
	  return foundationStr;
  }





  public void setFoundation(byte foundation) {
    this.foundation = foundation;
  }





  public byte getComponentID() {
    return componentID;
  }





  public void setComponentID(byte componentID) {
    this.componentID = componentID;
  }





  public byte getAddressType() {
    return addressType;
  }





  public void setAddressType(byte addressType) {
    this.addressType = addressType;
  }





  public byte getTransportType() {
    return transportType;
  }





  public void setTransportType(byte transportType) {
    this.transportType = transportType;
  }



  public static String candTypeToStr(byte type) {

    String result = null;

    switch (type) {

      case HOST_CANDIDATE:
        result = "host candidate";
        break;

      case SERVER_REFLEXIVE_CANDIDATE:
        result = "server reflexive candidate";
        break;

      case PEER_REFLEXIVE_CANDIDATE:
        result = "peer reflexive candidate";
        break;
        
      case RELAYED_CANDIDATE:
        result = "relayed candidate";
        break;

      default:
        result = "unknown candidate type";
        break;

    } //End: switch (type
    
    return result;

  }  //End: public static String candTypeToStr(byte type)






  public static String transportTypeToStr(byte transportType) {

    String result = null;

    switch (transportType) {

      case TRANSPORT_UDP:
        result = "UDP";
        break;

      case TRANSPORT_TCP:
        result = "TCP";
        break;

      default:
        result = "Unknown transport";
    }

    return result;

  }  //End: public static String transportTypeToStr(byte transportType)


  public static byte strToTransportType(String str) {
    
    if (str.equalsIgnoreCase("UDP")) return TRANSPORT_UDP;
    else if (str.equalsIgnoreCase("TCP")) return TRANSPORT_TCP;
    
    // Unknown names, including the simulated transport, give -1; a null str throws
    // NullPointerException.
    return -1;
  }
  
  

  
  
  /**
   * The result is an ICE type preference. It is the inverse
   * of the switch in the Candidate constructor, for example RELAYED_CANDIDATE (3) maps to 0.
   */
  public static byte p2ppHtToIceTypePreference(byte p2ppHT) {
	
	byte result;

	// p2pp host type -> ICE type preference
	switch (p2ppHT) {

		case HOST_CANDIDATE:
			result = 126;
			break;
		case SERVER_REFLEXIVE_CANDIDATE:
			result = 100;
			break;
		case PEER_REFLEXIVE_CANDIDATE:
			result = 110;
			break;
		case RELAYED_CANDIDATE:
			result = 0;
	      break;
		default: // For safety reasons we check bounds here
			throw new IllegalArgumentException("IceCandidate.p2ppHtToIceAddressType( ): Invalid p2pp HT: "+p2ppHT);
	} //End: switch (p2ppHT

	return result;

  }  //End: public static byte p2ppHtToIceTypePreference(byte p2ppHT)
  
  
  public Candidate toCandidate() {

	  // A candidate built with only an address has addressType -1, so the call here throws
	  // IllegalArgumentException.
	  byte iceTypePreference = p2ppHtToIceTypePreference(addressType);
	  
	  Candidate cand;

	  // foundationStr is used when present; otherwise the numeric foundation is used.
	  String foundStr = (foundationStr != null) ? foundationStr : new Integer(foundation).toString();

	  cand = new Candidate(transportAddress, iceTypePreference, componentID, priority, foundStr);
	  
	  return cand;
  }
  


  public String toString() {

    String result = "Candidate addr: "+transportAddress.toString()+", ";

    result += "type: "+candTypeToStr(addressType)+", ";

    result += "transport: "+transportTypeToStr(transportType)+", ";

    result += "priority: "+priority+", ";

    result += "foundation: "+foundation+", ";

    result += "component-ID: "+componentID;
    
    if (relAddr != null) result += ", rel-addr: "+relAddr.toString();
    
    

    return result;

  }

}    //End: class IceCandidate
