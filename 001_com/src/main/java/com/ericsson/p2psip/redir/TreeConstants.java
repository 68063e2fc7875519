package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.MathUtils;

import java.util.Vector;

/** This class represents an aggregation tree organized in
 * hierarchical levels. Level i consists of 10^i nodes, each
 * owning a subinterval of the ID space split into 10 finger
 * intervals. Levels 0-3 are pre-computed, higher levels are
 * computed on demand. */
public class TreeConstants {

	private static TreeConstants instance = null;

	/** The maximum level at which to pre-compute static levels. */
	private static final int maxLevel = 3;

	/** A vector of arrays of TreeNode objects representing the nodes of this tree. */
	private Vector levels = new Vector();
	
	/**
	 * Lazily created shared instance; the check and assignment are not synchronized, so concurrent
	 * first calls may each build a tree.
	 */
	public static TreeConstants getInstance() {
		if (instance == null) {
			instance = new TreeConstants();
		}
		return instance;
	}
	
	/** Constructor. */
	public TreeConstants() {
		// Constructs a balanced tree with nodes assigned to
		// keyspace intervals in sequence, e.g. if n=10 then
		// node 0 is assigned the range [0, 2^x/10], node 1
		// is assigned [2^x/10, ...] etc. We also compute the
		// finger intervals for each node.
		for (int i = 0; i <= maxLevel; i++) {
			// The number of nodes at this level
			long numNodes = RedirUtils.pow(10L, i);
			// The node count becomes an array length, so it must fit in an int; with the top
			// pre-computed level at 3 this is at most 1000.
			if (numNodes >= Integer.MAX_VALUE) {
				throw new RuntimeException("TreeConstants.<init>( )"
										   + ": Too large node count: "
										   + numNodes);
			}
			// The array of nodes at this level
			TreeNode[] nodes = new TreeNode[(int) numNodes];
			// The starting ID of each node
			ByteArray nodeIdI = new ByteArray((byte) 0, 20);
			// The ID space of each node
			ByteArray subspace = MathUtils.divideByLong(RedirConstants.MIN_ID, 
														numNodes);
			// Each node's subspace is split into 10 equal finger intervals; any remainder of the
			// integer division is not covered by the fingers.
			ByteArray fingerInterval =
					MathUtils.divideByInt(subspace, 10);
			for (long j = 0; j < numNodes; j++) {
				// The next node starts where this one ends, so the nodes at a level tile the space
				// in order from zero.
				ByteArray endId = MathUtils.add(nodeIdI,
												subspace).getLength();
				ByteArray finger = nodeIdI;
				Vector fingers = new Vector();
				for (int k = 0; k < 10; k++) {
					// The next finger
					ByteArray nextFinger =
							MathUtils.add(finger, fingerInterval).getLength();
					// The interval for this finger
					fingers.addElement(new Interval(finger, nextFinger));
					// Update for the next interval
					finger = nextFinger;
				}
				// Create the new tree node
				nodes[(int) j] = new TreeNode(nodeIdI, endId,
											  fingers);
				// Update nodeIdI for the next interval
				nodeIdI = endId;
			}
			// Add this level to the levels vector
			levels.addElement(nodes);
		}
	}

	/**
	 * Levels up to 3 come from the pre-computed table, where nodeId must be below 10^level; deeper
	 * levels are derived from constants or by division.
	 */
	public Vector getIntervals(int level, long nodeId) {
		if (level <= maxLevel) {
			// Return the pre-computed intervals
			return ((TreeNode[]) levels.elementAt(level))[(int) nodeId].getFingers();
		} 
		// Compute the intervals dynamically
		ByteArray baseId = null;
		ByteArray baseInterval = null;
		// Levels 4 and 5 take their base ID and step from fixed constants; cases 0 to 3 are never
		// reached here because those levels return above.
		if (level <= 5) {
			switch (level) {
			case 0:
				baseId = RedirConstants.ID_LEVEL_0;
				baseInterval = RedirConstants.ID_LEVEL_0_STEP;
				break;
			case 1:
				baseId = RedirConstants.ID_LEVEL_1;
				baseInterval = RedirConstants.ID_LEVEL_1_STEP;
				break;
			case 2:
				baseId = RedirConstants.ID_LEVEL_2;
				baseInterval = RedirConstants.ID_LEVEL_2_STEP;
				break;
			case 3:
				baseId = RedirConstants.ID_LEVEL_3;
				baseInterval = RedirConstants.ID_LEVEL_3_STEP;
				break;
			case 4:
				baseId = RedirConstants.ID_LEVEL_4;
				baseInterval = RedirConstants.ID_LEVEL_4_STEP;
				break;
			case 5:
				baseId = RedirConstants.ID_LEVEL_5;
				baseInterval = RedirConstants.ID_LEVEL_5_STEP;
				break;
			}
		} else {
			// The number of nodes in this level
			long numNodes = RedirUtils.pow(10L,
					level);
			// The interval size is just the ID space divided by the number of nodes
			baseId = MathUtils.divideByLong(RedirConstants.MIN_ID, numNodes);
			// The base interval is the range divided by 10
			baseInterval = MathUtils.divideByInt(baseId,
					10);
		}
		// Now construct the intervals
		ByteArray startId = MathUtils.multiply(baseId, new ByteArray(
				nodeId, 20));
		ByteArray endId = MathUtils.add(startId, baseInterval).getLength();
		Interval nextInterval = new Interval(startId, endId);
		Vector intervals = new Vector();
		intervals.addElement(nextInterval);
		// Produces nine more intervals, each starting at the previous upper bound, giving 10
		// contiguous intervals in total.
		for (int i = 1; i < 10; i++) {
			startId = new ByteArray(nextInterval.getUpperBound());
			endId = MathUtils.add(startId, baseInterval).getLength();
			nextInterval = new Interval(startId, endId);
			intervals.addElement(nextInterval);
		}
		return intervals;
	}
}
