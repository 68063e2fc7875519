/*
 * Base type for network nodes, each carrying a fixed role plus 64-bit MAC and 16-bit network
 * addresses, with equality decided by MAC alone.
 */
package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;

public abstract class XBeeNode {

	
	public static enum XBEETYPE {COORDINATOR, ROUTER, ENDDEVICE};
	
	public XBEETYPE nodeType;
	public XBeeAddress64 macAddress;
	public XBeeAddress16 networkAddress;

	public XBeeNode(XBEETYPE nodeType) {
		this.nodeType = nodeType;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof XBeeNode)) {
			return false;
		}

		// Type and network address are ignored. This node's macAddress must be set first, or the
		// call throws NullPointerException.
		return this.macAddress.equals(((XBeeNode)o).macAddress);
	}
	
}
