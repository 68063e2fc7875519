package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.ByteArray;

import java.util.Vector;

/**
 ** A class to represent a node of the probe tree. The node is defined by its
 ** starting point and end point, which are ByteArrays with a certain length.
 ** Within a node, there should be node intervals: a TreeNode has a Vector
 ** with Intervals.
 **
 */
public class TreeNode {
    private ByteArray start;
    private ByteArray end;
    private Vector intervals;
    
    /**
     * start, end and the intervals Vector are stored as given; TreeConstants shares ByteArray
     * instances between neighbouring nodes and intervals.
     */
    public TreeNode(ByteArray start, ByteArray end, Vector intervals) {
        this.start = start;
        this.end = end;
        this.intervals = intervals;
    }
    
    public ByteArray getStart() {
        return start;
    }
    
    
    public void setStart(ByteArray start) {
        this.start = start;
    }
    
    public ByteArray getEnd() {
        return end;
    }
    
    public void setEnd(ByteArray end) {
        this.end = end;
    }
    
    /**
     * The returned Vector is the stored one, so changing it changes the cached node in
     * TreeConstants.
     */
    public Vector getIntervals() {
        return intervals;
    }
    
    public void setIntervals(Vector intervals) {
        this.intervals = intervals;
    }
}
