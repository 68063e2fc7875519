package com.ericsson.p2psip;

import com.ericsson.p2psip.util.LookupResult;

/**
 * Callback for lookups started with a listener, such as lookupByPeerId.
 */
public interface LookupResultListener
{
	/** This method is used for returning the results of a Lookup operation.
	 *  @param result	The result of the lookup.
	 */
	public void receiveLookupResult(LookupResult result);
}
