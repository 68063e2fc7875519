/*
 * Manual harness for the ICE classes; main runs only the gathering test, which builds an IceAgent
 * for two local ports with components 1 and 2 and calls gatherCandidates. The other tests obtain
 * addresses from a STUN or TURN server, swap them with a peer through a TCP rendezvous, and send a
 * burst of datagrams to the peer while a receiver thread listens. Both rendezvous helpers use one
 * wire format: a single count byte, then each value as text terminated by ';'. Each helper first
 * writes its own values, then reads the peer's back.
 */
package com.selrivex.ice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * The TestProgramForIce class is used to test the IceAgent.
 */
public class TestProgramForIce
{
    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    public static void log(String message)
    {
        System.out.println(message);
    }

    public static void main(String[] args)
    {
        runGatheringTest();
    }

    private static void testTurnServerCreation()
    {
        StunClient clientSocket = null;
        try
        {
            clientSocket = new StunClient("10.0.0.217", 50500);
        }
        catch (Exception e)
        {
            log("------------\n------------ TEST PROGRAM: Creating TURN server failed\n------------");
            return;
        }
        clientSocket.setRelayEnabled(true);
    }

    protected static void runExchangeTest()
    {
        try
        {
            TransportAddress relayServer = new TransportAddress("203.0.113.10", 50500);

            StunClient clientSocket = new StunClient("10.0.0.217", 0);
            // The three addresses are sent in the order source, mapped, other, so index 2 of the
            // peer's list is its other address when the peer runs the same code.
            StunResponse response = clientSocket.connectToTurn(relayServer);

            Vector addresses = new Vector();
            addresses.add(response.getSourceAddress());
            addresses.add(response.getMappedAddress());
            addresses.add(response.getOtherAddress());

            log("EXCHANGES ADDRESSES...");
            Vector exchangedAddresses = exchangeAddresses(addresses);

            // exchangeAddresses returns an empty or partial list on I/O failure, so fewer than
            // three entries make elementAt throw, and the catch below logs Failed.
            TransportAddress peerTranslated = (TransportAddress) exchangedAddresses.elementAt(2);
            // The host is replaced before sending, so only the peer's port is taken from the
            // exchange.
            peerTranslated.setHost("gateway.example");

            sendData(clientSocket, peerTranslated, true, relayServer);

            clientSocket.close();
        }
        catch (Exception e)
        {
            log("------------\n------------ TEST PROGRAM: Failed\n------------");
            return;
        }
        // Reached only when every step, including close, returned normally.
        log("------------\n------------ TEST PROGRAM: Succeeded\n------------");
    }

    protected static void runPlanetLabTest()
    {
        try
        {
            TransportAddress stunServer = new TransportAddress("testserver.example", 50500);
            StunClient stun1 = new StunClient("10.0.0.217", 0);
            StunResponse response = stun1.connectToStun(stunServer);

            Vector addresses = new Vector();
            addresses.add(response.getSourceAddress());
            addresses.add(response.getMappedAddress());
            // The mapped address is added twice, so index 2 for a peer running this test is its
            // mapped address, which is then reached directly with viaRelay false.
            addresses.add(response.getMappedAddress());

            log("EXCHANGES ADDRESSES...");
            Vector exchangedAddresses = exchangeAddresses(addresses);

            TransportAddress peerTranslated = (TransportAddress) exchangedAddresses.elementAt(2);

            sendData(stun1, peerTranslated, false, stunServer);
            stun1.close();
        }
        catch (Exception e)
        {
            log("------------\n------------ TEST PROGRAM: Failed\n------------");
            return;
        }
        log("------------\n------------ TEST PROGRAM: Succeeded\n------------");
    }

    /**
     * Starts the receiver thread before the first send and sends ten copies of a fixed text 20 ms
     * apart. It then sleeps 50 seconds while the receiver keeps running, and any send error
     * propagates to the caller.
     */
    private static void sendData(
        StunClient clientSocket,
        TransportAddress peerAddress,
        boolean viaRelay,
        TransportAddress relayAddress
        ) throws Exception
    {
        ReceiveThread2 receiver = new ReceiveThread2(clientSocket);
        receiver.start();

        for (int i = 0; i < 10; i++)
        {
            byte[] buffer = new byte[32];

            buffer = ("CIAO: This is a RTP data message").getBytes();

            // Send data to peer

                log("SENDING DATA to " + peerAddress + ".");
                clientSocket.sendDatagram(peerAddress, buffer, viaRelay, relayAddress);
                log("DATA HAS BEEN SENT.");

            Thread.sleep(20);
        }

        Thread.sleep(50000);
    }

    private static Vector exchangeAddresses(Vector addresses)
    {
        Vector exchangedAddresses = new Vector();

        try
        {
            Socket socket =
                new Socket(InetAddress.getByName("testserver.example"), 50005);

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // Send the addresses
            log("SENDING ADDRESSES...");
            // OutputStream.write(int) sends only the low eight bits, so the count frames correctly
            // only for fewer than 256 addresses.
            out.write(addresses.size());
            // Each address goes out as host;port; so host h with port 5 becomes h;5;.
            for (int i = 0; i < addresses.size(); i++)
            {
                TransportAddress address = (TransportAddress) addresses.elementAt(i);

                // Protect String fields (host) with ';', needed to decode received String
                out.write((address.getHost()+";"+address.getPort()+";").getBytes());
            }
            log("DONE SENDING ADDRESSES.");

            // Receive the addresses

            log("RECEIVING ADDRESSES...");
            String[] values;

            // read returns -1 at end of stream, so the loop does not run and an empty list comes
            // back.
            int size = in.read();
            for (int i = 0; i < size; i++)
            {
                values = new String[2];
                for (int j = 0; j < values.length; j++)
                {
                    values[j] = "";
                    int c;
                    // Bytes are appended one at a time as chars, so only single-byte characters
                    // arrive as sent, and a ';' inside a host would split the field.
                    while ((c = in.read()) != ';')
                    {
                        if (c == -1)
                        {
                            // Caught below, where the stack trace is printed and the addresses
                            // decoded so far are returned.
                            throw new IOException("End of stream while reading address field");
                        }
                        values[j] += (char)c;
                    }
                }

                // A non-numeric port throws NumberFormatException, which the IOException catch
                // does not handle, so it reaches the caller.
                exchangedAddresses.addElement(
                    new TransportAddress(values[0], Integer.parseInt(values[1])));
            }
            log("DONE RECEIVING ADDRESSES.");

            in.close();
            out.close();
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return exchangedAddresses;
    }

    private static void runGatheringTest()
    {
        short[] componentIds;

        Vector localAddresses = new Vector();
        TransportAddress localAddress = new TransportAddress("10.0.0.127", 50500);
        TransportAddress localAddress2 = new TransportAddress("10.0.0.127", 50501);
        localAddresses.addElement(localAddress);
        localAddresses.addElement(localAddress2);
        componentIds = new short[2];
        componentIds[0] = 1;
        componentIds[1] = 2;

        IceAgent remoteAgent = new IceAgent(localAddresses, componentIds, true);

        Vector resultCandidates = new Vector();

        try
        {
            // First, gather candidates
            remoteAgent.gatherCandidates();
        }
        catch (Exception e)
        {
            // A gathering failure ends the test after this log line; success prints nothing.
            log("------------\n----------- TEST PROGRAM: Gathering Candidates failed.\n------------");
            return;
        }
    }

    private static void closeAgent(IceAgent agent)
    {
        // Then close everything
        try
        {
            // Exceptions from closeAll are printed and not rethrown.
            agent.closeAll();
            log("CLOSED!!");
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    private static void sendTestMessage(IceAgent agent, short[] componentIds)
    {
        byte[] dataBuffer =
            ("\"Hi, I\'m a data message sent from "+agent.
                getTransportAddress(componentIds[0])+"!\"").getBytes();

        try
        {
            // Then we send a test message
            agent.sendData(dataBuffer, componentIds[0]);
        }
        catch (Exception e2)
        {
            // A failed send is only printed, and the method still goes on to read from the
            // receiver.
            e2.printStackTrace();
        }


        // Check for incoming data messages on a component and print them
        DataMessage message = null;
        String messageString = "";
        String temp = "";

        // The DataMessage holds a copy of exactly getLength bytes, so the loop below stays inside
        // the array.
        message = agent.getReceiver(componentIds[0]);

        dataBuffer = message.getData();
        for (int i = 0; i < message.getLength(); i++)
        {
            temp += (char)dataBuffer[i];
        }
        log(temp);
    }

    private static Vector exchangeCandidates(Vector candidates)
    {
        Vector exchangedCandidates = new Vector();
        try
        {
            Socket socket =
                new Socket(InetAddress.getByName("testserver.example"), 50005);

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // Send the candidates
            // Protect String fields (type and foundation) with ';',
            // needed to decode received String
            out.write(candidates.size());
            // Each candidate goes out as seven ';'-terminated fields: host, port, transport,
            // priority, foundation, component id, type. The byte type is written as decimal text,
            // e.g. 126;.
            for (int i = 0; i < candidates.size(); i++)
            {
                Candidate candidate = (Candidate) candidates.elementAt(i);
                // First address and transport
                out.write((candidate.getAddress().getHost()+";"+candidate.getAddress().getPort()+
                           ";"+candidate.getTransport()+";").getBytes());
                out.write((candidate.getPriority()+";"+
                           candidate.getFoundation()+";"+
                           candidate.getComponentId()+";").getBytes());
                out.write((candidate.getType()+";").getBytes());
            }

            try
            {
                // Pauses before reading the peer's reply; an interrupt is only printed.
                Thread.sleep(500);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            String[] values;

            int size = in.read();
            for (int i = 0; i < size; i++)
            {
                values = new String[7];
                for (int j = 0; j < values.length; j++)
                {
                    values[j] = "";
                    int c;
                    while ((c = in.read()) != ';')
                    {
                        if (c == -1)
                        {
                            throw new IOException("End of stream while reading candidate field");
                        }
                        values[j] += (char)c;
                    }
                }

                // Fields map back by position: values[3] is priority, values[4] foundation,
                // values[5] component id and values[6] type. values[2], the transport, is read but
                // not passed on, since Candidate reports UDP regardless.
                exchangedCandidates.addElement(new Candidate(
                    new TransportAddress(values[0], Integer.parseInt(values[1])),
                    Byte.parseByte(values[6]),
                    Short.parseShort(values[5]),
                    Integer.parseInt(values[3]),
                    values[4]));
            }

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e2)
            {
                e2.printStackTrace();
            }

            // Send the candidates for test purposes
            // Protect String fields (type and foundation) with ';',
            // needed to decode received String
            out.write(candidates.size());
            // The same local list is written a second time, after the peer's candidates have been
            // read.
            for (int i = 0; i < candidates.size(); i++)
            {
                Candidate candidate = (Candidate) candidates.elementAt(i);
                // First address and transport
                out.write((candidate.getAddress().getHost()+";"+candidate.getAddress().getPort()+
                           ";"+candidate.getTransport()+";").getBytes());
                out.write((candidate.getPriority()+";"+
                           candidate.getFoundation()+";"+
                           candidate.getComponentId()+";").getBytes());
                out.write((candidate.getType()+";").getBytes());
            }

            in.close();
            out.close();
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // On IOException, the candidates parsed so far are returned.
        return exchangedCandidates;
    }
}
