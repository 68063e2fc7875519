package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Vector;

/**
 * This class is used in general to parse SDP strings, but
 * currently it only supports ICE-related SDP attributes.
 */
public class SDPParser {
	private P2pSipLogger	logger						= P2pSipLogger.getInstance("SDPParser");

	/**
	 * Split the string into rows. Also determine on the way the row
	 * termination. It is possible that it is NOT consistent!
	 */
	private Vector splitToRows(String str) {
		// Each row is cut at the first LF after pos, treating a CR right before it as part of the
		// terminator, so mixed endings are split line by line and crsub records how many
		// terminator chars to skip.
		boolean stop = false;
		Vector vec = new Vector();
		int pos = 0, crsub = 2;

		while (!stop && pos < str.length()) {
			int posEnd = 0;
			crsub = 1;
			posEnd = str.indexOf('\n', pos);

			if (posEnd > pos && str.charAt(posEnd - 1) == '\r') {
				crsub = 2;
				posEnd--;
			}

			// No terminator left: the rest of the string becomes the last row, so a body without a
			// trailing newline still yields its final line.
			if (posEnd < 0) {
				if (pos >= str.length()) {
					stop = true;
				} else {
					posEnd = str.length();
				}
			}
			
			if ( !stop ) {
				String row = str.substring(pos, posEnd);
				logger.dev("SDPParser.splitRows( ): Row: " + row);
				vec.addElement(row);
				// Skip past the terminator; with "a\r\nb" the first row ends at 1 and pos becomes
				// 3.
				pos = posEnd;
				pos += crsub;
			}
		}
		
		return vec;
	}

	public SessionDescription parse(byte[] raw) throws SDPParseException {
		return parse(new String(raw));
	}

	public class ReturnVal {
		private int				nextPos;
		private MediaDescription	md;

		public ReturnVal(MediaDescription md, int nextPos) {
			this.md = md;
			this.nextPos = nextPos;
		}

		public int getNextPos() {
			return nextPos;
		}

		public MediaDescription getDescription() {
			return md;
		}
	}
	
	/**
	 * Collects the 'm' line at pos plus every following line up to the next 'm' line or the end of
	 * rows; the returned position is where the next media description starts.
	 */
	private ReturnVal getNextMediaDesc(int pos, Vector rows) throws SDPParseException {
		MediaDescription md = new MediaDescription();
		int i = pos;
        String row = (String) rows.elementAt(i);
		SDPLine line = parseRow(row);
		md.addLine(line);

		boolean stop = false;
		i++;
		// Empty rows are not skipped; parseRow rejects them because they contain no '='.
		while (!stop && i != rows.size()) {
			row = (String) rows.elementAt(i);
			line = parseRow(row);
			if (line.getType() == 'm') {
				// Leave this to the next media level
				// description.
				stop = true;
			} else {
				md.addLine(line);
				i++;
			}
		}

		return new ReturnVal(md, i);
	}
	
	/**
	 * Lines before the first 'm' line form the session level; each 'm' line and the lines after it
	 * form one media description.
	 */
	public SessionDescription parse(String body) throws SDPParseException {
    	Vector rows = splitToRows(body);
    	Vector md = new Vector();
    	SessionDescription sd = null;

    	// Assemble the session level info
    	SessionLevel sl = new SessionLevel();
		boolean stop = false; 
    	int i = 0;
    	while (!stop && i < rows.size()) {
            String row = (String) rows.elementAt(i);
    		SDPLine line = parseRow(row);
    		// If this is a 'm' field, then skip it, since
    		// it belongs to the media level.
    		if (line.getType() == 'm') {
    			stop = true;
    		} else {
        		sl.addLine(line);
        		i++;
    		}
    	}

    	// A body with no 'm' line is rejected, so a parsed description always has at least one
    	// media description.
    	if (i >= rows.size()) {
    		throw new SDPParseException("SDPParser.parse( ): No media description found");
    	}

    	stop = false;
    	
    	Vector mediaLevelDesc = new Vector();
    	// Ends only when getNextMediaDesc consumes the last row, which always happens because each
    	// call advances past at least one row.
    	while (!stop) {    		
    		ReturnVal res = getNextMediaDesc(i, rows);
    		mediaLevelDesc.addElement(res.getDescription());
    		
    		i = res.getNextPos();
    		
    		if (i == rows.size()) {
    			stop = true;
    		}
    	}
    	
    	sd = new SessionDescription(sl, mediaLevelDesc);    	

		return sd;
	}

	
	public SDPLine parseRow(String row) throws SDPParseException {
    	SDPLine ret = null; 

    	// Find first '='
    	
		int pos = row.indexOf('=');
		// Rejects a missing '=' and also an empty type such as "=x".
		if (pos < 1) {
			throw new SDPParseException("SDPParser.parseRow( ): Invalid line: " + row);
		}
		
		// Extract SDP attribute (this can only be a char)
		
		String attr = row.substring(0, pos);
		// A type longer than one character, such as "ab=1", is an error rather than an unknown
		// line.
		if (attr.length() > 1) {
			throw new SDPParseException("SDPParser.parseRow( ): Invalid attribute: " + attr);
		}

		char a = attr.charAt(0);

		// The rest of the line
		
		String r = row.substring(pos + 1);

		
		// Turn the string into inner presentation
		
		switch(a) {
		case 'a':
			ret = parseAttribute(a, r);
			break;
		case 'c':
			ret = new ConnectionData(r);
			break;
		case 'm':
			ret = new Media(r);
			break;
		case 'o':
			ret = new Origin(r);
			break;
		case 'v':
			ret = new Version(r);
    		break;
		default:
			ret = new UnknownLine(a, r);
			break;
		}
		
    	return ret;
	}

    /**
     * Parses the attributes. Only candidate
     * is currently supported.
     */
	public SDPLine parseAttribute(char a, String r) throws SDPParseException {
		SDPLine ret = null;
		
		int pos = r.indexOf(":"); 

		if ( pos < 0 ) {
			ret = new UnknownLine(a, r);
		} else {
			String attrName = r.substring(0, pos);

			if ( attrName.equals("candidate") ) {
				ret = new CandidateAttr(r);
			} else {
				ret = new UnknownLine(a, r);
			}
		}
		
		return ret;
	}
}
