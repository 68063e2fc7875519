package org.snmp4j.agent.test;

import coap.example.CoAPClientServer;

import com.selrivex.proxy.Proxy;

import evbeTix.P2pM2mEvbeTix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOScope;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PCFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.mo.snmp4j.example.M2mMib;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The M2M node: an SNMP agent (SNMPv1/v2c, community "public") serving the M2M MIB, with the sensor and
 * actuator console, the node's CoAP endpoint, the Smart-M3 publisher and, on a proxy node (node type PN),
 * the XBee Proxy. Everything comes from one properties file:
 * <pre>
 * snmp4j.m2mMIBConfig.&lt;oid&gt;  the MIB values (see M2mMib)
 * m2m.agent.address           SNMP address, default udp:127.0.0.1/1161
 * m2m.coap.address            address of the CoAP endpoint (UDP port 5683), default 127.0.0.1
 * m2m.sib.host/port/name      the Smart-M3 space, default 127.0.0.1, 10010, X
 * m2m.xbee.port               a proxy node's XBee radio: serial port, "standin[:&lt;scenario&gt;]" for the
 *                             stand-in radio or "simulated" for Proxy's simulated local nodes; default /dev/ttyUSB0
 * </pre>
 * Each local node (LN) behind the Proxy is served in an SNMP context of its own name, reached with the
 * LN's name as community; its values are fetched from the LN through the Proxy.
 */
public class M2mManager extends BaseAgent {

	/** Proxy sends the list answers of an LN as a datagram to this port. */
	private static final int LIST_PORT = 3333;

	private final Properties config;
	private M2mMib m2mMib;
	private Proxy proxy;
	private DatagramSocket listSocket;

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("config/log4j.properties");
		Properties config = new Properties();
		FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "config/m2m-node-a.properties");
		config.load(in);
		in.close();
		new M2mManager(config).start();
	}

	public M2mManager(Properties config) {
		super(new File(System.getProperty("java.io.tmpdir"), "m2m-agent-boots.cfg"), null,
				new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
		this.config = config;
	}

	/** Builds the MIB and the node's parts, wires them and starts the agent. */
	public void start() throws IOException {
		m2mMib = new M2mMib(config);
		String name = m2mMib.getm2mNodeName().toString();
		boolean isProxy = m2mMib.getm2mNodeType() == M2mMib.M2mNodeTypeEnum.PN;

		SimulatedSensorActuator simulator = new SimulatedSensorActuator(name, isProxy);
		P2pM2mEvbeTix smartM3 = new P2pM2mEvbeTix(config.getProperty("m2m.sib.host", "127.0.0.1"),
				config.getProperty("m2m.sib.port", "10010"), config.getProperty("m2m.sib.name", "X"));
		m2mMib.setSimulatedSensors(simulator);
		m2mMib.setSmartM3EvbeTix(smartM3);
		init();
		finishInit();
		run();

		// the agent runs before the Proxy starts, which adds its local nodes to it
		if (isProxy) {
			proxy = new Proxy(name, this);
			proxy.setSmartM3EvbeTix(smartM3);
			m2mMib.setProxy(proxy);
		}
		CoAPClientServer coap = new CoAPClientServer(config.getProperty("m2m.coap.address", "127.0.0.1"),
				simulator, proxy);
		m2mMib.setCoAPClientServer(coap);
		smartM3.setIsProxy(isProxy);

		// the configured resource rows reach the simulator, CoAP and (if switched on) Smart-M3 here
		boolean m3 = m2mMib.getM2mSmartM3Status().getValue().toInt() == M2mMib.M2mSmartM3StatusEnum.Enabled;
		if (m3)
			smartM3.enable();
		for (Iterator<?> it = ((MOTableModel<?>) m2mMib.getM2mResourceEntry().getModel()).iterator(); it.hasNext();) {
			MOTableRow row = (MOTableRow) it.next();
			String res = row.getValue(M2mMib.idxM2mResourceName).toString();
			String type = row.getValue(M2mMib.idxM2mResourceType).toString();
			if (type.equals("sensor")) {
				simulator.addSensor(res);
				coap.addSensor(res);
			} else {
				simulator.addActuator(res);
				coap.addDisplay(res);
			}
			if (m3)
				smartM3.insertResources(name, res, "The resource description goes here", type, "60.21,24.66,30.0");
		}
		System.out.println("[SNMP] M2M agent of node \"" + name + "\" listening on "
				+ config.getProperty("m2m.agent.address", "udp:127.0.0.1/1161"));
	}

	public Proxy getProxy() {
		return proxy;
	}

	public String getXBeePort() {
		return config.getProperty("m2m.xbee.port", "/dev/ttyUSB0");
	}

	@Override
	protected void initTransportMappings() throws IOException {
		transportMappings = new TransportMapping[] { new DefaultUdpTransportMapping(
				(UdpAddress) GenericAddress.parse(config.getProperty("m2m.agent.address", "udp:127.0.0.1/1161"))) };
	}

	@Override
	protected void registerManagedObjects() {
		try {
			m2mMib.registerMOs(server, new OctetString());
		} catch (DuplicateRegistrationException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void unregisterManagedObjects() {
		m2mMib.unregisterMOs(server, new OctetString());
	}

	@Override
	protected void addUsmUser(USM usm) {
		// SNMPv1/v2c only: the node has no USM users
	}

	@Override
	protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
		// the node sends no notifications
	}

	@Override
	protected void addViews(VacmMIB vacm) {
		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString("public"), new OctetString("v1v2group"),
				StorageType.nonVolatile);
		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("public"), new OctetString("v1v2group"),
				StorageType.nonVolatile);
		// the empty context prefix gives the group the node's context and every LN context
		vacm.addAccess(new OctetString("v1v2group"), new OctetString(), SecurityModel.SECURITY_MODEL_ANY,
				SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_PREFIX, new OctetString("fullView"),
				new OctetString("fullView"), new OctetString("fullView"), StorageType.nonVolatile);
		vacm.addViewTreeFamily(new OctetString("fullView"), new OID("1.3"), new OctetString(),
				VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
	}

	@Override
	protected void addCommunities(SnmpCommunityMIB communityMIB) {
		addCommunity(communityMIB, "public", new OctetString());
	}

	private void addCommunity(SnmpCommunityMIB communityMIB, String community, OctetString context) {
		communityMIB.addSnmpCommunityEntry(new OctetString(community), new OctetString(community),
				new OctetString("public"), agent.getContextEngineID(), context, new OctetString(),
				StorageType.nonVolatile);
	}

	/**
	 * Makes a local node behind the Proxy manageable: its name is the community and the context of its node
	 * name, type, Smart-M3 status and resource and association tables, read from the LN through the Proxy.
	 */
	public void addLN(String lnName) {
		OctetString context = new OctetString(lnName);
		server.addContext(context);
		try {
			server.register(new LnScalar(lnName, M2mMib.oidM2mNodeName, false), context);
			server.register(new LnScalar(lnName, M2mMib.oidM2mNodeType, true), context);
			server.register(new LnScalar(lnName, M2mMib.oidM2mSmartM3Status, true), context);
			server.register(new LnTable(lnName, M2mMib.oidM2mAssociationEntry, 4), context);
			server.register(new LnTable(lnName, M2mMib.oidM2mResourceEntry, 2), context);
		} catch (DuplicateRegistrationException e) {
			e.printStackTrace();
			return;
		}
		addCommunity(snmpCommunityMIB, lnName, context);
	}

	/** Asks the LN through the Proxy; a list answer the LN sends later arrives as a datagram from the Proxy. */
	private synchronized String askLN(String lnName, String oid, boolean list) {
		try {
			if (list && listSocket == null) {
				listSocket = new DatagramSocket(LIST_PORT, InetAddress.getByName("127.0.0.1"));
				listSocket.setSoTimeout(5000);
			}
			String answer = proxy.sendDataToXbee("snmp:get:" + lnName + ":" + oid);
			if (answer != null || !list)
				return answer;
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			listSocket.receive(p);
			return new String(p.getData(), 0, p.getLength());
		} catch (SocketTimeoutException e) {
			System.out.println("[SNMP] No answer from " + lnName + " for " + oid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private class LnScalar extends MOScalar<Variable> {
		private final String lnName;
		private final boolean isInteger;

		LnScalar(String lnName, OID oid, boolean isInteger) {
			super(oid, MOAccessImpl.ACCESS_READ_ONLY, null);
			this.lnName = lnName;
			this.isInteger = isInteger;
		}

		@Override
		public Variable getValue() {
			String v = askLN(lnName, getOid().toDottedString(), false);
			if (v == null)
				return null;
			v = v.substring(v.lastIndexOf(':') + 1);
			return isInteger ? new Integer32(Integer.parseInt(v)) : new OctetString(v);
		}
	}

	/** Rows .1, .2, ... of the LN's list "snmp:<type>:<ln>:<field>:<field>:..."; columns 2.. and RowStatus. */
	private class LnTable extends DefaultMOTable<DefaultMOMutableRow2PC, MOColumn, DefaultMOMutableTableModel<DefaultMOMutableRow2PC>> {
		private final String lnName;
		private final int width;
		private long lastUpdate = 0;

		LnTable(String lnName, OID entry, int width) {
			super(entry, new MOTableIndex(new MOTableSubIndex[] { new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER) }),
					columns(width), new DefaultMOMutableTableModel<DefaultMOMutableRow2PC>());
			model.setRowFactory(new DefaultMOMutableRow2PCFactory());
			this.lnName = lnName;
			this.width = width;
		}

		@Override
		public void update(MOScope scope) {
			if (System.currentTimeMillis() - lastUpdate < 2000)
				return;
			String list = askLN(lnName, getOID().toDottedString() + ".2", true);
			lastUpdate = System.currentTimeMillis();
			if (list == null)
				return;
			removeAll();
			String[] f = list.split(":");
			// the resource list starts with the LN's name, the association rows begin at once
			int first = width == 2 ? 3 : 2;
			for (int i = first, n = 1; i + width <= f.length; i += width, n++) {
				Variable[] values = new Variable[width + 1];
				for (int c = 0; c < width; c++)
					values[c] = new OctetString(f[i + c]);
				values[width] = new Integer32(RowStatus.active);
				addRow(createRow(new OID(new int[] { n }), values));
			}
		}
	}

	private static MOColumn[] columns(int width) {
		MOColumn[] columns = new MOColumn[width + 1];
		for (int c = 0; c < width; c++)
			columns[c] = new MOColumn(c + 2, SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
		columns[width] = new MOColumn(width + 2, SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
		return columns;
	}
}
