/*
 * Starts a P2P4M2MCE engine, stores the -c config path in P2P4M2MCE.CONFIG_FILE before
 * constructing the engine, and publishes the engine in a local Java RMI registry under the name
 * M2MCE. main then drives the engine directly as a test: it joins, then prints the update list and
 * the book, then looks up the address of node0, with one-second pauses between the steps. Finally
 * it uses that address to run the same CoAP client logic as M2MExample, sending a GET to the
 * node's /.well-known/core.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.coap.OptionName;
import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Resource;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.example.SampleClient;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class M2MExampleRmi
{

	public static void main(String[] args) throws InterruptedException, RemoteException 
	{
		
		// At least one argument is required; the config path must directly follow -c because
		// args[1] is read without another length check.
		if(args.length<1)
		  {
			  System.err.println("Wrong number of arguments. Usage: java -jar m2mce.jar -c config_file.txt ");
			  System.exit(1);
		  }
		  
		  int i=0;
		  
		  String argument = args[i++];
		  if(argument.equals("-c"))
		  { 
			  P2P4M2MCE.CONFIG_FILE = args[i];
		  }
		  else
		  {
				System.err.println("ERROR: -c is missing");
				return;
		  }
		  
		  IM2M engine = null;
		  // If construction throws RemoteException, only the stack trace is printed and engine
		  // stays null while main carries on.
		  try {
		        engine = new P2P4M2MCE();
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		 
		    //Create a security manager if not existing
		    if (System.getSecurityManager() == null) {
		    	System.setSecurityManager(new RMISecurityManager());
		        System.out.println("Security manager installed.");
		    } else {
		        System.out.println("Security manager already exists.");
		    }
		     
		    // Start java RMI service    
		    Registry registry = null;
		    try {
		    	//Start java RMI registry on a local machine
		        registry = LocateRegistry.createRegistry(1099);
		        System.out.println("java RMI registry created.");
		    } catch (RemoteException e) {
		        //Java RMI registry already exists, use it
		        System.out.println("java RMI registry already exists.");
		        registry = LocateRegistry.getRegistry(1099);
		    }
		     
		    //Bind the java RMI service
		    String name = "M2MCE";
		    try {
		        // rebind replaces any object already bound under this name, so a restart does not
		        // fail on an old binding; any exception here ends main.
		        registry.rebind(name, engine);
		    } catch (Exception e) {
		        System.err.println("M2MCE RMI server binding error");
		        e.printStackTrace();
		        return;
		    }
		    System.out.println("M2MCE RMI server started with name " + name);
		    
		    
		    System.out.println("Starting test");
		    
		    
		    // Joins under the name of the engine's own proxy-node record; the boolean is passed as
		    // given.
		    engine.join(engine.getBookData().getPnode().getPn().getName(), true);
		    
		    // The steps are separated only by fixed one-second sleeps; main checks no result
		    // before moving on.
		    Thread.sleep(1000);
		    
		    UpdateList ul = engine.getUpdates();
		    System.out.println("Printing Update List: ");
		    ul.print();
		    
		    Thread.sleep(1000);
		    
		    Book nu = engine.getList();
		    System.out.println("Printing Book: ");
		    nu.print();
		    
		    Thread.sleep(1000);
		    
		    // If getIP returns null for node0, the toString call below throws
		    // NullPointerException.
		    IPEndpoint ip = engine.getIP("node0");
		    System.out.println("node0: "+ip.toString());
		    
		    // Only the IP address goes into the URI, with no port, so the client's default CoAP
		    // port is used instead of the port held in the endpoint.
		    String uri = "coap://"+ip.getIpAddress()+"/.well-known/core";
		    coapmain( new String[] { "GET", uri } );
}

	/**
	 * Takes the method, URI and optional payload as positional arguments, sends one request, and
	 * prints responses. It receives once, or keeps receiving while -l or OBSERVE is in effect,
	 * until a receive returns null.
	 */
	public static void coapmain(String[] args) 
	  {
	    String method = null;
	    String uri = null;
	    String payload = null;
	    boolean loop = false;

	    if (args.length == 0) 
	    {
	    	SampleClient.printInfo();
	    	return;
	    }

	    int idx = 0;
	    // Dash options do not count as positions, so only non-dash arguments advance idx; "-l" may
	    // therefore appear before or after the method and URI.
	    for (String arg : args) {
	      if (arg.startsWith("-")) {

	        if (arg.equals("-l"))
	          loop = true;
	        else System.out.println("Unrecognized option: "+arg);
	      } else {
	        switch (idx) {
	          case 0: method = arg.toUpperCase(); break;
	          case 1: uri = arg; break;
	          case 2: payload = arg; break;
	          default:
	            System.out.println("Unexpected argument: "+arg);
	        }
	        ++idx;
	      }
	    }
	    if (method == null) {
	      System.err.println("Method not specified");
	      return;
	    }

	    // An unknown method name makes SampleClient return null, and the run stops before any URI
	    // check.
	    Request request = SampleClient.getRequestForMethod(method);
	    if (request == null) {
	      System.err.println("Unknown method: "+method);
	      return;
	    } else if (method.equals("OBSERVE")) {
	      loop = true;
	      request.setOption(new Option(60,OptionName.OBSERVE));
	    }

	    if (uri == null) {
	      System.err.println("URI not specified");
	      return;
	    }

	    // append "/.well-known/core" for discovery if it is missing
	    if (method.equals("DISCOVER") && ! uri.endsWith("/.well-known/core"))
	      uri += "/.well-known/core";

	    try {
	      request.setURI(new URI(uri));
	    } catch (URISyntaxException e) {
	      System.err.println("Failed to parse URI: " + e.getMessage());
	      return;
	    }
	    request.setPayload(payload);
	    // Queueing must be enabled before execute so that the replies can be taken with
	    // receiveResponse in the loop below.
	    request.enableResponseQueue(true);

	    
	    try {
	      request.execute();
	    } catch (IOException e) {
	      System.err.println("Failed to execute request: " + e.getMessage());
	      return;
	    }

	    do {

	      System.out.println("Receiving response...");

	      Response response = null;
	      try {
	        response = request.receiveResponse();
	        // An empty acknowledgement is printed, then a second receive waits for the separate
	        // reply, all within one loop pass.
	        if (response!=null && response.isEmptyAck()) {
	          response.prettyPrint();
	          
	          // 1st response, waiting for separate response
	          System.out.println("Request acknowledged, waiting for separate response...");
	          response = request.receiveResponse();
	        }
	      } catch (InterruptedException e) 
	      {
	        System.err.println("Failed to receive response: " + e.getMessage());
	        return;
	      }

	      // A null response ends the loop even when looping is on, and the elapsed time since the
	      // request's timestamp is printed as a timeout.
	      if (response == null) {
	        long elapsed =  System.currentTimeMillis()-request.getTimestamp();
	        System.out.println("Request timed out (ms): "+elapsed);
	        break;
	      } 
	      response.prettyPrint();
	      System.out.println("Round Trip Time (ms): "+response.getRoundTripTime());
	      
	      // check if link format was returned
	      if (response.hasFormat(40)) 
	      {
	        Resource links = LinkFormat.parse(response.getPayloadString());

	        if (links != null) 
	        {
		          System.out.println("\nDiscovered resources:");
		          links.prettyPrint();
	        } 
	        else System.err.println("Failed to parse link format");
	      } 
	      else if (method.equals("DISCOVER")) System.out.println("Server error: Link format not specified");
	    } while (loop);
	    
	    System.out.println();
	  }

}
