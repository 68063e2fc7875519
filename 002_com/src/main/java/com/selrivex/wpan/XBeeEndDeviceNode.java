/*
 * Models an end device with its type fixed to ENDDEVICE and a public parent network address.
 */
package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeAddress16;

public class XBeeEndDeviceNode extends XBeeNode {

	
	public XBeeAddress16 parentAddress;
	
	public XBeeEndDeviceNode() {
		super(XBEETYPE.ENDDEVICE);
	}

	public XBeeAddress16 getParentAddress() {
		return parentAddress;
	}
	
	
}
