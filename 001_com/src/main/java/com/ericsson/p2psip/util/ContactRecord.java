package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;

/** Resource record that maps a user name to the Peer-ID and the IP endpoint
    of the peer hosting it. */

public class ContactRecord
    extends ResourceRecord {
    public final static int typeCode = 46;

    /** Peer-ID of the hosting peer. */
    private PeerID peerId;

    /** A plain text user name; may be null. */
    private String userName;

    /** IP address and port of the hosting endpoint. */
    private IPEndpoint endpoint;

    public ContactRecord(byte[] resourceId, byte[] bytes, int peerIdLength,
        int timeStamp, int expirationInterval) {
        super(resourceId, expirationInterval, timeStamp);

        Log.createDefault().logMessage("Entering ContactRecord.ContactRecord( ).",
            5);

        int arrayIndex = 0;
        // The shortest valid record holds the Peer-ID, a 2-byte port and a 4-byte IPv4 address.
        // The base of 6 covers those 6 bytes, and the further 4 covers the trailing bytes that
        // toBytes writes. With a 20-byte Peer-ID, 30 bytes is the minimum.
        int length = 6 + (1 * peerIdLength) + 4; // 6 + peer-ID + IPv4 address

        if (bytes.length < length) {
            throw new RuntimeException("ContactRecord.ContactRecord( ): " +
                "the input sequence is of incorrect length: " + bytes.length +
                ". The length of a Resource Record is " + length);
        }

        userName = null;

        // Wire format: Peer-ID, 16-bit port, IPv4 or IPv6 address.

        // Be sure to parse PeerID in such a way that even P2P-SIP peers with
        // very long Peer-IDs can be handled (do not assume that the Peer-ID fits
        // 32 or 64 bit int!)...
        byte[] peerIdArray = new byte[peerIdLength];
        System.arraycopy(bytes, arrayIndex, peerIdArray, 0, peerIdLength);
        arrayIndex += peerIdLength;
        peerId = new PeerID(peerIdArray, peerIdLength);

        // Read the port from the Resource-Record...

        short port = BitUtils.fromBytes2(bytes[arrayIndex], bytes[arrayIndex + 1]);
        arrayIndex += 2;

        // The record length tells whether the address is IPv4 or IPv6...

        int ipLength;

        // Only an exact minimum length means IPv4; any longer input is read as a 16-byte IPv6
        // address. Input between the two lengths, such as 31 to 41 bytes with a 20-byte ID, makes
        // the copy below throw an ArrayIndexOutOfBoundsException.
        if (bytes.length == length) {
            ipLength = 4;
        } else {
            ipLength = 16;
        }

        byte[] address = new byte[ipLength];
        System.arraycopy(bytes, arrayIndex, address, 0, ipLength);
        arrayIndex += ipLength;

        // Convert the bytes that contain the IP address to a String class object...

        String stringAddress = IpAddressUtil.bytesToIpString(address);

        endpoint = new IPEndpoint(stringAddress, port, "");

        Log logger = Log.createDefault();

        if (logger.getLevel() >= 5) {
            logger.logMessage(
                "ContactRecord.ContactRecord( ): Address in the Resource-Record: " +
                endpoint.toString(), 5);

            Log.createDefault().logMessage("Exiting ContactRecord.ContactRecord().",
                5);
        }
    }

    public ContactRecord(String userName, Peer peer, int kind, int expirationTime) {
        super((byte[]) null, kind, (long) expirationTime);

        Log logger = Log.create("RsrcRcrd");

        if (logger.getLevel() >= 6) {
            logger.logMessage(
                "ContactRecord.<init>( ): userName: " + userName + ", peerData: " +
                peer.toHexString() + " " + peer.toStringAt(2), 6);
        }

        this.userName = userName;

        // Resource ID is the SHA-1 hash of the user name.
        byte[] userNameHash = userName.getBytes();
        byte[] hashedUserName = new byte[20];
        Sha1.computeSha1(userNameHash, userNameHash.length, hashedUserName);

        setResourceId(new PeerID(hashedUserName, hashedUserName.length));
        // The IPEndpoint copy is made before the null check below, so that check can never fire; a
        // null endpoint fails inside the copy constructor instead.
        endpoint = new IPEndpoint(peer.getEndpoint());

        if (endpoint == null)
            throw new NullPointerException("ContactRecord.<init>: IPEndpoint that was " +
                "provided as an argument is NULL!");

        peerId = peer.getPeerId();
    }

    public ContactRecord(String userName, Peer peer, int kind) {
        // An expiration time of -1 is passed on to ResourceRecord; this class gives it no special
        // meaning.
        this(userName, peer, kind, -1);
    }

    /** Returns the Peer-ID, port and address bytes, followed by four zero bytes. */
    @Override
    public byte[] toBytes() {
        if (this.endpoint == null)
            throw new NullPointerException("ContactRecord.getBytes( ): IP endpoint " +
                "is null!");

        if (peerId == null)
            throw new NullPointerException("ContactRecord.getBytes( ): Peer-ID is null!");

        byte[] addressBytes = IPEndpoint.addressToBytes(endpoint.getAddress());
        byte[] portBytes = BitUtils.toBytes((short) endpoint.getPort());
        byte[] peerIdBytes = peerId.getBytes();

        // The 4 extra bytes stay zero and come at the end, matching the extra 4 that the parsing
        // constructor requires in its minimum length.
        byte[] bytes = new byte[4 + addressBytes.length + portBytes.length + peerIdBytes.length];
        int offset = 0;

        System.arraycopy(peerIdBytes, 0, bytes, offset, peerIdBytes.length);
        offset += peerIdBytes.length;

        System.arraycopy(portBytes, 0, bytes, offset, portBytes.length);
        offset += portBytes.length;

        // Add the address field to the ContactRecord...
        System.arraycopy(addressBytes, 0, bytes, offset, addressBytes.length);
        offset += addressBytes.length;

        return bytes;
    }

    public PeerID getPeerId() {
        return peerId;
    }

    public IPEndpoint getEndpoint() {
        return endpoint;
    }

    public String getUserName() {
        return userName;
    }

    /** This method sets a human-readable user name field to the Contact Record. */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPeerId(PeerID id) {
        this.peerId = id;
    }

    @Override
    public String toString() {
        String result = super.toString();

        if ((userName != null) && (userName.length() > 0)) {
            result += "User name: " + userName + "\n";
        }

        result += "IP endpoint: " + endpoint.toString() + "\n";
        result += "Peer ID: " + peerId.toString();

        return result;
    }

    @Override
    public int getKindCode() {
        int kindCode = 0;

        if (endpoint != null) {
            if (endpoint.getVersion() == 4)
                kindCode += 4; // an IPv4 address is used in bytes...
            else
                kindCode += 16; // an IPv6 address is used in bytes...

            kindCode += 2; // a 16-bit port number is used in the byte array...
        }

        // The kind code is 44 plus the address and port sizes: 50 for IPv4, 62 for IPv6, and 44
        // when there is no endpoint. The typeCode constant is not used here.
        return 44 + kindCode;
    }

    /** Compares the resource record fields, the Peer-ID and the endpoint
        of two contact records. */
    public boolean isSameRecord(ContactRecord cr) {
        if (!super.isSameRecord(cr))
            return false;

        // Assumes both records have a Peer-ID and an endpoint; either one being null throws a
        // NullPointerException.
        if (peerId.compareTo(cr.peerId) != 0)
            return false;

        if (endpoint.equalsEndpoint(cr.endpoint) == false)
            return false;

        return true;
    }
}
