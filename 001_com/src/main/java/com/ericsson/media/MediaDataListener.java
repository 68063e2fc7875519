package com.ericsson.media;

/**
 * The MediaDataListener interface provides a callback function through which
 * data received for a specific media stream are delivered to its user (e.g., an
 * audio or a video recording module).
 */
public interface MediaDataListener{

    /**
     * Delivers received data to the media stream's user.
     * 
     * @param data Data buffered by the receiver to be sent to the media
     *           stream's user.
     *  
     * @param connection The connection that received the data.
     */
    public void deliver( byte[] data, RtpConnection connection );

}
