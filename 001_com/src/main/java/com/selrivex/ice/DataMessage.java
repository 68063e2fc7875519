package com.selrivex.ice;

/**
 * A received data message with its description and length.
 */
public class DataMessage
{
    // ------------------------------------------------------------------------------------------
    // V A R I A B L E S
    // ------------------------------------------------------------------------------------------
    private String description;
    private byte[] data;
    private int length;

    // ------------------------------------------------------------------------------------------
    // C O N S T R U C T O R S
    // ------------------------------------------------------------------------------------------
    public DataMessage(String description, byte[] buf, int length)
    {
        this.description = description;
        this.data = new byte[length];
        System.arraycopy(buf, 0, this.data, 0, length);
        this.length = length;
    }

    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    public byte[] getData()
    {
        return data;
    }

    public String getDescription()
    {
        return description;
    }

    public int getLength()
    {
        return length;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * length is updated here, so getLength matches the new data.
     */
    public void setData(byte[] data, int offset, int length)
    {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        this.length = length;
    }
}
