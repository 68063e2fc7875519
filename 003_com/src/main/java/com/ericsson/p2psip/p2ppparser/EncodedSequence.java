package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

import java.util.Arrays;

/**
 * An util class which wraps array copying and position marking
 */
public class EncodedSequence {
    private byte[] data;
    private int pos;

    public EncodedSequence(int size) {
        data = new byte[size];
        pos = 0;
    }

    public EncodedSequence(byte[] data) {
        this.data = data;
        pos = 0;
    }

    /** Copy constructor */
    public EncodedSequence(EncodedSequence another) {
        // Shares the same data array; writes through either object affect both, while the
        // positions move separately.
        this.data = another.data;
        this.pos = another.pos;
    }

    /**
     * Adds a byte to the next inserting position
     */
    public void addByte(byte b) {
        data[pos] = b;
        pos++;
    }

    /**
     * Fetches a byte from the next fetching position
     */
    public byte parseByte() {
        byte b = data[pos];
        pos++;
        return b;
    }

    /**
     * Adds a byte array to the next inserting position
     */
    public void add(byte[] b) {
        System.arraycopy(b, 0, data, pos, b.length);
        pos += b.length;
    }

    /**
     * Translates an integer to bytes and inserts to the next position
     */
    public void addInt(int i) {
        byte[] b = BitOperations.splitIntToBytes(i);
        add(b);
    }

    /**
     * Translates an short to bytes and inserts to the next position
     */
    public void addShort(short s) {
        byte[] b = BitOperations.splitShortToBytes(s);
        add(b);
    }

    /**
     * Translates an integer into three bytes (removing a byte) and inserts to the next position
     */
    public void addThreeBytes(int i) {
        // Drops the most significant byte, so only values up to 16777215 survive; larger ones lose
        // their top byte.
        byte[] b = BitOperations.splitIntToBytes(i);
        // Add the three least significant bytes
        addByte(b[1]);
        addByte(b[2]);
        addByte(b[3]);
    }

    /**
     * Translates an long inserts it directly into the next positions
     */
    public void addLong(long along) {
        // On failure the error is printed and pos is left unchanged, so later writes land on the
        // same position.
        try {
            byte[] alongBytes = BitOperations.splitLongToBytes(along);
            System.arraycopy(alongBytes, 0, data, pos, alongBytes.length);
            pos += alongBytes.length;
        } catch (Exception e) {
            System.out.println("-- ERROR encodeLong --");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the next 8 bytes from the transport array into a long and returns
     */
    public long parseLong() {
        long along = 0;
        try {
            along = BitOperations.mergeBytesToLong(data[pos], data[pos + 1], data[pos + 2], 
                    data[pos + 3], data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]);
            pos += 8;
        } catch (Exception e) {
            System.out.println("-- ERROR parseLong --");
            e.printStackTrace();
        }
        // Returns 0 when the read fails, and pos is not advanced.
        return along;
    }

    /**
     * Fetches the next n bytes from the transport array into a byte array and returns
     */
    public byte[] parseByteArray(int length) {
        byte[] byteArray = new byte[length];
        try {
            System.arraycopy(data, pos, byteArray, 0, length);
            pos += length;
        } catch (Exception e) {
            System.out.println("-- ERROR parseByteArray --");
            e.printStackTrace();
        }
        // On a failed copy the array comes back zero-filled and pos is not advanced.
        return byteArray;
    }

    /**
     * Fetches the next 2 bytes from the transport array into a short and returns
     */
    public short parseShort() {
        short ashort = 0;
        try {
            ashort = BitOperations.mergeBytesToShort(data[pos], data[pos + 1]);
            pos += 2;
        } catch (Exception e) {
            System.out.println("-- ERROR parseShort --");
            e.printStackTrace();
        }
        return ashort;
    }

    /**
     * Fetches the next 4 bytes from the transport array into an int and returns
     */
    public int parseInt() {
        int aint = 0;
        try {
            aint = BitOperations.mergeBytesToInt(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
            pos += 4;
        } catch (Exception e) {
            System.out.println("-- ERROR parseInt --");
            e.printStackTrace();
        }
        return aint;
    }

    /**
     * Sets the position in the data array
     */
    public void setPos(int pos) {
        this.pos = pos;
    }

    public String toString() {
        return "EncodedSequence [data=" + Arrays.toString(data) + ", pos=" + pos + "]";
    }

    /**
     * Returns the data array
     */
    public byte[] getBytes() {
        return data;
    }

    /**
     * Returns the size of the data array
     */
    public int getSize() {
        return data.length;
    }

    /**
     * Returns the current position in the data array
     */
    public int getPos() {
        return pos;
    }
}
