package com.selrivex.wpan;

/**
 * Marker interface with no methods.
 */
public interface ZNetExplicitRxResponseHandler {
	
	// Just a marker - used to mark all handlers that can process incoming Zigbee ZDO Explicit Response Packets
}
