package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;

import java.util.Vector;

/**
 ** This class contains the probe tree nodes' starting points and intervals.
 ** 
 ** It implements the singleton pattern.
 */
public class TreeConstants {
	/**
	 * Levels 0 to 3 are precomputed, 1+10+100+1000 = 1111 nodes in total, each with 10 intervals.
	 */
	private static final int MAX_LEVEL = 3;
	private static TreeConstants instance = null;
	// the vector that contains elements: TreeNode[ ], 1 for each tree level
	private Vector levels = new Vector();

	/**
	 * The lazy check is not synchronized, so concurrent first calls can build more than one
	 * instance.
	 */
	public static TreeConstants getInstance() {
		if (instance == null)
			instance = new TreeConstants();

		return instance;
	}
	
	
	/**
	 ** This method initializes the TreeConstants object. The TreeNodes of each
	 ** level are stored into different elements of the Vector levels. These 
	 ** elements are TreeNode[ ] arrays.
	 */
	public TreeConstants() {
		long nodesAtLevel;

		for (int level = 0; level <= MAX_LEVEL; level++) {
			nodesAtLevel = RedirUtils.pow(10L, level);
			
			// too large number of nodes at this level
			if (nodesAtLevel >= Integer.MAX_VALUE)
				throw new RuntimeException("TreeConstants.<init>( ): Too large node count: " + nodesAtLevel);
			
			TreeNode[] treeNodes = new TreeNode[(int )nodesAtLevel];

			// node starting point
			ByteArray startOfNode = new ByteArray((byte )0x00, 20);
			// node interval
			ByteArray oneNodesRange = MathUtils.divide(RedirConstants.MAX, nodesAtLevel);
			// and now the range of one of the 10 intervals of a node
			ByteArray oneIntervalsRange = MathUtils.divide(oneNodesRange, 10);
			
			// utility variable: the starting and end points of interval k  
			ByteArray startOfInt;
			ByteArray endOfInt;
			
			// for each node on this level
			for (long pos = 0; pos < nodesAtLevel; pos++) {
				// compute the end of the node's interval
				ByteArray endOfNode = MathUtils.addToPeerID(startOfNode, oneNodesRange).getSum();

				// find the intervals...
				startOfInt = startOfNode;
				// Each node's intervals are chained: each interval ends where the next one starts,
				// and the tenth ends near endOfNode.
				Vector intervals = new Vector();

				// for each interval of this node
				for (int numberOfIntervals = 0;
						numberOfIntervals < 10;
							numberOfIntervals++) {
					endOfInt = MathUtils.addToPeerID(startOfInt, oneIntervalsRange).getSum();
					
					intervals.addElement(new Interval(startOfInt, endOfInt));
					
					// find the next interval's starting point
					startOfInt = endOfInt;
				}

				// store the current node's information
				treeNodes[(int )pos] = new TreeNode(startOfNode, endOfNode, intervals);

				// find out the next node's starting point
				startOfNode = endOfNode;
			}
			
			// store the next level data in levels
			levels.addElement(treeNodes);
		}
	}
	
	
	/**
	 ** For a given level and a node position on that level, returns a Vector
	 ** with the Intervals that it owns. If the level is not greater than
	 ** MAX_LEVEL, the costs are O(1). Otherwise, the costs are those of a
	 ** MathUtils.multiply( ) operation.
	 ** 
	 ** @param level The tree level
	 ** @param pos The node position on that level
	 ** 
	 ** @return a Vector with the Intervals of the node 
	 */
	public Vector getIntervalsOfNode(int level, long pos) {
		// A level of MAX_LEVEL or below reads the table; pos must be below 10^level or the array
		// index fails.
		if (level <= MAX_LEVEL) {
			TreeNode[] treeNodes = (TreeNode[] )levels.elementAt(level);
			TreeNode node = treeNodes[(int )pos];
			
			return node.getIntervals();
		}
			
		// else...
		// declare here the two variables that are needed
		ByteArray oneNodesRange = null;
		ByteArray oneIntervalsRange = null; 

		// Levels 0 to 3 never reach this switch because of the branch above, so only cases 4 and 5
		// are used here.
		if (level <= 5) {
			// save some time and avoid the heavy pow( ) computations
			switch (level) {
				case 0: 
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_0;
					break;
				case 1:
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_1;
					break;
				case 2:
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_2;
					break;
				case 3:
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_3;
					break;
				case 4:
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_4;
					break;
				case 5:
					oneNodesRange = RedirConstants.ONE_NODES_RANGE_LEVEL_5;
			}
			
			// also read the intervals' range 
			switch (level) {
				case 0:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_0;
					break;
				case 1:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_1;
					break;
				case 2:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_2;
					break;
				case 3:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_3;
					break;
				case 4:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_4;
					break;
				case 5:
					oneIntervalsRange = RedirConstants.ONE_INTERVALS_RANGE_LEVEL_5;
					break;
			}
		}
		else {
			// For level 19 and above pow() throws NumberFormatException.
			long numberOfNodesAtCurrentLevel = RedirUtils.pow(10L, level);
			
			// compute oneNodesRange for the given level
			oneNodesRange = MathUtils.divide(RedirConstants.MAX, numberOfNodesAtCurrentLevel);
		
			// compute oneIntervalsRange for the given level
			oneIntervalsRange = MathUtils.divide(oneNodesRange, 10);
		}
			
		// and now the starting point of the node is pos * oneNodesRange
		ByteArray startOfNode = MathUtils.multiply(oneNodesRange, new ByteArray(pos, 20));
			
		// this should be the first interval...
		ByteArray endOfFirst = MathUtils.addToPeerID(startOfNode, oneIntervalsRange).getSum();
		Interval previous = new Interval(startOfNode, endOfFirst);
		Vector intervals = new Vector();
		intervals.addElement(previous);
			
		// ...and now the others
		for (int i = 1; i < 10; i++) {
			// Each start is a new copy of the previous end, so intervals do not share ByteArray
			// instances, unlike the precomputed table.
			ByteArray start = new ByteArray(previous.getEnd());
			ByteArray end = MathUtils.addToPeerID(start, oneIntervalsRange).getSum();
				
			Interval current = new Interval(start, end);
			intervals.addElement(current);
				
			previous = current;
		}
	
		return intervals;
	}
}
