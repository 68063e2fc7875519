/*
 * Pairs one local and one remote Candidate into a checklist entry for connectivity checks. The
 * constructor concatenates both foundation IDs, computes a 64-bit pair priority and leaves the
 * pair frozen with no transactions. generateCheck builds a STUN Binding Request, adds the ICE
 * attributes, sends it through the local candidate's Stun object and returns the transaction's
 * response. startBindingIndications sets up a separate indication transaction for keep-alives. The
 * stop and close methods act on whichever of the two transactions exist. The state and the
 * nomination flags are only stored here; other code sets and reads them.
 */
package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * The CandidatePair class represents an ICE candidate pair that includes one local and one remote 
 * Candidate, as well as some auxiliary data needed for the checklists.
 * 
 */
public class CandidatePair {
    /** Represents the "frozen" state. */
    protected static final byte FROZEN_STATE = 0x00;
    /** Represents the "waiting" state. */
    protected static final byte WAITING_STATE = 0x01;
    /** Represents the "in progress" state. */
    protected static final byte IN_PROGRESS_STATE = 0x02;
    /** Represents the "succeeded" state. */
    protected static final byte SUCCEEDED_STATE = 0x03;
    /** Represents the "failed" state. */
    protected static final byte FAILED_STATE = 0x04;
    
    // for priority computation
    private static final long MIN_PRIORITY_WEIGHT = 4294967296L;
    /**
     * Multiplier for the larger candidate priority, leaving the lowest bit free for the tie-break
     * value.
     */
    private static final long MAX_PRIORITY_WEIGHT = 2L;
    
    // for tie break comparison
    private static final byte TIE_BREAK_SET = 0x01;
    private static final byte TIE_BREAK_UNSET = 0x00;
    
    private Candidate localCandidate;
    private Candidate remoteCandidate;
    /**
     * Null until generateCheck runs; each call replaces the previous request transaction.
     */
    private StunTransaction requestTransaction;
    /**
     * Null until startBindingIndications runs; stopBindingIndications, setConnectionClosed and
     * setTimeOfLastTransmission all check for null first.
     */
    private StunTransaction indicationTransaction;
    private P2pSipLogger logger = P2pSipLogger.getInstance();
    
    private String foundationID;
    /**
     * Empty until setIceID is called; the ID is copied into a transaction only when that
     * transaction is created, so it must be set before generateCheck or startBindingIndications.
     */
    private String iceID;
    private long priority;
    private byte state;
    private boolean nominatedFlag;
    /**
     * When true and this agent is controlling, every later check carries USE-CANDIDATE.
     */
    private boolean nominatedFlagCanBeSet;
    private boolean hasHighestPriority;

    protected CandidatePair(Candidate localCandidate, Candidate remoteCandidate, 
            boolean controllingAgent) {
        this.localCandidate = localCandidate;
        this.remoteCandidate = remoteCandidate;
        // Must run after both candidates are assigned, because computePriority reads their
        // priorities.
        computePriority(controllingAgent);
        foundationID = localCandidate.getFoundationID() + remoteCandidate.getFoundationID();
        state = FROZEN_STATE;
        indicationTransaction = null;
        requestTransaction = null;
        nominatedFlag = false;
        nominatedFlagCanBeSet = false;
        hasHighestPriority = false;
        iceID = "";
    }
    
    /**
     * Returns a String representation of this CandidatePair.
     *  
     */
    public String toString() {
        return "------------ LOCAL: " + localCandidate.toString() + 
               "\n------------ REMOTE: " + remoteCandidate.toString() +
               "\n------------ PAIR: Priority: " + Long.toString(priority) + ", State: " + state +
               ", Nominated Flag: " + nominatedFlag + ", Highest Priority: " + hasHighestPriority +
               ", Can be nominated: " + nominatedFlagCanBeSet;
    }
    
    /**
     * Returns the local candidate in this CandidatePair.
     * 
     * @return the local candidate
     */
    public Candidate getLocalCandidate() {
        return localCandidate;
    }
    
    /**
     * Returns the remote candidate in this CandidatePair.
     * 
     * @return the remote candidate
     */
    public Candidate getRemoteCandidate() {
        return remoteCandidate;
    }
    
    /**
     * Returns the Stun object of the local candidate.
     * 
     * @return the Stun object
     */
    protected Stun getStun() {
        return localCandidate.getStun();
    }
    
    protected long getPriority() {
        return priority;
    }
    
    protected String getFoundationID() {
        return foundationID;
    }
    
    protected short getComponentID() {
        return localCandidate.getComponentID();
    }
    
    protected byte getState() {
        return state;
    }
    
    protected void setState(byte state) {
        this.state = state;
    }
    
    protected void setNominatedFlagCanBeSet() {
        nominatedFlagCanBeSet = true;
    }
    
    protected boolean canNominatedFlagBeSet() {
        return nominatedFlagCanBeSet;
    }
    
    protected void setNominatedFlag() {
        nominatedFlag = true;
    }
    
    public boolean hasNominatedFlagSet() {
        return nominatedFlag;
    }
    
    protected void setHighestPriority(boolean hasHighestPriority) {
        this.hasHighestPriority = hasHighestPriority;
    }
    
    protected boolean hasHighestPriority() {
        return hasHighestPriority;
    }

    /**
     * Orders the two candidate priorities into min and max and adds 1 when the agent role
     * disagrees with which side is larger. For example, local 100 and remote 200 on a controlling
     * agent gives true == false, so the bit is 0 and the result is 4294967296*100 + 2*200 =
     * 429496730000. On a controlled agent the bit is 1, giving 429496730001. Equal priorities
     * count as local not larger. The long weight keeps the product from overflowing int.
     */
    protected void computePriority(boolean controllingAgent) {
        int value1 = localCandidate.getPriority();
        int value2 = remoteCandidate.getPriority();
        int value3 = 0;
        
        if(controllingAgent == (value1 > value2))
            value3 = TIE_BREAK_SET;
        
        if(value1 > value2) {
            value1 = value2;
            value2 = localCandidate.getPriority();
        }
        
        priority = MIN_PRIORITY_WEIGHT * value1 + MAX_PRIORITY_WEIGHT * value2  + value3;
    }
    
    /**
     * Exceptions from building or sending the request propagate to the caller. The returned
     * Response is whatever the transaction holds after connectToStunServer returns.
     */
    protected Response generateCheck(boolean controllingAgent, byte[] tieBreaker) 
    throws Exception {
        StunMessage stunMessage = new StunMessage(StunMessage.BINDING_METHOD, 
                StunMessage.REQUEST, StunMessage.createTransactionID());
        setIceAttributes(stunMessage, controllingAgent, tieBreaker);
        requestTransaction = new StunTransaction(getStun().getStunIO(), stunMessage, 
                localCandidate.getServerAddress(), remoteCandidate.getTransportAddress(), 
                getSendEncapsulated());
        requestTransaction.setIceID(iceID);
        getStun().connectToStunServer(requestTransaction);
        return requestTransaction.getResponse();
    }
    
    protected boolean getSendEncapsulated()
    {
        // Address.compareTo returns false on a null host address or a null address string, so the
        // message is sent encapsulated whenever the host is unknown. It is also encapsulated when
        // the base and host differ in IP or port.
        return !(this.localCandidate.getBase().compareTo(
                                this.localCandidate.getHostAddress()));
    }
    
    protected void startBindingIndications() {
        StunMessage stunMessage = new StunMessage(StunMessage.BINDING_METHOD, 
                StunMessage.INDICATION, StunMessage.createTransactionID());
        indicationTransaction = new StunTransaction(
                localCandidate.getStun().getStunIO(), stunMessage,
                localCandidate.getServerAddress(), 
                remoteCandidate.getTransportAddress(), 
                getSendEncapsulated());
        indicationTransaction.setIceID(iceID);
        // Keep-alives reuse the same server and remote addresses as the checks, so both
        // transactions reach the peer by one route.
        indicationTransaction.scheduleKeepAlives();
    }
    
    /**
     * Stops all the keep alive messages if there are any.
     * 
     */
    protected void stopBindingIndications() {
        if (indicationTransaction != null)
            indicationTransaction.stopBindingIndications();
    }
    
    protected void stopBindingRequests() {
        if(requestTransaction != null)
            requestTransaction.cancelRetransmissions();
    }
    
    /**
     * Both transactions are marked, so neither retransmissions nor keep-alives treat the
     * connection as open.
     */
    protected void setConnectionClosed() {
        if(requestTransaction != null)
            requestTransaction.setConnectionClosed();
        if(indicationTransaction != null)
            indicationTransaction.setConnectionClosed();
    }
    
    /**
     * Only the indication transaction records this; the request transaction is untouched.
     */
    protected void setTimeOfLastTransmission() {
        if(indicationTransaction != null)
            indicationTransaction.setTimeOfLastTransmission();
    }
    
    private void setIceAttributes(StunMessage stunMessage, boolean controllingAgent, 
            byte[] tieBreaker) {
        // PRIORITY attribute
        StunAttribute priorityAttribute = new StunAttribute(
                StunMessage.PRIORITY, 
                BytesUtil.intToBytes(localCandidate.getPeerPriority()));
        stunMessage.addAttribute(priorityAttribute);
        
        StunAttribute iceControlAttribute;
        
        // The same tieBreaker bytes are sent either way; only the attribute type follows the role.
        if (controllingAgent)
        {
            // ICE-CONTROLLING attribute
            iceControlAttribute = new StunAttribute(
                    StunMessage.ICE_CONTROLLING, tieBreaker);
        }
        else
        {
            // ICE-CONTROLLED attribute
            iceControlAttribute = new StunAttribute(
                    StunMessage.ICE_CONTROLLED, tieBreaker);

        }
        stunMessage.addAttribute(iceControlAttribute);
        
        // USE-CANDIDATE has an empty value. It is added only by a controlling agent after
        // setNominatedFlagCanBeSet, so earlier checks never nominate.
        if (controllingAgent && nominatedFlagCanBeSet)
        {
            logger.log("CANDIDATE PAIR" + iceID + ": Controlling " +
                    "agent adds USE-CANDIDATE attribute to the Binding Request" +
                    ".", 5);
            // USE-CANDIDATE attribute
            StunAttribute useCandidateAttribute = new StunAttribute(
                    StunMessage.USE_CANDIDATE, new byte[0]);
            stunMessage.addAttribute(useCandidateAttribute);
        }
    }
    
    protected void setIceID(String iceID) {
        this.iceID = iceID;
    }

}
