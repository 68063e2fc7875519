/*
 * Forward-only reader over a byte array: each getNext method reads at pos and advances it by the
 * bytes it consumes, so calls must follow the field order of the encoded data.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

public class EncodedMsg {
	
    private int pos;

    private byte[] message;

    public EncodedMsg(byte[] message, int startPos){
        this.pos = startPos;
        this.message = message;
    }

    public void incrementPos(){
        this.pos++;
    }

    public void incrementPos(int n){
        this.pos += n;
    }

    public int getPos(){
        return pos;
    }

    public byte[] getMessage(){
        return message;
    }

    public byte getNextByte(){
        byte b = message[pos];
        pos++;
        return b;
    }

    public byte[] getNextNBytes(int n){
        byte[] b = new byte[n];
        // The copy runs before the advance, so a short buffer throws IndexOutOfBoundsException and
        // pos stays unchanged.
        System.arraycopy(message,pos,b,0,n);
        pos += n;
        return b;
    }

    public int getNextThreeBytes(){
        // A zero in the first slot lets three message bytes be merged into an int.
        byte b0 = (byte)0;
        byte b1 = getNextByte();
        byte b2 = getNextByte();
        byte b3 = getNextByte();

        return BitOperations.mergeBytesToInt(b0, b1, b2, b3);
    }

    public int getNextInt(){
        byte b0 = getNextByte();
        byte b1 = getNextByte();
        byte b2 = getNextByte();
        byte b3 = getNextByte();

        return BitOperations.mergeBytesToInt(b0, b1, b2, b3);
    }

    public short getNextShort(){
        byte b0 = getNextByte();
        byte b1 = getNextByte();

        return BitOperations.mergeBytesToShort(b0, b1);
    }

}
