package coap.example;

import com.ericsson.coap.OptionName;
import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.DeleteRequest;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.server.ServerEndpoint;
import com.ericsson.p2psip.m2m.IM2M;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.proxy.Proxy;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.agent.test.SimulatedSensorActuator;

/**
 * The CoAP endpoint of an M2M node (UDP port 5683): serves the node's sensors (GET) and displays (PUT hands
 * the payload to the actuator simulator), and sends the node's requests. Node names in request URIs are
 * resolved through the overlay (the "M2MCE" engine in the RMI registry at port 1099) and carried in the
 * Uri-Host option; on a proxy node, a request for a local node ("pn.lnN") goes to the LN through the Proxy
 * and is answered when the LN's response comes back (RESP_CONTENT).
 */
public class CoAPClientServer extends ServerEndpoint {
	/** The node's endpoint: static requests resolve and answer through it. */
	private static CoAPClientServer instance;
	private static IM2M ce;

	private final SimulatedSensorActuator simulator;
	private final Proxy proxy;
	private final Map<String, LocalResource> resources = new Hashtable<String, LocalResource>();
	/** Requests waiting for a local node's answer, by the id sent to the LN. */
	private final Map<String, Request> deferred = new ConcurrentHashMap<String, Request>();
	private final AtomicInteger nextId = new AtomicInteger();

	public CoAPClientServer(String address, SimulatedSensorActuator simulator, Proxy proxy) throws SocketException {
		super(new InetSocketAddress(address, DEFAULT_PORT));
		this.simulator = simulator;
		this.proxy = proxy;
		instance = this;
	}

	public void addSensor(String name) {
		addResource(new NodeResource(name, false));
	}

	public void addDisplay(String name) {
		addResource(new NodeResource(name, true));
	}

	private void addResource(LocalResource resource) {
		resources.put(resource.getName(), resource);
		add(resource);
	}

	public void rmResource(String name) {
		LocalResource resource = resources.remove(name);
		if (resource != null)
			resource.remove();
	}

	@Override
	public void handleRequest(Request request) {
		Option host = request.getFirstOption(OptionName.URI_HOST);
		if (proxy == null || host == null || !isLocalNode(host.getStringValue())) {
			super.handleRequest(request);
			return;
		}
		// "coap:<method>:<ln>:<resource>:<payload>:<requester address>:<port>:<id>"; the LN answers with
		// "coap:RESP:<requester address>:<port>:<id>:<payload>"
		request.accept();
		String id = Integer.toString(nextId.incrementAndGet());
		deferred.put(id, request);
		InetSocketAddress peer = (InetSocketAddress) request.getPeer();
		proxy.sendDataToXbee("coap:" + request.getCodeString() + ":" + host.getStringValue() + ":"
				+ request.getUriPath() + ":" + request.getPayloadString() + ":" + peer.getAddress().getHostAddress()
				+ ":" + peer.getPort() + ":" + id);
	}

	/** A name the proxy knows: one of its XBee local nodes. */
	private boolean isLocalNode(String name) {
		try {
			return proxy.getXBeeAddress64(name) != null;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * Sends a request and prints the outcome, then the prompt, on a thread of its own. args: method (GET,
	 * PUT, POST, DELETE), "coap://&lt;node&gt;:&lt;port&gt;/&lt;resource&gt;", [payload (may be null)],
	 * prompt; or RESP_CONTENT, "coap://&lt;requester&gt;:&lt;port&gt;", payload, id, prompt for the answer of
	 * a local node.
	 */
	public static void sendCoapMsg(final String[] args) {
		new Thread(new Runnable() {
			public void run() {
				System.out.print(send(args) + args[args.length - 1]);
				System.out.flush();
			}
		}).start();
	}

	private static String send(String[] args) {
		String payload = args.length > 3 ? args[2] : null;
		if (args[0].equals("RESP_CONTENT")) {
			Request request = instance == null ? null : instance.deferred.remove(args[3]);
			if (request == null)
				return "[CoAP] No request " + args[3] + " from " + args[1] + " is waiting for this answer";
			request.sendResponse(ResponseCode.CONTENT, payload);
			return "[CoAP] Answered request " + args[3] + " of " + args[1];
		}
		try {
			URI uri = new URI(args[1]);
			String node = uri.getHost();
			String ip = resolve(node);
			if (ip == null)
				return "[CoAP] Node \"" + node + "\" not found";
			Request request = args[0].equals("GET") ? new GetRequest() : args[0].equals("PUT") ? new PutRequest()
					: args[0].equals("POST") ? new PostRequest() : args[0].equals("DELETE") ? new DeleteRequest() : null;
			if (request == null)
				return "[CoAP] Unknown method " + args[0];
			request.setURI(new URI("coap", null, ip, uri.getPort(), uri.getPath(), uri.getQuery(), null));
			request.setOption(new Option(node, OptionName.URI_HOST));
			if (payload != null)
				request.setPayload(payload);
			request.enableResponseQueue(true);
			request.execute();
			Response response = request.receiveResponse();
			while (response != null && response.isEmptyAck())
				response = request.receiveResponse();
			if (response == null)
				return "[CoAP] No response from " + node;
			return "[CoAP] " + args[0] + " " + args[1] + ": " + response.getCodeString()
					+ (response.getPayload() != null ? " \"" + response.getPayloadString() + "\"" : "");
		} catch (Exception e) {
			return "[CoAP] " + args[0] + " " + args[1] + " failed: " + e;
		}
	}

	/** The address of a node: an IP address stands for itself, a name is looked up in the overlay. */
	private static String resolve(String node) {
		if (IPEndpoint.isIPAddress(node))
			return node;
		try {
			if (ce == null)
				ce = (IM2M) LocateRegistry.getRegistry(1099).lookup("M2MCE");
			IPEndpoint ip = ce.getIP(node);
			return ip == null ? null : ip.getIpAddress();
		} catch (Exception e) {
			ce = null;
			System.out.println("[CoAP] Overlay not reached for \"" + node + "\": " + e);
			return null;
		}
	}

	/**
	 * A simulated sensor or a display: GET reads its value, PUT sets it; a display also shows the
	 * payload on the actuator simulator.
	 */
	private class NodeResource extends LocalResource {
		private final boolean display;
		private String value;

		NodeResource(String name, boolean display) {
			super(name);
			this.display = display;
			value = display ? "" : "No motion detected";
			setTitle((display ? "Display " : "Sensor ") + name);
		}

		@Override
		public void performGet(GetRequest request) {
			request.sendResponse(ResponseCode.CONTENT, value);
		}

		@Override
		public void performPut(PutRequest request) {
			value = request.getPayloadString();
			if (display)
				simulator.actuate(value);
			request.respond(ResponseCode.CHANGED);
			changed();
		}
	}
}
