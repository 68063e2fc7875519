package com.ericsson.coap.example;

import com.ericsson.coap.core.Request;
import com.ericsson.coap.server.ServerEndpoint;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;

import java.net.SocketException;

public class ExampleServer extends ServerEndpoint {

	public ExampleServer() throws SocketException {
		this(DEFAULT_PORT);
	}

	public ExampleServer(int port) throws SocketException {
		super(port);
		
		// provide an instance of a resource
		add(new HelloWorldResource(this));
		
		// add resource of type StorageResource
		add(new StorageResource(this));
		// Each resource registers under the name passed to its own constructor, so two resources
		// here with the same name would collide in the server's resource tree.
		add(new ToUpperResource(this));
		add(new SeparateResource(this));
	}

	@Override
	public void handleRequest(Request request) {
		System.out.println("Incoming request:");
		request.prettyPrint();
		
		// The request is printed before dispatch, so the log shows it even when no resource
		// matches or the handler throws.
		super.handleRequest(request);
	}

	/**
	 * Serves the example resources on UDP port 5683, or on the port given as the first argument.
	 */
	public static void main(String[] args) throws SocketException {
		Logger.getInstance().setLevel(Log.LEVEL_WARNING);
		ExampleServer server = new ExampleServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("ExampleServer listening at port " + server.port());
	}
}
