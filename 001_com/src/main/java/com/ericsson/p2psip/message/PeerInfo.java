package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Represents the PeerInfo TLV.
 */
public class PeerInfo extends TlvObject{

    /**
     * Holds exactly peerIdLength bytes; getBytes and toString copy that many, so the two must stay
     * in step.
     */
    private byte[] peerId;
    private short peerIdLength = 0;

    private UnhashedId resource = null;
    private Vector addressInfos;

    private Uptime extra;

    protected PeerInfo(){
	super(0, (byte)0, 0);
    }


/**
 * Creates this TLV.
 * <p>
 * @param ab the access bits
 * @param length length of this TLV excl. the type byte and the last length byte
 * @param peerId a Peer-ID
 * @param peerIdLength length of the Peer-ID
 */
    public PeerInfo(int ab, int length, byte []peerId, short peerIdLength){
	// The length passed in is trusted as is; nothing here adds the Peer-ID or any sub-TLV to it.
	super(ab, P2ppConstants.PEER_INFO, length);
    this.peerIdLength = peerIdLength;
        this.peerId = new byte[this.peerIdLength];
        System.arraycopy(peerId, 0, this.peerId, 0, this.peerIdLength);

        addressInfos = new Vector();
        extra = null;
    }

    /**
     * Deep copy: Peer-ID bytes, resource, uptime and every AddressInfo are duplicated, so changing
     * the copy leaves the original untouched.
     */
    public PeerInfo(PeerInfo obj){

	super(obj.ab, P2ppConstants.PEER_INFO, obj.length);

	peerIdLength = obj.peerIdLength;
	peerId = new byte[obj.peerId.length];
	System.arraycopy(obj.peerId, 0, peerId, 0, obj.peerId.length);

	if(obj.resource != null)
	    resource = new UnhashedId(obj.resource);
	else
	    resource = null;

	if(obj.extra != null)
	    extra = new Uptime(obj.extra);
	else
	    extra = null;

	addressInfos = new Vector();
	for(int i = 0; i < obj.addressInfos.size(); i++){
	    AddressInfo addInfo = (AddressInfo)obj.addressInfos.elementAt(i);
	    addressInfos.addElement(new AddressInfo(addInfo));
	}
    }

/**
 * Creates this TLV.
 * <p>
 * @param peer this is converted to the TLV
 */
    public PeerInfo(Peer peer, ConfigData cd){
        super(0, (byte)0, 0);

        addressInfos = new Vector();

        // The bit length is used directly as a byte count for the array and for the copy out of
        // the key bytes.
        peerIdLength = (short)peer.getPeerID().getLength();
        peerId = new byte[peerIdLength];
        byte []origin = peer.getPeerID().getId().getBytes();
        System.arraycopy(origin, 0, peerId, 0, peerIdLength);

		// Length starts as the Peer-ID size only; addAddressInfo and setResource each add their
		// own total length below.
		length = peerIdLength;

        // If endpoint is available and TCP is used, create an AddressInfo
        // instance and add it into addressInfos-Vector.
        IPEndpoint endp = peer.getIpEndpoint();
        // An address is only carried when TCP is in use; otherwise the TLV holds no AddressInfo at
        // all.
        if(endp != null && cd.isTransportTCP()){
            byte []bytes =
                IPEndpoint.ipStrToBytes(endp.getIpAddress());

            com.ericsson.p2psip.p2ppparser.AddressInfo ai =
                IceUtils.createNonIceAddressInfo(bytes,
						    endp.getPort(),
						    endp.getVersion(),
						    endp.getTransport());
            AddressInfo addrInfo = new AddressInfo(ai.AB(), ai.getNum(), ai.getRBit(), ai.getIpVer(),
                    ai.getFoundation(), ai.getComponentID(), ai.getPriority(), ai.getTT(), ai.getHt(),
                    ai.getPort(), ai.getPeerAddress());
            addAddressInfo(addrInfo);
        }

		// If resource name is available, create UnhashedId instance from it.
		if(peer.getUnhashedID() != null){
			byte[] name = peer.getUnhashedID().getBytes();
			UnhashedId res = new UnhashedId(1, name.length, name);
			this.setResource(res);
		}
    }

    /**
     * Each call adds to length, so setting a resource twice counts both; a null argument throws
     * here.
     */
    public void setResource(UnhashedId resource){
        this.resource = resource;
        length += this.resource.getTotalLength();
    }

    /**
     * Keeps length in step with the encoded sub-TLVs; adding straight to the vector returned by
     * getAddressInfos skips this.
     */
    public void addAddressInfo(AddressInfo addrInfo){
        addressInfos.addElement(addrInfo);
        length += addrInfo.getTotalLength();
    }

    /**
     * Layout: 6-byte TLV header, Peer-ID, optional resource, optional uptime, then all
     * AddressInfos in insertion order. The buffer size comes from length, so every optional part
     * must have gone through its setter.
     */
    public byte []getBytes(){

        byte []bytes = new byte[getTotalLength()];

        byte []tlv = super.getBytes();
        System.arraycopy(tlv, 0, bytes, 0, 6);
        int pos = 6;

        System.arraycopy(peerId, 0, bytes, pos, peerIdLength);
        pos += peerIdLength;

        if(resource != null){
            UnhashedId tempUr = resource;
            byte []ri = tempUr.getBytes();
            System.arraycopy(ri, 0, bytes, pos, resource.getTotalLength());
	    pos += resource.getTotalLength();
        }

        if(extra != null){
            byte []temp = extra.getBytes();
            System.arraycopy(temp, 0, bytes, pos, extra.getTotalLength());
	    pos += extra.getTotalLength();
        }

        for(int i = 0; i < addressInfos.size(); i++){
            byte []ri = ((AddressInfo)addressInfos.elementAt(i)).getBytes();
            System.arraycopy(ri, 0, bytes, pos, ((AddressInfo)addressInfos.elementAt(i)).getTotalLength());
            pos += ((AddressInfo)addressInfos.elementAt(i)).getTotalLength();
        }

        return bytes;
    }

    public String toString(){

        String str = new String("");
        String temp = "  Peer-ID: ";

        str += "<Peer-Info>\n";
        str += super.toString();

        for(int i = 0; i < peerIdLength; i++)
            temp += Integer.toHexString(peerId[i] & 0xff) + " ";

        temp += " (" + peerIdLength + ") bytes";
        // Built from the whole array rather than peerIdLength, unlike getPeerIdValue.
        PeerID newPeerID = new PeerID(this.peerId);
        temp += ", " + newPeerID.toString(2) + "\n";

        str += temp;

        if(resource != null){
            str += resource.toString();
        }

        if(extra != null){
            str += extra.toString();
        }

        for(int i = 0; i < addressInfos.size(); i++){
            str += ((AddressInfo)addressInfos.elementAt(i)).toString();
        }

        str += "</Peer-Info>\n";

        return str;
    }

/**
 * Returns the first AddressInfo in Vector addressInfos.
 * <p>
 * @return AddressInfo instance, or null if there is none
 */
    public AddressInfo getFirstAddressInfo(){
	if (this.addressInfos.isEmpty()){
		return null;
	}
	else{
    		return (AddressInfo)addressInfos.elementAt(0);
	}
    }

/**
 * Returns the AddressInfo located at the index i in Vector addressInfos.
 * <p>
 * @param i index
 * @return AddressInfo instance
 */
    public AddressInfo getAddressInfoAt( int i ){
        // check if index is too large
        if( i >= addressInfos.size( ) ){
            throw new ArrayIndexOutOfBoundsException( "PeerInfo.getAddressInfoAt( ): i=" + i + ", addressInfos.size()=" + addressInfos.size( ) );
        }
        return (AddressInfo)addressInfos.elementAt(i);
    }

/**
 * Returns the vector of addressInfos
 * <p>
 * @return vector of AddressInfo
 */
    public Vector getAddressInfos(){
        // Returns the live vector, not a copy.
        return addressInfos;
    }

    public UnhashedId getResource(){
        return resource;
    }

/**
 * Returns the Peer-ID as byte array
 * <p>
 * @return Peer-ID
 */
    public byte []getPeerId(){
        // Returns the internal array, so changes by the caller alter this TLV.
        return peerId;
    }

/**
 * Returns the Peer-ID as PeerID class instance
 * <p>
 * @return Peer-ID
 */
    public PeerID getPeerIdValue(){
	return new PeerID(peerId, peerIdLength);
    }

/**
 * Converts this TLV to the Peer class instance
 * <p>
 * @return Peer class instance
 */
    public Peer toPeerRecord(){

        PeerID peerId = new PeerID(this.peerId, peerIdLength);
        IPEndpoint endpoint = null;
        Peer peerRecord = null;

        // Only the first AddressInfo becomes the endpoint; any others are dropped in the Peer
        // record.
        if(!addressInfos.isEmpty()){
	    endpoint = (getFirstAddressInfo()).getAddress();
	    peerRecord = new Peer(peerId, endpoint);
	}
	else{
	    peerRecord = new Peer(peerId, null);
	}

        // If Resource-id TLV is included then use it as the unhashed id
        if(resource != null){
	    // Decoded with the platform default charset.
	    peerRecord.setUnhashedID(new String(resource.getId()));
	}

        return peerRecord;
    }

    public short getPeerIdLength(){
        return peerIdLength;
    }

/**
 * Returns the size of addressInfos-vector
 * <p>
 * @return vector size
 */
    public int getAddressInfoCount(){
        return addressInfos.size();
    }

/**
 * Sets the Uptime for peer
 * <p>
 * @param up Uptime
 */
    public void setExtra(Uptime up){
        // Like setResource, this adds to length on every call; a null argument throws.
        extra = up;
        length += up.getTotalLength();
    }

/**
 * Returns Uptime of peer
 * <p>
 * @return Uptime
 */
    public Uptime getExtra(){
        return extra;
    }

}
