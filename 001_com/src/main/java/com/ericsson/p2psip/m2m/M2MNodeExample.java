package com.ericsson.p2psip.m2m;

import com.ericsson.coap.endpoint.Endpoint;
import com.ericsson.coap.example.SampleServer;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.rmi.RemoteException;

/**
 * Main class for the M2M Node. Usage: java -jar m2mce.jar -c config_file.txt
 */


public class M2MNodeExample implements Serializable{

	
	public M2MNodeExample(){
		
		
	}
	private static final long serialVersionUID = 1249439015386272081L;
	
	 /**
	  * Expects "-c <config file>"; the config path goes into P2P4M2MCE.CONFIG_FILE before the
	  * node is built, so it must be set first.
	  */
	 public static void main (String[] args) throws InterruptedException{
	    	int i = 0;
	    	IM2M test = null;
	    	

	    	// One argument passes this check, but reading the file name below needs a second one.
	    	if (args.length < 1){
	    		System.err.println("Wrong number of arguments. Usage: java -jar m2mce.jar -c config_file.txt ");
	            System.exit(1);
	    	}
	    	
	    	// i is 1 after this test, so args[i] is the word after "-c".
	    	if ((args[i++].equals("-c")))
	    	{
	    		P2P4M2MCE.CONFIG_FILE = args[i].toString();
	    		
	    		try {
	    			// If construction fails, test stays null and the calls below throw.
	    			test = new P2P4M2MCE();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		    	String nodeName = null;
	    		try {
					System.out.println("Starting node: " + test.getBookData().getPnode().getPn().getName());
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
	    		
	    		
	    		try {
					// The node joins the overlay under the name already held in its local record.
					nodeName = test.getBookData().getPnode().getPn().getName();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				try {
					test.join(nodeName, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// After the join the node starts its CoAP server ("proxy" resource) on its own
				// address, UDP 5683; a failure is reported without undoing the join.
				try {
					String address = test.getBookData().getPnode().getPn().getIp().getIpAddress();
					Endpoint server = new SampleServer(new InetSocketAddress(address, 5683));
					System.out.printf("SampleServer listening at %s:%d.\n", address, server.port());
				} catch (SocketException e) {
					System.err.printf("Failed to create SampleServer: %s\n", e.getMessage());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	    		
	    	}else{
	    		System.err.println("ERROR: -c is missing");
	    	}
	 }
}
