package com.ericsson.p2psip.redir;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RedirServiceProviderTest {

    @Test
    public void secondRecordIsReadFromThePositionAfterTheFirst() throws Exception {
        byte[] first = new RedirServiceProvider((short) 1, 5L, new byte[20], "ns".getBytes(), (short) 0, (short) 9)
                .getBytes();
        byte[] second = new RedirServiceProvider((short) 1, 7L, new byte[20], "ns".getBytes(), (short) 0, (short) 9)
                .getBytes();
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        EncodedData ed = new EncodedData(both);
        new RedirServiceProvider(ed);
        RedirServiceProvider next = new RedirServiceProvider(ed);
        assertEquals(7L, next.getPosition());
        assertEquals(both.length, ed.getPos());
    }
}
