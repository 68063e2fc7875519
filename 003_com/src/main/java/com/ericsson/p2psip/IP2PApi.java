/*
 * Application entry points for lookup and publish; each returns nothing and reports its outcome
 * through the supplied receiver.
 */
package com.ericsson.p2psip;

public interface IP2PApi {

   void lookup(final byte[] inKey, final String appName, final int destinationId, final ILookupResultReceiver resultReceiver);
   void publish(final byte[] key, final byte[] value, final int ttl, final int destinationId, final String appName, final IPublishResultReceiver resultReceiver);
}
