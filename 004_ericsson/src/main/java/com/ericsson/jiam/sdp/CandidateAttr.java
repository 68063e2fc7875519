/*
 * Holds one ICE candidate attribute of SDP and converts it between three forms: the text after
 * 'a=candidate:', fields supplied directly, and the ICE library's IceCandidate. The String
 * constructor reads the tokens in a fixed order, and toString writes them back in the same order,
 * so its output parses again. The IceCandidate constructor and toIceCandidate translate to and
 * from the ICE object. The related address is optional throughout: it is null when absent, and
 * toString then leaves out the raddr/rport tail. copy returns a deep copy made by the copy
 * constructor.
 */
package com.ericsson.jiam.sdp;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.StringUtils;

import java.util.Vector;

/**
 * Implements the ICE candidate extension to SDP ("a=candidate:").
 * <p>
 * Offerer's candidate string can look like this:
 * a=candidate:1 1 UDP 1202022295 203.0.113.11 41885 typ host raddr 203.0.113.11 rport 45095
 * a=candidate:1 2 UDP 1202022294 203.0.113.11 41886 typ host raddr 203.0.113.11 rport 45096
 * 
 */
public class CandidateAttr extends SdpLine
{
    /**
     * These three keywords are checked while parsing and written by toString; the parser compares
     * them case-sensitively with equals.
     */
    private static final String TYP_TOKEN             = "typ";
    private static final String RADDR_TOKEN           = "raddr";
    private static final String RPORT_TOKEN           = "rport";

    /** Candidate foundation. */
    private int                 foundation;
    /** Component ID. */
    private int                 componentId;
    /** Transport name, e.g. "UDP". */
    private String              transport;
    private int                 priority;
    private IPEndpoint          address;
    private CandidateType       candidateType;
    /**
     * Null when the candidate has no raddr/rport pair; toString and the copy constructor both test
     * for that.
     */
    private IPEndpoint          relatedAddress;

    public CandidateAttr(int foundation, int componentId, String transport, int priority,
            IPEndpoint address, CandidateType candidateType, IPEndpoint relatedAddress)
    {
        this.foundation = foundation;
        this.componentId = componentId;
        this.transport = transport;
        this.priority = priority;
        this.address = address;
        this.candidateType = candidateType;
        this.relatedAddress = relatedAddress;
    }

    public CandidateAttr(com.ericsson.p2psip.ice.IceCandidate iceCandidate)
    {
        this.foundation = iceCandidate.getFoundation();
        this.componentId = iceCandidate.getComponentId();
        this.transport = com.ericsson.p2psip.ice.IceCandidate.transportToString(iceCandidate.getTransportType());

        this.priority = iceCandidate.getPriority();
        com.selrivex.ice.TransportAddress iceAddress = iceCandidate.getAddress();
        this.address = new IPEndpoint(iceAddress.getAddress(), iceAddress.getPort());

        int t;
        // Only codes 0 to 3 are accepted, and each is passed on to CandidateType as the same
        // number; any other byte throws IllegalArgumentException.
        byte type = iceCandidate.getCandidateType();
        switch (type)
        {
            case 0:
                t = 0;
                break;
            case 1:
                t = 1;
                break;
            case 2:
                t = 2;
                break;
            case 3:
                t = 3;
                break;
            default:
                throw new IllegalArgumentException(
                        "CandidateAttr.<init>: Invalid candidate type: " + type);
        }
        this.candidateType = new CandidateType(t);
        // If the ICE candidate has no related address, the field keeps its default value of null.
        iceAddress = iceCandidate.getRelatedAddress();
        if (iceAddress != null)
        {
            this.relatedAddress = new IPEndpoint(iceAddress.getAddress(), iceAddress.getPort());
        }
    }

    /**
     * The strings, endpoints and type are copied into new objects, so changing the copy's endpoint
     * leaves the original unchanged.
     */
    public CandidateAttr(CandidateAttr other)
    {
        foundation = other.foundation;
        componentId = other.componentId;
        transport = new String(other.transport);
        priority = other.priority;
        address = new IPEndpoint(other.address);
        candidateType = new CandidateType(other.candidateType);
        // The related address is copied only when set; a null related address stays null.
        relatedAddress = (other.relatedAddress != null) ? new IPEndpoint(other.relatedAddress) : null;
    }

    public CandidateAttr(String line) throws SdpParseException
    {
        int idx = line.indexOf(":");
        // fails when the line has no ':' separator
        line.substring(0, idx);
        // Everything up to and including the first ':' is dropped, so 'a=candidate:1 1 UDP ...'
        // becomes '1 1 UDP ...'; the prefix text itself is not checked.
        line = line.substring(idx + 1);

        Vector values = StringUtils.split(line, ' ');
        if (values == null || values.isEmpty())
        {
            throw new SdpParseException("CandidateAttr.<init>: " + "No values on a 'a="
                    + "candidate" + ":' line!");
        }
        if (values.size() < 8)
        {
            throw new SdpParseException("CandidateAttr.<init>: "
                    + "Invalid number of values on a 'a=" + "candidate" + ":' line: "
                    + values.size());
        }

        // Numeric fields are read with Integer.parseInt, and its NumberFormatException is not
        // turned into an SdpParseException here; a priority above 2147483647 fails this way.
        foundation = Integer.parseInt((String) (values.elementAt(0)));
        componentId = Integer.parseInt((String) (values.elementAt(1)));
        transport = (String) (values.elementAt(2));
        priority = Integer.parseInt((String) (values.elementAt(3)));
        String ipStr = (String) (values.elementAt(4));
        int portQ = Integer.parseInt((String) (values.elementAt(5)));
        address = new IPEndpoint(ipStr, portQ);

        String tokenTyp = (String) (values.elementAt(6));
        if (!tokenTyp.equals(TYP_TOKEN))
        {
            throw new SdpParseException("CandidateAttr.<init>: "
                    + "Invalid token encountered when expecting a 'typ' string: '"
                    + tokenTyp + "', line: " + values.size());
        }
        String cadidateTypeStr = (String) (values.elementAt(7));
        candidateType = new CandidateType(cadidateTypeStr);

        if (values.size() > 8)
        {
            // The optional tail must be complete: exactly four more tokens in the form 'raddr <ip>
            // rport <port>'. A line with 9 to 11 tokens, or more than 12, is rejected.
            if (values.size() != 12)
            {
                throw new SdpParseException("CandidateAttr.<init>: "
                        + "Invalid number of values on a 'a=" + "candidate" + ":' line: "
                        + values.size());
            }
            String tokenRaddr = (String) (values.elementAt(8));
            if (!tokenRaddr.equals(RADDR_TOKEN))
            {
                throw new SdpParseException("CandidateAttr.<init>: "
                        + "Invalid token encountered when expecting a 'raddr' string: '"
                        + tokenRaddr + "', line: " + values.size());
            }
            ipStr = (String) (values.elementAt(9));

            String tokenRport = (String) (values.elementAt(10));
            if (!tokenRport.equals(RPORT_TOKEN))
            {
                throw new SdpParseException("CandidateAttr.<init>: "
                        + "Invalid token encountered when expecting a 'rport' string: '"
                        + tokenRport + "', line: " + values.size());
            }
            String portQStr = (String) (values.elementAt(11));
            portQ = Integer.parseInt(portQStr);

            relatedAddress = new IPEndpoint(ipStr, portQ);
        }
        else
        {
            relatedAddress = null;
        }
    }

    @Override
    public char getType()
    {
        return 'a';
    }

    @Override
    public SdpLine copy()
    {
        return new CandidateAttr(this);
    }

    @Override
    public String toString()
    {
        // The tokens are written in the same order the String constructor reads them, after the
        // 'a=candidate:' prefix that the constructor strips.
        String line = getType() + "=" + "candidate" + ":" + foundation
                + " " + componentId + " " + transport + " " + priority + " "
                + address.getIpAddress() + " " + address.getPort() + " " + TYP_TOKEN + " "
                + candidateType.toString();
        if (relatedAddress != null)
        {
            line += " " + RADDR_TOKEN + " " + relatedAddress.getIpAddress() + " "
                    + RPORT_TOKEN + " " + relatedAddress.getPort();
        }

        return line;
    }

    public com.ericsson.p2psip.ice.IceCandidate toIceCandidate()
    {
        com.selrivex.ice.TransportAddress iceAddress = new com.selrivex.ice.TransportAddress(address.getIpAddress(), address
                .getPort());
        // A negative result from toIceType marks a type that has no ICE code, and such a type is
        // rejected.
        int candType = candidateType.toIceType();
        if (candType < 0)
        {
            throw new IllegalArgumentException(
                    "CandidateAttr.toIceCandidateObj( ): Invalid candidate type: "
                            + candType);
        }

        int tr = com.ericsson.p2psip.ice.IceCandidate.parseTransport(transport);
        if (tr < 0)
        {
            throw new IllegalArgumentException(
                    "CandidateAttr.toIceCandidateObj( ): Invalid transport type: " + tr);
        }
        // The byte casts keep only the low 8 bits, so a foundation of 300 arrives as 44; the
        // related address is not passed on.
        return new com.ericsson.p2psip.ice.IceCandidate(iceAddress, priority, (byte) foundation,
                (byte) componentId, (byte) candType, (byte) tr);
    }
}
