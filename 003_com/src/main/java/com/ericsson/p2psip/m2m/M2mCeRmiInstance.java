/*
 * Runs a node as an RMI server. After the config path is stored, it creates the node object,
 * installs a security manager if none is set, and creates or reuses the RMI registry on port 1099.
 * It then binds the node under a name, and only after that does the node join under the name from
 * its book data. A failed bind ends the program, so join runs only after the bind succeeds.
 */
package com.ericsson.p2psip.m2m;

import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class M2mCeRmiInstance {

	/*
	 * Creates, joins and handles the CE.
	 */
	public static void main(String[] args) throws InterruptedException, RemoteException {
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
		
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
			System.out.println("Security manager installed.");
		} else {
			System.out.println("Security manager already exists.");
		}

		Registry registry = null;
		try {
			registry = LocateRegistry.createRegistry(1099);
			System.out.println("java RMI registry created.");
		} catch (RemoteException e) {
			// error means registry already exists, so use the existing one
			System.out.println("java RMI registry already exists.");
			// getRegistry() with no arguments refers to the registry on the local host at the
			// default port 1099.
			registry = LocateRegistry.getRegistry();
		}
		
		String rmiName = "M2MCE";
		// Only exactly three arguments add a suffix: "-c conf.txt A" binds as "M2MCEA", while two
		// or four arguments keep "M2MCE".
		if(args.length == 3){
			rmiName+=args[2]; 
			System.out.println("Binding with name "+rmiName);
		}
		
		try {
			// rebind replaces any earlier binding of the same name instead of failing.
			registry.rebind(rmiName, ce);
		} catch (Exception e) {
			System.err.println("M2MCE RMI server binding error .Terminating the program.");
			e.printStackTrace();
			return;
		}
		
		System.out.println("M2MCE RMI server started with name "+rmiName);
		
		String name = null;
		
		try {
			name = ce.getBookData().getPnode().getPn().getName();
			System.out.println("Starting local node: "+name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			ce.join(name, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}


	}
}
