package com.ericsson.coap.example;

import com.ericsson.coap.core.DeleteRequest;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;

import com.ericsson.p2psip.m2m.M2MExample;

/**
 * Sends one CoAP request given on the command line and prints the response.
 */
public class SampleClient {

	/**
	 * Arguments: method, URI and an optional payload; M2MExample.coapmain runs the request.
	 */
	public static void main(String[] args) {
		M2MExample.coapmain(args);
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
