package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * Represents the ResourceObject TLV.
 */

public class ResourceObject extends TlvObject {

    /**
     * When false, the object bytes are neither read nor written, even if an object length is on
     * the wire.
     */
    private boolean iBit; // If true resource-object is included
    private short contentType;
    private byte []resourceId;
    private byte []resourceObject;
    /**
     * True when the Resource-ID length is encoded in the TLV instead of known in advance by the
     * caller.
     */
    private boolean hasResourceIdLength;

    private Expires lifetime = null;

    private static final byte KIND = 2;

	/** Resource object includes content. */
    public final static boolean FLAG_ON = true;

	/** Resource object does not include content. */
    public final static boolean FLAG_OFF = false;

/**
 * Constructor.
 * <p>
 * @param reader ByteReader class instance containing the byte buffer to parse
 * @param ab the access bits for this TLV
 * @param resLength length of resource-id, 0 if it is read from the buffer
 * @param length length of this TLV excl. type byte and the last byte of the length
 */
    
    public ResourceObject(ByteReader reader, int ab, int resLength, int length) throws P2ppException {
	super(ab, P2ppConstants.RESOURCE_OBJECT, length);

        int start = reader.getPosition();

	// A resLength of 0 means the length is read from the buffer, so an empty Resource-ID can only
	// be given that way.
	if (resLength == 0)
	    hasResourceIdLength = true;
	else
	    hasResourceIdLength = false;

	if(BitUtils.getBit(reader.readByte(),7) == 1){
		iBit = true;
	}
	else{
	    iBit = false;
	}

	// Read as a signed byte, so content types above 127 come out negative.
	contentType = (short)reader.readByte(); // Content type
	
	// Both 16-bit lengths are masked to 0..65535 so they can't turn negative.
	int objectLength = reader.readShort() & 0xffff;

	// Resource-ID length
	if (resLength == 0)
	    resLength = reader.readShort() & 0xffff;

	// Bytes still free in this TLV after the fixed fields; used to keep the two variable lengths
	// inside it. Example: length 40, 6 bytes read so far, gives 34, so a Resource-ID of 20 leaves
	// at most 14 for the object.
	int remaining = length - (reader.getPosition() - start);
	if (resLength < 0 || resLength > remaining
	    || (iBit && objectLength > remaining - resLength))
	    throw new RuntimeException(
				       "ResourceObject( ): Resource-ID length " + resLength
				       + " and object length " + objectLength
				       + " exceed the TLV length " + length);

	this.resourceId = reader.readBytes(resLength);

	if (iBit){

	    // An object length of 0 with the I-bit set yields an empty array.
	    if (objectLength == 0) {
		this.resourceObject = new byte[0];
	    }
	    else{
		this.resourceObject = reader.readBytes(objectLength);
	    }
	}
	else{
	    this.resourceObject = null;
	}

	// Bytes left in the TLV are taken as one trailing sub-TLV; only Expires (type 6) is kept and
	// any other is skipped unread.
	if(reader.getPosition()-start < length){ // extra fields present
	    TlvObject helpObj = new TlvObject(reader);

	    switch(helpObj.objectType){
	    case P2ppConstants.EXPIRES:
		lifetime = new Expires(reader, helpObj.getAb());
		break;
	    default: // Unknown TLV
		break;
	    }
	}
    }

    public ResourceObject(ResourceObject d){
        super(d);

        this.iBit = d.iBit;
        this.contentType = d.contentType;
	resourceId = new byte[d.resourceId.length];
        System.arraycopy(d.resourceId, 0, this.resourceId, 0, d.resourceId.length);

	
	if(d.resourceObject != null){
	    resourceObject = new byte[d.resourceObject.length];
	    System.arraycopy(d.resourceObject, 0, this.resourceObject, 0, d.resourceObject.length);
	}
	else {
	    resourceObject = null;
	}
	
        this.hasResourceIdLength = d.hasResourceIdLength;
        if(d.lifetime != null) lifetime = new Expires(d.lifetime);

    }

/**
 * Constructor.
 * <p>
 * @param ab the access bits for this TLV
 * @param iBit indicates if resource object is included
 * @param contentType the content type for this TLV
 * @param resourceId Resource ID
 * @param resourceObject Resource object
 * @param resLength length of the resource-id, 0 if the length is to be encoded
 */
    public ResourceObject(int ab, boolean iBit,
			  short contentType,
			  byte []resourceId,
			  byte []resourceObject,
			  int resLength ){
	super(ab, P2ppConstants.RESOURCE_OBJECT, 0);

        this.iBit = iBit;
        this.contentType = contentType;

        // 2 bytes for the flag byte and the content-type byte.
        length += 2;

	// hasResourceIdLength tells if length is included for resourceId
	if (resLength == 0) {
	    hasResourceIdLength = true;
	    // Another 2 bytes for the encoded Resource-ID length.
	    length += 2;
	}
	else{
	    hasResourceIdLength = false;
	}

        // 2 bytes for the object length, written even when the I-bit is off.
        length += 2;

        this.resourceId = new byte[resourceId.length];
        System.arraycopy(resourceId, 0, this.resourceId, 0, resourceId.length);
        length += resourceId.length;

        // With the I-bit set, resourceObject must not be null.
        if(iBit){
	    this.resourceObject = new byte[resourceObject.length];
	    System.arraycopy(resourceObject, 0, this.resourceObject, 0, resourceObject.length);
	    length += resourceObject.length;
	}
	else{
	    this.resourceObject = null;
	}
    }

    /**
     * Adds to length on every call, so calling twice counts both lifetimes.
     */
    public void setLifetime(Expires life){
        lifetime = life;
        length += lifetime.getTotalLength();
    }

    public byte []getBytes(){

        byte []bytes = new byte[getTotalLength()];

        byte []tlv = super.getBytes();
        System.arraycopy(tlv, 0, bytes, 0, 6);
        int pos = 6;

	byte extra = BitUtils.setBitFieldByte((byte)0, (byte)0, 7, (byte)0);

	// Set bit 7 to the value of iBit
	if(this.iBit) {
	    extra = BitUtils.setBit(extra,7,1); // set 7th bit to 1
	}
	else {
	    extra = BitUtils.setBit(extra, 7,0); // set 7th bit to 0
    	}

	if (resourceObject != null) {

	    if (resourceObject.length > 0xffff)
		throw new RuntimeException (
					    "ResourceObject.getBytes( ): The maximum length of resource objects is 65535 bytes."
					    + " Length: " + resourceObject.length);

		extra = BitUtils.setBitFieldByte(extra, (byte)0, 7, (byte)0);
	    }

        bytes[pos] = extra;
        pos++;

        // Field order written is flags, content type, object length, optional Resource-ID length,
        // Resource-ID, object, lifetime.
        bytes[pos] =  BitUtils.setBitFieldByte((byte)0, (byte)0, 8, (byte)contentType);
	pos++;

        short objectLength = 0;

        // Cast to short; values up to 65535 give the right two bytes, and larger ones were
        // rejected above.
        if(iBit)
	    objectLength = (short)resourceObject.length;

        byte []length = BitUtils.toBytes(objectLength);

	bytes[pos] = length[0];
        pos++;

        bytes[pos] = length[1];
	pos++;

	byte [] resourceLength;
	if (hasResourceIdLength) {
	    resourceLength = BitUtils.toBytes((short)resourceId.length);

	    bytes[pos] = resourceLength[0];
	    pos++;
	    bytes[pos] = resourceLength[1];
	    pos++;
	}

        System.arraycopy(resourceId, 0, bytes, pos, resourceId.length);
        pos += resourceId.length;

        if(iBit){
	    System.arraycopy(resourceObject, 0, bytes, pos, resourceObject.length);
	    pos += resourceObject.length;
	}

        if(lifetime != null){
            tlv = lifetime.getBytes();
            System.arraycopy(tlv, 0, bytes, pos, lifetime.getTotalLength());
            pos += lifetime.getTotalLength();
	}

        return bytes;
    }

    public String toString(){

        String str = new String("<Resource-Object>\n");
        String temp = "  Resource-ID: ";

        str += super.toString();

        str += "  I-bit: " + iBit + " ";
	if (iBit)
	    str += "(resource object included)\n";
	else
	    str += "(no resource object included)\n";

        str += "  Cont-type: " + contentType + "\n";

	if (hasResourceIdLength)
	    str += "  Length of Resource-ID: " + resourceId.length + "\n";

	String length = "0";
        if(resourceObject != null) length = new Integer(resourceObject.length).toString();

	str += "  Length: " + length + "\n";

        for(int i = 0; i < resourceId.length; i++)
            temp += Integer.toHexString(resourceId[i] & 0xff) + " ";

        str += temp + "\n";

        if(iBit){
	    temp = "  Resource-Object: ";

	    for(int i = 0; i < resourceObject.length; i++)
		temp += Integer.toHexString(resourceObject[i] & 0xff) + " ";

	    str += temp + "\n";
	}

        if(lifetime != null)
            str += lifetime.toString();

        str += "</Resource-Object>\n";

        return str;
    }

/**
 * Returns the resourceId
 * <p>
 * @return resourceId
 */
    public byte []getResourceId(){
        return resourceId;
    }

    public byte []getResourceObject(){
	return resourceObject;
    }

/**
 * Returns the resourceId as PeerId object
 * <p>
 * @return resourceId
 */
    public PeerID getResourceIdValue(){

	return new PeerID(resourceId, resourceId.length);
    }

/**
 * Converts this TLV to the ResourceRecord class instance
 * <p>
 * @param timestamp timestamp used for contact records
 * @return ResourceRecord class instance
 */
    public ResourceRecord toResource(int timestamp){
	int tempLifetime = -1;

	if(this.lifetime != null){
	    // Expire time is multiplied by 1000, presumably seconds to milliseconds; -1 means no
	    // lifetime was carried.
	    tempLifetime = 1000 * lifetime.getExpireTime();
	}
	// Types 0 and 1 become contact records that carry the timestamp, 4 a dictionary record, and
	// anything else a data record.
	switch(contentType){
	case 0: case 1:
	    return new ContactRecord(this.resourceId, this.resourceObject, timestamp, tempLifetime, this.contentType);
	default:
	    if(contentType == 4) return  new DictionaryRecord(this.resourceId, this.resourceObject, tempLifetime, contentType);
	    else
		return new DataRecord(this.resourceId, this.resourceObject, tempLifetime, contentType);
	}
    }

    /**
     * Get lifetime of resource.
     *
     * @return lifetime
     */
    public Expires getLifetime() {
	return this.lifetime;
    }

    /**
     * Get resource object content type.
     *
     */
    public int getContentType() {
	return this.contentType;
    }
}
