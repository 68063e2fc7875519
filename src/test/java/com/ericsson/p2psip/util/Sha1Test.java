package com.ericsson.p2psip.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

public class Sha1Test {

    @Test
    public void digestMatchesTheStandardSha1OverMoreThanOneBlock() throws Exception {
        byte[] message = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq and more".getBytes("US-ASCII");
        byte[] digest = new byte[Sha1.DIGEST_LENGTH];
        assertTrue(Sha1.computeSha1(message, message.length, digest));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(message), digest);
    }
}
