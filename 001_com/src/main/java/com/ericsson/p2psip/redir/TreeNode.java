package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;

import java.util.Vector;

/** This class represents a tree node in the aggregation tree. */
public class TreeNode {

	/** The identifier of this tree node*/
	private ByteArray nodeId;

	/** The identifier of this tree node's successor. */
	private ByteArray successorId;

	/** The set of finger intervals maintained by this tree node. */
	private Vector fingers;

	/** Create a new TreeNode instance.
	 * @param id The identifier of this tree node. */
	public TreeNode(ByteArray id, ByteArray successorId, Vector fingers) {
		// The finger vector is stored by reference, so changes made through the caller's vector
		// are visible here.
		nodeId = id;
		this.successorId = successorId;
		this.fingers = fingers;
	}

	/** Return the identifier of this tree node. */
	public ByteArray getNodeId() {
		return nodeId;
	}

	/** Set the tree nodeId. */
	public void setNodeId(ByteArray id) {
		nodeId = id;
	}

	/** Return the successor id of this tree node. */
	public ByteArray getSuccessorId() {
		return successorId;
	}

	/** Set the successor tree nodeId. */
	public void setSuccessorId(ByteArray id) {
		successorId = id;
	}

	/** Return the finger intervals of this tree node. */
	public Vector getFingers() {
		// Returns the stored vector itself, not a copy; TreeConstants hands it out directly from
		// getIntervals.
		return fingers;
	}

	/** Set the finger intervals of this tree node. */
	public void setFingers(Vector fingers) {
		this.fingers = fingers;
	}
}
