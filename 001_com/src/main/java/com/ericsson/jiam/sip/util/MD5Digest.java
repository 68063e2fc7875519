/*
 * Computes an MD5 digest incrementally. Input bytes are packed into 4-byte little-endian words,
 * and sixteen words form a block that processBlock mixes into the four state registers. doFinal
 * pads the message, appends its bit length, writes the 16-byte result and resets, so one instance
 * can hash consecutive messages. All progress lives in mutable instance fields, so callers sharing
 * an instance must serialize calls, as TagUtil.md5 does.
 */
package com.ericsson.jiam.sip.util;

public class MD5Digest {

    /**
     * Chaining registers A to D: reset loads the MD5 initial values, and each processBlock adds
     * its block result into them.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;

    /**
     * The sixteen 32-bit words of the block being filled; blockIndex is the next free slot, and
     * reaching 16 triggers processBlock, which zeroes both.
     */
    private int[] blockWords = new int[16];
    private int blockIndex;
    /**
     * Holds up to four pending bytes until a whole word can be packed; bufferOffset counts how
     * many are held.
     */
    private byte[] buffer = new byte[4];
    /**
     * Total bytes fed since reset, including words taken straight from the caller's array; doFinal
     * turns this into the bit length.
     */
    private long byteCount;
    private int bufferOffset = 0;
    private static final int DIGEST_LENGTH = 16;

    public MD5Digest() {
        reset();
    }

    public int getDigestLength() {
        return DIGEST_LENGTH;
    }

    // round 1 left rotates

    private static final int ROUND1_SHIFT_A = 7;

    /**
     * Each round cycles through its four amounts: the A amount for steps updating a, B for d, C
     * for c, and D for b.
     */
    private static final int ROUND1_SHIFT_B = 12;

    private static final int ROUND1_SHIFT_C = 17;

    private static final int ROUND1_SHIFT_D = 22;

    // round 2 left rotates

    private static final int ROUND2_SHIFT_A = 5;

    private static final int ROUND2_SHIFT_B = 9;

    private static final int ROUND2_SHIFT_C = 14;

    private static final int ROUND2_SHIFT_D = 20;

    // round 3 left rotates

    private static final int ROUND3_SHIFT_A = 4;

    private static final int ROUND3_SHIFT_B = 11;

    private static final int ROUND3_SHIFT_C = 16;

    private static final int ROUND3_SHIFT_D = 23;

    // round 4 left rotates

    private static final int ROUND4_SHIFT_A = 6;

    private static final int ROUND4_SHIFT_B = 10;

    private static final int ROUND4_SHIFT_C = 15;

    private static final int ROUND4_SHIFT_D = 21;

    /**
     * Packs four bytes into the next block word with the first byte lowest, so bytes 01 02 03 04
     * become 0x04030201; the & 0xff stops negative bytes from sign-extending. It does not touch
     * byteCount, so callers count the bytes themselves.
     */
    protected void processWord(byte[] in, int inOff) {
        blockWords[blockIndex++] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8) | ((in[inOff + 2] & 0xff) << 16)
                | ((in[inOff + 3] & 0xff) << 24);
        if (blockIndex == 16) {
            processBlock();
        }
    }

    /**
     * Process the length of the input.
     */
    protected void processLength(long bitLength) {
        // Words 14 and 15 must be free for the length. For a 56-byte message, padding fills word
        // 14 and leaves blockIndex at 15, so that block is processed first and the length goes
        // into a fresh zeroed block. Words between the padding and word 14 are already zero
        // because processBlock and reset clear the array.
        if (blockIndex > 14) {
            processBlock();
        }

        // the 64-bit length goes into the last two words, low word first
        blockWords[14] = (int) (bitLength & 0xffffffffL);
        // For a 3-byte message the bit length is 24, stored as word 14 = 24 and word 15 = 0.
        blockWords[15] = (int) (bitLength >>> 32);
    }

    // output an int into output byte array in little endian order

    private void encodeWord(int out, byte[] output, int outOff) {
        // Lowest byte first, so 0x67452301 is written as 01 23 45 67.
        output[outOff] = (byte) out;
        output[outOff + 1] = (byte) (out >>> 8);
        output[outOff + 2] = (byte) (out >>> 16);
        output[outOff + 3] = (byte) (out >>> 24);
    }

    /**
     * Writes 16 bytes into output from outOff, so output needs at least outOff + 16 bytes, and
     * returns 16.
     */
    public int doFinal(byte[] output, int outOff) {
        // finish calculate the hash for the input.
        final long bitLength = (byteCount << 3);

        // Add the pad bytes.
        updateByte((byte) 128);
        // Pads with zeros to a word boundary: a 1-byte message gets 0x80 and two zeros, while a
        // 3-byte message needs no zeros. The bit length is taken before padding because updateByte
        // also counts pad bytes.
        while (bufferOffset != 0) {
            updateByte((byte) 0);
        }

        processLength(bitLength);
        // processLength only stores the length words, so this call runs the final block.
        processBlock();
        encodeWord(stateA, output, outOff);
        encodeWord(stateB, output, outOff + 4);
        encodeWord(stateC, output, outOff + 8);
        encodeWord(stateD, output, outOff + 12);
        // Resetting lets the next message start from the initial registers instead of continuing
        // this one.
        reset();
        return DIGEST_LENGTH;
    }

    /**
     * Buffers one byte and packs it into a word once four are held; each byte counts toward the
     * message length.
     */
    public void updateByte(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }

    /**
     * Works in three phases: it finishes a partly filled word byte by byte, packs whole words
     * straight from in, then buffers the tail. This gives the same result as calling updateByte
     * for every byte.
     */
    public void updateBytes(byte[] in, int inOff, int len) {
        // fill the current word
        while ((bufferOffset != 0) && (len > 0)) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
        // process whole words.
        while (len > buffer.length) {
            processWord(in, inOff);
            inOff += buffer.length;
            len -= buffer.length;
            // Counted here because processWord adds nothing to byteCount.
            byteCount += buffer.length;
        }
        // load in the remainder.
        while (len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
    }

    /**
     * Reset the digest back to it's initial state.
     */
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        // Standard MD5 initial register values.
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;

        blockIndex = 0;

        // The block is cleared so the first padded block starts with zero words.
        for (int i = 0; i != blockWords.length; i++) {
            blockWords[i] = 0;
        }
    }

    // Helper Impl

    private int rotateLeft(int x, int n) {
        // Valid for n from 1 to 31; every shift constant used is between 4 and 23.
        return (x << n) | (x >>> (32 - n));
    }

    /*
     * F, G, H and I are the basic MD5 functions.
     */
    private int funcF(int u, int v, int w) {
        // Takes each bit from v where u has a 1, else from w.
        return (u & v) | (~u & w);
    }

    private int funcG(int u, int v, int w) {
        // Takes each bit from u where w has a 1, else from v.
        return (u & w) | (v & ~w);
    }

    private int funcH(int u, int v, int w) {
        // Each result bit is the parity of the three input bits.
        return u ^ v ^ w;
    }

    private int funcI(int u, int v, int w) {
        return v ^ (u | ~w);
    }

    /**
     * Runs the 64 MD5 steps over blockWords. Each step adds a round function of three registers,
     * one message word and a constant to the fourth register, rotates the sum, and adds the next
     * register. Updates cycle through a, d, c, b, and Java int overflow wraps modulo 2^32 as the
     * algorithm needs.
     */
    protected void processBlock() {
        // Working copies leave the state untouched until all 64 steps finish.
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;

        // Round 1 - F cycle, 16 times.

        a = rotateLeft((a + funcF(b, c, d) + blockWords[0] - 680876936), ROUND1_SHIFT_A) + b;
        // Round 1 takes message words in plain order, 0 through 15.
        d = rotateLeft((d + funcF(a, b, c) + blockWords[1] - 389564586), ROUND1_SHIFT_B) + a;
        c = rotateLeft((c + funcF(d, a, b) + blockWords[2] + 606105819), ROUND1_SHIFT_C) + d;
        b = rotateLeft((b + funcF(c, d, a) + blockWords[3] + -1044525330), ROUND1_SHIFT_D) + c;
        a = rotateLeft((a + funcF(b, c, d) + blockWords[4] + -176418897), ROUND1_SHIFT_A) + b;
        d = rotateLeft((d + funcF(a, b, c) + blockWords[5] + 1200080426), ROUND1_SHIFT_B) + a;
        c = rotateLeft((c + funcF(d, a, b) + blockWords[6] + -1473231341), ROUND1_SHIFT_C) + d;
        b = rotateLeft((b + funcF(c, d, a) + blockWords[7] + -45705983), ROUND1_SHIFT_D) + c;
        a = rotateLeft((a + funcF(b, c, d) + blockWords[8] + 1770035416), ROUND1_SHIFT_A) + b;
        d = rotateLeft((d + funcF(a, b, c) + blockWords[9] + -1958414417), ROUND1_SHIFT_B) + a;
        c = rotateLeft((c + funcF(d, a, b) + blockWords[10] + -42063), ROUND1_SHIFT_C) + d;
        b = rotateLeft((b + funcF(c, d, a) + blockWords[11] + -1990404162), ROUND1_SHIFT_D) + c;
        a = rotateLeft((a + funcF(b, c, d) + blockWords[12] + 1804603682), ROUND1_SHIFT_A) + b;
        d = rotateLeft((d + funcF(a, b, c) + blockWords[13] + -40341101), ROUND1_SHIFT_B) + a;
        c = rotateLeft((c + funcF(d, a, b) + blockWords[14] + -1502002290), ROUND1_SHIFT_C) + d;
        b = rotateLeft((b + funcF(c, d, a) + blockWords[15] + 1236535329), ROUND1_SHIFT_D) + c;

        // Round 2 - G cycle, 16 times.

        a = rotateLeft((a + funcG(b, c, d) + blockWords[1] + -165796510), ROUND2_SHIFT_A) + b;
        // Round 2 takes word (1 + 5i) mod 16 at step i: 1, 6, 11, 0, 5, and so on.
        d = rotateLeft((d + funcG(a, b, c) + blockWords[6] + -1069501632), ROUND2_SHIFT_B) + a;
        c = rotateLeft((c + funcG(d, a, b) + blockWords[11] + 643717713), ROUND2_SHIFT_C) + d;
        b = rotateLeft((b + funcG(c, d, a) + blockWords[0] + -373897302), ROUND2_SHIFT_D) + c;
        a = rotateLeft((a + funcG(b, c, d) + blockWords[5] + -701558691), ROUND2_SHIFT_A) + b;
        d = rotateLeft((d + funcG(a, b, c) + blockWords[10] + 38016083), ROUND2_SHIFT_B) + a;
        c = rotateLeft((c + funcG(d, a, b) + blockWords[15] + -660478335), ROUND2_SHIFT_C) + d;
        b = rotateLeft((b + funcG(c, d, a) + blockWords[4] + -405537848), ROUND2_SHIFT_D) + c;
        a = rotateLeft((a + funcG(b, c, d) + blockWords[9] + 568446438), ROUND2_SHIFT_A) + b;
        d = rotateLeft((d + funcG(a, b, c) + blockWords[14] + -1019803690), ROUND2_SHIFT_B) + a;
        c = rotateLeft((c + funcG(d, a, b) + blockWords[3] + -187363961), ROUND2_SHIFT_C) + d;
        b = rotateLeft((b + funcG(c, d, a) + blockWords[8] + 1163531501), ROUND2_SHIFT_D) + c;
        a = rotateLeft((a + funcG(b, c, d) + blockWords[13] + -1444681467), ROUND2_SHIFT_A) + b;
        d = rotateLeft((d + funcG(a, b, c) + blockWords[2] + -51403784), ROUND2_SHIFT_B) + a;
        c = rotateLeft((c + funcG(d, a, b) + blockWords[7] + 1735328473), ROUND2_SHIFT_C) + d;
        b = rotateLeft((b + funcG(c, d, a) + blockWords[12] + -1926607734), ROUND2_SHIFT_D) + c;

        // Round 3 - H cycle, 16 times.

        a = rotateLeft((a + funcH(b, c, d) + blockWords[5] + -378558), ROUND3_SHIFT_A) + b;
        // Round 3 takes word (5 + 3i) mod 16 at step i: 5, 8, 11, 14, 1, and so on.
        d = rotateLeft((d + funcH(a, b, c) + blockWords[8] + -2022574463), ROUND3_SHIFT_B) + a;
        c = rotateLeft((c + funcH(d, a, b) + blockWords[11] + 1839030562), ROUND3_SHIFT_C) + d;
        b = rotateLeft((b + funcH(c, d, a) + blockWords[14] + -35309556), ROUND3_SHIFT_D) + c;
        a = rotateLeft((a + funcH(b, c, d) + blockWords[1] + -1530992060), ROUND3_SHIFT_A) + b;
        d = rotateLeft((d + funcH(a, b, c) + blockWords[4] + 1272893353), ROUND3_SHIFT_B) + a;
        c = rotateLeft((c + funcH(d, a, b) + blockWords[7] + -155497632), ROUND3_SHIFT_C) + d;
        b = rotateLeft((b + funcH(c, d, a) + blockWords[10] + -1094730640), ROUND3_SHIFT_D) + c;
        a = rotateLeft((a + funcH(b, c, d) + blockWords[13] + 681279174), ROUND3_SHIFT_A) + b;
        d = rotateLeft((d + funcH(a, b, c) + blockWords[0] + -358537222), ROUND3_SHIFT_B) + a;
        c = rotateLeft((c + funcH(d, a, b) + blockWords[3] + -722521979), ROUND3_SHIFT_C) + d;
        b = rotateLeft((b + funcH(c, d, a) + blockWords[6] + 76029189), ROUND3_SHIFT_D) + c;
        a = rotateLeft((a + funcH(b, c, d) + blockWords[9] + -640364487), ROUND3_SHIFT_A) + b;
        d = rotateLeft((d + funcH(a, b, c) + blockWords[12] + -421815835), ROUND3_SHIFT_B) + a;
        c = rotateLeft((c + funcH(d, a, b) + blockWords[15] + 530742520), ROUND3_SHIFT_C) + d;
        b = rotateLeft((b + funcH(c, d, a) + blockWords[2] + -995338651), ROUND3_SHIFT_D) + c;

        // Round 4 - I cycle, 16 times.

        a = rotateLeft((a + funcI(b, c, d) + blockWords[0] + -198630844), ROUND4_SHIFT_A) + b;
        // Round 4 takes word 7i mod 16 at step i: 0, 7, 14, 5, 12, and so on.
        d = rotateLeft((d + funcI(a, b, c) + blockWords[7] + 1126891415), ROUND4_SHIFT_B) + a;
        c = rotateLeft((c + funcI(d, a, b) + blockWords[14] + -1416354905), ROUND4_SHIFT_C) + d;
        b = rotateLeft((b + funcI(c, d, a) + blockWords[5] + -57434055), ROUND4_SHIFT_D) + c;
        a = rotateLeft((a + funcI(b, c, d) + blockWords[12] + 1700485571), ROUND4_SHIFT_A) + b;
        d = rotateLeft((d + funcI(a, b, c) + blockWords[3] + -1894986606), ROUND4_SHIFT_B) + a;
        c = rotateLeft((c + funcI(d, a, b) + blockWords[10] + -1051523), ROUND4_SHIFT_C) + d;
        b = rotateLeft((b + funcI(c, d, a) + blockWords[1] + -2054922799), ROUND4_SHIFT_D) + c;
        a = rotateLeft((a + funcI(b, c, d) + blockWords[8] + 1873313359), ROUND4_SHIFT_A) + b;
        d = rotateLeft((d + funcI(a, b, c) + blockWords[15] + -30611744), ROUND4_SHIFT_B) + a;
        c = rotateLeft((c + funcI(d, a, b) + blockWords[6] + -1560198380), ROUND4_SHIFT_C) + d;
        b = rotateLeft((b + funcI(c, d, a) + blockWords[13] + 1309151649), ROUND4_SHIFT_D) + c;
        a = rotateLeft((a + funcI(b, c, d) + blockWords[4] + -145523070), ROUND4_SHIFT_A) + b;
        d = rotateLeft((d + funcI(a, b, c) + blockWords[11] + -1120210379), ROUND4_SHIFT_B) + a;
        c = rotateLeft((c + funcI(d, a, b) + blockWords[2] + 718787259), ROUND4_SHIFT_C) + d;
        b = rotateLeft((b + funcI(c, d, a) + blockWords[9] + -343485551), ROUND4_SHIFT_D) + c;

        // Adds the block result into the chaining state, so later blocks build on earlier ones.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;

        // reset the offset and clean out the word buffer.

        blockIndex = 0;
        // Zeroing here keeps processLength's assumption that unused words are zero.
        for (int i = 0; i != blockWords.length; i++) {
            blockWords[i] = 0;
        }
    }
}
