package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Name: IceAgent.java
 *
 * Module for Interactive Connectivity Establishment with
 * NAT traversal capabilities.
 */
public class IceAgent extends Ice {

	/**
	 * Upper index bound used by removeRedundantPairs(): entries past index 100 are dropped, so the
	 * check list keeps at most 101 pairs.
	 */
	private final static int MAX_CHECK_LIST_SIZE = 100;
	/**
	 * Sleep between consecutive gathering sends and between scheduler iterations. It defaults to
	 * 20 in initialize(). Zero means no delay.
	 */
	private int pacingMillis;              // time between pair check
	
	/**
	 * After 10 seconds a ConnectivityTimeoutTask is scheduled on its own Timer. Each call to
	 * startConnectivityChecks() creates a new Timer.
	 */
	private final static int CHECK_TIMEOUT_MILLIS = 10000; 
	// Timeout for the connectivity checks
	
	private final static int NOMINATION_DELAY_MILLIS = 2000; 
	// delay time before increasing aggressiveness in pair nominations
	
	protected final static int STATE_RUNNING = 0;
	/**
	 * The scheduler loop in scheduleChecks() runs only while the state is STATE_RUNNING. Either
	 * terminal value below ends it.
	 */
	private final static int STATE_COMPLETED = 1;
	private final static int STATE_FAILED = 2;
	
	/**
	 * Iterated and cleared under its own monitor. It may be null on entry; gatherCandidates() then
	 * replaces it with an empty Vector.
	 */
	private Vector servers;                // Server transport addresses
	Vector localAddresses;                 // List of IP addresses
	Vector localCandidates;                // List of local candidates
	/**
	 * Kept in descending pair priority. Pair states used across this class are 0 FROZEN, 1
	 * WAITING, 2 IN-PROGRESS, 3 SUCCEEDED and 4 FAILED, as the log messages name them.
	 */
	private Vector checkList;              // List of candidate pairs to check
	/**
	 * Polled from the front by performTriggeredCheck(). Nominations are pushed to index 0 so they
	 * jump the queue.
	 */
	private Vector triggeredChecks;        // Triggered checks queue
	/**
	 * Holds only pairs that reached state 3. It is kept in descending priority by
	 * insertPairSorted(), and a pair is never added twice.
	 */
	private Vector validList;              // List of valid candidate pairs
	private Vector remoteCandidates;       // List of remote candidates
	/**
	 * Keyed by String.valueOf(componentId), not by the numeric ID. Every lookup must use the same
	 * string form.
	 */
	private Hashtable selectedPairs;       // Pairs selected for each component
	
	Log logger;
	private short[] componentIds;          // List of component IDs
	/**
	 * 12 random bytes, compared byte-wise against the peer's value in detectAndRepairRoleConflicts().
	 */
	byte[] tieBreaker;                     // Random tie breaker value
	private long startTime;                // Check list processing start time
	private int completedTransactions;
	private int peerReflexiveCount;
	/**
	 * Starts at 65535 and drops by one per local address in the gathering loop. With 3 addresses
	 * it ends at 65532.
	 */
	int remainingTransactions;             // Allows more than 65535 gat. trans.
	/**
	 * A random integer with a leading space. It is prefixed to every log line and also used as the
	 * pair username.
	 */
	String logPrefix;                      // Indicates the receiver of log msg.
	byte checkListState;                   // State of check list processing 
	boolean controlling;                   // Indicates ICE role, default false 
	private boolean ordinaryChecksStopped;
	boolean nominationDone;
	private boolean checksRunning;

	/**
	 * Creates a new ICE agent instance that gathers the local
	 * host addresses itself.
	 *
	 * @param candidates server transport addresses
	 * @param components component ID numbers
	 * @param controllingRole true if the agent is in controlling role
	 */
	public IceAgent(Vector candidates, short[] components, boolean controllingRole) {
		super(candidates, components, controllingRole);
		// An empty list makes gatherCandidates() discover one host address itself.
		Vector addresses = new Vector();
		// Both constructors share initialize(), so their field defaults are identical.
		initialize(candidates, addresses, components, controllingRole);
	}

	/**
	 * Creates a new ICE agent instance with given local IP addresses.
	 *
	 * @param candidates server transport addresses
	 * @param peerCandidates local IP addresses
	 * @param components component ID numbers
	 * @param controllingRole true if the agent is in controlling role
	 */
	public IceAgent(Vector candidates, Vector peerCandidates,
			short[] components, boolean controllingRole) {
		super(candidates, peerCandidates, components, controllingRole);
		initialize(candidates, peerCandidates, components, controllingRole);
	}

	/**
	 * Sets pacing time to reduce the rate of message sending
	 * per ICE agent instance.
	 *
	 * @param pacingMillis interval between message sending
	 */
	public void setPacingMillis(int pacingMillis) {

		this.pacingMillis = pacingMillis;
	}

	/**
	 * Gathers local candidates for each local IP address,
	 * component ID and server address.
	 *
	 * @return Vector of local candidates
	 */
	public Vector gatherCandidates() throws Exception {

		// Counters are shared through StunTransaction and are reset before every gathering run.
		StunTransaction.resetMessageCounters();
		// Monitor that the gathering threads notify once the final transaction completes. This
		// thread holds it for the whole launch loop.
		final Object o = new Object();
		remainingTransactions = 65535;
		// Without component IDs no candidate can be formed, so the method fails before any thread
		// is started.
		if (componentIds == null || componentIds.length == 0) {
			String msg = "Ice.gatherCandidates()" + logPrefix + 
			": No component ID(s).";
			logger.logMessage(msg, 5);
			throw new Exception(msg);
		}

		// Gathers all local addresses if not given by the application
		if (localAddresses == null || localAddresses.size() == 0) {
			if (localAddresses == null) {
				localAddresses = new Vector();
			}
			gatherHostAddresses();
		}

		// Read after gatherHostAddresses(), which appends at most one address.
		int nAddrs = localAddresses.size();
		// Normalized so the size arithmetic below and in onTransactionDone() never dereferences
		// null.
		if (servers == null) {
			servers = new Vector();
		}
		logger.logMessage(
				"ICE" + logPrefix + ": Starts gathering candidates...\n"
				+ "------------ Number of IP addresses: " + nAddrs
				+ "\n------------ Number of component IDs: "
				+ componentIds.length
				+ "\n------------ Number of server addresses: "
				+ servers.size()
				+ "\n------------ Number of candidate "
				+ "gathering transactions: "
				+ (componentIds.length * nAddrs * servers.size()),
				5);

		// Must be zeroed before any thread starts, because onTransactionDone() compares it against
		// the expected total.
		completedTransactions = 0;

		// The lock is held while the tasks are launched. A task that finishes early cannot notify
		// until wait() releases it.
		synchronized (o) {
			for (int i = 0; i < nAddrs; i++) {
				for (int j = 0; j < componentIds.length; j++) {
					// With no servers, one task per address and component is started, with a null
					// server.
					if (servers.size() == 0) { // No servers specified
						launchGatherTask(i, componentIds[j], null, o);

						// Sleeps between sends but not after the final address/component
						// combination.
						if ((i != nAddrs - 1) // No pacing after the last send
								|| (j != componentIds.length - 1)) {
							try {
								Thread.sleep(pacingMillis);
							} catch (InterruptedException e) {
								logger.logMessage(
										"Ice.gatherCandidates():" 
										+ " InterruptedException", 1);
								// The interrupt is logged and rethrown, which abandons the
								// gathering run with tasks possibly still running.
								throw e;
							}
						}
					}

					// One task per address, component and server. For example, 2 addresses × 2
					// components × 3 servers gives 12 tasks.
					for (int n = 0; n < servers.size(); n++) {

						launchGatherTask(i, componentIds[j], (Address) servers.elementAt(n), o);

						// No pacing after the last send
						if ((i != nAddrs - 1) || (j != componentIds.length - 1)
								|| (n != servers.size() - 1)) {
							try {
								Thread.sleep(pacingMillis);
							} catch (InterruptedException e) {
								logger.logMessage(
										"Ice.gatherCandidates()" + logPrefix + 
										": InterruptedException", 1);
								throw e;
							}
						}
					}
				}
				// Decremented once per local address, not once per transaction.
				remainingTransactions = remainingTransactions - 1;
			}

			// Blocks until onTransactionDone() counts the expected number of finished
			// transactions.
			try {
				// Waits until all gathering transactions are done
				o.wait();
			} catch (InterruptedException e) {
				logger.logMessage("Ice.gatherCandidates()" + logPrefix + ": "
						+ "InterruptedException", 1);
				throw e;
			}
			// Every configured component must have at least one local candidate, otherwise the
			// pairing below would leave a component unpaired.
			if (localCandidates.size() == 0 || !hasCandidateForEachComponent()) {
				String msg = "Ice.gatherCandidates()" + logPrefix + 
				": No or too few candidates were found";
				logger.logMessage(msg, 5);
				throw new Exception(msg);
			}
		}

		// Sorting must precede removeRedundantCandidates(), which keeps the lower-index entry as
		// the better one.
		sortLocalCandidates();
		removeRedundantCandidates();
		String msg = "ICE" + logPrefix + ": Candidates\n"
		+ "------------ Number of candidates: "
		+ localCandidates.size();
		for (int i = 0; i < localCandidates.size(); i++) {
			// Pads one-digit positions with an extra dash so the numbers align in the log.
			msg += "\n---------" + (i < 9 ? "-" : "") + (i + 1)
			+ ". Candidate:"
			+ ((Candidate) localCandidates.elementAt(i)).toString();
		}
		msg += "";
		logger.logMessage(msg, 5);
		return localCandidates;
	}

	/**
	 * Starts ICE's connectivity check.
	 *
	 * @param peerCandidates
	 *            transport address candidates of the peer
	 *
	 * @return Hashtable containing the selected candidate pair for each component ID
	 */
	public Hashtable startConnectivityChecks(Vector peerCandidates) throws Exception {

		// The counters are reset again because the check phase runs fresh STUN transactions.
		StunTransaction.resetMessageCounters();

		if (peerCandidates == null || peerCandidates.size() == 0) {
			String errMsg = "Ice.startConnectivityChecks() " + logPrefix + 
			": No peer candidates.";
			logger.logMessage(errMsg, 5);
			throw new Exception(errMsg);
		}

		// The caller's Vector is used directly rather than copied. Peer-reflexive candidates are
		// appended to it, and teardown empties it.
		remoteCandidates = peerCandidates;
		String peerMsg =
			"ICE" + logPrefix + ": Peer candidates\n"
		+ "------------ Number of peer candidates: "
		+ remoteCandidates.size();
		for (int i = 0; i < remoteCandidates.size(); i++) {
			peerMsg +=
				"\n---------" + (i < 9 ? "-" : "") + (i + 1)
				+ ". Peer candidate:"
				+ ((Candidate) remoteCandidates.elementAt(i)).toString();
		}
		peerMsg += "";
		logger.logMessage(peerMsg, 5);

		// Pairs are built from the current localCandidates, so gatherCandidates() must have run
		// first.
		formCheckList();

		logCheckLists();
		// Blocks the caller until the state leaves STATE_RUNNING, either through completion,
		// through failure, or through the timeout task.
		scheduleChecks();

		// On success, pairs are selected before teardown. teardown(false) keeps the sockets of
		// non-nominated pairs open and clears every list except selectedPairs.
		if (checkListState == STATE_COMPLETED) {
			selectPairsForComponents();
			selectPairs();
			logCheckLists();
			teardown(false);
		}

		// On failure, teardown(true) also closes the sockets of non-nominated pairs before the
		// exception is thrown.
		if (checkListState == STATE_FAILED) {
			String errMsg = "Ice.startConnectivityChecks(): "
			+ "Check list in failed state";
			teardown(true);
			throw new Exception(errMsg);
		}

		// After a failure this point is not reached. After completion the table holds one
		// nominated pair per component that had one.
		return selectedPairs;
	}

	/**
	 * Stops ICE processing and closes sockets that are not
	 * chosen for flows.
	 */
	private void teardown(boolean closeNonSelectedPairs) {

		// Order matters here. Indications are stopped and requests cancelled while checkList still
		// holds the pairs, and only then are the lists cleared.
		stopIndications(closeNonSelectedPairs);
		stopRequests();
		clearLists();
	}

	/**
	 * Receives data on the selected pair of a particular component ID.
	 *
	 * @param componentID  component ID
	 */
	public DataMessage getReceiver(int componentID) {

		// The key must be the String form used when selecting pairs. An int key would never match.
		CandidatePair selectedPair = (CandidatePair) selectedPairs.get(String
				.valueOf(componentID));
		if (selectedPair == null) {
			logger.logMessage("Ice.receive()" + logPrefix + ": Cannot receive "
					+ "datagrams for component ID " + componentID + ".",
					5);
			return null;
		}
		// Returns whatever the selected pair's socket receive() yields. A missing component
		// returns null instead.
		return selectedPair.getStun().receive();
	}

	/**
	 * Sends a datagram to the remote peer on the selected candidate
	 * pair and on specific component stream.
	 *
	 * @param message message to be sent
	 * @param componentID component stream ID
	 */
	public void sendData(byte[] message, int componentID) throws Exception {

		CandidatePair selectedPair = (CandidatePair) selectedPairs.get(String
				.valueOf(componentID));
		// A missing pair is only logged. The data is dropped silently without an exception.
		if (selectedPair == null) {
			logger.logMessage(
					"Ice.receive()" + logPrefix + ": Cannot send data for"
					+ " component ID " + componentID, 5);
			return;
		}
		// The relayed flag and the local candidate's server address are passed so the socket can
		// route the datagram accordingly.
		selectedPair.getLocalCandidate().getStun().send(
				selectedPair.getRemoteCandidate().getTransportAddress(), message,
				selectedPair.getSendEncapsulated(), selectedPair.getLocalCandidate().getServerAddress());
		// Every send also re-sends the nomination on the selected pair.
		selectedPair.setTimeOfLastTransmission();
	}

	/**
	 * Closes all of the datagram sockets of currently selected pairs.
	 */
	public void closeAll() throws Exception {

		// Closes each configured component first. Then the table is cleared, so later lookups
		// return null.
		for (int i = 0; i < componentIds.length; i++) {
			closeComponent(componentIds[i]);
		}
		synchronized (selectedPairs) {
			selectedPairs.clear();
		}
	}

	/**
	 * Closes the socket on a specific component stream.
	 *
	 * @param componentID component stream ID
	 */
	public void closeComponent(int componentID) throws Exception {

		CandidatePair selectedPair;
		synchronized (selectedPairs) {
			selectedPair = (CandidatePair) selectedPairs.get(String
					.valueOf(componentID));
		}
		if (selectedPair == null) {
			logger.logMessage("Ice.receive()" + logPrefix + ": Cannot close the "
					+ "connection for component ID " + componentID + ".",
					5);
			return;
		}
		// Transactions are cancelled before the socket is closed, so no retransmission uses a
		// closed socket.
		selectedPair.setConnectionClosed();
		selectedPair.getStun().close();
	}

	/**
	 * Returns a transport address used by the local candidate of
	 * a currently selected pair on the specific component.
	 *
	 * @param componentID component stream ID
	 */
	public Address getTransportAddress(int componentID) {

		CandidatePair selectedPair;
		synchronized (selectedPairs) {
			selectedPair = (CandidatePair) selectedPairs.get(String
					.valueOf(componentID));
		}
		if (selectedPair == null) {
			logger.logMessage("Ice.receive()" + logPrefix + ": Cannot get the "
					+ "transport address of component ID " + componentID + ".",
					5);
			return null;
		}
		return selectedPair.getLocalCandidate().getTransportAddress();
	}

	/**
	 * Returns a candidate pair chosen for a specific component ID.
	 *
	 * @param componentID component stream ID
	 */
	public CandidatePair getSelectedPair(int componentID) {

		CandidatePair selectedPair;
		synchronized (selectedPairs) {
			selectedPair = (CandidatePair) selectedPairs.get(String
					.valueOf(componentID));
		}
		if (selectedPair == null) {
			logger.logMessage("Ice.receive()" + logPrefix + ": Cannot get the "
					+ "selected pair of component ID " + componentID + ".",
					5);
			return null;
		}
		return selectedPair;
	}

	/**
	 * Checks if ICE processing is currently running.
	 * 
	 * @return true if ICE processing is running
	 */
	protected boolean hasReceivedPeerCandidates() {

		// Once set true in scheduleChecks(), this flag is never reset within this class.
		if (checksRunning) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resolves role conflict caused when both agents act in the same role.
	 * 
	 * @param message STUN Binding Request message to check role
	 */
	protected void detectAndRepairRoleConflicts(StunMessage message) {

		// Applies only when the request carries attribute -32726 and this agent is controlling.
		// The attribute value is the peer's tie-breaker.
		if (message.getStunAttributes().containsKey(
				String.valueOf(StunMessage.ICE_CONTROLLING))
				&& controlling) {
			logger.logMessage("ICE" + logPrefix + ": Both agents are in controlling"
					+ " role.", 5);
			// Keeps the controlling role unless its tie-breaker compares lower than the peer's. A
			// lower value switches this agent to controlled.
			if (BytesUtil.compareBytes(tieBreaker,
					message.getStunAttributes().get(String.valueOf(StunMessage.ICE_CONTROLLING))
					.getValue()) < 0) {
				logger.logMessage("ICE" + logPrefix + ": Changes role to controlled.",
						5);
				controlling = false;
				// Changes the role of all candidate pairs
				resortAfterRoleChange();
			}
		} else if (message.getStunAttributes().containsKey(
				String.valueOf(StunMessage.ICE_CONTROLLED))
				&& !controlling) {
			logger.logMessage("ICE" + logPrefix + ": Both agents are in controlled "
					+ "role.", 5);
			// Takes the controlling role when its tie-breaker is equal or greater. Because
			// equality favours this side, the two branches never both yield.
			if (BytesUtil.compareBytes(tieBreaker,
					message.getStunAttributes().get(String.valueOf(StunMessage.ICE_CONTROLLED))
					.getValue()) >= 0) {
				logger.logMessage("ICE" + logPrefix + ": Changes role to "
						+ "controlling.", 5);
				controlling = true;
				// Changes the role of all candidate pairs
				resortAfterRoleChange();
			}
		}
	}

	/**
	 * Adds a peer reflexive remote candidate to the remote candidates list.
	 *
	 * @param addr request reflexive address
	 * @param base local address whose component ID is used
	 *
	 * @return the added candidate or null
	 */
	protected Candidate learnPeerReflexiveRemoteCandidate(Address addr,
			int cID, Address base) {

		// Peer-reflexive candidates are accepted only while checks are running and after remote
		// candidates have been set.
		if (remoteCandidates != null && checkListState == STATE_RUNNING) {
			// Locked because the check threads and the scheduler read this list concurrently.
			synchronized (remoteCandidates) {
				// Checks if remote candidate already exists
				for (int i = 0; i < remoteCandidates.size(); i++) {
					// Duplicate addresses yield null, so no second candidate is created for the
					// same address.
					if (addr.compareTo(((Candidate) remoteCandidates.elementAt(i))
							.getTransportAddress())) {
						logger.logMessage("ICE" + logPrefix + ": No new peer reflexive "
								+ "remote candidate.", 5);
						return null;
					}
				}
				// Adds new remote candidate
				short compID = findComponentId(base);
				// findComponentId() returns 0 when no local host matches base, and the candidate
				// then gets component 0. The counter makes each generated name unique within the
				// agent.
				Candidate remoteCandidate = new Candidate(
						addr,
						Candidate.PEER_REFLEXIVE_TYPE,
						compID,
						cID,
						"peerreflexiveremotecandidate"
						+ peerReflexiveCount++);
				remoteCandidates.addElement(remoteCandidate);
				logger.logMessage("ICE" + logPrefix + ": New peer reflexive remote "
						+ "candidate: \n------------ " + remoteCandidate, 5);
				return remoteCandidate;
			}
		}
		return null;
	}

	/**
	 * Nominates candidate pairs when received request
	 * contains the USE-CANDIDATE attribute.
	 *
	 * @param localAddr  local transport address
	 * @param remoteAddr remote transport address
	 * @param isRelayedPair if the candidate pair is relayed
	 */
	protected void updateNominatedFlag(Address localAddr, Address
			remoteAddr, boolean isRelayedPair) {

		// Nominations arriving after completion or failure are ignored.
		if (checkListState != STATE_RUNNING) {
			return;
		}
		Vector pairs = findMatchingPairs(localAddr, remoteAddr, isRelayedPair);
		for (int i = 0; i < pairs.size(); i++) {
			CandidatePair pair = (CandidatePair) pairs.elementAt(i);
			// A pair that already succeeded and is in the valid list is nominated at once.
			// Otherwise it is only flagged, and nomination happens later in handleCheckResponse().
			if (pair.getState() == CandidatePair.SUCCEEDED_STATE
					&& validList.contains(pair)
					&& !pair.hasNominatedFlagSet()) {
				pair.setNominatedFlagCanBeSet();
				pair.setNominatedFlag();
				logger.logMessage("ICE" + logPrefix + ": Sets nominated flag "
						+ "for\n" + pair, 5);
			} else if (!pair.canNominatedFlagBeSet()) {
				pair.setNominatedFlagCanBeSet();
				logger.logMessage("ICE" + logPrefix + ": Sets nominated flag "
						+ "can be set for\n" + pair, 5);
			}
		}
		// The failure check runs first, so a failed state is not overridden by completion.
		checkForFailure();
		checkCompletion();
		logCheckLists();
	}

	/**
	 * Triggers sending of STUN requests on existing candidate pair or adds
	 * a new pair to the check list if corresponding pair is not found.
	 *
	 * @param localAddr  local transport address
	 * @param remoteAddr remote transport  address
	 * @param message received STUN message
	 * @param isRelayedPair if the candidate pair is relayed
	 * @param remoteCandidate remote candidate for a new pair
	 */
	protected void triggerChecks(Address localAddr,
			Address remoteAddr,
			StunMessage message,
			boolean isRelayedPair,
			Candidate remoteCandidate) {

		// After the checks end, triggered checks are ignored.
		if (checkListState != STATE_RUNNING) {
			return;
		}

		Vector pairs = findMatchingPairs(localAddr, remoteAddr, isRelayedPair);

		if (pairs.size() != 0) {
			logger.logMessage("ICE" + logPrefix + ": Triggers checks...\n"
					+ "------------ Number of corresponding pairs in check list: "
					+ pairs.size(), 5);
			for (int i = 0; i < pairs.size(); i++) {
				CandidatePair pair = (CandidatePair) pairs.elementAt(i);
				// Frozen and waiting pairs are promoted to WAITING and queued, with at most one
				// queue entry per pair.
				if (pair.getState() == CandidatePair.FROZEN_STATE ||
						pair.getState() == CandidatePair.WAITING_STATE) {

					synchronized (triggeredChecks) {
						if (!triggeredChecks.contains(pair)) {
							logger.logMessage("ICE" + logPrefix + ": " + (i + 1) + "."
									+ " Pair to trigger is in FROZEN or WAITING"
									+ " state:\n" + pair, 5);
							pair.setState(CandidatePair.WAITING_STATE);
							triggeredChecks.addElement(pair);
						}
					}
				} else if (pair.getState() == CandidatePair.IN_PROGRESS_STATE) {
					synchronized (triggeredChecks) {
						if (message != null && !triggeredChecks.contains(pair)) {
							logger.logMessage("ICE" + logPrefix + ": " + (i + 1) + " "
									+ "Pair to trigger is in IN-PROGRESS state:\n" + pair
									+ "\n------------ " + "Retransmissions are canceled", 5);

							pair.stopBindingRequests();

							pair.setState(CandidatePair.WAITING_STATE);
							triggeredChecks.addElement(pair);
						}
					}
				} else if (pair.getState() == CandidatePair.FAILED_STATE) {
					synchronized (triggeredChecks) {
						if (!triggeredChecks.contains(pair)) {
							logger.logMessage("ICE" + logPrefix + ": " + (i + 1) + " "
									+ "Pair to trigger is in FAILED state:\n" + pair, 5);

							pair.setState(CandidatePair.WAITING_STATE);
							triggeredChecks.addElement(pair);
						}
					}

				} else {
					logger.logMessage("ICE" + logPrefix + ": " + (i + 1) + " "
							+ "Pair is in SUCCEEDED state... Nothing further is done "
							+ "for:\n" + pair, 5);
				}
			}
		} else {
			// STUN request does not belong to any candidate pair.
			// Form a new pair and add it to triggered checks queue.
			logger.logMessage("ICE" + logPrefix + ": Triggers checks... No "
					+ "corresponding pair in check list.", 5);
			// Fails quietly when no matching local candidate exists or when remoteCandidate is
			// null.
			addTriggeredPair(localAddr, remoteCandidate, isRelayedPair);
		}
	}

	/**
	 * Initializes ICE agent instance.
	 *
	 * @param candidates server transport addresses
	 * @param peerCandidates local IP addresses
	 * @param components component ID numbers
	 * @param controllingRole true if the agent is in controlling role
	 */
	private void initialize(Vector candidates,
			Vector peerCandidates,
			short[] components,
			boolean controllingRole) {
		// Every list is created here. Only localAddresses, servers and the remote list come from
		// the caller, and they may be null.
		logger = Log.createDefault();
		pacingMillis = 20;
		localAddresses = peerCandidates;
		localCandidates = new Vector();
		servers = candidates;
		checkList = new Vector();

		triggeredChecks = new Vector();
		validList = new Vector();
		selectedPairs = new Hashtable();
		remoteCandidates = null;
		componentIds = components;
		// A fresh random tie-breaker for each agent instance is what makes role conflicts
		// resolvable.
		tieBreaker = BytesUtil.randomBytes(12);
		controlling = controllingRole;
		ordinaryChecksStopped = false;
		nominationDone = false;
		checksRunning = false;
		peerReflexiveCount = 0;
		checkListState = STATE_RUNNING;
		completedTransactions = 0;
		remainingTransactions = 65535;
		// The random suffix tells interleaved log output from several agents apart and doubles as
		// the pair username.
		logPrefix = " " + BytesUtil.nextRandomInt();
	}

	/**
	 * Logs the selected pairs.
	 */
	private void selectPairs() {

		synchronized (selectedPairs) {
			String msg = "ICE" + logPrefix + ": SELECTED PAIRS (controlling agent = "
			+ controlling + ")\n------------ Number of selected pairs: "
			+ selectedPairs.size();
			int i = 1;
			// i starts at 1 here, unlike the other log loops, so the padding check i < 9 lines up
			// with the printed number.
			for (Enumeration e = selectedPairs.elements(); e.hasMoreElements(); i++) {
				msg += "\n---------" + (i < 9 ? "-" : "") + i
				+ ". Pair\n" + ((CandidatePair) e.nextElement()).toString();
			}
			logger.logMessage(msg, 5);
		}
	}

	/**
	 * Logs elements of check lists.
	 */
	final void logCheckLists() {

		// Each list is logged under its own monitor, so the two snapshots may be taken at
		// different moments.
		synchronized (checkList) {
			String msg1 = "ICE" + logPrefix + ": Check list\n------"
			+ "------ Size of the check list: "
			+ checkList.size();
			for (int i = 0; i < checkList.size(); i++) {
				msg1 += "\n---------" + (i < 9 ? "-" : "") + (i + 1) +
				". Candidate pair\n" + ((CandidatePair) checkList.
						elementAt(i)).toString();
			}
			msg1 += "";
			logger.logMessage(msg1, 5);
		}
		synchronized (validList) {
			String msg2 = "ICE" + logPrefix + ": Valid list\n------"
			+ "------ Size of the valid list: "
			+ validList.size();
			for (int i = 0; i < validList.size(); i++) {
				msg2 += "\n---------" + (i < 9 ? "-" : "") + (i + 1) +
				". Candidate pair\n" + ((CandidatePair) validList.
						elementAt(i)).toString();
			}
			msg2 += "";
			logger.logMessage(msg2, 5);
		}
	}

	/**
	 * Gathers the first usable local IPv4 host address to be checked
	 * by Binding transactions of connectivity establishment.
	 *
	 * @return Vector containing the host addresses
	 */
	private Vector gatherHostAddresses() throws Exception {

		Enumeration e = null;
		NetworkInterface netInterface = null;
		boolean success = false;

		logger.logMessage("ICE" + logPrefix + ": Starts gathering host addresses...",
				5);

		// A SocketException from interface enumeration is logged and rethrown.
		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException se) {
			logger.logMessage("Ice.gatherHostAddresses()" + logPrefix + ": "
					+ "SocketException.", 1);
			throw se;
		}
		// Stops at the first match, so at most one host address is added even on multi-homed
		// hosts.
		while (!success && e.hasMoreElements()) {
			netInterface = (NetworkInterface) e.nextElement();
			Enumeration e2 = netInterface.getInetAddresses();
			while (!success && e2.hasMoreElements()) {
				InetAddress ip = (InetAddress) e2.nextElement();
				byte[] raw = ip.getAddress();
				// IPv4 only; 0.* = none, 127.* = loopback address
				if (raw.length == 4 && raw[0] != 0 && raw[0] != 127) {
					logger.logMessage("Net interface: " + netInterface.getName(),
							5);
					logger.logMessage("IP address: " + ip.toString(),
							5);
					// Appends to the existing Vector. localAddresses must be non-null here, as
					// ensured by gatherCandidates().
					localAddresses.addElement(ip.getHostAddress());
					success = true;
				}
			}
		}
		// Having no usable IPv4 address aborts gathering with an exception.
		if (!success) {
			String msg = "Ice.gatherHostAddresses()" + logPrefix + ": No host "
			+ "address were found.";
			logger.logMessage(msg, 1);
			throw new Exception(msg);
		}
		return localAddresses;
	}

	/**
	 * Initializes and starts a candidate gathering thread for a given
	 * address-component ID.
	 *
	 * @param addr index of the local IP address
	 * @param compID component ID
	 * @param server server transport address
	 * @param o monitor-object
	 */
	private void launchGatherTask(int addr, short compID,
			Address server, Object o) {

		// Each task receives the index into localAddresses, not the address itself.
		PairCheckThread pairThread = new PairCheckThread(this, addr, compID,
				server, o);
		pairThread.start();
	}

	/**
	 * Checks if there is a candidate for each component
	 *
	 * @return boolean true if there is a candidate for each component
	 * and false if not
	 */
	private boolean hasCandidateForEachComponent() {

		for (int i = 0; i < componentIds.length; i++) {
			if (!hasCandidateForComponent(componentIds[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if there is a candidate for given component
	 *
	 * @return boolean true if there is a candidate for given component
	 * and false if not
	 */
	private boolean hasCandidateForComponent(int componentID) {

		for (int i = 0; i < localCandidates.size(); i++) {
			if (((Candidate) localCandidates.elementAt(i)).getComponentID()
					== componentID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts the candidates by their priority values (from high to low) using
	 * bubble sort.
	 */
	private void sortLocalCandidates() {

		Candidate temp1 = null;
		Candidate temp2 = null;
		// Bubble sort, descending by priority. Equal priorities keep their relative order.
		for (int i = localCandidates.size() - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				temp1 = ((Candidate) localCandidates.elementAt(j));
				temp2 = ((Candidate) localCandidates.elementAt(j + 1));
				if (temp1.getPriority() < temp2.getPriority()) {
					localCandidates.setElementAt(temp2, j);
					localCandidates.setElementAt(temp1, j + 1);
				}
			}
		}
	}

	/**
	 * Prunes redundant candidates from local candidates list.
	 * Candidates with the same address and base address are
	 * redundant.
	 */
	private void removeRedundantCandidates() {

		Candidate candidateA = null;
		Candidate candidateB = null;
		// Better candidates should carry a lower index
		for (int i = 0; i < localCandidates.size() - 1; i++) {
			candidateA = (Candidate) localCandidates.elementAt(i);
			for (int j = i + 1; j < localCandidates.size(); j++) {
				candidateB = (Candidate) localCandidates.elementAt(j);
				if (candidateA.getTransportAddress().compareTo(candidateB.getTransportAddress()) &&
						candidateA.getBase().compareTo(candidateB.getBase())) {
					localCandidates.removeElementAt(j);
					// Steps the index back after a removal so the shifted element is not skipped.
					j = j - 1;
				}
			}
		}
	}

	/**
	 * Counts a finished gathering transaction and notifies the
	 * waiting thread when all of them are done.
	 *
	 * @param o monitor object
	 */
	synchronized void onTransactionDone(Object o) {

		int nAddrs = localAddresses.size();
		completedTransactions = completedTransactions + 1;
		// The expected total is addresses × components × servers, counting one server when none
		// is given. With 1 × 2 × 2 the notify fires on the 4th completion.
		if (completedTransactions >= (nAddrs * componentIds.length
				* Math.max(1, servers.size()))) {
			synchronized (o) {
				o.notify();
			}
		}
	}

	/**
	 * Creates candidate pairs and prunes them for check list.
	 */
	private void formCheckList() {

		// Order matters: sorting before de-duplication keeps the best duplicate, and pruning by
		// foundation needs the final list.
		createPairs();
		sortByPriority(checkList);
		removeRedundantPairs();
		prunePairsByFoundation();
		setInitialPairStates();
	}

	/**
	 * Creates local-remote candidate pairs.
	 */
	private void createPairs() {

		for (int i = 0; i < localCandidates.size(); i++) {
			Candidate local = (Candidate) localCandidates.elementAt(i);
			for (int j = 0; j < remoteCandidates.size(); j++) {
				Candidate remote = (Candidate) remoteCandidates.elementAt(j);
				// Pairs only candidates with the same component ID
				// and the same IP version
				if (local.getComponentID() == remote.getComponentID()
						&& local.isIPv4() == remote.isIPv4()) {
					// The pair priority depends on the current role, so a role change needs
					// resortAfterRoleChange().
					CandidatePair pair = new CandidatePair(local, remote,
							controlling);
					pair.setIceID(logPrefix);
					checkList.addElement(pair);
				}
			}
		}
	}

	/**
	 * Sorts pairs by their priority using bubble sort.
	 *
	 * @param list list of candidate pairs to be sorted
	 */
	private void sortByPriority(Vector list) {

		// Synchronized on the list being sorted, because check threads may read it meanwhile.
		synchronized (list) {
			CandidatePair temp1 = null;
			CandidatePair temp2 = null;
			for (int i = list.size() - 1; i > 0; i--) {
				for (int j = 0; j < i; j++) {
					temp1 = ((CandidatePair) list.elementAt(j));
					temp2 = ((CandidatePair) list.elementAt(j + 1));
					if (temp1.getPriority() < temp2.getPriority()) {
						list.setElementAt(temp2, j);
						list.setElementAt(temp1, j + 1);
					}
				}
			}
		}
	}

	/**
	 * Cuts redundant (duplicate) pairs that have the same
	 * remote address and local candidate base address.
	 */
	private void removeRedundantPairs() {

		CandidatePair pairA = null;
		CandidatePair pairB = null;
		// Better pairs should carry a lower index
		for (int i = 0; i < checkList.size() - 1; i++) {
			for (int j = i + 1; j < checkList.size(); j++) {
				// Limits the size of the check list
				if (j > MAX_CHECK_LIST_SIZE) {
					checkList.removeElementAt(j);
					j = j - 1;
				}

				pairA = (CandidatePair) checkList.elementAt(i);
				pairB = (CandidatePair) checkList.elementAt(j);
				// Pairs with the same local base and the same remote address count as duplicates.
				// The lower-priority one (higher index) is dropped.
				if (pairA.getLocalCandidate().getBase().compareTo(pairB
						.getLocalCandidate().getBase())
						&& pairA.getRemoteCandidate().getTransportAddress().compareTo(
								pairB.getRemoteCandidate().getTransportAddress())) {
					checkList.removeElementAt(j);
					j = j - 1;
				}
			}
		}
	}

	/**
	 * Selects the best pair for each foundation and sets it
	 * to waiting state.
	 */
	private void prunePairsByFoundation() {

		Hashtable foundationTable = new Hashtable();

		for (int i = 0; i < checkList.size(); i++) {
			CandidatePair pair = (CandidatePair) checkList.elementAt(i);
			String foundation = pair.getFoundationID();
			// One representative pair is chosen per foundation. A lower component ID wins, and
			// among equal components the higher priority wins.
			if (!foundationTable.containsKey(foundation)) {
				// First occurrence of foundation
				foundationTable.put(foundation, pair);
			} else {
				// Following occurrences
				CandidatePair prevPair = (CandidatePair)
				foundationTable.get(foundation);
				if (pair.getComponentID() < prevPair.getComponentID()) {
					// Lower component ID
					foundationTable.put(foundation, pair);
				} else if (pair.getComponentID() == prevPair.getComponentID()
						&& pair.getPriority() > prevPair.getPriority()) {
					// Same component ID but better priority
					foundationTable.put(foundation, pair);
				}
			}
		}

		for (Enumeration e = foundationTable.elements(); e.hasMoreElements();) {
			// Best-candidate pairs are placed on waiting state
			CandidatePair pair = (CandidatePair) e.nextElement();
			// Only the chosen representatives start in WAITING. Every other pair keeps its initial
			// state until updateFoundationStates() unfreezes it.
			pair.setState(CandidatePair.WAITING_STATE);
		}
		logger.logMessage("ICE" + logPrefix + ": Sets the check list state to "
				+ "RUNNING.", 5);
		checkListState = STATE_RUNNING;
	}

	/**
	 * Marks the first pair of each component ID, and the pairs that
	 * have the same local base and remote address as it, as highest
	 * priority pairs.
	 */
	private void setInitialPairStates() {

		CandidatePair pair = null;
		// The check list is assumed sorted. The first pair of each component is the reference and
		// gets the highest-priority flag.
		for (int i = 0; i < componentIds.length; i++) {
			synchronized (checkList) {
				int j = 0;
				for (j = 0; j < checkList.size(); j++) {
					if (componentIds[i] == ((CandidatePair) checkList.
							elementAt(j)).getComponentID()) {
						// Reference component found
						pair = (CandidatePair) checkList.elementAt(j);
						pair.setHighestPriority(true);
						break;
					}
				}

				// If no pair has this component, j equals the size, so the loop does not run and
				// the previous reference is never touched.
				for (int k = j + 1; k < checkList.size(); k++) {
					CandidatePair nextPair = (CandidatePair) checkList.
					elementAt(k);
					if (componentIds[i] == nextPair.getComponentID()) {
						// Pairs that share the reference's local base and remote address are also
						// flagged. All other pairs of the component are explicitly unflagged,
						// which matters when this runs again after a role change.
						if (pair.getLocalCandidate().getBase().compareTo(
								nextPair.getLocalCandidate().getBase())
								&& pair.getRemoteCandidate().getTransportAddress().compareTo(
										nextPair.getRemoteCandidate().getTransportAddress())) {
							// Same local base and remote address
							nextPair.setHighestPriority(true);
						} else {
							((CandidatePair) checkList.elementAt(k)).
							setHighestPriority(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the connectivity checks.
	 */
	private void scheduleChecks() {

		// Clears selections from any earlier run before checks start.
		selectedPairs.clear();
		ordinaryChecksStopped = false;
		nominationDone = false;
		// startTime anchors the nomination delay in checkNominationComplete().
		startTime = System.currentTimeMillis();
		// Both timers start before the loop, so a run that never converges still ends through the
		// timeout task.
		startNominationTimer();
		// Set the timeout for checking process
		startCheckTimeout();
		checkListState = STATE_RUNNING;
		checksRunning = true;
		// Sockets of local candidates of type 126 are stopped before any check is sent.
		stopServerReflexiveRequests();
		// While check process is running
		while (checkListState == STATE_RUNNING) {
			// Triggered checks take precedence. Ordinary checks run only when the queue is empty
			// and the check list still has waiting or frozen pairs.
			if (!performTriggeredCheck() && !ordinaryChecksStopped) {
				performOrdinaryCheck();
			}
			// No sleep after the state leaves RUNNING, so the method returns at once.
			if (checkListState == STATE_RUNNING) {
				try {
					Thread.sleep(pacingMillis);
				} catch (InterruptedException e) {
					// An interrupt is logged and the loop continues, so interruption does not end
					// the checks.
					logger.logMessage("Ice.scheduleChecks()" + logPrefix + ": "
							+ "InterruptedException.", 1);
				}
			}
		}
	}

	/**
	 * Stops the sockets of the local candidates of type 126
	 * before the checks start.
	 */
	private void stopServerReflexiveRequests() {

		for (int i = 0; i < localCandidates.size(); i++) {
			if (((Candidate) localCandidates.get(i)).getTypePreference() == Candidate.HOST_TYPE) {
				((Candidate) localCandidates.get(i)).getStun().finishPendingBindingRequests();
			}
		}
	}

	/**
	 * Sets timeout value for connectivity checks.
	 */
	private void startCheckTimeout() {

		ConnectivityTimeoutTask checksTimeoutTask =
			new ConnectivityTimeoutTask(this);
		Timer checksTimer = new Timer();
		// Each call creates a new Timer with its own thread, and it is not cancelled here.
		checksTimer.schedule(checksTimeoutTask, CHECK_TIMEOUT_MILLIS);
	}

	/**
	 * Sets timeout value that controls the increase of the
	 * aggressiveness of the controlling agent.
	 */
	private void startNominationTimer() {

		NominationTimeoutTask nominationTimeoutTask =
			new NominationTimeoutTask(this);
		Timer nominationTimer = new Timer();
		nominationTimer.schedule(nominationTimeoutTask, NOMINATION_DELAY_MILLIS);
	}

	/**
	 * Checks if all nominations have been made.
	 * Possible to start aggressive nominations.
	 */
	private void checkNominationComplete() {

		logger.logMessage("ICE" + logPrefix + ": New candidate pair added to valid "
				+ "list.", 5);
		// Only the controlling agent nominates, and only until nominationDone is set.
		if (controlling && !nominationDone) {
			// The highest-priority pair of each component is preferred first.
			if (nominateHighestPriority()) {
				nominationDone = true;
			} else {
				// After 2000 ms without full highest-priority nomination, the best non-relayed
				// valid pairs are accepted instead.
				if (System.currentTimeMillis() - startTime > NOMINATION_DELAY_MILLIS) {
					nominationDone = nominateBestPairs(false);
					if (nominationDone) {
						logger.logMessage("ICE" + logPrefix + ": All Nominations are "
								+ "done!", 5);
					}
				}
			}
		}
	}

	/**
	 * Performs the highest priority pair in the triggered
	 * checks queue as a connectivity check.
	 *
	 * @return boolean true if check made
	 */
	private boolean performTriggeredCheck() {

		synchronized (triggeredChecks) {
			// Skipped entries are discarded and the next one is tried, so at most one check is
			// started per call.
			while (true) {
				if (triggeredChecks.isEmpty()) {
					return false;
				}

				CandidatePair pair = (CandidatePair) triggeredChecks
				.firstElement();
				triggeredChecks.removeElementAt(0);

				// Controlled agent skips succeeded pairs
				if (!controlling &&
						pair.getState() == CandidatePair.SUCCEEDED_STATE) {
					continue;
				}
				// Pairs in progress are skipped
				if (pair.getState() == CandidatePair.IN_PROGRESS_STATE) {
					continue;
				}
				// Succeeded pairs keep state 3 during a nominating recheck, so they do not drop
				// out of the valid state.
				if (pair.getState() != CandidatePair.SUCCEEDED_STATE) {
					pair.setState(CandidatePair.IN_PROGRESS_STATE);
				}

				logger.logMessage("ICE" + logPrefix + ": Performs a triggered check "
						+ "on:\n" + pair, 5);

				startCheck(pair);
				return true;
			}
		}
	}

	/**
	 * Chooses a pair from the check list to be performed
	 * as an connectivity check when triggered pairs queue
	 * is empty.
	 */
	private void performOrdinaryCheck() {

		// WAITING pairs are preferred over FROZEN ones, and the list order means the highest
		// priority goes first.
		CandidatePair pair = findPairByState(CandidatePair.WAITING_STATE, checkList);
		if (pair != null) {
			pair.setState(CandidatePair.IN_PROGRESS_STATE);
			logger.logMessage("ICE" + logPrefix + ": Performs an ordinary check on "
					+ "a pair in WAITING state:\n" + pair, 5);
			startCheck(pair);
		} else {
			pair = findPairByState(CandidatePair.FROZEN_STATE, checkList);
			if (pair != null) {
				pair.setState(CandidatePair.IN_PROGRESS_STATE);
				logger.logMessage("ICE" + logPrefix + ": Performs an ordinary check"
						+ " on a pair in FROZEN state:\n"
						+ pair, 5);
				startCheck(pair);
			} else {
				logger.logMessage("ICE" + logPrefix + ": Stops the timer for "
						+ "ordinary checks.", 5);
				// With no waiting or frozen pairs left, ordinary checks stay off until the next
				// scheduleChecks() run.
				ordinaryChecksStopped = true;
			}
		}
	}

	/**
	 * Initializes and starts a connectivity check thread.
	 *
	 * @param pair pair to be checked
	 */
	private void startCheck(CandidatePair pair) {

		// Each check runs on its own thread, so the scheduler never blocks on a transaction.
		CheckThread checkThread = new CheckThread(this, pair);
		checkThread.start();
	}

	/**
	 * Handles succeeded connectivity check transaction and
	 * modifies validList and checkList. Peer reflexive
	 * candidates can be discovered. Checks also the completion
	 * or failure state of the check processing.
	 *
	 * @param pair candidate pair
	 * @param response STUN Binding response
	 */
	void handleCheckResponse(CandidatePair pair, Response response) {

		// Sets nominated flag for pair if it's remote candidate
		// received USE-CANDIDATE attribute.
		if (pair.canNominatedFlagBeSet()) {
			pair.setNominatedFlag();
			logger.logMessage("ICE" + logPrefix + ": Sets nominated flag for:\n"
					+ pair, 5);
		}

		// addReflexivePair() returns false only when the mapped address equals the pair's own
		// local address. The pair itself then becomes valid.
		if (!addReflexivePair(response, pair)
				&& pair.getState() != CandidatePair.SUCCEEDED_STATE) {
			// No new peer reflexive candidate
			pair.startBindingIndications();
			pair.setState(CandidatePair.SUCCEEDED_STATE);
			synchronized (validList) {
				if (!validList.contains(pair)) {
					insertPairSorted(pair, validList);
				}
			}
		} else {
			// When a different pair was added for the mapped address, this pair is still marked
			// succeeded but is not put in the valid list.
			pair.setState(CandidatePair.SUCCEEDED_STATE);
		}

		// Nomination is evaluated before the list states, so a new nomination can count toward
		// completion below.
		checkNominationComplete();

		// "Unfreezes" all pairs in check list with the
		// same foundation as the succeeded pair.
		updateFoundationStates(pair.getFoundationID());
		// Checks if check list processing has failed
		checkForFailure();
		// Checks if check list processing has been completed
		checkCompletion();

		logCheckLists();
	}

	/**
	 * Adds a valid pair for the mapped address of a response,
	 * creating a new local peer reflexive candidate when the
	 * address is new.
	 *
	 * @param response STUN Binding response
	 * @param pair candidate pair
	 * @return boolean false if the mapped address is the local
	 * candidate's own address
	 */
	private boolean addReflexivePair(Response response, CandidatePair pair) {

		// Looks for an existing local candidate whose address equals the mapped address.
		boolean isNew = true;
		CandidatePair reflexivePair = null;
		synchronized (localCandidates) {
			for (int i = 0; i < localCandidates.size(); i++) {
				if (response.getReflexiveAddress().compareTo(
						((Candidate) localCandidates.elementAt(i)).getTransportAddress())) {
					logger.logMessage("ICE" + logPrefix + ": No new peer reflexive "
							+ "candidate: " + response.getReflexiveAddress(), 5);
					if (response.getReflexiveAddress().compareTo(pair.getLocalCandidate().
							getTransportAddress())) {
						return false;
					}
					// The mapped address belongs to another known local candidate, so a valid pair
					// is built from that candidate and the same remote candidate.
					reflexivePair = new CandidatePair(
							(Candidate) localCandidates.elementAt(i),
							pair.getRemoteCandidate(), controlling);
					reflexivePair.setIceID(logPrefix);
					isNew = false;
					break;
				}
			}
		}
		// Creates a new candidate pair and marks it as peer reflexive
		// when existing local candidate was not found
		if (isNew) {
			// An unknown mapped address becomes a new local candidate derived from the response
			// and the checked pair's local candidate.
			Candidate peerReflexive = new Candidate(
					response, pair.getLocalCandidate());
			reflexivePair = new CandidatePair(peerReflexive, pair
					.getRemoteCandidate(), controlling);
			reflexivePair.setIceID(logPrefix);
			// Inserted by priority, so later findCandidate() and findComponentId() lookups can see
			// it.
			insertCandidateSorted(peerReflexive, localCandidates);
		}
		// Nomination and highest-priority flags carry over from the checked pair.
		if (pair.canNominatedFlagBeSet()) {
			reflexivePair.setNominatedFlagCanBeSet();
			reflexivePair.setNominatedFlag();
			logger.logMessage("ICE" + logPrefix + ": Sets nominated flag for:\n"
					+ reflexivePair, 5);
		}
		if (pair.hasHighestPriority()) {
			reflexivePair.setHighestPriority(true);
		}
		reflexivePair.startBindingIndications();
		reflexivePair.setState(CandidatePair.SUCCEEDED_STATE);
		// The new pair goes into both lists. insertPairSorted() skips pairs already present.
		insertPairSorted(reflexivePair, validList);
		insertPairSorted(reflexivePair, checkList);
		logger.logMessage("ICE" + logPrefix + ": New reflexive candidate pair:\n" +
				reflexivePair + "\n------------ for candidate pair:\n" + pair,
				5);
		return true;
	}

	/**
	 * Updates state of all pairs with same foundation from
	 * frozen to waiting when a succeeded pair
	 * was found for the foundation.
	 *
	 * @param foundation candidate foundation
	 */
	private void updateFoundationStates(String foundation) {

		synchronized (checkList) {
			logger.logMessage("ICE" + logPrefix + ": Updates pair states.",
					5);
			for (int i = 0; i < checkList.size(); i++) {
				// Only FROZEN pairs of the same foundation move to WAITING. Other states are left
				// alone.
				if (((CandidatePair) checkList.elementAt(i)).getFoundationID()
						.compareTo(foundation) == 0) {
					if (((CandidatePair) checkList.elementAt(i)).getState() ==
						CandidatePair.FROZEN_STATE) {
						((CandidatePair) checkList.elementAt(i)).setState(
								CandidatePair.WAITING_STATE);
					}
				}
			}
		}
	}

	/**
	 * Sets the check list state to failed when all checks have
	 * ended and some component ID has no valid pair.
	 */
	final void checkForFailure() {

		synchronized (checkList) {

			// An empty check list never fails here.
			if (checkList.size() == 0) {
				return;
			}

			// Checks if any checks are still pending
			for (int i = 0; i < checkList.size(); i++) {
				byte occurredState = ((CandidatePair) checkList
						.elementAt(i)).getState();
				// Any FROZEN, WAITING or IN-PROGRESS pair means checks are still pending, so
				// failure is not declared yet.
				if (occurredState == CandidatePair.FROZEN_STATE
						|| occurredState == CandidatePair.WAITING_STATE
						|| occurredState == CandidatePair.IN_PROGRESS_STATE) {
					return;
				}
			}
		}
		synchronized (validList) {
			for (int i = 0; i < componentIds.length; i++) {
				boolean pairFound = false;
				for (int j = 0; j < validList.size(); j++) {
					if (((CandidatePair) validList.elementAt(j)).getComponentID() ==
						componentIds[i]) {
						pairFound = true;
						break;
					}
				}
				// With all checks ended, failure means some component has no valid pair at all.
				if (!pairFound) {
					// No succeeded pair found
					logger.logMessage("ICE" + logPrefix + ": Sets check list state " +
							"to FAILED.", 5);
					checkListState = STATE_FAILED;
					return;
				}
			}
		}
	}

	/**
	 * Sets the check list state to completed when there is
	 * a nominated pair for each component ID.
	 */
	private void checkCompletion() {

		// processNominatedPairs() runs for its side effect of pruning unchecked pairs, even when
		// completion is not reached.
		if (checkListState == STATE_RUNNING && !processNominatedPairs()) {
			logger.logMessage("ICE" + logPrefix + ": Processing continues (No "
					+ "nominated pair for each component ID).", 5);
			return;
		}

		// Completion requires a nominated valid pair for every component ID.
		if (checkListState == STATE_RUNNING && allComponentsNominated()) {
			logger.logMessage("ICE" + logPrefix + ": Sets check list state to "
					+ "COMPLETED!", 5);
			checkListState = STATE_COMPLETED;
		}
	}

	/**
	 * Searches for a candidate pair with a certain state.
	 *
	 * @param state state to be searched
	 * @param list list to be searched
	 * @return CandidatePair; pair found or null if search failed
	 */
	private CandidatePair findPairByState(byte state, Vector list) {

		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				if (((CandidatePair) list.elementAt(i)).getState() == state) {
					return (CandidatePair) list.elementAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Removes waiting or frozen pairs of the component IDs
	 * that have a pair which can be nominated.
	 *
	 * @return boolean true if valid list has a nominated pair, false if not
	 */
	private boolean processNominatedPairs() {

		boolean nominatedPairExists = false;
		synchronized (validList) {
			for (int i = 0; i < validList.size(); i++) {
				CandidatePair pair = (CandidatePair) validList.elementAt(i);
				if (pair.hasNominatedFlagSet()) {
					nominatedPairExists = true;
				}
				// Once a component has a pair flagged as nominatable, its unchecked pairs are
				// removed from both the check list and the queue.
				if (pair.canNominatedFlagBeSet()) {
					// Removes "waiting" and "frozen" pairs in the checklist
					removeUncheckedPairs(pair.getComponentID(), checkList);
					// Removes those in the triggered pairs queue
					removeUncheckedPairs(pair.getComponentID(), triggeredChecks);
				}
			}
		}
		return nominatedPairExists;
	}

	/**
	 * Removes pairs with given component ID that have "frozen" or
	 * "waiting" state.
	 *
	 * @param compID component ID
	 * @param pairList list of pairs to be processed
	 */
	private void removeUncheckedPairs(int compID, Vector pairList) {

		synchronized (pairList) {
			for (int i = 0; i < pairList.size(); i++) {
				CandidatePair pair = (CandidatePair) pairList.elementAt(i);
				if (pair.getComponentID() != compID) {
					continue;
				}
				if (pair.getState() == CandidatePair.FROZEN_STATE
						|| pair.getState() == CandidatePair.WAITING_STATE) {
					logger.logMessage("ICE" + logPrefix + ": Removes Pair with "
							+ "component ID " + compID + " in FROZEN or "
							+ "WAITING state\n" + pair, 5);
					// Steps the index back after a removal so the next element is not skipped.
					pairList.removeElementAt(i);
					i = i - 1;
				}
			}
		}
	}

	/**
	 * Checks if nominations are made for each component.
	 *
	 * @return boolean true if all components nominated
	 */
	private boolean allComponentsNominated() {

		for (int i = 0; i < componentIds.length; i++) {
			if (!componentNominated(componentIds[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if one component is nominated.
	 *
	 * @return boolean true if given component is nominated
	 */
	private boolean componentNominated(int compID) {

		synchronized (validList) {
			for (int i = 0; i < validList.size(); i++) {
				CandidatePair temp = (CandidatePair) validList.elementAt(i);
				if (temp.getComponentID() != compID) {
					continue;
				}
				if (temp.hasNominatedFlagSet()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sorted insert to a pair list. No consideration for foundation.
	 *
	 * @param pair candidate pair
	 * @param pairList list of pairs
	 */
	private void insertPairSorted(CandidatePair pair, Vector pairList) {

		synchronized (pairList) {
			// Checks if exists
			if (pairList.contains(pair)) {
				return;
			}
			// Inserted before the first strictly lower priority, so equal priorities keep
			// insertion order. For example, inserting 5 into [9, 5, 3] gives [9, 5, 5, 3].
			if (pairList.size() != 0) {
				for (int i = 0; i < pairList.size(); i++) {
					if (((CandidatePair) pairList.elementAt(i)).getPriority()
							< pair.getPriority()) {
						pairList.insertElementAt(pair, i);
						return;
					}
				}
			}
			pairList.addElement(pair);
		}
	}

	/**
	 * Nominates highest priority pairs for each
	 * component ID.
	 *
	 * @return boolean true if all nominations are processed
	 */
	private boolean nominateHighestPriority() {

		boolean allCompletedOk = true;
		for (int i = 0; i < componentIds.length; i++) {
			CandidatePair pair = findNominatedPair(
				componentIds[i], validList);
			// A component with no highest-priority valid pair yet keeps the result false but does
			// not stop the loop.
			if (pair == null) {
				// Needs more nominations
				allCompletedOk = false;
				continue;
			}
			if (!pair.canNominatedFlagBeSet()) {
				pair.setNominatedFlagCanBeSet();
				// Add to triggered pair checks queue
				synchronized (triggeredChecks) {
					if (!triggeredChecks.contains(pair)) {
						logger.logMessage("ICE" + logPrefix + ": For component "
								+ "ID " + pair.getComponentID() + " the highest priority "
								+ "candidate pair is " + "nominated:\n" + pair,
								5);
						// Placed at the front of the queue so the nominating check goes out before
						// other triggered checks.
						triggeredChecks.insertElementAt(pair, 0);
					}
				}
			}
		}
		if (allCompletedOk) {
			logger.logMessage("ICE" + logPrefix + ": The highest priority candidate "
					+ "pair has been nominated for each component ID.", 5);
		}
		return allCompletedOk;
	}

	/**
	 * Searches for the first highest priority pair of a component ID.
	 *
	 * @param compID component ID
	 * @param pairList list of pairs from which the pair is retrieved
	 * @return CandidatePair
	 */
	private CandidatePair findNominatedPair(int compID, Vector pairList) {

		synchronized (pairList) {
			for (int i = 0; i < pairList.size(); i++) {
				if (compID != ((CandidatePair) pairList.elementAt(i))
						.getComponentID()) {
					continue;
				}
				if (((CandidatePair) pairList.elementAt(i))
						.hasHighestPriority()) {
					return (CandidatePair) pairList.elementAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Nominates the best non-relayed candidate pairs that
	 * have succeeded connectivity checks.
	 *
	 * @param nominateRelayed true if also relayed pairs can be nominated
	 * @return boolean true if all best available nominations are processed
	 */
	boolean nominateBestPairs(boolean nominateRelayed) {

		CandidatePair pair = null;
		boolean allCompletedOk = true;

		if (nominateRelayed == false) {
			logger.logMessage("ICE" + logPrefix + ": Tries to nominate best non-"
					+ "relayed valid pairs.", 5);
		} else {
			logger.logMessage("ICE" + logPrefix + ": Tries to nominate best non-"
					+ "relayed or relayed valid pairs.", 5);
		}
		for (int i = 0; i < componentIds.length; i++) {
			// Components that already have a nominated valid pair are skipped.
			if (componentNominated(componentIds[i])) {
				// Whole component is nominated
				continue;
			}
			// Searches for best available pair
			pair = findBestPair(componentIds[i], nominateRelayed);
			if (pair == null) {
				// No suitable valid pair yet
				allCompletedOk = false;
				continue;
			}
			if (!pair.canNominatedFlagBeSet()) {
				pair.setNominatedFlagCanBeSet();
				// Add to triggered pair checks queue
				synchronized (triggeredChecks) {
					if (!triggeredChecks.contains(pair)) {
						logger.logMessage("ICE" + logPrefix + ": For "
								+ "component ID " + pair.getComponentID()
								+ " the best available"
								+ " candidate pair is nominated:\n"
								+ pair, 5);
						triggeredChecks.insertElementAt(pair, 0);
					}
				}
			}
		}
		return allCompletedOk;
	}

	/**
	 * Searches for the best valid candidate pair for component ID.
	 *
	 * @param compID component ID
	 * @param isRelayedPair true if relayed pairs are accepted
	 * @return CandidatePair; pair to be nominated
	 */
	private CandidatePair findBestPair(int compID, boolean isRelayedPair) {

		synchronized (validList) {
			for (int i = 0; i < validList.size(); i++) {
				if (((CandidatePair) validList.elementAt(i))
						.getComponentID() != compID) {
					continue;
				}
				// When relayed pairs are not allowed, both candidates must be of a type other than
				// 0. The valid list order makes the first match the best.
				if (isRelayedPair || 
						// Searches for non-relayed
						(((CandidatePair) validList.elementAt(i)).
								getLocalCandidate().getTypePreference() != Candidate.RELAYED_TYPE &&
								((CandidatePair) validList.elementAt(i)).
								getRemoteCandidate().getTypePreference() != Candidate.RELAYED_TYPE)) {
					return (CandidatePair) validList.elementAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Sorted insert to local candidates list.
	 *
	 * @param candidate local candidate
	 * @param candList candidate list
	 */
	private void insertCandidateSorted(Candidate candidate, Vector candList) {

		synchronized (candList) {
			if (candList.size() != 0) {
				for (int i = 0; i < candList.size(); i++) {
					if (((Candidate) candList.elementAt(i)).getPriority()
							< candidate.getPriority()) {
						candList.insertElementAt(candidate, i);
						return;
					}
				}
			}
			candList.addElement(candidate);
		}
	}

	/**
	 * Selects valid pair for each component ID. If there is
	 * more than one succeeded pair, the first nominated pair
	 * is picked.
	 */
	private void selectPairsForComponents() {

		synchronized (validList) {
			for (int i = 0; i < componentIds.length; i++) {
				for (int j = 0; j < validList.size(); j++) {
					CandidatePair pair = (CandidatePair) validList
					.elementAt(j);
					// Only the first nominated valid pair of each component is selected. A
					// component without one gets no entry.
					if (pair.getComponentID() != componentIds[i]) {
						continue;
					}
					if (pair.hasNominatedFlagSet()) {
						synchronized (selectedPairs) {
							selectedPairs.put(String.valueOf(componentIds[i]),
									pair);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Re-prioritizes and re-sorts all candidate pairs 
	 * after a role conflict resolution.
	 */
	private void resortAfterRoleChange() {

		CandidatePair pair = null;
		synchronized (checkList) {
			for (int i = 0; i < checkList.size(); i++) {
				pair = (CandidatePair) checkList.elementAt(i);
				// Priorities are recomputed for the new role, then the list is re-sorted and the
				// highest-priority flags reassigned.
				pair.computePriority(controlling);
			}
			sortByPriority(checkList);
			setInitialPairStates();
		}
		synchronized (validList) {
			sortByPriority(validList);
		}
	}

	/**
	 * Finds component ID for a given address.
	 *
	 * @param address transport address 
	 * @return short component ID, or 0 if no candidate matches
	 */
	private short findComponentId(Address address) {

		synchronized (localCandidates) {
			for (int i = 0; i < localCandidates.size(); i++) {
				// Matches against each candidate's host address, and the first match wins.
				if (address.compareTo(((Candidate) localCandidates.elementAt(i)).
						getHostAddress())) {
					return ((Candidate) localCandidates.elementAt(i)).
					getComponentID();
				}
			}
		}
		// Returns 0 when no local candidate matches.
		return 0;
	}

	/**
	 * Finds all pairs in check list matching given addresses.
	 *
	 * @param localAddr local transport address
	 * @param remoteAddr remote transport address
	 * @param isRelayedPair if search is directed towards relayed pair
	 * @return Vector containing matching pairs
	 */
	private Vector findMatchingPairs(Address localAddr,
			Address remoteAddr, boolean isRelayedPair) {

		synchronized (checkList) {
			Vector pairs = new Vector();
			for (int i = 0; i < checkList.size(); i++) {
				CandidatePair thisPair = (CandidatePair) checkList.elementAt(i);

				// Matching needs the local host, the remote address and the relayed flag to agree.
				// One address pair can therefore match several pairs.
				if (localAddr.compareTo(thisPair.getLocalCandidate().getHostAddress()) &&
						remoteAddr.compareTo(thisPair.getRemoteCandidate().getTransportAddress()) &&
						isRelayedPair == thisPair.getSendEncapsulated()) {
					pairs.addElement(thisPair);
				}
			}
			return pairs;
		}
	}

	/**
	 * Creates a new pair of a local candidate and a remote candidate
	 * and adds it to the check list and the triggered check queue.
	 * 
	 * @param localAddr local transport address
	 * @param remoteCandidate remote reflexive candidate
	 * @param local if search is directed towards relayed candidate
	 */
	private void addTriggeredPair(Address localAddr,
			Candidate remoteCandidate, boolean local) {

		Candidate localCandidate = findCandidate(localAddr, local);
		// Without a local candidate or a remote candidate, no pair is formed.
		if (localCandidate == null || remoteCandidate == null) {
			return;
		}
		CandidatePair newPair = new CandidatePair(localCandidate,
				remoteCandidate, controlling);
		newPair.setIceID(logPrefix);
		// The new pair starts in WAITING and is placed in both the sorted check list and the tail
		// of the queue.
		newPair.setState(CandidatePair.WAITING_STATE);
		insertPairSorted(newPair, checkList);
		synchronized (triggeredChecks) {
			triggeredChecks.addElement(newPair);
		}
		logger.logMessage("ICE" + logPrefix + ": Adds a new pair to check list and "
				+ "triggered check queue:\n" + newPair, 5);
	}

	/**
	 * Finds a matching local candidate.
	 *
	 * @param localAddr local transport address
	 * @param local if search is directed towards relayed candidate
	 * @return Candidate; local candidate matching the address
	 */
	private Candidate findCandidate(Address localAddr, boolean local) {

		synchronized (localCandidates) {
			for (int i = 0; i < localCandidates.size(); i++) {
				Candidate candidate = (Candidate) localCandidates.elementAt(i);
				if (localAddr.compareTo(candidate.getHostAddress())) {
					// The flag selects candidates of type 0. When it is false, any other type is
					// accepted.
					if (local && candidate.getTypePreference() == Candidate.RELAYED_TYPE) {
						return candidate;
					} else if (!local && candidate.getTypePreference() != Candidate.RELAYED_TYPE) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/** Stops Binding Indications from being sent. */
	private void stopIndications(boolean closeNonNominated) {

		logger.logMessage("ICE" + this.logPrefix + ": Prunes Binding Indications",
				5);
		synchronized (checkList) {
			for (int i = 0; i < checkList.size(); i++) {
				CandidatePair pair = (CandidatePair) checkList.elementAt(i);
				// Only non-nominated pairs are affected. Their sockets are closed only when the
				// flag is true and they are not already closed.
				if (!pair.hasNominatedFlagSet()) {
					pair.stopBindingIndications();
					logger.logMessage("ICE" + logPrefix + ": Stops Binding "
							+ "Indications for:\n" + pair, 5);
					if (closeNonNominated && !pair.getStun().isConnectionClosed()) {
						try {
							pair.getStun().close();
						} catch (Exception e) {
							logger.logMessage("ICE" + logPrefix + ": Closing STUN "
									+ "failed.", 5);
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/** Stops existing Binding Requests. */
	private void stopRequests() {

		logger.logMessage("ICE" + logPrefix + ": Stops Binding Requests",
				5);

		synchronized (checkList) {
			for (int i = 0; i < checkList.size(); i++) {
				((CandidatePair) checkList.elementAt(i)).stopBindingRequests();
			}
		}
	}

	/** Clears all candidate, pair and address lists. */
	private void clearLists() {

		logger.logMessage("ICE" + logPrefix + ": Clears lists", 5);

		synchronized (triggeredChecks) {
			triggeredChecks.removeAllElements();
		}
		synchronized (checkList) {
			checkList.removeAllElements();
		}
		synchronized (validList) {
			validList.removeAllElements();
		}
		synchronized (localCandidates) {
			localCandidates.removeAllElements();
		}
		// The caller-supplied remote and address Vectors are emptied here too, so callers see them
		// cleared afterwards.
		synchronized (remoteCandidates) {
			remoteCandidates.removeAllElements();
		}
		synchronized (servers) {
			servers.removeAllElements();
		}
		synchronized (localAddresses) {
			localAddresses.removeAllElements();
		}
	}
}
