package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * This class represents the P2PP-test specific UserData TLV extension.
 * 
 */
public class UserData extends TlvObject
{
    /**
     * Object type 85; the body is the 16 bytes of fixed fields followed by the user name.
     */
    private byte[] userName; // the user name of the peer
    private int joinDelay; // the time that it takes the application to join the network
    private int uptime; // 31-bit field that contains the time that has been spent in the network    
    private boolean fastStart; // 1-bit field (when true, indicates that the fast-start algorithm was used for joining)   
    private int fastStartTime; // the time when the fast-start algorithm completed
    private int timeToEndOfMeasurement; // the time still left in this measurement cycle

    
    /**
     * Copy constructor
     * @param p_arg
     */
    public UserData(UserData p_arg)
    {
        super(p_arg);
        
        //the user-name
        userName = new byte[p_arg.userName.length];
        System.arraycopy(p_arg.userName, 0, userName, 0, p_arg.userName.length);
        
        //the rest of the data fields
        joinDelay = p_arg.joinDelay;
        uptime = p_arg.uptime;
        fastStart = p_arg.fastStart;
        fastStartTime = p_arg.fastStartTime;
        timeToEndOfMeasurement = p_arg.timeToEndOfMeasurement;
    }
    
    /**
     * Constructor that takes in all the required data fields.
     * @param p_ab
     * @param p_uName
     * @param p_joinDelay
     * @param p_uptime
     * @param p_fastStart
     * @param p_fastStartTime
     * @param p_endOfMeasure
     */
    public UserData(int p_ab, byte[] p_uName, int p_joinDelay, int p_uptime, boolean p_fastStart, int p_fastStartTime, int p_endOfMeasure)
    {
        // The length starts at 0 and grows as each field is added below.
        super(p_ab, (byte)85, 0);
        
        //copy the contents of the user-name
        final int uNameSize = p_uName.length;
        userName = new byte[uNameSize];
        System.arraycopy(p_uName, 0, userName, 0, uNameSize);
        
        // For example, a 5-byte name gives 5 + 4 * 4 = 21 bytes of body, so tlvSize() is 27.
        objectLength = objectLength + uNameSize;
        
        //set the join-delay field
        joinDelay = p_joinDelay;
        objectLength = objectLength + 4;
        
        //set fast-start and uptime
        fastStart = p_fastStart;
        uptime = p_uptime;        
        // Uptime and fast-start share one 4-byte word.
        objectLength = objectLength + 4;
        
        //set fast-start-time
        fastStartTime = p_fastStartTime;
        objectLength = objectLength + 4;
        
        //set time-to-end-of-measurement
        timeToEndOfMeasurement = p_endOfMeasure;
        objectLength = objectLength + 4;
    }
    
    /**
     * Returns the byte array that represents the object.
     */
    @Override
    public byte[] getBytes(){
        // Fields are written in a different order than the constructor adds them: four int fields
        // first, the user name last.
        byte[] retval = new byte[tlvSize()];
        int	offset = 0;
        
        //set the header
        byte[] myheader = super.getBytes();
        System.arraycopy(myheader, 0, retval, offset, HEADER_SIZE);
        offset = offset + HEADER_SIZE;
        
        //set the join-delay
        System.arraycopy(BitOperations.splitIntToBytes(this.joinDelay), 0, retval, offset, 4);
        offset = offset + 4;
        
        //set the 31-bit uptime field and the 1-bit fast-start field
        int UpFS = 0;
        // Uptime is cut to its low 31 bits so that bit 31 is left for the fast-start flag.
        UpFS = BitOperations.setBitsInInt(UpFS, 0, 31, uptime);
        if(this.fastStart) {
            UpFS = BitOperations.setBitInInt(UpFS, 31, 1);
        } else {
            UpFS = BitOperations.setBitInInt(UpFS, 31, 0);
        }
        System.arraycopy(BitOperations.splitIntToBytes(UpFS), 0, retval, offset, 4);
        offset = offset + 4;
        
        //set the fast-start-time field
        System.arraycopy(BitOperations.splitIntToBytes(this.fastStartTime), 0, retval, offset, 4);
        offset = offset + 4;
        
        //set the time-to-end-of-measurement field
        System.arraycopy(BitOperations.splitIntToBytes(this.timeToEndOfMeasurement), 0, retval, offset, 4);
        offset = offset + 4;
        
        //set the user name
        System.arraycopy(this.userName, 0, retval, offset, this.userName.length);
        offset = offset + this.userName.length;

        return retval;
    }

    /**
     * A procedure that prints out the content of the object.
     * N.B. Only the child is printed, and the superclass is called to print its part.
     */
    @Override
    public String toString() {
        String retval = new String("");
        retval = retval + "<UserData>\n";
        retval = retval + super.toString();
        retval = retval + "  Join delay: " + this.joinDelay + "\n";
        retval = retval + "  Fast start: " + this.fastStart + "\n";
        retval = retval + "  Uptime: " + this.uptime + "\n";
        retval = retval + "  Fast start time: "  + this.fastStartTime + "\n";
        retval = retval + "  Time to end of measurement: " + this.timeToEndOfMeasurement + "\n";
        retval = retval + "  Username: ";

        for(int i = 0; i < this.userName.length; i ++){
            retval = retval + this.userName[i];
            if(i < this.userName.length - 1){
                retval = retval +  " ";
            }
        }
        retval = retval +  " ("  + new String(this.userName) + ")";
        retval = retval + "\n";
        retval = retval + "</UserData>\n";
        return retval;
    }

    /**
     * Getter method for the userName field.
     * @return the userName of the peer.
     */
    public String getUserName() {
        // The name bytes are decoded with the platform default charset.
        return new String(userName);
    }

    /**
     * Getter method for the joinDelay field.
     * @return the joinDelay required by the peer to enter in the 
     * overlay.
     */
    public int getJoinDelay() {
        return joinDelay;
    }

    
    
    /**
     * Getter method for the fastStart field.
     * @return true, if the fast-start algorithm was used for joining the network; 
     * false otherwise.
     */
    public boolean isFastStart() {
        return fastStart;
    }

    /**
     * Getter method for the uptime field.
     * @return the uptime spent in the network.
     */
    public int getUptime() {
        return uptime;
    }

    
    
    /**
     * Getter method for the fastStartTime field.
     * @return time when the fast-start algorithm completed.
     */
    public int getFastStartTime()
    {
        return fastStartTime;
    }
    
    
    
    /**
     * Getter method for the timeToEndOfMeasurement field.
     * @return time still left in this measurement cycle.
     */
    public int getTimeToEndOfMeasurement()
    {
        return timeToEndOfMeasurement;
    }

}
