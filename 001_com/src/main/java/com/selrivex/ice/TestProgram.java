/*
 * Runs a load test of ICE agents over the network. main starts a listener task, then runSenders
 * launches gatherer threads in pairs, pausing 3 s after each pair. Candidate offers and answers
 * are exchanged with a server over a TCP socket on port 50005, as a one-byte count followed by
 * ';'-terminated text fields. sendLoop sends numbered, padded messages through an agent at a fixed
 * delay, and receiveLoop reads the leading number of each message to track gaps. Both loops
 * address the agent with sharedKey[0], and the static counters are shared by every thread.
 */
package com.selrivex.ice;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class TestProgram
{
	public static int threadCount = 1;
	public static String serverHost = "testserver.example";
	public static String currentHost;
	public static int messageCount  = 200000000;
	public static int minLength           = 100;
	public static int sendDelayMs         = 150;

	/**
	 * A one-element array lets sendLoop and receiveLoop re-read the key on each pass; main sets it
	 * to 1 before any thread starts.
	 */
	final static short[] sharedKey = new short[1];
	public static int pendingCount = 0;

	public static Hashtable pendingByKey = new Hashtable();
	public static Hashtable resultsByKey = new Hashtable();
	public static long bytesSent        = 0;
	public static long packetsReceived  = 0;
	public static long packetCounter    = 0;
	public static int outOfOrderCount   = 0;

	public static void log(String message)
	{
		System.err.println(message);
	}
	
	public static void main(String[] args)
	{
		currentHost = serverHost;
		System.err.println(serverHost);
		sharedKey[0] = 1;
		startListener();
		runSenders();
	}

	/**
	 * Reads one byte at a time and returns the characters before the first ';'. If the stream ends
	 * first, or the connection fails, it prints the stack trace and returns null.
	 */
	private static String readServerToken()
	{
		try
		{
			Socket socket = new Socket(InetAddress.getByName("testserver.example"), 50005);
			InputStream is   = socket.getInputStream();

			String token = "";

			while (true)
			{
				int r = is.read();
				if (r == -1)
				{
					throw new EOFException();
				}
				char c = (char) r;
				if (c == ';')
				{
					break;
				}

				token = token + c;
			}

			is.close();
			socket.close();
			return token;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static void runSenders()
	{
		// Starts threadCount * 2 clients. With threadCount 1, clients 0 and 1 start, and the 3000
		// ms pause follows i = 1, because only odd i pauses.
		for (int i = 0; i < (threadCount * 2); i++)
		{
			final int cnt = i;
			startClient(cnt);

			if (i % 2 != 0)
			{
				// give server some time between candidates gathering.
				try
				{
					Thread.sleep(3000);
				}      // Candidates gathering timeout...
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private static void startClient(final int cnt)
	{
		new CandidateGatherer(cnt).start();
	}

	protected static void probeCandidates(Vector candidateList)
	{
		for (int i = 0; i < candidateList.size(); i++)
		{
			Candidate c = (Candidate) candidateList.elementAt(i);
			// Only candidates of type 100 are rebuilt, and the first one with an invalid address
			// ends the whole scan.
			if (c.getType() == 100)
			{
				String hostAddress = c.getAddress().getHost();
				if (isInvalidIp(hostAddress))
				{
					return;
				}

				// Integer.byteValue wraps values above 127, so an octet of 200 becomes -56, and
				// getByAddress reads that byte back as unsigned 200.
				String[] parts = hostAddress.split("\\.");
				byte[] address = new byte[4];
				address[0]= Integer.valueOf(parts[0]).byteValue();
				address[1]= Integer.valueOf(parts[1]).byteValue();
				address[2]= Integer.valueOf(parts[2]).byteValue();
				address[3]= Integer.valueOf(parts[3]).byteValue();

				InetAddress hostIpAddress;
				try
				{
					hostIpAddress = InetAddress.getByAddress(address);
				} catch (UnknownHostException e)
				{
					e.printStackTrace();
					return;
				}

                hostAddress = hostIpAddress.getHostName();
				new Candidate(
						new TransportAddress(hostAddress, c.getAddress().getPort(), c.getAddress().getType()),
						c.getType(),
						65535,
						c.getComponentId(),
						c.getBase(),
						c.getRelated(),
						c.getHost(), c.getSocket());
			}
		}
	}

	/**
	 * Returns true unless the string is four dot-separated decimals, each in 0..255. For "10.0.0",
	 * the third pass finds no dot and throws. For "1.2.3.4.5", the tail "4.5" fails to parse. An
	 * empty part such as "1..2.3" fails too.
	 */
	private static boolean isInvalidIp(String hostAddress)
	{
		try
		{
			int startPos = 0;
			for (int i = 0; i < 3; i++)
			{
				if(hostAddress.indexOf('.', startPos) == -1)
				{
					throw new NumberFormatException();
				}
				int part = Integer.parseInt(hostAddress.substring(startPos, hostAddress.indexOf('.', startPos)));
				startPos = hostAddress.indexOf('.', startPos) + 1;
				if(part > 255 || part < 0)
				{
					throw new NumberFormatException();
				}
			}
			int part = Integer.parseInt(hostAddress.substring(startPos));
			if(part > 255 || part < 0)
			{
				throw new NumberFormatException();
			}

		}catch(NumberFormatException e)
		{
			return true;
		}
		return false;
	}

	private static void startListener()
	{
		new StartupTask().start();
	}

	protected static void startSender(IceAgent agent, int id, Vector candidateList)
	{
		new SenderThread(candidateList, agent, id).start();
	}

	protected static void reportUnresolvedStats()
	{
		throw new Error("Unresolved compilation problems: \n\tThe method getMessagesReceived() is undefined for the type P2pSipLogger\n\tThe method getMessagesSent() is undefined for the type P2pSipLogger\n\tThe method getBindingsReceived() is undefined for the type P2pSipLogger\n\tThe method getBindingsSent() is undefined for the type P2pSipLogger\n\tThe method getMessagesReceived() is undefined for the type P2pSipLogger\n\tThe method getMessagesSent() is undefined for the type P2pSipLogger\n\tThe method getBindingsReceived() is undefined for the type P2pSipLogger\n\tThe method getBindingsSent() is undefined for the type P2pSipLogger\n");
	}

	public static void removeNonZeroEntries(Vector offerList)
	{
		// Walking backwards keeps the indices still to be visited stable while elements are
		// removed, so only type 0 candidates remain.
		for (int i = offerList.size() - 1; i >= 0; i--)
		{
			if (((Candidate) offerList.elementAt(i)).getType() != 0)
			{
				offerList.removeElementAt(i);
			}
		}
	}

	// sends offer and returns server's answer.
	public static Vector exchangeWithServer(Vector offerList)
	{
		Vector answerList = new Vector();
		try
		{
			Socket       clientSocket = new Socket(InetAddress.getByName("testserver.example"), 50005);
			OutputStream os           = clientSocket.getOutputStream();
			InputStream  is           = clientSocket.getInputStream();

			// OutputStream.write(int) sends only the low eight bits, so the count holds only up to
			// 255.
			os.write(offerList.size());
			for (int i = 0; i < offerList.size(); i++)
			{
				Candidate c = (Candidate) offerList.elementAt(i);
				// Each candidate is sent as seven fields: host, port, transport, priority,
				// foundation, component id and type, each ending in ';'.
				String    t = c.getAddress().getHost() + ";" + c.getAddress().getPort() + ";" + c.getTransport() + ";";
				os.write(t.getBytes());

				t = c.getPriority() + ";" + c.getFoundation() + ";" + c.getComponentId() + ";";
				os.write(t.getBytes());

				t = c.getType() + ";";
				os.write(t.getBytes());
			}

			os.flush();

			// If the stream is already at end, read returns -1, the loop does not run and an empty
			// list is returned.
			int size = is.read();
			for (int i = 0; i < size; i++)
			{
				String[] token = new String[7];

				for (int j = 0; j < token.length; j++)
				{
					token[j] = "";
					while (true)
					{
						int r = is.read();
						if (r == -1)
						{
							throw new EOFException();
						}
						char c = (char) r;

						if (c == ';')
						{
							break;
						}

						token[j] = token[j] + c;
					}
				}

				// Tokens follow the sent order: 0 host, 1 port, 3 priority, 4 foundation, 5
				// component id, 6 type.
				Candidate candidate = new Candidate(new TransportAddress(token[0], Integer.parseInt(token[1])),
						Byte.parseByte(token[6]),
						Short.parseShort(token[5]),
						Integer.parseInt(token[3]),
						token[4]);

				answerList.addElement(candidate);
			}

			is.close();
			os.close();
			clientSocket.close();
			return answerList;
		} catch (Exception e)
		{
			// On any failure, the candidates parsed before it are still returned.
			e.printStackTrace();
		}

		return answerList;
	}

	public static void receiveLoop(IceAgent agent, short[] sharedKey)
			throws Exception
	{
		int    lastSeenCounter = 0;
		int    outOfOrderNow   = 0;
		int    packets         = 0;
		int    sec             = 0;
		int    outOfOrders         = 10;
		while (true)
		{
			DataMessage receiver = agent.getReceiver(sharedKey[0]);
			if(receiver == null)
			{
				throw  new Exception();
			}
			byte[]      b        = receiver.getData();
			String      msg      = "";
			boolean     b2       = true;
			String      strCount = "";
			// Leading digits of the message carry its sequence number
			for (int j = 0; j < receiver.getLength(); j++)
			{
				msg = msg + ((char) b[j]);
				if (Character.isDigit((char) b[j]) && b2)
				{
					strCount = strCount + (char) b[j];
				} else
				{
					b2 = false;
				}
			}

			int cnt = Integer.parseInt(strCount);
			// Trace: with lastSeenCounter 0, cnt 0 matches and lastSeenCounter moves to 1. Then
			// cnt 3 is larger, so the counters gain 2 and lastSeenCounter becomes 4. A later cnt 2
			// is smaller and decrements both out-of-order counts.
			if (cnt != lastSeenCounter)
			{
				if (cnt > lastSeenCounter)
				{
					packets += (cnt - lastSeenCounter);
					outOfOrderNow += (cnt - lastSeenCounter);
					outOfOrderCount += (cnt - lastSeenCounter);
					lastSeenCounter  = cnt + 1;
				}else
				{
					outOfOrderNow--;
					outOfOrderCount--;
				}
			}else
			{
				lastSeenCounter++;
				packets = 0;
			}

			packetsReceived++;

			// When sec passes the threshold, the threshold moves to sec + 10; for example, sec 11
			// moves it from 10 to 21.
			if(sec > outOfOrders )
			{
				outOfOrders = (sec + 10);
			}

			sec++;
		}
	}

	public static void sendLoop(IceAgent agent, short[] sharedKey, int id)
	{
		String adder = "th d from " + id;

		for (int mc = 0; mc < messageCount; mc++)
		{
			// "0th d from 0" has 12 characters and is padded with alternating x and y up to 100,
			// ending in y. A count of messages is kept rather than bytes.
			String msg = mc + adder;
			while (msg.length() < minLength)
			{
				msg = msg + "x";
				if(msg.length() < minLength)
				{
					msg = msg + "y";
				}
			}

			byte[] bData = msg.getBytes();
			try
			{
				agent.sendData(bData, sharedKey[0]);
				// Counts messages rather than bytes, and only those sent without an exception.
				bytesSent++;
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				Thread.sleep(sendDelayMs);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// After the last message, the loop waits 10 s and then calls closeAll; a failure there
			// is only printed.
			Thread.sleep(10000);
			agent.closeAll();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
