package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.IPAddrUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.Address;

/**
 * This class implements the Address-Info type TLV object specified in P2PP specification.
 * 
 */
public class AddressInfo extends TlvObject {

    private byte num;
    private byte rBit;
    private byte ipVer;
    private byte foundation;
    private byte componentID;
    private int priority;
    private byte tt;
    private byte ht;
    private int port;
    /**
     * Holds exactly peerAddrLen bytes: 16 for IPv6, 4 for IPv4 or any other version, the host name
     * length for FQDN (ipVer 2).
     */
    private byte[] peerAddress;
    private int peerAddrLen;
    private byte relAddrIpVer;
    private int relPort;
    private byte[] relAddr;

    /**
     * Used only by subclasses; leaves every field unset and the length 0.
     */
    protected AddressInfo() {
        super(0, (byte) 0, 0);
    }

    public AddressInfo (int AB, byte num, byte rBit, byte foundation, byte componentID, int priority, byte tt, byte ht, IPEndpoint ipe) {
        this(AB, num, rBit, ipe.getVersion(), foundation, componentID, priority, tt, ht, ipe.getPort(), ipe.getAddressBytes());
    }

    /**
     * Creates an AddressInfo.
     * @param rBit is set if relAddr, relPort, and relAddrIpVer are included in the message
     * @param peerAddress if IPv6 then 16 bytes, if IPv4 then 4 bytes, if FQDN then the host name size is unknown.
     */
    public AddressInfo(int AB, byte num, byte rBit, byte ipVer, byte foundation, byte componentID, int priority, byte tt, byte ht, int port, byte[] peerAddress) {
        super(AB, P2ppConstants.ADDRESS_INFO, 0); // We'll re-set the object length below

        if (peerAddress == null) {
            throw new NullPointerException("AddressInfo.<init>: argument 'peerAddress' is NULL!");
        }

        this.num = num;
        this.rBit = rBit;
        this.ipVer = ipVer;
        this.foundation = foundation;
        this.componentID = componentID;
        this.priority = priority;
        this.tt = tt;
        this.ht = ht;
        this.port = port;
        relAddr = null;
        relAddrIpVer = -1;
        relPort = -1;

        // Set the object's length based on the type of address is used (IPv4/IPv6 or FQDN)
        if (ipVer == 6) {
            peerAddrLen = 16;
        }
        else if (ipVer == 2) {
            peerAddrLen = peerAddress.length;
        }
        else {
            peerAddrLen = 4;
        }

        // Value is 12 bytes of fixed rows plus the address: IPv4 gives 12+4-1=15 because one
        // address byte shares the third row. FQDN gives 12+len, the length octet taking the place
        // of that byte.
        if (ipVer != 2) {
            // Add the number of bytes of peerAddress to the object's length
            // (except the first one since it is packed into a byte with ipVer).
            this.objectLength = (short) (12 + peerAddrLen - 1);
        }
        else {
            // Add the number of bytes of peerAddress and the length-octet to the object's length
            this.objectLength = (short) (12 + peerAddrLen);
        }

        this.peerAddress = new byte[peerAddrLen];

        // Rejects a short array only after peerAddress has been allocated, so the object is never
        // returned half-built.
        if (peerAddrLen > peerAddress.length) {
            throw new ArrayIndexOutOfBoundsException("AddressInfo.<init>: peerAddrLen ("+peerAddrLen+") >"+
                    " peerAddress.length ("+peerAddress.length+")!");
        }

        System.arraycopy(peerAddress, 0, this.peerAddress, 0, peerAddrLen);
    }

    /**
     * Copy constructor.
     * @param orig Original object to copy from.
     */
    public AddressInfo (AddressInfo orig) {
        super(orig.AB(), P2ppConstants.ADDRESS_INFO, orig.objectLength);

        num = orig.num;
        rBit = orig.rBit;
        ipVer = orig.ipVer;
        foundation = orig.foundation;
        componentID = orig.componentID;
        priority = orig.priority;
        tt = orig.tt;
        ht = orig.ht;
        port = orig.port;
        peerAddress = new byte[orig.peerAddress.length];
        System.arraycopy(orig.peerAddress, 0, peerAddress, 0, orig.peerAddress.length);
        peerAddrLen = orig.peerAddrLen;
        relAddrIpVer = orig.relAddrIpVer;
        relPort = orig.relPort;
        if (orig.relAddr != null) {
            relAddr = new byte[ orig.relAddr.length ];
            System.arraycopy( orig.relAddr, 0, relAddr, 0, orig.relAddr.length );
        }
        else {
            relAddr = null;
        }
    }

    public byte[] getBytes() {
        int          index = 0;
        byte[]       b = new byte[tlvSize()];
        byte[]       bytes = null;

        bytes = super.getBytes();
        System.arraycopy(bytes, 0, b, index, 6);
        index += 6;

        // First value row: component ID in bits 0-7, foundation in 8-15, ipVer in 16-19, R flag at
        // 23, num in 24-31, in BitOperations bit numbering.
        int row = 0;
        row = BitOperations.setBitsInInt(row, 0, 8, componentID);
        row = BitOperations.setBitsInInt(row, 8, 8, foundation);
        row = BitOperations.setBitsInInt(row, 16, 4, ipVer);
        row = BitOperations.setBitsInInt(row, 20, 3, 0);        // Empty
        row = BitOperations.setBitInInt(row, 23, rBit);
        row = BitOperations.setBitsInInt(row, 24, 8, num);

        bytes = BitOperations.splitIntToBytes(row);
        System.arraycopy(bytes, 0, b, index, 4);
        index += 4;

        bytes = BitOperations.splitIntToBytes(priority);
        System.arraycopy(bytes, 0, b, index, 4);
        index += 4;

        // Third row packs the first address byte, the 16-bit port, and the 4-bit HT and TT fields;
        // for FQDN that low byte is overwritten by the length octet below.
        row = 0;
        row = BitOperations.setBitsInInt(row, 0,  8, (peerAddress[0]));
        row = BitOperations.setBitsInInt(row, 8,  16, port);
        row = BitOperations.setBitsInInt(row, 24, 4, ht);
        row = BitOperations.setBitsInInt(row, 28, 4, tt);
        bytes = BitOperations.splitIntToBytes(row);
        System.arraycopy(bytes, 0, b, index, 4);
        index += 4;

        if (ipVer != 2) {
            // For IPv4 or IPv6 the first address byte is already packed above; copy the remaining bytes
            System.arraycopy(peerAddress, 1, b, index, peerAddress.length - 1);
            index += (peerAddress.length - 1);
        }
        else {
            // The length must fit in the single octet written below; 255 is the largest host name.
            if (peerAddress.length > 0xFF) {
                throw new IllegalArgumentException("AddressInfo.getBytes( ): Too long host name: "+peerAddress.length);
            }
            // Put the length octet in the last byte of the previous row
            b[index-1] = (byte) peerAddress.length;

            // The host name for FQDN follows
            System.arraycopy(peerAddress, 0, b, index, peerAddress.length);
            index += peerAddress.length;
        }

        // Optional block is 2 bytes of port, 1 byte of version in the high nibble, then the
        // address, matching the 3+len added by setRelAddr.
        if (rBit == 1) {
            if (relAddr == null) {
                throw new NullPointerException("AddressInfo.getBytes( ): R-flag has been set, but relAddr is null!");
            }

            // Go through the optional fields
            byte[] relPortBytes = BitOperations.splitIntToBytes(relPort);
            // Only the low 16 bits of the port are sent; higher bits are dropped.
            b[index] = relPortBytes[2]; // rel-port is stored on 2 bytes
            index++;
            b[index] = relPortBytes[3];
            index++;

            byte temp = 0;
            temp = BitOperations.setBitsInByte(temp, 4, 4, relAddrIpVer);
            b[index] = temp;
            index++;

            System.arraycopy(relAddr, 0, b, index, relAddr.length);
            index += relAddr.length;
        }

        return b;
    }

    public String toString()
    {
        String contents = new String( "" );
        contents += "<Address-Info>\n";
        contents += super.toString();
        contents += "  Num: " + num + "\n";
        contents += "  R-bit: " + rBit + "\n";
        contents += "  IP-Ver: " + ipVer + "\n";
        contents += "  Foundation: " + foundation + "\n";
        contents += "  Component-ID: " + componentID + "\n";
        contents += "  Priority: " + priority + "\n";
        contents += "  TT: " + tt + "\n";
        contents += "  HT: " + ht + "\n";
        contents += "  Port: " + port + "\n";
        if (ipVer == 2) {
            contents += "  Peer addr length: " + peerAddrLen + "\n";
        }
        contents += "  Peer address: ";
        for ( int i = 0; i < peerAddrLen; i++ ) {
            contents += (peerAddress[i] & 0xFF);
            if ( i < peerAddrLen-1 ) {
                contents += " ";
            }
        }
        if (ipVer == 2) {
            contents += " ("+(new String(peerAddress))+")";
        }
        contents += "\n";
        if (rBit == 1) {
            contents += "  Rel-addr IP-Ver: " + relAddrIpVer + "\n";
            contents += "  Rel-port: " + relPort + "\n";
            contents += "  Rel-addr: ";
            int relAddrLen = relAddr.length;
            for ( int i = 0; i < relAddrLen; i++ ) {
                contents += (relAddr[i] & 0xFF);
                if ( i < relAddrLen-1 ) {
                    contents += " ";
                }
            }
            contents += "\n";
        }
        contents += "</Address-Info>\n";

        return contents;
    }

    public byte getNum() { return num; }
    public void setNum(byte num) { this.num = num; }

    public byte getRBit() { return rBit; }
    public void setRBit(byte value) { this.rBit = value; }

    public byte getIpVer() { return ipVer; }
    public void setIpVer(byte ipVer) { this.ipVer = ipVer; }

    public byte getFoundation() { return foundation; }
    public void setFoundation(byte value) { this.foundation = value; }

    public byte getComponentID() { return componentID; }
    public void setComponentID(byte value) { this.componentID = value; }

    public int getPriority() { return priority; }
    public void setPriority(int value) { this.priority = value; }

    public byte getTT() { return tt; }
    public void setTT(byte value) { this.tt = value; }

    public byte getHt() { return ht; }
    public void setHt(byte ht) { this.ht = ht; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public byte[] getPeerAddress() { return peerAddress; }
    public String getPeerAddressAsString() {
        String addr = "";

        if (ipVer != 2) {
            addr = IPAddrUtils.ipBytesToStr(peerAddress);
        }
        else {
            addr = new String(peerAddress);
        }

        return addr;
    }
    public void setPeerAddress(byte[] peerAddress) { this.peerAddress = peerAddress; }

    public int getPeerAddrLen() { return peerAddrLen; }
    public void setPeerAddrLen(int peerAddrLen) { this.peerAddrLen = peerAddrLen; }

    public String getTransport() {
        return IceUtils.iceTransportTypeToStr(tt);
    }

    /**
     * Construct an {@link com.ericsson.p2psip.util.IPEndpoint}
     * based on the parameters of this {@link com.ericsson.p2psip.p2ppparser.AddressInfo}.
     * 
     * @return A new IPEndpoint object based on the parameters of this AddressInfo
     */
    public IPEndpoint getIpEndpoint() {

        return new IPEndpoint(getPeerAddressAsString(), port, getTransport());
    }

    /**
     * Sets the rel-addr field of this AddressInfo object, to be used when the
     * ICE candidate type is a server reflexive (srflx) or relayed (relay) candidate.
     * Also sets the R-bit to 1, if it is not already set.
     * This method increases objectLength to account for the 3 extra bytes and
     * the addition of the rel-addr field.
     * @param ipe rel-addr, IP endpoint consisting of IP and port
     */
    public void setRelAddr(IPEndpoint ipe) {
        // Each call adds to objectLength, so calling it twice on one object grows the length twice
        // while only one rel-addr is written.
        if (rBit == 0) {
            rBit = (byte) 1;
        }

        relPort = ipe.getPort();

        relAddrIpVer = ipe.getVersion();

        relAddr = ipe.getAddressBytes();

        int relAddrLen = 0;
        // Length here follows the version, not relAddr.length; a mismatch leaves objectLength out
        // of step with the bytes written.
        if (relAddrIpVer == 6) {
            relAddrLen = 16;
        } else {
            relAddrLen = 4;
        }
        objectLength += (3 + relAddrLen);
    }

    /**
     * Copies addr and counts its real length, unlike the IPEndpoint variant which assumes 4 or 16.
     */
    public void setRelAddr(byte ipVer, int port, byte[] addr) {
        if (rBit == 0) {
            rBit = (byte) 1;
        }

        relPort = port;

        relAddrIpVer = ipVer;

        relAddr = new byte[addr.length];
        System.arraycopy(addr, 0, relAddr, 0, addr.length);

        objectLength += (3 + addr.length);
    }

    /**
     * Returns the IP endpoint constructed from rel-addr, or null if rel-addr is not set.
     */
    public IPEndpoint getRelAddr() {
        if (relAddr == null) return null;

        return new IPEndpoint(relAddr, relPort);
    }

    /**
     * Returns an equivalent representation of this AddressInfo as an IceCandidate object.
     */
    public IceCandidate getIceCandidate() {

        IPEndpoint ipe;
        // FQDN addresses are passed as a host name string, others as raw bytes.
        if (ipVer != 2) {
            ipe = new IPEndpoint(peerAddress, port);
        }
        else {
            ipe = new IPEndpoint( new String(peerAddress), port);
        }

        Address addressObj = new Address(ipe.getIpAddress(), ipe.getPort());

        IceCandidate cand = new IceCandidate(addressObj, this.priority, this.foundation, this.componentID, this.ht, this.tt);

        // Add the address of the base, if rel-addr field was included
        if (this.relAddr != null) {
            IPEndpoint relAddrIpe = new IPEndpoint(this.relAddr, this.relPort);

            Address relAddrObj = new Address(relAddrIpe.getIpAddress(), relAddrIpe.getPort());
            cand.setRelAddr(relAddrObj);
        }

        return cand;
    }

}
