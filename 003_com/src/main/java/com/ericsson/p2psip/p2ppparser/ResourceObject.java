/*
 * Holds one Resource-Object TLV: a flags byte whose bit 7 is the I-bit, a content type byte, a
 * 16-bit Resource-Object length, an optional 16-bit Resource-ID length, the Resource-ID, the
 * optional object bytes and an optional trailing Expires TLV. The parsing constructor reads this
 * layout from an EncodedMsg, and the field constructor builds it while totalling objectLength.
 * getBytes writes the layout back in the same order, sizing its buffer from that total.
 * add(Expires) attaches expiry and grows the length, and getResourceRecordObj turns the stored
 * values into a record chosen by content type.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;

public class ResourceObject extends TlvObject {
    private        boolean iBit;
    private        short   contentType; // 8 bits are used
    private        byte[]  resourceID;
    private        byte[]  resourceObject;
    /**
     * True when a 2-byte Resource-ID length field precedes the Resource-ID; set when no
     * HashAlgorithm length fixed the ID size, and read by getBytes to decide whether to write that
     * field.
     */
    private        boolean useLengthFieldBeforeId;
    private        Expires expires = null;
    private static final byte lengthFieldSize = 2; // The length field (L) is 2 bytes in ResourceId and ResourceObject

    public static final boolean RES_OBJ_INCLUDED = true;
    public static final boolean RES_OBJ_NOT_INCLUDED = false;

    /**
       algorithmLength == 0 => no HashAlgorithm TLV, the Resource-ID is preceded by its own length field
       algorithmLength != 0 => HashAlgorithm TLV, algorithmLength is the length of the Resource-ID
     **/
    public ResourceObject(EncodedMsg encodedMsg,int AB,int algorithmLength,
                          int totalObjLength) throws P2ppParseException {
        super(AB,P2ppConstants.RESOURCE_OBJECT,totalObjLength);
        // Position on entry; the length checks below measure bytes consumed from here against
        // totalObjLength.
        int origPos = encodedMsg.getPos();
        //-----------------------------------------------------------------------
        // If algorithm length is 0 => No HashAlgorithm TLV present, otherwise not
        //-----------------------------------------------------------------------
        if (algorithmLength == 0)
            useLengthFieldBeforeId = true;
        else
            useLengthFieldBeforeId = false;
        //-----------------------------------------------------------------------
        // Parse the header of the ResourceObject
        //-----------------------------------------------------------------------
        byte currentByte = encodedMsg.getNextByte();
        if (BitOperations.getBitInByte(currentByte,7) == 1)
            iBit = RES_OBJ_INCLUDED;
        else
            iBit = RES_OBJ_NOT_INCLUDED;
        contentType = encodedMsg.getNextByte();
        // Masked so that a length of 0x8000 or more stays positive instead of sign-extending from
        // the short.
        int resourceObjectLength = encodedMsg.getNextShort() & 0xffff;
        // The Resource-ID length is read only when no HashAlgorithm TLV fixed it. In that case the
        // field sits after the Resource-Object length.
        if (algorithmLength == 0)
            algorithmLength = encodedMsg.getNextShort() & 0xffff;
        // Bytes left in this TLV after the fixed fields. Example: totalObjLength 30 with a
        // Resource-ID length field consumes 1 + 1 + 2 + 2 = 6, leaving 24.
        int available = totalObjLength - (encodedMsg.getPos() - origPos);
        int needed = algorithmLength;
        if (iBit == RES_OBJ_INCLUDED)
            needed += resourceObjectLength;
        // Rejects lengths that would run past this TLV; for example, a 20-byte ID plus an included
        // 10-byte object needs 30 and fails when only 24 remain. The object length is not counted
        // when the I-bit is clear, because no object bytes are read then.
        if (algorithmLength < 0 || needed > available)
            throw new P2ppParseException("ResourceObject.<init>( ): Invalid Resource-ID or Resource-Object length");
        resourceID = encodedMsg.getNextNBytes(algorithmLength);
        if (iBit == RES_OBJ_INCLUDED) {
            // An included object of length 0 is stored as null, the same as an absent object, so
            // getBytes writes length 0 for both.
            if (resourceObjectLength == 0)
                resourceObject = null;
            else
                resourceObject = encodedMsg.getNextNBytes(resourceObjectLength);
        } else
            resourceObject = null;
        //-----------------------------------------------------------------------
        // If the bytes we've processed so far are fewer than totalObjLength,
        // then Expires exists. If we read all of the bytes, then Expires does
        // not exist.
        //-----------------------------------------------------------------------
        int bytesRead = encodedMsg.getPos() - origPos;
        // Only bytes left over after the ID and object lead to an inner TLV header being read;
        // that header is consumed either way, but only an Expires type is parsed further.
        if (bytesRead < totalObjLength) {
            TlvObject innerObjHdr = new TlvObject(encodedMsg);
            if (innerObjHdr.objectType == P2ppConstants.EXPIRES)
                expires = new Expires(encodedMsg,innerObjHdr.AB());
        }
    }

    /**
     * Deep copy: both byte arrays are new arrays, and Expires is rebuilt through its copy
     * constructor; a null Expires leaves the field at its null default.
     */
    public ResourceObject(ResourceObject another) {
        super(another);
        iBit = another.iBit;
        contentType = another.contentType;
        resourceID = new byte[another.resourceID.length];
        System.arraycopy(another.resourceID,0,resourceID,0,another.resourceID.length);
        if (another.resourceObject != null) {
            resourceObject = new byte[another.resourceObject.length];
            System.arraycopy(another.resourceObject,0,resourceObject,0,another.resourceObject.length);
        }
        else
            resourceObject = null;
        useLengthFieldBeforeId = another.useLengthFieldBeforeId;
        if (another.expires != null)
            expires = new Expires(another.expires);
    }

    /**
       If <code>hashAlgLen</code> is 0, a length field is written before
       the Resource-ID.
     **/
    public ResourceObject(int AB,boolean iBit,short contentType,
                          byte[] resId,byte[] resObj,int hashAlgLen) {
        // objectLength starts at 0 and is summed below from the fields getBytes will write.
        super(AB,P2ppConstants.RESOURCE_OBJECT,0);
        this.iBit = iBit;
        this.contentType = contentType;
        // Two bytes: the flags byte and the content type byte.
        objectLength += 2;
        if (hashAlgLen == 0) {
            useLengthFieldBeforeId = true;
            // Two more for the Resource-ID length field, written only when hashAlgLen is 0; any
            // non-zero hashAlgLen acts only as a flag.
            objectLength += 2;
        }
        else
            useLengthFieldBeforeId = false;
        // Two bytes for the Resource-Object length field, which is written even when no object is
        // included. Example: a 20-byte ID, an included 10-byte object and hashAlgLen 0 give 2 + 2
        // + 2 + 20 + 10 = 36.
        objectLength += 2;
        resourceID = new byte[resId.length];
        System.arraycopy(resId,0,resourceID,0,resId.length);
        objectLength += resId.length;
        // resObj is read only when iBit is RES_OBJ_INCLUDED, so it must be non-null then;
        // otherwise it is ignored and the field is set to null.
        if (iBit == RES_OBJ_INCLUDED) {
            resourceObject = new byte[resObj.length];
            System.arraycopy(resObj,0,resourceObject,0,resObj.length);
            objectLength += resObj.length;
        } else
            resourceObject = null;
    }

    public void add(Expires expires) {
        this.expires = expires;
        // Each call adds the given Expires TLV size to objectLength, which getBytes uses to size
        // its output buffer.
        objectLength += expires.tlvSize();
    }

    public byte[] getBytes() {
        // The buffer is headerLength plus objectLength, so objectLength must equal the bytes
        // written below for the copies to fit exactly.
        byte[] b = new byte[tlvSize()];
        byte[] temp = null;
        byte currentByte = 0;
        byte[] superBytes = super.getBytes();
        int    index      = 0;
        //-----------------------------------------------------------------------
        // Super
        //-----------------------------------------------------------------------
        System.arraycopy(superBytes,0,b,0,headerLength);
        index += headerLength;
        //-----------------------------------------------------------------------
        // I-bit and first reserved field
        //-----------------------------------------------------------------------
        currentByte = 0;
        // Bits 0-6 are reserved and stay zero; only bit 7 carries the I-bit.
        currentByte = BitOperations.setBitsInByte(currentByte,0,7,0);
        if (iBit == RES_OBJ_INCLUDED)
            currentByte = BitOperations.setBitInByte(currentByte,7,1);
        else
            currentByte = BitOperations.setBitInByte(currentByte,7,0);
        if (resourceObject != null) {
            // The object length field is 16 bits, so a longer object cannot be encoded and raises
            // a RuntimeException.
            if (resourceObject.length > 65535)
                throw new RuntimeException("ResourceObject.getBytes( ): The maximum length of resource objects is 65535 bytes. Length: " +
                                           resourceObject.length);
            else
                currentByte = BitOperations.setBitsInByte(currentByte,0,7,0);
        }
        b[index++] = currentByte;
        //-----------------------------------------------------------------------
        // Content-Type
        //-----------------------------------------------------------------------
        currentByte = 0;
        currentByte = BitOperations.setBitsInByte(currentByte,0,8,contentType);
        b[index++] = currentByte;
        //-----------------------------------------------------------------------
        // Resource-Object Length
        //-----------------------------------------------------------------------
        short resObjLen = 0;
        if (iBit == RES_OBJ_INCLUDED && resourceObject != null) {
            // The cast keeps the low 16 bits; a length such as 40000 becomes a negative short but
            // splits into the same two bytes.
            resObjLen = (short)resourceObject.length;
        }
        temp = BitOperations.splitShortToBytes(resObjLen);
        b[index++] = temp[0];
        b[index++] = temp[1];
        //-----------------------------------------------------------------------
        // Resource ID length if applicable
        //-----------------------------------------------------------------------
        if (useLengthFieldBeforeId) {
            // Written after the Resource-Object length, which is the order in which the parsing
            // constructor reads the two fields.
            byte[] shortBytes = BitOperations.splitShortToBytes((short)resourceID.length);
            b[index++]        = shortBytes[0];
            b[index++]        = shortBytes[1];
        }
        //-----------------------------------------------------------------------
        // Resource ID
        //-----------------------------------------------------------------------
        System.arraycopy(resourceID,0,b,index,resourceID.length);
        index += resourceID.length;
        //-----------------------------------------------------------------------
        // Resource Object if applicable
        //-----------------------------------------------------------------------
        if (iBit == RES_OBJ_INCLUDED && resourceObject != null) {
            System.arraycopy(resourceObject,0,b,index,resourceObject.length);
            index += resourceObject.length;
        }
        //-----------------------------------------------------------------------
        // Expires if applicable
        //-----------------------------------------------------------------------
        if (expires != null) {
            // Expires goes last, matching the parsing constructor, which looks for it only in
            // bytes left after the ID and object.
            temp = expires.getBytes();
            System.arraycopy(temp,0,b,index,expires.tlvSize());
            index += expires.tlvSize();
        }
        return b;
    }

    public String toString() {
        String contents = new String("<Resource-Object>\n");
        contents += super.toString();
        contents += "  I-bit: " + iBit + " ";
        if (iBit == RES_OBJ_INCLUDED)
            contents += "(resource object included)\n";
        else
            contents += "(no resource object included)\n";
        contents += "  Cont-type: " + contentType + "\n";
        if (useLengthFieldBeforeId)
            contents += "  Length of Resource-ID: " + resourceID.length + "\n";
        // Reports 0 both for an absent object and for one that was included with length 0.
        String lengthString = "0";
        if (resourceObject != null)
            lengthString = new Integer(resourceObject.length).toString();
        contents += "  Length: " + lengthString + "\n";
        contents += "  Resource-ID: ";
        for (int i=0; i<resourceID.length; i++)
            contents += Integer.toHexString(resourceID[i] & 0xff) + " ";
        contents += "\n";
        if (iBit == RES_OBJ_INCLUDED && resourceObject != null) {
            contents += "  Resource-Object: ";
            for (int i=0; i<resourceObject.length; i++)
                contents += Integer.toHexString(resourceObject[i] & 0xff) + " ";
            contents += "\n";
        }
        if (expires != null)
            contents += expires.toString();
        contents += "</Resource-Object>\n";
        return contents;
    }

    public byte[] getResourceID() {
        // Returns the stored array itself, not a copy, so a caller that modifies it changes this
        // object.
        return resourceID;
    }

    public byte[] getResourceObject() {
        return resourceObject;
    }

    public PeerID getResourceIDAsPeerID() {
        // The whole Resource-ID is used as the peer ID, with the ID's own length.
        return new PeerID(resourceID, resourceID.length);
    }

    public ResourceRecord getResourceRecordObj(int peerIDLen) {
        // -1 stands for no Expires; otherwise the expiry time is multiplied by 1000, for example
        // 3600 becomes 3600000.
        int lifeTime = -1;
        if (expires != null)
            lifeTime = 1000*expires.getExpiryTime();
        // Content types 0 and 1 give a ContactRecord, the only kind that also receives peerIDLen;
        // 4 gives a DictionaryRecord; any other value gives a DataRecord.
        if (contentType == 0 || contentType == 1)
            return new ContactRecord(resourceID,resourceObject,peerIDLen,lifeTime,contentType);
        else if (contentType == 4)
            return new DictionaryRecord(resourceID,resourceObject,lifeTime,contentType);
        else
            return new DataRecord(resourceID,resourceObject,lifeTime,contentType);
    }

    public Expires getExpires() {
        return expires;
    }

    public int getContentType(){
    	return this.contentType;
    }
}
