package com.ericsson.p2psip.redir;

public interface IPutGet {

    /**
     * The putID lets the caller match the later result to its request.
     */
    public void put(byte[] resourceID, byte[] dictionaryKey, byte[] value,
                    String namespace, String putID);
    
    public void get(byte[] resourceID, String getID,
                    String namespace);                    

    public void remove(byte[] resourceID, byte[] dictionaryKey, String namespace);
    
    /**
     * Time source used for expiry and timing of operations.
     */
    public long getTime();
    
}
