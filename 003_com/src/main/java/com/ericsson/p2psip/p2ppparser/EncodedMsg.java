package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * Wraps an encoded message byte[] together with a read position.
 */
public class EncodedMsg {
    private int currentPosition;
    private byte[] message;

    /**
     * pos is the index of the next byte to read; reads never check the array bounds.
     */
    public EncodedMsg(byte[] message, int pos) {
        currentPosition = pos;
        this.message = message;
    }

    /**
     * Increments the internal pos pointer one step so that we skip one byte
     */
    public void incrementPos() {
        currentPosition++;
    }

    /**
     * Increments the internal pos pointer num steps so that skip num bytes
     */
    public void incrementPos(int num) {
        currentPosition += num;
    }

    /**
     * Gets the current position in the internal message byte[]
     */
    public int getPos() {
        return currentPosition;
    }

    /**
     * Gets the internal message byte[]
     */
    public byte[] getMessage() {
        return message;
    }

    /**
     * Takes the next byte and returns it
     */
    public byte getNextByte() {
        byte next = message[currentPosition];
        currentPosition++;
        return next;
    }

    /**
     * Takes the next n bytes and returns it
     */
    public byte[] getNextNBytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(message, currentPosition, b, 0, n);
        currentPosition += n;
        return b;
    }

    /**
     * Takes the next 3 bytes and returns an int representation of those 3 bytes
     */
    public int getNextThreeBytes() {
        // A zero high byte gives an unsigned 24-bit value, 0 to 16777215.
        return BitOperations.mergeBytesToInt((byte) 0, getNextByte(), getNextByte(), getNextByte());
    }

    /**
     * Takes the next 4 bytes and returns an int representation of those 4 bytes
     */
    public int getNextInt() {
        // Java evaluates arguments left to right, so the bytes merge in wire order, most
        // significant first.
        int next = BitOperations.mergeBytesToInt(getNextByte(), getNextByte(), getNextByte(),
                getNextByte());
        return next;
    }

    /**
     * Takes the next 2 bytes and returns an short representation of those 2 bytes
     */
    public short getNextShort() {
        return BitOperations.mergeBytesToShort(getNextByte(), getNextByte());
    }
}
