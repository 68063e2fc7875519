package com.ericsson.coap.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Response;

import java.net.DatagramSocket;
import java.net.URI;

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
