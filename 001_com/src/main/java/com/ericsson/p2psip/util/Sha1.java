/*
 * Computes a SHA-1 digest of the first messageLength bytes of a byte array into a 20-byte output.
 * computeSha1 pads the input into a short buffer with padMessage; then for each 64-byte block
 * loadWords packs sixteen big-endian words, the schedule is expanded to 80 words and 80 rounds run
 * with roundFunction and rotateLeft. writeDigest finally emits the five state words. All 32-bit
 * arithmetic is done in long values masked with 0xFFFFFFFF.
 */
package com.ericsson.p2psip.util;

public class Sha1 {

    /**
     * Five 32-bit state words written out big-endian give 20 bytes.
     */
    public static final int DIGEST_LENGTH   = 20;

    // 4 rounds, every 20 round has an associated key:
    private static final long ROUND_CONSTANTS []   = new long []{
        0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x5a827999L,    //  0 -  19
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x6ed9eba1L,    // 20 -  39
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0x8f1bbcdcL,    // 40 -  59
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L,    // 60 -  79
            0xca62c1d6L     // 60 -  79
        };

        /**
         * The class has only static methods, so no instances are created.
         */
        private Sha1 () {

        }

        /*#############################################################################################
         #                                                                                           #
         #    SHA-1 algorithm                                                                        #
         #                                                                                           #
         #############################################################################################*/


        private static int padMessage (byte [] message, int messageLength, short [] hnd) {

            // Copies the message, appends the 0x80 marker byte, zero bytes and an eight-byte
            // big-endian bit length, and returns the padded length, which is always a multiple of
            // 64.
            int outputIndex = messageLength;
            // Bit length modulo 512: a 3-byte message gives 24, a 56-byte message gives 448.
            int A3 = 8 * messageLength % 512;
            // When A3 is above 447, A5 wraps by 512 so the padding spills into one extra block.
            // hnd holds messageLength+72 entries.
            int A5 = (512 - A3 - 64 - 1 + 512) % 512;

            for ( int outputIndex2 = 0; outputIndex2 < messageLength; outputIndex2++ ) {
                hnd [outputIndex2] = (short)(message [outputIndex2] );
            }

            hnd [outputIndex++] = (short)(0x80);

            // Number of zero bytes between the 0x80 marker and the length field
            int numZeroBits2 = 0;
            // A5 counts the zero bits after the single marker bit; the marker byte already holds
            // seven of them, so (A5 - 7) / 8 zero bytes follow. For 3 bytes A5 is 423, giving 52
            // zero bytes and a total of 3 + 1 + 52 + 8 = 64; for 56 bytes A5 is 511, giving 63 and
            // a total of 128, two blocks.
            numZeroBits2 = A5 - 7;
            numZeroBits2 = numZeroBits2 / 8;

            for (int i = 0; i < numZeroBits2; i++) {
                hnd [outputIndex + i] = (short) 0x00;
            }

            outputIndex += numZeroBits2;

            int  messageBitLength2 = 8 * messageLength;

            // Only the low 32 bits of the bit length are written; the upper four bytes of the
            // length field are always zero.
            for (int i = 0; i < 4; i++) {
                hnd [outputIndex + i] = 0x0000000;
            }

            outputIndex += 4;

            // Bit length is written most significant byte first.
            hnd [outputIndex++] = BitUtils.getBitFieldShort(messageBitLength2, 24, 8);
            hnd [outputIndex++] = BitUtils.getBitFieldShort(messageBitLength2, 16, 8);
            hnd [outputIndex++] = BitUtils.getBitFieldShort(messageBitLength2, 8, 8);
            hnd [outputIndex++] = BitUtils.getBitFieldShort(messageBitLength2, 0, 8);


            return outputIndex;
        }

        /**
         * Places four byte values into one 32-bit word, with the first argument in the top eight
         * bits.
         */
        private static long packWord (short byte1, short byte2, short byte3, short byte4) {

            long word;

            word = 0x00000000;
            word = BitUtils.setBitField(word, 24, 8, byte1);
            word = BitUtils.setBitField(word, 16, 8, byte2);
            word = BitUtils.setBitField(word, 8, 8, byte3);
            word = BitUtils.setBitField(word, 0, 8, byte4);

            return word;
        }

        /**
         * Reads 64 entries starting at initialIndex as sixteen big-endian words into W[0..15] and
         * returns the index where the next block starts.
         */
        private static int loadWords (int initialIndex, long [] W, short [] hnd) {

            for (int i = 0; i < 16; i++ ) {
                W [i] = packWord(hnd [initialIndex + 4 * i], 
                                    hnd [initialIndex + 1 + 4 * i], 
                                    hnd [initialIndex + 2 + 4 * i], 
                                    hnd [initialIndex + 3 + 4 * i]);
            }
            initialIndex += (16 * 4);
            return initialIndex;
        }

        /**
         * Rotates a 32-bit value left by n: the bits shifted past bit 31 are cut off by mask, and
         * the top n bits come back through the right shift by 32 - n. Inputs are already masked to
         * 32 bits, so the signed right shift fills with zeros.
         */
        private static long rotateLeft( long W, int n, long mask ) {

            long temp1 = 0;
            long temp2 = 0;
            int m = 32 - n;
            // Mask of the low n bits, since 32 - m equals n.
            long section1 = BitUtils.setBitField(0L, 0, 32 - m, 0xFFFFFFFF);
            section1 = BitUtils.setBitField(section1, 32 - m, m, 0L);
            temp1 = ((W << n) & mask);
            temp2 = ((W >> m)& section1);

            return (temp1 | temp2);
        }

        /**
         * Chooses the SHA-1 boolean function for round R: choose for 0 to 19, parity for 20 to 39
         * and from 60 on, majority for 40 to 59.
         */
        private static long roundFunction( long D, long E, long F, int R, long mask) {

            long output = 0;
            if ( R >= 0 && R <= 19 ) {
                // ~D also sets the upper 32 bits of the long, so mask clears them before the
                // result is combined.
                output = ((D & E) | (~D) & mask & F);
            } else if ( R >= 20 && R <= 39 ) {
                output = D ^ E ^ F;
            } else if ( R >= 40 && R <= 59 ) {
                output = (D & E) | (D & F) | (E & F);
            } else {
                output = D ^ E ^ F;
            }
            return output;
        }

        /**
         * Writes H[0] to H[4] as 20 big-endian bytes; digest must have room for at least
         * DIGEST_LENGTH bytes.
         */
        private static void writeDigest( byte [] digest, long [] H ) {
            int output = 0;
            digest [output++] = BitUtils.getBitFieldByte(H [0], 24, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [0], 16, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [0], 8, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [0], 0, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [1], 24, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [1], 16, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [1], 8, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [1], 0, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [2], 24, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [2], 16, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [2], 8, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [2], 0, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [3], 24, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [3], 16, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [3], 8, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [3], 0, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [4], 24, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [4], 16, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [4], 8, 8);
            digest [output++] = BitUtils.getBitFieldByte(H [4], 0, 8);

        }

        /**
         * Returns true after writing the digest of message[0..messageLength) into digest[0..20).
         * The padded buffer is processed 64 entries at a time until currentIndex reaches the
         * length returned by padMessage.
         */
        public static boolean computeSha1(byte[] message, int messageLength, byte[] digest) {
            String output_str = "";

            long H [] = new long [5];
            long a, b, c, d, e;
            long A = 0;
            long A1 = 0;
            long A2 = 0;
            long A3 = 0;
            // Mask applied after every addition and rotation so the long values stay within 32
            // bits.
            long A6 = 0xFFFFFFFFL;
            long [] W = new long [80];

            // The standard SHA-1 initial hash values.
            H[0] = 0x67452301L;
            H [1] = 0xefcdab89L;
            H [2] = 0x98badcfeL;
            H [3] = 0x10325476L;
            H [4] = 0xc3d2e1f0L;

            // 72 spare entries hold the padding, which may take up to one extra block.
            short [] hnd = new short [messageLength + 72];
            int currentIndex = 0;
            int A7 = padMessage(message, messageLength, hnd);

            if ( A7 == -1 ) {
                return false;
            }

            while (A7 > currentIndex) {
                currentIndex = loadWords(currentIndex, W, hnd);

                // Expands the sixteen loaded words to 80, each the XOR of four earlier words
                // rotated left by one bit.
                for (int t = 16; t <= 79; t++ ) {
                    W [t] = W [t - 3] ^ W [t - 8] ^ W [t - 14] ^ W [t - 16];
                    W [t] = rotateLeft(W[t], 1, A6);
                }

                a = H [0];
                b = H [1];
                c = H [2];
                d = H [3];
                e = H [4];

                // Each round adds rotl(a, 5), the round function, e, the schedule word and the
                // round constant modulo 2^32, then shifts the five working values along, with b
                // rotated left by 30.
                for ( int t = 0; t <= 79; t++ ) {
                    A1 = rotateLeft(a, 5, A6);
                    A = (A1 + roundFunction(b, c, d, t, A6)) & A6;

                    A1 = (A + e) & A6;
                    A2 = (A1 + W [t]) & A6;
                    A3 = (A2 + ROUND_CONSTANTS [t]) & A6;

                    e = d;
                    d = c;
                    c = rotateLeft(b, 30, A6);
                    b = a;
                    a = A3;
                }

                // The block result is added into the running state modulo 2^32, so each block's
                // output depends on all earlier blocks.
                H [0] = (H [0] + a) & A6;
                H [1] = (H [1] + b) & A6;
                H [2] = (H [2] + c) & A6;
                H [3] = (H [3] + d) & A6;
                H [4] = (H [4] + e) & A6;
            }

            writeDigest(digest, H);

            for ( int i = 0; i < DIGEST_LENGTH; i++ ) {
                output_str += Integer.toHexString( digest [i] & 0xFF );
                output_str = output_str + " ";
            }

            return true;
        }

    }
