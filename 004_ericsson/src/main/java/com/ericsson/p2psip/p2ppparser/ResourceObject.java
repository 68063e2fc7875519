package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * The class for Resource-Object objects
 * 
 * 
 */
public class ResourceObject extends TlvObject {
    
    // Constants
    private static final byte RESERVED_VALUE = 2;
    /**
     * Only public flags; the class itself never reads them.
     */
    public static final boolean VALUE_TRUE = true;
    public static final boolean VALUE_FALSE = false;
    
    // Variables
    private boolean resourceObjectIncluded = false;   // true if the resource object is present in the message
    private short contentType = 0;                    // shortbinary indication of the nature of the object.                              
    private byte[] resourceID = null;                 // byte array of resource ID
    private byte[] resourceObject = null;             // The byte array itself
    private boolean resourceIDLengthIncluded = false; // true if the resource-ID length is present in the object
    private Expires expires = null; // object describing lifetime of resource
    
    /**
     * Constructor to create instance of this object from a received P2PP message
     * 
     */    
    public ResourceObject(EncodedMsg encodedMessage, int ab, int lengthOfResourceID, int objectLength) throws P2ppParseException {
        // objectLength is the length of the value field that the header declares, and it bounds
        // the optional trailing Expires object.
        super(ab, (byte) 0x05, objectLength);

        //  Read bytes from the message, using a temporary byte-array
        int startPos = encodedMessage.getPos();
        
        // return true if the actual length of the resource id is included in the object value field in the msg
        if (lengthOfResourceID == 0) {
            // A lengthOfResourceID of 0 means the Resource-ID length is carried in the object
            // itself; any other value is a fixed length known to the caller.
            this.resourceIDLengthIncluded = true;
        }
        else {
            this.resourceIDLengthIncluded = false;
        }
        
        // Is the resource object itself included in the message?
        byte tmpByte = encodedMessage.getNextByte();
        // Only bit 7 of the flags byte is read; the remaining bits are ignored.
        if (BitOperations.getBitInByte(tmpByte, 7) == 1) {
            this.resourceObjectIncluded = true;
        }
        else {
            this.resourceObjectIncluded = false;
        }
    
        // what is the content of this message?
        this.contentType = encodedMessage.getNextByte();

        // determine length of resource object: B
        int resourceObjectLength = encodedMessage.getNextShort() & 0xFFFF;
        
        // determine length of resource ID: A
        int tmpResourceIDLength = 0;
        if (this.resourceIDLengthIncluded) {
            // Masked to read as unsigned, giving 0-65535.
            tmpResourceIDLength = encodedMessage.getNextShort() & 0xFFFF;
        }
        else {
            tmpResourceIDLength = lengthOfResourceID;
        }
        
        // read the resourceID
        this.resourceID = encodedMessage.getNextNBytes(tmpResourceIDLength); // tmpResourceIDLength byte-long array
        
        // read the resourceObject, which is resourceObjectLength bytes (i.e. B bytes)
        if (this.resourceObjectIncluded) {
            // A present resource object with zero length is stored as null, so the copy and encode
            // paths see the same state as "not included".
            if (resourceObjectLength == 0) {
               this.resourceObject = null;
            }
            else {
                this.resourceObject = encodedMessage.getNextNBytes(resourceObjectLength); // resourceObjectLength-byte long array  
            }
        }
        else {
            this.resourceObject = null;
        }
        
        // An Expires object may follow within the object length
        if (encodedMessage.getPos() - startPos < objectLength) {
            TlvObject nextTLV = new TlvObject(encodedMessage);
            switch (nextTLV.objectType) {
                case 6:
                    this.expires = new Expires(encodedMessage, nextTLV.getAB());
                    break;    
            }
       }
    }
 
    /**
     * Copy constructor
     * 
     */ 
    public ResourceObject(ResourceObject resourceObject) {
        super(resourceObject);
        this.resourceObjectIncluded = resourceObject.resourceObjectIncluded;
        this.contentType = resourceObject.contentType;
        // Throws if the source has a null resourceID.
        this.resourceID = new byte[resourceObject.resourceID.length];
        System.arraycopy(resourceObject.resourceID, 0, this.resourceID, 0, resourceObject.resourceID.length);
        if (resourceObject.resourceObject != null) {
            this.resourceObject = new byte[resourceObject.resourceObject.length];
            System.arraycopy(resourceObject.resourceObject, 0, this.resourceObject, 0, resourceObject.resourceObject.length);
        }
        else {
            this.resourceObject = null;
        }
        this.resourceIDLengthIncluded = resourceObject.resourceIDLengthIncluded;

        if (resourceObject.expires != null) {
           this.expires = new Expires(resourceObject.expires);
        }
    }  

    /**
     * Constructor to create a new instance of this object from local values
     * 
     * @param aBit               The value of the A-bit
     * @param resourceObjectIncluded  true if the resource object is present in the message
     * @param contentType        binary indication of the nature of the object.
     * @param resourceID         byte array of resource ID
     * @param resourceObject     The byte array itself
     * @param lengthOfResourceID         the length of the resource id, 0 if the resource-ID length is to be included in the object
     * 
     */
    public ResourceObject(
            int aBit,
            boolean resourceObjectIncluded,
            short contentType,
            byte[] resourceID,
            byte[] resourceObject,
            int lengthOfResourceID) {
        
        // The length starts at zero and is built up below from the parts actually written.
        super(aBit, (byte) 0x05, 0);
        this.resourceObjectIncluded = resourceObjectIncluded;
        this.contentType = contentType;
        
        // One flags byte plus one content-type byte.
        this.length += 2;   // Flags byte and content type

        if( lengthOfResourceID == 0 ) {
            this.resourceIDLengthIncluded = true;
            // Two more bytes for the explicit Resource-ID length field.
            this.length += 2;
        } else
            this.resourceIDLengthIncluded = false;

        // The resource object length field is always written, so it is always counted.
        this.length += 2;
        this.resourceID = new byte[resourceID.length];
        System.arraycopy(resourceID, 0, this.resourceID, 0, resourceID.length);
        // Example: a 20-byte ID with an included length and a 10-byte object gives 2+2+2+20+10 =
        // 36.
        this.length += resourceID.length;
        
        if (resourceObjectIncluded) {
            // If resourceObjectIncluded is true, resourceObject must not be null.
            this.resourceObject = new byte[resourceObject.length];
            System.arraycopy(resourceObject, 0, this.resourceObject, 0, resourceObject.length);
            this.length += resourceObject.length;
        }
        else {
            this.resourceObject = null;
        }
    } 
    
    // Methods
    // Setters
    
    /**
     * To add an Expires object to this Resource-Object
     * 
     * @param expires Expires object to be added 
     */
    public void add(Expires expires) {        
        this.expires = expires;         
        // Replaces any earlier Expires without removing its size from the length, so call this at
        // most once.
        this.length += this.expires.tlvSize();
    }
    
    // Other methods
    /**
     * To get the object as a bytestream as it should be encoded in the TLV
     * 
     * @return Object as a bytestream
     */
    public byte[] getBytes() {
        // The parts written below must add up exactly to the length built in the constructors and
        // in add().
        byte[] toReturn = new byte[this.tlvSize()];
        
        byte[] tmpValue = super.getBytes();
        int pos = 0;
        System.arraycopy(tmpValue, 0, toReturn, 0, 6);
        pos += 6;

        
        //
        // Byte for resource object included, resource object length or resource id length included
        //...................................................................................................
        byte tmpByte = BitOperations.setBitsInByte((byte) 0x00, 0, 7, 0);
        if (this.resourceObjectIncluded) {
            tmpByte = BitOperations.setBitInByte(tmpByte, 7, 1);
        }
        else {
            tmpByte = BitOperations.setBitInByte(tmpByte, 7, 0);    
        }
        
        if (this.resourceObject != null) {
            if (this.resourceObject.length > 65535) {
                throw new RuntimeException("ResourceObject.getBytes( ): The maximum length of resource objects is 65535 bytes. Length: " 
                        + this.resourceObject.length);
            }
            
            tmpByte = BitOperations.setBitsInByte(tmpByte, 0, 7, 0); // reserved bits = 0
        }
        
        toReturn[pos] = tmpByte;
        pos++;
        
        //  
        // Content type is next
        //
        toReturn[pos] = BitOperations.setBitsInByte(0x00, 0, 8, this.contentType);
        pos++;       
        
        //
        // Then comes the length of the resource object
        //
        short resourceObjectLength = 0;
        if (this.resourceObjectIncluded && this.resourceObject != null) {
            // A length over 32767 wraps negative in this short cast, but the 16-bit bit pattern
            // stays correct up to 65535.
            resourceObjectLength = (short) this.resourceObject.length;
        }
        byte[] lengthBytes = BitOperations.splitShortToBytes(resourceObjectLength);
        toReturn[pos] = lengthBytes[0];
        pos++;
        toReturn[pos] = lengthBytes[1];
        pos++;
                            
        // 
        // Next: the actual length of the resourceID, if included
        //
        byte[] resourceIDLengthBytes = null;
        if (this.resourceIDLengthIncluded) {
            resourceIDLengthBytes = BitOperations.splitShortToBytes((short) this.resourceID.length);
            toReturn[pos] = resourceIDLengthBytes[0];
            pos++;         
            toReturn[pos] = resourceIDLengthBytes[1];
            pos++;
        }

        // Then the actual resourceID
        System.arraycopy(this.resourceID, 0, toReturn, pos, this.resourceID.length);
        pos += this.resourceID.length;           
        
        //
        // If the object is present, then it comes here
        //
        if (this.resourceObjectIncluded && this.resourceObject != null) {
            System.arraycopy(resourceObject, 0, toReturn, pos, this.resourceObject.length);
            pos += this.resourceObject.length;
        }
        
        if( expires != null ) {
            System.arraycopy(expires.getBytes(), 0, toReturn, pos, expires.tlvSize());
            pos += expires.tlvSize();
        }

        return toReturn;
    }    

    /**
     * The object is printed on a human readable form to the console
     */
    public String toString() {
       String toString = new String("");
       toString += "<Resource-Object>\n";
       
       toString += super.toString();
       toString += "  I-bit: " + this.resourceObjectIncluded + " ";
       if (this.resourceObjectIncluded) {
           toString += "(resource object included)\n";
       }
       else {
           toString += "(no resource object included)\n";
       }
       toString += "  Cont-type: " + this.contentType + "\n";
 
       if (this.resourceIDLengthIncluded) {
           toString += "  Length of Resource-ID: " + this.resourceID.length + "\n";
       }
       
       String resourceObjectLength = "0";
       if (this.resourceObject != null) {
           resourceObjectLength = new Integer(this.resourceObject.length).toString();
       }
       toString += "  Length: " + resourceObjectLength + "\n";

       
       toString += "  Resource-ID: ";
       for (int i = 0; i < this.resourceID.length; i++) {
           toString += Integer.toHexString( this.resourceID[i] & 0xFF ) + " ";
       }      
       toString += "\n";
       
       if (this.resourceObjectIncluded && this.resourceObject != null) {
          toString += "  Resource-Object: ";
          for (int i = 0; i < this.resourceObject.length; i++) {
              toString += Integer.toHexString( this.resourceObject[i] & 0xFF ) + " ";
          }    
          toString += "\n";
       }
       
       if( expires != null )
           toString += expires.toString();
       
       toString += "</Resource-Object>\n";
       
       return toString;
    }    

    /**
     * Fetches the resource-ID
     * 
     * @return The resource-ID
     */
    public byte[] getResourceID() {
        return this.resourceID;
    }
    
    /**
     * Fetches the resource object
     * 
     * @return The resource object
     */
    public byte[] getResourceObject() {
        return this.resourceObject;
    }   
    
    /**
     * Provides the resource ID in the form of a PeerID object
     * 
     * @return The resource-ID as a PeerID object
     */
    public PeerID getResourceIDAsPeerID() {
        PeerID peerID = new PeerID(resourceID, resourceID.length);
     
        return peerID;
    }

    /**
     * Returns a resource record object representing the resource object
     * indicated by this resource object
     */
    public ResourceRecord getResourceRecordObj(int contactRecordIndex) {
        int ttl = -1;
        if( expires != null )
            ttl = 1000*expires.getExpiryTime();
        
        ResourceRecord record = null;
        // Types 0 and 1 map to a contact record, 4 to a dictionary record, and everything else to
        // a plain data record.
        if( contentType == 0 || contentType == 1 )
            record = new ContactRecord(resourceID, resourceObject, contactRecordIndex, ttl, contentType);
        else if ( contentType == 4 )
            record = new DictionaryRecord(resourceID, resourceObject, ttl, contentType);
        else
            record = new DataRecord(resourceID, resourceObject, ttl, contentType);

        return record;        
    }
    
    /**
     * Fetches the Expires object, if any
     * 
     * @return The Expires Object, null if not present
     */
    public Expires getExpires() {
        return expires;
    }
    
    /*
     * Returns the content type of this resource object
     */
    public int getContentType() {
        return this.contentType;
    }
}
