/*
 * Pairs a 64-bit XBee address with an expiry time, with no behavior of its own.
 */
package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeAddress64;

public class NodeJoinWhiteListItem {

	public XBeeAddress64 addr;
	public long expireTime;
	
	public NodeJoinWhiteListItem(XBeeAddress64 addr, long expireTime) {
		this.addr = addr;
		this.expireTime = expireTime;
	}
}
