/*
 * Command-line test driver for the ICE, STUN and TURN classes. main reads optional arguments into
 * the static fields serverHost, serverPort and localAddress. It then either starts a Stun with its
 * TURN server role enabled or runs the peer test, which builds an Ice over two server addresses
 * and gathers candidates. connectToStun and connectToTurn get addresses from a server and swap
 * them with a rendezvous service through exchangeAddresses. They then send data to the peer while
 * a thread prints what arrives. Every test method reads the shared static fields, so main must set
 * them before it starts a test.
 */
package com.selrivex.ice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * This class is just for testing Ice-class.
 */

public class TestProgramForIce {

	public static void println(String message) {
		System.out.println(message);
	}
	
	

	/** Host of the STUN/TURN and rendezvous servers. */
	public static String serverHost = "127.0.0.1";
	/** Port of the (first) STUN/TURN server; the peer test also uses the next port. */
	public static int serverPort = 50500;
	/** Local address the clients bind to. */
	public static String localAddress = "127.0.0.1";

	/**
	 * Runs the peer test, or with "turnserver" first, the TURN server test; the other test
	 * methods are reached only by editing this call.
	 * Arguments: [turnserver] [server host] [server port] [local address]
	 */
	public static void main(String[] args) {
		boolean turnServer = args.length > 0 && args[0].equals("turnserver");
		int i = turnServer ? 1 : 0;
		if (args.length > i) serverHost = args[i];
		// A non-numeric port makes Integer.parseInt throw NumberFormatException, and main does not
		// catch it.
		if (args.length > i + 1) serverPort = Integer.parseInt(args[i + 1]);
		if (args.length > i + 2) localAddress = args[i + 2];

		if (turnServer) doTurnServerTest();
		else doPeerTest();

		
	}
	
	/**
	 * Creates a Stun bound to serverHost and serverPort and switches its TURN server
	 * role on. Returns without enabling it if construction throws.
	 */
	private static void doTurnServerTest() {
		Stun stun = null;

        try {        	
			// The server binds to serverHost and serverPort, which are the same values the clients
			// use as the server address.
			stun = new Stun(serverHost, serverPort);
        } 
        catch(Exception e) {
        	println("------------\n" + 
        			"------------ TEST PROGRAM: Creating TURN server failed\n" +
        			"------------");
        	return;
        }
        
        stun.enableTurnserver(true);

	}
	
	protected static void connectToTurn() {
		Stun stun = null;
		Response stunResponse = null;
		Vector addressesToBeExchanged;
		Vector remoteserverAddresses;
		Address stunServerAddress = null;

        try {        	
        	stunServerAddress = new Address(serverHost, serverPort);
             
			stun = new Stun(localAddress, 0);
        	// Unlike connectToStun, this asks for a TURN allocation, so the response also carries
        	// a relayed address.
        	stunResponse = stun.connectToTurnServer(stunServerAddress);
        	
        	addressesToBeExchanged = new Vector();
        	// The order here is the contract with the peer, which reads index 2 as the address to
        	// send to; in this method index 2 is the relayed address.
        	addressesToBeExchanged.add(stunResponse.getSourceAddress());
        	addressesToBeExchanged.add(stunResponse.getReflexiveAddress());
        	addressesToBeExchanged.add(stunResponse.getRelayedAddress());
        	
        	println("EXCHANGES ADDRESSES...");
        	remoteserverAddresses = exchangeAddresses(addressesToBeExchanged);
        	((Address)remoteserverAddresses.elementAt(2)).setAddress(serverHost);
        	// Passing true together with the server address tells Stun.send to route the data
        	// through the TURN server.
        	sendAndReceiveData(stun, (Address)remoteserverAddresses.elementAt(2), true, stunServerAddress);

        	stun.close();
        } 
        catch(Exception e) {
        	println("------------\n" + 
        			"------------ TEST PROGRAM: Failed\n" +
        			"------------");
        	return;
        }
        
        println("------------\n" + 
		"------------ TEST PROGRAM: Succeeded\n" +
		"------------");

	}
	
	
	protected static void connectToStun() {
		Stun stun = null;
		Response stunResponse = null;
		Vector addressesToBeExchanged;
		Vector remoteserverAddresses;
		Address stunServerAddress = null;

        try {        	
        	stunServerAddress = new Address(serverHost, serverPort);
             
			stun = new Stun(localAddress, 0);
        	stunResponse = stun.connectToStunServer(stunServerAddress);
        	
        	addressesToBeExchanged = new Vector();
        	addressesToBeExchanged.add(stunResponse.getSourceAddress());
        	addressesToBeExchanged.add(stunResponse.getReflexiveAddress());
        	// The reflexive address is added twice so that the list still has three entries and
        	// index 2, which the peer reads, holds a reflexive address.
        	addressesToBeExchanged.add(stunResponse.getReflexiveAddress());
        	
        	println("EXCHANGES ADDRESSES...");
        	remoteserverAddresses = exchangeAddresses(addressesToBeExchanged);
        	
        	// Passing false makes the send go directly to the peer rather than through a TURN
        	// server.
        	sendAndReceiveData(stun, (Address)remoteserverAddresses.elementAt(2), false, stunServerAddress);

        	stun.close();
        } 
        catch(Exception e) {
        	println("------------\n" + 
        			"------------ TEST PROGRAM: Failed\n" +
        			"------------");
        	return;
        }
        
        println("------------\n" + 
		"------------ TEST PROGRAM: Succeeded\n" +
		"------------");

	}
	

	private static void sendAndReceiveData(final Stun stun, Address clientAddress, final boolean turnServer, Address stunServerAddress) throws Exception {
		
		// This thread shares the stun object with the send loop below. It keeps printing incoming
		// data until stun.receive() returns null.
		Thread receiverThread = new Thread() {
			public void run() {
				DataMessage data = null;
				byte[] bytes;
				String message;
				while (true) {
					println("LISTENING...");
					data = stun.receive();
					if (data == null) break;
					println("RECEIVES DATA.");
			
					// Prints the message
					bytes = data.getData();
					message = "";
					// Bytes up to getLength() are turned into chars one at a time; no charset
					// decoding is done.
					for (int i = 0; i < data.getLength(); i++) {
						message += (char)bytes[i];
					}
					println(message);
				}
				
			}
		};
		receiverThread.start();		
		
		// Ten identical messages are sent, 20 ms apart.
		for (int i = 0; i < 10; i++) {
			
			byte[] tempData = new byte[32];
			String message = "CIAO: This is a RTP data message";
			tempData = message.getBytes();
			
			println("SENDING DATA to " + clientAddress + ".");
			stun.send(clientAddress, tempData, turnServer, stunServerAddress);
			println("DATA HAS BEEN SENT.");
			
			Thread.sleep(20);
		}
		
		// Keeps the program running for a while after sending.
		Thread.sleep(50000);
	}
	
	private static Vector exchangeAddresses(Vector addresses) {
		Socket sc;
		Vector vector=new Vector();
		int nro=0;
		try{
			
			// The rendezvous service is always reached on port 50005 of serverHost, whatever
			// serverPort is set to.
			sc=new Socket(InetAddress.getByName(serverHost),50005);
			OutputStream os=sc.getOutputStream();
			InputStream is=sc.getInputStream();
					
			println("SENDING ADDRESSES...");
			// OutputStream.write(int) sends only the low 8 bits, so the count travels as one byte
			// and a count of 256 would arrive as 0.
			os.write(addresses.size());
			for(int i=0;i<addresses.size();i++){
				Address address = (Address)addresses.elementAt(i);
				// Each address is sent as the text "host;port;". The reader relies on the leading
				// count, because the list has no terminator.
				os.write((address.getAddress() + ";" + address.getPort() + ";").getBytes());
			}
			println("DONE SENDING ADDRESSES.");
			
			println("RECEIVING ADDRESSES...");
			// If the stream has ended, read() returns -1, the loop does not run and an empty
			// vector is returned.
			nro=is.read();
			for (int i = 0; i < nro; i++) {
				// Gets the address and port and saves
				// them into an information array.
				String[]  information = new String[2];
				char c;
				for (int x = 0; x < information.length; x++) {
					information[x] = "";
					do {
						int r = is.read();
						if (r == -1) throw new IOException("End of stream while reading a field");
						c = (char)r;
						if (c != ';') information[x] += c;
					} while (c != ';');
				}
				
				// Creates a new address object from the returned string array
				Address remoteAddress = new Address(information[0], Integer.parseInt(information[1]));
				vector.addElement(remoteAddress);
			}
			println("DONE RECEIVING ADDRESSES.");
			
			
			is.close();
			os.close();
			sc.close();
			
		}catch(IOException e){
			// On an IOException, the addresses parsed so far are still returned. A caller reading
			// elementAt(2) from a shorter vector then throws, and its catch prints "Failed".
			e.printStackTrace();
			
		}	
		
		return vector;
		
	}
	
	private static void doPeerTest() {
		Vector<Address> serverAddresses = new Vector<Address>();
		Ice ice;
		Vector<Candidate> candidates = new Vector<Candidate>();
		// Two component IDs are passed, and the server list also has two entries, at serverPort
		// and serverPort + 1.
		short[] componentIDs = {1, 2};
		
		Address serverAddress0 = new Address(serverHost, serverPort);
		Address serverAddress1 = new Address(serverHost, serverPort + 1);
		
		serverAddresses.addElement(serverAddress0);
		serverAddresses.addElement(serverAddress1);
			

		Vector<String> hostAddresses = new Vector<String>();
		hostAddresses.addElement(localAddress);

		// Creates ICE.
		ice = new Ice(serverAddresses, hostAddresses, componentIDs, true);

		// Gathers candidates
		try {
			candidates = ice.gatherCandidates();
		}
		catch (Exception e) {
			println("------------\n" +
					"----------- TEST PROGRAM: Gathering Candidates failed.\n" +
					"------------");
			return;
		}
				
	}	
	
private static void doCloseTest(Ice ice) {
		
		try {
			// Any failure on close is printed rather than passed to the caller.
			ice.close();
			println("CLOSED!!");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private static void doSendAndReceiveTest(Ice ice, short[] componentIDs) {
		DataMessage data = null;
		byte[] tempData;
		String message;
		byte[] bytes;
		
// Raw data
		message = "\"Hi, I'm a data message sent from " + ice.getTransportAddress(componentIDs[0]) + "!\"";
		tempData = message.getBytes();
		byte[] dataToSend = tempData;
		
		try {
			ice.send(dataToSend, componentIDs[0]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		
		// This blocks on the first component only, the same component the message was sent on.
		data = ice.receive(componentIDs[0]);
		
		// Prints the message
		bytes = data.getData();
		message = "";
		for (int i = 0; i < data.getLength(); i++) {
			message += (char)bytes[i];
		}
		println(message);
	}
	
	// Exchanges the candidates with the test server over a socket.
	private static Vector<Candidate> exchangeCandidates(Vector<Candidate> localCandidates) {
		Socket sc;
		Vector<Candidate> remoteCandidates=new Vector<Candidate>();
		Candidate remoteCandidate;
		int numberOfRemoteCandidates=0;
		char c;
		
		try {
			sc = new Socket(InetAddress.getByName(serverHost),50005);
			OutputStream os = sc.getOutputStream();
			InputStream is = sc.getInputStream();

			// 1st phase
			// Writes number of local candidates.
			os.write(localCandidates.size());
			
			// Writes the Candidate objects to the stream.
			for (int i = 0; i < localCandidates.size(); i++) {
				Candidate c2 = localCandidates.elementAt(i);
				// Each candidate goes out as seven ';'-terminated fields in this order: host,
				// port, protocol, priority, foundation, component ID, type preference.
				os.write((c2.getTransportAddress().getAddress() + ";" 
						+ c2.getTransportAddress().getPort() + ";"
						+ c2.getTransportProtocol() + ";").getBytes());	
		
				os.write((c2.getPriority() + ";" 
						+ c2.getFoundationID() + ";"
						+ c2.getComponentID() + ";").getBytes());
				os.write((c2.getTypePreference() + ";").getBytes());
			}

			// To give some time to read the input. Maybe not necessary.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Receives the remote Candidate objects one by one.
			numberOfRemoteCandidates = is.read();
			for (int i = 0; i < numberOfRemoteCandidates; i++) {
				String[]  information = new String[7];
				for (int x = 0; x < information.length; x++) {
					information[x] = "";
					do {
						int r = is.read();
						if (r == -1) throw new IOException("End of stream while reading a field");
						c = (char)r;
						if (c != ';') {information[x] += c;}
					} while (c != ';');
				}
				// The fields map by position: 0 host, 1 port, 6 type preference as byte, 5
				// component ID as short, 3 priority as int, and 4 foundation as the string. Field
				// 2, the protocol, is read but not passed on.
				remoteCandidate = new Candidate(new Address(information[0], Integer.parseInt(information[1])),
						Byte.parseByte(information[6]),
						Short.parseShort(information[5]),
						Integer.parseInt(information[3]),
						information[4]);

				remoteCandidates.addElement(remoteCandidate);
			}
			
			// 2nd phase
			// To give some time to read the input. Maybe not necessary.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Writes number of local candidates.
			os.write(localCandidates.size());
			
		    // Writes the Candidate objects to the stream.
			for (int i = 0; i < localCandidates.size(); i++) {
				Candidate c2 = localCandidates.elementAt(i);
				os.write((c2.getTransportAddress().getAddress() + ";" 
						+ c2.getTransportAddress().getPort() + ";"
						+ c2.getTransportProtocol() + ";").getBytes());	
		
				os.write((c2.getPriority() + ";" 
						+ c2.getFoundationID() + ";"
						+ c2.getComponentID() + ";").getBytes());
				os.write((c2.getTypePreference() + ";").getBytes());
			}

			// The streams and socket are closed only after both phases have finished.
			is.close();
			os.close();
			sc.close();
		}catch(IOException e){
			// On an IOException, any remote candidates already parsed are still returned.
			e.printStackTrace();
		}	
		
		return remoteCandidates;	
	}
	
}
