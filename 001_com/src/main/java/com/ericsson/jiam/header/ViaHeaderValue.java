/*
 * Represents one Via header value: protocol name, version, transport and a host-port, plus
 * parameters kept by the parameter base class. appendTo writes NAME/VERSION/TRANSPORT, a space,
 * the host-port, then the parameters; with the defaults and transport UDP the output begins
 * SIP/2.0/UDP.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.util.ParamElement;
import com.ericsson.jiam.sip.util.SipElement;
import com.ericsson.jiam.sip.uri.HostPort;

public class ViaHeaderValue extends ParamElement implements SipElement
{
    private String protocolName;
    private String protocolVersion;
    private String transport;
    private HostPort params;

    public ViaHeaderValue()
    {
        protocolName = "SIP";
        protocolVersion = "2.0";
        params = new HostPort();
    }

    @Override
    public void appendTo(StringBuffer buff)
    {
        buff.append(protocolName);
        buff.append("/");
        buff.append(protocolVersion);
        buff.append("/");
        buff.append(transport);
        buff.append(" ");
        params.appendTo(buff);
        super.appendParams(buff);
    }

    public String getProtocolName()
    {
        return protocolName;
    }

    public void setProtocolName(String protocolName)
    {
        // Stored in upper case, so sip becomes SIP; a null argument throws NullPointerException.
        this.protocolName = protocolName.toUpperCase();
    }

    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public String getTransport()
    {
        return transport;
    }

    public void setTransport(String transport)
    {
        // Stored in upper case, so udp becomes UDP; a null argument also throws.
        this.transport = transport.toUpperCase();
    }

    public HostPort getParams()
    {
        return params;
    }

    public void setParams(HostPort params)
    {
        this.params = params;
    }

    @Override
    public Object clone()
    {
        ViaHeaderValue newObj = new ViaHeaderValue();
        newObj.transport = this.transport;
        // The host-port is cloned so the copy owns its own instance.
        newObj.setParams((HostPort)(getParams().clone()));

        newObj.assignFrom(this);
        return newObj;
    }
}
