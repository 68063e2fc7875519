package com.ericsson.mediaproxy;

/**
 * An RTP packet receiver is notified by the SIPTest when an RTP packet has
 * been received. Its basic job is to verify the received packet.
 */
public interface IRTPPacketReceiver {
    /**
     * Called once per received packet, with the raw bytes and the connection they arrived on.
     */
    public void receive(byte[] data, RtpConnection conn);
}
