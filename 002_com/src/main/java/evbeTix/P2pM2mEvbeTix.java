/*
 * Publishes device resources as RDF triples in a semantic information broker through KPICore and
 * answers request messages that point at them. insertResources records each resource and
 * subscribes to messages that deal with it, so broker events reach kpic_SIBEventHandler. The
 * handler reads each message's type and source, removes the message triples, and dispatches get,
 * subscribe-start or subscribe-stop requests. A get request is tagged with a numeric token and
 * either forwarded over RMI to the proxy or answered at once; insertResponse later uses the token
 * to write the reply message. enable must run before insertResources, and setIsProxy(true) before
 * requests for node names containing a dot.
 */
package evbeTix;

import com.selrivex.proxy.ProxyInterface;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import sofia_kp.KPICore;
import sofia_kp.SSAP_XMLTools;
import sofia_kp.iKPIC_subscribeHandler;

public class P2pM2mEvbeTix implements iKPIC_subscribeHandler {
	protected KPICore kp = null;
	protected SSAP_XMLTools xmlTools = null;
	String p2pM2mDeviceID;
	String sibIp;
	String sibPort;
	String sibName;
	boolean isProxy;
	public boolean isEnabled, isInsertOngoing;
	/**
	 * Both maps are keyed by the generated resource id and hold the resource's name and the node
	 * name that serves it.
	 */
	private Hashtable<String, String> resourceNameMap, resourceNodeMap;
	private Hashtable<String, SubscribeThread> resourceThreadMap;
	/**
	 * Both maps are keyed by the token string of a pending get request; insertResponse reads and
	 * then drops both entries.
	 */
	private Hashtable<String, String> tokenResourceMap, tokenRequestingNodeMap;
	/**
	 * Starts at 100 and grows by one per forwarded request, so the first three requests carry
	 * tokens "100", "101" and "102".
	 */
	Integer token;
	ProxyInterface proxy;

	/**
	 * This prefix is 25 characters long, which is why the event handler cuts resource URIs at
	 * index 25.
	 */
	private String URI = "http://p2p4m2m/m3Network#";

	public P2pM2mEvbeTix(String sibIp, String sibPort, String sibName) {
		this.sibIp = sibIp;
		this.sibName = sibName;
		this.sibPort = sibPort;
		p2pM2mDeviceID = "P2pM2mDevice_" + UUID.randomUUID();
		resourceNameMap = new Hashtable<String, String>();
		resourceNodeMap = new Hashtable<String, String>();
		resourceThreadMap = new Hashtable<String, P2pM2mEvbeTix.SubscribeThread>();
		tokenResourceMap = new Hashtable<String, String>();
		tokenRequestingNodeMap = new Hashtable<String, String>();
		isProxy = false;
		isEnabled = false;
		isInsertOngoing = false;
		token = 100;
		proxy = null;
	}

	public void enable() {
		System.out.println("[SNMP] Enabled SmartM3");
		connect(sibIp, sibPort, sibName);
		isEnabled = true;
	}

	/**
	 * With isProxy true, looks up the object bound as "Proxy" in the RMI registry on local port
	 * 2099; a failed lookup is only printed and leaves proxy unchanged.
	 */
	public void setIsProxy(boolean isProxy) {
		this.isProxy = isProxy;
		if (isProxy) {
			Registry registry = null;
			try {
				registry = LocateRegistry.getRegistry(2099);
				proxy = (ProxyInterface) registry.lookup("Proxy");
			} catch (RemoteException e1) {
				e1.printStackTrace();
			} catch (NotBoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			proxy = null;
		}
	}

	/**
	 * Deletes the five descriptive triples of every recorded resource, then signals every
	 * subscribe thread to stop before leaving the broker.
	 */
	public void disable() {
		Enumeration<String> resourceIdList = resourceNameMap.keys();
		while (resourceIdList.hasMoreElements()) {
			String resource_id = resourceIdList.nextElement();
			kp.remove(URI + resource_id, URI + "IsA", URI + "Resource", "uri",
					"uri");
			kp.remove(URI + resource_id, URI + "HasName", null, "uri",
					"literal");
			kp.remove(URI + resource_id, URI + "HasDesc", null, "uri",
					"literal");
			kp.remove(URI + resource_id, URI + "HasType", null, "uri",
					"uri");
			kp.remove(URI + resource_id, URI + "HasLocation", null, "uri",
					"literal");
		}
		// Threads only check runFlag between polls, so each may finish one more get request after
		// this loop.
		Enumeration<SubscribeThread> threadList = resourceThreadMap.elements();
		while (threadList.hasMoreElements()) {
			threadList.nextElement().runFlag = false;
		}
		resourceThreadMap.clear();
		kp.leave();
		isEnabled = false;
		System.out.println("[SNMP] Disabled SmartM3");
	}

	/**
	 * The port string is parsed here; kp.join must come before setEventHandler so events are
	 * delivered for this session.
	 */
	private void connect(String sibIp, String sibPort, String sibName) {
		try {
			kp = new KPICore(sibIp, Integer.parseInt(sibPort), sibName);
		} catch (NumberFormatException nfe) {
			System.err.println("The port number in not valid");
		}
		xmlTools = new SSAP_XMLTools(null, null, null);
		kp.join();
		kp.setEventHandler(this);

	}

	@Override
	public void kpic_SIBEventHandler(String xml) {
		// Events are ignored while disabled and while insertResponseIntoSpace writes, so a reply
		// this device inserts is not handled as a new request.
		if (!isEnabled || isInsertOngoing) {
			return;
		}

		Vector<Vector<String>> triples = xmlTools.getNewResultEventTriple(xml);
		if (triples == null) { // unknown event
			return;
		}

		// Each triple has the message id as subject and the resource URI as object, matching the
		// DealsWith subscription made in insertResources.
		for (int i = 0; i < triples.size(); i++) {
			Vector<String> t = triples.get(i);
			// the object is URI + resource id; strip the URI prefix
			String msg_id = t.get(0), resource_id = t.get(2).substring(25);

			// get the message type from the msg_id
			String xmlqueryRDF = kp.queryRDF(msg_id, URI + "IsA", null, "uri",
					"uri");
			Vector<Vector<String>> msgTypeRes = xmlTools
					.getQueryTriple(xmlqueryRDF);
			if (msgTypeRes == null || msgTypeRes.isEmpty()) {
				continue;
			}

			// Only the first returned type triple is examined; a message with several types is
			// classified by whichever one the broker lists first.
			if (msgTypeRes.get(0).get(2)
					.equals(URI + "MessageTypeGetRequest")
					|| msgTypeRes
							.get(0)
							.get(2)
							.equals(URI
									+ "MessageTypeSubscribeStartRequest")
					|| msgTypeRes
							.get(0)
							.get(2)
							.equals(URI
									+ "MessageTypeSubscribeStopRequest")) {
				// get the message source
				Vector<String> sourceRes = sibWaitGetQuery(msg_id, URI
						+ "HasSource", null, "uri", "literal");

				// remove the triggered subscription for this message
				kp.remove(msg_id, t.get(1), t.get(2), "uri", "uri");
				// The message's type triple is removed so the same request is not seen again.
				kp.remove(msgTypeRes.get(0).get(0), msgTypeRes.get(0).get(1),
						msgTypeRes.get(0).get(2), "uri", "uri");
				kp.remove(sourceRes.get(0), sourceRes.get(1), sourceRes.get(2),
						"uri", "uri");

				// Get requests are answered once; start and stop requests turn a periodic get loop
				// on or off for the resource.
				if (msgTypeRes.get(0).get(2)
						.equals(URI + "MessageTypeGetRequest")) {
					handleMessageTypeGetRequest(resource_id, sourceRes);
				} else if (msgTypeRes
						.get(0)
						.get(2)
						.equals(URI
								+ "MessageTypeSubscribeStartRequest")) {
					handleMessageTypeSubscribeRequestForFuture(resource_id, sourceRes,
							true);
				} else {
					handleMessageTypeSubscribeRequestForFuture(resource_id, sourceRes,
							false);
				}
			} else if (msgTypeRes.get(0).get(2)
					.equals(URI + "MessageTypeGetRespnse")
					|| msgTypeRes
							.get(0)
							.get(2)
							.equals(URI
									+ "MessageTypeSubscribeResponse")) {
				// nothing is done here
			} else {
				// Any other message type is reported but does not stop processing of the remaining
				// triples.
				System.err.println("Unexpected request from M3 client, request is "
						+ msgTypeRes.get(0).get(2));
			}
		}

	}

	/**
	 * Synchronized because subscribe threads call this concurrently with the event handler, and
	 * each call both reads and increments the shared token.
	 */
	private synchronized void handleMessageTypeGetRequest(String resource_id,
			Vector<String> sourceRes) {
		//ask for data from sensor node
		tokenResourceMap.put(token.toString(), resource_id);
		tokenRequestingNodeMap.put(token.toString(), sourceRes.get(2));
		String node = resourceNodeMap.get(resource_id);
		// Node names containing a dot are sent through the proxy as "m3:get:<node>:<resource
		// name>:<token>", for example "m3:get:n.1:temp:100"; the reply comes back through
		// insertResponse with that token.
		if (node.contains(".")) {
			assert (isProxy);
			try {
				proxy.sendDataToXbee(new String("m3:get:" + node + ":"
						+ resourceNameMap.get(resource_id))
						+ ":" + token.toString());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else {
			// Other nodes are answered immediately with a fixed value, which also clears the token
			// entries just stored.
			insertResponse(token.toString(), "No motion detected");
		}
		token++;
	}

	/**
	 * Same token bookkeeping as the get request, but sends an "sbcr" command and gives no
	 * immediate answer for nodes without a dot.
	 */
	private void handleMessageTypeSubscribeRequest(String resource_id,
			Vector<String> sourceRes, boolean start) {
		//just send sbcr to the back end here
		tokenResourceMap.put(token.toString(), resource_id);
		tokenRequestingNodeMap.put(token.toString(), sourceRes.get(2));
		String node = resourceNodeMap.get(resource_id);
		if (node.contains(".")) {
			assert (isProxy);
			try {
				proxy.sendDataToXbee(new String("m3:sbcr:" + node + ":"
						+ resourceNameMap.get(resource_id))
						+ ":" + token.toString());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		token++;
	}

	/**
	 * Polls the resource every 5000 ms by issuing a get request on the owning device until runFlag
	 * is cleared.
	 */
	private class SubscribeThread extends Thread {
		P2pM2mEvbeTix device;
		String resource_id;
		Vector<String> sourceRes;
		/**
		 * Volatile so a flag cleared by the event thread or disable is seen by the running loop.
		 */
		public volatile boolean runFlag;

		public SubscribeThread(P2pM2mEvbeTix device, String resource_id,
				Vector<String> sourceRes) {
			this.device = device;
			this.resource_id = resource_id;
			this.sourceRes = sourceRes;
			runFlag = true;
		}

		@Override
		public void run() {
			while (runFlag) {
				this.device.handleMessageTypeGetRequest(this.resource_id,
						this.sourceRes);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
			}
		}
	};

	/**
	 * A start replaces any existing loop for the resource: the old thread is told to stop and a
	 * new one with the latest requester takes its map slot.
	 */
	private void handleMessageTypeSubscribeRequestForFuture(String resource_id,
			Vector<String> sourceRes, boolean start) {
		if (start) {
			if (resourceThreadMap.get(resource_id) == null) {
				SubscribeThread thread = new SubscribeThread(this, resource_id,
						sourceRes);
				resourceThreadMap.put(resource_id, thread);
				thread.start();
			} else {
				resourceThreadMap.get(resource_id).runFlag = false;
				SubscribeThread thread = new SubscribeThread(this, resource_id,
						sourceRes);
				resourceThreadMap.put(resource_id, thread);
				thread.start();
			}

		} else {// stop the thread
			// Stopping a resource that has no loop does nothing.
			SubscribeThread running = resourceThreadMap.remove(resource_id);
			if (running != null) {
				running.runFlag = false;
			}
		}
	}

	/**
	 * Called with the token that accompanied a forwarded request; the reply goes to the requester
	 * saved for that token.
	 */
	public void insertResponse(String token, String value) {
		insertResponseIntoSpace(tokenResourceMap.get(token), value,
				tokenRequestingNodeMap.get(token));
		tokenResourceMap.remove(token);
		tokenRequestingNodeMap.remove(token);
	}

	private void insertResponseIntoSpace(String resource_id, String value,
			String destination) {
		String uuid = UUID.randomUUID().toString();
		String s = URI + "Message" + "_" + uuid;
		// The flag brackets all four inserts so the handler skips events raised by this reply.
		isInsertOngoing = true;
		kp.insert(s, URI + "HasDestination", destination, "uri", "literal"); // this
																				// is
																				// literal
		kp.insert(s, URI + "IsA", URI + "MessageTypeGetRespnse", "uri",
				"uri");
		// Links the reply to the resource URI, the same predicate and object that resource's
		// DealsWith subscription watches.
		kp.insert(s, URI + "DealsWith", URI + resource_id, "uri", "uri");
		kp.insert(s, URI + "HasValue", value, "uri", "literal"); // this
																		// is
																		// literal
		isInsertOngoing = false;
	}

	/**
	 * Does nothing unless enable has run, since kp is only created there.
	 */
	public void insertResources(String nodeName, String resourceName,
			String resourceDesc, String resourceType, String resourceLocation) {
		if (isEnabled) {
			// A random id keeps resources with equal names distinct, e.g. "Resource_" followed by
			// a UUID.
			String resource_id = "Resource_" + UUID.randomUUID();
			resourceNameMap.put(resource_id, resourceName);
			resourceNodeMap.put(resource_id, nodeName);
			kp.insert(URI + resource_id, URI + "IsA", URI + "Resource", "uri",
					"uri");
			kp.insert(URI + resource_id, URI + "HasName", resourceName, "uri",
					"literal");
			kp.insert(URI + resource_id, URI + "HasDesc", resourceDesc, "uri",
					"literal");
			kp.insert(URI + resource_id, URI + "HasType", URI + resourceType,
					"uri", "uri");
			kp.insert(URI + resource_id, URI + "HasLocation", resourceLocation,
					"uri", "literal");
			// A null subject matches any message whose DealsWith object is this resource.
			kp.subscribeRDF(
					null,
					URI + "DealsWith",
					URI + resource_id, "uri");
		}
	}

	/**
	 * Polls every 500 ms until the query returns at least one triple, so it blocks until the
	 * broker holds a match.
	 */
	public Vector<String> sibWaitGetQuery(String subject, String predicate,
			String object, String sType, String oType) {
		String xmlqueryRDF = kp.queryRDF(subject, predicate, object, sType,
				oType);
		Vector<Vector<String>> results = xmlTools.getQueryTriple(xmlqueryRDF);
		while (results == null || results.isEmpty()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			xmlqueryRDF = kp.queryRDF(subject, predicate, object, sType, oType);
			results = xmlTools.getQueryTriple(xmlqueryRDF);
		}
		// Only the first match is returned, and it is removed from the broker before returning so
		// the same triple is not read twice.
		Vector<String> res = results.get(0);
		kp.remove(res.get(0), res.get(1), res.get(2), sType, oType);
		return res;

	}

}
