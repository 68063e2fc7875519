/*
 * Connection over a plain DatagramSocketIO, used for the local-client side of a proxied stream and
 * for non-ICE media streams; its transport name is always udp.
 */
package com.ericsson.mediaproxy;

import com.ericsson.p2psip.io.DatagramSocketIO;
import com.ericsson.p2psip.io.SocketIO;

import java.io.IOException;

public class RtpUdpConnection extends RtpConnection
{   
    private DatagramSocketIO datagramSocketIO;
    
    public RtpUdpConnection(IRTPPacketReceiver recv)
    {
        // Initialize mandatory variables.
        super(recv);

        // Create a plain DatagramSocketIO instance for UDP based RTP and RTCP streams.
        try
        {
        	datagramSocketIO = new DatagramSocketIO();
        }
        catch(IOException ioe)
        {
        	// A creation failure is only logged, which leaves datagramSocketIO null for
        	// getSocketIO and close.
        	logger.error("RtpUdpConnection.<init>( ): A IOException was caught: " + 
        			ioe.toString());
        }
    }

    public SocketIO getSocketIO() 
    {
        return datagramSocketIO;
    }

    protected String getTransport()
    {
        return "udp";
    }
    
    public void close() throws IOException
    {
    	datagramSocketIO.close();
    }
}
