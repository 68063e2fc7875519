package com.selrivex.ice;

/**
 * The TransportAddress class contains a transport address which consists of a host and a port.
 */
public class TransportAddress
{
    // ------------------------------------------------------------------------------------------
    // P U B L I C   C O N S T A N T S
    // ------------------------------------------------------------------------------------------

    public static final byte TYPE_HOST = 0;
    /**
     * These address types pick the gathering path: server-reflexive uses STUN, any other value
     * uses TURN.
     */
    public static final byte TYPE_SERVER_REFLEXIVE = 1;
    public static final byte TYPE_RELAYED = 2;

    // ------------------------------------------------------------------------------------------
    // V A R I A B L E S
    // ------------------------------------------------------------------------------------------
    private String host;
    private int port;
    private byte type;

    // ------------------------------------------------------------------------------------------
    // C O N S T R U C T O R S
    // ------------------------------------------------------------------------------------------
    public TransportAddress()
    {
        host = null;
        port = 0;
        type = TYPE_HOST;
    }

    public TransportAddress(String h, int p)
    {
        host = h;
        port = p;
        type = TYPE_HOST;
    }

    public TransportAddress(String h, int p, byte t)
    {
        host = h;
        port = p;
        type = t;
    }

    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public byte getType()
    {
        return type;
    }

    public void setHost(String h)
    {
        host = h;
    }

    public void setPort(int p)
    {
        port = p;
    }

    public void setType(byte t)
    {
        type = t;
    }

    @Override
    public String toString()
    {
        return host+":"+port;
    }

    /**
     * Equal when host strings and ports are both equal; the type is ignored. Any null host, or a
     * null argument, gives false, so two empty addresses never match.
     */
    protected boolean matches(TransportAddress otherTA)
    {
        if(otherTA == null || host == null || otherTA.getHost() == null)
            return false;

        // Plain string compare, so two spellings of the same host do not match.
        if(host.compareTo(otherTA.getHost()) != 0)
            return false;

        if(port != otherTA.getPort())
                return false;

        return true;
    }
}
