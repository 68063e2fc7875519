package com.selrivex.ice;

import java.util.Hashtable;

/**
 * The StunResponse class is used as a encapsulation of the response STUN messages.
 * It contains the various addresses and the value of the PRIORITY attribute of the message.
 */
public class StunResponse
{
    // -------------------------------------------------------------------------------------------
    // V A R I A B L E S
    // -------------------------------------------------------------------------------------------
    private TransportAddress sourceAddress;
    private TransportAddress mappedAddress;
    private TransportAddress otherAddress;
    private int reservedValue;

    // ------------------------------------------------------------------------------------------
    // C O N S T R U C T O R S
    // ------------------------------------------------------------------------------------------
    protected StunResponse(
        TransportAddress sourceAddress,
        TransportAddress mappedAddress,
        TransportAddress otherAddress,
        Hashtable attributes)
    {
        this.sourceAddress = sourceAddress;
        this.mappedAddress = mappedAddress;
        this.otherAddress = otherAddress;

        // Read the PRIORITY attribute (36) when it is present
        if (attributes.containsKey(String.valueOf(StunMessage.PRIORITY)))
        {
            reservedValue =
                BytesUtil.bytesToInt(((StunAttribute) attributes.get(String.valueOf(StunMessage.PRIORITY)))
                                     .getValue());
        }
    }

    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    public TransportAddress getSourceAddress()
    {
        return sourceAddress;
    }

    public TransportAddress getMappedAddress()
    {
        return mappedAddress;
    }

    public TransportAddress getOtherAddress()
    {
        return otherAddress;
    }

    public int getReservedValue()
    {
        return reservedValue;
    }
}
