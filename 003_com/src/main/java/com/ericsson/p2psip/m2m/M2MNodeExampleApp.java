/*
 * Starts and joins a node the same way as the plain example, then acts as a client. It waits for
 * the node named "nodeb" to get a known address and sends that node one CoAP POST through
 * SampleClient. If no address for "nodeb" is found, the program ends without sending anything.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.coap.example.SampleClient;
import com.ericsson.p2psip.util.IPEndpoint;

import java.rmi.RemoteException;

public class M2MNodeExampleApp {

	public static void main(String[] args) throws InterruptedException {
		
		if (args.length < 1) {
			System.err.println("Wrong number of arguments. Usage: java -jar m2mce.jar -c config_file.txt ");
			System.exit(1);
		}
		int i = 0;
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
		IPEndpoint ipofdevice = null;
		try {
			name = ce.getBookData().getPnode().getPn().getName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			ce.join(name, true);
			// The join completes asynchronously, so the node named "nodeb" is looked up once a
			// second until its address is found, for at most ten seconds.
			for (int tries = 0; tries < 10; tries++) {
				Thread.sleep(1000);
				ipofdevice = ce.getIP("nodeb");
				if (ipofdevice.getIpAddress() != null)
					break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// There is no address here either after ten empty lookups or when a RemoteException ended
		// the loop before any lookup returned.
		if (ipofdevice == null || ipofdevice.getIpAddress() == null) {
			System.err.println("Node nodeb was not found.");
			return;
		}
		
		// 5683 is the default CoAP port; the request goes to the proxy resource at the found
		// address, with "nodeb/ln0:Blink" as the third SampleClient argument.
		String[] sampleargs = {"POST", "coap://"+ipofdevice.getIpAddress()+":5683/proxy", "nodeb/ln0:Blink"};
		SampleClient.main(sampleargs);
		
    }

}
