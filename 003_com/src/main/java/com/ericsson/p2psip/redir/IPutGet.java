package com.ericsson.p2psip.redir;

public interface IPutGet {

    /**
     * The txId and internalProcessId let the caller match the later result to its request.
     */
    public void put(byte[] dictionaryKey, byte[] data, byte[] hash,
                    String txId, String internalProcessId);
    
    public void get(byte[] dictionaryKey, String txId,
                    String internalProcessId);                    

    public void remove(byte[] dictionaryKey, byte[] data, String txId);
    
    /**
     * Time source used for expiry and timing of operations.
     */
    public long getTime();
    
}
