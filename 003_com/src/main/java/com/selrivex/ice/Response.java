package com.selrivex.ice;

import java.util.Hashtable;

/**
 * This is an object used to store information of a STUN Response.
 * 
 */
public class Response {
    /**
     * Holds the source, reflexive and relayed addresses and the PRIORITY value taken from a STUN
     * response.
     */
    private Address sourceAddress;
    private Address reflexiveAddress;
    private Address relayedAddress;
    private int priority;
    
    protected Response(Address sourceAddress, Address reflexiveAddress, Address relayedAddress,
            Hashtable<String, StunAttribute> stunAttributes) {
        this.sourceAddress = sourceAddress;
        this.reflexiveAddress = reflexiveAddress;
        this.relayedAddress = relayedAddress;
        
        if(stunAttributes.containsKey(String.valueOf(StunMessage.PRIORITY)))
            priority = BytesUtil.bytesToInt(stunAttributes.get(
                    String.valueOf(StunMessage.PRIORITY)).getValue());
    }
    
    /**
     * Returns the source address.
     * 
     * @return the source address
     */
    public Address getSourceAddress() {
        return sourceAddress;
    }
    
    /**
     * Returns the reflexive address.
     * 
     * @return the reflexive address
     */
    public Address getReflexiveAddress() {
        return reflexiveAddress;
    }
    
    /**
     * Returns the relayed address.
     * 
     * @return the relayed address
     */
    public Address getRelayedAddress() {
        return relayedAddress;
    }
    
    /**
     * Returns the PRIORITY attribute of this Response.
     * 
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }
}
