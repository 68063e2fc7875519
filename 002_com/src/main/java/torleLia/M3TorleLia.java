/*
 * Connects to a smart space through KPICore, keeps a local table of resources found there, and
 * sends get and subscribe requests about them. `run` sets the client id, joins the space, loads
 * existing resources into `resourceMap`, then subscribes both to newly added resources and to
 * triples whose `HasDestination` object is this client's id. Each request is written as three
 * message triples (`IsA` request type, `HasSource` client id, `DealsWith` resource). Replies and
 * new resources come back through `kpic_SIBEventHandler`. `connect` must run before any other
 * method, because `kp` and `xmlTools` stay null until then.
 */
package torleLia;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import sofia_kp.KPICore;
import sofia_kp.SSAP_XMLTools;
import sofia_kp.iKPIC_subscribeHandler;

public class M3TorleLia implements iKPIC_subscribeHandler {
	protected KPICore kp = null;
	protected SSAP_XMLTools xmlTools = null;
	private String m3ClientID;
	/**
	 * Maps a resource id to its type, both with the 25-character `URI` prefix cut off. It is
	 * filled by `getResources` and the event handler, and read by the request methods to reject
	 * unknown ids and actuators.
	 */
	private Hashtable<String, String> resourceMap;
	/**
	 * Holds an entry for a resource only while an observation started by
	 * `subscribeForResourceForFuture` is ongoing. The value is the start message id, but only the
	 * key's presence is checked.
	 */
	private Hashtable<String, String> resourceObservationMap;
	private String URI = "http://p2p4m2m/m3Network#";

	/***** main entrance ***** */
	public static void main(String[] args) {
		M3TorleLia p2pM2mDevice = new M3TorleLia();
		p2pM2mDevice.run();
	}

	public M3TorleLia() {
		resourceMap = new Hashtable<String, String>();
		resourceObservationMap = new Hashtable<String, String>();
	}

	public void run() {
		// Set before any insert or subscription, because `HasSource` and the reply subscription
		// both use this id.
		m3ClientID = "M3Client_" + UUID.randomUUID();
		connect();
		getResources();
		// The null subject matches replies to any message, as long as the object is this client's
		// id as a literal. Matches reach the `HasDestination` branch of the event handler.
		kp.subscribeRDF(null, URI + "HasDestination", m3ClientID, "literal");
	}

	private void connect() {
		// A non-numeric `m2m.sib.port` value makes `parseInt` throw a `NumberFormatException`
		// before any connection is made.
		kp = new KPICore(System.getProperty("m2m.sib.host", "127.0.0.1"), Integer.parseInt(System.getProperty("m2m.sib.port", "10010")),
				System.getProperty("m2m.sib.name", "X"));
		xmlTools = new SSAP_XMLTools(null, null, null);
		kp.join();
		// Registers this object so that notifications from the subscriptions made in `run` and
		// `getResources` reach `kpic_SIBEventHandler`.
		kp.setEventHandler(this);

	}

	/**
	 * Prints the same report as `getResources` but leaves `resourceMap` unchanged and subscribes
	 * to nothing.
	 */
	public void listResources() {
		Vector<String> res = null;
		String xmlqueryRDF = kp.queryRDF(null, URI + "IsA", URI + "Resource", "uri", "uri");
		Vector<Vector<String>> results = xmlTools.getQueryTriple(xmlqueryRDF);
		int resourceCounter = 0;
		while ((results!=null) &&(!results.isEmpty())) {
			res = results.remove(0);
			if (resourceCounter == 0) {
				System.out.println("[M3 Client] The following resources are present in the smart-space:-") ;
			}
			String resource_id = res.get(0);
			// Each lookup waits in `sibWaitGetQuery` until its property exists, so the loop does
			// not move on while a resource lacks a name, description, type or location.
			res = sibWaitGetQuery(resource_id, URI + "HasName", null, "uri", "uri");
			String name = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasDesc", null, "uri", "uri");
			String desc = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasType", null, "uri", "uri");
			String type = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasLocation", null, "uri", "uri");
			String location = res.get(2);
			System.out.println("Resource:\n    - ID      : " + resource_id.substring(25) + "\n"+ "    - Name    : " + name + "\n" + "    - Desc    : " + desc + "\n"
					+ "    - Type    : " + type + "\n" + "    - Location: " + location + "\n");
			resourceCounter++;
		}
		if (resourceCounter == 0) {
			System.out.println("[M3 Client] None (no resources are present in the smart-space currently)");
		}
	}

	/**
	 * The query runs before the subscription, so resources present now are cached here and later
	 * ones are cached by the event handler's `IsA` branch.
	 */
	private void getResources() {
		Vector<String> res = null;
		String xmlqueryRDF = kp.queryRDF(null, URI + "IsA", URI + "Resource", "uri", "uri");
		Vector<Vector<String>> results = xmlTools.getQueryTriple(xmlqueryRDF);
		int resourceCounter = 0;
		// The result may be null. Each pass removes the head triple, whose subject is a resource
		// id.
		while ((results!=null) &&(!results.isEmpty())) {
			res = results.remove(0);
			if (resourceCounter == 0) {
				System.out.println("[M3 Client] The following resources are present in the smart-space:-") ;
			}
			String resource_id = res.get(0);
			String p = res.get(1);
			String o = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasName", null, "uri", "uri");
			String name = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasDesc", null, "uri", "uri");
			String desc = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasType", null, "uri", "uri");
			String type = res.get(2);
			res = sibWaitGetQuery(resource_id, URI + "HasLocation", null, "uri", "uri");
			String location = res.get(2);
			System.out.println("Resource:\n    - ID      : " + resource_id.substring(25) + "\n"+ "    - Name    : " + name + "\n" + "    - Desc    : " + desc + "\n"
					+ "    - Type    : " + type + "\n" + "    - Location: " + location + "\n");
			// The type is stored without its prefix, so `URI+"actuator"` becomes "actuator", the
			// value the request methods compare against.
			resourceMap.put(resource_id.substring(25), type.substring(25));
			resourceCounter++;
		}
		kp.subscribeRDF(null, URI+"IsA",URI+"Resource","uri");
		System.out.println("[M3 Client] Subscribed for list of resources...");
	}

	@Override
	public void kpic_SIBEventHandler(String xml) {
		// A null parse result leaves nothing to handle. Otherwise each triple is dispatched on its
		// predicate and object.
		Vector<Vector<String>> triples = xmlTools.getNewResultEventTriple(xml);
		int i= 0;
		if (triples != null) {
			while (i< triples.size()) {
				Vector<String> t = triples.get(i);
				String s = t.get(0);
				String p = t.get(1);
				String o = t.get(2);
				if ((p.equals(URI+"IsA")) && (o.equals(URI+"Resource"))) {
					String resource_id = s;
					Vector<String> res = sibWaitGetQuery(resource_id, URI + "HasName", null, "uri", "uri");
					String name = res.get(2);
					res = sibWaitGetQuery(resource_id, URI + "HasDesc", null, "uri", "uri");
					String desc = res.get(2);
					res = sibWaitGetQuery(resource_id, URI + "HasType", null, "uri", "uri");
					String type = res.get(2);
					res = sibWaitGetQuery(resource_id, URI + "HasLocation", null, "uri", "uri");
					String location = res.get(2);
					System.out.println("[M3 Client] New Resource detected in the smart M3 space" + "\n"+ "Resource:\n    - ID      : " + resource_id.substring(25)
							+ "\n" + "    - Name    : " + name + "\n" + "    - Desc    : " + desc + "\n" + "    - Type    : " + type + "\n" + "    - Location: " + location
							+ "\n");
					// Replaces any entry already stored for the same id.
					resourceMap.put(resource_id.substring(25), type.substring(25));
				}
				else if ((p.equals(URI+"HasDestination"))&&(o.equals(m3ClientID))) {
						// Removes the destination triple first, then waits for and reads the
						// message's value and target. Only after both reads does it remove the
						// message subject's triples, since the reads wait on them.
						kp.remove(s, p, o, "uri", "uri");
						// The IsA result is not read. The call still waits for that triple.
						Vector<String> res= sibWaitGetQuery(s, URI + "IsA", null, "uri", "uri");
						res = sibWaitGetQuery(s, URI + "HasValue", null, "uri", "uri");
						String resHasValue = res.get(2);
						res = sibWaitGetQuery(s, URI + "DealsWith", null, "uri", "uri");
						String resDealsWith = res.get(2);
						kp.remove(s, null, null, "uri", "uri");
						// The `DealsWith` object is printed without its namespace prefix, and the
						// value is printed as stored.
						System.out.println("\n[M3 Client] The value of resource is:" + "\n\n    - ID      : " + resDealsWith.substring(25)
								+ "\n    - Value   : " + resHasValue+"\n");
					} else {
						// Any other triple is only reported and skipped.
						System.err.println("[M3 Client] Error! Unexpected msg from SmartM3 space:-" + "\n Subject  : "+ s + "\n Predicate: " + p + "\n Object   : " + o + "\n");
					}
				i++;
			}
		}
	}

	
	/**
	 * Unknown ids and actuators are rejected locally with nothing inserted. Otherwise a request
	 * with a fresh message id is inserted, and the value arrives later through the event handler.
	 */
	public void getValueOfResource(String resource_id) {
		if (resourceMap.get(resource_id)!=null) {
			if (resourceMap.get(resource_id).equals("actuator")) {
				System.out.println("[M3 Client] Invalid operation, not allowed to get value of actuator");
			} else {
				String uuid = UUID.randomUUID().toString();
				//Message:_uuid IsA MessageTypeGetRequest
				kp.insert(URI + "Message_" + uuid, URI + "IsA", URI + "MessageTypeGetRequest", "uri", "uri");
				// Message:_uuid HasSource m3clientID
				kp.insert(URI + "Message_" +uuid, URI + "HasSource", m3ClientID, "uri", "literal");
				// Message:_uuid DealsWith resource_id
				kp.insert(URI + "Message_" +uuid, URI + "DealsWith", URI + resource_id, "uri", "uri");
			}
		} else {
			System.out.println("[M3 Client] Resource does not exist, please check that it is valid id" );
		}
	}

	/**
	 * Sends a start request without recording it in `resourceObservationMap`, so each call inserts
	 * a new request whatever `start` is.
	 */
	public void subscribeForResource(String resource_id, boolean start) {
		if (resourceMap.get(resource_id)!=null) {
			if (resourceMap.get(resource_id).equals("actuator")) {
				System.out.println("[M3 Client] Invalid operation, not allowed to get value of actuator");
			} else {
				String subscribe_id = "Message_" + UUID.randomUUID();
				// subscribe_id IsA MessageTypeSubscribeStartRequest
				kp.insert(URI + subscribe_id, URI + "IsA", URI + "MessageTypeSubscribeStartRequest", "uri", "uri");
				// subscribe_id HasSource m3ClientID
				kp.insert(URI + subscribe_id, URI + "HasSource", m3ClientID, "uri", "literal");
				// subscribe_id DealsWith resourceID
				kp.insert(URI + subscribe_id, URI + "DealsWith", URI + resource_id, "uri", "uri");
			}
		} else {
			System.out.println("[M3 Client] Resource does not exist, please check that it is valid id" );
		}
	}
	
	/**
	 * `start` true sends a start request and records it. `start` false sends a stop request and
	 * clears the record. A second start, or a stop with no record, prints a notice and inserts
	 * nothing.
	 */
	public void subscribeForResourceForFuture(String resource_id, boolean start) {
		if (resourceMap.get(resource_id)!=null) { 
			if (resourceMap.get(resource_id).equals("actuator")) {
				System.out.println("[M3 Client] Invalid operation, not allowed to get value of actuator");
			} else {
				if (start) {
					if (resourceObservationMap.get(resource_id)!=null) {
						System.out.println("[M3 Client] An observation for this resource is already ongoing");
					} else {
						String subscribe_id = "Message_" + UUID.randomUUID();
						// subscribe_id IsA MessageTypeSubscribeStartRequest
						kp.insert(URI + subscribe_id, URI + "IsA", URI + "MessageTypeSubscribeStartRequest", "uri", "uri");
						// subscribe_id HasSource m3ClientID
						kp.insert(URI + subscribe_id, URI + "HasSource", m3ClientID, "uri", "literal");
						// subscribe_id DealsWith resourceID
						kp.insert(URI + subscribe_id, URI + "DealsWith", URI + resource_id, "uri", "uri");
						// Recorded only after all three triples are inserted.
						resourceObservationMap.put(resource_id, subscribe_id);
					}
				} else {
					if (resourceObservationMap.get(resource_id)==null) {
						System.out.println("[M3 Client] No observation for this resource ongoing");
					} else {
						// The stop message gets its own fresh id rather than reusing the stored
						// start id.
						String subscribe_id = "Message_" + UUID.randomUUID();
						// subscribe_id IsA MessageTypeSubscribeStopRequest
						kp.insert(URI + subscribe_id, URI + "IsA", URI + "MessageTypeSubscribeStopRequest", "uri", "uri");
						// subscribe_id HasSource m3ClientID
						kp.insert(URI + subscribe_id, URI + "HasSource", m3ClientID, "uri", "literal");
						// subscribe_id DealsWith resourceID
						kp.insert(URI + subscribe_id, URI + "DealsWith", URI + resource_id, "uri", "uri");
						resourceObservationMap.remove(resource_id);
					}
				}
				
			}
		} else {
			System.out.println("[M3 Client] Resource does not exist, please check that it is valid id" );
		}
	}

	// Polls the smart space until a matching triple exists, then returns it
	public Vector<String> sibWaitGetQuery(String subject, String predicate, String object, String sType, String oType) {
		// Queries at once, then every 500 ms with no limit, and returns the first matching triple.
		// For example, a triple that appears after 1.2 s is found by the fourth query, at about
		// 1.5 s.
		String xmlqueryRDF = kp.queryRDF(subject, predicate, object, sType, oType);
		Vector<Vector<String>> results = xmlTools.getQueryTriple(xmlqueryRDF);
		while ((results==null)||(results.isEmpty())) {
			try {
				// An `InterruptedException` is ignored, so an interrupt does not end the wait.
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			xmlqueryRDF = kp.queryRDF(subject, predicate, object, sType, oType);
			results = xmlTools.getQueryTriple(xmlqueryRDF);
		}
		return results.get(0);
	}

}
