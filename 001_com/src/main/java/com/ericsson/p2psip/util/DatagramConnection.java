package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * This class wraps a UDP socket and keeps track of the remote host and port.
 * The naming convention that is used in this documentation is explained first:
 * If an IP address includes brackets (as required for an IPv6 address), the address
 * includes the enclosing square brackets (e.g., "[1080::8:800:200C:417A]").
 * An IP address without enclosing brackets is referred to as a <bare> address (e.g.,
 * "1080::8:800:200C:417A").
 */
public class DatagramConnection {

    /** 
     * The port value that is returned when there is no socket.
     */
    public static final int NO_PORT = 0;

    /** The socket used for reception and transmission. */
    private DatagramSocket socket;
    
    /** The current remote host IP address. */
    private String remoteHost;                              // NOTE! not always set

    /** The current remote host port number. */
    private int remotePort;

     
    
    /** Constructs a local binding on the specified host at the specified port.
     * If the specified port is 0, the system will automatically allocate a free port.
     * 
     * @param port	The port for creating the socket, value 0 indicates an arbitrary port.
     * @throws IOException If the socket creation fails.
     */
    public DatagramConnection ( int port ) throws IOException
    {
    	this.socket = new DatagramSocket(port);
    	this.remoteHost = null;
        this.remotePort = 0;
    }

    /**
     * Constructs a DatagramSocket and binds it to any available port
     * on the local host machine.
     * @throws IOException If the socket context creation fails.
     */
    
    public DatagramConnection() throws IOException
    {
    	this.socket = new DatagramSocket();
    	this.remoteHost = null;
        this.remotePort = 0;
    }
    
    /**Constructor for remote address*/
    public DatagramConnection( String host, int port ) throws IOException{
    	this.socket = new DatagramSocket();
    	Log.createDefault().logMessage(
    		                 "MyDatagramSocket( ): Connecting UDP socket (local port: "+
    		                 getLocalPort() +") to address "+
    		                 host +":" + port, 5 );
    	// Connecting means the socket only receives from, and sends to, this host and port. The
    	// plain send(byte[]) depends on that.
    	socket.connect( new InetSocketAddress(host, port) );
    	this.remoteHost = host;
        this.remotePort = port;
    }

    /** Returns the IP address of the local address of this connection as a String.
     * The wildcard address 0.0.0.0 is reported as 127.0.0.1.
     * If the socket is closed, this method returns null.
     * 
     * @return	The IP address contained in the local address of the socket.
     * @throws IOException If the forming the hostname operation fails.
     */
    public String getLocalHostAddress() throws IOException
    {
    	if( this.socket == null )
    		return null;
    	
        String s = this.socket.getLocalAddress().getHostAddress();
        // Reporting the wildcard as loopback gives callers an address they can actually reach.
        if( s != null  &&  s.equals("0.0.0.0") )
            return "127.0.0.1";
        return s;
    }
    

    
    /** Closes the socket.
     * 
     * @throws IOException If closing fails.
     */
    public void close() throws IOException
    {
        // Calling close twice throws a NullPointerException, because the socket is set to null
        // after the first close.
        this.socket.close();
        this.socket = null;
    }
    
    
    /** Returns the local port number of the socket.
     * 
     * @return The local port of the socket, or NO_PORT if the socket is closed.
     * @throws IOException
     */
    public int getLocalPort() throws IOException
    {
    	if( this.socket == null )
    		return NO_PORT;
    	
    	return this.socket.getLocalPort();
    }
    
    

    /** Tries to read the sender IP address and port from the datagram packet that has just been received.
     */
    private void updateRemoteAddress( DatagramPacket packet )
    {
        // The sender is taken from every received packet, so the remote address always reflects
        // the latest datagram.
        String ip = packet.getAddress().getHostAddress();
        int port = packet.getPort();

        Log.createDefault().logMessage( "P2ppUDPConnection.setRemoteAddress( ): IP address: '"+ip+
                               "', port: "+port, 5);

        if( (ip == null) || (ip.length() == 0) )
            this.remoteHost = null;
        else
            this.remoteHost = ip;

        // A negative remote port acts as a sticky marker. Once it is negative, packets never
        // overwrite it and it stays at -2.
        if( (remotePort < NO_PORT) )
        {
            // Do not take the port from the packet if it was negative.
            remotePort = -2;
        }
        else
        {
            // Otherwise take the port from the incoming message.
            remotePort = port;
        }
    }
        
    
    /** Receives a single datagram packet and returns the message as an input stream.
     * If this method is used with a connected socket, all packets received from hosts other than
     * the target host are discarded (inherited behavior)
     * 
     * @return	The received message as an InputStream
     * @throws IOException
     *             If the socket has been closed.
     */
    public InputStream receiveStream() throws IOException
    {
        if( socket != null )
        {
            // the size of the incoming buffer should be set to be sure that we can
            // buffer the whole packet that might arrive.
            byte[] buf = new byte[ socket.getReceiveBufferSize() ];
            DatagramPacket data = new DatagramPacket( buf, buf.length );

            // socket.receive blocks until a datagram is received.
            socket.receive( data );

            int len = data.getLength();
            Log.createDefault().debug( "MyDatagramSocket.getInputStream( ): "+len+" bytes were received.");

            // Only the bytes actually received are copied, so the stream ends at the datagram
            // length.
            byte[] message = new byte[len];
            System.arraycopy( buf, 0, message, 0, len );

            // Get sender address and port, if available, from the received packet
            updateRemoteAddress( data );
            
            return new ByteArrayInputStream( message );
        }
        else
            throw new IOException("UDP connection is closed");
    }


	/** Returns the remote (target) host (e.g., IP address or domain name) of this UDP connection object.
	 * The host can be enclosed in brackets (even if it contains no IPv6 address).
	 * 
	 * @return	The target host as a String.
	 */
    public String getRemoteHost()
    {
        return this.remoteHost;
    }


    
    /** Returns the remote (target) port number of this UDP connection object.
     * 
     * @return	The connection's target port number.
     */
    public int getRemotePort()
    {
        return this.remotePort;
    }


    /** Sets the remote (target) host (e.g., IP address or domain name) of this UDP connection object.
     * 
     * @param host The remote host as a String bracketed as/if needed.
     */
    public void setRemoteHost( String host )
    {
		this.remoteHost = host;
    }


	/** Sets the remote (target) port of this UDP connection.
	 * 
	 * @param port	The target port number to be set.
	 */
    public void setRemotePort( int port )
    {
    	this.remotePort = port;
    }
    
    
	/** This static method return the protocol version that is used as an enumeration.
	 * 
	 */
    public static int getProtocolVersion()
    {
    	return 1;
    }
    
    
    
    /**
     * Sends a datagram packet to the destination indicated by the port number and the host of the socket
     * connection.
     * 
     * @param buf				The data to be sent.
     * @throws IOException		If the socket is closed.
     */
    public void send( byte [] buf ) throws IOException
    {
    	Log.createDefault().logMethodEntry(
    	                            "MyDatagramSocket.send(byte[]): isConnected(): "+socket.isConnected() );
    	
		DatagramPacket data = new DatagramPacket( buf, buf.length );
		// Without a connected socket, the packet has no destination and the send fails.
		socket.send( data );
    }


    
	/** Sends a datagram packet to the given destination.
	 * 
	 * @param buf				The data to be sent as a byte array.
	 * @param destination		Destination for sending.
	 * @throws IOException		If the sending operation fails.
	 */
    public void sendTo( byte [] buf, IPEndpoint destination ) throws IOException
    {
    	InetAddress target;
    	
		if(destination == null)
		    throw new IllegalArgumentException( "MyDatagramSocket.send( ): The destination address is null!" );

		if(this.socket == null)
		    throw new IOException("MyDatagramSocket.send( ): The connection has been closed.");

		Log log = Log.createDefault();
    	// The address is stored without brackets, so it can be resolved directly. A hostname
    	// triggers a DNS lookup here.
    	target = InetAddress.getByName( destination.getIpAddress() );
  	
    	log.logMethodEntry( "MyDatagramSocket.send(byte[], String, IPEndpoint): isConnected(): "+
     	                socket.isConnected() +", destination: "+
    	                target.toString() +":" +destination.getPort() );
    	
		DatagramPacket data = new DatagramPacket( buf, buf.length, target, destination.getPort() );
		socket.send( data );
    }

    }//end class DatagramConnection
