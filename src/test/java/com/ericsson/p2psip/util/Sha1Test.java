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

    @Test
    public void digestMatchesTheStandardSha1WhenThePaddingSpillsIntoAnExtraBlock() throws Exception {
        // 56 to 63 bytes (mod 64) leave no room for the length in the last block.
        for (int length = 56; length <= 63; length++) {
            byte[] message = "sip:a-rather-long-user-name-for-the-padding-test@p2psip.example.org".substring(0, length).getBytes("US-ASCII");
            byte[] digest = new byte[Sha1.DIGEST_LENGTH];
            assertTrue(Sha1.computeSha1(message, message.length, digest));
            assertArrayEquals("length " + length, MessageDigest.getInstance("SHA-1").digest(message), digest);
        }
    }
}
