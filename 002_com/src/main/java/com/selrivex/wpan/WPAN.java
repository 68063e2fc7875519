package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeAddress64;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * class WPAN
 * 
 * manages one XBeeCoordinatorNode and the XBeeNodes associated to it.
 * the WPAN is identified by the extended PAN ID of its coordinator.
 */
public class WPAN implements Serializable {
	private static final long serialVersionUID = 4896468951149558421L;
	private static final Logger log = Logger.getLogger(WPAN.class);
	
	/** 
	 * default PAN ID: 	<b>00000000 00000000</b> <br>
	 * means that coordinator automatically choose the PAN id  
	 */
	public static final XBeeAddress64 DEFAULT_PAN_ID = new XBeeAddress64(0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00);
	/** default scan channels */
	public static final int[] DEFAULT_SCAN_CHANNELS = {0x1f, 0xFE};
	/** default node join time: 0xFF */
	public static final int DEFAULT_NODE_JOIN_TIME = 0xFF;
	/** default link key: none, start has the module choose it (XBeeCoordinatorNode#setLinkKey()) */
	public static final String DEFAULT_LINK_KEY = null;

	/** point to the XBeeCoordinatorNode */
	public XBeeCoordinatorNode coordinator;
	
	/** WPAN identifier: the extended PAN ID of coordinator  */
	private XBeeAddress64 panId;
	
	public WPAN(XBeeCoordinatorNode coordinator) {
		this.coordinator = coordinator;
		this.panId = coordinator.getOperatingId();
	}
	
	public XBeeAddress64 getPanId() {
		return panId;
	}
	
	/**
	 * get nodes (XBeeNode) in the WPAN in a iterative way
	 * @return all nodes in WPAN
	 */
	public LinkedList<XBeeNode> getWpanNodes() {
		// Breadth-first walk from the coordinator; only coordinator and router nodes contribute
		// children, so end devices are leaves.
		LinkedList<XBeeNode> allNodes = new LinkedList<XBeeNode>();
		LinkedList<XBeeNode> queue = new LinkedList<XBeeNode>();
		
		// The queue is local to this call, so this lock never contends with another thread.
		synchronized (queue) {
			queue.add(this.coordinator);
			
			while (!queue.isEmpty()) {
				XBeeNode n = queue.pop();
				allNodes.add(n);
				
				LinkedList<XBeeNode> children = null;
				if (n.nodeType == XBeeNode.XBEETYPE.COORDINATOR) {
					children = ((XBeeCoordinatorNode)n).getChildren();
				}
				else if (n.nodeType == XBeeNode.XBEETYPE.ROUTER) {
					children = ((XBeeRouterNode)n).getChildren();
				}
				
				if (children != null) {
					for (XBeeNode node: children) {
						queue.add(node);
					}
				}
			}
		}
		return allNodes;
	}
	
	/**
	 * start the WPAN with default PAN ID, scan channels, join window, security setting
	 * @return WPAN ID, null if failed
	 */
	public XBeeAddress64 start() {
		return start(DEFAULT_PAN_ID, DEFAULT_SCAN_CHANNELS, DEFAULT_NODE_JOIN_TIME, DEFAULT_LINK_KEY);
	}
	
	/**
	 * start the WPAN with given PAN ID 
	 * @param panid extended PAN id
	 * @return WPAN ID, null if failed
	 */
	public XBeeAddress64 start(XBeeAddress64 panid) {
		return start(panid, DEFAULT_SCAN_CHANNELS, DEFAULT_NODE_JOIN_TIME, DEFAULT_LINK_KEY);
	}

	/**
	 * start the WPAN with given PAN ID and scan channels 
	 * @param panid extended PAN id
	 * @param scanChannels array for scan channels
	 * @return WPAN ID, null if failed
	 * @see #start(XBeeAddress64, int[], int, String)
	 */
	public XBeeAddress64 start(XBeeAddress64 panid, int[] scanChannels) {
		return start(panid, scanChannels, DEFAULT_NODE_JOIN_TIME, DEFAULT_LINK_KEY);
	}
	
	/**
	 * start the WPAN with given PAN ID, scan channels and node join time
	 * @param panid WPAN id
	 * @param scanChannels array for scan channels
	 * @param nodeJoinTime time for join
	 * @return WPAN ID, null if failed
	 * @see #start(XBeeAddress64, int[], int, String)
	 */
	public XBeeAddress64 start(XBeeAddress64 panid, int[] scanChannels, int nodeJoinTime) {
		return start(panid, scanChannels, nodeJoinTime, DEFAULT_LINK_KEY);
	}

	/**
	 * start the WPAN 
	 * @param panid WPAN id
	 * @param scanChannels array for scan channels
	 * @param nodeJoinTime time for join
	 * @param linkKey key for link security, or null to have the module choose it
	 * @return WPAN ID, null if failed
	 */
	public XBeeAddress64 start(XBeeAddress64 panid, int[] scanChannels, int nodeJoinTime, String linkKey) {
		// Settings are applied in order and the first failing step returns null, leaving the
		// earlier settings already sent.
		if (!coordinator.setScanChannels(scanChannels)) {
			return null;
		}
		if (!coordinator.setPanId(panid)) {
			return null;
		}
		if (!coordinator.setNodeJoinTime(nodeJoinTime)) {
			return null;
		}
		// enable security
		if (!coordinator.enableSecurity(1)) {
			return null;
		}
		
		// encryption options
		if (!coordinator.setEncryptionOptions(0x02)) {
			return null;
		}
		
		// set the network key
		if (!coordinator.setNetworkKey()) {
			return null;
		}
		
		// set the link key
		if (!(linkKey == null ? coordinator.setLinkKey() : coordinator.setLinkKey(linkKey))) {
			return null;
		}
		
		// apply all settings
		if (!coordinator.writeValues()) {
			return null;
		}		
		
		return coordinator.getOperatingId();
	}
	
	/**
	 * add a XBeeNode with given MAC address
	 * @param addr MAC address of the node
	 */
	public void addXBeeNode(XBeeAddress64 addr) {
		// 0xff is passed through to addChild as its second argument.
		coordinator.addChild(addr, 0xff);
	}
	
	/**
	 * remove a XBeeNode with given MAC address
	 * @param nodeMacAddress MAC address of the node
	 * @return false if the node is not a child of the coordinator or removal failed
	 */
	public boolean removeXBeeNode(XBeeAddress64 nodeMacAddress) {
		LinkedList<XBeeNode> children = coordinator.getChildren();
		
		if (children.size() < 1) return false;
		
		// A throwaway end-device node carries the address so the equals check of the children can
		// match it.
		XBeeEndDeviceNode child = new XBeeEndDeviceNode();
		child.macAddress = nodeMacAddress;
		
		for (XBeeNode n: children) {
			if (n.equals(child)) {
				return coordinator.removeChild(nodeMacAddress);
			}
		}
		return false;
	}
}
