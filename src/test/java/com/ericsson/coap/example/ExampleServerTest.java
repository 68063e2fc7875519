package com.ericsson.coap.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Message;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.endpoint.Endpoint;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExampleServerTest {

    private static Response send(Request request, String uri, String payload) throws Exception {
        request.setURI(new URI(uri));
        request.setPayload(payload);
        request.enableResponseQueue(true);
        request.execute();
        Response response = request.receiveResponse();
        assertNotNull("no response from " + uri, response);
        return response;
    }

    /** Its fields are set after the socket is bound, as ServerEndpoint's are. */
    private static class LateFieldsEndpoint extends Endpoint {
        private final BlockingQueue<Message> received;

        LateFieldsEndpoint(byte[] early) throws Exception {
            super(new DatagramSocket(0, InetAddress.getByName("127.0.0.1")), true);
            sendTo(port(), early);
            Thread.sleep(500);
            received = new LinkedBlockingQueue<Message>();
        }

        protected void receiveMessage(Message msg) {
            received.add(msg);
        }

        protected void transmissionFailed(Message msg) {
        }
    }

    private static void sendTo(int port, byte[] data) throws Exception {
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            client.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
        }
    }

    @Test
    public void datagramDuringConstructionDoesNotStopReceiving() throws Exception {
        byte[] get = new GetRequest().toCoapMessage().encode().getData();
        LateFieldsEndpoint endpoint = new LateFieldsEndpoint(get);
        try {
            sendTo(endpoint.port(), get);
            assertNotNull("the endpoint stopped receiving", endpoint.received.poll(5, TimeUnit.SECONDS));
        } finally {
            endpoint.close();
        }
    }

    @Test
    public void getPostAndNotFoundOnLoopback() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        ExampleServer server = new ExampleServer(port);
        try {
            String base = "coap://127.0.0.1:" + port + "/";

            Response hello = send(new GetRequest(), base + "helloWorld", null);
            assertEquals(ResponseCode.CONTENT, hello.getCode());
            assertEquals("Hello World! Some umlauts: \u00e4\u00f6\u00fc", hello.getPayloadString());

            Response upper = send(new PostRequest(), base + "toUpper", "hello");
            assertEquals("HELLO", upper.getPayloadString());

            assertEquals(ResponseCode.CONTENT, send(new GetRequest(), base + "/.well-known/core", null).getCode());

            Response missing = send(new GetRequest(), base + "noSuchResource", null);
            assertEquals(ResponseCode.NOT_FOUND, missing.getCode());
            assertEquals("4.04 Not Found", missing.getCodeString());
        } finally {
            server.close();
        }
    }
}
