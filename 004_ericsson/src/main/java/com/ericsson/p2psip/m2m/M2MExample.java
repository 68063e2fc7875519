package com.ericsson.p2psip.m2m;

import com.ericsson.coap.OptionName;
import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Resource;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.example.SampleClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class M2MExample 
{
	
	  /*
	   * Runs a CoAP request from the arguments: method, URI and optional payload.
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

	    // SampleClient maps the method name to a request object; a name it does not know gives
	    // null, which ends the run.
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
	    // Response queueing is switched on before execute so that receiveResponse below can
	    // collect the replies.
	    request.enableResponseQueue(true);

	    
	    try {
	      request.execute();
	    } catch (IOException e) {
	      System.err.println("Failed to execute request: " + e.getMessage());
	      return;
	    }

	    // The body runs at least once; with loop set it repeats until a receive yields null, which
	    // is reported as a timeout measured from the request's timestamp.
	    do {

	      System.out.println("Receiving response...");

	      Response response = null;
	      try {
	        response = request.receiveResponse();
	        // An empty acknowledgement means the real reply comes separately, so a second receive
	        // is done within the same pass.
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

	  public static void main(String[] args) throws InterruptedException
	  {
		  
		  // Expects the pair -c path; args[1] is read straight after -c with no further length
		  // check.
		  if(args.length<1)
		  {
			  System.err.println("Wrong number of arguments. Usage: java -jar m2mce.jar -c config_file.txt ");
			  System.exit(1);
		  }
		  
		  int i=0;
		  
		  String argument = args[i++];
		  if(argument.equals("-c"))
		  { 
			  // Stores the path in a static field of P2P4M2MCE; this is the only use this class
			  // makes of the config argument.
			  P2P4M2MCE.CONFIG_FILE = args[i];
		  }
		  else
		  {
				System.err.println("ERROR: -c is missing");
				return;
		  }

		    // Any further arguments are ignored, and exactly one GET to the local discovery path
		    // is sent, without looping.
		    coapmain( new String[] { "GET", "coap://localhost/.well-known/core" } );
	  }
	
}
