package com.selrivex.ice;

/**
 * Represents a STUN header received or sent by the STUN client.
 * 
 */
public class StunHeader {

    private static final byte VALUE_SIZE = 8; // 64 bits
    private byte[] transactionId; // 96bits
    private short type; // 16 bits
    private short method; // 12 bits
    private byte messageClass; // 2 bits
    private short messageLength; // 16bits

    /**
     * Instantiate a header by reading a STUN message.
     * 
     * @param msg
     */
    protected StunHeader(byte[] msg) {
        // Twelve bytes: VALUE_SIZE 8 plus 4.
        transactionId = new byte[VALUE_SIZE + 4];

        short shortOne = msg[0];
        short shortTwo = msg[1];
        // Method bits are split around the class bits. Byte 0 bits 1-5 give method bits 7-11, byte
        // 1 bits 5-7 give bits 4-6, and byte 1 bits 0-3 give bits 0-3. For example, bytes 0x01
        // 0x01 give method 1 and class 2.
        method = (short) ((shortOne & 0x3E) << 6 | (shortTwo & 0xE0) >> 1 | shortTwo & 0x0F);

        // Class bit 1 comes from byte 0 bit 0, and class bit 0 from byte 1 bit 4.
        messageClass = (byte) (((msg[0] & 0x01) << 1 | (msg[1] & 0x10) >> 4) & 0xFF);

        // The & 0xFF keeps a byte of 0x80 or above from sign-extending over the high byte.
        messageLength = (short) ((short) msg[2] << 8 | (short) msg[3] & 0xFF);

        // Bytes 4-7 are skipped and the ID starts at offset 8, so msg needs at least 20 bytes or
        // the copy throws.
        System.arraycopy(msg, 8, transactionId, 0, 12);
    }

    /**
     * Instantiate a header for a message that is being constructed here.
     * 
     * @param method        of the message
     * @param messageClass  of the message
     * @param transactionId transaction ID of the message
     */
    protected StunHeader(short method, byte messageClass, byte[] transactionId) {
        this.method = method;
        this.messageClass = messageClass;

        // Inverse of the parsing constructor. For example, method 1 with class 2 gives type
        // 0x0101, and with class 1 gives 0x0011.
        type = (short) (((short) ((messageClass & 0x02) << 7 | (messageClass & 0x01) << 4) | (short) ((method & 0xf80)
                << 2
                | (method & 0x070) << 1
                | method & 0x00f)));

        // Copied, so later changes to the caller's array do not alter the header. The message
        // length stays 0 until setMessageLength is called.
        this.transactionId = new byte[transactionId.length];

        System.arraycopy(transactionId, 0, this.transactionId, 0, transactionId.length);
    }

    protected void setMessageLength(short messageLength) {
        this.messageLength = messageLength;
    }

    protected short getType() {
        return type;
    }

    protected short getMethod() {
        return method;
    }

    protected byte getMessageClass() {
        return messageClass;
    }

    protected short getLength() {
        return messageLength;
    }

    protected byte[] getTransactionId() {
        return transactionId;
    }

    protected byte[] getMagicCookie() {
        return StunMessage.MAGIC_COOKIE;
    }
}
