package com.selrivex.wpan;

import com.selrivex.xbee.RouteRecordIndicatorFrame;
import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxStatusResponse;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.apache.log4j.Logger;

import xbee.XBeeStandIn;

public class XBeeCoordinatorNode extends XBeeNode implements Observer,
		WaspmoteExplicitApplicationMessageHandler,
		WaspmoteApplicationMessageHandler, ZNetExplicitRxResponseHandler,
		AtCommandResponseHandler, RouteRecordIndicatorFrameHandler {
	
	private static final Logger log = Logger
			.getLogger(XBeeCoordinatorNode.class);
	
	/**
	 * This task runs forever on its own thread, checking both message queues about once per
	 * second. Each pass removes at most one message from each queue.
	 */
	private class DataQueueMaintainer implements Runnable {

		@Override
		public void run() {
			while (true) {
				long curTime = new Date().getTime();
				synchronized (XBeeCoordinatorNode.this) {
				// Expire data messages
				if (!XBeeCoordinatorNode.this.dataMessages.isEmpty()) {
					for (int i = 0; i < dataMessages.size(); i++) {
						WaspmoteApplicationMessage msg = dataMessages.get(i);
						if (curTime > msg.firstReceivedTimeStamp
								+ MSG_EXPIRE_TIME) {
							XBeeCoordinatorNode.this.dataMessages.remove(i);
							break;
						}
					}
				}
				// Expire explicit data messages
				if (!XBeeCoordinatorNode.this.explicitDataMessages.isEmpty()) {
					for (int i = 0; i < XBeeCoordinatorNode.this.explicitDataMessages
							.size(); i++) {
						WaspmoteExplicitApplicationMessage msg = XBeeCoordinatorNode.this.explicitDataMessages
								.get(i);
						if (curTime > msg.firstReceivedTimeStamp
								+ MSG_EXPIRE_TIME) {
							XBeeCoordinatorNode.this.explicitDataMessages.remove(i);
							break;
						}
					}
				}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The age limit for queued messages, in milliseconds (10 seconds).
	 */
	private final static long MSG_EXPIRE_TIME = 10000;
	private XBee xbee;
	private String port;
	private int baudRate;
	private LinkedList<XBeeNode> children;
	private LocalXBeeStream stream;
	private LinkedList<WaspmoteApplicationMessage> dataMessages = new LinkedList<WaspmoteApplicationMessage>();
	private LinkedList<WaspmoteExplicitApplicationMessage> explicitDataMessages = new LinkedList<WaspmoteExplicitApplicationMessage>();
	private LinkedList<AtCommandResponse> atMessages = new LinkedList<AtCommandResponse>();
	private LinkedList<ZNetExplicitRxResponse> zdoMessages = new LinkedList<ZNetExplicitRxResponse>();
	/**
	 * Join permissions that were added through addChild(XBeeAddress64, int). Entries are appended
	 * and never removed here.
	 */
	private LinkedList<NodeJoinWhiteListItem> nodeWhiteList = new LinkedList<NodeJoinWhiteListItem>();

	public XBeeCoordinatorNode(String port, int baudRate) throws XBeeException {
		super(XBEETYPE.COORDINATOR);
		this.xbee = new XBee();
		this.port = port;
		this.baudRate = baudRate;

		// The port must be open before the SH/SL queries below, because they go through this.xbee.
		this.openXBee();
		int[] high = this.getMacAddressHigh();
		int[] low = this.getMacAddressLow();
		int[] mac = new int[8];

		// The 64-bit address is built with the high 4 values from SH at positions 0 to 3 and the
		// low 4 values from SL at positions 4 to 7. Both arrays must have at least 4 elements.
		for (int i = 0; i < 4; i++) {
			mac[i] = high[i];
			mac[i + 4] = low[i];
		}
		this.macAddress = new XBeeAddress64(mac);
		this.children = new LinkedList<XBeeNode>();

		// Add itself as an observer to the xbeeObservable
		this.stream = new LocalXBeeStream(this.xbee);
		// This node is registered as an observer before the stream thread starts, so no frame is
		// delivered before update() can receive it.
		this.stream.addObserver(this);
		Thread t = new Thread(this.stream);
		t.start();
		// Start thread to discard old data messages
		new Thread(new DataQueueMaintainer()).start();
	}

	public void openXBee() throws XBeeException {
		try {
			XBeeStandIn.open(this.xbee, this.port, this.baudRate);
		} catch (XBeeException e) {
			throw e;
		}
	}

	public void closeXBee() {
		this.xbee.close();
	}

	/**
	 * 
	 * Returns the Coordinators high bits of its MAC address via AT API
	 * 
	 * @return int[4]
	 */
	public int[] getMacAddressHigh() {
		AtCommand xbeeRequest = new AtCommand("SH");
		XBeeResponse response = null;
		try {
			response = this.xbee.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return null;
				} else {
					AtCommandResponse atResponse = (AtCommandResponse) response;
					return atResponse.getValue();
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting PAN ID: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error setting PAN ID!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * Returns the Coordinators low bits of its MAC address via AT API.
	 * 
	 * @return int[4]
	 */
	public int[] getMacAddressLow() {
		AtCommand xbeeRequest = new AtCommand("SL");
		XBeeResponse response = null;
		try {
			response = this.xbee.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return null;
				} else {
					AtCommandResponse atResponse = (AtCommandResponse) response;
					return atResponse.getValue();
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting PAN ID: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error setting PAN ID!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the PAN ID associated to the Coordinator via AT API
	 * 
	 * @param id
	 *            PAN ID to be set.
	 * @see XBeeAddress64
	 */
	public boolean setPanId(XBeeAddress64 id) {
		AtCommand xbeeRequest = new AtCommand("ID", id.getAddress());
		XBeeResponse response = null;
		try {
			response = this.xbee.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting PAN ID: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting PAN ID!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * Returns the PAN ID of the XBee network
	 * 
	 * @return PAN ID of the XBee network
	 */
	public XBeeAddress64 getPanId() {
		AtCommand xbeeRequest = new AtCommand("ID");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					// The PAN ID reply is wrapped as a 64-bit address, so the reply is expected to
					// fit that type.
					return new XBeeAddress64(atResponse.getValue());
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting PAN ID: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error getting PAN ID!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * Returns the Operating PAN ID of the XBee node
	 * 
	 * @return Operating PAN ID of the XBee node
	 */
	public XBeeAddress64 getOperatingId() {
		AtCommand xbeeRequest = new AtCommand("OP");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					XBeeAddress64 operatingId = new XBeeAddress64(
							atResponse.getValue());
					return operatingId;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting Operating PAN ID: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error getting Operating PAN ID!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gets the operating PAN ID of the device, waiting on an AT response
	 * observer for the result.
	 * 
	 * @return Operating PAN ID of the device
	 */
	@Deprecated
	public XBeeAddress64 getOperatingIdByObserving() {
		String atCommand = "OP";
		AtCommand xbeeRequest = new AtCommand(atCommand);
		XBeeATResponseObserver atObserver = new XBeeATResponseObserver(
				atCommand);
		// A separate observer waits for the OP reply. The loop below polls it every 100 ms with no
		// limit.
		this.stream.addObserver(atObserver);
		try {
			xbee.sendSynchronous(xbeeRequest);
		} catch (XBeeTimeoutException e1) {
			e1.printStackTrace();
			this.stream.deleteObserver(atObserver);
			return null;
		} catch (XBeeException e1) {
			e1.printStackTrace();
			this.stream.deleteObserver(atObserver);
			return null;
		}
		while (true) {
			if (atObserver.result != null) {
				this.stream.deleteObserver(atObserver);
				return new XBeeAddress64(atObserver.result);
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * Returns the Operating PAN ID16 of the XBee node
	 * 
	 * @return Operating PAN ID16 of the XBee node
	 */
	public XBeeAddress16 getOperatingId16() {
		AtCommand xbeeRequest = new AtCommand("OI");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					// OI returns a 16-bit value, so it is wrapped as XBeeAddress16 rather than a
					// 64-bit address.
					XBeeAddress16 operatingId = new XBeeAddress16(
							atResponse.getValue());
					return operatingId;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting Operating PAN ID: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error getting Operating PAN ID!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * Returns the channels to scan for potential PAN IDs if ID=0
	 * 
	 * @return Channels to scan for potential PAN IDs
	 */
	public int[] getScanChannels() {
		AtCommand xbeeRequest = new AtCommand("SC");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					return atResponse.getValue();
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting channels to scan: time out!");
			e.printStackTrace();
			return null;
		} catch (XBeeException e) {
			log.error("Error getting channels to scan!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the channels to scan for potential PAN IDs if ID=0
	 * 
	 * @param bitfield
	 *            array of ints corresponding to a binary mask that tells which
	 *            channels to scan. Each bit that is set tells the XBee node to
	 *            scan a certain channel. The order of elements in the array is
	 *            most significant first.
	 * @return true if result OK, false otherwise
	 */
	public boolean setScanChannels(int[] bitfield) {
		AtCommand xbeeRequest = new AtCommand("SC", bitfield);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting channels to scan: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting channels to scan!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the join time for nodes trying to join this XBee node
	 * 
	 * @return int representing the join time
	 */
	public int getNodeJoinTime() {
		AtCommand xbeeRequest = new AtCommand("NJ");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					// Only the first value of the reply is returned. -1 marks any failure, which
					// cannot be confused with a real byte value.
					return atResponse.getValue()[0];
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting node join time: time out!");
			e.printStackTrace();
			return -1;
		} catch (XBeeException e) {
			log.error("Error getting node join time!");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Sets the join time for nodes trying to join this XBee node. Beware: after
	 * this time, no new nodes will be able to join the network.
	 * 
	 * @param nj
	 *            represents the permission for a node to join during a given
	 *            time interval. 0: Disable joining. 0xFF: enable joining
	 *            indefinitely. Any other value turns on joining for that many
	 *            seconds.
	 * @return true if success, false if error
	 */
	public boolean setNodeJoinTime(int nj) {
		// The nj value follows the method comment: 0 disables joining, 0xFF allows it without
		// limit, and any other value is seconds.
		AtCommand xbeeRequest = new AtCommand("NJ", nj);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting node join time: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting node join time!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes parameter values to non-volatile memory so that parameter
	 * modifications persist after power-up/reset.
	 * 
	 * @return true on success, false on error
	 */
	public boolean writeValues() {
		AtCommand xbeeRequest = new AtCommand("WR");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error writing values: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error writing values!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Enables or disables security for the XBee network.
	 * 
	 * @param securityEnabled
	 *            0 if security has to be disabled, 1 otherwise
	 * @return true on success, false on error
	 */
	public boolean enableSecurity(int securityEnabled) {
		// Security enabled can be 0 or 1
		if (securityEnabled != 0 && securityEnabled != 1)
			return false;
		AtCommand xbeeRequest = new AtCommand("EE", securityEnabled);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error enabling security: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error enabling security!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Forces a random byte as network key
	 * 
	 * @return true on success, false on error
	 */
	public boolean setNetworkKey() {
		// Sending 0 as the NK value asks the module to choose the network key itself.
		AtCommand xbeeRequest = new AtCommand("NK", 0);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting link key: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting link key!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets the network key for the XBee node (used to encrypt data between two
	 * nodes)
	 * 
	 * @param networkKey
	 *            the 16-byte security key used to encrypt the data. All nodes
	 *            within the same PAN have to use the same network key.
	 * @return true on success, false on error
	 */
	public boolean setNetworkKey(String networkKey) {
		// Exactly 16 characters are required; shorter strings are refused too.
		if (networkKey.length() != 16) {
			log.error("Error setting link key: key too long!");
			return false;
		}
		// Each character's code becomes one value of the key, so "A" becomes 65 and 16 characters
		// give 16 values.
		char[] ckey = networkKey.toCharArray();
		int[] key = new int[ckey.length];
		for (int i = 0; i < ckey.length; i++) {
			key[i] = (int) ckey[i];
		}
		AtCommand xbeeRequest = new AtCommand("NK", key);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting link key: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting link key!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * Forces a random byte as link key
	 * 
	 * @return true on success, false on error
	 */
	public boolean setLinkKey() {
		// Sending 0 as the KY value has the module pick the link key, as the method comment says.
		AtCommand xbeeRequest = new AtCommand("KY", 0);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting link key: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting link key!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * Sets the link key for the XBee node (to encrypt data between this node
	 * and a specific device)
	 * 
	 * @param linkKey
	 *            the 16-byte security key that must be shared between this node
	 *            and another XBee node in order to send encrypted data.
	 * @return true on success, false on error
	 */
	public boolean setLinkKey(String linkKey) {
		// Like the network key, the link key must be exactly 16 characters, each sent as its char
		// code.
		if (linkKey.length() != 16) {
			log.error("Error setting link key: key has to be a string of 16 letters!");
			return false;
		}
		char[] ckey = linkKey.toCharArray();
		int[] key = new int[ckey.length];
		for (int i = 0; i < ckey.length; i++) {
			key[i] = (int) ckey[i];
		}
		AtCommand xbeeRequest = new AtCommand("KY", key);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting link key: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting link key!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Enables encryption of unicast messages. Even when this option is enabled,
	 * the user will have to specify which explicit channels have to be
	 * encrypted. (BROADCAST: 0x01 UNICAST: 0x02).
	 * 
	 * @param encryptionOpt
	 *            controls encryption options. (Unicast: 0x02) 02 h: Enable
	 *            encryption of Unicast data, user will have to specify which
	 *            channels need to be encrypted. (Broadcast: 0x01)
	 * @return true on success, false otherwise
	 */
	public boolean setEncryptionOptions(int encryptionOpt) {
		AtCommand xbeeRequest = new AtCommand("EO", encryptionOpt);
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				if (response.isError()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error setting link key: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error setting link key!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * Returns the number of available children end nodes for the device
	 * 
	 * @return Available children
	 */
	public int getAvailableChildrenCount() {
		AtCommand xbeeRequest = new AtCommand("NC");
		XBeeResponse response = null;
		try {
			response = (AtCommandResponse) this.xbee
					.sendSynchronous(xbeeRequest);
			if (response != null
					& response.getApiId() == ApiId.AT_RESPONSE) {
				AtCommandResponse atResponse = (AtCommandResponse) response;
				if (atResponse.isOk()) {
					// Like getNodeJoinTime, this returns the first reply value, or -1 on error or
					// timeout.
					return atResponse.getValue()[0];
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error getting node join time: time out!");
			e.printStackTrace();
			return -1;
		} catch (XBeeException e) {
			log.error("Error getting node join time!");
			e.printStackTrace();
			return -1;
		}
	}

	public void setChildren(LinkedList<XBeeNode> children) {
		this.children = children;
	}

	public LinkedList<XBeeNode> getChildren() {
		return this.children;
	}

	/**
	 * This function adds a child waiting for joining the Coordinator to the
	 * children structure. The Coordinator must have listeners waiting for ZDO
	 * messages from end devices, thus it must be done regularly asynchronously
	 * in another thread.
	 * 
	 * @param child
	 *            Child to add, already configured and filled in.
	 * @return true on success, false on error
	 * @deprecated
	 **/
	@Deprecated
	public boolean addChild(XBeeNode child) {
		// The same free-slot check as the other addChild. The loop below allows one timeout before
		// giving up.
		if (this.getAvailableChildrenCount() <= 0) {
			log.error("No more nodes can be added!");
			return false;
		}
		XBeeResponse response = null;
		int trial = 0;
		while (trial < 1) {
			try {
				response = this.xbee.getResponse();
				if (response.getApiId() == ApiId.ZNET_EXPLICIT_RX_RESPONSE) {
					ZNetExplicitRxResponse rxResponse = (ZNetExplicitRxResponse) response;
					DoubleByte repCluster = rxResponse.getClusterId();
					DoubleByte repProfile = rxResponse.getProfileId();
					if (repCluster
							.equals(XBeeConstants.ZDO_CLUSTER_DEVICE_ANNOUNCEMENT)
							&& repProfile
									.equals(XBeeConstants.ZDO_PROFILE_ID)) {
						XBeeAddress64 macAddress = rxResponse
								.getRemoteAddress64();
						XBeeAddress16 nwAddress = rxResponse
								.getRemoteAddress16();
						// A matching announcement records its network address and adds the child.
						// A different sender makes this method request removal of
						// child.macAddress once.
						if (child.macAddress.equals(macAddress)) {
							child.networkAddress = nwAddress;
							return this.children.add(child);
						} else {
							// The removal is requested once; its result is not awaited.
							this.removeChild(child.macAddress);
							return false;
						}
					}
				}
			} catch (XBeeTimeoutException e) {
				e.printStackTrace();
				trial++;
			} catch (XBeeException e) {
				log.error("Error adding node!");
				e.printStackTrace();
				return false;
			}
		}
		log.error("Error adding node: time out!");
		return false;
	}

	/**
	 * This function indicates to the Coordinator a node waiting for joining the
	 * WPAN. The Coordinator can accept both end devices and routers.
	 * 
	 * @param addr
	 *            MAC address of the node allowed to join, or null for all nodes
	 * @param timeout
	 *            Time in seconds the Coordinator will wait to receive join
	 *            requests.
	 * @return true on success, false on error
	 * **/
	public boolean addChild(XBeeAddress64 addr, int timeout) {
		// The request is refused when NC reports no free child slots, or when the query fails and
		// returns -1.
		if (this.getAvailableChildrenCount() <= 0) {
			log.error("No more nodes can be added!");
			return false;
		}
		// A null address is stored as the all-nodes wildcard. After that, isJoinAllowed accepts
		// every node until the entry expires.
		if (addr == null)
			addr = XBeeConstants.XBEE_MAC_ADDRESS_ALL_NODES;
		// The expiry is kept in epoch milliseconds. For example, a timeout of 30 gives now +
		// 30000; 0xFF enables joining indefinitely, as for NJ, so it never expires.
		long expireTime = timeout == 0xFF ? Long.MAX_VALUE : new Date().getTime() + timeout * 1000;
		NodeJoinWhiteListItem listItem = new NodeJoinWhiteListItem(addr,
				expireTime);
		this.nodeWhiteList.add(listItem);
		// The whitelist entry is added even if the NJ command fails afterwards.
		return this.setNodeJoinTime(timeout);
	}

	/**
	 * This function sends to a child a ZDO frame requesting to leave the
	 * network and removes it from the list of children.
	 * 
	 * @param addr
	 *            MAC Address of the child
	 * @return true on success, false on error
	 * **/
	public boolean removeChild(XBeeAddress64 addr) {
		XBeeResponse response = null;
		try {
			// create a message addressed to the XBeeNode,
			// cluster: Management Leave Request
			int srcEndpoint = 0;
			int dstEndpoint = 0;
			DoubleByte clusterId = XBeeConstants.ZDO_CLUSTER_MGMT_LEAVE_REQUEST;
			DoubleByte profileId = XBeeConstants.ZDO_PROFILE_ID;
			// Request: 1 byte for transsequence number, 8 bytes for device id,
			// 1 byte for flags
			int[] data = new int[10];
			Random random = new Random();
			// The sequence number is 0 to 254.
			int seq = random.nextInt(255);
			data[0] = seq;
			for (int i = 1; i < 9; i++)
				data[i] = 0;
			data[9] = 2;

			// Create an outgoing basic message (Management Leave Request)
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(1, addr,
					XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, data, srcEndpoint,
					dstEndpoint, clusterId, profileId);
			// Send it
			response = this.xbee.sendSynchronous(request);
			// The synchronous send returns the transmit status of the request; the child is
			// removed once the request was delivered.
			if (response.getApiId() == ApiId.ZNET_TX_STATUS_RESPONSE) {
				if (((ZNetTxStatusResponse) response).isSuccess()) {
					XBeeEndDeviceNode child = new XBeeEndDeviceNode();
					child.macAddress = addr;
					// The removal relies on XBeeEndDeviceNode equality with only
					// macAddress set. It returns false if no matching child is listed.
					return this.children.remove(child);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (XBeeTimeoutException e) {
			log.error("Error removing node: time out!");
			e.printStackTrace();
			return false;
		} catch (XBeeException e) {
			log.error("Error removing node!");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This function sends to all children a ZDO frame requesting to leave the
	 * network and then join again.
	 * 
	 * @return always false
	 * **/
	public boolean rejoinChildren() {
		try {
			// cluster: Management Leave Request
			int srcEndpoint = 0;
			int dstEndpoint = 0;
			DoubleByte clusterId = XBeeConstants.ZDO_CLUSTER_MGMT_LEAVE_REQUEST;
			DoubleByte profileId = XBeeConstants.ZDO_PROFILE_ID;
			// Request: 1 byte for transsequence number, 8 bytes for device id,
			// 1 byte for flags
			int[] data = new int[10];
			Random random = new Random();
			int seq = random.nextInt(255);
			data[0] = seq;
			// Device ID set to all ones
			for (int i = 1; i < 9; i++)
				data[i] = 0xFF;
			data[9] = 1;

			// Create an outgoing basic message (Management Leave Request)
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(1,
					XBeeAddress64.BROADCAST, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, data, srcEndpoint,
					dstEndpoint, clusterId, profileId);
			// Send it to all nodes; responses are not evaluated
			this.xbee.sendSynchronous(request);
			return false;
		} catch (XBeeTimeoutException e) {
			log.error("Error removing node: time out!");
			e.printStackTrace();
		} catch (XBeeException e) {
			log.error("Error removing node!");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fragments and sends a data packet to a node. We support packets of 180
	 * bytes maximum.
	 * 
	 * @param node
	 *            Node to send the message to
	 * @param data
	 *            data frame to send (max 180 bytes)
	 * @return Packet sequence ID. In case of error, returns -1.
	 **/
	public int sendData(final XBeeNode node, int[] data) {
		int datalen = data.length;
		// The 180-byte cap keeps a message within 3 fragments. ceil(181 / 61) = 3, carrying 60 +
		// 61 + 59 values.
		if (datalen > 180) {
			log.error("Message too long, maximum message length: 180 bytes");
			return -1;
		}
		int offset = 6;
		int maxFragmentLength = 60;
		Random randomGenerator = new Random();
		int seq = randomGenerator.nextInt(255);
		int[] rfdata = null;
		XBeeAddress64 addr64 = node.macAddress;

		// Payloads over 60 bytes are split into fragments. The first fragment has a 6-int header
		// and 60 data values. Each later fragment has a 5-int header and up to 61 data values.
		// That is why the count uses (datalen + 1) / 61. For 150 bytes: ceil(151 / 61) = 3
		// fragments, carrying 60, 61 and 29 values.
		if (datalen > 60) {
			// First fragment carries 60 bytes of data, the following ones 61
			int fragNum = (int) Math
					.ceil((double) (datalen + 1) / (maxFragmentLength + 1));
			// This buffer is reused for every fragment, and only the last fragment gets a shorter
			// copy. Every fragment before the last always has 66 ints.
			rfdata = new int[maxFragmentLength + offset];
			// First data packet should have the REQ_MESSAGE form
			rfdata[0] = seq;
			// The first fragment carries the total fragment count. Later fragments carry a
			// countdown (fragNum - i), so for 3 fragments the value goes 3, 2, 1.
			rfdata[1] = fragNum;
			// Only the first fragment of a message has 35 in position 2; later fragments have 0x00
			// there.
			rfdata[2] = 35;
			// Message Header
			rfdata[3] = 0x00;
			rfdata[4] = 0x00;
			rfdata[5] = 0x00;
			int index = 0;
			for (int i = offset; i < maxFragmentLength + offset; i++) {
				rfdata[i] = data[index++];
			}
			log.info("Packet data: " + ByteUtils.toBase16(rfdata));
			log.info("Packet length: " + rfdata.length);
			// Each fragment is sent and confirmed before the next one is built. The cast assumes
			// the synchronous reply is a transmit status.
			ZNetTxRequest request = new ZNetTxRequest(addr64, rfdata);
			try {
				ZNetTxStatusResponse response = (ZNetTxStatusResponse) this.xbee
						.sendSynchronous(request);
				if (!response.isError()) {
				} else {
					return -1;
				}
			} catch (XBeeException e) {
				e.printStackTrace();
				return -1;
			}
			// Send (fragNum-1) packets
			for (int i = 1; i < fragNum; i++) {
				rfdata[0] = seq;
				rfdata[1] = fragNum - i;
				rfdata[2] = 0x00;
				rfdata[3] = 0x00;
				rfdata[4] = 0x00;
				// We already have a payload section for the message header
				int j = 5;
				while (index < datalen && j < (maxFragmentLength + offset)) {
					rfdata[j++] = data[index++];
				}
				// Once all data has been copied, the buffer is trimmed to its used length. In the
				// 150-byte example the third fragment is 5 + 29 = 34 ints, so no old values from
				// the previous fragment are sent.
				if (index == datalen) {
					rfdata = Arrays.copyOf(rfdata, j);
				}

				log.info("Packet data: " + ByteUtils.toBase16(rfdata));
				log.info("Packet length: " + rfdata.length);
				request = new ZNetTxRequest(addr64, rfdata);
				try {
					ZNetTxStatusResponse response = (ZNetTxStatusResponse) this.xbee
							.sendSynchronous(request);
					if (!response.isError()) {

					} else {
						return -1;
					}
				} catch (XBeeException e) {
					e.printStackTrace();
					return -1;
				}
			}
			// The same random seq (0 to 254) is returned for single and multi-fragment sends. Any
			// failed fragment aborts the rest and returns -1.
			return seq;
		} else {
			// A message of at most 60 bytes goes out as one frame: the 6-int header with count 1,
			// then the data. An empty array gives a 6-int frame.
			rfdata = new int[datalen + offset];
			rfdata[0] = seq;
			rfdata[1] = 1;
			rfdata[2] = 35;
			// Message Header
			rfdata[3] = 0x00;
			rfdata[4] = 0x00;
			rfdata[5] = 0x00;
			for (int i = 0; i < data.length; i++) {
				rfdata[i + offset] = data[i];
			}
			ZNetTxRequest request = new ZNetTxRequest(addr64, rfdata);
			log.info("Packet data: " + ByteUtils.toBase16(rfdata));
			try {
				ZNetTxStatusResponse response = (ZNetTxStatusResponse) this.xbee
						.sendSynchronous(request);
				if (!response.isError()) {
					return seq;
				} else {
					return -1;
				}
			} catch (XBeeException e) {
				e.printStackTrace();
				return -1;
			}
		}

	}

	@Override
	public void update(Observable observable, Object arg) {
		// The explicit message type is tested first. If it is a subtype of the plain type, this
		// order keeps explicit messages out of dataMessages.
		if (arg instanceof WaspmoteExplicitApplicationMessage) {
			WaspmoteExplicitApplicationMessage msg = (WaspmoteExplicitApplicationMessage) arg;
			synchronized (this) {
				this.explicitDataMessages.add(msg);
			}
			log.info("WaspmoteExplicitApplicationMessage received"
					+ ByteUtils.toBase16(msg.getPayload()));
		} else if (arg instanceof WaspmoteApplicationMessage) {
			WaspmoteApplicationMessage msg = (WaspmoteApplicationMessage) arg;
			synchronized (this) {
				this.dataMessages.add(msg);
				log.info("WaspmoteApplicationMessage received");
				log.debug("Number of data messages in queue: "
						+ this.dataMessages.size());
			}
		} else if (arg instanceof AtCommandResponse) {
			AtCommandResponse atResponse = (AtCommandResponse) arg;
			this.atMessages.add(atResponse);
			log.info("AtCommandResponse received");
		} else if (arg instanceof ZNetExplicitRxResponse) {
			ZNetExplicitRxResponse zdoResponse = (ZNetExplicitRxResponse) arg;
			// A device announcement is handled by the join check instead of being queued. All
			// other explicit frames go to zdoMessages.
			if (zdoResponse
					.getClusterId()
					.equals(XBeeConstants.ZDO_CLUSTER_DEVICE_ANNOUNCEMENT)) {
				XBeeAddress64 macAddress = zdoResponse.getRemoteAddress64();
				XBeeAddress16 nwAddress = zdoResponse.getRemoteAddress16();
				XBeeEndDeviceNode child = new XBeeEndDeviceNode();
				child.macAddress = macAddress;
				child.networkAddress = nwAddress;
				// The join check and the list change happen under the children lock, so
				// getNewChildren never sees a half-done update.
				synchronized (this.children) {
					boolean flag = this.isJoinAllowed(macAddress);
					if (flag) {
						this.children.add(child);
					} else {
						// A node that is not whitelisted is sent a leave request. It is never
						// added to the children list.
						this.removeChild(macAddress);
						log.warn("Adding child failed: child not allowed to join");
					}
				}
			} else {
				// Other ZDO messages
				this.zdoMessages.add(zdoResponse);
				log.info("ZNetExplicitRxResponse received");
			}
		} else if (arg instanceof RouteRecordIndicatorFrame) {
			// When an end device connects to a user-configured gateway end
			// device, the RR (route record indicator) frame is received instead
			RouteRecordIndicatorFrame f = (RouteRecordIndicatorFrame) arg;
			XBeeAddress64 macAddress = f.getSourceAddress64();
			XBeeAddress16 nwAddress = f.getSourceAddress16();
			XBeeEndDeviceNode child = new XBeeEndDeviceNode();
			child.macAddress = macAddress;
			child.networkAddress = nwAddress;
			synchronized (this.children) {
				// Route record frames can repeat for the same source, so a child is added only if
				// it is not listed yet. A refused node gets no leave request here.
				if (!this.children.contains(child)) {
					// child not in children list yet
					if (this.isJoinAllowed(macAddress)) {
						log.info("Child added to the WPAN");
						this.children.add(child);
					} else {
						log.warn("Adding child failed: child not allowed to join");
					}
				}
			}
		} else {
			log.warn("Message not interpreted.");
		}
	}

	/**
	 * This matches on address and on a permission that has not expired yet. One wildcard entry
	 * allows any MAC address until it expires.
	 */
	private boolean isJoinAllowed(XBeeAddress64 macAddress) {
		long now = new Date().getTime();
		for (NodeJoinWhiteListItem item : this.nodeWhiteList) {
			if ((item.addr.equals(XBeeConstants.XBEE_MAC_ADDRESS_ALL_NODES)
					|| item.addr.equals(macAddress)) && item.expireTime > now) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of the newly added children
	 * 
	 * @param count
	 *            maximum number of children to return, counted from the most
	 *            recently added one
	 * @return List of new children
	 */
	public LinkedList<XBeeNode> getNewChildren(int count) {
		LinkedList<XBeeNode> newChildren = new LinkedList<XBeeNode>();
		synchronized (this.children) {
			// This walks backward from the tail and inserts at the front, so the result keeps join
			// order. With children [a, b, c, d] and count 2, it returns [c, d]. A count of 0 or
			// less gives an empty list.
			int index = this.children.size();
			while (count > 0 && index > 0) {
				newChildren.addFirst(this.children.get(--index));
				count--;
			}
		}
		return newChildren;
	}

	/**
	 * Tells whether a child with the given MAC address is known
	 * 
	 * @param addr
	 *            MAC address of the child
	 * @return true if the child is in the children list
	 */
	public synchronized boolean containsChild(XBeeAddress64 addr) {
		boolean flag = false;
		for (XBeeNode x : this.children) {
			// Compares by MAC address only. The network address is not considered.
			if (x.macAddress.equals(addr)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Return the first message
	 * 
	 * @return First message in the queue
	 */
	public synchronized String receiveMessageString() {
		// Returns null both when the queue is empty and when the payload is null.
		if (!this.dataMessages.isEmpty()) {
			log.debug("Fetching message from queue");
			// The queue is FIFO: pop() takes the oldest message. Each payload value becomes one
			// char, so value 72 becomes 'H'.
			int[] msg = this.dataMessages.pop().getPayload();
			if (msg != null) {
				String msgString = "";
				for (int x : msg) {
					msgString += new String((char) x + "");
				}
				log.debug("Received message: " + msgString);
				return msgString;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Return the first explicit message
	 * 
	 * @return First message in the queue
	 */
	public synchronized String receiveExplicitMessageString() {
		if (!this.explicitDataMessages.isEmpty()) {
			log.debug("Message number: " + this.explicitDataMessages.size());
			int[] msg = this.explicitDataMessages.pop().getPayload();
			if (msg != null) {
				String msgString = "";
				for (int x : msg) {
					msgString += new String((char) x + "");
				}
				log.debug("Received message: " + msgString);
				return msgString;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Return the first ZDO message
	 * 
	 * @return First ZDO message in the queue, or null if there is none
	 */
	public synchronized ZNetExplicitRxResponse receiveZDOMessage() {
		// Returns null when no ZDO message is waiting; otherwise it returns and removes the oldest
		// one.
		if (!this.zdoMessages.isEmpty()) {
			log.debug("Message number: " + this.zdoMessages.size());
			return this.zdoMessages.pop();
		} else {
			return null;
		}
	}
}
