package com.ericsson.coap.example;

import com.ericsson.coap.ContentType;
import com.ericsson.coap.OptionName;
import com.ericsson.coap.core.DeleteRequest;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Resource;
import com.ericsson.coap.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Sends one CoAP request given on the command line and prints the response.
 */
public class SampleClient {

	/**
	 * Arguments: method, URI and an optional payload.
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			printInfo();
			return;
		}
		String method = args[0].toUpperCase();
		Request request = getRequestForMethod(method);
		if (request == null) {
			System.err.println("Unknown method: " + method);
			return;
		}
		String uri = args[1];
		if (method.equals("DISCOVER") && !uri.endsWith("/.well-known/core"))
			uri += "/.well-known/core";
		if (method.equals("OBSERVE"))
			request.setOption(new Option(0, OptionName.OBSERVE));
		try {
			request.setURI(new URI(uri));
		} catch (URISyntaxException e) {
			System.err.println("Failed to parse URI: " + e.getMessage());
			return;
		}
		if (args.length > 2)
			request.setPayload(args[2]);
		request.enableResponseQueue(true);
		try {
			request.execute();
			Response response;
			do {
				response = request.receiveResponse();
				if (response != null && response.isEmptyAck()) {
					System.out.println("Request acknowledged, waiting for separate response...");
					response = request.receiveResponse();
				}
				if (response == null) {
					System.out.println("No response (timed out or server unreachable)");
					return;
				}
				response.prettyPrint();
				if (response.hasFormat(ContentType.LINK_FORMAT)) {
					Resource links = LinkFormat.parse(response.getPayloadString());
					if (links != null) {
						System.out.println("Discovered resources:");
						links.prettyPrint();
					} else {
						System.err.println("Failed to parse link format");
					}
				}
			} while (method.equals("OBSERVE"));
		} catch (IOException e) {
			System.err.println("Failed to execute request: " + e.getMessage());
		} catch (InterruptedException e) {
			System.err.println("Failed to receive response: " + e.getMessage());
		}
	}

	/**
	 * A new request for the method name; DISCOVER and OBSERVE are GETs. Null for other names.
	 */
	public static Request getRequestForMethod(String method) {
		if (method.equals("GET") || method.equals("DISCOVER") || method.equals("OBSERVE"))
			return new GetRequest();
		if (method.equals("POST"))
			return new PostRequest();
		if (method.equals("PUT"))
			return new PutRequest();
		if (method.equals("DELETE"))
			return new DeleteRequest();
		return null;
	}

	public static void printInfo() {
		System.out.println("CoAP sample client");
		System.out.println("Usage: SampleClient METHOD URI [PAYLOAD]");
		System.out.println("  METHOD  GET, POST, PUT, DELETE, DISCOVER (GET of /.well-known/core)");
		System.out.println("          or OBSERVE (GET, then every notification of the resource)");
		System.out.println("  URI     coap://host[:port]/path, port 5683 if none is given");
		System.out.println("  PAYLOAD text sent with POST and PUT");
		System.out.println("Example: SampleClient POST coap://127.0.0.1:5683/toUpper hello");
	}
}
