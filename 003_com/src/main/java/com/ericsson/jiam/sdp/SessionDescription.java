/*
 * Holds a parsed SDP message as one session-level block plus an ordered list of media-level
 * blocks, and turns it back into text. encode joins the blocks with CRLF and adds none after the
 * last one.
 */
package com.ericsson.jiam.sdp;

import java.util.Vector;

/**
 * A SDP message includes:
 * <ul>
 *   <li>One set of session level fields.</li>
 *   <li>At least one set of media level fields.</li>
 * </ul>
 */
public class SessionDescription {
	private SessionLevel		sessionLevel;
	private Vector				mediaLevel;
	
	public SessionDescription(SessionLevel sl, Vector mediaLevel) {
		this.sessionLevel = sl;
		this.mediaLevel = mediaLevel;
	}
	
	/**
	 * Each block is rebuilt through its own copy constructor rather than sharing sd's instances.
	 */
	public SessionDescription(SessionDescription sd) {
		this.sessionLevel = new SessionLevel(sd.sessionLevel);
		this.mediaLevel = new Vector();
		
		for ( int i = 0; i < sd.mediaLevel.size(); i++ ) {
			MediaDescription md = (MediaDescription) sd.mediaLevel.elementAt(i);
			this.mediaLevel.addElement(new MediaDescription(md));
		}
	}

	public String encode() {
		String ret = sessionLevel.encode();
		ret += "\r\n";
		for ( int i = 0; i < mediaLevel.size(); i++ ) {
			MediaDescription md = (MediaDescription) mediaLevel.elementAt(i);
			ret += md.encode();
			if ( i < mediaLevel.size() - 1 ) {
				ret += "\r\n";
			}
		}
		
		return ret;
	}
	
	public SessionLevel getSessionLevelDescription() {
		return sessionLevel;
	}
	
	/**
	 * Returns the stored Vector itself, so callers that change it change this description.
	 */
	public Vector getMediaLevelDescriptions() {
		return mediaLevel;
	}

	public int getNumberOfMediaStreams() {
		return mediaLevel.size();
	}
}
