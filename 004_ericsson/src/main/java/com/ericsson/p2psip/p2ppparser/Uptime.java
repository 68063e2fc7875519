package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * This class implements the P2PP Uptime extended TLV object.
 *
 */
public class Uptime extends TlvObject
{
    private int uptime;

    
    /**
     * Constructor
     */
    protected Uptime() { super(0, (byte)0, 0); }

    /**
     * Constructor that takes in all the required data fields.
     * @param p_ab
     * @param p_uptime
     */
    public Uptime(int p_ab, int p_uptime)
    {
        // Object type 10 with a fixed 4-byte body holding the uptime.
        super(p_ab, (byte)10, 4);
        uptime = p_uptime;
    }
    
    /**
     * Copy constructor
     * @param p_arg
     */
    public Uptime(Uptime p_arg)
    {
        super((TlvObject)p_arg);
        uptime = p_arg.uptime;
    }

    /**
     * Returns the byte array that represents the object.
     */
    @Override
    public byte[] getBytes(){
        byte[] retval = new byte[this.tlvSize()];
        int offset = 0;
        
        //set the header
        byte[] myheader = super.getBytes();
        System.arraycopy(myheader, 0, retval, offset, HEADER_SIZE);
        offset = offset + HEADER_SIZE;
        
        //set the content
        System.arraycopy(BitOperations.splitIntToBytes(this.uptime), 0, retval, offset, 4);
        offset = offset + 4;
        
        return retval;
    }

    /**
     * Getter method for the uptime field.
     * @return the uptime (in seconds).
     */
    public int getUptime()
    {
        return uptime;
    }
    
    /**
     * A procedure that prints out the content of the object.
     * N.B. Only the child is printed, and the superclass is called to print its part.
     */
    @Override
    public String toString() {
        String retval = new String("<Uptime>\n");
        retval = retval + super.toString();
        retval = retval + "  Uptime in seconds: " + uptime + "\n";
        retval = retval + "</Uptime>\n";
        return retval;
    }
}
