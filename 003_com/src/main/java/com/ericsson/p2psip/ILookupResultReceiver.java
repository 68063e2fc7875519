/*
 * Callback through which an asynchronous lookup hands back its LookupResult.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.util.LookupResult;

public interface ILookupResultReceiver {
    
    void receiveLookupResult(final LookupResult result);
    
}
