/*
 * Wraps a DatagramSocket for stream-like UDP use. Each call to getInputStream blocks for one
 * datagram, returns its payload as an InputStream and records the sender as the remote host and
 * port. Messages go out either to the connected peer or to an IPEndpoint that is resolved on each
 * call. close() drops the socket, after which getLocalPort and getLocalAddress report INVALID_PORT
 * and null.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class MyDatagramSocket
{    
    public static final int INVALID_PORT = 0;
    
    private DatagramSocket conn;        
    
    private String remoteHost;
      
    private int remotePort;
      
    public MyDatagramSocket(int port) throws IOException
    {
        conn = new DatagramSocket(port);
          
        remoteHost = null;
        remotePort = INVALID_PORT;
    }

    public MyDatagramSocket() throws IOException
    {
        conn = new DatagramSocket();
          
        remoteHost = null;
        remotePort = INVALID_PORT;
    }
    
    /**
     * Connects the socket to host:port, so it sends to that peer by default and, per
     * DatagramSocket, only receives from it. The local port in the log is the ephemeral one chosen
     * when the socket was created just above.
     */
    public MyDatagramSocket(String host, int port) throws IOException
    {
        conn = new DatagramSocket();
        
        Logger.getInstance().log("MyDatagramSocket( ): Connecting UDP socket (local port: " + getLocalPort() + ") to address " + host + ":" + port, 5);
        
        conn.connect(new InetSocketAddress(host, port));
        
        remoteHost = host;
        remotePort = port;
    }
      
    public String getLocalAddress() throws IOException
    {
        if(conn == null)
        {
            return null;
        }
        
        String local = conn.getLocalAddress().getHostAddress();
        
        if(local != null && local.equals("0.0.0.0"))
        {
            local =  "127.0.0.1";
        }
                  
        return local; 
    }
    
    public void close() throws IOException
    {
        conn.close();  
        conn = null;  
    }
    
    public int getLocalPort() throws IOException
    {
        if(conn == null)
        {
            return INVALID_PORT;
        }
      
        return conn.getLocalPort();
    }
      
    private void setRemoteAddress(DatagramPacket dp)
    {
        //Save the remote address
        String host = dp.getAddress().getHostAddress();
        int port = dp.getPort();
    
        Logger.getInstance().log("P2ppUDPConnection.setRemoteAddress( ): IP address: '" + host + "', port: " + port, 5);
    
        if(host != null && host.length() != 0)
        {
          remoteHost = host;
        }
        else
        {
          remoteHost = null;
        }
    
        // A negative remotePort, as set through setRemotePort, is held at -2 and not overwritten.
        // Any other value, including the initial INVALID_PORT of 0, is replaced by the sender's
        // port.
        if(remotePort < 0)
        {
            remotePort = -2;
        }
        else
        {
            remotePort = port;
        }
    }
        
    public InputStream getInputStream() throws IOException
    {//This method blocks until it receives a packet!
        if(conn == null)
        {
          throw new IOException("UDP connection is closed");    
        }
      
  		// The buffer is sized by the socket's receive buffer setting, and a datagram longer than
  		// that is cut to the buffer length.
  		byte[] msgBuf = new byte[conn.getReceiveBufferSize()];
        DatagramPacket dp = new DatagramPacket(msgBuf, msgBuf.length);    
        conn.receive(dp);
    
        //Extract the message from the packet and create an input stream
        int msgLen = dp.getLength();
        Logger.getInstance().debug("MyDatagramSocket.getInputStream( ): " + msgLen + " bytes were received.");
        // Copies only the received length, so the stream ends where the datagram did.
        byte[] msg = new byte[msgLen];
    
        System.arraycopy(msgBuf, 0, msg, 0, msgLen);
        setRemoteAddress(dp);
           
        return new ByteArrayInputStream(msg);
    }
    
    public String getRemoteHost()
    {
        return remoteHost;
    }
      
    public int getRemotePort()
    {
        return remotePort;
    }
    
    public void setRemoteHost(String remoteAddr)
    {
        remoteHost = remoteAddr;
    }
    
    public void setRemotePort(int remotePort)
    {
    	this.remotePort = remotePort;
    }
    
    public void send(byte[] msg) throws IOException
    {
        Logger.getInstance().trace("MyDatagramSocket.send(byte[]): isConnected(): " + conn.isConnected());
    
        // The packet carries no address, so this send relies on the socket being connected, as it
        // is after the host and port constructor.
        DatagramPacket packet = new DatagramPacket(msg, msg.length);
        conn.send(packet);
    }
    
    public void send(byte[] msg, IPEndpoint address) throws IOException
    {
        if(address == null)
        {
            throw new IllegalArgumentException("MyDatagramSocket.send( ): The destination address is null!");
        }
        
        if(conn == null)
        {
            throw new IOException("MyDatagramSocket.send( ): The connection has been closed.");
        }    
        
        Logger logger = Logger.getInstance();
        // Host names are resolved on every send, and a connected socket rejects a destination
        // other than its peer.
        InetAddress destInetAddr = InetAddress.getByName(address.getIpAddress());
        
        logger.trace("MyDatagramSocket.send(byte[], String, IPEndpoint): isConnected(): " + conn.isConnected() + ", destination: " + destInetAddr.toString() + ":" + address.getPort());
        
        //Create the packet as well as the destination address
        DatagramPacket packet = new DatagramPacket(msg, msg.length, destInetAddr, address.getPort());    
        conn.send(packet);
    }
    
    public static int getJavaVersion()
    {
        return 1;
    }
}
