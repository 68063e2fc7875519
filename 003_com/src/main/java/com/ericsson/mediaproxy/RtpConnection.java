/*
 * Base for a connection that sends and receives RTP data over a socket IO supplied by a subclass.
 * startReceiver launches one background thread that blocks in receive and hands each packet,
 * together with this connection, to the current packet receiver. Subclasses choose the transport
 * and how closing works.
 */
package com.ericsson.mediaproxy;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public abstract class RtpConnection
{
    protected P2pSipLogger logger;
    private boolean receiverStopping;
    private IRTPPacketReceiver packetReceiver;
    private Receiver receiverThread;

    public RtpConnection(IRTPPacketReceiver recv)
    {
        logger = P2pSipLogger.getInstance("RtpUdpConn");
        receiverStopping = false;
        packetReceiver = recv;
    }

    public abstract SocketIO getSocketIO();

    /**
     * dest is passed on unchanged; ProxiedStream sends on the ICE side with a null destination.
     */
    protected void send(byte[] data, IPEndpoint dest) throws IOException
    {
        // Get the socket IO instance from a child class and send the data.
        getSocketIO().send(data, dest);
    }

    public IPEndpoint getRemoteIPEndoint()
    {
        return getSocketIO().getRemoteIPEndpoint();
    }
    
    private class Receiver extends Thread
    {
        public Receiver()
        {
        }

        public void run()
        {
        	logger.enter("RtpConnection.Receiver.run()");
        	try
        	{
        		// An exception from receive or from the packet receiver ends the loop; it is
        		// logged and the thread exits.
        		while(!receiverStopping)
        		{
        			SocketIO io = getSocketIO();
        			byte[] receivedData = io.receive();
        			
        			// The packet receiver field is read on each pass, so a setPacketReceiver call
        			// takes effect from the next packet.
        			packetReceiver.receive(receivedData, RtpConnection.this);
        		}
        	}
        	catch(Exception e)
        	{
        		logger.error("RtpConnection.Receiver.run(): An Exception was caught: " + 
        				e.toString());
        		e.printStackTrace();
        	}
        	logger.exit("RtpConnection.Receiver.run()");
        }
    }

    public void startReceiver()
    {
        // A second call does nothing while a thread exists, so each connection runs at most one
        // receiver thread.
        if(receiverThread == null)
        {
        	// A failure to read the local port is only logged; the thread still starts.
        	try
        	{
        		logger.debug("RtpConnection.startReceiver( ): Starting to receive " +
        				"on port " + getSocketIO().getLocalPort());
        	}
        	catch(IOException e)
        	{
        		logger.error("RtpConnection.startReceiver( ): An IOException was caught: " +
                        e.toString());
            	e.printStackTrace();
        	}
            receiverStopping = false;
            receiverThread = new Receiver();
            receiverThread.start();
        }
    }

    public void setPacketReceiver(IRTPPacketReceiver irpr)
    {
        packetReceiver = irpr;
    }

    public abstract void close() throws IOException;

}
