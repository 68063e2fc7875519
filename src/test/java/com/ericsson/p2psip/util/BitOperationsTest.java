package com.ericsson.p2psip.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** Bit fields read unsigned, written cut to their width; merge/split big-endian. */
public class BitOperationsTest {

    @Test
    public void fieldsAreUnsignedAndMultiByteValuesBigEndian() {
        assertEquals(15, BitOperations.getBitsInIntAsInt(0xF0000000, 28, 4));
        assertEquals(29, BitOperations.getBitsInByteAsByte((byte) 0xE8, 3, 5));
        assertEquals(0x0000FF00, BitOperations.setBitsInInt(0, 8, 8, (byte) -1));
        assertEquals((byte) 0x81, BitOperations.setBitInByte((byte) 0x80, 0, 1));

        assertEquals(0x80000001, BitOperations.mergeBytesToInt((byte) 0x80, (byte) 0, (byte) 0, (byte) 1));
        assertEquals((short) 0xFFFE, BitOperations.mergeBytesToShort((byte) 0xFF, (byte) 0xFE));
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF},
                BitOperations.splitIntToBytes(0xDEADBEEF));
        byte[] l = BitOperations.splitLongToBytes(0x8123456789ABCDEFL);
        assertEquals(0x8123456789ABCDEFL,
                BitOperations.mergeBytesToLong(l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7]));
    }
}
