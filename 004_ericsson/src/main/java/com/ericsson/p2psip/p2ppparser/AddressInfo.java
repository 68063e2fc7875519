/*
 * Encodes one ICE candidate as an Address-Info TLV element of type 13 and converts it back to
 * IPEndpoint and IceCandidate objects. The constructors fix the peer address length from the IP
 * version (16 for 6, the name length for 2, otherwise 4) and derive objectLength from it.
 * setRelAddr later sets the R flag and enlarges objectLength by the related-address bytes.
 * getBytes then writes the six TlvObject header bytes, three packed 32-bit words and the address
 * bytes, followed by the related address when the R flag is 1, so objectLength and the fields must
 * agree before it is called.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.IPAddrUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.TransportAddress;

public class AddressInfo extends TlvObject {
    
    private byte num;
    private byte rBit;
    private byte ipVer;
    private byte foundation;
    private byte componentId;
    private int priority;
    private byte tt;
    private byte ht;
    private int port;
    private byte[] peerAddress;
    /**
     * Number of peer address bytes held; it equals peerAddress.length after the main constructor,
     * but setPeerAddress and setPeerAddrLen change the two independently.
     */
    private int peerAddrLen;
    private byte relIpVer;
    private int relPort;
    private byte[] relAddr;
    
    
    /**
     * Leaves every field at its default, with type 0, length 0 and a null peerAddress, so getBytes
     * and toString fail until the fields are filled in.
     */
    protected AddressInfo() {
        super(0,(byte)0,0);
    }
    
    /*
     * Create Address-Info element out of an ice candidate introduced as an IPEndpoint object.
     */
    public AddressInfo(int ab, byte num, byte rBit, byte foundation, byte componentId, int priority,
                    byte tt, byte ht, IPEndpoint endpoint) {
        // Delegates to the raw-byte constructor, taking the version, port and address bytes from
        // the endpoint.
        this(ab, num, rBit, endpoint.getVersion(), foundation, componentId, priority, tt, ht, endpoint.getPort(),
                endpoint.getAddressBytes());
    }
    
    /*
     * Create Address-Info element out of an ice candidate introduced as raw ip bytes.
     */
    public AddressInfo(int ab, byte num, byte rBit, byte ipVer, byte foundation, byte componentId, int priority,
                    byte tt, byte ht, int port, byte[] peerAddress) {
        super(ab, (byte) 13, 0);
        
        if (peerAddress == null)
            throw new NullPointerException("AddressInfo.<init>: argument 'peerAddress' is NULL!");
        
        this.num = num;
        this.rBit = rBit;
        this.ipVer = ipVer;
        this.foundation = foundation;
        this.componentId = componentId;
        this.priority = priority;
        this.tt = tt;
        this.ht = ht;
        this.port = port;
        relAddr = null;
        // The -1 values mark the related address as absent; getBytes reads these fields only when
        // the R flag is 1.
        relIpVer = -1;
        relPort = -1;
        
        // Version 2 denotes a host name whose length comes from the array, and every version other
        // than 6 and 2 is treated as four bytes. The object length counts 12 fixed bytes that
        // already hold the first address octet, so IPv4 gives 12+4-1 = 15 and IPv6 gives 12+16-1 =
        // 27. A ten-byte host name gives 12+10 = 22, because a length octet precedes the full
        // name.
        if (ipVer == 6)
            peerAddrLen = 16;
        else if (ipVer == 2)
            peerAddrLen = peerAddress.length; //this is the length of the hostname
        else
            peerAddrLen = 4;
        
        //fields up to the peerAddress
        //minus the length of one octet, since the first octet of peerAddress is already counted among them.
        objectLength = (short)(12+peerAddrLen-1);
        
        //In case of Host name, the first octet of the address gives the length as well.
        if (ipVer == 2)
            objectLength = (short)(12+peerAddrLen);
        
        // Only the first peerAddrLen bytes are kept: a shorter array is rejected, while a longer
        // one, such as 16 bytes with version 4, is cut to its first 4.
        this.peerAddress = new byte[peerAddrLen];
        if (peerAddrLen > peerAddress.length)
            throw new ArrayIndexOutOfBoundsException("AddressInfo.<init>: peerAddrLen ("+peerAddrLen+
                                                    ") > peerAddress.length ("+peerAddress.length+")!");
        System.arraycopy(peerAddress, 0, this.peerAddress, 0, peerAddrLen);
    }
    
    public AddressInfo(AddressInfo ai) {
        // Reuses the source's objectLength, which already includes any related-address bytes added
        // by setRelAddr, and deep-copies both address arrays.
        super(ai.AB(), (byte) 13, ai.objectLength);
        
        this.num = ai.num;
        this.rBit = ai.rBit;
        this.ipVer = ai.ipVer;
        this.foundation = ai.foundation;
        this.componentId = ai.componentId;
        this.priority = ai.priority;
        this.tt = ai.tt;
        this.ht = ai.ht;
        this.port = ai.port;
        this.peerAddress = new byte[ai.peerAddress.length];
        System.arraycopy(ai.peerAddress, 0, this.peerAddress, 0, ai.peerAddress.length);
        this.peerAddrLen = ai.peerAddrLen;
        this.relIpVer = ai.relIpVer;
        this.relPort = ai.relPort;
        if (ai.relAddr != null) {
            this.relAddr = new byte[ai.relAddr.length];
            System.arraycopy(ai.relAddr, 0, this.relAddr, 0, ai.relAddr.length);
        }
        else
            this.relAddr = null;
    }
    
    public byte[] getBytes() {
        byte [] extensionBytes = new byte[tlvSize()];
        byte[] tmpByteArray;
        int offset = 0;
        byte[] tlvByteArray;
        
        tlvByteArray = super.getBytes();
        System.arraycopy(tlvByteArray, 0, extensionBytes, 0, 6);
        offset += 6;
        
        //let's assume that the buffer is big enough... no checks performed
        int iTemp = BitOperations.setBitsInInt(0,0,8,componentId); //Component-ID field
        // Bit positions count from the least significant bit, as in CommonHeader where bits 30-31
        // carry the version. Component-ID fills bits 0-7, foundation 8-15, IP version 16-19, three
        // reserved zero bits follow, the R flag is bit 23 and num is the top byte.
        iTemp = BitOperations.setBitsInInt(iTemp,8,8,foundation);
        iTemp = BitOperations.setBitsInInt(iTemp,16,4,ipVer);
        iTemp = BitOperations.setBitsInInt(iTemp,20,3,(byte)0);
        iTemp = BitOperations.setBitInInt(iTemp,23,rBit); //'R' flag
        iTemp = BitOperations.setBitsInInt(iTemp,24,8,num); 
        tmpByteArray = BitOperations.splitIntToBytes(iTemp);
        System.arraycopy(tmpByteArray,0,extensionBytes,offset,4);
        offset += 4;
        
        // Priority is written as a full 32-bit word.
        tmpByteArray = BitOperations.splitIntToBytes(priority);
        System.arraycopy(tmpByteArray,0,extensionBytes,offset,4);
        offset += 4;
        
        // first octet of the peer address, port, HT and TT share one 32-bit integer
        iTemp = BitOperations.setBitsInInt(0,0,8,peerAddress[0]);
        // The third word packs the first address octet in bits 0-7, the 16-bit port in 8-23, HT in
        // 24-27 and TT in 28-31. Because of this, objectLength subtracts one, since only the
        // remaining address octets follow the word.
        iTemp = BitOperations.setBitsInInt(iTemp,8,16,port);
        iTemp = BitOperations.setBitsInInt(iTemp,24,4,ht);
        iTemp = BitOperations.setBitsInInt(iTemp,28,4,tt); //Transport type field
        tmpByteArray = BitOperations.splitIntToBytes(iTemp);
        System.arraycopy(tmpByteArray,0,extensionBytes,offset,4);
        offset += 4;
        
        // IPv4 appends its remaining 3 octets and IPv6 its remaining 15, bringing the body to the
        // 15 or 27 bytes computed in the constructor.
        if (ipVer != 2) {
            System.arraycopy(peerAddress,1,extensionBytes,offset,peerAddress.length-1);
            offset += (peerAddress.length-1);
        }
        else {
            // The name length must fit the single octet written below, so names over 255 bytes are
            // rejected.
            if (peerAddress.length > 255)
                throw new IllegalArgumentException("AddressInfo.getBytes( ): Too long host name: "
                                                +peerAddress.length);
            
            // Overwrites the last byte of the third word with the name length and then writes the
            // whole name, so a host-name body is 12 fixed bytes plus the full name, matching
            // 12+peerAddrLen.
            extensionBytes[offset-1] = (byte)peerAddress.length;
            System.arraycopy(peerAddress,0,extensionBytes,offset,peerAddress.length);
            offset += peerAddress.length;
        }
        
        // The related address is two port octets, one octet with relIpVer in bits 4-7 and reserved
        // zero bits, then relAddr. That is 3+relAddr.length bytes, the amount setRelAddr adds to
        // objectLength.
        if (rBit == 1) {
            // Calling setRBit(1) without setting a related address makes encoding fail here.
            if (relAddr == null)
                throw new NullPointerException("AddressInfo.getBytes( ): R-flag has been set, but relAddr is null!");
            
            // Only the two low-order bytes of relPort are written, so a port above 65535 loses its
            // high bits; for example, 70000 is written as 4464.
            tmpByteArray = BitOperations.splitIntToBytes(relPort);
            //relPort is only 2 bytes
            // first octet is in byte[2]
            // second octet is in byte[3]
            extensionBytes[offset++] = tmpByteArray[2];
            extensionBytes[offset++] = tmpByteArray[3];
            
            extensionBytes[offset] = BitOperations.setBitsInByte((byte)0,4,4,relIpVer);
            ++offset; //<- the reserved bits are already '0'

            System.arraycopy(relAddr,0,extensionBytes,offset,relAddr.length);
            offset += relAddr.length;
        }
        
        
        return extensionBytes;
    }      
    
    public String toString() {
        
        String str = new String("");
        
        str += "<Address-Info>\n";
        
        str += super.toString();
        
        str += "  Num: "+num+"\n";
        str += "  R-bit: "+rBit+"\n";
        str += "  IP-Ver: "+ipVer+"\n";
        str += "  Foundation: "+foundation+"\n";
        str += "  Component-ID: "+componentId+"\n";
        str += "  Priority: "+priority+"\n";
        str += "  TT: "+tt+"\n";
        str += "  HT: "+ht+"\n";
        str += "  Port: "+port+"\n";
        if (ipVer == 2)
            str += "  Peer addr length: "+peerAddrLen+"\n";

        str += "  Peer address: ";
        int length = peerAddrLen;
        for (int i=0;i<length;i++) {
            str += (peerAddress[i] & 0xFF);
            if (i < length-1)
                str += " ";
        }
        //In case it is a transport address containing a Host name.
        if (ipVer == 2)
            str += " ("+(new String(peerAddress))+")";
        str += "\n";
        
        
        // Reads relAddr whenever the R flag is 1, so it throws NullPointerException if the flag
        // was set without a related address.
        if (rBit == 1) {
            str += "  Rel-addr IP-Ver: "+relIpVer+"\n";
            str += "  Rel-port: "+relPort+"\n";
            str += "  Rel-addr: ";
            length = relAddr.length;
            for (int i=0;i<length;i++) {
                str += (relAddr[i] & 0xFF);
                if (i < length-1)
                    str += " ";
            }
            str += "\n";
        }
        
        str += "</Address-Info>\n";
        
        return str;
    }
    
    
//###########################################################################################    
//# Additional utility functions
//###########################################################################################

    public byte getNum() {
        return num;
    }

    public void setNum(byte num) {
        this.num = num;
    }

    public byte getRBit() {
        return rBit;
    }

    public void setRBit(byte bit) {
        rBit = bit;
    }

    public byte getIpVer() {
        return ipVer;
    }

    public void setIpVer(byte ipVer) {
        this.ipVer = ipVer;
    }

    public byte getFoundation() {
        return foundation;
    }

    public void setFoundation(byte foundation) {
        this.foundation = foundation;
    }

    public byte getComponentID() {
        return componentId;
    }

    public void setComponentID(byte componentID) {
        this.componentId = componentID;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public byte getTT() {
        return tt;
    }

    public void setTT(byte tt) {
        this.tt = tt;
    }

    public byte getHt() {
        return ht;
    }

    public void setHt(byte ht) {
        this.ht = ht;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte[] getPeerAddress() {
        return peerAddress;
    }
    
    public String getPeerAddressAsString() {
        String addrStr = "";
        // Host names (version 2) are decoded with the platform default charset; other versions go
        // through IPAddrUtils.ipBytesToStr.
        if (ipVer != 2)
            addrStr = IPAddrUtils.ipBytesToStr(peerAddress);
        else
            addrStr = (new String(peerAddress));
        
        return addrStr;
    }
    
    /**
     * Stores the caller's array without copying and leaves peerAddrLen and objectLength unchanged,
     * so the caller must keep all three consistent for getBytes and toString.
     */
    public void setPeerAddress(byte[] peerAddress) {
        this.peerAddress = peerAddress;
    }

    public int getPeerAddrLen() {
        return peerAddrLen;
    }

    public void setPeerAddrLen(int peerAddrLen) {
        this.peerAddrLen = peerAddrLen;
    }
    
    public String getTransport() {
        return IceUtils.iceTransportTypeToStr(tt);
    }

    /*
     * Returns an IPEndpoint object representation
     */
    public IPEndpoint getIpEndpoint() {
        // Combines the address text from getPeerAddressAsString with the transport name from
        // IceUtils.iceTransportTypeToStr(tt).
        return new IPEndpoint(getPeerAddressAsString(), port,getTransport());
    }

    /*
     * Set IPEndpoint object as the related address.
     */
    public void setRelAddr(IPEndpoint endpoint) {
        // Sets the R flag if it is clear, then grows objectLength by 16+3 = 19 bytes for version 6
        // and 4+3 = 7 otherwise, regardless of the length of the returned address bytes. A second
        // call adds these bytes again.
        if (rBit == 0)
            rBit = 1;
        relPort = endpoint.getPort();
        relIpVer = endpoint.getVersion();
        relAddr = endpoint.getAddressBytes();
        int incValue = 0;
        if (relIpVer == 6)
            incValue = 16 + 3; //Extra 3 bytes for Port(2) + Rel-IP-Ver(1)
        else
            incValue = 4 + 3;
        objectLength += incValue;
    }
    
    /*
     * set the address given as raw byte array as the relatedAddr.
     */
    public void setRelAddr(byte relIpVer, int relPort, byte[] relAddr) {
        if (rBit == 0)
            rBit = 1;
        this.relPort = relPort;
        this.relIpVer = relIpVer;
        // Copies the caller's array and grows objectLength by its length plus 3 bytes for port and
        // version, for example 4+3 = 7 for an IPv4 address.
        this.relAddr = new byte[relAddr.length];
        System.arraycopy(relAddr, 0, this.relAddr, 0, relAddr.length); 
        objectLength += relAddr.length + 3;
    }

    /*
     * get relAddr as IPEndpoint object
     */
    public IPEndpoint getRelAddr() {
        // Null means no related address has been set, whatever the R flag says.
        if (relAddr == null)
            return null;
        return new IPEndpoint(relAddr, relPort);
    }
    
    
    /**
     * Returns the ICE candidate which is contained in this AddressInfo object.
     * 
     * @return ICE candidate object
     */
    public IceCandidate getIceCandidate() {
        // Builds the transport address from raw bytes, or from the name string for a host name
        // (version 2). It then copies priority, foundation, component id, HT and TT into the
        // candidate.
        IPEndpoint iPEndpoint;
        //If it is a peer candidate having a Host name as the network address.
        if (ipVer != 2)
            iPEndpoint = new IPEndpoint(peerAddress, port);
        else 
            iPEndpoint = new IPEndpoint(new String(peerAddress), port);
        TransportAddress transportAddr = new TransportAddress(iPEndpoint.getIpAddress(),
                iPEndpoint.getPort());
        IceCandidate iceCandidate = new IceCandidate(transportAddr, priority,
                foundation, componentId, ht, tt);
        // The related address is attached whenever relAddr is set, independent of the R flag.
        if (relAddr != null) {
            IPEndpoint iPEndpointR = new IPEndpoint(relAddr, relPort);
            TransportAddress relatedAddress = new TransportAddress(iPEndpointR.getIpAddress(),
                    iPEndpointR.getPort());
            iceCandidate.setRelatedAddress(relatedAddress);
        }
        return iceCandidate;
    }

}
