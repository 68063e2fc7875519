package com.selrivex.ice;

public class StunAttribute {

    /**
     * For parsed attributes encoded stays null and encodedLength stays 0. Only the second
     * constructor fills them.
     */
    private byte[] value;
    private byte[] encoded;
    private short type;
    private short length;
    private short encodedLength;

    /**
     * Instantiate a STUN attribute from a parsed STUN message
     * 
     * @param msg
     * @param start
     * @param type   of the attribute
     * @param length length of the attribute (without padding)
     */
    protected StunAttribute(byte[] msg, int start, short type, short length) {
        this.type = type;
        this.length = length;
        // msg must hold start + length bytes, otherwise the copy throws. value is a separate copy,
        // so later changes to msg do not affect it.
        this.value = new byte[length];
        System.arraycopy(msg, start, this.value, 0, length);
    }

    /**
     * Instantiate a STUN attribute e.g. for the creation of a new STUN message
     * 
     * @param type        of the attribute
     * @param attrContent of the attribute
     */
    protected StunAttribute(short type, byte[] attrContent) {
        this.type = type;

        // value shares the caller's array. Later changes to attrContent show in getValue but not
        // in the encoded bytes already built.
        this.value = attrContent;
        // attrContent must be at most 32767 bytes so the short length stays positive.
        this.length = (short) attrContent.length;

        // Optional padding
        int padLen = 0;
        // Pads to a 4-byte boundary. For example, 5 content bytes give padLen 3 and encodedLength
        // 4 + 5 + 3 = 12. The padding bytes stay zero from the new array.
        if (this.length % 4 != 0) {
            padLen = 4 - (this.length % 4);
        }

        this.encodedLength = (short) (this.length + 4 + padLen);
        this.encoded = new byte[this.encodedLength];
        // The 4-byte header holds the type, then the unpadded length, both big-endian.
        this.encoded[0] = (byte) ((this.type >> 8) & 0xFF);
        this.encoded[1] = (byte) (this.type & 0xFF);
        this.encoded[2] = (byte) ((this.length >> 8) & 0xFF);
        this.encoded[3] = (byte) (this.length & 0xFF);
        System.arraycopy(attrContent, 0, this.encoded, 4, this.length);
    }

    protected short getType() {
        return type;
    }

    protected short getLength() {
        return length;
    }

    protected byte[] getValue() {
        return value;
    }

    protected byte[] getEncoded() {
        return encoded;
    }

    protected short getEncodedLength() {
        return encodedLength;
    }
}
