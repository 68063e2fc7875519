/*
 * Holds one ICE candidate attribute of SDP and converts it between three forms: the text after
 * "a=", an IceCandidate from the ICE library, and plain fields. The String constructor splits the
 * text on single spaces and checks the fixed "typ" keyword and the optional "raddr"/"rport"
 * keywords. toString writes the same tokens back with the "a=" prefix, so its output without those
 * two characters parses again. The IceCandidate constructor and toIceCandidateObj translate
 * address-type codes through ICECandidateType. A null raddr marks a candidate with no related
 * address, and parsing, copying and output all keep that meaning.
 */
package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;
import com.selrivex.ice.Address;

import java.util.Vector;

public class CandidateAttr extends SDPLine {

    /**
     * Keywords are matched with equals, so the parser accepts them only in lower case, as written
     * here.
     */
    private static final String TYP = "typ";     // "typ"
    private static final String RADDR = "raddr"; // "raddr"
    private static final String RPORT = "rport"; // "rport"

    private int foundation;           // foundation
    private int componentID;          // component-id
    private String transport;         // transport
    private int priority;             // priority
    private IPEndpoint connectionAddr;// connection-address and a port
    private ICECandidateType candType;// "typ" and the type
    /**
     * Null when the candidate has no related address; toString then writes no raddr/rport tokens.
     */
    private IPEndpoint raddr;         // optional raddr and rport

    /**
     * Stores the arguments as given; ra may be null, which leaves out the raddr/rport part on
     * output.
     */
    public CandidateAttr(int f, int c, String t, int p, IPEndpoint ca, 
                ICECandidateType ct, IPEndpoint ra) {
        foundation = f;
        componentID = c;
        transport = t;
        priority = p;
        connectionAddr = ca;
        candType = ct;
        raddr = ra;
    }

    /**
     * Constructor
     *
     * @param cand IceCandidate object
     */
    public CandidateAttr(IceCandidate cand) {
        // Foundation and component ID are held as int here and cast back to byte in
        // toIceCandidateObj.
        foundation = (int)cand.getFoundation();
        componentID = (int)cand.getComponentID();
        transport = IceCandidate.transportTypeToStr(
                        cand.getTransportType());
        priority = cand.getPriority();

        Address addr = cand.getTransportAddress();
        connectionAddr = new IPEndpoint(addr.getAddress(), addr.getPort());

        // IceCandidate address types: 0 host, 1 server reflexive,
        // 2 peer reflexive, 3 relayed
        int ct = cand.getAddressType();
        int result = -1;
        // Each address-type code maps to the ICECandidateType constant with the same number; any
        // other code throws an unchecked IllegalArgumentException rather than SDPParseException.
        switch (ct) {
            case 0:
                result = ICECandidateType.HOST;
                break;
            case 1:
                result = ICECandidateType.SRFLX;
                break;
            case 2:
                result = ICECandidateType.PRFLX;
                break;
            case 3:
                result = ICECandidateType.RELAY;
                break;
            default:
                throw new IllegalArgumentException("CandidateAttr.<init>: " +
                    "Invalid candidate type: " + ct);
        }
        candType = new ICECandidateType(result);


        // addr is reused for the related address; when getRelAddr returns null, raddr keeps its
        // default null.
        addr = cand.getRelAddr();
        if (addr != null) {
            this.raddr = new IPEndpoint(addr.getAddress(), addr.getPort());
        }
    }

    /**
     * Copy Constructor.
     *
     * @param another
     */
    public CandidateAttr(CandidateAttr another) {
        foundation = another.foundation;
        componentID = another.componentID;
        transport = new String(another.transport);
        priority = another.priority;
        connectionAddr = new IPEndpoint(another.connectionAddr);
        candType = new ICECandidateType(another.candType);
        // The related address is copied only when set; a null raddr stays null.
        raddr = (another.raddr != null) ? new IPEndpoint(another.raddr) : null;
    }


    /**
     * Constructor
     *
     * @param value the line, excluding "a="
     */
    public CandidateAttr(String value) throws SDPParseException {
        int pos = value.indexOf(SDPConstants.COLON);
        value.substring(0, pos);

        value = value.substring(pos+1);
        Vector values = StringUtils.split(value, SDPConstants.SEPARATOR.charAt(0));

        if( (values == null) || values.isEmpty() ) {
            throw new SDPParseException("CandidateAttr.<init>: No values on " +
                "a '" + SDPConstants.ATTRIBUTE + SDPConstants.EQUALS + 
                SDPConstants.CANDIDATE_ATTRIBUTE + SDPConstants.COLON + "' line!");
        }        

        // Eight tokens are the minimum: foundation, component ID, transport, priority, address,
        // port, "typ" and the type, as in the example above.
        if (values.size() < 8) {
            throw new SDPParseException("CandidateAttr.<init>: Invalid " +
                "number of values on a " +
                "'" + SDPConstants.ATTRIBUTE + SDPConstants.EQUALS + 
                    SDPConstants.CANDIDATE_ATTRIBUTE + SDPConstants.COLON + "' line: " +
                values.size());
        }

        // Non-numeric fields throw NumberFormatException, which is unchecked and is not wrapped in
        // SDPParseException here.
        foundation = Integer.parseInt( (String)values.elementAt(0) );
        componentID = Integer.parseInt( (String)values.elementAt(1) );
        transport = (String)values.elementAt(2);
        priority = Integer.parseInt( (String)values.elementAt(3) );
        String ip = (String) values.elementAt(4);
        int port = Integer.parseInt( (String)values.elementAt(5) );

        connectionAddr = new IPEndpoint(ip, port);

        String typStr = (String)values.elementAt(6);
        if (!typStr.equals(TYP)) {
            throw new SDPParseException("CandidateAttr.<init>: Invalid token " +
                "encountered when expecting a 'typ' string: '" +
                typStr + "', line: " + values.size());
        }
        String candTypeStr = (String)values.elementAt(7);

        // An unrecognized type string does not fail here; it becomes type -1, is written back as
        // "unknown", and toIceCandidateObj rejects it.
        candType = new ICECandidateType(candTypeStr);

        if (values.size() > 8) {
            // Extra tokens must be exactly the four of "raddr <ip> rport <port>", giving 12 in
            // all; 9 to 11 tokens, or more than 12, throw.
            if (values.size() != 12) {
                throw new SDPParseException("CandidateAttr.<init>: Invalid " +
                    "number of values on a " +
                    "'" + SDPConstants.ATTRIBUTE + SDPConstants.EQUALS + 
                        SDPConstants.CANDIDATE_ATTRIBUTE + SDPConstants.COLON + "' line: " +
                    values.size());
            }
            String raddrStr = (String)values.elementAt(8);
            if (!raddrStr.equals(RADDR)) {
                throw new SDPParseException("CandidateAttr.<init>: Invalid token " +
                    "encountered when expecting a 'raddr' string: '" +
                    raddrStr + "', line: " + values.size());
            }            
            
            ip = (String) values.elementAt(9);

            String rportStr = (String)values.elementAt(10);
            if (!rportStr.equals(RPORT)) {
                throw new SDPParseException("CandidateAttr.<init>: Invalid token " +
                    "encountered when expecting a 'rport' string: '" +
                    rportStr + "', line: " + values.size());
            }

            port = Integer.parseInt( (String)values.elementAt(11) );   
            raddr = new IPEndpoint(ip, port);
        } else {
            raddr = null;
        }
    }

    /**
     * Returns the type of the line.
     *
     * @return the type
     */
    public char getType() {
        return SDPConstants.ATTRIBUTE;
    }

    /**
     * toString() method.
     *
     * @return the line as a string
     */
    public String toString() {
        String result = getType() + SDPConstants.EQUALS +
                        SDPConstants.CANDIDATE_ATTRIBUTE + SDPConstants.COLON +
                        foundation + SDPConstants.SEPARATOR +
                        componentID + SDPConstants.SEPARATOR +
                        transport + SDPConstants.SEPARATOR +
                        priority + SDPConstants.SEPARATOR +
                        connectionAddr.getIpAddress() + SDPConstants.SEPARATOR +
                        connectionAddr.getPort() + SDPConstants.SEPARATOR +
                        TYP + SDPConstants.SEPARATOR +
                        candType.toString();

        if (raddr != null) {
            result += SDPConstants.SEPARATOR + RADDR + SDPConstants.SEPARATOR +
                raddr.getIpAddress() + SDPConstants.SEPARATOR +
                RPORT + SDPConstants.SEPARATOR +
                raddr.getPort();
        }

        return result;
    }

    /**
     * Creates an equivalent IceCandidate object from the CandidateAttr.
     *
     * @return IceCandidate object
     */
    public IceCandidate toIceCandidateObj( ) {
        // The IceCandidate is built from the connection address, priority, foundation, component
        // ID, type and transport; raddr is not passed on.
        Address addr = new Address(connectionAddr.getIpAddress(), 
                                   connectionAddr.getPort() );

        int type = candType.toIceCandidate();
        // A type parsed from unrecognized text gives -1 here, so such a candidate cannot become an
        // IceCandidate.
        if (type < 0) {
            throw new IllegalArgumentException("CandidateAttr.toIceCandidateObj( ): " +
                "Invalid candidate type: " + type);
        }

        // A negative result from strToTransportType is treated as an unrecognized transport
        // string.
        byte trans = IceCandidate.strToTransportType(transport);
        if (trans < 0) {
            throw new IllegalArgumentException("CandidateAttr.toIceCandidateObj( ): " +
                "Invalid transport type: " + trans);
        }

        IceCandidate ic = new IceCandidate(addr, priority, 
                                     (byte)foundation, (byte)componentID, 
                                     (byte)type, trans);

        return ic;
    }

    /**
     * Returns a new CandidateAttr built by the copy constructor, so a MediaDescription copy gets
     * its own line objects.
     */
    public SDPLine clone() {
        return new CandidateAttr(this);
    }

}
