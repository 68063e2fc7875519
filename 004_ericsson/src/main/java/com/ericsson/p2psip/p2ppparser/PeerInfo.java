package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * 
 * The Peer-info object is represented with this class
 * 
 *
 */
public class PeerInfo extends TlvObject {
    
    // Variables
    private byte[]          peerID               = null;
    /**
     * Number of bytes of peerID that are encoded and printed; the array is sized from it in every
     * constructor except the copy constructor.
     */
    private short           peerIDLength         = 0;
    private UnhashedID      unhashedID           = null;
    private Vector          addressInfos         = null;
    private Uptime          uptime               = null;
    
    //*********************************************************************
    // Constructors
    //*********************************************************************    
    /**
      * Constructor to create instance of this object from a received P2PP message
      * 
      */
     protected PeerInfo() {
         // Type and length are zero here; the parser is expected to fill in the fields after
         // construction.
         super(0, (byte) 0x00, 0);         
     }
     
     /**
      * Constructor to create a new instance of this object from local values
      * 
      * @param ab               The A- and B-bits of the Peer-info object
      * @param length           The total length of the object (should be attained from a PeerIDObject instance)
      * @param peerID           Value field of PeerIDObject
      * @param peerIDLength     Length of peerID
      */
     public PeerInfo(int ab, int length, byte[] peerID, short peerIDLength) {
         // The caller passes the full value length, covering the Peer-ID and any sub-objects;
         // add() later grows it further for each object it attaches.
         super(ab, (byte) 0x00, length);
         this.peerIDLength = peerIDLength;
         
         this.peerID = new byte[this.peerIDLength];
         // Copies only the first peerIDLength bytes, so a longer source array is truncated; a
         // shorter one throws.
         System.arraycopy(peerID, 0, this.peerID, 0, this.peerIDLength);
         
         addressInfos = new Vector();
         uptime = null;
     }    

     /**
      * Copy constructor
      * 
      */     
     public PeerInfo(PeerInfo peerInfo) {
         // Copies the header values instead of calling the TlvObject copy constructor, and the
         // type is fixed at zero here as well.
         super(peerInfo.ab, (byte) 0x00, peerInfo.length);
         this.peerIDLength = peerInfo.peerIDLength;
         // Sized from the source array rather than from peerIDLength, so the copy keeps the whole
         // array even if it is longer than the encoded part.
         this.peerID = new byte[peerInfo.peerID.length];
         System.arraycopy(peerInfo.peerID, 0, this.peerID, 0, peerInfo.peerID.length);         
         
         if (peerInfo.unhashedID != null) {
             this.unhashedID = new UnhashedID(peerInfo.unhashedID);    
         }
         else {
             this.unhashedID = null;
         }
         
         if (peerInfo.uptime != null) {
            this.uptime = new Uptime(peerInfo.uptime);
         }
         else {
             this.uptime = null;
         }
         
         // Each AddressInfo is deep-copied, so changing the copy never changes the source's
         // vector.
         this.addressInfos = new Vector();
         for (int i = 0; i < peerInfo.addressInfos.size(); i++) {
             AddressInfo addressInfo = (AddressInfo) peerInfo.addressInfos.elementAt(i);
             this.addressInfos.addElement(new AddressInfo(addressInfo));
         }     
     } 
     
     /**
      * Constructor
      * 
      * @param peer
      * @param configData
      */
     public PeerInfo(Peer peer, ConfigData configData) {
         super(0, (byte) 0x00, 0);
         
         this.addressInfos = new Vector();         
                 
         // A Peer-ID longer than 32767 bytes would wrap to a negative value in this short cast.
         this.peerIDLength = (short) peer.getPeerID().getLength();
         this.peerID = new byte[this.peerIDLength];
         System.arraycopy(peer.getPeerID().getId().b(), 0, this.peerID, 0, this.peerIDLength);
         // Length starts as just the Peer-ID bytes; the add() calls below append the size of each
         // sub-object.
         this.length = this.peerIDLength;
         
         // Add Address Info TLV object
         IPEndpoint ipEndpoint = peer.getIpEndpoint();
         // An address is only advertised when TCP transport is configured; otherwise the object
         // carries the Peer-ID and Unhashed-ID only.
         if (ipEndpoint != null && configData.isTransportTCP()){
            this.add(IceUtils.createAddressInfoFromBytes(IPEndpoint.ipStrToBytes(ipEndpoint.getIpAddress()), ipEndpoint.getPort(), ipEndpoint.getVersion(), ipEndpoint.getTransport()));
         }
         
         // Add Unhashed-ID
         if (peer.getUnhashedID() != null) {
            byte[] unhashedIDBytes = peer.getUnhashedID().getBytes();
            // The A/B value 1 is always used for the Unhashed-ID built here.
            this.add(new UnhashedID(1, unhashedIDBytes.length, unhashedIDBytes));    
         }
     }

//*********************************************************************
// Public methods
//*********************************************************************       
     /**
      * To add a Unhashed-ID object to this Peer Info object
      * 
      * @param unhashedID  The Unhashed ID
      */
     public void add(UnhashedID unhashedID) {
         // Replaces any earlier Unhashed-ID, but the length has already counted the old one, so
         // calling this twice over-counts the length.
         this.unhashedID = unhashedID;
         this.length += this.unhashedID.tlvSize();
     }
     
     /**
      * To add an Address-Info object to this Peer Info object
      * 
      * @param addressInfo The address information object
      */
     public void add(AddressInfo addressInfo) {
         // Every call extends the length, so each AddressInfo must be added exactly once through
         // this method to keep the length consistent.
         this.addressInfos.addElement(addressInfo);
         this.length += addressInfo.tlvSize();         
     } 

     /**
      * To get the object as a bytestream as it should be encoded in the TLV
      * 
      * @return Object as a bytestream
      */
     public byte[] getBytes() {
         // The buffer is sized from the declared length, so the sub-objects written below must sum
         // to exactly that length or the arraycopy overruns.
         int tlvSize = this.tlvSize();
         
         byte[] toReturn = new byte[tlvSize];
         
         byte[] tmpValue = super.getBytes();
         int pos = 0;
         // The first 6 bytes of the TlvObject encoding form the common header.
         System.arraycopy(tmpValue, 0, toReturn, 0, 6);
         pos += 6;
         
         System.arraycopy(this.peerID, 0, toReturn, pos, this.peerIDLength);
         pos += this.peerIDLength;
         
         // Sub-objects are written in a fixed order: Unhashed-ID, then Uptime, then every
         // AddressInfo.
         if (unhashedID != null) {
            byte[] unhashedIDBytes = unhashedID.getBytes();
            System.arraycopy(unhashedIDBytes, 0, toReturn, pos, unhashedID.tlvSize());
            pos += unhashedID.tlvSize();
         }         
         
         if (uptime != null) {
            byte[] uptimeBytes = uptime.getBytes();
            System.arraycopy(uptimeBytes, 0, toReturn, pos, uptime.tlvSize());
            pos += uptime.tlvSize();
         }
         
         for (int i = 0; i < addressInfos.size(); i++) {
             AddressInfo addressInfo = (AddressInfo) addressInfos.elementAt(i);
             byte[] addressBytes = addressInfo.getBytes();
             System.arraycopy(addressBytes, 0, toReturn, pos, addressInfo.tlvSize());
             pos += addressInfo.tlvSize();
         }
         
         return toReturn;
     }     

    /**
     * The object is printed on a human readable form to the console
     */
    public String toString() {
       String toString = new String("");
       toString += "<Peer-Info>\n";       
       toString += super.toString();
       toString += "  Peer-ID: ";

       // Prints only the encoded part of the ID, as space-separated hex with no leading zeros,
       // e.g. byte 0x0A prints as "a".
       for (int i = 0; i < this.peerIDLength; i++) {
           toString += Integer.toHexString(this.peerID[i] & 0xFF) + " ";    
       }       

       toString += " (" + this.peerIDLength + ") bytes";
       // Uses the whole array, unlike getPeerIDObject which passes peerIDLength explicitly.
       PeerID tmpID = new PeerID(this.peerID);
       toString += ", " + tmpID.toString(2) + "\n";
       
       if (unhashedID != null) {
          toString += unhashedID.toString();
       }    
       
       if (uptime != null) {
          toString += uptime.toString();
       }       
       
       for (int i = 0; i < addressInfos.size(); i++) {
           AddressInfo addressInfo = (AddressInfo) addressInfos.elementAt(i);
           toString += addressInfo.toString();
       }       
       
       toString += "</Peer-Info>\n";
       
       return toString;
    }    

    /**
     * Returns the AddressInfo object on index 0
     * 
     * @return The AddressInfo object on index 0
     */
    public AddressInfo getFirstAddressInfo() {
        AddressInfo addressInfo = null;
        
        if (addressInfos.isEmpty()) {
            addressInfo = null;
        }
        else {
            addressInfo = (AddressInfo) addressInfos.elementAt(0);
        }
        
        return addressInfo;
    }   

    /**
     * Returns the AddressInfo object on index "i" from Peer Info
     * 
     * @return The AddressInfo object on index "i"
     */    
    public AddressInfo getAddressInfoAt(int i) {
        AddressInfo addressInfo = null;
        
        if (i < addressInfos.size()) {
            addressInfo = (AddressInfo) addressInfos.elementAt(i);
        }
        else {
            // A negative i is not caught here and falls through to Vector.elementAt.
            throw new ArrayIndexOutOfBoundsException("PeerInfo.getAddressInfoAt( ): i=" + i + ", addressInfos.size()=" + addressInfos.size()); 
        }
        
        return addressInfo;
    }    
    
    /**
     * Fetches the Address Info Objects as a Vector; useful if one needs to iterate through them
     * 
     * @return The Address Info Objects
     */
    public Vector getAddressInfos() {
        // Returns the live vector, so additions through it skip the length bookkeeping done in
        // add().
        return this.addressInfos;
    }
    
    /**
     * Fetches the Unhashed ID Object
     * 
     * @return The Unhashed ID object, may be null if not included
     */
    public UnhashedID getUnhashedID() {
        return this.unhashedID;
    }

    /**
     * Fetches the value field of the Peer ID Object
     * 
     * @return The Peer-ID value field
     */
    public byte[] getPeerID() {
        // Returns the internal array, not a copy.
        return this.peerID;
    }
    
    /**
     * Fetches the Peer-ID as a PeerID Object
     * 
     * @return The Peer-ID as a PeerID object
     */
    public PeerID getPeerIDObject() {
        return new PeerID(this.peerID, this.peerIDLength);
    }
    
    /**
     * Returns a Peer object containing the data in this PeerInfo Object
     * 
     * @return A Peer
     */
    public Peer getPeerObject() {
        PeerID peerID = new PeerID(this.peerID, this.peerIDLength);
        Peer peer = null;
        
        // Only the first AddressInfo becomes the Peer's endpoint; any others are dropped.
        if (!addressInfos.isEmpty()) {
            IPEndpoint ipEndpoint = null;
            ipEndpoint = getFirstAddressInfo().getIpEndpoint();
            peer = new Peer(
                peerID,
                ipEndpoint
            );           
        }
        else {
            peer = new Peer(peerID, null);
        }
        
        // set unhashed ID
        if( unhashedID != null ) {
            // Decodes with the platform default charset.
            peer.setUnhashedID(new String(unhashedID.getValue()));
        }
        return peer;
    }   
    
    /**
     * Fetches the length of the Peer ID
     * 
     * @return The length of the Peer ID
     */
    public short getPeerIDLength() {
        return this.peerIDLength;
    }
    
    /**
     * Fetches the number of Address Info Objects
     * 
     * @return The number of Address Info objects
     */
    public int getNumberOfAddressInfos() {
        return addressInfos.size();
    }
    
    
    /**
     * To add a Uptime object to this Peer Info object
     * 
     * @param uptime  The Uptime
     */
    public void add(Uptime uptime) {
        this.uptime = uptime;
        // Like the other add methods, this assumes at most one Uptime; a second call over-counts
        // the length.
        this.length += this.uptime.tlvSize();
    }    
    
    /**
     * Fetches the Uptime Object
     * 
     * @return The Uptime object, may be null if not included
     */
    public Uptime getUptime() {
        return this.uptime;
    }    
}
