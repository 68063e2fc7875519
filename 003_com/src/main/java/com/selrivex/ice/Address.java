package com.selrivex.ice;

/**
 * This is an object used to store IP addresses, ports and server types.
 * 
 */
public class Address {
    /** Used as default server type. */
    public static final byte UNDEFINED = 0x00;
    /** Represents a STUN server. */
    public static final byte STUN_SERVER = 0x01;
    /** Represents a TURN server. */
    public static final byte TURN_SERVER = 0x02;
    
    private String address;
    private int port;
    private byte serverType;
    
    /** Constructs an empty Address object. */
    public Address() {
        address = null;
        port = 0;
        serverType = UNDEFINED;
    }
    
    /**
     * Constructs an Address object with the given address and port.
     * 
     * @param address the IP address
     * @param port the port
     */
    public Address(String address, int port) {
        this.address = address;
        this.port = port;
        this.serverType = UNDEFINED;
    }
    
    /**
     * Constructs an Address object with the given address, port, and server type.
     * 
     * @param address the IP address
     * @param port the port
     * @param serverType the server type
     */
    public Address(String address, int port, byte serverType) {
        this.address = address;
        this.port = port;
        this.serverType = serverType;
    }
    
    /**
     * Gets the address.
     * 
     * @return the address
     */
    public String getAddress() {
        return address;
    }
    
    /**
     * Gets the port.
     * 
     * @return the port
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Gets the server type.
     * 
     * @return the server type
     */
    public byte getServerType() {
        return serverType;
    }
    
    /**
     * Sets the address.
     * 
     * @param address the address
     */
    public void setAddress(String address) {
        this.address = address;
    }
    
    /**
     * Sets the port.
     * 
     * @param port the port
     */
    public void setPort(int port) {
        this.port = port;
    }
    
    /**
     * Sets the server type.
     * 
     * @param serverType the server type
     */
    public void setServerType(byte serverType) {
        this.serverType = serverType;
    }
    
    /**
     * Returns the address and port as a string.
     *
     */
    public String toString() {
        // A null address prints as "null:0".
        return address + ":" + port;
    }
    
    /**
     * Compares this Address to another Address.
     * 
     * @param address the Address to compare to
     * @return true if the addresses match. false otherwise
     */
    protected boolean compareTo(Address address) {
        // A null argument, or a null address on either side, counts as a mismatch, so two empty
        // Addresses never match.
        if(address == null || this.address == null || address.getAddress() == null)
            return false;
        else
        {
            // Addresses are compared as exact strings, with no name resolution; serverType is
            // ignored.
            if(this.address.compareTo(address.getAddress()) != 0)
                return false;
            if(this.port != address.getPort())
                return false;
        }
        
        return true;
    }
}
