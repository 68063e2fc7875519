package com.ericsson.jiam;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * A scripted SIP user agent on a UDP socket of 127.0.0.1: sends plain SIP requests as text,
 * waits for the final response, and answers a received request with 200 OK.
 */
class SipTestUa implements AutoCloseable {

    private static final Random RANDOM = new Random();

    private final DatagramSocket socket;
    private final String aor;

    SipTestUa(String aor) throws Exception {
        this.aor = aor;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
    }

    /** Sends a request from this UA's AOR to {@code to} at 127.0.0.1:{@code proxyPort}. */
    void send(String method, String requestUri, String to, String extraHeaders, String body, int proxyPort)
            throws Exception {
        int port = socket.getLocalPort();
        String user = aor.substring(4, aor.indexOf('@'));
        String msg = method + " " + requestUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + Math.abs(RANDOM.nextLong()) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <" + aor + ">;tag=" + Math.abs(RANDOM.nextInt()) + "\r\n"
                + "To: <" + to + ">\r\n"
                + "Call-ID: " + Math.abs(RANDOM.nextLong()) + "@127.0.0.1\r\n"
                + "CSeq: 1 " + method + "\r\n"
                + "Contact: <sip:" + user + "@127.0.0.1:" + port + ">\r\n"
                + extraHeaders
                + (body.isEmpty() ? "" : "Content-Type: text/plain\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), proxyPort));
    }

    /** The next message received within the time, or null. */
    String receive(int millis) throws Exception {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(millis);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    /** The status line of the first final (non-1xx) response received within the time, or null. */
    String finalResponse(int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String m = receive((int) Math.max(1, end - System.currentTimeMillis()));
            if (m != null && m.startsWith("SIP/2.0 ") && !m.startsWith("SIP/2.0 1")) {
                return m.substring(0, m.indexOf("\r\n")).trim();
            }
        }
        return null;
    }

    /** Answers a received request with 200 OK, sent back to 127.0.0.1:{@code proxyPort}. */
    void answerOk(String request, int proxyPort) throws Exception {
        StringBuilder resp = new StringBuilder("SIP/2.0 200 OK\r\n");
        for (String line : request.split("\r\n")) {
            if (line.trim().isEmpty()) {
                break;
            }
            String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim().toLowerCase();
            if (name.equals("via") || name.equals("from") || name.equals("to") || name.equals("call-id")
                    || name.equals("cseq")) {
                resp.append(line.trim()).append("\r\n");
            }
        }
        resp.append("Content-Length: 0\r\n\r\n");
        byte[] b = resp.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), proxyPort));
    }

    @Override
    public void close() {
        socket.close();
    }
}
