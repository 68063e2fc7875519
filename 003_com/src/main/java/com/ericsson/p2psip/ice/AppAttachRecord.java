/*
 * Holds the parts of one application attach: the receiver to notify, the ICE connection it
 * concerns and a string key. The constructor does not check its arguments, so any field may be
 * null, and setters can change each field later.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

public class AppAttachRecord {

	private IAppAttachCallbackReceiver callbackReceiver;
	private SipICEConnection conn;
	private String key;
	
	public AppAttachRecord(
			IAppAttachCallbackReceiver iaacr,
			SipICEConnection conn,
			String key){

		this.callbackReceiver = iaacr;
		this.conn = conn;
		this.key = key;
	}

	public IAppAttachCallbackReceiver getCallbackReceiver() {
		return callbackReceiver;
	}

	public void setCallbackReceiver(IAppAttachCallbackReceiver callbackReceiver) {
		this.callbackReceiver = callbackReceiver;
	}

	public SipICEConnection getConn() {
		return conn;
	}

	public void setConn(SipICEConnection conn) {
		this.conn = conn;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
