/*
 * Bridges a ZigBee network, driven through an XBee coordinator on a serial port, and a
 * peer-to-peer M2M overlay reached over Java RMI. The constructor starts the coordinator unless
 * the SNMP agent's port is "simulated", looks up the "M2MCE" object on registry port 1099 and
 * binds itself as "Proxy" on port 2099. It then starts a thread that joins the overlay and polls
 * the coordinator every 100 ms. That thread names newly attached radio nodes and joins them to the
 * overlay, drops nodes that leave, and routes colon-separated text messages by their first field
 * ("snmp", "coap" or "m3"). sendDataToXbee works in the other direction, sending such messages to
 * a node found in nameMapping; the two list buffers collect multi-part responses until an END
 * message arrives.
 */
package com.selrivex.proxy;

import coap.example.CoAPClientServer;

import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.PostRequest;

import com.ericsson.p2psip.m2m.IM2M;
import com.ericsson.p2psip.m2m.UpdateList;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.wpan.WPAN;
import com.selrivex.wpan.XBeeConstants;
import com.selrivex.wpan.XBeeCoordinatorNode;
import com.selrivex.wpan.XBeeEndDeviceNode;
import com.selrivex.wpan.XBeeNode;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitRxResponse;
import com.rapplogic.xbee.util.ByteUtils;

import evbeTix.P2pM2mEvbeTix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.snmp4j.agent.test.M2mManager;

public class Proxy extends UnicastRemoteObject implements ProxyInterface
{
	private static final long serialVersionUID = -5080533796572371180L;

	private static final Logger log = Logger.getLogger(Proxy.class);
	
	/**
	 * Remote M2M object found under "M2MCE"; every overlay join, leave, get, put and IP lookup
	 * goes through it.
	 */
	private IM2M ce;
	
	private WPAN wpan;
	
	/**
	 * Node name to radio node; filled by the polling thread when a new coordinator child appears,
	 * and used for address lookups and leave handling.
	 */
	private Hashtable<String, XBeeNode> nameMapping; // <Node Name, XBeeNode>
	/**
	 * Consulted by the polling thread to tell whether a coordinator child already has a name.
	 */
	private Hashtable<int[], String> macAddrToNameMap; // <Mac Address, Node Name>
	/**
	 * Filled only by joinOverlay(int[], String), which also reads it to skip a node that is
	 * already pending.
	 */
	private Hashtable<String, XBeeNode> pendingNodes;
	
	/**
	 * Static, so it is shared by every Proxy; it supplies the ".lnN" suffix of generated names and
	 * is compared with the coordinator's child count to detect new children.
	 */
	private static int nodeCount = 0;
	private XBeeCoordinatorNode coordinator = null;
	private CoAPClientServer coapClientServer = null;
	
	/**
	 * False when the SNMP agent reports the port "simulated"; then no coordinator exists, the
	 * polling loop only sleeps, and sends are logged instead of transmitted.
	 */
	private boolean isXbeePresent = true;
	private String localNodeName;

	/**
	 * Appended to console output to redraw the prompt; a local name "node7" gives "\npn-node7> ".
	 * It is built once, so later setLocalNodeName calls do not change it.
	 */
	private String prefix;
	
	/**
	 * Collects a multi-part SNMP list response: a header message starts it, continuation messages
	 * extend it, and END sends it over UDP and clears it.
	 */
	private String getListResponseMsg = "";
	/**
	 * Same scheme as getListResponseMsg for SmartM3 lists, but END writes the collected pairs into
	 * SmartM3.
	 */
	private String getM3ListResponseMsg = "";
	
	private Hashtable<String, String> snmpMibTable;
	
	private M2mManager agent = null;


	/**
	 * Null until setSmartM3EvbeTix is called; incoming "m3" messages are handled only while it is
	 * non-null and enabled.
	 */
	private P2pM2mEvbeTix smartM3EvbeTix = null;
	
	/**
	 * CoAP resource named "proxy" whose POST body is handed to sendDataToXbee.
	 */
	private class ProxyResource extends LocalResource
	{
		public ProxyResource() throws AccessException, RemoteException, InterruptedException
		{
			super("proxy");
			setTitle("POST text here to send messages to LNs");
		}

		@Override
		public void performPost(PostRequest request)
		{
			// The payload must already be a colon-separated message such as
			// "coap:GET:node.ln0:temp", because sendDataToXbee splits it on ':'.
			String coapMessage = request.getPayloadString();
			log.info("Got CoAP message: " + coapMessage);
			
			sendDataToXbee(coapMessage);
			// Echoes the payload back with code 80 after forwarding, whatever the forwarding did.
			request.sendResponse(80, coapMessage);
		}
	}
	
	/**
	 * Order matters: ce must be looked up before it is logged and before the thread starts, and
	 * the tables are created before the thread starts because the thread reads them at once.
	 */
	public Proxy(final String localPnNodeName, M2mManager snmpAgent) throws RemoteException
	{
		this.localNodeName = localPnNodeName;
		this.agent = snmpAgent;
		
		prefix = "\npn-"+localNodeName+"> ";
		
		final String port = snmpAgent.getXBeePort();
		// Only the exact port string "simulated" selects simulation mode; any other value is
		// opened as a serial port.
		isXbeePresent = !port.equals("simulated");
		final int baudRate = 38400;
		final XBeeAddress64 reset;
		final XBeeAddress64 panid;
		
		if(isXbeePresent)
		{
			try
			{
				// Opens the coordinator on the given serial port at 38400 baud.
				coordinator = new XBeeCoordinatorNode(
						port, baudRate);

				wpan = new WPAN(coordinator);

				// The network is started twice with the default scan channels: first with one
				// 64-bit address and argument 0, then, one second later, with another address and
				// 255.
				reset = new XBeeAddress64(2, 2, 3, 3, 4, 4, 5, 5);
				wpan.start(reset, WPAN.DEFAULT_SCAN_CHANNELS, 0, "YOUR_LINK_KEY_16");

				Thread.sleep(1000);

				panid = new XBeeAddress64(1, 2, 3, 4, 5, 6, 7, 9);
				wpan.start(panid, WPAN.DEFAULT_SCAN_CHANNELS, 255,
						"YOUR_LINK_KEY_16");
				// let any node join: the coordinator only keeps whitelisted nodes as children
				wpan.addXBeeNode(null);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				// Any start-up failure aborts construction, so no Proxy exists when hardware was
				// expected but could not be started.
				throw new RemoteException("XBee coordinator could not be started", e1);
			}
		}
		
		Registry registry2 = null;
		try
		{
			// Lookup failures are only printed, not rethrown, and construction continues.
			registry2 = LocateRegistry.getRegistry(1099);
			ce = (IM2M) registry2.lookup("M2MCE");
		}
		catch (AccessException e1)
		{
			e1.printStackTrace();
		}
		catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
		catch (NotBoundException e1)
		{
			e1.printStackTrace();
		}
		
		log.info("Got ce with name: " + ce.getBookData().getPnode().getPn().getName());
		
		Registry registry = null;
		try
		{
			// Creates the registry on 2099 or, if that fails, falls back to the registry already
			// there.
			registry = LocateRegistry.createRegistry(2099);
			System.out.println("[PN] java RMI registry created at 2099 for binding Proxy");
		}
		catch (RemoteException e)
		{
			// error means registry already exists, use the existing one
			System.out.println("[PN] java RMI registry already exists at 2099 for binding Proxy.");
			registry = LocateRegistry.getRegistry(2099);
		}
		String rmiName = "Proxy";
		// rebind replaces any earlier object bound as "Proxy".
		registry.rebind(rmiName, this);
		System.out.println("[PN] Proxy binded with RMI registry with name " + rmiName);

		nameMapping = new Hashtable<String, XBeeNode>();
		macAddrToNameMap = new Hashtable<int[], String>();
		pendingNodes = new Hashtable<String, XBeeNode>();
		snmpMibTable = new Hashtable<String, String>();
		
		
		// Captured for the anonymous thread; in simulation mode it is null, but it is only used
		// when isXbeePresent is true.
		final WPAN w = wpan;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The proxy's own node joins with flag true; the local nodes it adds later join
				// with false.
				joinOverlay();
				System.out.println("[PN] Proxy joined in the DHT");

				
				// In simulation two fake local nodes join; starting from nodeCount 0 they are
				// named "<pnName>.ln0" and "<pnName>.ln1".
				if (!isXbeePresent)
				{
					try
					{
						String name = ce.getBookData().getPnode().getPn()
								.getName()
								+ ".ln" + nodeCount++;
						ce.join(name, false);
						agent.addLN(name);
						System.out.println("[PN] Simulated Local Node " + name + " joined the DHT via proxy");

						name = ce.getBookData().getPnode().getPn().getName()
								+ ".ln" + nodeCount++;
						ce.join(name, false);
						agent.addLN(name);
						System.out.println("[PN] Simulated Local Node " + name + " joined the DHT via proxy");
					} catch (RemoteException e1)
					{
						e1.printStackTrace();
					}
				}
				
				// The loop never exits; each pass handles at most one ZDO message and one data
				// message, then sleeps.
				while (true)
				{
					if (isXbeePresent)
					{
						// Only non-null ZDO messages are examined.
						ZNetExplicitRxResponse zdoMsg = w.coordinator
								.receiveZDOMessage();
						if (zdoMsg != null)
						{
							// On a leave response, every name whose node's MAC equals the sender's
							// is removed from nameMapping and leaves the overlay.
							if (zdoMsg.getClusterId().equals(
									XBeeConstants.ZDO_CLUSTER_MGMT_LEAVE_RESPONSE))
							{
								XBeeAddress64 macAddress = zdoMsg
										.getRemoteAddress64();

								for (Enumeration<String> nodes = nameMapping
										.keys(); nodes.hasMoreElements();)
								{
									String name = nodes.nextElement();
									if (macAddress.equals(nameMapping.get(name).macAddress))
									{
										nameMapping.remove(name);
										leaveOverlay(name);
									}
								}
							}
						}
						
						String name = null;
						// Runs only when children outnumber nodeCount. With nodeCount 1 and two
						// children, the one child without a name becomes "<localNodeName>.ln1" and
						// nodeCount becomes 2.
						if (w.coordinator.getChildren().size() > nodeCount)
						{
							for (XBeeNode x : w.coordinator.getChildren())
							{
								if (macAddrToNameMap.get(x.macAddress
										.getAddress()) == null)
								{
									try
									{
										// Built from localNodeName, whereas simulated names use
										// the overlay PN name.
										name = localNodeName + ".ln" + nodeCount++;
										ce.join(name, false);
									}
									catch (RemoteException e)
									{
										e.printStackTrace();
									}
									// The mapping is stored even if the remote join failed.
									nameMapping.put(name, x);
									macAddrToNameMap.put(x.macAddress
												.getAddress(), name);
									System.out.print("[PN] New ZigBee node [" + name + "] has joined P2PM2M" + prefix);
									log.info("XBee ["
											+ ByteUtils
													.toBase16(x.macAddress
															.getAddress())
											+ "] has joined the DHT with name "
											+ name);
									agent.addLN(name);
	
									// send request to Local Node to fetch resources
									if (smartM3EvbeTix != null && smartM3EvbeTix.isEnabled)
									{
										String xbeeMsg = new String("m3:" + "getResourceList" + ":" + name);
										sendDataToXbee(xbeeMsg);
									}
								}
							}
						}
						
						// Incoming data is a colon-separated string whose first field names the
						// protocol.
						String s = wpan.coordinator.receiveMessageString();
						String[] parts = null;
						if(s != null)
							parts = s.split(":");
						
						// hasRequiredFields guarantees the fields indexed below, so a short
						// message falls into the unknown-format branch rather than an index error.
						if (s != null && hasRequiredFields(parts))
						{
							String protocol = parts[0];
							
							if(protocol.equals("snmp")) 
							{
								if(parts[1].equals("END")) 
								{
									int port = 3333; 

									byte[] m = getListResponseMsg.getBytes();
									getListResponseMsg = "";
									try{
										InetAddress address = InetAddress.getByName("127.0.0.1");
										DatagramPacket packet = new DatagramPacket(m, m.length, address, port);
										DatagramSocket dsocket = new DatagramSocket(); 
										dsocket.send(packet);
										dsocket.close();
									} catch (UnknownHostException e) {
										e.printStackTrace();
									} catch (SocketException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								else if(parts[1].equals("getAssociationListResponse") || parts[1].equals("getResourceListResponse"))
								{
									getListResponseMsg = s;
								} else {
									getListResponseMsg = getListResponseMsg.concat(s.replaceFirst("snmp", ""));
								}
							} 
							else if (protocol.equals("coap"))
							{
								// Layout is coap:method:target:resource[:value]; value is taken
								// only when there are exactly five fields.
								String method = parts[1];
								String targetNode = parts[2];
								String resource = parts[3];
								String value = null;
								if(parts.length == 5)
									value = parts[4];

								// if message concerns this PN or if it is a delayed response
								if (targetNode.equals(localNodeName)
										&& !method.equals("RESP"))
								{
									System.out.print("[PN] LN->PN Incoming CoAP message ..." + prefix);
																	
									if(value != null)
										System.out.print("[PN] Received a CoAP message for this PN from Xbee LN for resource \"" 
												+ resource + "\" and the payload is - \"" + value + "\"" + prefix);
									else
										System.out.print("[PN] Received a CoAP message for this PN from Xbee LN for resource \"" 
												+ resource + "\" (no Payload)" + prefix);
								}
								else if (method.equals("RESP"))
								{
									log.info("[PN] Sending '" + s + "' to "
											+ targetNode);
									
									System.out.print("[PN] LN->PN Forwarding CoAP (deferred) response message '" + s 
											+ "' from LN to "+ targetNode + prefix);
									
									String[] coapargs = { "RESP_CONTENT", "coap://" + targetNode + ":"
											+ parts[3], parts[5], parts[4], prefix };
									CoAPClientServer.sendCoapMsg(coapargs);
								}
								else
								{
									// A target without a dot is treated as a PN and sent over
									// CoAP; a dotted name is a local node, so the message goes
									// back out over the radio.
									if (!targetNode.contains("."))
									{
										// this is the case of PN->PN message
										IPEndpoint ip = getIPWrapper(targetNode);
										if (ip != null && ip.getIpAddress() != null)
										{
											log.info("[PN] Sending '" + s + "' to "
													+ ip.getIpAddress());
											
											String[] coapargs = { method, "coap://" + targetNode
													+ ":5683/" + resource, value, prefix };
											CoAPClientServer.sendCoapMsg(coapargs);
										}
										else
										{
											log.warn("[PN] Recieved msg '"
													+ s + "' but the target \""
													+ targetNode + "\" node does not exist.");
										}
									}
									else
									{
										sendDataToXbee(s);
									}
								}
							}
							else if(protocol.equals("m3"))
							{
								String method = parts[1];

								// When SmartM3 is disabled, "m3" messages are dropped without any
								// output.
								if (smartM3EvbeTix != null
										&& smartM3EvbeTix.isEnabled)
								{
									// sanity check
									assert method.equals("getAssociationListResponse")
											|| method.equals("getResourceListResponse")
											|| method.equals("RESP")
											|| method.equals("sbcr"); 
									
									if (method.equals("RESP"))
									{
										// Inserts the response keyed by field 2 with the value
										// from field 5.
										smartM3EvbeTix.insertResponse(parts[2],
												parts[5]);
									} else if (method
											.equals("getAssociationListResponse")) 
									{
										assert false; // there should be no
														// getAssociationList
														// call to M3
									}
									else if(method.equals("getResourceListResponseOld"))
									{
										// Fields from index 3 are read as name/type pairs; the
										// fixed gps string is used whenever no "gps" field is
										// found.
										String gps = null;

										for(int i = 3 ; i < parts.length; i+=2)
										{
											if(parts[i].equals("gps"))
											{
												gps = parts[i];
												break;
											}
										}
										
										if(gps == null)
											gps = "60.21,24.66,30.0";
										
										for(int i = 3 ; i + 1 < parts.length; i+=2)
										{
											smartM3EvbeTix.insertResources(parts[2],
													parts[i],
													"The resource description goes here",
													parts[i + 1], gps);
										}
									} else if (method.equals("sbcr"))
									{

										// Subscription messages use fields 4 and 5, not 2 and 5 as
										// RESP does.
										smartM3EvbeTix.insertResponse(parts[4],
												parts[5]);
									} else if (method
											.equals("getResourceListResponse")
											|| parts.length == 2 || parts.length == 3) 
									{
										String gps = "60.21,24.66,30.0";

										if(parts[1].equals("END"))
										{
											// The buffer is re-split with the same layout;
											// "m3:getResourceListResponse:n.ln0:temp:1" inserts
											// ("n.ln0", "temp", description, "1", gps).
											parts = getM3ListResponseMsg.split(":");
											for (int i = 3; i + 1 < parts.length; i += 2)
											{
												System.out.print("[PN] PN->M3 Adding resource to SmartM3: "
														+ parts[i] + " Type: " + parts[i+1] + prefix);
												smartM3EvbeTix.insertResources(parts[2],
														parts[i],
														"The resource description goes here",
														parts[i + 1], gps);

											}
											// Cleared only after every pair is inserted, ready for
											// the next list.
											getM3ListResponseMsg = "";
										}
										else if(parts[1].equals("getAssociationListResponse") || parts[1].equals("getResourceListResponse"))
										{
											getM3ListResponseMsg = s;
										}
										else
										{
											// Removing the first "m3" leaves a leading ':', so the
											// continuation joins the buffer as further fields.
											getM3ListResponseMsg = getM3ListResponseMsg.concat(s.replaceFirst("m3", ""));
										}
									} else
									{
										System.out.print("[PN] ERROR!! Unexpected SmartM3 msg " 
												+ "\"" + s + "\"  receive from XBee by proxy" + prefix);
										log.warn("Recieved unexpected SmartM3 msg '"
												+ s + "'");

										assert false; // This msg shouldn't come
									}
								}
							}
							else
							{
								System.out.print("[PN] ERROR!! Unknown protocol " 
											+ "\"" + protocol + "\" msg recieve from XBee by proxy" + prefix);
							}
						}
						else if (s != null)
						{
							System.out.print("[PN] ERROR!! Unknown format of message from Xbee "
									+ "\"" + s + "\"" + prefix);
						}
					}
					
					try
					{
						// Sets the polling pace of 100 ms per pass.
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Null in simulation mode.
	 */
	public WPAN getWpan()
	{
		return wpan;
	}
	
	public void setSmartM3EvbeTix(P2pM2mEvbeTix smartM3EvbeTix)
	{
		this.smartM3EvbeTix = smartM3EvbeTix;
	}
	
	/**
	 * Affects names generated later and which incoming CoAP messages count as addressed to this
	 * PN; prefix is not rebuilt.
	 */
	public void setLocalNodeName(String localNodeName)
	{
		this.localNodeName = localNodeName;
	}

	public String getLocalNodeName()
	{
		return localNodeName;
	}
	
	@Override
	public void joinOverlay()
	{
		String name;
		try
		{
			name = ce.getBookData().getPnode().getPn().getName();
			ce.join(name, true);
		} catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	public void joinOverlay(int[] addr, String name)
	{
		XBeeAddress64 nodeMacAddr = new XBeeAddress64(addr);
		wpan.addXBeeNode(nodeMacAddr);
		XBeeEndDeviceNode newNode = new XBeeEndDeviceNode();
		newNode.macAddress = nodeMacAddr;

		if (name == null)
		{
			try
			{
				name = ce.getBookData().getPnode().getPn().getName() + "/ln"
						+ (nodeCount++);
			} catch (RemoteException e1)
			{
				e1.printStackTrace();
			}
		}

		if (!pendingNodes.isEmpty())
		{
			for (Enumeration<String> nodeNames = pendingNodes.keys(); nodeNames
					.hasMoreElements();)
			{
				String s = nodeNames.nextElement();
				XBeeNode nodeInList = pendingNodes.get(s);
				if (nodeInList.equals(newNode))
				{
					nodeCount--;
					return;
				}
			}
		}

		pendingNodes.put(name, newNode);
		log.info("XBee ["
				+ ByteUtils.toBase16(newNode.macAddress.getAddress())
				+ "] is joining the DHT with name " + name);
	}

	public void sendCoAPMsg(String[] args)
	{
		CoAPClientServer.sendCoapMsg(args);
	}
	
	@Override
	public String sendDataToXbee(String msg)
	{ 
		log.info("Received SNMP/CoAP send request at Proxy level");
		String[] inMsg = msg.split(":");

		// Expected layout is snmp:get|set:ln:oid[:value...], as the agent sends it.
		if (inMsg[0].equals("snmp"))
		{
			if(inMsg[1].equals("get") || inMsg[1].equals("set")) {
				String method = inMsg[1];
				String ln = inMsg[2];
				String resource = inMsg[3];
				String value = null;
				if (inMsg.length >= 5)
					value = inMsg[4];

				String xbeeMsg = null;

				if (method.equals("get"))
				{
				
					// Several OIDs are answered here without contacting the node: a description
					// holding the node name, the name itself, or a fixed value.
					if(resource.equals("1.3.6.1.2.1.1.1.0")) 
					{
						return new String("Xbee device with node name " + "\"" + inMsg[2] + "\"");
					} 
					else if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.1.0"))
					{
						return inMsg[2];
					}
					else if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.2.0"))
					{
						return new String("2");
					} 
					else if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.3.0"))
					{
						return new String("0");
					}
							
					else if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.5"))
					{
						assert resource.equals("1.3.6.1.4.1.4976.10.1.1.42.3.1.5.1.2");
						xbeeMsg = new String("snmp:" + "getAssociationList:"
								+ ln);

					} else if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.6"))
					{
						assert resource.equals("1.3.6.1.4.1.4976.10.1.1.42.3.1.6.1.2");
						xbeeMsg = new String("snmp:" + "getResourceList:"
								+ ln);
					}
					else if(resource.equals("1.3.6.1.4.1.4976.10.1.1.42.3.1.7.0")) 
					{
						// The SmartM3 state is reported as 1 or 0 after two colons, so the value
						// lands in the fourth field.
						if(smartM3EvbeTix != null && smartM3EvbeTix.isEnabled) {
							return "snmp:" + "getSmartM3StatusResponse" + "::1";
						} else {
							return "snmp:" + "getSmartM3StatusResponse" + "::0";
						}
					}
				} else if (method.equals("set"))
				{
					// Under this prefix one exact OID with value "6" sends field 5 with empty
					// trailing fields; other OIDs forward fields 4 to 6, so at least seven fields
					// are needed.
					if(resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.5")) {
						if(resource.equals("1.3.6.1.4.1.4976.10.1.1.42.3.1.5.1.6.1")) {

							if(value.equals("6")) 
							{
								xbeeMsg = new String("snmp:" + method + ":" + ln
										+ ":" + inMsg[5] + "::");
							}
							else 
								assert false;
						}
						else 
						{
							xbeeMsg = new String("snmp:" + method + ":" + ln
									+ ":" + inMsg[4] + ":" + inMsg[5] + ":" + inMsg[6]);
						}
					}
					else if (resource.startsWith("1.3.6.1.4.1.4976.10.1.1.42.3.1.6")) 
					{
						return new String("Error, cannot set resource at Xbee.");
					}
					else if(resource.equals("1.3.6.1.4.1.4976.10.1.1.42.3.1.7.0")) 
					{
						if(smartM3EvbeTix != null && smartM3EvbeTix.isEnabled) {
							return "snmp:" + "setSmartM3StatusResponse" + "::1";
						} else {
							return "snmp:" + "setSmartM3StatusResponse" + "::0";
						}
					}
					else
					{

						System.out.print("[PN] ERROR!! Unsupported/unknown \"set\" on SNMP resource "
								+ "\"" + resource + "\" recieve from snmp-agent by proxy" + prefix);

						return null;
					}
				}

				if (isXbeePresent)
				{
					XBeeAddress64 lnAddress = null;
					try
					{
						// The radio address comes from nameMapping, so the node must have been
						// named by the polling thread.
						lnAddress = new XBeeAddress64(getXBeeAddress64(ln));

						
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}

					XBeeNode node = new XBeeEndDeviceNode();
					node.macAddress = lnAddress;

					// Each char becomes one int element, the form coordinator.sendData takes.
					int[] data = new int[xbeeMsg.length()];
					char[] msgChar = xbeeMsg.toCharArray();
					for (int i = 0; i < data.length; i++)
					{
						data[i] = (int) msgChar[i];
					}

					log.info("[PN] Forwarding SNMP message to " + ln + " address: "
							+ lnAddress.toString());
					System.out.print("[PN] PN->LN  Forwarding SNMP message "  
							+ "\"" + xbeeMsg + "\"" + " to " + ln + prefix);
					
					coordinator.sendData(node, data);
					
				}
				else
				{
					log.info("[PN] Simulating forwarding SNMP message \"" + xbeeMsg
							+ "\" to \"" + ln + "\".");
					System.out.print("[PN] PN->LN Simulating SNMP forwarding message "
							+ "\"" + xbeeMsg + "\"" + " to " + "\"" + ln + "\""
							+ "." + prefix);

					// Simulation returns a fixed list response and also leaves it in
					// getListResponseMsg.
					if (xbeeMsg.contains("getAssociationList"))
					{	
						getListResponseMsg = "snmp:getAssociationResponse:node100.ln0:motionDetector1:node100:led1";
					}
					else if (xbeeMsg.contains("getResourceList"))
					{
						getListResponseMsg = "snmp:getResourceListResponse:wn100.ln0:motionDetector1:0:led1:1";
					}
					else 
					{
						getListResponseMsg = "snmp:";
					}
					return getListResponseMsg;
				}
			}
			else
			{
				System.out.print("[PN] ERROR!! Unsupported/unknown SNMP operation "
						+ "\"" + inMsg[1] + "\" recieve from snmp-agent by proxy" + prefix);
				log.error("[PN] ERROR!! Unsupported/unknown SNMP operation "
						+ "\"" + inMsg[1] + "\" recieve from snmp-agent by proxy");
			}
		}
		else if (inMsg[0].equals("coap"))
		{
			String method = inMsg[1];
			String ln = inMsg[2];
			String resource = inMsg[3];

			// Asserts take effect only with -ea.
			assert (!ln.equals(localNodeName));
			assert (nameMapping.get(ln) != null);

			if (isXbeePresent)
			{
				XBeeAddress64 lnAddress = null;
				try
				{
					lnAddress = new XBeeAddress64(getXBeeAddress64(ln));
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}

				XBeeNode node = new XBeeEndDeviceNode();
				node.macAddress = lnAddress;

				// The CoAP message is forwarded unchanged, including its "coap" field.
				int[] data = new int[msg.length()];
				char[] msgChar = msg.toCharArray();
				for (int i = 0; i < data.length; i++)  
				{
					data[i] = (int) msgChar[i];
				}

				log.info("[PN] Forwarding CoAP message to " + ln + " address: "
						+ lnAddress.toString());
				System.out.print("[PN] PN->LN Forwarding CoAP message "  
						+ "\"" + msg + "\"" + " to " + ln + prefix);

				coordinator.sendData(node, data);
			}
			else
			{
				log.info("[PN] Simulating forwarding CoAP message \"" + msg
						+ "\" to \"" + ln + "\".");
				System.out.print("[PN] PN->LN Simulating CoAP forwarding message "
						+ "\"" + msg + "\"" + " to " + "\"" + ln + "\""
						+ "." + prefix);
			}
		} 
		else if (inMsg[0].equals("m3"))
		{
			// SmartM3 messages are forwarded unchanged; this path does not check whether SmartM3
			// is enabled.
			String method = inMsg[1];
			String ln = inMsg[2];

			if (isXbeePresent)
			{
				XBeeAddress64 lnAddress = null;
				try
				{
					lnAddress = new XBeeAddress64(getXBeeAddress64(ln));
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}

				XBeeNode node = new XBeeEndDeviceNode();
				node.macAddress = lnAddress;

				int[] data = new int[msg.length()];
				char[] msgChar = msg.toCharArray();
				for (int i = 0; i < data.length; i++)
				{
					data[i] = (int) msgChar[i];
				}

				log.info("[PN] Forwarding SmartM3 message to " + ln + " address: "
						+ lnAddress.toString());
				System.out.print("[PN] PN->LN Forwarding SmartM3 message "  
						+ "\"" + msg + "\"" + " to " + ln + prefix);

				coordinator.sendData(node, data);
			}
			else
			{
				log.info("[PN] Simulating SmartM3 forwarding message \"" + msg
						+ "\" to \"" + ln + "\".");
				System.out.print("[PN] PN->LN Simulating SmartM3 forwarding message "
						+ "\"" + msg + "\"" + " to " + "\"" + ln + "\""
						+ "." + prefix);
			}
		}
		else
		{
			log.error("[PN] ERROR!! A message other than SNMP / CoAP / SmartM3"
					+ "is recieved by Proxy for forwarding to XBee");
			System.out.print("[PN] ERROR!! A message other than SNMP / CoAP / SmartM3 "
					+ "is recieved by Proxy for forwarding to XBee" + prefix);
			
		}
		
		return null;
	}
	
	@Override
	public void leaveOverlay()
	{
		// Every named local node leaves first, then the PN itself.
		for (Enumeration<String> nodes = nameMapping.keys(); nodes
				.hasMoreElements();)
		{
			String name = nodes.nextElement();
			nameMapping.remove(name);
			leaveOverlay(name);
		}

		try
		{
			ce.leave(ce.getBookData().getPnode().getPn().getName());
		} catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
	}
	
	@Override
	public void getSmartM3ResourcesFromLN() {
		for (Enumeration<String> nodes = nameMapping.keys(); nodes
				.hasMoreElements();)
		{
			String name = nodes.nextElement();
			
			
			String xbeeMsg = new String("m3:" + "getResourceList" + ":" + name);
			sendDataToXbee(xbeeMsg);
		}
	}
	
	@Override
	public void leaveOverlay(String coapName)
	{
		try
		{
			ce.leave(coapName);
		} catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the remote call fails.
	 */
	public IPEndpoint getIPWrapper(String key) {
		try
		{
			return ce.getIP(key);
		} catch (RemoteException e1)
		{
			return null;
		}
	}
	
	@Override
	public String fetch(String key)
	{
		try
		{
			return new String(ce.get(key));
		} catch (RemoteException e1)
		{
			return null;
		}
	}
	
	@Override
	public void store(String key, String value)
	{
		try
		{
			ce.put(key, value.getBytes());
		} catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Prints the update list held by the M2MCE object.
	 */
	public void printUpdates()
	{
		try
		{
			UpdateList ul1 = ce.getUpdates();
			System.out.println("[PN] Printing Update List of nodes in M2MCE: ");
			ul1.print();
		} catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
	}
	
	@Override
	public int[] getXBeeAddress16(String name) throws RemoteException
	{
		XBeeNode node = nameMapping.get(name);
		if (node != null)
		{
			return node.networkAddress.getAddress();
		} else
		{
			return null;
		}
	}

	@Override
	public int[] getXBeeAddress64(String name) throws RemoteException
	{
		XBeeNode node = nameMapping.get(name);
		if (node != null)
		{
			return node.macAddress.getAddress();
		} else
		{
			return null;
		}
	}

	/**
	 * "coap" needs six fields for RESP and four otherwise, "m3" RESP or sbcr needs six, and
	 * everything else needs two; so "coap:GET:n:r" passes and "coap:RESP:n:r" fails.
	 */
	private static boolean hasRequiredFields(String[] parts)
	{
		if (parts.length < 2)
			return false;
		String protocol = parts[0];
		String method = parts[1];
		if (protocol.equals("coap"))
			return parts.length >= (method.equals("RESP") ? 6 : 4);
		if (protocol.equals("m3") && (method.equals("RESP") || method.equals("sbcr")))
			return parts.length >= 6;
		return true;
	}
}
