package com.ericsson.p2psip.redir;

/**
 * This interface declares functions for receiving the result of a redir lookup.
 */

public interface IRedirCallbackReceiver {
    /**
     * Receives the outcome of a discovery; registration outcomes come through the second method.
     */
    public void onRedirDiscoveryResult(RedirGetResult result);
    public void onRedirRegistrationResult(RedirResult result);   
}
