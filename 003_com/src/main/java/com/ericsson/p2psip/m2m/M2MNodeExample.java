/*
 * Starts one node from the command line: the path after "-c" is stored in the static
 * P2P4M2MCE.CONFIG_FILE before the node is built, the node's name is read from its book data and
 * used to join, and a CoAP SampleServer is then started and its port printed. A RemoteException
 * from any of these calls is only logged, and the steps after it still run.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.coap.endpoint.Endpoint;
import com.ericsson.coap.example.SampleServer;

import java.io.Serializable;
import java.net.SocketException;
import java.rmi.RemoteException;

public class M2MNodeExample implements Serializable {

	private static final long serialVersionUID = 1249439015386272081L;

	/*
	 * Creates, joins and handles the CE.
	 */
	public static void main(String[] args) throws InterruptedException {
		if (args.length < 1) {
			System.err.println("Wrong number of arguments. Usage: java -jar m2mce.jar -c config_file.txt ");
			System.exit(1);
		}
		int i = 0;
		// The first argument must be "-c", and the config path is taken from the second argument.
		if (args[i++].equals("-c")) {
			P2P4M2MCE.CONFIG_FILE = args[i].toString();
		} else {
			System.err.println("ERROR: -c is missing");
			return;
		}

		IM2M ce = null;
		try {
			ce = new P2P4M2MCE();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			System.out.println("Starting node: "
					+ ce.getBookData().getPnode().getPn().getName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String name = null;
		try {
			name = ce.getBookData().getPnode().getPn().getName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			ce.join(name, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		try {
			// A SocketException here is reported and main ends, after the node has already joined.
			Endpoint server2 = new SampleServer();
			System.out.printf("SampleServer listening at port %d.\n", server2.port());
		} catch (SocketException e) {
			System.err.printf("Failed to create SampleServer: %s\n",
					e.getMessage());
		}
	}
}
