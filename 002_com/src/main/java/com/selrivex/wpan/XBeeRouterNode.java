/*
 * Router node that holds a caller-supplied child list; removeChild drops the first child whose MAC
 * matches.
 */
package com.selrivex.wpan;

import java.util.LinkedList;

public class XBeeRouterNode extends XBeeNode {
	
	private LinkedList<XBeeNode> children;

	public XBeeRouterNode() {
		super(XBEETYPE.ROUTER);
	}
	
	
	public void setChildren(LinkedList<XBeeNode> children) {
		this.children = children;
	}

	public LinkedList<XBeeNode> getChildren() {
		return children;
	}
	
	/**
	 * setChildren must run first. The method returns false when no child matches and returns
	 * straight after removal, so the loop never continues over the changed list.
	 */
	public boolean removeChild(XBeeNode child) {
		for(XBeeNode n : children) {
			if(n.equals(child)) {
				return children.remove(child);
			}
		}
		return false;
	}
	
}
