/*
 * Mutable holder for an overlay message's payload bytes, payload length, AB value, hop limit and
 * flags; PeerBootstrap.createOverlayMessage fills it with the p2pOverlay credential's bytes, AB 1,
 * hop limit 20 and flags 0.
 */
package com.ericsson.p2psip.util;

public class OverlayMessage {

    private byte[] payload;

    private int payloadLength;

    private byte abValue;

    private int hopLimit;

    private byte flags;

    /**
     * Keeps the caller's array reference without copying it, and never checks payloadLength
     * against payload.length.
     */
    public OverlayMessage(byte[] payload, int payloadLength, byte abValue, int hopLimit, byte flags) {
        this.payload = payload;
        this.payloadLength = payloadLength;
        this.abValue = abValue;
        this.hopLimit = hopLimit;
        this.flags = flags;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Leaves payloadLength unchanged, so a new payload needs a matching setPayloadLength call.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public byte getAbValue() {
        return abValue;
    }

    public void setAbValue(byte abValue) {
        this.abValue = abValue;
    }

    public int getHopLimit() {
        return hopLimit;
    }

    public void setHopLimit(int hopLimit) {
        this.hopLimit = hopLimit;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }
}
