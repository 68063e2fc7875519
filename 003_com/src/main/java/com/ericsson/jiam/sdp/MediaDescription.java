package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of SDPLines for one media section; encode keeps that order.
 */
public class MediaDescription {

    private Vector sdpLines;
    private P2pSipLogger logger; // debug

    /**
     * Constructor.
     *
     * @param v: vector of SDPLines in media description
     */
    public MediaDescription(Vector v) {
        this.sdpLines = v;
        logger = P2pSipLogger.getInstance("MediaDesc"); // debug;
    }

    /**
     * Copy constructor.
     *
     * @param another: media description object to be cloned
     */
    public MediaDescription(MediaDescription another) {
        sdpLines = new Vector();
        logger = P2pSipLogger.getInstance("MediaDesc"); // debug;

        // Deep copy: each line is cloned through SDPLine.clone.
        for (int i=0; i < another.sdpLines.size(); i++) {
            SDPLine line = (SDPLine)another.sdpLines.elementAt(i);
            sdpLines.addElement(line.clone());
        }
    }

    /**
     * Constructor.
     */
    public MediaDescription() {
        logger = P2pSipLogger.getInstance("MediaDesc"); // debug;
        sdpLines = new Vector();
    }

    /**
     * Return media line ('m=') , or null if it doesn't exist.
     *
     * @return media line or null
     */
    public Media getMediaLine() {
        // Returns the first m= line only.
        for (int i=0; i < sdpLines.size(); i++) {
            SDPLine line = (SDPLine)sdpLines.elementAt(i);

            if (line.getType() == SDPConstants.MEDIA) {
                return (Media)line;
            }
        }

        return null;
    }

    /**
     * Adds a line to sdpLine.
     *
     * @param line to be added
     */
    public void addLine(SDPLine line) {
        sdpLines.addElement(line);
    }

    /**
     * Sets the active port in the 'm=' line.
     *
     * @param port number
     */
    public void setPort(int port) {
        // This throws NullPointerException when no m= line exists; getPort does the same.
        Media m = getMediaLine();
        m.setPort(port);
    }

    /**
     * Gets the active port from the 'm=' line.
     *
     * @return port number
     */
    public int getPort() {
        Media m = getMediaLine();
        return m.getPort();
    }

    /**
     * Returns the index of the first candidate line in sdpLines, or
     * -1 if there are no candidates.
     *
     * @return index of CandidateAttr
     */
    private int indexOfFirstICECandidate( ) {
        for (int i = 0; i < sdpLines.size(); i ++) {
            SDPLine line = (SDPLine)sdpLines.elementAt(i);
            if (line instanceof CandidateAttr) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes the first candidate.
     *
     * @return one candidate
     */
    private CandidateAttr removeFirstICECandidate() {
        int index = indexOfFirstICECandidate();

        if (index >= 0) {
            CandidateAttr ca = (CandidateAttr)sdpLines.elementAt(index);
            sdpLines.remove(index);
            return ca;
        }

        return null;
    }

    /**
     * Removes and returns all candidates
     *
     * @return a vector of candidates
     */
    public Vector removeICECandidates( ) {
        Vector removedCands = new Vector();
        
        boolean keepGoing = true;
        // Repeats until no candidate is left; each pass scans from the start, so the total cost is
        // quadratic in the number of lines.
        while (keepGoing) {
            CandidateAttr ca = removeFirstICECandidate();

            if (ca == null) {
                keepGoing = false;
            } else {
                removedCands.addElement(ca);
            }
        }

        if (removedCands.isEmpty()) {
            logger.warning("MediaDescription.removeICECandidates( ): " +
                "Returning 0 candidates.");
        }

        return removedCands;
    }

    /**
     * Returns the in-memory representation of SDP as a String.
     *
     * @return sdp as a string
     */
    public String encode() {
        // Lines are joined by CRLF with no trailing newline after the last one.
        Enumeration e = sdpLines.elements();
        String result = "";

        while (e.hasMoreElements()) {
            SDPLine line = (SDPLine)e.nextElement();
            result += line.toString();

            if (e.hasMoreElements()) {
                result += SDPConstants.NEWLINE;
            }
        }

        return result;
    }

}
