package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

/**
 * Holds necessary context information for pending AppAttachs. Note that the
 * properties are not synchronized. They shall be accessed from synchronized
 * blocks that also guard the pending AppAttach collection where this object
 * will be stored.
 */
public class PendingAttach {
	/**
	 * All three fields stay mutable after construction, so readers must hold the same lock as the
	 * collection that stores this object.
	 */
	private AttachCallback callback;
	private SipICEConnection connection;
	private String key;
	
	
	/**
	 * Any argument may be null; the receiving side passes a null callback and a null key.
	 */
	public PendingAttach(AttachCallback callback, SipICEConnection connection, String key){
		super();
		this.callback = callback;
		this.connection = connection;
		this.key = key;
	}

	/**
	 * @return the callback
	 */
	public AttachCallback getCallback() {
		return callback;
	}

	/**
	 * @param callback the callback to set
	 */
	public void setCallback(AttachCallback callback) {
		this.callback = callback;
	}


	/**
	 * @return the connection
	 */
	public SipICEConnection getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(SipICEConnection connection) {
		this.connection = connection;
	} 

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
}
