package com.selrivex.wpan;

import static org.junit.Assert.*;

import org.junit.Test;

/** Reassembly of a Waspmote message whose fragments arrive out of order (the in-order case is in XBeeStandInTest). */
public class WaspmoteReassemblyTest {

    @Test
    public void outOfOrderFragmentsJoinFromTheHighestIdDown() {
        WaspmoteApplicationMessage m = new WaspmoteApplicationMessage(7,
                new WaspmoteSourceAddress(1, new int[] {0, 0x13, 0xa2, 0, 0x40, 0x53, 0x2b, 0x5f}));
        m.updatePayload(1, new Integer[] {99});
        m.updatePayload(3, new Integer[] {97, 97}); // the '#' fragment: its id is the count
        m.setFragNum(3);
        m.updatePayload(6, new Integer[] {120});      // outside 1..5: ignored
        assertFalse(m.messageComplete());
        assertNull(m.getPayload());

        m.updatePayload(2, new Integer[] {98});
        assertTrue(m.messageComplete());
        assertArrayEquals(new int[] {97, 97, 98, 99}, m.getPayload());
    }
}
