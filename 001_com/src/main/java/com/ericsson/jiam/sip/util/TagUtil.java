/*
 * Builds SIP identifiers by hashing the current time and a SecureRandom long with one shared
 * MD5Digest, then hex-encoding the 16-byte result. createBranch prefixes all 32 hex characters
 * with a fixed string, generateTag keeps the first 16, and createCallId appends "@" and its
 * prepend argument.
 */
package com.ericsson.jiam.sip.util;

import java.security.SecureRandom;
import java.util.Date;

public class TagUtil {
    private static MD5Digest digest = new MD5Digest();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Synchronized because every caller shares one static MD5Digest; doFinal resets it, so each
     * call hashes only src.
     */
    public static synchronized byte[] md5(byte[] src) {
        digest.updateBytes(src, 0, src.length);
        final byte[] digest2 = new byte[digest.getDigestLength()];
        digest.doFinal(digest2, 0);
        return digest2;
    }

    public static String currentTimeMillisString() {
        return new Long(System.currentTimeMillis()).toString();
    }

    public static String toHex(byte[] digest) {
        int c = 0;
        final char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // High nibble first: byte 0xA7 gives "a" then "7", and the 0x0F mask undoes sign
            // extension of negative bytes.
            chars[c++] = HEX_DIGITS[(digest[i] >> 4) & 0x0F];
            chars[c++] = HEX_DIGITS[digest[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String createBranch() {
        final StringBuffer sb = new StringBuffer();
        sb.append(new Long(System.currentTimeMillis()).toString()).append(RANDOM.nextLong());
        final byte[] digest = md5(sb.toString().getBytes());
        final String tag = toHex(digest);
        return "z9hG4bK" + tag;
    }

    public static String generateTag() {
        final StringBuffer sb = new StringBuffer();
        sb.append(new Long(System.currentTimeMillis()).toString()).append(RANDOM.nextLong());
        // A From/To tag: the first 16 hex chars of the digest.
        return toHex(md5(sb.toString().getBytes())).substring(0, 16);
    }

    public static String createCallId(String prepend) {
        final StringBuffer sb = new StringBuffer();
        // Uses the Date text rather than the millisecond count as the time part of the hashed
        // input.
        sb.append(new Date().toString()).append(RANDOM.nextLong());
        final byte[] digest = md5(sb.toString().getBytes());
        return new StringBuilder().append(toHex(digest)).append('@').append(prepend).toString();
    }

}
