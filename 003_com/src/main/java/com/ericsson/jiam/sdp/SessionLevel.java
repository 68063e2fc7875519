/*
 * Keeps session-level SDP lines in arrival order and encodes them back to text. It finds the first
 * c= or o= line by its type char and casts it.
 */
package com.ericsson.jiam.sdp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Session level descrption of SDP.
 *
 */
public class SessionLevel {
	private Vector				lines;

	public SessionLevel() {
		lines = new Vector();
	}

	/**
	 * Stores the given Vector itself, so later changes made by the caller show up here.
	 */
	public SessionLevel(Vector lines) {
		this.lines = lines;
	}

	/**
	 * Each line is copied through clone, so the new level does not share line objects with sl.
	 */
	public SessionLevel(SessionLevel sl) {
		lines = new Vector();
		for ( int i = 0; i < sl.lines.size(); i++ ) {
			SDPLine line = (SDPLine) sl.lines.elementAt(i);
			lines.addElement(line.clone());
		}
	}
	
	/**
	 * Requires a c= line to be present, since getCLine returns null when none is found.
	 */
	public void setCLineAddress(String address) {
    	ConnectionData cLine = getCLine();
    	cLine.setConnectionAddr(address);
	}
	
    public ConnectionData getCLine() {
    	for ( int i = 0; i < lines.size(); i++ ) {
    		SDPLine line = (SDPLine) lines.elementAt(i);
    		if ( line.getType() == 'c' ) {
    			return (ConnectionData) line;
    		}
    	}
    	
    	return null;
	}
	
    public Origin getOrigin() {
    	for ( int i = 0; i < lines.size(); i++ ) {
    		SDPLine line = (SDPLine) lines.elementAt(i);
    		if ( line.getType() == 'o' ) {
    			return (Origin) line;
    		}
    	}
    	
    	return null;
    }
    
    public void addLine(SDPLine line) {
    	lines.addElement(line);
    }
    
    /**
     * CRLF goes only between lines, so an empty level encodes as an empty string.
     */
    public String encode() {
        Enumeration e = lines.elements();
        String ret = "";
        while (e.hasMoreElements()) {
        	SDPLine line = (SDPLine) e.nextElement();
        	ret += line.toString();
        	if (e.hasMoreElements()) {
	        	ret += "\r\n"; // Add a <crlf>, if needed.
        	}
        }

        return ret;
    }

}
