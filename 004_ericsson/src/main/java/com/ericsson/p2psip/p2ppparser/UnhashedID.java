package com.ericsson.p2psip.p2ppparser;

/**
 * A class used to represent P2PP UNHASHED-ID TLV extension payload object.
 */
public class UnhashedID extends TlvObject
{
    private byte[] value;
    
    
    /**
     * Constructor
     */
    private UnhashedID() { super(0, (byte)0, 0); }

    /**
     * Constructor that takes in all the required data fields.
     * @param p_ab
     * @param p_length
     * @param p_id
     */
    public UnhashedID(int p_ab, int p_length, byte[] p_id)
    {
        // Object type 11; the length is the id length in bytes.
        super(p_ab, (byte)11, p_length);        
        value = new byte[p_length];
        // Only the first p_length bytes of p_id are kept; p_id must hold at least that many, or
        // arraycopy throws.
        System.arraycopy(p_id, 0, value, 0, p_length);
    }
    
    /**
     * Copy constructor
     * @param p_arg
     */
    public UnhashedID(UnhashedID p_arg)
    {
        super(p_arg.AB(), (byte)11, p_arg.objectLength);
        value = new byte[p_arg.value.length];
        System.arraycopy(p_arg.value, 0, value, 0, p_arg.value.length);
    }
    
    
    /**
     * Getter method for the value field.
     * @return the value.
     */
    public byte[] getValue() {
        return value;
    }
    
    /**
     * Returns the byte array that represents the object.
     */
    @Override
    public byte[] getBytes(){
        byte[] retval = new byte[tlvSize()];
        int offset = 0;
        
        //set the header
        byte[] myheader = super.getBytes();
        System.arraycopy(myheader, 0, retval, offset, HEADER_SIZE);
        offset = offset + HEADER_SIZE;
        
        //set the id; it fills the whole object length
        System.arraycopy(value, 0, retval, offset, objectLength);
        offset = offset + objectLength;
        
        return retval;
    }

    /**
     * A procedure that prints out the content of the object.
     */
    @Override
    public String toString() {
        String retval = new String("<Unhashed-ID>\n");
        retval = retval + super.toString();
        retval = retval + "  Unhashed-ID: ";
        for(int i = 0; i < this.objectLength(); i ++){
            retval = retval + this.value[i];
            if(i < objectLength - 1){
                retval = retval +  " ";
            }
        }
        // The raw bytes are also shown decoded with the platform default charset.
        retval = retval +  " ("  + new String(this.value) + ")";
        retval = retval + "\n";
        retval = retval + "</Unhashed-ID>\n";
        return retval;
    }
}
