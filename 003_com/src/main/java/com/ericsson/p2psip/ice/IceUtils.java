/*
 * Builds, sends, receives and retries Attach and AppAttach messages, which let two overlay peers
 * exchange address candidates and open a connection. The connection is made either through ICE
 * connectivity checks or, when the "useICE" setting is false, through a plain connection to the
 * first advertised address. Each outgoing request registers a PendingPeer in the pending Attach
 * table, or an AppAttachRecord keyed by transaction ID, and responses, timeouts and error
 * responses look those entries up again to finish or retry the exchange. Candidate gathering and
 * connectivity checks run on worker threads, while retransmissions run from timers that hold the
 * Chord lock. After successful checks, a STUN probe to the peer files it in a group keyed by its
 * server reflexive IP, so later gathering can reuse it as a STUN server. The class also tests
 * whether the local peer qualifies as a TURN server and starts ReDiR registrations and
 * service-pointer storage.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.ConnectionTable;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordStateId;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.client.Client;
import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.io.P2ppStunIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.servicediscovery.ServiceDiscovery;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;
import com.selrivex.ice.Address;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  <p/>
 *  Class: IceUtils<br>
 *  <br>
 *  <b>Function: </b>This is a collection of static classes and
 *  methods that are used by the ICE Core module.
 */
public class IceUtils {

	// Neighbor types of a pending peer
	public static final int INVALID = -1;
	/**
	 * Neighbor types are stored in PendingPeer entries and passed on to Connect requests. INVALID
	 * also serves as the placeholder transaction ID that sendICEAttach stores until the real one
	 * is known.
	 */
	public static final int PREDECESSOR = 0;
	public static final int SUCCESSOR = 1;
	public static final int FINGER = 2;
	public static final int BOOTSTRAP_PEER = 3;
	public static final int UNKNOWN = 4;

	/**
	 * Results returned by the Attach response handlers. ICE_RETRIED means an error response led to
	 * a scheduled retransmission. ICE_FAILED covers unrecoverable errors and a response with no
	 * matching pending entry.
	 */
	public static final int ICE_FAILED = 0;
	public static final int ICE_SUCCESSFUL = 1;
	public static final int ICE_RETRIED = 2;

	/**
	 * handleAttachTimeout passes this as the retransmit reason, where the error paths pass the
	 * response code instead. It only appears in the "too many retransmission attempts" log text.
	 */
	private static final int ATTACH_RETRANSMITTED_TIMEOUT = 0;

	/** Delay (ms) of the Attach resend timer. */
    private static final int ATTACH_RETRANSMIT_DELAY = 4000;

    /**
     * Upper bound on attach.getTimeouts() while the Chord state is 15. Reaching it abandons the
     * attempt instead of scheduling another resend.
     */
    private static final int MAX_ATTACH_TO_AP_RETRANSMITS = 6;

    /**
     * Holds one PendingPeer per outstanding Attach or Connect exchange, found by peer ID or by
     * transaction ID. Worker threads and timer callbacks reach it too, and several accesses lock
     * on the table itself.
     */
    private PendingAttachTable pendingAttachTable = new PendingAttachTable();

    /** A reference to the P2P-SIP Chord state machine. This is needed for ICE module to be able to
	 *  inform the state machine of ICE failures.
	 */
	IICEErrorReceiver chord;

    /** The PRC groups, keyed by the server reflexive IP address, together with their
	 *  cached STUN servers.
	 */
    PRCGroupTable prcGroupIDs;

    /**
     * The inner worker classes use this logger unless they hold their own.
     */
    P2pSipLogger logger;

	/**
	 * Holds the latest batch resend task. A new one is created each time the resend list goes from
	 * empty to non-empty.
	 */
	private MyTimerTask resendAttachesTimer;

	/** The resend attach tasks are stored here when a timeout occurs and the timer is started. */
	private Vector attachesToResend;

	/**
	 * Maps the Long transaction ID of an outstanding AppAttach to its AppAttachRecord. The
	 * response, timeout and send-error handlers remove the entry for their ID, and resendAttach
	 * adds one under the new ID.
	 */
	Hashtable pendingAppAttachTable;

	/**
	 * Receives the gathering time of each incoming AppAttach and, after successful checks, the new
	 * SipICEConnection.
	 */
	IIncomingAppAttachHandler incomingAppAttachHandler;

	/**
	 * Timer for the single-slot Attach retransmission used in state 15. resendAttachToAPTask is
	 * read when it fires, so a later schedule replaces the earlier task.
	 */
	private MyTimerTask resendAttachToAPTimer;

	ResendAttachTask resendAttachToAPTask;

	/**
	 * doRedirRegistration reads these IDs and uses the first element for the immediate
	 * registration.
	 */
	private Vector redirIDs;

    /**
     *  Constructor of the Util class.
     *
     * @param    chord
     *           Receiver of ICE errors.
     * @param    handler
     *           Handler of incoming AppAttaches.
     */
    public IceUtils(IICEErrorReceiver chord,
    		IIncomingAppAttachHandler handler) {
    	// Only the tables and the logger are set up here. No timer starts until the first
    	// retransmission is scheduled.
    	this.chord = chord;
    	this.prcGroupIDs = new PRCGroupTable();
    	logger = P2pSipLogger.getInstance("IceUtils");

		resendAttachesTimer = null;
		attachesToResend = new Vector();
		pendingAppAttachTable = new Hashtable();
		incomingAppAttachHandler = handler;

		resendAttachToAPTimer = null;
		resendAttachToAPTask = null;

		redirIDs = new Vector();
    }

    /**
     *
     * @param    pi
     *      	 The PeerInfo that will be added to the message in question.
     * @param    logger
     * 			 Reference to the logger.
     * @param    conn
     * 			 The connection whose candidates will be added.
     * @param    context
     * 			 Context for loading up a String that specifies the transport protocol (TCP/UDP)
     * 			 used.
     */
    public static void addCandidatesToAttach(PeerInfo pi, P2pSipLogger logger, P2ppIPConnection conn,
    		ChordStateContext context) {
    	logger.enter("IceUtils.addCandidates( )");
    	// A connection that is not a P2ppICEConnection has no gathered candidates, so a single
    	// host AddressInfo is built from the configured address and the socket's local port.
    	if (conn instanceof P2ppICEConnection == false) {
    		// The client has set the useICE-option to 'false'
    		try {
				ConfigData cfgData = context.getConfigData();
				String localIP;
				// With useHIP set, the advertised address is the configured hipRelayIP instead of
				// the local IP.
				if (cfgData.getBooleanProperty("useHIP") == true) {
					localIP = cfgData.getProperty("hipRelayIP");
				} else {
					localIP = cfgData.getLocalIP().getIpAddress();
				}
				int localPort = conn.getSocketIO().getLocalPort();
				byte ipVer = IPEndpoint.getIpVersion(localIP);
				byte[] bytes = IPEndpoint.ipStrToBytes(localIP);
				String transport = context.getConfigData().getTransport();
				byte iceTrans = strToIceTransportType(transport);
				// Foundation, component, priority and address type stay at zero. Only the IP
				// version, transport and port come from the configuration and the socket.
				AddressInfo hcai = new AddressInfo(0, (byte) 1, (byte) 0, ipVer, (byte) 0, (byte) 0,
						0, iceTrans, (byte) 0, localPort, bytes);
				pi.add(hcai);
			} catch (IOException e) {
				String text = "IceUtils.addCandidates( ): " +
						"An exception was caught: " + e.toString();
				logger.error(text);
				throw new RuntimeException(text);
			}
    	} else {
	    	// The socket IO of an ICE connection is cast to P2ppIceIO. Any other IO type would
	    	// throw ClassCastException here.
	    	P2ppIceIO iceIO = (P2ppIceIO) conn.getSocketIO();
	    	addCandidates(iceIO, pi, logger);
    	}
    }

	/**
	 * Add the candidates taken from a P2ppIceIO object.
	 * @param iceIO  Reference to the IO object
	 * @param pi     The PeerInfo in which the AddressInfos will be added
	 * @param logger Reference to the logger
	 */
	static public void addCandidates(P2ppIceIO iceIO, PeerInfo pi, P2pSipLogger logger) {
		logger.enter("IceUtils.addCandidates( )");
		// Candidates are copied in the order the IO object returns them. Types other than 0, 1 and
		// 3 are skipped and not counted.
		Vector iceCandidates = iceIO.getIceCandidates();
		int hostCandidates = 0;
		int reflexiveCandidates = 0;
		int relayedCandidates = 0;
		for (int i = 0; i < iceCandidates.size(); i++) {
			IceCandidate cand = (IceCandidate) iceCandidates.elementAt(i);
			// Address types: 0 = host, 1 = server reflexive, 3 = relayed
			if (cand.getAddressType() == 0) {
				// Host candidates are encoded directly and never carry a related address.
				byte ipVer = IPEndpoint.getIpVersion(cand.getTransportAddress().getAddress());
				byte[] bytes = IPEndpoint.ipStrToBytes(cand.getTransportAddress().getAddress());
				AddressInfo hcai = new AddressInfo(0, (byte) 1, (byte) 0, ipVer,
						cand.getFoundation(), cand.getComponentID(), cand.getPriority(),
						cand.getTransportType(), cand.getAddressType(),
						cand.getTransportAddress().getPort(), bytes);
				pi.add(hcai);
				hostCandidates++;
			} else if (cand.getAddressType() == 1) {
				// Server reflexive and relayed candidates share one encoder, which also adds the
				// related address when the candidate has one.
				AddressInfo ai = createAddressInfoForNonHostCandidate(cand);
				pi.add(ai);
				reflexiveCandidates++;
			} else if (cand.getAddressType() == 3) {
				AddressInfo ai = createAddressInfoForNonHostCandidate(cand);
				pi.add(ai);
				relayedCandidates++;
			}
		}
		logger.info("IceUtils.addCandidates( ): Added " +
				hostCandidates + " host, " +
				reflexiveCandidates + " reflexive, and " +
				relayedCandidates + " relayed candidates.");
		// The check runs after the loop, so on failure pi already holds the other entries. For
		// example, one reflexive plus one relayed candidate adds both, logs "0 host", then throws.
		if (hostCandidates == 0) {
			throw new IllegalArgumentException("IceUtils.addCandidates( ): " +
					"No host candidates provided as an argument!");
		}
		logger.exit("IceUtils.addCandidates( )");
	}

	/**
     *
     * @param    pi
     *      	 The PeerInfo that will be added to the message in question.
     * @param    logger
     * 			 Reference to the logger.
     * @param    conn
     * 			 The connection whose candidates will be added.
     * @param    context
     * 			 Context for loading up a String that specifies the transport protocol (TCP/UDP)
     * 			 used.
     */
    public static void addCandidatesToAppAttach(PeerInfo pi, P2pSipLogger logger, SipICEConnection conn,
    		ChordStateContext context) {
    	// Same encoding as for Attach, but the candidates come from the IO object of the SIP ICE
    	// connection.
    	P2ppIceIO iceIO = conn.getIceIO();
    	addCandidates(iceIO, pi, logger);
    }

    public static AddressInfo createAddressInfoForLocalServerConn(ChordStateContext context) {
    	// Advertises the local endpoint chosen by ChordUtils.getLocalIP as a non-ICE AddressInfo
    	// with zero ICE fields.
    	IPEndpoint localIpe = ChordUtils.getLocalIP(context.getChordData().getLocalPeerData(),
    			context.getConfigData());
    	return createNonIceAddressInfo(localIpe);
    }

    private static AddressInfo createAddressInfoForNonHostCandidate(IceCandidate cand) {
		byte ipVer = IPEndpoint.getIpVersion(cand.getTransportAddress().getAddress());
		byte[] candBytes;
		// For IP version 2, the characters of the address string are stored through
		// String.getBytes. Other versions go through ipStrToBytes.
		if (ipVer == 2) {
			candBytes = cand.getTransportAddress().getAddress().getBytes();
		} else {
			candBytes = IPEndpoint.ipStrToBytes(cand.getTransportAddress().getAddress());
		}
		P2pSipLogger logger = P2pSipLogger.getInstance("IceUtils");

		// The level check avoids building the candidate string unless logging is at level 6 or
		// higher.
		if (logger.checkLevel() >= 6) {
			logger.dev("IceUtils.createAddressInfoForNonHostCandidate( ): " +
					"The candidate: " + cand.toString());
		}
		AddressInfo ai = new AddressInfo(0,
				(byte) 1, (byte) 0, ipVer,
				cand.getFoundation(), cand.getComponentID(), cand.getPriority(),
				cand.getTransportType(), cand.getAddressType(),
				cand.getTransportAddress().getPort(), candBytes);
		// The related address is optional. Without one, the AddressInfo carries only the
		// candidate's own address.
		if (cand.getRelAddr() != null) {
			addRelAddr(cand.getRelAddr(), ai);
		}
		return ai;
    }

    public static AddressInfo createNonIceAddressInfo(IPEndpoint ipe) {
    	// Converts the endpoint's address string to bytes and reuses its port, version and
    	// transport name.
    	return createNonIceAddressInfo(IPEndpoint.ipStrToBytes(ipe.getIpAddress()),
    			ipe.getPort(), ipe.getVersion(), ipe.getTransport());
    }

    public static AddressInfo createNonIceAddressInfo(byte[] addr, int port, byte ver,
    		String transport) {
		byte num = 1;
		byte rFlag = 0;
		byte foundation = 0;
		byte compID = 0;
		int priority = 0;

		// "stun" is accepted as a transport name and encoded as UDP, so it never reaches
		// strToIceTransportType unchanged.
		if (transport.equalsIgnoreCase("stun")) {
			// STUN is carried over UDP.
			transport = "udp";
		}
		// Any name other than tcp, udp, simu or stun (in any case) makes this throw
		// IllegalArgumentException.
		byte tt = strToIceTransportType(transport);

		AddressInfo ai = new AddressInfo(0, num, rFlag, ver, foundation, compID, priority, tt, (byte) 0,
				port, addr);
		return ai;
    }

    /**
     * Inverse of strToIceTransportType: 0 gives "udp", 1 gives "tcp", 2 gives "simu", and any
     * other byte throws. The connectivity-check and non-ICE paths call this while building a
     * peer's endpoint, so an unknown transport stops them there.
     */
    public static String iceTransportTypeToStr(byte tt) {
    	if (tt == 1) {
    		return "tcp";
    	} else if (tt == 0) {
    		return "udp";
    	} else if (tt == 2) {
    		return "simu";
    	} else {
    		throw new IllegalArgumentException(
    				"IceUtils.iceTransportTypeToStr( ): " +
    				tt + " is not a valid transport type!");
    	}
    }

    /** Converts a String to a byte, which represents the transport protocol type. */
    private static byte strToIceTransportType(String str) {
    	// Matching ignores case, so "UDP" gives 0 and "Tcp" gives 1. A null string throws
    	// NullPointerException.
    	if (str.equalsIgnoreCase("tcp")) {
    		return 1;
    	} else if (str.equalsIgnoreCase("udp")) {
    		return 0;
    	} else if (str.equalsIgnoreCase("simu")) {
    		return 2;
    	} else {
    		throw new IllegalArgumentException("IceUtils.strToIceTransportType( ): '" + str +
    			"' is not a valid transport protocol!");
    	}
    }

    /**
     * Adds the Raddr information to an AddressInfo object before it gets sent to a remote peer.
     * @param relAddr The related address
     * @param ai The AddressInfo object to be modified
     */
    private static void addRelAddr(Address relAddr, AddressInfo ai) {
		// The related address always goes through ipStrToBytes, unlike the version-2 branch used
		// for the candidate address itself.
		byte ipVer = IPEndpoint.getIpVersion(relAddr.getAddress());
		byte[] relAddrBytes = IPEndpoint.ipStrToBytes(relAddr.getAddress());
		ai.setRelAddr(ipVer, relAddr.getPort(),	relAddrBytes);
    }

	public static P2ppMessage createAttachRequest(ChordStateContext context, Peer target,
			P2ppIPConnection conn) {
		P2pSipLogger logger = P2pSipLogger.getInstance("IceUtils");
		logger.enter("IceUtils.createAttachRequest( ): Creating an Attach request.");
		P2ppMessage attach = new P2ppMessage(
				0,
				true,
				P2ppConstants.ATTACH);
		Peer localPeerData = context.getChordData().getLocalPeerData();
		int peerIDLen = localPeerData.getPeerID().getLength();
		// PeerInfo 0 describes the local peer and its candidates, and PeerInfo 1 names the target.
		// getIceCandidates reads index 0; validateAttachTargetID, shouldAttachBeRetried and the
		// error handlers read the target at index 1.
		PeerInfo sourcePi = new PeerInfo(0, peerIDLen,
				localPeerData.getPeerID().getBytes(), (short) peerIDLen);
		// Candidate encoding can throw, for example when the connection has no host candidate, and
		// then no message is returned.
		addCandidatesToAttach(sourcePi, logger, conn, context);
		attach.peerInfos.addElement(sourcePi);
    	PeerInfo destPi = new PeerInfo(target, context.getConfigData());
    	attach.peerInfos.addElement(destPi);
    	logger.exit("IceUtils.createAttachRequest( )");

    	return attach;
	}

	public static P2ppMessage createAppAttachRequest(ChordStateContext context, Peer target,
			SipICEConnection conn) {
		P2pSipLogger logger = P2pSipLogger.getInstance("IceUtils");
		logger.enter("IceUtils.createAppAttachRequest( ): Creating an AppAttach request.");
		P2ppMessage appAttach = new P2ppMessage(
				0,
				true,
				P2ppConstants.APP_ATTACH);
		// Mirrors createAttachRequest. It differs only in the request type and in taking the
		// candidates from a SipICEConnection.
		Peer localPeerData = context.getChordData().getLocalPeerData();
		int peerIDLen = localPeerData.getPeerID().getLength();
		PeerInfo sourcePi = new PeerInfo(0, peerIDLen, localPeerData.getPeerID().getBytes(),
				(short) peerIDLen);
		addCandidatesToAppAttach(sourcePi, logger, conn, context);
		appAttach.peerInfos.addElement(sourcePi);
		PeerInfo destPi = new PeerInfo(target, context.getConfigData());
    	appAttach.peerInfos.addElement(destPi);
    	logger.exit("IceUtils.createAppAttachRequest( )");
    	return appAttach;
	}

	public static P2ppMessage createAttachResponse(P2ppMessage attach, ChordStateContext context,
			P2ppIPConnection conn) {
		P2pSipLogger logger = context.getLogger();
		logger.enter("IceUtils.createAttachResponse( )");
		// The response reuses the request's type, copies its timestamp and zeroes its transaction
		// ID field. It carries only the local PeerInfo, which the requester reads at index 0.
		int reqType = attach.commonHeader.requestType();
		P2ppMessage response = new P2ppMessage(
				2,
				true,
				reqType,
				P2ppConstants.OK);
		response.setTimestamp(attach.getTimestamp());
		response.commonHeader.transactionId(0L);
		Peer localPeerData = context.getChordData().getLocalPeerData();
		int peerIDLen = localPeerData.getPeerID().getLength();
		PeerInfo myPi = new PeerInfo(0, peerIDLen,
				localPeerData.getPeerID().getBytes(), (short) peerIDLen);
		addCandidatesToAttach(myPi, logger, conn, context);
		response.peerInfos.addElement(myPi);
		logger.exit("IceUtils.createAttachResponse( )");

		return response;
	}

	public static P2ppMessage createAppAttachResponse(P2ppMessage appAttach, ChordStateContext
			context, SipICEConnection conn) {
		P2pSipLogger logger = context.getLogger();
		logger.enter("IceUtils.createAppAttachResponse( )");
		// Same layout as the Attach response, with the candidates taken from the SIP ICE
		// connection.
		int reqType = appAttach.commonHeader.requestType();
		P2ppMessage response = new P2ppMessage(
				2,
				true,
				reqType,
				P2ppConstants.OK);
		response.setTimestamp(appAttach.getTimestamp());
		response.commonHeader.transactionId(0L);
		Peer localPeerData = context.getChordData().getLocalPeerData();
		int peerIDLen = localPeerData.getPeerID().getLength();
		PeerInfo myPi = new PeerInfo(0, peerIDLen, localPeerData.getPeerID().getBytes(),
				(short) peerIDLen);
		addCandidatesToAppAttach(myPi, logger, conn, context);
		response.peerInfos.addElement(myPi);
		logger.exit("IceUtils.createAppAttachResponse( )");

		return response;
	}

	public static Vector/*<IceCandidate>*/ getIceCandidates(P2ppMessage message, P2pSipLogger logger) {
		String msgType = message.getReqOrRespString();
		String reqStr = message.getRequestTypeAsStr();
		// Both failure cases throw NullPointerException instead of returning a list, so a returned
		// Vector always holds at least one candidate.
		if (message.peerInfos == null || message.peerInfos.isEmpty() == true) {
			throw new NullPointerException("IceUtils.getIceCandidates( ): " +
					"The " + reqStr + " " + msgType + " does not have any PeerInfo objects!");
		}
		PeerInfo sendersPi = (PeerInfo) message.peerInfos.elementAt(0);
		Vector addrInfos = sendersPi.getAddressInfos();
		if (addrInfos == null || addrInfos.isEmpty() == true) {
			throw new NullPointerException(
					"IceUtils.getIceCandidates( ): " +
					"The first Peer-Info of the " + reqStr + " " + msgType +
					" does not have any AddressInfo objects!");
		}
		Vector iceCandidates = new Vector();
		for (int i = 0; i < addrInfos.size(); i++) {
			AddressInfo ai = (AddressInfo) addrInfos.elementAt(i);
			// Each AddressInfo converts itself back into an IceCandidate. The sender's order is
			// kept, and the non-ICE paths rely on that by using the first candidate as the peer's
			// address.
			IceCandidate cand = ai.getIceCandidate();
			logger.info("IceUtils.getIceCandidates( ): Received an ICE candidate (in " +
				reqStr + " " + msgType + "): " + cand.toString());
			iceCandidates.addElement(cand);
		}
		return iceCandidates;
	}

	/** Checks whether the Attach request should be retransmitted to the next hop peer again,
	 *  when an error response is received.
	 */
	public static boolean shouldAttachBeRetried(P2ppMessage response, P2ppMessage request, 
			ChordStateContext context) {
		int respCode = response.commonHeader.responseCode();
		// Rejections for joining, state, super, loop, send-to-self, send errors, TTL, routing and
		// timeout lead to a retry (true).
		if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_SUPER ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LOOP ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR ||
				respCode == P2ppConstants.RESPONSE_CODE_TTL_HOPS ||
				respCode == P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING ||
				respCode == P2ppConstants.RESPONSE_CODE_TIMEOUT) {
			// OK, these indicate problems whose solution might be to retry the Attach.

		} else if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE) {
			// If the response was sent by the target of the Attach itself, then we should not
			// retry the Attach.
			Peer responseSender = ChordUtils.getSender(response, context);
			// A leave rejection is retried only when it came from a peer other than the Attach
			// target. A request with fewer than two PeerInfos throws before the comparison.
			if (request.peerInfos.size() < 2) {
				throw new ArrayIndexOutOfBoundsException("IceUtils.shouldAttachBeRetried( ): " +
						"The Attach request has invalid amount of PeerInfos: " +
						request.peerInfos.size());
			}
			PeerInfo pi = (PeerInfo) request.peerInfos.elementAt(1);
			Peer requestTarget = pi.getPeerObject();
			if (requestTarget.compareTo(responseSender) == 0) {
				return false;
			}
		} else {

			// Every other code, including unknown ones, stops retrying.
			return false;
		}
		return true;
	}

	/**
	 * Returns the STUN server addresses,cached in the PRC groups.
	 * @param context Reference to the context (needed for obtaining the routing table)
	 * @return
	 */
	public Vector/*<IPEndpoint>*/ getStunServers(ChordStateContext context) {
		ChordData data = context.getChordData();
		// A client that already has a TURN server gets an empty list, so its gathering runs
		// without STUN servers.
		if (data.getCore().getDHT() instanceof Client) {
			if (data.getTurnServer() != null) {
				// A client that has a TURN server does not use STUN servers
				return new Vector();
			}
		}
		Vector/*<IPEndpoint>*/ stunServerAddrs = new Vector();
		Enumeration e = prcGroupIDs.elements();
		ChordRoutingTable crt = context.getChordData().getRoutingTable();
		P2pSipLogger logger = context.getLogger();
		while (e.hasMoreElements()) {
			PRCGroup group = (PRCGroup) e.nextElement();
			// For every group ID, check whether the cached STUN server is still in the RT. If not,
			// try to get another one from the RT.
			Peer server = group.getStunServer();
			// A cached server that has left the routing table is replaced by the first
			// routing-table peer of the same group, or cleared when the group has none. The change
			// is written back to the group.
			if (server != null && crt.contains(server.getPeerID()) == false) {
				// Try to find a another server from the routing table
				Vector/*<Peer>*/ peersInGroup = crt.getPeersInGroup(group.getID(), context);
				server = null;
				if (peersInGroup.isEmpty() == false)  {
					server = (Peer) peersInGroup.elementAt(0);
				}
				group.setStunServer(server);
			}
			// Groups whose server is null or has no endpoint add nothing, so the list can be
			// shorter than the number of groups.
			if (server != null && server.getIpEndpoint() != null) {
				stunServerAddrs.addElement(server.getIpEndpoint());
			}
		}
		String text = "IceUtils.getStunServer( ): Currently using " +
				stunServerAddrs.size() + " STUN servers.";
		logger.debug(text);
		// With no usable group server, the bootstrap peer's endpoint is used, except in bootstrap
		// mode, where the empty list is returned.
		if (stunServerAddrs.isEmpty() && context.getConfigData().getBooleanProperty(
				"bootstrapMode") == false) {
			// Fall back to the bootstrap peer as the STUN server.
			logger.info("IceUtils.getStunServer( ): No STUN servers found from the routing table. "
					+ "Using the BP as a STUN server.");
			Peer bp = context.getConfigData().getBootstrapPeer();
			stunServerAddrs.addElement(bp.getIpEndpoint());
		}
		return stunServerAddrs;
	}

	public boolean sendAttach(ChordStateContext context, Peer target, Peer nextHop,
			boolean isInitialAttach, int neighborType) {
		// The useICE setting picks the path. The ICE path returns true at once and handles
		// failures later on its worker thread, while the non-ICE path returns whether the send
		// succeeded.
		if (context.getConfigData().getBooleanProperty("useICE") == false) {
			// ICE has been disabled in the configuration.
			return sendNonICEAttach(context, target, nextHop, isInitialAttach, neighborType);
		} else {
			return sendICEAttach(context, target, nextHop, isInitialAttach, neighborType);
		}
	}

	public void sendAppAttach(ChordStateContext context, Peer target, Peer nextHop,
			IAppAttachCallbackReceiver iaacr, String key) throws IOException {
		// Returns right after the worker starts. The outcome reaches iaacr through
		// candGatheringForAppAttachFinished and receiveCallback.
		new AppAttachSendWorker(context, target, nextHop, iaacr, key).start();
	}

	/**
	 * Gathers candidates for an outgoing AppAttach on its own thread, sends the request and files
	 * it under its transaction ID for the response, timeout and send-error handlers.
	 */
	public class AppAttachSendWorker extends Thread {
		private ChordStateContext context;
		private Peer target;
		private Peer nextHop;
		private IAppAttachCallbackReceiver iaacr;
		private String key;
		public AppAttachSendWorker(ChordStateContext context, Peer target, Peer nextHop,
				IAppAttachCallbackReceiver iaacr, String key) {
			this.context = context;
			this.target = target;
			this.nextHop = nextHop;
			this.iaacr = iaacr;
			this.key = key;
		}
		public void run() {
			P2ppMessage appAttach = null;
		    context.getLogger().info("IceUtils.sendAppAttach( ): Opening a new port to obtain "
		    		+ "ICE candidates.");
		    Vector stunServerAddrs = getStunServers(context);
		    Peer turnServerPeer = context.getChordData().getTurnServer();
			IPEndpoint turnServer;
			// Without a known TURN server endpoint, the bootstrap peer's endpoint is passed as the
			// TURN server.
			if (turnServerPeer == null || turnServerPeer.getIpEndpoint() == null) {
				// As a TURN server, use the Bootstrap server:
				turnServer = context.getConfigData().getBootstrapPeer().getIpEndpoint();
			} else {
				turnServer = turnServerPeer.getIpEndpoint();
			}
			long before = MyTimer.getTime();
			SipICEConnection conn;
			try {
				// Creating the SipICEConnection gathers the local candidates. On SipException the
				// worker ends without any callback to iaacr.
				conn = new SipICEConnection(false, target.getPeerID(), stunServerAddrs,
					turnServer, true, context.getConfigData());
			} catch (SipException e) {
				e.printStackTrace();
				logger.error("IceUtils.sendAppAttach( ): A SipException was caught: " +
						e.toString());
				return;
			}
			long after = MyTimer.getTime();
			// The delay is the raw MyTimer difference; unlike SendAttachWorker, it is not divided
			// into seconds.
			long delay = after - before;
			iaacr.candGatheringForAppAttachFinished(delay);
			appAttach = createAppAttachRequest(context, target, conn);
	    	SendResult result = sendAttach(context, target, nextHop, appAttach);
	    	// On send failure the callback gets code 2 with the new connection and nothing is
	    	// filed, so no timeout or response is processed for it.
	    	if (result.isSuccessful() == false) {
	    		logger.error("IceUtils.sendAppAttach( ): Failed to send an AppAttach request.");
	    		iaacr.receiveCallback(2, conn, key);
	    		return;
	    	}
	    	Long transID = new Long(result.getTransactionID());
	    	// The record is filed under the transaction ID from SendResult.
	    	// receiveAppAttachResponse, handleAppAttachTimeout and handleAppAttachSendError remove
	    	// it by that ID.
	    	synchronized (pendingAppAttachTable) {
	    		pendingAppAttachTable.put(transID, new AppAttachRecord(iaacr,
	    			conn, key));
	    	}
		}
	}

	/**
	 * Handles a timeout of an AppAttach request by informing its callback receiver.
	 * @param appAttachReq The AppAttach request that timed out.
	 */
	public void handleAppAttachTimeout(P2ppMessage appAttachReq) {
		logger.enter("IceUtils.handleAppAttachTimeout( )");
		Long transID = new Long(appAttachReq.commonHeader.transactionId());
		// The record is removed before the callback. A response that arrives later finds no
		// record, and receiveAppAttachResponse throws.
		AppAttachRecord rec = (AppAttachRecord) pendingAppAttachTable.remove(transID);
		if (rec == null) {
			logger.error("IceUtils.handleAppAttachTimeout( ): Could not find any " +
					"entry from the pending AppAttach table!");
			return;
		}
		SipICEConnection conn = rec.getConn();
		IAppAttachCallbackReceiver iaacr = rec.getCallbackReceiver();
		// Timeouts are reported with code 1, together with the connection and key stored at send
		// time.
		iaacr.receiveCallback(1, conn, rec.getKey());
		logger.exit("IceUtils.handleAppAttachTimeout( )");
	}

	/**
	 * Handles a failure to send an AppAttach request by informing its callback receiver.
	 * @param appAttachReq The AppAttach request that could not be sent.
	 */
	public void handleAppAttachSendError(P2ppMessage appAttachReq) {
		logger.enter("IceUtils.handleAppAttachSendError( )");
		Long transID = new Long(appAttachReq.commonHeader.transactionId());
		// Same lookup and removal as handleAppAttachTimeout; only the callback code differs.
		AppAttachRecord rec = (AppAttachRecord) pendingAppAttachTable.remove(transID);
		if (rec == null) {
			logger.error("IceUtils.handleAppAttachSendError( ): Could not find any " +
					"entry from the pending AppAttach table!");
			return;
		}
		SipICEConnection conn = rec.getConn();
		IAppAttachCallbackReceiver iaacr = rec.getCallbackReceiver();
		// Send errors report code 2, the same code AppAttachSendWorker uses when its first send
		// fails.
		iaacr.receiveCallback(2, conn, rec.getKey());
		logger.exit("IceUtils.handleAppAttachSendError( )");
	}

	/**
	 * Used for sending an Attach request using ICE.
	 * @param context Reference to the context
	 * @param target Peer to which the Attach request will be sent
	 * @param nextHop Next hop peer, for which this request will be sent
	 *
	 * Note that this method threads STUN allocations to it's own threads, using the SendAttachWorker.
	 */
	public boolean sendICEAttach(ChordStateContext context, Peer target, Peer nextHop,
			boolean isInitialAttach, int neighborType) {
    	// The entry starts with INVALID as transaction ID and no connection; SendAttachWorker
    	// fills in both later. Filing it before the worker starts lets other code find the peer in
    	// the table while candidates are gathered.
    	PendingPeer targetPP = new PendingPeer(target,
    			null, neighborType, INVALID, 0, 0, context.getChordData().getState());
    	synchronized (pendingAttachTable) {
    		pendingAttachTable.put(targetPP);
		}
    	new SendAttachWorker(context, targetPP, nextHop, isInitialAttach, neighborType).start();
    	// Always true. Gathering and send failures are handled inside the worker.
    	return true;
	}

	/**
	 * Gathers ICE candidates, builds the Attach and sends it on its own thread, filling in the
	 * shared PendingPeer as it goes.
	 */
	public class SendAttachWorker extends Thread {
		private ChordStateContext context;
		private PendingPeer targetPP;
		private Peer nextHop;
		private boolean isInitialAttach;
		private int neighborType;
		public SendAttachWorker(ChordStateContext context, PendingPeer target, Peer nextHop,
				boolean isInitialAttach, int neighborType) {
			this.context = context;
			this.targetPP = target;
			this.nextHop = nextHop;
			this.isInitialAttach = isInitialAttach;
			this.neighborType = neighborType;
		}
		public void run() {
			P2ppMessage attach = null;

			Peer target = targetPP.getRemotePeer();
			ChordData data = context.getChordData();
			try {
		    	context.getLogger()
					.info("IceUtils.SendAttachWorker.run(): Opening a new port to obtain ICE "
							+ "candidates.");
		    	Vector stunServerAddrs = getStunServers(context);
		    	Peer turnServer = context.getChordData().getTurnServer();
		    	// Without a TURN server, the bootstrap peer is used, and its endpoint is passed to
		    	// the connection manager.
		    	if (turnServer == null) {
		    		turnServer = context.getChordData().getBootstrapPeer();
		    	}
		    	ConnectionManager cm = context.getConnectionManager();
		    	long startTime = MyTimer.getTime();
				P2ppICEConnection conn =
					cm.createIceConnection(context.getChordData().getCore(),
						target, stunServerAddrs, turnServer.getIpEndpoint(), true);
				long endTime = MyTimer.getTime();
				// Divided by 1000 as the inline note states. For example, 7500 becomes 7, and only
				// a value above p2ppTimerT2 triggers the console warning.
				long delay = (endTime - startTime) / 1000; // Delay in seconds
				logger.debug("IceUtils.SendAttachWorker.run(): " +
						"Finished creating an ICE connection. Delay: " + delay);
				if (delay > context.getConfigData().getIntProperty("p2ppTimerT2")) {
					String text = "IceUtils.SendAttachWorker.run(): " +
							"Candidate gathering took a very long time: " +
							delay + "s.";
					logger.logToConsole(text, 2);
					logger.warning(text);
				}
				attach = createAttachRequest(context, target, conn);
				// isInitialAttach asks for the request to go out on the server port.
				attach.setSendOnServerPort(isInitialAttach);
				// The connection is stored on the pending entry, so the response handlers can pass
				// it to the connectivity checks.
				targetPP.setConnection(conn);
		    } catch (IOException e) {
				context.getLogger()
					.error("IceUtils.SendAttachWorker.run(): An exception was caught: " +
							e.toString());
				e.printStackTrace();
				// Only in state 15 does a gathering failure end the attempt through iceFailed. In
				// other states the pending entry, still holding INVALID as its transaction ID, is
				// left in the table.
				if (data.getState() == 15) {
					iceFailed(context);
				}
				return;
		    }
	    	SendResult result = sendAttach(context, target, nextHop, attach);
	    	// A failed send calls iceFailed only in state 15. In every case the transaction ID is
	    	// stored, so responses and retries can find the entry.
	    	if (result.isSuccessful() == false && data.getState() == 15) {
				iceFailed(context);
			}
	    	targetPP.setAttachTransID(result.getTransactionID());
		}

		/**
		 * Reports event 28 to the application, sets the Chord state to 1 and records join result
		 * 5.
		 */
		private void iceFailed(ChordStateContext context) {
			ChordData data = context.getChordData();
			data.informApplication(28);
			data.setState(1);
			context.getMeasurementData().setJoinResult(5);
		}
	}

	/**
	 * Used for sending an Attach request not using ICE. This method is called when the client has
	 * set the 'useICE'-parameter to 'false'.
	 * @param context Reference to the context
	 * @param target Peer to which the Attach request will be sent
	 * @param nextHop Next hop peer, for which this request will be sent
	 * @param isInitialAttach Whether the Attach is sent on the server port
	 */
	private boolean sendNonICEAttach(ChordStateContext context, Peer target, Peer nextHop,
			boolean isInitialAttach, int neighborType) {
		P2ppMessage attach = null;
		try {
	    	context.getLogger()
				.info("IceUtils.sendNonICEAttach( ): Opening a new port.");
	    	ConnectionManager cm = context.getConnectionManager();
			String transport = context.getConfigData().getTransport();
			// Opens a plain connection with the configured transport. An IOException returns false
			// before any pending entry exists.
			P2ppIPConnection conn = cm.createUnreliableConnection(
					context.getChordData().getCore(), target, transport);
			attach = createAttachRequest(context, target, conn);
			attach.setSendOnServerPort(isInitialAttach);
	    } catch (IOException e) {
			context.getLogger()
				.error("IceUtils.sendAttach( ): An exception was caught: " + e.toString());
			e.printStackTrace();
			return false;
	    }
    	// If connection setup threw, the method has already returned, so attach is set here.
    	SendResult result = sendAttach(context, target, nextHop, attach);
    	// The entry is filed with the returned transaction ID even when the send failed, and the
    	// return value still reports that failure.
    	pendingAttachTable.put(new PendingPeer(target,
    			null, neighborType, result.getTransactionID(), 0, 0, context.getChordData().getState()));
		return result.isSuccessful();
	}

	public static SendResult sendAttach(ChordStateContext context, Peer target, Peer nextHop,
			P2ppMessage attach) {
		String reqStr = attach.getRequestTypeAsStr();
		// The context's destination and message direction are set before the core sends the
		// request.
		context.setDestination(target);
		context.setMessageDirection(0);
    	P2ppCore core = context.getChordData().getCore();
		if (core != null) {
	    	SendResult result = core.sendRequest(attach, nextHop, true);
	    	// Result code 1 counts as success for logging and status text only. The SendResult is
	    	// returned either way, so callers check it themselves.
	    	if (result.getResult() != 1) {
	    		P2pSipLogger.getInstance().warning("IceUtils.sendAttach( ): WARNING: Could not send " +
	    				"an " + reqStr + " request.");
	    		context.getChordData().showText("Sending of " + reqStr + " failed.", "IceUtils");
	    	} else {
	    		P2pSipLogger logger = P2pSipLogger.getInstance();
	    		if (logger.checkLevel() >= 4) {
		    		logger.info("IceUtils.sendAttach( ): An " + reqStr + " request was sent " +
		    				"to the new neighbor " + target.getPeerID().toString(2));
	    		}
	    		context.getChordData().showText(reqStr + " request was sent", "IceUtils");
	    	}
	    	return result;
		} else {
			// A missing core throws NullPointerException instead of returning a failed SendResult.
			throw new NullPointerException("IceUtils.sendAttach( ): core is NULL!");
		}
	}

	/** Used for receiving an Attach request not using ICE. */
	private void receiveNonICEAttachRequest(P2ppMessage attach, ChordStateContext context) {
		Peer remotePeer = ChordUtils.getSender(attach, context);
		ConnectionManager cm = context.getConnectionManager();
		// Get the ICE candidate of the sender peer:
		Vector remoteCandidates = getIceCandidates(attach, context.getLogger());
		// Without ICE, the sender's first advertised candidate is taken as its address and no
		// checks are made against it.
		IceCandidate remoteCand = (IceCandidate) remoteCandidates.firstElement();
		// Open a non-ICE connection to the sender:
		String transport = context.getConfigData().getTransport();
		P2ppIPConnection conn = null;
		try {
			conn = cm.createUnreliableConnection(context.getChordData().getCore(),
					remotePeer, transport);
		} catch (IOException e) {
			context.getLogger()
				.error("IceUtils.receiveAttachRequest( ): An exception was caught: " +
					e.toString());
			e.printStackTrace();
			return;
		}

		// The response carries this new connection's single host AddressInfo and goes out on the
		// server port if the request arrived there.
		P2ppMessage attachResp = createAttachResponse(attach, context, conn);
		if (attach.getUseServerPort() == true) {
			attachResp.setSendOnServerPort(true);
		}
		ChordUtils.sendResponse(attachResp, context);
		// Group -2 and the endpoint are set just as the ICE path does after successful checks.
		remotePeer.setGroup(-2);
		remotePeer.setIpEndpoint(new IPEndpoint(remoteCand.getTransportAddress().getAddress(),
				remoteCand.getTransportAddress().getPort(),
				iceTransportTypeToStr(remoteCand.getTransportType())));
		// The entry stores the remote candidate and the current Chord state.
		// getAddressFromPendingAttachTable later copies its endpoint onto the caller's Peer.
		pendingAttachTable.put(new PendingPeer(remotePeer,
				remoteCand, UNKNOWN, 0, 1, 0, context.getChordData().getState()));
	}

	/**
	 * Used for receiving an AppAttach request.
	 * This method threads ICE connectivity checks into the GatherCandidatesForAppAttachWorker.
	 */
	public void receiveAppAttachRequest(P2ppMessage appAttach, ChordStateContext context) {
		// Returns at once. Gathering, the response and the connectivity checks run on the worker
		// thread.
		new GatherCandidatesForAppAttachWorker(appAttach, context).start();
	}

	public class GatherCandidatesForAppAttachWorker extends Thread {
		private P2ppMessage appAttach;
		private ChordStateContext context;
		public GatherCandidatesForAppAttachWorker(P2ppMessage appAttach, ChordStateContext context) {
			this.context = context;
			this.appAttach = appAttach;
		}
		public void run() {
			// The sender Peer starts without an endpoint; only its ID from the request is known.
			Peer sender = new Peer(ChordUtils.getSendersPeerID(appAttach), null);

			Vector remoteCandidates = getIceCandidates(appAttach, context.getLogger());

			// Obtain the STUN server addresses and pass them to the SIP-ICE stack:
			Vector stunServerAddrs = getStunServers(context);
			if (sender.getPeerID() == null) {
				logger.warning("IceUtils.receiveAppAttachRequest( ): Sender's peer-ID is null!");
			}
			Peer turnServer = context.getChordData().getTurnServer();
			IPEndpoint turnServerIP = null;
			// Unlike the sending side there is no bootstrap-peer fallback here, so a null TURN
			// endpoint may be passed on.
			if (turnServer != null) {
				turnServerIP = context.getChordData().getTurnServer().getIpEndpoint();
			}
			long before = MyTimer.getTime();
			SipICEConnection conn;
			try {
				conn = new SipICEConnection(false,
					sender.getPeerID(), stunServerAddrs, turnServerIP, false,
					context.getConfigData());
			} catch (SipException e) {
				logger.error("IceUtils.receiveAppAttachRequest( ): A SipException was caught: " +
						e.toString());
				e.printStackTrace();
				return;
			}
			long after = MyTimer.getTime();
			long diff = after - before;
			// Reports the gathering time as the MyTimer difference cast to int.
			incomingAppAttachHandler.candidateGatheringForIncomingAppAttachFinished((int) diff);
			P2ppMessage appAttachResp = createAppAttachResponse(appAttach, context, conn);
			ChordUtils.sendResponse(appAttachResp, context);
			context.getChordData().showText("AppAttach request was received.", "IceUtils");
			// A record with a null callback receiver marks the answering side.
			// doConnectivityChecksAppAttach then hands a successful connection to
			// incomingAppAttachHandler.
			AppAttachRecord appAttachRecord = new AppAttachRecord(null, conn, null);
			// The checks run on this same thread, after the response with the local candidates has
			// been sent.
			doConnectivityChecksAppAttach(sender, remoteCandidates, context, appAttachRecord);
		}
	}

	/**
	 * Check that this peer is intended to receive the Attach request.
	 * @param attach The Attach message to be validated
	 * @return
	 */
	private boolean validateAttachTargetID(P2ppMessage attach, ChordStateContext context) {
		PeerID sourceID = ChordUtils.getSendersPeerID(attach);
		// elementAt(1) throws ArrayIndexOutOfBoundsException when the request has fewer than two
		// PeerInfos.
		PeerInfo peerInfo = (PeerInfo) attach.peerInfos.elementAt(1);
		PeerID targetID = peerInfo.getPeerIDObject();
		// The request is accepted when the target at index 1 equals the sender's own ID or the
		// local peer's ID. For example, an Attach from A for B that reaches C is refused.
		if (sourceID.compareTo(targetID) == 0) {
			return true;
		}
		PeerID myID = context.getChordData().getLocalPeerData().getPeerID();
		if (myID.compareTo(targetID) == 0) {
			return true;
		}
		String msg = "IceUtils.validateAttachTargetID( ): This peer is not the " +
				"intended final recipient of the Attach request. Rejecting the Attach.";
		logger.warning(msg);
		return false;
	}

	/**
	 * Used for receiving Attach requests.
	 */
	public void receiveAttachRequest(P2ppMessage attach, ChordStateContext context) {

		// A request meant for another peer gets a routing rejection, on the server port if the
		// request used it. No pending entry or connection is created.
		if (validateAttachTargetID(attach, context) == false) {
			P2ppMessage response = ChordUtils.createResponse(attach,
					P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING, context);
			if (attach.getUseServerPort() == true) {
				response.setSendOnServerPort(true);
			}
			ChordUtils.sendResponse(response, context);
			return;
		}
		if (context.getConfigData().getBooleanProperty("useICE") == false) {
			// ICE has been disabled in the configuration.
			receiveNonICEAttachRequest(attach, context);
		} else {
			// The client has set that ICE should be used
			receiveICEAttachRequest(attach, context);
		}
	}

	private void closeConnection(Peer sender, ConnectionManager cm) {
		// Removes the connection filed under the sender's peer ID.
		cm.removeConnection(sender.getPeerID());
	}

	/**
	 * Used for receiving an Attach request using ICE.
	 * This method threads ICE connectivity checks and STUN allocations into the GatherCandidatesWorker.
	 */
	public void receiveICEAttachRequest(P2ppMessage attach, ChordStateContext context) {

		P2pSipLogger logger = context.getLogger();
		logger.enter("IceUtils.receiveICEAttachRequest( )");

		Peer sender = new Peer(ChordUtils.getSendersPeerID(attach), null);

		// The entry is filed before the worker starts, so doConnectivityChecks can update it by
		// peer. The worker removes it again if the connection cannot be created.
		PendingPeer pendingPeer = new PendingPeer(sender,
				null, UNKNOWN, 0, 1, 0, context.getChordData().getState());
		synchronized (pendingAttachTable) {
			pendingAttachTable.put(pendingPeer);
		}
		new GatherCandidatesWorker(attach, context, pendingPeer).start();
		context.getLogger().exit("IceUtils.handleAttachReception( )");
	}

	/**
	 * Send all Connects corresponding to a peer found from the pending Attach table.
	 * @param pendPeer
	 */
	private void sendStoredConnects(PendingPeer pendPeer, ChordStateContext context) {
    	// Sends one Connect per buffered record and files a new PendingPeer for each, carrying the
    	// Connect's transaction ID and the record's neighbor type.
    	Vector storedConnects = pendPeer.getStoredConnects();
    	if  (storedConnects.isEmpty() == false) {
	    	for (int i = 0; i < storedConnects.size(); i++) {
	    		ConnectBufferRecord cbr = (ConnectBufferRecord) storedConnects.elementAt(i);
	    		Peer target = cbr.getTarget();
	    		if (target == null) {
	    			logger.error("IceUtils.sendStoredConnects( ): cbr.getTarget( ) is NULL!");
	    		} else {
	    			// A target without an endpoint gets one from an existing connection if
	    			// possible. Otherwise the record is skipped without logging.
	    			if (target.getIpEndpoint() == null) {
	    				ChordUtils.getIPOfExistingConn(context, target);
	    			}
	    			if (target.getIpEndpoint() != null) {
		    			logger.info("IceUtils.sendStoredConnects( ): " +
		    				"Sending a Connect.");
		    			int peerType = cbr.getNeighborType();
		    			try {
			    			// Exceptions are caught per record, so one failing Connect does not
			    			// stop the others.
			    			SendResult sr = ChordUtils.sendConnect(context, target, "stored connect", peerType);
			    			PendingPeer pp = new PendingPeer(target,
		    						null, peerType, sr.getTransactionID(), 0, 1, context.getChordData().getState());
			    			// Files the entry through context.getIceCore() instead of this
			    			// object's table field.
			    			context.getIceCore().getPendingAttachTable().put(pp);
		    			} catch (Exception e) {
		    				logger.error("IceUtils.sendStoredConnects( ): An Exception was caught: " +
		    						e.toString());
		    			}
		    		}
    			}
	    	}
    	}
	}

	/**
	 * Start ICE connectivity checks.
	 * @param remotePeer
	 * @param remoteCandidates
	 * @param context
	 * @param appAttRec
	 */
	void doConnectivityChecksAppAttach(Peer remotePeer, Vector remoteCandidates,
			ChordStateContext context, AppAttachRecord appAttRec) {
		SipICEConnection conn = appAttRec.getConn();
		IAppAttachCallbackReceiver iaacr = appAttRec.getCallbackReceiver();
		P2ppIceIO iceIO = conn.getIceIO();
		IceCandidatePair selectedPair = null;
		try {
			// The selected pair decides the outcome. An exception, or a pair without a remote
			// candidate, leads to callback code 3 on the sending side and only a log entry on the
			// answering side.
			selectedPair = iceIO.startConnectivityChecks(remoteCandidates);
		} catch (Exception e) {
			logger.error("IceUtils.AppAttachConnCheckWorker.run(): An exception was caught: " +
					e.toString());
			e.printStackTrace();
			if (iaacr != null) {
				iaacr.receiveCallback(3,
					conn, appAttRec.getKey());
			}
			return;
		}
		if (selectedPair == null || selectedPair.getRemote() == null) {
			logger.error("IceUtils.AppAttachConnCheckWoerker.run(): The selected pair or " +
					"the remote candidate is null");
			if (iaacr != null) {
				iaacr.receiveCallback(3,
					conn, appAttRec.getKey());
			}
		} else {
			logger.info("IceUtils.AppAttachConnCheckWorker.run( ): " +
				"The selected candidate pair: " + selectedPair.toString());

			logger.debug("AppAttachConnCheckWorker.run( ): Starting the receiver thread.");
			// The receiver starts before the application gets the connection, so incoming data is
			// read from the moment it is handed over.
			conn.startReceiver(); // Start listening for incoming data;
			// Outgoing AppAttaches report code 0 to their callback. Incoming ones, whose record
			// has no receiver, go to incomingAppAttachHandler.
			if (iaacr != null) {
				iaacr.receiveCallback(0,
					conn, appAttRec.getKey());
			} else {
				incomingAppAttachHandler.incomingAppAttach(conn);
			}
		}
	}

	/**
	 * Runs doConnectivityChecksAppAttach on its own thread for the side that sent the AppAttach.
	 */
	public class AppAttachConnCheckWorker extends Thread {
		private P2pSipLogger logger;
		private Vector remoteCandidates;
		private Peer remotePeer;
		private ChordStateContext context;
		private AppAttachRecord appAttRec;

		public AppAttachConnCheckWorker(Peer remotePeer, Vector remoteCandidates,
				ChordStateContext context, AppAttachRecord appAttRec) {

			this.remotePeer = remotePeer;
			this.context = context;
			this.remoteCandidates = remoteCandidates;
			this.logger = P2pSipLogger.getInstance("ConnCheckWorker");
			this.appAttRec = appAttRec;
		}

		public void run() {
			logger.info("AppAttachConnCheckWorker.run( ): Starting ICE connectivity checks.");

			doConnectivityChecksAppAttach(remotePeer, remoteCandidates, context, appAttRec);

			logger.exit("AppAttachConnCheckWorker.run( )");

		}
	}

	/**
	 * Start ICE connectivity checks.
	 * @param context
	 * @param remotePeer
	 * @param remoteCandidates
	 * @param isAttachSender Whether this peer sent the Attach and therefore sends the Connect
	 * @param conn The ICE connection on which the checks are performed
	 */
	void doConnectivityChecks(ChordStateContext context, Peer remotePeer,
			Vector remoteCandidates, boolean isAttachSender, P2ppICEConnection conn) {
		logger.info("ConnectivityCheckWorker.run( ): ICE connectivity checks will be performed");
		context.getConnectionManager();
		// A null connection throws before any checks start.
		if (conn == null) {
			throw new NullPointerException("IceUtils.doConnectivityChecks( ): " +
					"A null connection was provided as an argument!");
		}
		P2ppIceIO iceIO = (P2ppIceIO) conn.getSocketIO();
		IceCandidatePair selectedPair = null;
		try {
			selectedPair = iceIO.startConnectivityChecks(remoteCandidates);
		} catch (Exception e) {
			// On failure, the remote candidates are joined with "; " for the log, and
			// chord.receiveIceError is told.
			String remCands = "";
			for (int i = 0; i < remoteCandidates.size(); i++) {
				IceCandidate ic = (IceCandidate) remoteCandidates.elementAt(i);
				remCands += ic.toString();
				if (i < remoteCandidates.size() - 1) {
					remCands += "; ";
				}
			}
			logger.error("IceUtils.ConnectivityCheckWorker.run(): An exception was caught: " +
					e.toString() +
					". Was " + "connecting to " + remotePeer.getPeerID().toShortHexString() + ", " +
					"remote candidates: " + remCands);
			e.printStackTrace();
			chord.receiveIceError(context);
			return;
		}
		if (selectedPair == null || selectedPair.getRemote() == null) {
			logger.error("IceUtils.ConnectivityCheckWoerker.run(): The selected pair or " +
					"the remote candidate is null");
			// A missing pair or remote candidate is reported to chord as an ICE error, just like
			// an exception.
			chord.receiveIceError(context);
		} else {

			logger.info("IceUtils.ConnectivityCheckWorker.run( ): " +
				"The selected candidate pair: " + selectedPair.toString());

			IceCandidate remoteCand = selectedPair.getRemote();
			// The peer's endpoint becomes the remote candidate of the selected pair, with group -2
			// until the STUN probe sets a group.
			remotePeer.setGroup(-2);
			remotePeer.setIpEndpoint(new IPEndpoint(remoteCand.getTransportAddress().getAddress(),
					remoteCand.getTransportAddress().getPort(),
					iceTransportTypeToStr(remoteCand.getTransportType())));

			PendingPeer pendPeer;
			synchronized (pendingAttachTable) {
				// The pending entry is matched by peer and updated with the selected candidate.
				// Without a match the method returns before the receiver is started.
				pendPeer = pendingAttachTable.update(remotePeer, remoteCand, 1);
			}
			if (pendPeer == null) {
				logger.warning("ConnectivityCheckWorker.run( ): The peer was not found from the " +
						"pending Attach table. Size of the table: " + pendingAttachTable.size());
				return;
			}

			logger.debug("ConnectivityCheckWorker.run( ): Starting the receiver thread.");
			conn.startReceiver(); // Start listening for incoming data;

			// Only the Attach sender sends the Connect, followed by any Connects buffered for this
			// peer, and stores the Connect transaction ID on the entry.
			if (isAttachSender == true) {
				logger.info("ConnectivityCheckWorker.run( ): Sending a Connect request to the remote peer");
				SendResult sr = ChordUtils.sendConnect(context, remotePeer, "RT entry",
						pendPeer.getType());
				pendPeer.setAttachTransID(sr.getTransactionID());
				sendStoredConnects(pendPeer, context);
			}
			// The STUN probe targets a Peer built from remotePeer whose endpoint port is set to
			// the bootstrap peer's port, not the port found by the checks.
			Peer serverCheckTarget = new Peer(remotePeer);
			int bpPort = context.getConfigData().getBootstrapPeer().getIpEndpoint().getPort();
			serverCheckTarget.getIpEndpoint().setPort(bpPort);

			new StunServerCheckWorker(serverCheckTarget, context).start();

			logger.exit("ConnectivityCheckWorker.run( )");
		}
	}

	/**
	 * Sets up and performs the connectivity checks to another peer.
	 * This class is used by receiveAttach in the case when we receive an attach request from another
	 * peer. The other case (which is used when we have sent the attach request)
	 * is found from the SendAttachWorker.
	 */
	public class GatherCandidatesWorker extends Thread {
		private P2ppMessage attach;
		private ChordStateContext context;
		private PendingPeer pendingPeer;
		public GatherCandidatesWorker(P2ppMessage attach, ChordStateContext ctx, PendingPeer pendingPeer) {
			this.attach = attach;
			this.context = ctx;
			this.pendingPeer = pendingPeer;
		}
		public void run() {
			logger.enter("IceUtils.GatherCandidatesWorker.run()");
			Peer sender = pendingPeer.getRemotePeer();
			ConnectionManager cm = context.getConnectionManager();
			// Get the ICE candidates of the sender peer:
			Vector remoteCandidates = getIceCandidates(attach, context.getLogger());

			// Obtain the STUN server addresses and pass them to the SIP-ICE stack:
			Vector stunServerAddrs = getStunServers(context);
			if (sender.getPeerID() == null) {
				logger.warning("IceUtils.GatherCandidatesWorker.run(): Sender's peer-ID is null!");
			}
			Peer turnServer = context.getChordData().getTurnServer();
			IPEndpoint turnServerIP = null;
			// The TURN endpoint stays null when no TURN server is known; no fallback is used on
			// this side.
			if (turnServer != null) {
				turnServerIP = context.getChordData().getTurnServer().getIpEndpoint();
			}
			logger.debug("IceUtils.GatherCandidatesWorker.run(): Creating an ICE connection.");
			long startTime = MyTimer.getTime();
			// Create an ICE connection to the sender:
			P2ppICEConnection conn;
			try {
				conn = cm.createIceConnection(context.getChordData().getCore(),
						sender, stunServerAddrs, turnServerIP, false);
		    } catch (IOException e) {
				context.getLogger()
					.error("IceUtils.GatherCandidatesWorker.run(): An exception was caught: " +
						e.toString());
				e.printStackTrace();
				// Gathering failed, so the pending entry made by receiveICEAttachRequest is
				// dropped and later lookups for this peer do not match it.
				synchronized (pendingAttachTable) {
					pendingAttachTable.remove(sender.getPeerID());
				}
				return;
		    }
			long endTime = MyTimer.getTime();
			long delay = (endTime - startTime) / 1000; // Delay in seconds
			logger.debug("IceUtils.GatherCandidatesWorker.run(): " +
					"Finished creating an ICE connection. Delay: " + delay);
			// Same seconds-based threshold check as in SendAttachWorker.
			if (delay > context.getConfigData().getIntProperty("p2ppTimerT2")) {
				String text = "IceUtils.GatherCandidatesWorker.run(): " +
						"Candidate gathering took a very long time: " +
						delay + "s.";
				logger.logToConsole(text, 2);
				logger.warning(text);
			}
			// The response with the local candidates goes out before the checks start, so the
			// requester has them for its own checks.
			P2ppMessage attachResp = createAttachResponse(attach, context, conn);
			if (attach.getUseServerPort() == true) {
				attachResp.setSendOnServerPort(true);
			}
			ChordUtils.sendResponse(attachResp, context);
			context.getChordData().showText("Attach request was received.", "IceUtils");
			logger.debug("IceUtils.GatherCandidatesWorker.run(): Starting the connectivity " +
					"checks.");
			// false: the answering side never sends the Connect.
			doConnectivityChecks(context, sender, remoteCandidates, false, conn);
			logger.exit("IceUtils.GatherCandidatesWorker.run()");
		}
	}

	/**
	 * Thread wrapper around doConnectivityChecks. receiveICEAttachResponse starts it;
	 * synchReceiveAttachResponse calls run directly to keep the checks on its own thread.
	 */
	public class ConnectivityCheckWorker extends Thread {
		private Vector remoteCandidates;
		private Peer remotePeer;
		private ChordStateContext context;
		private boolean isAttachSender;
		private P2ppICEConnection conn;

		public ConnectivityCheckWorker(Peer remotePeer, Vector remoteCandidates,
				ChordStateContext context, boolean attachSender, P2ppICEConnection conn) {

			this.remotePeer = remotePeer;
			this.context = context;
			this.remoteCandidates = remoteCandidates;
			this.isAttachSender = attachSender;
			this.conn = conn;
		}

		public void run() {
			doConnectivityChecks(context, remotePeer, remoteCandidates, isAttachSender, conn);
		}
	}

	/**
	 * After ICE connectivity checks have been performed, this method performs a STUN allocations to
	 * the
	 * remote peer. If a server reflexive address is found, the peer is tagged as a STUN server in the
	 * PRC group table. Peers in the same group will get this server from the PRC table when they are
	 * initiating STUN allocations.
	 */
	public class StunServerCheckWorker extends Thread {
		private ChordStateContext context;
		private Peer remotePeer;
		private P2pSipLogger logger;

		public StunServerCheckWorker(Peer remotePeer, ChordStateContext context) {
			this.context = context;
			this.remotePeer = remotePeer;
			logger = P2pSipLogger.getInstance("SSCheckWorker");
		}

		public void run() {
			logger.enter("StunServerCheckWorker.run()");

			P2ppStunIO p2ppStunIO = null;
			try {
				// A failure to connect or to get a reflexive address throws, and the peer is then
				// marked with group -1 below.
				p2ppStunIO = new P2ppStunIO(remotePeer.getIpEndpoint().getIpAddress(),
						remotePeer.getIpEndpoint().getPort(), context.getConfigData());
				IPEndpoint reflexiveIpe = p2ppStunIO.getServerReflexiveAddress();
				logger.info("StunServerCheckWorker( ): Got a server reflexive address: " +
						reflexiveIpe.toStringWithoutTransport() + ", so the peer " +
						"is a valid STUN server.");
				String peerReflexiveIP = reflexiveIpe.getIpAddress();
				// Groups are keyed by the reflexive IP, so peers seen behind the same external
				// address share one group. A new group takes this peer as its server; an existing
				// group only does so when its server is missing or gone from the routing table.
				PRCGroup group = prcGroupIDs.get(peerReflexiveIP);
				if (group == null) {
					// A group does not exist yet for this external IP. Create one.
					group = prcGroupIDs.createGroup(peerReflexiveIP);
					group.setStunServer(this.remotePeer);

				} else {
					// Check if the current STUN server is still in the routing table
					ChordRoutingTable crt = context.getChordData().getRoutingTable();
					Peer currentStunServer = group.getStunServer();
					if (currentStunServer == null ||
							crt.contains(currentStunServer.getPeerID()) == false) {
						logger.info("ConnectivityCheckWorker.run( ): " +
								"The target peer will be used as a STUN server.");
						group.setStunServer(this.remotePeer);
					}
				}
				logger.debug("ConnectivityCheckWorker.run( ): " +
						"Setting the PRC group to " + group.getID() +
						". Number of groups: " + prcGroupIDs.size());
				// The peer carries the group ID, which getPeersInGroup in getStunServers can match
				// later.
				remotePeer.setGroup(group.getID());
			} catch (IOException e) {
				logger.debug("StunServerCheckWorker( ): " +
						"An IOException was caught: " + e.toString());
				remotePeer.setGroup(-1);
			} catch (Exception e) {
				logger.error("StunServerCheckWorker( ): " +
						"An Exception was caught: " + e.toString());
				remotePeer.setGroup(-1);
			} finally {
				// The STUN IO is closed on every path, and close errors are only logged.
				if (p2ppStunIO != null) {
					try {
						p2ppStunIO.close();
					} catch (Exception ex) {
						logger.debug("StunServerCheckWorker( ): " +
								"An Exception was caught on close: " + ex.toString());
					}
				}
			}
			logger.exit("StunServerCheckWorker.run()");
		}
	}

	/**
	 * Returns the request held by the current transaction, or null if the transaction or its
	 * message is missing. It also logs the error
	 * response.
	 */
	private P2ppMessage getFailedAttachRequest(P2ppMessage attachResp, ChordStateContext context) {
		// The failure is logged with its code and reason phrase before the request is looked up.
		String reqStr = P2ppUtils.getMessageName(attachResp.commonHeader.requestType());
		int respCode = attachResp.commonHeader.responseCode();
		String reasonPhrase = P2ppUtils.getRespReasonPhrase(respCode);
		logger.warning("IceUtils.processAttachErrorResponse( ): The " + reqStr +
				" request failed with a " + respCode + " (" + reasonPhrase + ") error response.");

		// The request comes from context.getTransaction(), not from the response, so the context
		// must hold the transaction this response belongs to.
		P2ppTransaction transaction = context.getTransaction();
		if (transaction == null) {
			logger.error("IceUtils.processAttachErrorResponse( ): context.getTransaction() " +
					"is null!");
			return null;
		}
		P2ppMessage attachRequest = transaction.getMessage();
		if (attachRequest == null) {
			logger.error("IceUtils.processAttachErrorResponse( ): " +
					"context.getTransaction().getRequest() is null!");
			return null;
		}
		return attachRequest;
	}

	public void processAppAttachErrorResponse(ChordStateContext context, P2ppMessage appAttachResp,
			AppAttachRecord rec) {
		P2ppMessage appAttachReq = getFailedAttachRequest(appAttachResp, context);
		// The target is PeerInfo index 1 of the original request.
		Peer target = ((PeerInfo) appAttachReq.peerInfos.elementAt(1)).getPeerObject();
		// A resend task is added only for a retryable code. If either step says no, the callback
		// gets code 4 and nothing is retried.
		if (shouldAttachBeRetried(appAttachResp, appAttachReq, context) == true
				&& addAttachResendTask(context, target, appAttachReq, rec,
					appAttachResp.responseCode())) {
			logger.info("IceUtils.processAppAttachErrorResponse( ): The AppAttach request will be "
					+ "retransmitted.");
		} else {
			SipICEConnection conn = rec.getConn();
			IAppAttachCallbackReceiver iaacr = rec.getCallbackReceiver();
			iaacr.receiveCallback(4, conn, rec.getKey());
		}
	}

	public void handleAttachTimeout(ChordStateContext context, P2ppMessage attachRequest) {
		logger.info("IceUtils.handleAttachTimeout( ): The Attach request will be retransmitted.");
		Peer target = ((PeerInfo) attachRequest.peerInfos.elementAt(1)).getPeerObject();
		// Timeouts always go to addAttachResendTask with a null record and reason 0. Whether a
		// resend was actually scheduled is not checked here.
		addAttachResendTask(context, target, attachRequest, null, ATTACH_RETRANSMITTED_TIMEOUT);
	}

	/**
	 * Re-attempts an Attach, if there's a reason to do so.
	 * @param context Reference to the state context
	 * @param attachResp The received error response
	 */
	public int processAttachErrorResponse(ChordStateContext context, P2ppMessage attachResp) {
		P2pSipLogger logger = context.getLogger();

		P2ppMessage attachRequest = getFailedAttachRequest(attachResp, context);
		// Without the original request nothing can be retried or cleaned up, so the method throws.
		if (attachRequest == null) {
			String text = "IceUtils.processAttachErrorResponse( ): Could not find the Attach request!";
			logger.logToConsole(text, 1);
			throw new NullPointerException(text);
		}
		Peer target = ((PeerInfo) attachRequest.peerInfos.elementAt(1)).getPeerObject();
		int result;
		if (shouldAttachBeRetried(attachResp, attachRequest, context) == true) {
			logger.info("IceUtils.processAttachErrorResponse( ): The Attach request will be "
					+ "retransmitted.");
			// ICE_RETRIED is returned only when a resend was actually scheduled.
			boolean temp = addAttachResendTask(context, target, attachRequest, null, attachResp.responseCode());
			if (temp == true) {
			    result = ICE_RETRIED;
			} else {
			    result = ICE_FAILED;
			}
		} else {
			// A non-retryable error drops the pending entry, the connection and the routing-table
			// entry for the target.
			pendingAttachTable.remove(target.getPeerID());
			context.getConnectionManager().removeConnection(target.getPeerID());
			context.getChordData().getRoutingTable();
			boolean wasRemoved = context.getChordData().removePeer(target.getPeerID(), context, false);
			if (wasRemoved) {
				context.getChordData().showText("A peer was removed from the routing table " +
						"since an Attach request failed with an error response.");
			}
			result = ICE_FAILED;
		}
		return result;
	}

	/** Starts a timer for resending Attach requests. */
	private void startResendAttachesTimer() {
		// The task runs under chord.getLock() and sends every queued task once, 4000 ms after the
		// first one was queued.
		resendAttachesTimer = new MyTimerTask() {
			public void run() {
				synchronized (chord.getLock()) {
					logger.info("IceUtils.startResendAttachesTimer( ): The Attach resend timer fired.");
					processResendAttachTasks();
				}
			}
		};
		new MyTimer().schedule(resendAttachesTimer, ATTACH_RETRANSMIT_DELAY);
		logger.debug("IceUtils.startResendAttachesTimer( ): The resend Attaches timer (" +
				ATTACH_RETRANSMIT_DELAY + "ms) was started.");
	}

	private void startResendAttachToAPTimer(int delay) {
		resendAttachToAPTimer = new MyTimerTask() {
			public void run() {
				synchronized (chord.getLock()) {
					logger.info("IceUtils.startResendAttachToAPTimer( ): The 'resend Attach to AP' timer fired.");
					// Sends whatever task is in resendAttachToAPTask when the timer fires, logged
					// as 1/1.
					resendAttach(resendAttachToAPTask, 0, 1);
				}
			}
		};
		new MyTimer().schedule(resendAttachToAPTimer, delay);
		logger.debug("IceUtils.startResendAttachToAPTimer( ): The 'resend Attach to AP' timer (" +
				delay + "ms) was started.");
	}

	boolean resendAttach(ResendAttachTask rat, int i, int all) {
		P2ppMessage attachReq = rat.getAttach();
		if (attachReq == null) {
			logger.logToConsole("IceUtils.resendAttach( ): A NULL Attach in the ResendAttachTask!",
					1);
			return false;
		}
		// The old transaction ID is kept to find the PendingPeer, which is then moved to the new
		// ID.
		long previousTransID = attachReq.getCommonHeader().transactionId();
		String reqStr = attachReq.getRequestTypeAsStr();
		logger.info("IceUtils.resendAttach( ): Retransmitting an " +
    			reqStr + " request " + (i + 1) + "/" + all);
		ChordStateContext context = rat.getContext();
		if (context == null) {
			logger.logToConsole("IceUtils.resendAttach( ): A NULL context in the ResendAttachTask!",
					1);
			return false;
		}
		Peer target = rat.getTarget();
		if (target == null) {
			logger.logToConsole("IceUtils.resendAttach( ): A NULL target in the ResendAttachTask!",
					1);
			return false;
		}

		Peer nextHop;
    	ChordRoutingTable rt = context.getChordData().getRoutingTable();
    	// The next hop is looked up again from the routing table. In state 15 with no route, the
    	// bootstrap peer is used; in other states a null hop is only logged and the send still
    	// goes ahead.
    	nextHop = rt.findRemotePeerResponsibleFor(target.getPeerID(), context,
    			attachReq.commonHeader.requestType());
    	if (nextHop == null && context.getChordData().getState() == 15) {
    		nextHop = context.getChordData().getBootstrapPeer();
    	} else if (nextHop == null) {
    		logger.error("IceUtils.resendAttach( ): Next hop peer is NULL.");
    	}
		try {
			SendResult sr = IceUtils.sendAttach(context, target, nextHop, attachReq);
			// A failed send is only logged. The bookkeeping below still runs with the returned
			// transaction ID.
			if (sr.isSuccessful() == false) {
				String text = "IceUtils.resendAttach( ): An Attach could not be sent!";
				logger.error(text);
				logger.logToConsole(text, 1, "IceUtils");
			}
			// AppAttaches are filed again under the new ID. Attaches update the PendingPeer found
			// by the old ID and return false if none exists.
			if (attachReq.requestType() == P2ppConstants.APP_ATTACH) {
				Long transID = new Long(sr.getTransactionID());
		    	pendingAppAttachTable.put(transID, rat.getAppAttachRecord());
		    	return true;
			} else {
				PendingPeer pp = pendingAttachTable.get(previousTransID);
				if (pp != null) {
					pp.setAttachTransID(sr.getTransactionID());
					return true;
				} else {
					logger.logToConsole(
							"IceUtils.resendAttach( ): Could not find a PendingPeer using the previous Attach " +
							"transaction-ID! Size of PAT: " + pendingAttachTable.size(),
							1);
					return false;
				}
			}
		} catch (Exception e) {
			logger.logToConsole(
					"IceUtils.resendAttach( ): An exception was caught: " + e.toString(),
					1);
			e.printStackTrace();
			return false;
		}
	}

	public void processResendAttachTasks() {
    	int i = 0;
    	// all is the queue size at the start and only numbers the log lines, for example "2/3".
    	// Tasks are taken one at a time from the front under the list's lock and sent outside it.
    	int all = attachesToResend.size();
    	while(attachesToResend.isEmpty() == false) {
    		ResendAttachTask rat;
    		synchronized (attachesToResend) {
        		rat = (ResendAttachTask) attachesToResend.firstElement();
    	    	attachesToResend.removeElementAt(0);
    		}
    		resendAttach(rat, i, all);
    		i++;
    	}
	}

	/**
	 * Holds everything resendAttach needs: the context, the target, the original request with its
	 * timeout count, and, for AppAttaches, the record to file again.
	 */
	public class ResendAttachTask {
		private ChordStateContext context;
		private Peer target;
		private P2ppMessage attach;
		private AppAttachRecord appAttachRec;

		public ResendAttachTask(ChordStateContext context, Peer target, P2ppMessage attach,
				AppAttachRecord atr) {
			this.context = context;
			this.target = target;
			this.attach = attach;
			this.appAttachRec = atr;
		}
		public ChordStateContext getContext() {
			return context;
		}
		public Peer getTarget() {
			return target;
		}
		public P2ppMessage getAttach() {
			return attach;
		}
		public AppAttachRecord getAppAttachRecord() {
			return appAttachRec;
		}
	}

	private boolean scheduleAttachToAPRetransmission(ChordStateContext context, Peer target,
			P2ppMessage attach, AppAttachRecord appAttachRec, int retransmitReason) {
		// The count already includes the current timeout, because addAttachResendTask increments
		// it first.
		int timeouts = attach.getTimeouts();
		// Reaching the limit abandons the join: event 28, state 1, join result 5, and false is
		// returned.
		if (timeouts >= MAX_ATTACH_TO_AP_RETRANSMITS) {
			ChordData data = context.getChordData();
			data.informApplication(new DHTEvent(28));
			data.setState(1);
			context.getMeasurementData().setJoinResult(5);
			String temp = "null";
			if (target != null) {
				temp = target.toHexString();
			}
			String text = "IceUtils.scheduleAttachToAPRetransmission( ): " +
					"Too many Attach retransmission attempts! Target: " + temp +
					", reason: " + retransmitReason;
			logger.error(text);
			return false;
		}

		// The PendingPeer must be filed under the request's current transaction ID; otherwise
		// nothing is scheduled.
		PendingPeer pp = pendingAttachTable.get(attach.getCommonHeader().transactionId());
		if (pp == null) {
			logger.error("IceUtils.scheduleAttachToAPRetransmission( ): Could not find " +
					"the PendingPeer! Size of PAT: " + pendingAttachTable.size() +
					", state: " + ChordStateId.stateName(context.getChordData().getState()));
			return false;
		}
		pp.setTimestamp(MyTimer.getTime());
		// This overwrites any earlier single-slot task, so only the latest scheduled Attach is
		// sent when the timer fires.
		resendAttachToAPTask = new ResendAttachTask(context, target, attach, appAttachRec);
		// Exponential backoff based on the number of timeouts
		int timerValue = P2ppUtils.twoToPowerOptimized(timeouts - 1) * ATTACH_RETRANSMIT_DELAY;
		startResendAttachToAPTimer(timerValue);
		return true;
	}

	/** Adds a task for resending an Attach request.
    *
    * @param   context
    *			Reference to the ChordStateContext.
    * @param   target
    *			Target peer of the Attach
    */
    public boolean addAttachResendTask(ChordStateContext context, Peer target,
    		P2ppMessage attach, AppAttachRecord appAttachRec, int retransmitReason) {

    	// Each call counts one more timeout on the message before either path runs.
    	attach.incrementTimeouts();
    	// In state 15 the single-slot backoff timer is used; in other states tasks are batched.
    	if (context.getChordData().getState() == 15) {
    		return scheduleAttachToAPRetransmission(context, target, attach, appAttachRec, retransmitReason);
    	}
    	// Only the first task of a batch starts the timer, so later tasks wait less than 4000 ms.
    	// The timer starts before the PendingPeer check below.
    	if (attachesToResend.isEmpty() == true) {
    		// The timer for retransmitting resources has not been started yet.
    		// Start it now.
    		startResendAttachesTimer();
    	}
    	PendingPeer pp = pendingAttachTable.get(attach.getCommonHeader().transactionId());
    	if (pp == null) {
    		logger.error("IceUtils.addAttachResendTask( ): Could not find " +
			"the PendingPeer! Size of PAT: " + pendingAttachTable.size() +
			", state: " + ChordStateId.stateName(context.getChordData().getState()));
    		return false;
    	}
		// The pending entry's timestamp is set to the time the resend is queued.
		pp.setTimestamp(MyTimer.getTime());
	    attachesToResend.addElement(new ResendAttachTask(context, target, attach, appAttachRec));
	    return true;
	}

	/**
	 * Synchronously receive an Attach response, performing the connectivity checks in the
	 * calling thread.
	 * @param attachResp
	 * @param context
	 * @return
	 */
	public int synchReceiveAttachResponse(P2ppMessage attachResp, ChordStateContext context,
			boolean sendConnect) {
		P2pSipLogger logger = context.getLogger();
		logger.enter("IceUtils.synchReceiveAttachResponse( )");
		int respCode = attachResp.commonHeader.responseCode();
		Peer remotePeer = ChordUtils.getSender(attachResp, context);
		// The entry is matched by the response's transaction ID and updated with the sender before
		// the response code is checked.
		PendingPeer pendPeer = pendingAttachTable.update(
				attachResp.getCommonHeader().transactionId(), remotePeer, null, 1);
		if (pendPeer == null) {
			logger.warning("IceUtils.receiveICEAttachResp( ): The peer was not found from the " +
					"pending Attach table.");
			return ICE_FAILED;
		}
		int result;
		if (respCode == P2ppConstants.OK)  {
			logger.info("IceUtils.synchReceiveAttachResponse( ): The Attach request was successful.");
			Vector remoteCandidates = getIceCandidates(attachResp, context.getLogger());
			if (context.getChordData().getState() == 15) {
				Peer me = context.getChordData().getLocalPeerData();
				// In state 15, changeKeyOfICEConnection is called with the local peer and the
				// responder before the checks run.
				context.getConnectionManager().changeKeyOfICEConnection(me, remotePeer);
			}
			context.getChordData().showText("Attach response was received from AP.", "IceUtils");
			// run(), not start(): the checks happen on this thread, and sendConnect decides
			// whether a Connect follows.
			new ConnectivityCheckWorker(remotePeer, remoteCandidates, context, sendConnect,
					pendPeer.getConnection()).run();
			result = ICE_SUCCESSFUL;
			// ICE_SUCCESSFUL is returned and the responder set as first successor once run
			// returns.
			context.getChordData().getRoutingTable().setFirstSuccessor(remotePeer, context);
		} else {
			result = processAttachErrorResponse(context, attachResp);
		}
		logger.exit("IceUtils.synchReceiveAttachResponse( )");
		return result;
	}

	/**
	 * Receive a non-ICE Attach response.
	 * @param attachResp The Attach response message
	 * @param context Reference to the state context
	 */
	public int receiveNonICEAttachResponse(P2ppMessage attachResp, ChordStateContext context) {
		P2pSipLogger logger = context.getLogger();
		int respCode = attachResp.commonHeader.responseCode();
        int result;
		if (respCode == P2ppConstants.OK)  {
			Vector remoteCandidates = getIceCandidates(attachResp, context.getLogger());
			// The responder's PeerInfo at index 0 gives its identity, and its first candidate
			// gives its address.
			PeerInfo senderInfo = (PeerInfo) attachResp.peerInfos.firstElement();
        	Peer remotePeer = senderInfo.getPeerObject();
        	IceCandidate remoteCand = (IceCandidate) remoteCandidates.firstElement();

        	if (context.getChordData().getState() == 15) {
    			Peer me = context.getChordData().getLocalPeerData();
    			boolean success = context.getConnectionManager().
    				changeKeyOfICEConnection(me, remotePeer);
    			// In state 15, a failed key change returns ICE_FAILED before the peer or the table
    			// is touched.
    			if (success == false) {
    				String text = "IceUtils.receiveNonIceAttachResp( ): Could not change " +
    	        			"the connection key!";
	  				logger.error(text);
	  				logger.logToConsole(text, 1, "IceUtils");
					return ICE_FAILED;
    			}
    		}

        	remotePeer.setGroup(-2);
        	remotePeer.setIpEndpoint(new IPEndpoint(remoteCand.getTransportAddress().getAddress(),
					remoteCand.getTransportAddress().getPort(),
					iceTransportTypeToStr(remoteCand.getTransportType())));

        	// The entry is matched by transaction ID and updated with the responder and its
        	// candidate.
        	PendingPeer pendPeer = pendingAttachTable.update(
        			attachResp.getCommonHeader().transactionId(), remotePeer, remoteCand,
        			1);

    		if (pendPeer == null) {
    			String text = "IceUtils.receiveNonIceAttachResp( ): The peer was not found from the " +
    					"pending Attach table.";
    			logger.warning(text);
    			if (context.getChordData().getState() == 15) {
    				logger.warning("IceUtils.receiveNonICEAttachResponse( ): " +
    						text +
							", response sender: " + remotePeer.toHexString() +
							", size of PAT: " + pendingAttachTable.size() +
							", PAT: " + pendingAttachTable.toString() +
							", BP: " + context.getChordData().getBootstrapPeer().toHexString());
    			}
    			return ICE_FAILED;
    		}
			// Outside state 15, a Connect plus any buffered Connects follow, and the entry now
			// holds the Connect transaction ID.
			if (context.getChordData().getState() != 15) {
				if (logger.checkLevel() >= 4) {
					logger.info("IceUtils.receiveNonICEAttachResponse( ): " +
		    			"Sending a Connect request to the remote peer " + remotePeer.toHexString());
				}
		    	SendResult sr = ChordUtils.sendConnect(context, remotePeer, "RT entry", pendPeer.getType());
		    	pendPeer.setAttachTransID(sr.getTransactionID());
		    	sendStoredConnects(pendPeer, context);
			} else {
				// If an Attach response was received during/before the join procedure,
				// then set this peer as the first successor.
				context.getChordData().getRoutingTable().setFirstSuccessor(remotePeer, context);
			}
			result = ICE_SUCCESSFUL;
		} else {
			result = processAttachErrorResponse(context, attachResp);
		}
        return result;
	}

	public void receiveAppAttachResponse(P2ppMessage appAttachResp, ChordStateContext context) {
		logger.enter("IceUtils.receiveAppAttachResponse( )");
		Long transID = new Long(appAttachResp.commonHeader.transactionId());
		// The record is removed first, so each transaction ID is handled once; a missing record
		// throws.
		AppAttachRecord appAttachRecord = (AppAttachRecord) pendingAppAttachTable.remove(transID);
		if (appAttachRecord == null) {
			throw new NullPointerException("IceUtils.receiveAppAttachResponse( ): " +
					"Could not find an AppAttachRecord with transaction-ID " + transID);
		}
		// The callback learns a response arrived before its code is examined.
		appAttachRecord.getCallbackReceiver().appAttachRespReceived();
		SipICEConnection conn = appAttachRecord.getConn();
		if (conn == null) {
			logger.error("IceUtils.receiveAppAttachResponse( ): Received an AppAttach response, " +
					"but could not find anything from the pending AppAttach table!");
			return;
		}
		int respCode = appAttachResp.commonHeader.responseCode();
		// OK starts the checks on a new thread. Other codes go to the retry-or-fail logic, which
		// ends in callback code 4 if no retry is scheduled.
		if (respCode == P2ppConstants.OK)  {
			logger.info("IceUtils.receiveAppAttachResponse( ): The AppAttach request was successful.");
			Vector remoteCandidates = getIceCandidates(appAttachResp, context.getLogger());
			Peer target = ChordUtils.getSender(appAttachResp, context);
			context.getChordData().showText("AppAttach response was received.", "IceUtils");
			new AppAttachConnCheckWorker(target, remoteCandidates, context, appAttachRecord).start();
		} else {
			processAppAttachErrorResponse(context, appAttachResp, appAttachRecord);
		}
		logger.exit("IceUtils.receiveAppAttachResponse( )");
	}

	/** Receives an Attach response.
	 *
	 * @param attachResp the Attach response message
	 * @param context Reference to the state context
	 * @return
	 */
	public int receiveAttachResponse(P2ppMessage attachResp, ChordStateContext context) {
		// Both the send and receive paths read the same useICE setting, so a response is handled
		// the same way its request was sent.
		if (context.getConfigData().getBooleanProperty("useICE") == false) {
			// The client has set the useICE property to false
			return receiveNonICEAttachResponse(attachResp, context);
		} else {
			return receiveICEAttachResponse(attachResp, context);
		}
	}

	/**
	 * Used for performing connectivity checks and then sending a Connect to the attach sender.
	 * @param attachResp Received ATTACH response
	 * @param context Reference to the context
	 */
	public int receiveICEAttachResponse(P2ppMessage attachResp, ChordStateContext context) {
		P2pSipLogger logger = context.getLogger();
		logger.enter("IceUtils.receiveAttachResponse( )");
		int respCode = attachResp.commonHeader.responseCode();
		Peer remotePeer = ChordUtils.getSender(attachResp, context);
		// The entry is matched by transaction ID and updated with the sender, even for error
		// responses.
		PendingPeer pendPeer = pendingAttachTable.update(
				attachResp.getCommonHeader().transactionId(), remotePeer, null, 1);
		if (pendPeer == null) {
			logger.warning("IceUtils.receiveICEAttachResp( ): The peer was not found from the " +
					"pending Attach table.");
			return ICE_FAILED;
		}
		int result;
		if (respCode == P2ppConstants.OK)  {
			logger.info("IceUtils.receiveAttachResponse( ): The Attach request was successful.");
			Vector remoteCandidates = getIceCandidates(attachResp, context.getLogger());
			Peer connectTarget = ChordUtils.getSender(attachResp, context);
			context.getChordData().showText("Attach response was received.", "IceUtils");
			// The checks run asynchronously with the Connect enabled, so ICE_SUCCESSFUL is
			// returned before they finish.
			new ConnectivityCheckWorker(connectTarget, remoteCandidates, context, true,
					pendPeer.getConnection()).start();
			result = ICE_SUCCESSFUL;
		} else {
			result = processAttachErrorResponse(context, attachResp);
		}
		logger.exit("IceUtils.receiveAttachResponse( )");
		return result;
	}

	/**
	 * Retrieves a peer's address from the module's pending attach table.
	 * @param remotePeer
	 * @param context
	 */
	public PendingPeer getAddressFromPendingAttachTable(Peer remotePeer, ChordStateContext context,
			P2ppMessage message, int myRole) {
		int msgType = message.getCommonHeader().requestType();
		PendingPeer pp;
		synchronized (pendingAttachTable) {
			// For responses and response acks of message types 15 and 3, the entry is popped by
			// peer ID and transaction ID. Other messages pop by peer ID and role only.
			if ((message.isResponse() == true || message.isResponseAck() == true) &&
					(msgType == 15 || msgType == 3)) {
				pp = pendingAttachTable.pop(remotePeer.getPeerID(),
						message.getCommonHeader().transactionId(), myRole);
			} else {
				pp = pendingAttachTable.pop(remotePeer.getPeerID(), myRole);
			}
		}
		if (pp == null) {
			context.getLogger().info(
					"IceUtils.getAddressFromPendingAttachTable( ): " +
					"The remote peer could not be found from the pending attach table! Size: " +
					this.pendingAttachTable.size());
			return null;
		}

		// An entry without a peer or endpoint throws NullPointerException, and the table contents
		// are also printed to standard error.
		if (pp.getRemotePeer() == null) {
			throw new NullPointerException("IceUtils.getAddressFromPendingAttachTable( ): " +
					"pp.getRemotePeer() is NULL! Message: " + P2ppUtils.getMessageName(msgType));
		} else if (pp.getRemotePeer().getIpEndpoint() == null) {
			String text = "IceUtils.getAddressFromPAT( ): Null IPEndpoint in PAT. " +
					"Remote peer-ID: " + remotePeer.toHexString() + ", " +
					"Message: " + message.toShortString() + ", " +
					"Transaction-ID: " + message.getCommonHeader().transactionId() + ", " +
					"my role: " + PendingPeer.roleToStr(myRole) + ", " +
					"contents of PAT: " + this.pendingAttachTable.toString();
			logger.error(text);
			System.err.println(text);
			throw new NullPointerException("IceUtils.getAddressFromPendingAttachTable( ): " +
					"pp.getRemotePeer().getIPEndpoint() is NULL! Message: " +
					message.getRequestTypeAsStr() + " " + message.getReqOrRespString() +
					", entries for this peer-ID: " + this.pendingAttachTable.countEntries(pp.getRemotePeer().
					getPeerID()) +
					", transaction-ID: " + pp.getAttachTransID() +
					", updated: " + pp.getHasBeenUpdated() +
					", state: " + ChordStateId.stateName(context.getChordData().getState()));
		}
		context.getLogger().info("IceUtils.getAddressFromPendingAttachTable( ): " +
				"The remote peer was found. IP address: " +
				pp.getRemotePeer().getIpEndpoint().toString() +
				", size of PAT: " + this.pendingAttachTable.size());
		// Copies the stored endpoint and group onto the caller's Peer, which may arrive with only
		// an ID.
		remotePeer.setIpEndpoint(pp.getRemotePeer().getIpEndpoint());
		remotePeer.setGroup(pp.getRemotePeer().getGroup());
		return pp;
	}

	public PendingAttachTable getPendingAttachTable() {
		return pendingAttachTable;
	}

	/**
	 * Checks that the server-reflexive addresses of the ICE candidates are
	 * equal to the perceived IP address of the client.
	 * @param connectionTable
	 * @param context
	 * @param logger
	 * @return
	 */
	private boolean SRAsEqualToPerceivedIP(ConnectionTable connectionTable,
			ChordStateContext context, P2pSipLogger logger) {
		Enumeration e = connectionTable.getElements();
		IPEndpoint perceivedIPE = context.getConfigData().getLocalIP();
		String perceivedIPAddr = perceivedIPE.getIpAddress();
		logger.info("IceUtils.SRAsEqualToPerceivedIP( ): Perceived IP address: " +
				perceivedIPAddr);

		ConfigData cfg = context.getConfigData();
		// A private perceived address rules the peer out unless broadcastBPDiscovery is on.
		if (perceivedIPE.isPrivate() == true) {
		    logger.info("IceUtils.SRAsEqualToPerceivedIP( ): The perceived IP address is private.");
			if (cfg.getBooleanProperty("broadcastBPDiscovery") == false) {
				return false;
			}
		}
		// Every server reflexive candidate of every ICE connection must equal the perceived
		// address. One mismatch gives false, and with no such candidates the result is true.
		while (e.hasMoreElements()) {
			Vector/*<P2ppIPConnection>*/ connV = (Vector) e.nextElement();
			for (int k = 0; k < connV.size(); k++) {
					P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt(k);
				if (conn instanceof P2ppICEConnection) {
					P2ppICEConnection iceConn = (P2ppICEConnection) conn;
					P2ppIceIO iceIO = (P2ppIceIO) iceConn.getSocketIO();
					Vector localCandidates = iceIO.getIceCandidates();
					for (int i = 0; i < localCandidates.size(); i++) {
						IceCandidate cand = (IceCandidate) localCandidates.elementAt(i);
						// Server reflexive candidates only
						if (cand.getAddressType() == 1) {
							String candIPAddr = cand.getTransportAddress().getAddress();
							logger.debug("IceUtils.SRAsEqualToPerceivedIP( ): " +
									"Server reflexive address: " + candIPAddr);
							if (perceivedIPAddr.equals(candIPAddr) == false) {
								logger.info("IceUtils.SRAsEqualToPerceivedIP(): " +
									"A server reflexive address does not equal the perceived " +
									"IP address. The local peer is not a TURN server candidate.");
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Check whether this peer is located in a public IP domain.
	 * @param context Context of this state machine
	 * @return
	 */
	public boolean isTURNServerCandidate(ChordStateContext context) {
		P2pSipLogger logger = context.getLogger();
		if (context.getConfigData().isSimulation() == true) {
			// In simulations, a private local IP address rules out being a TURN server.
			IPEndpoint myIP = context.getConfigData().getLocalIP();
			if (myIP.isPrivate() == true) {
				return false;
			}
		}
		ConnectionManager cm = context.getConnectionManager();
		ConnectionTable connectionTable = cm.getConnectionTable();
		boolean result;
		// Holds the connection table's lock while its connection lists are walked.
		synchronized (connectionTable.getLock()) {
			result = SRAsEqualToPerceivedIP(connectionTable, context, logger);
		}
		return result;
	}

	/**
	 * Perform a lookup to find a TURN server.
	 * @param context Reference to the state context
	 * @param target Peer to which this TURN server is needed
	 */
	public void findTURNServer(ChordStateContext context, Peer target) {
		// Passes the target, 1 and true to ServiceDiscovery.findService, which does the lookup.
		ServiceDiscovery.findService(context, target, 1, true);
	}

	/** Used for handling the delays when ReDiR registrations are being
	 *  performed for multiple levels.
	 */
	public class RedirRegistrationWorker {
		private ReDiR redir;
		private P2pSipLogger logger;
		private byte[] id;
		private RedirTurnServer value;
		public RedirRegistrationWorker(ReDiR redir, byte[] id, RedirTurnServer value) {
			this.redir = redir;
			logger = P2pSipLogger.getInstance("RedirRegistrationWorker");
			this.id = id;
			this.value = value;
		}
		/**
		 * One-shot: the timestamp is read when the timer fires, not when it is scheduled.
		 */
		public void execute(int delay) {
			MyTimerTask timer = new MyTimerTask() {
				public void run() {
					long now = MyTimer.getTime();
		    		// The namespace bytes come from ResourceRecord.kindToStr(4).
		    		redir.registerService(
		    				ResourceRecord.kindToStr(4).getBytes(),
		    				id, value, now);
				}
		    };
		    logger.debug("IceUtils.RedirRegistrationWorker.execute( ): " +
		    		"Startinga timer. Delay: " + delay);
	    	new MyTimer().schedule(timer, delay);
		}
	}

	/** Used for handling the delays when ReDiR lookup is started */
	public class RedirLauncher {
		private ReDiR redir;
		private P2pSipLogger logger;
		private byte[] id;
		public RedirLauncher(ReDiR redir, byte[] id) {
			this.redir = redir;
			logger = P2pSipLogger.getInstance("RedirLauncher");
			this.id = id;
		}
		/**
		 * Starts a one-shot delayed ReDiR lookup. The timestamp is taken when the timer fires.
		 */
		public void execute(int delay) {
			MyTimerTask timer = new MyTimerTask() {
				public void run() {
					long now = MyTimer.getTime();
		        	redir.findService(
		        			ResourceRecord.kindToStr(4),
		        			id, now);
				}
		    };
		    logger.debug("IceUtils.RedirLauncher.execute( ): Starting a timer. Delay: " +
		    		delay);
	    	new MyTimer().schedule(timer, delay);
		}
	}

	/**
	 * Stores pointers to this peer, which indicate that this peer can be used as a TURN server.
	 * @param context
	 */
	public int storeTURNServerPointers(ChordStateContext context) {
		double worstCaseTurnDensity = context.getConfigData().getDoubleProperty(
			"worstCaseTURNDensity");
		// The worstCaseTURNDensity setting is passed to service discovery, and its result is
		// returned.
		return ServiceDiscovery.storeServicePointers(context, worstCaseTurnDensity,
				1);
	}

	/**
	 * Performs ReDiR registrations.
	 * @param redir
	 * @param rsp
	 * @param namespace
	 * @param isRefresh
	 */
	public void doRedirRegistration(ReDiR redir, RedirTurnServer rsp, String namespace,
			boolean isRefresh) {
    	long now = MyTimer.getTime();
	    // firstElement throws NoSuchElementException when redirIDs is empty.
	    byte[] firstID = (byte[]) redirIDs.firstElement();

	    // A first registration and a refresh both use the first ID and the same timestamp.
	    if (isRefresh == false) {
	    	redir.registerService(namespace.getBytes(), firstID, rsp, now);
	    } else {
	    	
	    	redir.refreshRegistration(namespace, firstID, rsp, now);
	    }
	    // Further levels are registered with delays
		for (int i = 1; i < 1; i++) {
			int delay = i * 500;
			byte[] id = (byte[]) redirIDs.elementAt(i);
			RedirTurnServer copy = new RedirTurnServer(rsp);
			new RedirRegistrationWorker(redir, id, copy).execute(delay);
		}
	}

	public void removeTURNServerPointers(ChordStateContext context) {
		// The number of stored TURN server records tells service discovery how many pointers to
		// remove.
		int count = context.getChordData().getNumberOfTurnServerRecordsStored();
		ServiceDiscovery.removeServicePointers(context, 1, count);
	}

	public static String peerTypeToStr(int type) {
		String result = "";
		switch (type) {
			case PREDECESSOR:
				result = "predecessor";
				break;
			case SUCCESSOR:
				result = "successor";
				break;
			case FINGER:
				result = "finger";
				break;
			case BOOTSTRAP_PEER:
				result = "bootstrap peer";
				break;
			case UNKNOWN:
				result = "unknown";
				break;
			// INVALID and any other unlisted value map to "invalid".
			default:
				result = "invalid";
				break;
		}
		return result;
	}
}
