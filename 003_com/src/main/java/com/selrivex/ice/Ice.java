package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * An Interactive Connectivity Establishment (ICE) protocol implementation. An
 * ICE contains a list of candidates, a list of valid candidate pairs and a
 * list of candidate pairs that STUN connectivity checks are performed on to
 * find out the best available IP path connection with a remote peer that uses
 * the protocol as well.
 */
public class Ice {

    // Parameters:
    /*
     * Maximum number of candidate pairs kept in the check list
     */
    private static final int MAX_NRO_OF_CONNECTIVITY_CHECKS = 100;
    /*
     * Time between individual connectivity checks (ms)
     */
    private int TIME_BETWEEN_CHECKS = 20;
    /*
     * Maximum total time for connectivity checks
     */
    private static final int MAX_TIME_FOR_CONNECTIVITY_CHECKS = 10000;
    /*
     * Maximum time to wait for highest priority candidate pairs to succeed
     */
    private static final int MAX_TIME_TO_WAIT_FOR_HIGHEST_PRIORITIES = 2000;

    // Constants: checkListState
    protected static final int RUNNING_STATE = 0;
	private static final int COMPLETED_STATE = 1;
    private static final int FAILED_STATE = 2;

    /*
     * Logger
     */
    private P2pSipLogger logger = P2pSipLogger.getInstance();

    /*
     * Candidates are gathered in the following order:
     * 
     * 1. Local candidates (i.e., all host IP addresses)
     * 
     * 2. Server reflexive candidates
     * 
     * 3. Relayed candidates
     */
    private Vector<Address> serverAddresses;
    private Vector<String> hostIPAddresses;
    private Vector<Candidate> candidates;

    // Candidate pairs are ordered based on priority (highest first)
    private Vector<CandidatePair> checkList;
    // Triggered checks that have not been acted on
    private Vector<CandidatePair> triggeredCheckQueue;
    // Candidate pairs for which a connectivity check has succeeded
    private Vector<CandidatePair> validList;

    private Vector<Candidate> peerCandidates;

    // Candidate pair selected for each component ID
    private Hashtable<String, CandidatePair> selectedPairs;

    /*
     * Component IDs refer to the kinds of data transported in this session
     */
    private short[] componentIDs;
    /*
     * Random tie-breaker sent in Binding Requests, used to resolve role
     * conflicts with the peer
     */
    private byte[] tieBreaker;
    private long startTime;
    private int numberOfFinishedTransactions;

    /*
     * Foundation ID index is appended to the foundation ID to make sure that
     * the Foundation is unique
     */
    private int foundationIDIndex;

    /*
     * Local preference is used in the computation of the priority for a
     * candidate
     */
    private int localPreference;

    /*
     * To identify which ICE is performing which operation in log
     */
    private String iceID;

    private byte checkListState;
    private boolean controllingAgent;
    private boolean stopOrdinaryChecks;
    private boolean stopNominating;
    private boolean hasReceivedPeerCandidates;

    /**
     * Constructor.
     * 
     * @param serverAddresses
     *            array, where each element is the IP address and port of a
     *            server
     * @param componentIDs
     *            the component IDs whose data this media stream is used to
     *            transport
     * @param controllingAgent
     *            if true, this agent is in controlling role and vice versa
     */
    public Ice(Vector<Address> serverAddresses, short[] componentIDs,
            boolean controllingAgent) {

        initializeIce(serverAddresses, new Vector<String>(), componentIDs,
                controllingAgent);
    }

    /**
     * Constructor.
     * 
     * @param serverAddresses
     *            array, where each element is the IP address and port of a
     *            server
     * @param hostIPAddresses
     *            IP address of the hosts
     * @param componentIDs
     *            the component IDs whose data this media stream is used to
     *            transport
     * @param controllingAgent
     *            if true, this agent is in controlling role and vice versa
     */
    public Ice(Vector<Address> serverAddresses,
            Vector<String> hostIPAddresses, short[] componentIDs,
            boolean controllingAgent) {

        initializeIce(serverAddresses, hostIPAddresses, componentIDs,
                controllingAgent);
    }

    public void setTimeBetweenChecks(int value) {

        TIME_BETWEEN_CHECKS = value;
    }

    /**
     * Gathers candidates. For each host IP address and component ID a host
     * candidate is gathered, and for each server address a server reflexive
     * candidate and, if the server is a TURN server, a relayed candidate. This
     * method blocks until all candidate gathering transactions have finished.
     * 
     * @return the gathered candidates
     */
    public Vector<Candidate> gatherCandidates() throws Exception {

        // Used for letting the main thread wait until all candidates are
        // gathered.
        Object lock = new Object();

        // Reset message counters
        StunTransaction.resetMessageCounters();

        // Local preference is reset on each gathering, so candidates from a repeated gathering
        // start at the top value again.
        localPreference = 65535;

        // Check the validity of data. Note: componentIDs must have values
        if (componentIDs == null || componentIDs.length == 0) {
            String msg = "Ice.gatherCandidates()" + iceID
                    + ": No component ID(s).";
            logger.log(msg, 5);
            throw new Exception(msg);
        }

        // Gather host IP addresses if they are not given yet
        if (hostIPAddresses == null || hostIPAddresses.size() == 0) {

            if (hostIPAddresses == null) {
                hostIPAddresses = new Vector<String>();
            }
            gatherHostAddresses();
        }

        int numberOfIPAddresses = hostIPAddresses.size();

        // Without server addresses only host candidates are gathered
        if (serverAddresses == null) {
            serverAddresses = new Vector<Address>();
        }

        logger.log("ICE" + iceID + ": Starts gathering candidates...\n--"
                + "---------- Number of IP addresses: " + numberOfIPAddresses
                + "\n------------ Number of component IDs: "
                + componentIDs.length
                + "\n------------ Number of server addresses: "
                + serverAddresses.size()
                + "\n------------ Number of candidate "
                + "gathering transactions: "
                + componentIDs.length * numberOfIPAddresses
                * serverAddresses.size(), 5);

        // For all host addresses
        numberOfFinishedTransactions = 0;
        synchronized (lock) {

            for (int i = 0; i < hostIPAddresses.size(); i++) {

                for (int j = 0; j < componentIDs.length; j++) {

                    // If no STUN server is used, gather only local host
                    // candidate
                    if (serverAddresses.size() == 0) {

                        startCandidateGatheringTransaction(i, componentIDs[j],
                                null, lock);

                        // No sleep is done after the last transaction, so the main thread goes
                        // straight to waiting.
                        if (i != numberOfIPAddresses - 1
                                || j != componentIDs.length - 1) {

                            try {

                                Thread.sleep(TIME_BETWEEN_CHECKS);
                            } catch (InterruptedException e) {

                                logger.log(
                                        "Ice.gatherCandidates(): "
                                                + "InterruptedException",
                                        1);
                                throw e;
                            }
                        }
                    }

                    // For all server addresses used
                    for (int k = 0; k < serverAddresses.size(); k++) {

                        startCandidateGatheringTransaction(i, componentIDs[j],
                                serverAddresses.elementAt(k), lock);

                        // The spacing between transactions is skipped only after the very last
                        // host, component and server combination.
                        if (i != numberOfIPAddresses - 1
                                || j != componentIDs.length - 1
                                || k != serverAddresses.size() - 1) {

                            try {

                                Thread.sleep(TIME_BETWEEN_CHECKS);
                            } catch (InterruptedException e) {

                                logger.log(
                                        "Ice.gatherCandidates()"
                                                + iceID + ": InterruptedException",
                                        1);
                                throw e;
                            }
                        }
                    }
                }

                // Each host IP address lowers the local preference by one, starting from 65535.
                // Candidates from the first address get 65535, the second 65534, and so on, so
                // earlier host addresses rank higher. Threads read localPreference when they run,
                // so a thread that starts late may see an already lowered value.
                localPreference--;
            }

            // The wait happens inside the same synchronized block that started the transactions. A
            // transaction thread that finishes first must take this lock to notify, and it cannot
            // get it until wait() releases it, so an early notify is not lost.
            try {
                /*
                 * This object is notified when the candidate gathering
                 * transactions have finished.
                 */
                lock.wait();
            } catch (InterruptedException e) {

                logger.log("Ice.gatherCandidates()" + iceID + ": "
                        + "InterruptedException", 1);
                throw e;
            }

            // Gathering fails unless every component ID has at least one candidate. Transactions
            // that failed inside their thread contribute nothing, so they are only noticed here.
            if (candidates.size() == 0 || ! hasAtLeastOneCandidateForEachComponentID()) {
            	
                String msg = "Ice.gatherCandidates()" + iceID
                        + ": No or too "
                        + "few candidates were found";
                logger.log(msg, 5);
                throw new Exception(msg);
            }
        }

        // Sort candidates based on their priority
        orderCandidates();

        // Get rid of redundant candidates
        eliminateRedundantCandidates();

        String candidatesPrint = "ICE" + iceID + ": Candidates\n------------ "
                + "Number of candidates: " + candidates.size();

        for (int i = 0; i < candidates.size(); i++) {

            // The extra dash for entries 1 to 9 keeps them in line with the two-digit entries.
            candidatesPrint += ("\n---------" + (i < 9 ? "-" : ""));
            candidatesPrint += (i + 1 + ". Candidate:" + candidates.elementAt(
                    i).toString());
        }

        candidatesPrint += "";

        logger.log(candidatesPrint, 5);

        return candidates;
    }

    /**
     * Performs connectivity checks with the candidates of the peer.
     * 
     * @param peerCandidates
     *            The candidates of the peer
     * @return The used component IDs with corresponding candidate pair
     */
    public Hashtable<String, CandidatePair> startConnectivityChecks(
            Vector<Candidate> peerCandidates) throws Exception {

        // Reset message counters
        StunTransaction.resetMessageCounters();

        // Check the validity of data
        if (peerCandidates == null || peerCandidates.size() == 0) {

            String msg = "Ice.startConnectivityChecks() " + iceID
                    + ": No peer candidates.";
            logger.log(msg, 5);
            throw new Exception(msg);
        }

        this.peerCandidates = peerCandidates;

        String peerCandidatesPrint = "ICE" + iceID + ": Peer candidates\n----"
                + "-------- Number of peer candidates: "
                + this.peerCandidates.size();

        for (int i = 0; i < this.peerCandidates.size(); i++) {

            peerCandidatesPrint += ("\n---------" + (i < 9 ? "-" : ""));
            peerCandidatesPrint += (i + 1 + ". Peer candidate:"
                    + this.peerCandidates.elementAt(i).toString());
        }

        peerCandidatesPrint += "";

        logger.log(peerCandidatesPrint, 5);

        // See if there was connectivity between the candidate pairs
        formCheckList();
        printLists();
        scheduleChecks();

        // After the loop ends the state is either completed or failed, so exactly one of these
        // branches runs.
        if (checkListState == COMPLETED_STATE) {

            setSelectedCandidatePairs();

            printSelected();
            printLists();

            // On success the non-nominated pairs stop their indications but keep their STUN
            // instances open. On failure these are closed as well.
            finalizeChecks(false);
        }
        
        if (checkListState == FAILED_STATE) {
        	
        	String msg = "Ice.startConnectivityChecks(): Check list in failed state";
        	finalizeChecks(true);
        	throw new Exception(msg);
        }
        
        // The returned table is the live selectedPairs field keyed by the component ID in decimal,
        // not a copy.
        return selectedPairs;
    }

    /**
     * After completing the checks, Binding Indications of pairs without the
     * nominated flag are stopped, retransmissions of Binding Requests are
     * stopped and the lists are cleared.
     * 
     * @param stopServerBindingIndications
     *            true if the STUN instances of the pruned pairs are closed
     */
    private void finalizeChecks(boolean stopServerBindingIndications) {

        // Stop Binding Indications of pairs that do not have the nominated
        // flag set
        pruneBindingIndications(stopServerBindingIndications);

        // Stop retransmissions of STUN Binding Requests
        stopBindingRequests();

        // Remove checklists
        emptyLists();
    }

    /**
     * Receives datagrams from a corresponding remote peer on a given pre-agreed
     * component ID.
     * 
     * @param componentID
     *            the component ID that an ICE for this remote peer has
     *            allocated for a specific data channel
     * @return the received datagram
     * @see #getTransportAddress(int)
     */
    public DataMessage receive(int componentID) {
        // Lookups use the component ID as a decimal string key, the same form that
        // setSelectedCandidatePairs stores.
        CandidatePair candidatePair = selectedPairs
                .get(String.valueOf(componentID));

        if (candidatePair == null) {
            logger.log("Ice.receive()" + iceID + ": Cannot receive "
                    + "datagrams for component ID " + componentID + ".",
                    5);
            return null;
        }

        return candidatePair.getStun().receive();
    }

    /**
     * Sends data to the remote peer over the selected pair of the given
     * component ID.
     * 
     * @param data
     *            the data to be send
     * @param componentID
     *            the component ID that an ICE for this remote peer has
     *            allocated for a specific data channel
     */
    public void send(byte[] data, int componentID) throws Exception {

        CandidatePair candidatePair = selectedPairs
                .get(String.valueOf(componentID));

        if (candidatePair == null) {
            logger.log("Ice.receive()" + iceID + ": Cannot send data for"
                    + " component ID " + componentID, 5);
            return;
        }

        // Exchange the data to the Stun
        Stun stun = candidatePair.getLocalCandidate().getStun();
        // Data goes out through the local candidate's STUN instance, encapsulated through its
        // server when the pair sends encapsulated.
        stun.send(candidatePair.getRemoteCandidate().getTransportAddress(),
                data, candidatePair.getSendEncapsulated(), candidatePair
                        .getLocalCandidate().getServerAddress());
        candidatePair.setTimeOfLastTransmission();
    }

    /**
     * Closes the connection to the remote user with all component IDs.
     * 
     * @see #close(int)
     */
    public void close() throws Exception {

        // Every configured component ID is closed first. A component without a selected pair is
        // only logged.
        for (int i = 0; i < componentIDs.length; i++) {

            close(componentIDs[i]);
        }

        // The table is cleared only after every component has been closed, so close(int) can still
        // find the pairs while the loop runs.
        synchronized (selectedPairs) {

            selectedPairs.clear();
        }
    }

    /**
     * Closes the connection to the remote user with a given componentID.
     * 
     * @param componentID
     *            the component ID whose connection is closed
     */
    public void close(int componentID) throws Exception {

        // Get the CandidatePair of given componentID
        CandidatePair candidatePair;

        synchronized (selectedPairs) {

            candidatePair = selectedPairs.get(String.valueOf(componentID));
        }

        // If there is no pair with such component ID found
        if (candidatePair == null) {

            logger.log("Ice.receive()" + iceID + ": Cannot close the "
                    + "connection for component ID " + componentID + ".",
                    5);
            return;
        }

        // Close the connection given componentID
        candidatePair.setConnectionClosed();
        candidatePair.getStun().close();
    }

    /**
     * Returns the transport address of the local candidate of the selected
     * pair for the given component ID, or null if there is no such pair.
     * 
     * @param componentID
     *            the component ID that an ICE for this remote peer has
     *            allocated for a specific data channel
     * @return the transport address of the local candidate
     */
    public Address getTransportAddress(int componentID) {

        CandidatePair candidatePair;

        synchronized (selectedPairs) {

            candidatePair = selectedPairs.get(String.valueOf(componentID));
        }

        if (candidatePair == null) {
            logger.log("Ice.receive()" + iceID + ": Cannot get the "
                    + "transport address of component ID " + componentID + ".",
                    5);
            return null;
        }

        return candidatePair.getLocalCandidate().getTransportAddress();
    }

    /**
     * Returns a candidate pair with given component ID. If no candidate pair is
     * found, this function returns null.
     * 
     * @param componentID
     *            the component ID that an ICE for this remote peer has
     *            allocated for a specific data channel
     * @return the selected pair of a corresponding candidate pair
     */
    public CandidatePair getSelectedPair(int componentID) {

        CandidatePair candidatePair;

        synchronized (selectedPairs) {

            candidatePair = selectedPairs.get(String.valueOf(componentID));
        }

        if (candidatePair == null) {
            logger.log("Ice.receive()" + iceID + ": Cannot get the "
                    + "selected pair of component ID " + componentID + ".",
                    5);
            return null;
        }

        return candidatePair;
    }

    protected boolean hasReceivedPeerCandidates() {

        return hasReceivedPeerCandidates;
    }

    /**
     * Detects and repairs a role conflict signalled by the given Binding
     * Request.
     */
    protected void detectAndRepairRoleConflicts(StunMessage stunMessage) {

        // If both agents claim the controlling role
        if (stunMessage.getStunAttributes().containsKey(
                String.valueOf(StunMessage.ICE_CONTROLLING))
                && controllingAgent) {

            logger.log("ICE" + iceID + ": Both agents are in controlling"
                    + " role.", 5);

            // The agent with the smaller tie-breaker becomes controlled
            byte[] peerTieBreaker = stunMessage
                    .getStunAttributes().get(String.valueOf(StunMessage.ICE_CONTROLLING))
                    .getValue();

            // With a peer that also claims the controlling role, this agent gives up the role only
            // if its tie-breaker is the smaller one. Attribute key -32726 is read here as the
            // peer's claim to control.
            if (BytesUtil.compareBytes(tieBreaker, peerTieBreaker) < 0) {

                logger.log("ICE" + iceID + ": Changes role to controlled.",
                        5);

                controllingAgent = false;

                recomputePrioritiesForCandidatePairs();
            }
        }

        // If both agents claim the controlled role
        else if (stunMessage.getStunAttributes().containsKey(
                String.valueOf(StunMessage.ICE_CONTROLLED))
                && !controllingAgent) {

            logger.log("ICE" + iceID + ": Both agents are in controlled "
                    + "role.", 5);

            // The agent with the bigger or equal tie-breaker becomes
            // controlling
            byte[] peerTieBreaker = stunMessage
                    .getStunAttributes().get(String.valueOf(StunMessage.ICE_CONTROLLED))
                    .getValue();

            // With a peer that also claims the controlled role, this agent takes control when its
            // tie-breaker is bigger or equal. Attribute key -32727 is read here as the peer's
            // claim to be controlled.
            if (BytesUtil.compareBytes(tieBreaker, peerTieBreaker) >= 0) {

                logger.log("ICE" + iceID + ": Changes role to "
                        + "controlling.", 5);

                controllingAgent = true;

                recomputePrioritiesForCandidatePairs();
            }
        }
    }

    /**
     * Adds a new peer reflexive remote candidate if the source address does
     * not belong to any known peer candidate.
     * 
     * @return the new candidate, or null if none was created
     */
    protected Candidate learnPeerReflexiveRemoteCandidate(Address sourceAddress, int priority,
            Address hostAddress) {

        // A new peer reflexive remote candidate is learned only while checks are running and the
        // peer's candidates are known.
        if (peerCandidates == null || checkListState != RUNNING_STATE) {
            return null;
        }

        synchronized (peerCandidates) {

            for (int i = 0; i < peerCandidates.size(); i++) {

                if (sourceAddress.compareTo(peerCandidates.elementAt(i)
                        .getTransportAddress())) {

                    logger.log("ICE" + iceID + ": No new peer reflexive "
                            + "remote candidate.", 5);
                    return null;
                }
            }

            // Create a new peer reflexive remote candidate and insert it into
            // list
            Candidate peerReflexiveRemoteCandidate = new Candidate(
                    sourceAddress, Candidate.PEER_REFLEXIVE_TYPE,
                    getComponentID(hostAddress), priority,
                    "peerreflexiveremotecandidate" + (foundationIDIndex++));

            peerCandidates.addElement(peerReflexiveRemoteCandidate);

            logger.log("ICE" + iceID + ": New peer reflexive remote "
                    + "candidate: \n------------ "
                    + peerReflexiveRemoteCandidate, 5);

            return peerReflexiveRemoteCandidate;
        }
    }

    /**
     * Updates the nominated flags of the check list pairs matching the given
     * addresses.
     */
    protected void updateNominatedFlag(Address localAddress,
            Address remoteAddress, boolean sendEncapsulated) {
        if (checkListState != RUNNING_STATE) {
            return;
        }

        Vector<CandidatePair> candidatePairs = getCandidatePairsFromCheckList(
                localAddress, remoteAddress, sendEncapsulated);

        for (int i = 0; i < candidatePairs.size(); i++) {

            CandidatePair candidatePair = candidatePairs.elementAt(i);

            // Nominated flag can be set in a valid pair
            if (candidatePair.getState() == CandidatePair.SUCCEEDED_STATE
                    && validList.contains(candidatePair)
                    && !candidatePair.hasNominatedFlagSet()) {

                // Set nominated flag can be set
                candidatePair.setNominatedFlagCanBeSet();
                // Set nominated flag of this candidate pair to true
                candidatePair.setNominatedFlag();

                logger.log("ICE" + iceID + ": Sets nominated flag "
                        + "for\n" + candidatePair, 5);
            }

            // Otherwise the flag is set once a check on the pair succeeds
            else if (!candidatePair.canNominatedFlagBeSet()) {

                // Set nominated flag can be set flag of this candidate pair
                // to true
                candidatePair.setNominatedFlagCanBeSet();

                logger.log("ICE" + iceID + ": Sets nominated flag "
                        + "can be set for\n" + candidatePair, 5);
            }
        }

        // Depending on which, if any, conditions are satisfied by modifying the
        // current state of the check list
        updateCheckListState();
        updateState();

        printLists();
    }

    /**
     * Triggers checks on the check list pairs matching the given addresses,
     * or creates a new pair to be triggered if none matches.
     */
    protected void triggerChecks(Address localAddress,
            Address remoteAddress, StunMessage message,
            boolean sendEncapsulated, Candidate remoteCandidate) {

        if (checkListState != RUNNING_STATE) {
            return;
        }

        // For a local address and remote address pair (send encapsulated or
        // not),
        // get all corresponding pairs in the check list
        Vector<CandidatePair> candidatePairs = getCandidatePairsFromCheckList(
                localAddress, remoteAddress, sendEncapsulated);

        if (candidatePairs.size() != 0) {

            logger.log("ICE" + iceID + ": Triggers checks...\n----------"
                    + "-- Number of corresponding pairs in check list: "
                    + candidatePairs.size(), 5);

            // Go through found corresponding candidate pairs from the check
            // list
            for (int i = 0; i < candidatePairs.size(); i++) {

                CandidatePair candidatePair = candidatePairs.elementAt(i);

                // If state of the pair is frozen or waiting
                if (candidatePair.getState() == CandidatePair.FROZEN_STATE
                        || candidatePair.getState() == CandidatePair.WAITING_STATE) {

                    synchronized (triggeredCheckQueue) {

                        // If the pair is already in the triggered check
                        // queue, skip this one
                        if (triggeredCheckQueue.contains(candidatePair)) {

                            continue;
                        }

                        logger.log("ICE" + iceID + ": " + (i + 1) + ". " + "Pair to trigger is in FROZEN or WAITING"
                                + " state:\n" + candidatePair.toString(),
                                5);

                        // Set state of pair to waiting
                        candidatePair
                                .setState(CandidatePair.WAITING_STATE);

                        // Insert it into triggered list
                        triggeredCheckQueue.addElement(candidatePair);
                    }
                }

                // If state of the pair is in progress
                else if (candidatePair.getState() == CandidatePair.IN_PROGRESS_STATE) {

                    synchronized (triggeredCheckQueue) {

                        // If a message was received and the pair is not in
                        // the triggered queue, cancel retransmissions and
                        // insert it into triggered queue
                        if (message != null
                                && !triggeredCheckQueue.contains(candidatePair)) {

                            logger
                                    .log(
                                            "ICE"
                                                    + iceID
                                                    + ": "
                                                    + (i + 1)
                                                    + " "
                                                    + "Pair to trigger is in IN-PROGRESS state:\n"
                                                    + candidatePair
                                                    + "\n------------ "
                                                    + "Retransmissions are canceled",
                                            5);

                            // Stop the existing check by cancelling
                            // retransmissions
                            candidatePair.stopBindingRequests();

                            // Set the state of pair to waiting
                            candidatePair
                                    .setState(CandidatePair.WAITING_STATE);
                            // Add the pair to triggered list
                            triggeredCheckQueue.addElement(candidatePair);
                        }
                    }
                }

                // If state of the pair is failed
                else if (candidatePair.getState() == CandidatePair.FAILED_STATE) {

                    synchronized (triggeredCheckQueue) {

                        // If the pair is already in the triggered check
                        // queue, skip this one
                        if (triggeredCheckQueue.contains(candidatePair)) {

                            continue;
                        }

                        logger.log("ICE" + iceID + ": " + (i + 1) + " "
                                + "Pair to trigger is in " + "FAILED state:\n"
                                + candidatePair, 5);

                        // Set the state of pair to waiting
                        candidatePair
                                .setState(CandidatePair.WAITING_STATE);

                        // Add the pair to triggered list
                        triggeredCheckQueue.addElement(candidatePair);
                    }
                }

                // If state of the pair is succeeded, do nothing
                else {

                    logger.log("ICE" + iceID + ": " + (i + 1) + " Pair is "
                            + "in SUCCEEDED state... "
                            + "Nothing further is done " + "for:\n"
                            + candidatePair, 5);
                }
            }
        }

        // No corresponding pair was found in the check list, so a new
        // candidate pair must be created.
        else {

            logger.log("ICE" + iceID + ": Triggers checks... No "
                    + "corresponding pair in check list.", 5);

            // With no matching pair, a new pair is built from the local candidate on that host
            // address, relayed when the pair sends encapsulated. If the local candidate or the
            // remote candidate is null, nothing is created.
            createNewCandidatePairToBeTriggered(localAddress, remoteCandidate,
                    sendEncapsulated);
        }

        return;
    }

    private void initializeIce(Vector<Address> serverAddresses,
            Vector<String> hostIPAddresses, short[] componentIDs,
            boolean controllingAgent) {

        this.hostIPAddresses = hostIPAddresses;

        candidates = new Vector<Candidate>();

        this.serverAddresses = serverAddresses;

        checkList = new Vector<CandidatePair>();
        triggeredCheckQueue = new Vector<CandidatePair>();
        validList = new Vector<CandidatePair>();
        selectedPairs = new Hashtable<String, CandidatePair>();

        peerCandidates = null;

        this.componentIDs = componentIDs;

        // The tie-breaker is 12 random bytes, fixed for the lifetime of this instance and sent
        // with every check.
        tieBreaker = BytesUtil.randomBytes(12);

        this.controllingAgent = controllingAgent;

        stopOrdinaryChecks = false;
        stopNominating = false;
        hasReceivedPeerCandidates = false;

        foundationIDIndex = 0;

        checkListState = RUNNING_STATE;

        numberOfFinishedTransactions = 0;

        localPreference = 65535;

        iceID = " " + BytesUtil.nextRandomInt();
    }

    /**
     * Prints the final selected list of candidate pairs.
     * <p>
     * This operation is part of finalizing the ICE phase.
     */
    private void printSelected()
    {
        // Prints the number of selected pairs
        synchronized (selectedPairs)
        {
            String selectedListPrint = "ICE" + iceID
                    + ": SELECTED PAIRS (" + "controlling agent = "
                    + controllingAgent + ")\n----"
                    + "-------- Number of selected pairs: "
                    + selectedPairs.size();

            int i = 1;

            for (Enumeration<CandidatePair> e = selectedPairs.elements(); e
                    .hasMoreElements();)
            {

                selectedListPrint += ("\n---------");
                // Makes sure alignment isn't broken with double-digit numbers
                selectedListPrint += (i < 9 ? "-" : "");
                selectedListPrint += (i + ". Pair\n" + e.nextElement()
                        .toString());
                i++;
            }

            logger.log(selectedListPrint, 5);
        }
    }

    /**
     * Prints the candidate pairs in the check list and valid list.
     */
    private void printLists()
    {

        synchronized (checkList)
        {

            String checkListPrint = "ICE" + iceID + ": Check list\n----------"
                    + "-- Size of the check list: " + checkList.size();

            for (int i = 0; i < checkList.size(); i++)
            {

                checkListPrint += ("\n---------");
                checkListPrint += (i < 9 ? "-" : "");
                checkListPrint += (i + 1 + ". Candidate pair\n" + checkList
                        .elementAt(i).toString());
            }

            logger.log(checkListPrint, 5);
        }

        synchronized (validList)
        {

            String validListPrint = "ICE" + iceID + ": Valid list\n----------"
                    + "-- Size of the valid list: " + validList.size();

            for (int i = 0; i < validList.size(); i++)
            {

                validListPrint += ("\n---------");
                validListPrint += (i < 9 ? "-" : "");
                validListPrint += (i + 1 + ". Candidate pair\n" + validList
                        .elementAt(i).toString());
            }

            logger.log(validListPrint, 5);
        }
    }

    /**
     * Goes through the network interfaces of this host and adds the first
     * IPv4 address that is neither 0.x.x.x nor a loopback address to the
     * host IP addresses.
     * 
     * This operation is part of gather candidates phase of ICE.
     * 
     * @return IP addresses gathered
     */
    private Vector<String> gatherHostAddresses() throws Exception
    {
        InetAddress inetAddress = null;
        Enumeration<NetworkInterface> e1 = null;
        boolean foundAddress = false;

        logger.log("ICE" + iceID + ": Starts gathering host addresses...",
                5);

        try
        {

            e1 = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e)
        {

            logger.log("Ice.gatherHostAddresses()" + iceID + ": "
                    + "SocketException.", 1);
            throw e;
        }

        // The foundAddress condition also ends the outer loop once an address is found.
        for (; !foundAddress && e1.hasMoreElements();)
        {
            NetworkInterface networkInterface = e1.nextElement();

            for (Enumeration<InetAddress> e2 = networkInterface
                    .getInetAddresses(); !foundAddress
                    && e2.hasMoreElements();)
            {

                inetAddress = e2.nextElement();
                byte[] ipAddress = inetAddress.getAddress();
                
                // If address is not IPv4 or if it is 0.x.x.x or loopback,
                // no use to add it to the list.
                if (ipAddress.length == 4 && ipAddress[0] != 0
                        && ipAddress[0] != 127)
                {
                    logger.log("Net interface: " + networkInterface.getName(),
                            5);
                    logger
                            .log("IP address: " + inetAddress.toString(), 5);

                    hostIPAddresses.addElement(inetAddress.getHostAddress());
                    foundAddress = true;
                }
            }
        }

        if (!foundAddress)
        {

            String msg = "Ice.gatherHostAddresses()" + iceID + ": No host "
                    + "address were found.";
            logger.log(msg, 1);
            throw new Exception(msg);
        }

        return hostIPAddresses;
    }

    /**
     * Starts a thread that gathers a host candidate and, if a server address
     * is given, a server reflexive candidate and, for a TURN server, a
     * relayed candidate.
     * 
     * This operation is part of gather candidates phase of ICE.
     * 
     * @param hostIPAddressIndex
     *            the array index of the host addresses
     * @param componentID
     *            the component ID of the media channel
     * @param serverAddress
     *            address of the STUN or TURN server, or null
     * @param lock
     *            object used for letting the main thread wait until all
     *            candidates are gathered
     */
    private void startCandidateGatheringTransaction(
            final int hostIPAddressIndex, final short componentID,
            final Address serverAddress, final Object lock)
    {

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {

                    Stun stun = new Stun(
                            hostIPAddresses
                                    .elementAt(hostIPAddressIndex), 0);

                    stun.setIce(Ice.this, iceID);

                    // Get the host address, i.e. IP address and port
                    Address base = stun.getHostAddress();

                    // Create a new host candidate with obtained data and
                    // known preferences
                    Candidate candidate = new Candidate(base,
                            Candidate.HOST_TYPE, localPreference,
                            componentID, base, new Address(), base, stun);

                    // Add the candidate to candidate list
                    candidates.addElement(candidate);

                    // Serverless configuration
                    if (serverAddress == null)
                    {
                        finishTransaction(lock);
                        return;
                    }

                    // Connect to the STUN or TURN server
                    Response response;

                    // Server type 1 is handled as a STUN server, and every other type goes through
                    // the TURN connection.
                    if (serverAddress.getServerType() == Address.STUN_SERVER)
                    {
                        response = stun.connectToStunServer(serverAddress);
                    } else
                    {
                        response = stun.connectToTurnServer(serverAddress);
                    }

                    // Create a new server reflexive candidate with obtained
                    // data and known preferences
                    candidate = new Candidate(response.getReflexiveAddress(),
                            Candidate.REFLEXIVE_TYPE,
                            localPreference, componentID, base, serverAddress,
                            base, stun);

                    // Add the candidate to candidate list
                    candidates.addElement(candidate);

                    // A relayed candidate is only gathered from a TURN server
                    // and only if the relayed address differs from the host
                    // address
                    if (serverAddress.getServerType() == Address.STUN_SERVER
                            || stun.getHostAddress().compareTo(
                                    response.getRelayedAddress())) {
                        finishTransaction(lock);
                        return;
                    }

                    // Create a new relayed candidate with obtained data and
                    // known preferences
                    candidate = new Candidate(response.getRelayedAddress(),
                            Candidate.RELAYED_TYPE, localPreference,
                            componentID, response.getRelayedAddress(),
                            serverAddress, base, stun);

                    // Add the candidate to candidate list
                    candidates.addElement(candidate);

                    finishTransaction(lock);
                } 
                
                catch (Exception e)
                {
                    finishTransaction(lock);
                }
            }
        };

        thread.start();
    }

    /**
     * Checks whether each component ID in components has at least one candidate
     * among candidates list.
     * <p>
     * This operation is part of gather candidate phase of ICE.
     * 
     * @return true if each component ID in components has at least one
     *         candidate among candidates list
     */
    private boolean hasAtLeastOneCandidateForEachComponentID()
    {

        for (int i = 0; i < componentIDs.length; i++)
        {

            if (!hasAtLeastOneCandidateForComponentID(componentIDs[i]))
            {

                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether at least one candidate among candidates list has the same
     * component ID as given by parameter.
     * <p>
     * This operation is part of gather candidate phase of ICE.
     * 
     * @return true if at least one candidate among candidates list has the same
     *         component ID
     */
    private boolean hasAtLeastOneCandidateForComponentID(int componentID)
    {

        for (int j = 0; j < candidates.size(); j++)
        {

            if (candidates.elementAt(j).getComponentID() == componentID)
            {

                return true;
            }
        }

        return false;
    }

    /**
     * Orders the candidates based on their priority, highest first.
     * <p>
     * Precondition: Candidates have been gathered
     * <p>
     * This operation is part of gather candidate phase of ICE.
     * 
     * @see Candidate#getPriority()
     */
    private void orderCandidates()
    {

        // Bubble sort by descending priority. It is stable, so candidates with equal priority keep
        // their gathering order.
        for (int i = candidates.size() - 1; i > 0; i--)
        {

            for (int j = 0; j < i; j++)
            {

                Candidate candidate1 = candidates.elementAt(j);
                Candidate candidate2 = candidates.elementAt(j + 1);
                if (candidate1.getPriority() < candidate2.getPriority())
                {

                    candidates.setElementAt(candidate2, j);
                    candidates.setElementAt(candidate1, j + 1);
                }
            }
        }
    }

	/**
	 * Removes candidates whose transport address and base are equal to those
	 * of a candidate earlier in the list.
	 * <p>
	 * This operation is part of gather candidate phase of ICE.
	 */
    private void eliminateRedundantCandidates()
    {

        // The list is sorted before this runs, so of two duplicates the one kept is the higher
        // priority one that comes first.
        for (int i = 0; i < candidates.size() - 1; i++)
        {

            Candidate candidate1 = candidates.elementAt(i);

            for (int j = i + 1; j < candidates.size(); j++)
            {

                Candidate candidate2 = candidates.elementAt(j);

                if (candidate1.getTransportAddress().compareTo(
                        candidate2.getTransportAddress())
                        && candidate1.getBase().compareTo(
                                candidate2.getBase()))
                {

                    candidates.removeElementAt(j);

                    // The element just removed shifts the next one into index j, so j steps back
                    // to check that element.
                    j--;
                }
            }
        }
    }

    /**
	 * Notifies the main thread when the expected number of candidate gathering
	 * transactions have ended. The main thread waits until it is notified.
	 * <p>
	 * This operation is part of gather candidate phase of ICE.
	 */
    private synchronized void finishTransaction(Object lock)
    {
        // Transaction ended, add to counter of finished transactions
        int numberOfIPAddresses = hostIPAddresses.size();
        numberOfFinishedTransactions++;

        // Notify main thread to move on; with no servers one transaction runs per address and
        // component.
        if (numberOfFinishedTransactions >= numberOfIPAddresses
                * componentIDs.length * Math.max(1, serverAddresses.size()))
        {

            // The notify runs under the lock while finishTransaction itself is synchronized on
            // this Ice, so the counter update and the notify happen as one step for all
            // transaction threads.
            synchronized (lock)
            {

                lock.notify();
            }
        }
    }

    /**
     * A check list is formed by pairing the Candidates together and ordering
     * the pairs by priority.
     * <p>
     * This operation is part of formulation of the check list and pruning of
     * candidate pairs step of ICE.
     * 
     * @see CandidatePair
     */
    private void formCheckList()
    {

        // Get pairs of local and remote candidates from candidate list
        formCandidatePairs();
        // Order the candidate pairs based on their priority
        orderCandidatePairs(checkList);
        // Prune the list
        pruneCandidatePairs();
        // Set the state of candidate pairs
        computeStates();
        // Mark highest priority candidate pairs in check list
        markHighestPriorityCandidatePairs();
    }

    /**
     * Forms pairs of local and remote candidates. Pairs are only formed of
     * candidates that have the same component ID and the same IP version.
     * <p>
     * This operation is part of formulation of the check list and pruning of
     * candidate pairs step of ICE.
     * <p>
     * Precondition: local candidates exist
     * <p>
     * Postcondition: unordered candidate pairs are added to the check list.
     * 
     * @see CandidatePair to see how candidate pairs are formed
     */
    private void formCandidatePairs()
    {

        Candidate localCandidate;
        Candidate remoteCandidate;

        for (int i = 0; i < candidates.size(); i++)
        {

            localCandidate = candidates.elementAt(i);

            for (int j = 0; j < peerCandidates.size(); j++)
            {

                remoteCandidate = peerCandidates.elementAt(j);

                // If local and remote candidates have the same component ID
                // and both are IPv4 or IPv6
                if (localCandidate.getComponentID() == remoteCandidate
                        .getComponentID()
                        && localCandidate.isIPv4() == remoteCandidate.isIPv4())
                {

                    // Add pair to check list
                    CandidatePair candidatePair = new CandidatePair(
                            localCandidate, remoteCandidate, controllingAgent);

                    candidatePair.setIceID(iceID);

                    checkList.addElement(candidatePair);
                }
            }
        }
    }

    /**
     * The order is based on the priority. Pairs with the highest priority first
     * in the list.
     * <p>
     * To get the rules to compute the priority see {@link CandidatePair}.
     * <p>
     * Postcondition: Candidate pairs are ordered based on priority; the pair
     * with the highest priority first in the list
     * 
     * @param list
     *            candidate pair list to be ordered
     */
    private void orderCandidatePairs(Vector<CandidatePair> list)
    {
        synchronized (list)
        {

            for (int i = list.size() - 1; i > 0; i--)
            {

                for (int j = 0; j < i; j++)
                {

                    CandidatePair candidatePair1 = list.elementAt(j);
                    CandidatePair candidatePair2 = list.elementAt(j + 1);
                    if (candidatePair1.getPriority() < candidatePair2
                            .getPriority())
                    {

                        list.setElementAt(candidatePair2, j);
                        list.setElementAt(candidatePair1, j + 1);
                    }
                }
            }
        }
    }

    /**
     * Removes pairs beyond the maximum size of the check list and pairs whose
     * local base and remote transport address equal those of a pair earlier
     * in the list.
     * <p>
     * This operation is part of formulation of the check list and pruning of
     * candidate pairs step of ICE.
     */
    private void pruneCandidatePairs() {

        // The size is read again on every pass, because removals shrink the list while the loops
        // run.
        for (int i = 0; i < checkList.size() - 1; i++) {

            for (int j = i + 1; j < checkList.size(); j++) {

                // Check list cannot have more than 100 pairs
                if (j > MAX_NRO_OF_CONNECTIVITY_CHECKS) {

                    checkList.removeElementAt(j);
                    j--;
                }

                CandidatePair candidatePair1 = checkList.elementAt(i);
                CandidatePair candidatePair2 = checkList.elementAt(j);

                // Two pairs are the same when the local base and the remote transport address
                // match. The later one is removed because the list is sorted and it has the lower
                // priority.
                if (candidatePair1.getLocalCandidate().getBase().compareTo(
                        candidatePair2.getLocalCandidate().getBase())
                        && candidatePair1.getRemoteCandidate()
                                .getTransportAddress().compareTo(
                                        candidatePair2.getRemoteCandidate()
                                                .getTransportAddress())) {

                    checkList.removeElementAt(j);
                    j--;
                }
            }
        }
    }

    /**
     * For each foundation ID, the pair with the lowest component ID (and of
     * those the highest priority) is set to the waiting state. Other pairs
     * keep their state. Finally the check list state is set to running.
     * <p>
     * This operation is part of formulation of the check list and pruning of
     * candidate pairs step of ICE.
     * 
     * @see CandidatePair to see candidate pair priority, states and Foundation
     */
    private void computeStates()
    {
        CandidatePair candidatePair;
        Hashtable<String, CandidatePair> candidatePairsToWaiting = new Hashtable<String, CandidatePair>();
        String key;

        for (int i = 0; i < checkList.size(); i++)
        {

            // Get element
            candidatePair = checkList.elementAt(i);
            // Get its Foundation ID
            key = candidatePair.getFoundationID();

            // If there is no such pair in hash table, put it there but do not
            // change the state
            if (!candidatePairsToWaiting.containsKey(key))
            {

                candidatePairsToWaiting.put(key, candidatePair);
            } else
            {

                // Get pair with same Foundation ID from the hash
                // table
                CandidatePair candidatePairToWaiting = candidatePairsToWaiting
                        .get(key);
                // If the element from the check list has a lower component ID
                // value than the one in the hash table, overwrite the old
                // value
                if (candidatePair.getComponentID() < candidatePairToWaiting
                        .getComponentID())
                {

                    candidatePairsToWaiting.put(key, candidatePair);
                } else
                // If component ID's are the same, overwrite with the element
                // with higher priority
                {

                    if ((candidatePair.getComponentID() == candidatePairToWaiting
                            .getComponentID() && candidatePair.getPriority() > candidatePairToWaiting
                            .getPriority()))
                    {

                        candidatePairsToWaiting.put(key, candidatePair);
                    }
                }
            }
        }

        // Set the state of the saved pairs to waiting
        for (Enumeration<CandidatePair> e = candidatePairsToWaiting.elements(); e
                .hasMoreElements();)
        {
            candidatePair = e.nextElement();
            candidatePair.setState(CandidatePair.WAITING_STATE);
        }

        // Set the state of the check list to running (0)
        logger.log("ICE" + iceID + ": Sets the check list state to "
                + "RUNNING.", 5);
        checkListState = RUNNING_STATE;
    }

    /**
     * For each component ID, the first pair in the check list is marked as a
     * highest priority pair, as are the later pairs with the same base and
     * remote transport address. Other pairs of the component ID are unmarked.
     * <p>
     * This operation is part of formulation of the check list and pruning of
     * candidate pairs step of ICE.
     * <p>
     * Precondition: Candidate pairs are ordered
     */
    private void markHighestPriorityCandidatePairs()
    {

        for (int i = 0; i < componentIDs.length; i++)
        {
            synchronized (checkList)
            {
                CandidatePair candidatePair = null;
                int j = 0;

                // If no pair has this component ID, j ends equal to the list size, so the loop
                // below does not run and the null candidatePair is never used.
                for (j = 0; j < checkList.size(); j++)
                {
                    if (componentIDs[i] == checkList.elementAt(j)
                            .getComponentID())
                    {
                        candidatePair = checkList.elementAt(j);
                        candidatePair.setHighestPriority(true);
                        break;
                    }
                }

                // Candidate pairs are sorted based on the priority, so the
                // first found pair has the highest priority
                for (int k = j + 1; k < checkList.size(); k++)
                {
                    CandidatePair pairToCompare = checkList.elementAt(k);

                    if (componentIDs[i] == pairToCompare.getComponentID())
                    {

                        // A later pair with the same base and remote address as the first one
                        // stays marked as a highest priority pair. Every other pair of this
                        // component ID is unmarked.
                        if (candidatePair.getLocalCandidate().getBase()
                                .compareTo(pairToCompare.getLocalCandidate()
                                        .getBase())
                                && candidatePair.getRemoteCandidate()
                                        .getTransportAddress()
                                        .compareTo(
                                                pairToCompare
                                                        .getRemoteCandidate()
                                                        .getTransportAddress()))
                        {
                            pairToCompare.setHighestPriority(true);
                        } else
                        {
                            checkList.elementAt(k).setHighestPriority(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the nomination timers and performs triggered and ordinary checks
     * until the check list is no longer in the running state.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     */
    private void scheduleChecks()
    {

        selectedPairs.clear();

        stopOrdinaryChecks = false;
        stopNominating = false;
        // startTime is set before the timers start, so nominateCandidatePairs measures the same
        // 2000 ms window that the highest-priority timer uses.
        startTime = System.currentTimeMillis();
        startTimerForHighestPriorityCandidatePairs();
        
        startTimerForConnectivityChecks();

        // This runs after the timers are scheduled, so a timer cannot fire before the state has
        // been reset to running.
        checkListState = RUNNING_STATE;
        // This is set just before checks begin, so incoming requests are handled from here on.
        hasReceivedPeerCandidates = true;
        
        finishPendingBindingRequests();

        // This loop is the only thing that blocks startConnectivityChecks. It ends when a check
        // thread, a timer or an incoming request moves the state to completed or failed.
        while (checkListState == RUNNING_STATE) {

            // Triggered checks come first. An ordinary check runs only when the triggered queue
            // gave nothing to do and ordinary checks have not been stopped.
            if (!performTriggeredCheck() && !stopOrdinaryChecks) {

                performOrdinaryCheck();
            }

            // Wait before the next check while the check list is running
            if (checkListState == RUNNING_STATE) {
                try {

                    Thread.sleep(TIME_BETWEEN_CHECKS);
                } catch (InterruptedException e) {

                    logger.log("Ice.scheduleChecks()" + iceID + ": "
                            + "InterruptedException.", 1);
                }
            }
        }
    }
    
    /**
     * Finishes pending Binding Requests in the STUN instances of the host
     * candidates.
     */
    private void finishPendingBindingRequests() {
        
        // For each local candidate
        for (int i = 0; i < candidates.size(); i++) {
            
            // Pending Binding Requests are finished only through host candidates, whose type
            // preference is 126.
            if (candidates.get(i).getTypePreference() == Candidate.HOST_TYPE) {
                candidates.get(i).getStun().finishPendingBindingRequests();
            }
        }
        
    }
    	
    /**
     * Starts a timer that, when the maximum time for connectivity checks is
     * exceeded, makes a controlling agent nominate the best available valid
     * pairs, relayed ones included, and sets the check list state to failed if
     * that is not possible for every component ID.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     */
    private void startTimerForConnectivityChecks()
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                logger.log("ICE" + iceID + ": Maximum time for "
                        + "connectivity checks exceeded!", 5);

                // Only a controlling agent nominates. A controlled agent just logs the timeout and
                // waits for the peer's nominations.
                if (controllingAgent && !stopNominating)
                {
                    // Nominate best available pair for each component ID
                    stopNominating = nominateBestAvailableCandidatePairs(true);

                    // If this agent did not succeed to find a valid candidate
                    // pair for one or more component IDs
                    if (!stopNominating)
                    {
                        logger.log("ICE" + iceID + ": Changes check "
                                + "list state to failed.", 5);

                        // Setting the failed state ends the scheduling loop, and
                        // startConnectivityChecks then throws.
                        checkListState = FAILED_STATE;
                    }
                }
            }
        };

        // A new Timer is created on every call and never cancelled. Its task still runs after the
        // checks end, but it only changes state for a controlling agent that has not stopped
        // nominating.
        new Timer().schedule(timerTask, MAX_TIME_FOR_CONNECTIVITY_CHECKS);
    }

    /**
     * Starts a timer that, when the maximum time to wait for the highest
     * priority pairs is exceeded, makes a controlling agent nominate the best
     * available non-relayed valid pairs.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     */
    private void startTimerForHighestPriorityCandidatePairs()
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                logger.log("ICE" + iceID + ": Maximum time for "
                        + "highest priorities exceeded!", 5);

                if (controllingAgent && !stopNominating)
                {
                    stopNominating = nominateBestAvailableCandidatePairs(false);

                    if (stopNominating)
                    {
                        logger.log("ICE" + iceID + ": All "
                                + "Nominations are done!", 5);
                    }
                }
            }
        };

        new Timer().schedule(timerTask,
                MAX_TIME_TO_WAIT_FOR_HIGHEST_PRIORITIES);
    }

    /**
     * Called when a pair has been added to the valid list. A controlling agent
     * stops nominating once the highest priority pairs are valid, or after
     * the waiting time nominates the best available non-relayed pairs.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     */
    private void nominateCandidatePairs()
    {

        logger.log("ICE" + iceID + ": New candidate pair added to valid "
                + "list.", 5);

        if (controllingAgent && !stopNominating)
        {

            // If there exists a highest priority pair for each componentID in
            // valid list
            if (validListHasHighestPriorityCandidatePairs())
            {

                stopNominating = true;
            }

            // Otherwise, once the waiting time has passed, nominate the best
            // available pairs
            else if (System.currentTimeMillis() - startTime 
                    > MAX_TIME_TO_WAIT_FOR_HIGHEST_PRIORITIES)
            {
                stopNominating = nominateBestAvailableCandidatePairs(false);

                if (stopNominating)
                {
                    logger.log("ICE" + iceID + ": All "
                            + "Nominations are done!", 5);
                }
            }
        }
    }

    /**
     * Performs one triggered check on the first usable pair of the triggered
     * check queue. Pairs that are in progress, and succeeded pairs of a
     * controlled agent, are skipped.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     * 
     * @return true if a check was performed; false otherwise
     */
    private boolean performTriggeredCheck()
    {
        synchronized (triggeredCheckQueue)
        {
            CandidatePair candidatePair = null;

            while (true)
            {

                if (triggeredCheckQueue.isEmpty())
                {

                    return false;
                }

                // Get first element from queue
                candidatePair = triggeredCheckQueue.firstElement();

                // Remove first element from queue
                triggeredCheckQueue.removeElementAt(0);

                // If this agent is controlled and the pair has succeeded, or
                // the pair is in progress, skip it
                if ((!controllingAgent && candidatePair.getState() == CandidatePair.SUCCEEDED_STATE)
                        ||
                        candidatePair.getState() == CandidatePair.IN_PROGRESS_STATE)
                {

                    continue;
                }

                // A succeeded pair that is checked again keeps state 3, so it stays valid while
                // the nomination check runs.
                if (candidatePair.getState() != CandidatePair.SUCCEEDED_STATE)
                {

                    // Set the state of pair to IN-PROGRESS
                    candidatePair
                            .setState(CandidatePair.IN_PROGRESS_STATE);
                }

                logger.log("ICE" + iceID + ": Performs a triggered "
                        + "check on:" + "\n" + candidatePair, 5);

                performCheck(candidatePair);

                return true;
            }
        }
    }

    /**
     * Performs an ordinary check on the highest priority pair in the waiting
     * state, or if there is none, in the frozen state. If there is no such
     * pair either, ordinary checks are stopped.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     */
    private void performOrdinaryCheck() {

        // Waiting pairs (state 1) are checked before frozen ones (state 0), each highest priority
        // first. The check list is kept sorted, so the first match is the best one.
        CandidatePair candidatePair = getHighestPriorityPair(
                CandidatePair.WAITING_STATE, checkList);

        if (candidatePair != null) {

            candidatePair.setState(CandidatePair.IN_PROGRESS_STATE);

            logger.log("ICE" + iceID + ": Performs an ordinary check on " +
                    "a pair in WAITING state:\n" + candidatePair, 5);

            performCheck(candidatePair);
        } else {

            candidatePair = getHighestPriorityPair(
                    CandidatePair.FROZEN_STATE, checkList);

            if (candidatePair != null) {

                candidatePair.setState(CandidatePair.IN_PROGRESS_STATE);

                logger.log("ICE" + iceID + ": Performs an ordinary check" +
                        " on a pair in FROZEN state:\n" + candidatePair, 5);

                performCheck(candidatePair);
            } else {

                logger.log("ICE" + iceID + ": Stops the timer for " +
                        "ordinary checks.", 5);

                // Set the flag variable so next ordinary check is not
                // performed
                stopOrdinaryChecks = true;
            }
        }
    }

    /**
     * Performs a connectivity check on the given pair in a new thread. The
     * pair fails if no response is received or the source address of the
     * response does not match the remote candidate; otherwise the succeeded
     * check is handled.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     * 
     * @param candidatePair
     *            candidate pair that a STUN Binding Request is sent thru
     */
    private void performCheck(final CandidatePair candidatePair) {

        Thread thread = new Thread() {

            @Override
            public void run() {
                Response response = null;
                Candidate localCandidate = candidatePair.getLocalCandidate();
                Candidate remoteCandidate = candidatePair.getRemoteCandidate();

                try {
                    response = candidatePair.generateCheck(controllingAgent,
                            tieBreaker);
                } catch (Exception e) {
                    logger.log("ICE" + iceID + ": Check FAILED! No "
                            + "response for: " + localCandidate.getBase() + " - "
                            + remoteCandidate.getTransportAddress(),
                            5);

                    // Nothing is updated if the check list is no longer
                    // running
                    if (checkListState != RUNNING_STATE) {

                        return;
                    }

                    // Set the state of this candidate pair to "Failed"
                    candidatePair.setState(CandidatePair.FAILED_STATE);

                    // Update state of check list, this might as well be
                    // FAILED
                    updateCheckListState();
                    printLists();

                    return;
                }

                // If connectivity check has succeeded
                if (response != null && checkListState == RUNNING_STATE) {

                    // The source address of the response must match the
                    // transport address of the remote candidate
                    if (!remoteCandidate.getTransportAddress().compareTo(
                            response.getSourceAddress())) {

                        // Set the state of this candidate pair to "Failed"
                        candidatePair.setState(CandidatePair.FAILED_STATE);

                        logger.log("ICE" + iceID + ": Check FAILED! "
                                + "Source address doesn't match for "
                                + localCandidate.getBase() + " - "
                                + remoteCandidate.getTransportAddress()
                                + ", Source Address: "
                                + response.getSourceAddress(), 5);

                        // Update state of check list, this might as well be
                        // FAILED
                        updateCheckListState();
                        printLists();

                        return;
                    }

                    logger
                            .log("ICE" + iceID + ": Check SUCCEEDED! Candidate "
                                    + "pair: " + localCandidate.getBase()
                                    + " - "
                                    + remoteCandidate.getTransportAddress()
                                    + ", Reflexive " + "address: "
                                    + response.getReflexiveAddress()
                                    + ", Source Address: "
                                    + response.getSourceAddress(), 5);

                    handleSucceededCheck(candidatePair, response);

                } // end of check response received
            }
        };

        thread.start();
    }

    /**
     * Handles a succeeded connectivity check: sets the nominated flag if
     * allowed, constructs the valid pair, updates nominations, pair states and
     * the check list state.
     * <p>
     * This operation is part of performing connectivity checks step of ICE.
     * 
     * @param candidatePair
     *            the pair that was checked for connectivity
     * @param response
     *            the received Binding Response
     */
    private void handleSucceededCheck(CandidatePair candidatePair,
            Response response) {

        // If a peer says this pair can be nominated and this
        // pair has been succeeded, set nominated flag to true
        if (candidatePair.canNominatedFlagBeSet()) {
            // Set the nominated flag
            candidatePair.setNominatedFlag();

            logger.log("ICE" + iceID + ": Sets nominated flag for:\n"
                    + candidatePair, 5);
        }

        boolean isReflexive = discoverReflexiveCandidate(response,
                candidatePair);

        // If no new valid pair was created, this pair itself becomes valid
        if (!isReflexive && candidatePair.getState() != CandidatePair.SUCCEEDED_STATE) {

            candidatePair.startBindingIndications();

            // Set the state of pair to succeeded
            candidatePair.setState(CandidatePair.SUCCEEDED_STATE);

            // Insert the pair to Valid list
            synchronized (validList) {

                if (!validList.contains(candidatePair))

                    addCandidatePairBasedOnPriority(candidatePair, validList);
            }
        }

        else {
            // Set the state of pair to succeeded
            candidatePair.setState(CandidatePair.SUCCEEDED_STATE);
        }

        // Make nominations if this agent is the controlling one
        nominateCandidatePairs();

        // A success unfreezes the frozen pairs that share this pair's foundation.
        updatePairStates(candidatePair.getFoundationID());

        // Depending on which, if any, conditions are satisfied by modifying the
        // current state of the check list
        updateCheckListState();
        updateState();

        printLists();
    }

    /**
     * Constructs a new valid pair from the reflexive address of the response,
     * using a known local candidate or a new peer reflexive candidate.
     * 
     * @param response
     *            the received Binding Response
     * @param candidatePair
     *            the candidate pair linked to the Binding Response received
     * @return true if a new valid pair was created; false if the reflexive
     *         address equals the transport address of the pair's local
     *         candidate
     */
    private boolean discoverReflexiveCandidate(Response response,
            CandidatePair candidatePair) {

        CandidatePair validPair = null;

        // Assume a new peer reflexive candidate until a local candidate with
        // the reflexive address is found
        boolean isPeerReflexive = true;

        synchronized (candidates) {

            // Any local candidate with the reflexive address as its transport address is reused
            // for the valid pair, whatever its type.
            for (int i = 0; i < candidates.size(); i++) {

                if (response.getReflexiveAddress().compareTo(
                        candidates.elementAt(i).getTransportAddress())) {

                    logger.log("ICE" + iceID + ": No new peer reflexive "
                            + "candidate: " + response.getReflexiveAddress(),
                            5);

                    // A reflexive address equal to the checked pair's own local candidate means no
                    // new valid pair is needed.
                    if (response.getReflexiveAddress().compareTo(
                            candidatePair.getLocalCandidate()
                                    .getTransportAddress())) {

                        return false;
                    }

                    // Create a new valid candidate pair with this local
                    // candidate and the remote one from original candidate
                    // pair
                    validPair = new CandidatePair(candidates.elementAt(i),
                            candidatePair.getRemoteCandidate(),
                            controllingAgent);

                    validPair.setIceID(iceID);

                    isPeerReflexive = false;

                    break;
                }
            }
        }

        if (isPeerReflexive) {

            // An unknown reflexive address becomes a new peer reflexive local candidate. It is
            // inserted by priority, so the candidate list stays sorted.
            Candidate reflexiveCandidate = new Candidate(response,
                    candidatePair.getLocalCandidate());

            validPair = new CandidatePair(reflexiveCandidate,
                    candidatePair.getRemoteCandidate(), controllingAgent);
            validPair.setIceID(iceID);

            addCandidateBasedOnPriority(reflexiveCandidate, candidates);
        }

        if (candidatePair.canNominatedFlagBeSet()) {

            // Set the nominated flag can be set flag
            validPair.setNominatedFlagCanBeSet();
            // Set the nominated flag
            validPair.setNominatedFlag();

            logger.log("ICE" + iceID + ": Sets nominated flag for:\n"
                    + validPair, 5);
        }

        // The valid pair takes over the highest-priority mark from the checked pair, so the
        // highest-priority nomination still finds it.
        if (candidatePair.hasHighestPriority()) {

            validPair.setHighestPriority(true);
        }

        validPair.startBindingIndications();

        // Set the state of the new pair to succeeded
        validPair.setState(CandidatePair.SUCCEEDED_STATE);

        // Insert this candidate pair to valid list
        addCandidatePairBasedOnPriority(validPair, validList);

        // Insert this candidate pair to check list
        addCandidatePairBasedOnPriority(validPair, checkList);

        logger.log("ICE" + iceID + ": New reflexive candidate pair:\n"
                + validPair + "\n------------ for candidate pair:\n"
                + candidatePair, 5);

        return true;
    }

    /**
     * Sets the frozen pairs with the given foundation to the waiting state.
     * 
     * @param foundation
     *            the foundation whose pairs are updated
     */
    private void updatePairStates(String foundation) {

        CandidatePair pair;

        synchronized (checkList) {

            logger.log("ICE" + iceID + ": Updates pair states."
                    , 5);
            
            for (int i = 0; i < checkList.size(); i++) {
                // If the pair has the given foundation and is frozen
                if (checkList.elementAt(i).getFoundationID().compareTo(
                        foundation) == 0
                        && checkList.elementAt(i).getState() == CandidatePair.FROZEN_STATE) {

                    pair = checkList.elementAt(i);
                    // Set the state of pair to waiting
                    pair.setState(CandidatePair.WAITING_STATE);
                }
            }
        }
    }

    /**
     * Sets the check list state to failed if no pair in the check list is
     * frozen, waiting or in progress and some component ID has no pair in
     * the valid list.
     */
    private void updateCheckListState() {

        synchronized (checkList) {

            // An empty check list never counts as failed here.
            if (checkList.size() == 0)

                return;

            else {

                for (int i = 0; i < checkList.size(); i++) {

                    byte state = checkList.elementAt(i).getState();

                    // While any pair is frozen, waiting or in progress, the list cannot be
                    // declared failed yet.
                    if (state == CandidatePair.FROZEN_STATE
                            || state == CandidatePair.WAITING_STATE
                            || state == CandidatePair.IN_PROGRESS_STATE)

                        return;
                }
            }
        }

        synchronized (validList) {

            // Check if there exists a valid pair for each component ID
            for (int i = 0; i < componentIDs.length; i++) {

                boolean validPairExists = false;

                for (int j = 0; j < validList.size(); j++) {

                    CandidatePair candidatePair = validList.elementAt(j);

                    if (candidatePair.getComponentID() == componentIDs[i]) {

                        validPairExists = true;

                        break;
                    }
                }

                if (!validPairExists) {

                    logger.log("ICE" + iceID + ": Sets check list state "
                            + "to FAILED.", 5);

                    checkListState = FAILED_STATE;

                    return;
                }
            }
        }
    }

    /**
     * Sets the check list state to completed when the valid list has a
     * nominated pair for each component ID.
     */
    private void updateState() {
        // At least one nominated pair that is valid

        if (checkListState == RUNNING_STATE && !hasNominatedPairsInValidList()) {

            logger.log("ICE" + iceID + ": Processing continues (No "
                    + "nominated pair for each component ID).", 5);
        }
        // Possible completed pairs for each component
        else if (checkListState == RUNNING_STATE
                && hasNominatedPairForEachComponentIDInValidList()) {

            logger.log("ICE" + iceID + ": Sets check list state to " +
                    "COMPLETED!", 5);

            checkListState = COMPLETED_STATE;
        }
    }

    /**
     * Returns the first pair in the given state from the given ordered list.
     * 
     * @param stateID
     *            state of the pair
     * @param checkingList
     *            list where the corresponding highest priority pair is searched
     * @return the highest priority pair in the given state, or null
     */
    private CandidatePair getHighestPriorityPair(byte stateID,
            Vector<CandidatePair> checkingList) {

        synchronized (checkingList) {
        for (int i = 0; i < checkingList.size(); i++) {

            CandidatePair candidatePair = checkingList.elementAt(i);
            byte state = candidatePair.getState();

            if (state == stateID) {

                return checkingList.elementAt(i);
                                       
            }
        }
        }

        // If no pair exists in given state
        return null;
    }

    /**
     * Checks whether the valid list has a nominated pair. For each valid pair
     * whose nominated flag can be set, frozen and waiting pairs with the same
     * component ID are removed from the check list and the triggered check
     * queue.
     * 
     * @return true if the valid list has at least one nominated pair
     */
    private boolean hasNominatedPairsInValidList() {

        boolean hasNominatedPairs = false;

        synchronized (validList) {

            for (int i = 0; i < validList.size(); i++) {

                CandidatePair candidatePair = validList.elementAt(i);

                if (candidatePair.hasNominatedFlagSet()) {

                    hasNominatedPairs = true;
                }

                // If this candidate pair can be nominated
                if (candidatePair.canNominatedFlagBeSet()) {

                    // Remove frozen or waiting state pairs with the same
                    // component ID from check list and triggered queue
                    removeCandidatePairsInFrozenOrWaitingState(candidatePair
                            .getComponentID(), checkList);

                    removeCandidatePairsInFrozenOrWaitingState(candidatePair
                            .getComponentID(), triggeredCheckQueue);
                }
            }
        }

        return hasNominatedPairs;
    }

    /**
     * Removes frozen and waiting candidate pairs with the given component ID.
     * 
     * @param componentID
     *            the ID of the media channel
     * @param list
     *            where the pairs with given component ID are removed
     */
    private void removeCandidatePairsInFrozenOrWaitingState(int componentID,
            Vector<CandidatePair> list) {

        synchronized (list) {

            // Entries are removed while iterating, so i steps back to check the element that
            // shifted in.
            for (int i = 0; i < list.size(); i++) {

                CandidatePair candidatePair = list.elementAt(i);

                if (candidatePair.getComponentID() == componentID
                        && (candidatePair.getState() == CandidatePair.FROZEN_STATE || candidatePair
                                .getState() == CandidatePair.WAITING_STATE)) {

                    logger.log("ICE" + iceID + ": Removes Pair with "
                            + "component ID " + componentID + " in FROZEN or "
                            + "WAITING state\n" + candidatePair, 5);

                    list.removeElementAt(i);

                    i--;
                }
            }
        }
    }

    /**
     * Checks whether the valid list has a nominated pair for each component
     * ID.
     * 
     * @return true if there is a nominated pair for each component ID; false
     *         otherwise
     */
    private boolean hasNominatedPairForEachComponentIDInValidList() {

        for (int i = 0; i < componentIDs.length; i++) {

            if (!hasNominatedPairInValidList(componentIDs[i])) {

                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the valid list has a nominated pair with the given
     * component ID.
     * 
     * @return true if a nominated pair with the given component ID was found
     */
    private boolean hasNominatedPairInValidList(int componentID) {

        synchronized (validList) {

            for (int i = 0; i < validList.size(); i++) {

                CandidatePair candidatePair = validList.elementAt(i);

                if (candidatePair.getComponentID() == componentID
                        && candidatePair.hasNominatedFlagSet()) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the given element to the given list if it is not already in there.
     * Elements are stored based on their priorities.
     * 
     * @param candidatePair
     *            the candidate pair
     * @param list
     *            where the given candidate pair is added
     */
    private void addCandidatePairBasedOnPriority(CandidatePair candidatePair,
            Vector<CandidatePair> list) {

        synchronized (list) {

            // If the element is already in the list
            if (list.contains(candidatePair)) {

                return;
            }

            // If there is at least one element
            if (list.size() != 0) {

                // first element has the highest priority
                for (int i = 0; i < list.size(); i++) {
                    // Insert the candidate pair before the first pair with a
                    // lower priority
                    if (list.elementAt(i).getPriority() < candidatePair
                            .getPriority()) {

                        list.insertElementAt(candidatePair, i);

                        return;
                    }
                }
            }

            // If the list was empty or element to add has a smaller or equal
            // priority value than every element in the list
            list.addElement(candidatePair);
        }
    }

    /**
     * Checks whether the valid list has a highest priority pair for each
     * component ID. Such pairs that have not yet been nominated are marked
     * nominable and put first in the triggered check queue.
     * 
     * @return true if there is a highest priority valid pair for each
     *         component ID
     */
    private boolean validListHasHighestPriorityCandidatePairs() {

        boolean hasHighestPriorities = true;

        for (int i = 0; i < componentIDs.length; i++) {

            CandidatePair candidatePair = getHighestPriorityCandidatePair(
                    componentIDs[i], validList);

            if (candidatePair == null) {

                hasHighestPriorities = false;
            } else if (!candidatePair.canNominatedFlagBeSet()) {

                candidatePair.setNominatedFlagCanBeSet();

                synchronized (triggeredCheckQueue) {

                    // The pair is marked nominable even when it is already queued. Only the
                    // queueing itself is skipped.
                    if (!triggeredCheckQueue.contains(candidatePair)) {

                        logger.log("ICE" + iceID + ": For component " + "ID "
                                + candidatePair.getComponentID()
                                + " the highest priority candidate pair is "
                                + "nominated:\n" + candidatePair, 5);

                        // Nominated pairs go to the front of the triggered queue, so the next
                        // triggered check sends the nomination before any other queued pair.
                        triggeredCheckQueue.insertElementAt(candidatePair, 0);
                    }
                }
            }
        }

        if (hasHighestPriorities) {

            logger.log("ICE" + iceID + ": The highest priority candidate pair"
                    + " has been nominated for each component ID.", 5);
        }

        return hasHighestPriorities;
    }

    /**
     * Returns the first pair of the given list that has the given component ID
     * and is marked as a highest priority pair.
     * 
     * @return the pair, or null if there is none
     */
    private CandidatePair getHighestPriorityCandidatePair(int componentID,
            Vector<CandidatePair> list) {

        synchronized (list) {

            for (int i = 0; i < list.size(); i++) {

                if (componentID == list.elementAt(i).getComponentID()
                        && list.elementAt(i).hasHighestPriority()) {

                    return list.elementAt(i);
                }
            }

            return null;
        }
    }

    /**
     * For each component ID without a nominated valid pair, the highest
     * priority valid pair is marked nominable and put first in the triggered
     * check queue.
     * 
     * @param canBeRelayed
     *            true if pairs with relayed candidates may be nominated
     * @return true if a pair for every component ID was found; false otherwise
     */
    private boolean nominateBestAvailableCandidatePairs(boolean canBeRelayed)
    {
        boolean stopNominating = true;

        if (!canBeRelayed)
        {
            logger.log("ICE" + iceID + ": Tries to nominate best non-" +
                    "relayed valid pairs.", 5);
        }
        else
        {
            logger.log("ICE" + iceID + ": Tries to nominate best non-" +
                    "relayed or relayed valid pairs.", 5);
        }

        // For each possible component ID
        for (int i = 0; i < componentIDs.length; i++)
        {

            // If there is a nominated pair in valid list, do nothing.
            // Otherwise nominate best available highest priority candidate pair
            // following the given parameter restrictions
            if (!hasNominatedPairInValidList(componentIDs[i]))
            {

                CandidatePair candidatePair = getHighestPriorityValidCandidatePair(
                        componentIDs[i], canBeRelayed);

                if (candidatePair != null)
                {

                    if (!candidatePair.canNominatedFlagBeSet())
                    {

                        // Set the nominated flag can be set flag of this
                        // candidate pair which is to be nominated
                        candidatePair.setNominatedFlagCanBeSet();

                        synchronized (triggeredCheckQueue)
                        {

                            // Do not add the pair again if it is already in
                            // the triggered queue
                            if (triggeredCheckQueue.contains(candidatePair))
                            {

                                // continue moves on to the next component ID while the result
                                // stays true. A pair that is already queued still counts as
                                // nominated.
                                continue;
                            }

                            logger
                                    .log(
                                            "ICE"
                                                    + iceID
                                                    + ": For "
                                                    + "component ID "
                                                    + candidatePair
                                                            .getComponentID()
                                                    + " the best available"
                                                    + " candidate pair is nominated:\n"
                                                    + candidatePair,
                                            5);

                            triggeredCheckQueue.insertElementAt(candidatePair,
                                    0);
                        }
                    }
                }
                // If there is no valid pair for this component ID, the
                // nomination cannot be done
                else
                {
                    // A component ID without a suitable valid pair makes the result false, so the
                    // caller keeps trying to nominate.
                    stopNominating = false;
                }
            }
        }

        return stopNominating;
    }

    private CandidatePair getHighestPriorityValidCandidatePair(int componentID,
            boolean canBeRelayed)
    {
        synchronized (validList)
        {
            for (int j = 0; j < validList.size(); j++)
            {
                // When canBeRelayed is false, pairs whose local or remote candidate has type
                // preference 0 (relayed) are skipped.
                if (validList.elementAt(j).getComponentID() == componentID
                        && (canBeRelayed || (validList.elementAt(j).getLocalCandidate()
                        .getTypePreference() != Candidate.RELAYED_TYPE
                        && validList.elementAt(j).getRemoteCandidate()
                        .getTypePreference() != Candidate.RELAYED_TYPE)))
                {

                    return validList.elementAt(j);
                }
            }

            return null;
        }
    }

    /**
     * Adds the given candidate to the given list before the first candidate
     * with a lower priority.
     * 
     * @param candidate
     *            a candidate to be added
     * @param list
     *            where the candidate is added
     */
    private void addCandidateBasedOnPriority(Candidate candidate,
            Vector<Candidate> list)
    {
        synchronized (list)
        {

            // If there is at least one element
            if (list.size() != 0)
            {

                // Add candidate to local list based on priority
                for (int i = 0; i < list.size(); i++)
                {

                    // When an element with lower priority than candidate is
                    // found, put candidate right before that element
                    if (list.elementAt(i).getPriority() < candidate
                            .getPriority())
                    {

                        list.insertElementAt(candidate, i);

                        return;
                    }
                }
            }

            // If the list was empty or element to add has a smaller or equal
            // priority value than every element in the list
            list.addElement(candidate);
        }
    }

    /**
     * For each component ID, the first nominated pair in the valid list is
     * put into the selected pairs.
     */
    private void setSelectedCandidatePairs()
    {
        synchronized (validList)
        {

            // For each possible component ID
            for (int i = 0; i < componentIDs.length; i++)
            {

                // Only the first nominated pair of each component ID is selected, which is the
                // highest priority one in the sorted valid list.
                for (int j = 0; j < validList.size(); j++)
                {

                    CandidatePair candidatePair = validList.elementAt(j);

                    // If the pair has nominated flag for a certain component
                    // ID, the pair will be added to the selected pairs list
                    if (candidatePair.getComponentID() == componentIDs[i]
                            && candidatePair.hasNominatedFlagSet())
                    {

                        synchronized (selectedPairs)
                        {

                            selectedPairs.put(String.valueOf(componentIDs[i]),
                                    candidatePair);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Recomputes the priorities of the pairs in the check list after a role
     * change, reorders the check list and the valid list and marks the highest
     * priority pairs again.
     */
    private void recomputePrioritiesForCandidatePairs()
    {
        synchronized (checkList)
        {
            for (int i = 0; i < checkList.size(); i++)
            {
                // Pair priority depends on the agent's role, so after a role change every pair in
                // the check list is recomputed and the list is sorted again.
                checkList.elementAt(i).computePriority(controllingAgent);
            }

            orderCandidatePairs(checkList);

            markHighestPriorityCandidatePairs();
        }

        synchronized (validList)
        {
            // The valid list is only reordered here. Its pairs are not recomputed in this step,
            // except for those that also sit in the check list.
            orderCandidatePairs(validList);
        }
    }

    /**
     * Returns the component ID of the candidate whose host address is equal to
     * the given one.
     * 
     * @param hostAddress
     *            the host address whose component ID is returned
     * @return the component ID of a candidate, or 0 if none is found
     */
    private short getComponentID(Address hostAddress)
    {
        synchronized (candidates)
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                if (hostAddress.compareTo(candidates.elementAt(i)
                        .getHostAddress()))
                {

                    return candidates.elementAt(i).getComponentID();
                }
            }
        }

        // 0 is returned when no local candidate has this host address.
        return 0;
    }

    /**
     * Returns all candidate pairs of the check list with the given local host
     * address, remote transport address and sending type.
     * 
     * @param localAddress
     *            host address of the local candidate
     * @param remoteAddress
     *            transport address of the remote candidate
     * @param sendEncapsulated
     *            sending type of the pair
     * @return all matching candidate pairs
     */
    private Vector<CandidatePair> getCandidatePairsFromCheckList(
            Address localAddress, Address remoteAddress, boolean sendEncapsulated)
    {
        synchronized (checkList)
        {
            Vector<CandidatePair> candidatePairs = new Vector<CandidatePair>();
            CandidatePair candidatePair;

            for (int i = 0; i < checkList.size(); i++)
            {
                candidatePair = checkList.elementAt(i);

                // Local candidates are matched by host address, not by transport address, so an
                // incoming request on a socket matches every candidate that uses that socket.
                if (localAddress.compareTo(candidatePair.getLocalCandidate()
                        .getHostAddress())
                        && remoteAddress.compareTo(candidatePair
                                .getRemoteCandidate().getTransportAddress())
                        && sendEncapsulated == candidatePair
                                .getSendEncapsulated())
                {

                    candidatePairs.addElement(candidatePair);
                }
            }

            return candidatePairs;
        }
    }

    /**
     * Creates a new pair in the waiting state from the local candidate
     * matching the given address and the given remote candidate, and adds it
     * to the check list and the triggered check queue.
     */
    private void createNewCandidatePairToBeTriggered(Address localAddress,
            Candidate remoteCandidate, boolean sendEncapsulated)
    {
        Candidate localCandidate = getLocalCandidate(localAddress,
                sendEncapsulated);

        if (localCandidate != null && remoteCandidate != null)
        {
            CandidatePair newCandidatePair = new CandidatePair(localCandidate,
                    remoteCandidate, controllingAgent);

            newCandidatePair.setIceID(iceID);

            newCandidatePair.setState(CandidatePair.WAITING_STATE);

            // Add this pair to check list in order based on priority
            addCandidatePairBasedOnPriority(newCandidatePair, checkList);

            synchronized (triggeredCheckQueue)
            {

                // Append the pair to the triggered check queue
                triggeredCheckQueue.addElement(newCandidatePair);
            }

            logger.log("ICE" + iceID + ": Adds a new pair to check list and "
                    + "triggered check queue:\n" + newCandidatePair,
                    5);
        }
    }

    /**
     * Returns a local candidate whose host address is equal to the given
     * address: a relayed one if sending encapsulated, otherwise a non-relayed
     * one. Returns null if there is no such candidate.
     * 
     * @param address
     *            local address and port
     * @param sendEncapsulated
     *            whether a relayed candidate is wanted
     * @return a candidate associated with a given local address
     */
    private Candidate getLocalCandidate(Address address, boolean sendEncapsulated)
    {
        synchronized (candidates)
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                Candidate candidate = candidates.elementAt(i);

                if (address.compareTo(candidate.getHostAddress()))
                {

                    // With localAddress there may exist multiple candidates
                    if (sendEncapsulated
                            && candidate.getTypePreference() == Candidate.RELAYED_TYPE)
                    {
                        return candidate;
                    } else if (!sendEncapsulated
                            && candidate.getTypePreference() != Candidate.RELAYED_TYPE)
                    {

                        return candidate;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Stops Binding Indications of the check list pairs that do not have the
     * nominated flag set, and optionally closes their STUN instances.
     * 
     * @param stopServerBindingIndications
     *            indicates whether the STUN instances of these pairs are closed
     */
    private void pruneBindingIndications(boolean stopServerBindingIndications)
    {
        logger.log("ICE" + iceID + ": Prunes Binding Indications", 5);

        synchronized (checkList)
        {
            for (int i = 0; i < checkList.size(); i++)
            {
                CandidatePair candidatePair = checkList.elementAt(i);

                if (!candidatePair.hasNominatedFlagSet())
                {
                    // Stop Binding Indications
                    candidatePair.stopBindingIndications();

                    logger.log("ICE" + iceID + ": Stops Binding "
                            + "Indications for:\n" + candidatePair, 5);

                    // Close the STUN instance of the pair
                    if (stopServerBindingIndications 
                            && ! candidatePair.getStun().isConnectionClosed())
                    {
                        try
                        {
                            candidatePair.getStun().close();
                        } catch (Exception e)
                        {
                            logger.log("ICE" + iceID + ": Closing STUN "
                                    + "failed.", 5);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops retransmissions of Binding Requests of all pairs in the check
     * list.
     * <p>
     * This operation is part of finalizing the ICE phase.
     */
    private void stopBindingRequests()
    {
        logger.log("ICE" + iceID + ": Stops Binding " + "Requests", 5);

        synchronized (checkList)
        {

            for (int i = 0; i < checkList.size(); i++)
            {

                checkList.elementAt(i).stopBindingRequests();
            }
        }
    }

    /**
     * Empties ICE lists.
     * <p>
     * This operation is part of finalizing the ICE phase.
     */
    private void emptyLists()
    {
        logger.log("ICE" + iceID + ": Clears lists", 5);

        synchronized (triggeredCheckQueue)
        {

            triggeredCheckQueue.removeAllElements();
        }

        synchronized (checkList)
        {

            checkList.removeAllElements();
        }

        synchronized (validList)
        {

            validList.removeAllElements();
        }

        synchronized (candidates)
        {

            candidates.removeAllElements();
        }

        // peerCandidates must be non-null here. This runs only after startConnectivityChecks has
        // stored them.
        synchronized (peerCandidates)
        {

            peerCandidates.removeAllElements();
        }

        synchronized (serverAddresses)
        {

            // Clearing serverAddresses and hostIPAddresses empties the caller's own vectors. The
            // next gatherCandidates then looks up host addresses again and runs without servers.
            serverAddresses.removeAllElements();
        }

        synchronized (hostIPAddresses)
        {

            hostIPAddresses.removeAllElements();
        }
    }
}
