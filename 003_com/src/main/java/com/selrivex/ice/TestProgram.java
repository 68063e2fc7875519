/*
 * Runs pairs of ICE clients against one server host, then streams numbered test messages between
 * the two clients of each pair. Each client is created on its own thread: even ids use a TURN
 * server and keep only relayed candidates, odd ids use a STUN server. Each client puts its Ice and
 * candidates into the shared queue and candies tables and notifies the queue checker. When both
 * clients of the pair at the current even index are queued, the checker starts each one on its own
 * thread. That thread swaps candidates through the rendezvous port, advances index, runs
 * connectivity checks, and then sends and receives while the shared static counters are updated.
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

/**
 * Test program that simulates pairs of ICE clients.
 * 
 */
public class TestProgram {
    /** Number of TURN clients. */
    public static int nroOfTurnClients = 1;
    /** Address of a TURN server. */
    public static String turnAddress = "127.0.0.1";
    /** Port of the STUN/TURN server. */
    public static int serverPort = 50500;
    /** Port of the rendezvous server, on the TURN server's host. */
    public static int rendezvousPort = 50005;
    /** Local address the clients bind to; empty takes the first non-loopback interface. */
    public static String localAddress = "127.0.0.1";
    /** Address of a STUN server. */
    public static String stunAddress;
    /** Number of messages that is sent. */
    public static int messagesToSend = 200000000;
    /** Size of each message. */
    public static int messageSize = 100;
    /** Interval between one sending. */
    public static int sendInterval = 150;
    /** Components */
    static final short[] componentIDs = new short[1];
    /** Index of a queue. */
    public static int index = 0;
    /** For queueing ICEs, other candidate is given when connectivity checks starts */
    public static Hashtable<String, Ice> queue = new Hashtable<String, Ice>();
    /** For queueing candidates */
    public static Hashtable<String, Vector<Candidate>> candies = new Hashtable<String, Vector<Candidate>>();
    /** Messages sent. */
    public static long messagesSent = 0;
    /** Messages received. */
    public static long messagesReceived = 0;
    /** Checks that have ended. */
    public static long checksEnded = 0;
    /** Number of messages/packets that is not received. */
    public static int allDropped = 0;


    /**
     * Prints string to standard error.
     * 
     * @param text
     *            text to print
     */
    public static void println(final String text) {
        System.err.println(text);
    }

    /**
     * Starts test.
     * 
     * @param args
     *            command-line parameters
     */
    public static void main(final String[] args) {
       // Arguments: [server host] [STUN/TURN port] [rendezvous port] [local address]
       if (args.length > 0) turnAddress = args[0];
       // A non-numeric port throws NumberFormatException out of main before any thread is started.
       if (args.length > 1) serverPort = Integer.parseInt(args[1]);
       if (args.length > 2) rendezvousPort = Integer.parseInt(args[2]);
       if (args.length > 3) localAddress = args[3];
       // STUN and TURN share one host and one port, so odd and even clients only differ in the
       // server type passed to Address.
       stunAddress = turnAddress;
        System.err.println(turnAddress);
  	  
        // Component 1 is the only component; every send and receive below uses componentIDs[0].
        componentIDs[0] = 1;
        // The checker is started before any client, but it re-reads the tables on every loop pass,
        // so a client queued before the checker first waits is still found.
        startQueueChecker();
        startCreatingClients();
    }

    /**
     * Reads TURN address from the test server, terminated by ';'.
     * 
     * @return TURN address or null on error
     */
    private static String receiveTurnAddress() {
        String address = "";

        try {
            Socket sc = new Socket(InetAddress.getByName(turnAddress), rendezvousPort);
            InputStream is = sc.getInputStream();
            while (true) {
                // read() returning -1 at end of stream ends the read with an EOFException.
                int r = is.read();
                if (r == -1) {
                    throw new EOFException();
                }
                char ch = (char) r;
                if (ch == ';') {
                    break;
                }
                address += ch;
            }
            // Bytes after the first ';' are left unread when the socket is closed.
            is.close();
            sc.close();
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned on any connection or read failure, including a stream that ends before
        // a ';'.
        return null;

    }

    /**
     * Starts creating clients (peers).
     */
    private static void startCreatingClients() {
        // With nroOfTurnClients = 1 this creates ids 0 and 1; createClient returns at once, and
        // the 3 s pause after each odd id spaces out the pairs.
        for (int i = 0; i < nroOfTurnClients * 2; i++) {
            final int temp = i;
            createClient(temp);
            if (temp % 2 != 0) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a client with certain ID.
     * 
     * @param temp
     *            ID
     */
    private static void createClient(final int temp) {
        Thread thread = new Thread() {
            public void run() {
                Vector<Address> servers = new Vector<Address>();

                Address server;
                // Even ids get a TURN server and odd ids a STUN server, both on serverPort.
                if (temp % 2 == 0) {
                    server = new Address(turnAddress, serverPort,
                            Address.TURN_SERVER);
                } else {
                    server = new Address(stunAddress, serverPort, Address.STUN_SERVER);
                }
                servers.addElement(server);

                Vector<String> hosts = new Vector<String>();
                // An empty localAddress leaves the host list empty and lets Ice choose the local
                // host.
                if (localAddress.length() > 0) hosts.addElement(localAddress);

                Ice ice;
                if (temp % 2 == 0) {
                    ice = new Ice(servers, hosts, componentIDs, true);
                } else {
                    ice = new Ice(servers, hosts, componentIDs, false);
                }

                Vector<Candidate> candidates;
                try {
                    candidates = ice.gatherCandidates();
                    if (temp % 2 == 0) {
                        // Even clients keep only relayed candidates, so their side of the pair is
                        // reached only through the TURN relay.
                        onlyRelayedCandidates(candidates);
                    }
                } catch (Exception e) {
                    TestProgramForIce
                            .println("------------\n"
                                    + "----------- TEST PROGRAM: Gathering Candidates failed for client "
                                    + temp + ".\n------------");
                    // A client whose gathering fails is never queued, so the checker never starts
                    // its pair and keeps waiting.
                    return;
                }

                // Both tables are written under the queue monitor that the checker waits on; the
                // key is the decimal id, e.g. "0".
                synchronized (queue) {
                    candies.put(Integer.toString(temp), candidates);
                    queue.put(Integer.toString(temp), ice);
                    queue.notify();
                }
            }
        };
        thread.start();
    }

    /**
     * Changes address of host candidates to host name.
     * 
     * @param candidates
     *            list of candidates
     */
    protected static void changeToHostName(final Vector<Candidate> candidates) {
        for (int i = 0; i < candidates.size(); i++) {
            Candidate candidate = candidates.elementAt(i);
            if (candidate.getTypePreference() == 100) {
                String address = candidate.getTransportAddress().getAddress();
                if (isHostName(address) == true) {
                    // This returns from the whole method at the first host candidate that already
                    // has a host name, leaving the candidates after it unchanged.
                    return;
                }
                // A dotted IPv4 text is split into four octets; byteValue() wraps values above
                // 127, e.g. 192 becomes -64, which is the signed byte getByAddress expects.
                String[] splitted = address.split("\\.");
                byte[] addr = new byte[4];
                addr[0] = Integer.valueOf(splitted[0]).byteValue();
                addr[1] = Integer.valueOf(splitted[1]).byteValue();
                addr[2] = Integer.valueOf(splitted[2]).byteValue();
                addr[3] = Integer.valueOf(splitted[3]).byteValue();
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByAddress(addr);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return;
                }
                // getHostName performs a reverse lookup and falls back to the textual IP when none
                // is found.
                String hostName = inetAddress.getHostName();
                candidate = new Candidate(new Address(hostName, candidate
                        .getTransportAddress().getPort(), candidate
                        .getTransportAddress().getServerType()), candidate
                        .getTypePreference(), 65535, candidate
                        .getComponentID(), candidate.getBase(), candidate
                        .getServerAddress(), candidate.getHostAddress(),
                        candidate.getStun());
                // The rebuilt candidate replaces the old one at the same index, so the list order
                // is kept.
                candidates.setElementAt(candidate, i);
            }
        }
    }

    /**
     * Checks if address is host name.
     * 
     * @param address
     *            address to be checked
     * @return true if address is host name
     */
    private static boolean isHostName(final String address) {

        try {
            int i = 0;
            int j = 0;

            while (i < 3) {
                if (address.indexOf('.', j) == -1) {
                    throw new NumberFormatException();
                }

                // Parses the text from j up to the next dot; an empty part such as in "1..2.3"
                // throws and counts as a host name.
                int tempInt = Integer.parseInt(address.substring(j, address
                        .indexOf('.', j)));

                // Moves j past the dot just used, so the next part starts after it.
                j = address.indexOf('.', j);
                j++;
                i++;

                if (tempInt > 255 || tempInt < 0) {
                    throw new NumberFormatException();
                }

            }

            int tempInt = Integer.parseInt(address.substring(j));
            if (tempInt > 255 || tempInt < 0) {
                throw new NumberFormatException();
            }
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Waits until candidates and ice are queued, and then remove from queue.
     */
    private static void startQueueChecker() {
        Thread thread = new Thread() {
            public void run() {

                // The outer monitor is held for the whole loop; the inner synchronized is
                // re-entrant, and queue.wait() is the only point where the clients can get the
                // lock.
                synchronized (queue) {
                    // index is advanced only by startIce threads, one step per started client, so
                    // the loop ends once every pair has passed candidate exchange.
                    while (index < 2 * nroOfTurnClients) {

                        try {
                            synchronized (queue) {
                                // A pair starts only when index is even and both index and index +
                                // 1 are queued, so clients always run as (0,1), (2,3) and so on.
                                if (queue
                                        .containsKey(Integer.toString(index))
                                        && queue.containsKey(Integer
                                                .toString(index + 1))
                                        && index % 2 == 0) {

                                    // startIce returns at once; once the entries are removed, the
                                    // next pass finds nothing and waits until the started threads
                                    // advance index and notify.
                                    startIce(queue.get(Integer
                                            .toString(index)), index, candies
                                            .get(Integer.toString(index)));
                                    queue.remove(Integer.toString(index));
                                    candies.remove(Integer.toString(index));

                                    startIce(
                                            queue.get(Integer
                                                    .toString(index + 1)),
                                            index + 1, candies.get(Integer
                                                    .toString(index + 1)));
                                    queue.remove(Integer.toString(index + 1));
                                    candies.remove(Integer.toString(index + 1));
                                } else {
                                    queue.wait();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here leads to another wait instead of ending the
                            // checker loop.
                            try {
                                queue.wait();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                }
            }

        };
        thread.start();
    }

    /**
     * Starts connectivity checks.
     * 
     * @param ice
     *            one side of ICE
     * @param temp ID of a client
     * @param candidates
     *            candidates of that client
     */
    protected static void startIce(final Ice ice, final int temp,
            final Vector<Candidate> candidates) {
        Thread thread = new Thread() {
            public void run() {
                // Blocks on the rendezvous server until the remote side's candidates come back; on
                // failure the list may be empty or partial.
                Vector<Candidate> remoteCandidates = exchangeCandidates(candidates);
                // Both clients of a pair step index once each, so after the pair index points at
                // the next even id.
                index++;
                synchronized (queue) {
                    // Wakes the checker so it can test the pair at the new index.
                    queue.notify();
                }
                try {
                    ice.startConnectivityChecks(remoteCandidates);
                } catch (Exception e) {
                    TestProgramForIce
                            .println("------------\n"
                                    + "------------ TEST PROGRAM: Ice connectivity checks failed.\n"
                                    + "-----------");
                    System.err.println("Checks fail for " + temp);
                    // Counts both failures and successes. Once every client has ended,
                    // startMessageCounter() is called.
                    checksEnded++;
                    System.err.println("Checks ended for " + checksEnded);

                    // With one pair, the second client to finish brings checksEnded to 2 and
                    // starts the counter; failures and successes count alike.
                    if (checksEnded >= nroOfTurnClients * 2) {
                        startMessageCounter();
                    }
                    return;
                }
                System.err.println("Checks succeed for " + temp);
                checksEnded++;
                System.err.println("Checks ended for " + checksEnded);
                if (checksEnded >= nroOfTurnClients * 2) {
                    startMessageCounter();
                }
                // receive in separate thread
                Thread receiver = new Thread() {
                    public void run() {
                        try {
                            receive(ice, componentIDs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                receiver.start();
                // Sending blocks this thread until messagesToSend messages have been sent and the
                // session is closed.
                send(ice, componentIDs, temp);
            }
        };
        thread.start();
    }

    /**
     * Starts a thread that prints the message counters every 10 s: data messages sent and
     * received by all clients (and received since the last print), those counted as dropped, and
     * the STUN requests and retransmissions sent since the checks started.
     */
    protected static void startMessageCounter() {
        Thread counter = new Thread() {
            public void run() {
                // Keeps the previous total, so a print after totals of 500 and then 620 reports
                // "120 new".
                long lastReceived = 0;
                while (true) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The counter is read once, so the total and the delta in the same line agree.
                    long received = messagesReceived;
                    println("------------ TEST PROGRAM: Messages sent " + messagesSent
                            + ", received " + received + " (" + (received - lastReceived)
                            + " new), dropped " + allDropped + "; STUN requests sent "
                            + StunTransaction.getNroOfMessagesSent() + ", retransmissions "
                            + StunTransaction.getRetransmissionsSent());
                    lastReceived = received;
                }
            }
        };
        // As a daemon, the counter does not keep the JVM running after the other threads end.
        counter.setDaemon(true);
        counter.start();
    }

    /**
     * Removes all but relayed candidates.
     * 
     * @param candidates
     *            candidates to be removed from
     */
    public static void onlyRelayedCandidates(final Vector<Candidate> candidates) {
        // Walking backwards means that removing an element does not shift the elements still to be
        // visited.
        for (int i = candidates.size() - 1; i >= 0; i--) {
            Candidate candidate = candidates.elementAt(i);
            if (candidate.getTypePreference() != Candidate.RELAYED_TYPE) {
                candidates.removeElementAt(i);
            }
        }
    }

    /**
     * Local candidates are sent to remote host and vice versa.
     * 
     * @param localCandidates
     *            Local candidates that are sent to remote host.
     * @return Remote candidates that are received.
     */
    public static Vector<Candidate> exchangeCandidates(
            final Vector<Candidate> localCandidates) {
        Vector<Candidate> remoteCandidates = new Vector<Candidate>();
        try {
            Socket sc = new Socket(InetAddress.getByName(turnAddress), rendezvousPort);
            OutputStream os = sc.getOutputStream();
            InputStream is = sc.getInputStream();

            // write(int) sends only the low 8 bits, so the count is one byte; 256 candidates would
            // be sent as 0.
            os.write(localCandidates.size());
            for (int i = 0; i < localCandidates.size(); i++) {
                Candidate candidate = localCandidates.elementAt(i);
                // Each candidate becomes seven ';'-terminated text fields: address, port,
                // protocol, priority, foundation, component and type preference.
                os.write((candidate.getTransportAddress().getAddress() + ";" + candidate
                        .getTransportAddress().getPort() + ";" + candidate
                        .getTransportProtocol() + ";").getBytes());
                os.write((candidate.getPriority() + ";" + candidate
                        .getFoundationID() + ";" + candidate.getComponentID() + ";")
                        .getBytes());
                os.write((candidate.getTypePreference() + ";").getBytes());
            }
            os.flush();

            // A stream that has already ended returns -1, so no remote candidate is read.
            int numberOfRemoteCandidates = is.read();
            for (int i = 0; i < numberOfRemoteCandidates; i++) {
                // address;port;protocol;priority;foundation;component;type preference
                String[] strings = new String[7];
                for (int j = 0; j < strings.length; j++) {
                    int tempInt;
                    strings[j] = "";
                    while (true) {
                        // A peer that closes mid-field ends the read with an EOFException.
                        tempInt = is.read();
                        if (tempInt == -1) {
                            throw new EOFException();
                        }
                        if (tempInt == ';') {
                            break;
                        }
                        strings[j] += (char) tempInt;
                    }
                }
                // Field 2 (protocol) is read but not passed on; the address is built from fields 0
                // and 1, type preference from 6, component from 5, priority from 3 and foundation
                // from 4.
                Candidate remoteCandidate = new Candidate(new Address(strings[0],
                        Integer.parseInt(strings[1])), Byte
                        .parseByte(strings[6]), Short
                        .parseShort(strings[5]), Integer.parseInt(strings[3]),
                        strings[4]);

                remoteCandidates.addElement(remoteCandidate);
            }

            is.close();
            os.close();
            sc.close();
            return remoteCandidates;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failure, the candidates parsed so far are returned, possibly none.
        return remoteCandidates;
    }

    /**
     * Receives messages and counts dropped packets.
     * 
     * @param ice
     *            ICE to receive from
     * @param componentIDs
     *            components.
     * @throws Exception
     *             thrown
     */
    public static void receive(final Ice ice, final short[] componentIDs)
            throws Exception {
        // nextPacketIndex is the sequence number expected next; the sender numbers its packets
        // from 0.
        int nextPacketIndex = 0;
        int numberOfDroppedPackets = 0;

        int tempDroppedPackets = 0;

        int k = 0;
        int l = 10;
        while (true) {
            DataMessage datagram = null;
            String text = "";
            // A null from ice.receive ends the loop with an exception, which the receiver thread
            // prints.
            datagram = ice.receive(componentIDs[0]);

            if (datagram == null) {
                throw new Exception();
            }

            byte[] data = datagram.getData();
            text = "";
            boolean temp = true;
            String sNumber = "";
            // Only the leading digits form the sequence number; "17th d from 0xy" gives "17",
            // because 't' ends the run.
            for (int i = 0; i < datagram.getLength(); i++) {
                text += (char) data[i];
                if (Character.isDigit((char) data[i]) && temp == true) {
                    sNumber += (char) data[i];
                } else {
                    temp = false;
                }
            }

            // A payload that does not start with a digit gives an empty string, which throws here
            // and ends receiving.
            int number = Integer.parseInt(sNumber);

            // Expecting 17 and getting 20 adds 3 to the drop counts and next expects 21; a number
            // below the expected one is a late packet already counted as dropped, so the counts go
            // down by one.
            if (number != nextPacketIndex) {
                if (number > nextPacketIndex) {
                    tempDroppedPackets = tempDroppedPackets
                            + (number - nextPacketIndex);

                    numberOfDroppedPackets = numberOfDroppedPackets
                            + (number - nextPacketIndex);
                    allDropped = allDropped + (number - nextPacketIndex);
                    nextPacketIndex = number + 1;
                } else {
                    numberOfDroppedPackets--;
                    allDropped--;
                }
            } else {
                nextPacketIndex++;
                tempDroppedPackets = 0;
            }

            messagesReceived++;

            if (k > l) {
                l = k + 10;
            }
            k++;
        }
    }

    /**
     * Send messages.
     * 
     * @param ice
     *            ICE to send with
     * @param componentIDs
     *            components
     * @param temp
     *            ID of a client
     */
    public static void send(final Ice ice, final short[] componentIDs, final int temp) {
        // The payload is the index followed by this text, e.g. "3th d from 1" for i = 3 from
        // client 1, which receive() parses back.
        String message = "th d from " + temp;

        for (int i = 0; i < messagesToSend; i++) {
            String data = i + message;

            // Appends 'x' and 'y' in turn until messageSize is reached, e.g. 12 characters padded
            // to 15 gain "xyx"; longer text is not cut.
            while (data.length() < messageSize) {
                data = data + "x";
                if (data.length() < messageSize) {
                    data = data + "y";
                }
            }

            // All characters are ASCII, so each one becomes one byte in the default charset.
            byte[] dataToSend = (data).getBytes();

            try {
                ice.send(dataToSend, componentIDs[0]);
                // Only sends that did not throw are counted, so failed sends leave gaps that the
                // receiver counts as dropped.
                messagesSent++;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(sendInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Waits 10 s after the last send before closing the session.
            Thread.sleep(10000);
            ice.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
