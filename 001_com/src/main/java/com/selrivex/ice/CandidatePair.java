/*
 * Pairs a local candidate with a remote one and keeps the per-pair ICE bookkeeping: a 64-bit
 * ordering priority computed once at construction, a check state, nomination flags and the two
 * STUN transactions the pair may have open. performCheck sends a Binding Request from the local
 * candidate's socket to the remote address and returns the response. The request carries the role
 * attribute, and USE-CANDIDATE as well when the agent is controlling and markCanBeNominated was
 * called earlier. sendIndication starts Binding Indications through a new transaction, and the
 * cancel and resend methods act on whichever transactions are currently stored. setUsername should
 * come before both sends, because each new transaction takes the current username as its debug
 * name.
 */
package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;

/**
 * A pair of a local and a remote candidate.
 */
public class CandidatePair
{
    // -------------------------------------------------------------------------------------------
    // P R O T E C T E D   C O N S T A N T S
    // -------------------------------------------------------------------------------------------
    protected static final byte STATE_FROZEN = 0;
    /**
     * States run from STATE_FROZEN, which the constructor sets, to STATE_FAILED; this class only
     * stores what setState is given, so callers own every transition.
     */
    protected static final byte STATE_WAITING = 1;
    protected static final byte STATE_IN_PROGRESS = 2;
    protected static final byte STATE_SUCCEEDED = 3;
    protected static final byte STATE_FAILED = 4;

    // -------------------------------------------------------------------------------------------
    // P R I V A T E   C O N S T A N T S
    // -------------------------------------------------------------------------------------------
    private static final long MIN_PRIORITY_WEIGHT = 4294967296L;
    /**
     * computePriority multiplies the smaller candidate priority by 2^32 and the larger by 2, then
     * adds a 0/1 role bit.
     */
    private static final long MAX_PRIORITY_WEIGHT = 2;

    private static final byte ROLE_CONTROLLING = 1;
    private static final byte ROLE_CONTROLLED = 0;

    // -------------------------------------------------------------------------------------------
    // V A R I A B L E S
    // -------------------------------------------------------------------------------------------
    private Log logger = Log.createDefault();

    private Candidate localCandidate;
    private Candidate remoteCandidate;

    /**
     * Kept so the cancel methods can reach the latest check; null until performCheck runs.
     */
    private StunTransaction checkTransaction;
    /**
     * Set by sendIndication; the cancel and resend methods test it for null, so they do nothing
     * before then.
     */
    private StunTransaction nominationTransaction;

    private String foundation;
    private String username;
    /**
     * Long, because the weighted sum in computePriority exceeds the int range for ordinary
     * candidate priorities.
     */
    private long priority;
    private byte state;

    private boolean nominated;
    private boolean canBeNominated;
    private boolean highestPriority;

    // ------------------------------------------------------------------------------------------
    // C O N S T R U C T O R S
    // ------------------------------------------------------------------------------------------
    protected CandidatePair(Candidate localCandidate, Candidate remoteCandidate, boolean controlling)
    {
        this.localCandidate = localCandidate;
        this.remoteCandidate = remoteCandidate;

        // Must follow the two candidate assignments above, since it reads both candidates'
        // priorities.
        computePriority(controlling);

        foundation = localCandidate.getFoundation()+remoteCandidate.getFoundation();
        state = STATE_FROZEN;

        // Variables used by the controlling side.
        nominationTransaction = null;
        checkTransaction = null;
        nominated = false;
        canBeNominated = false;
        highestPriority = false;

        // Empty rather than null, so log lines and debug names built before setUsername show
        // nothing instead of "null".
        username = "";
    }

    // ------------------------------------------------------------------------------------------
    // M E T H O D S
    // ------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        String pairString = "------------ LOCAL: "+localCandidate.toString()+"\n"
                            +"------------ REMOTE: "+remoteCandidate.toString()+"\n"
                            +"------------ PAIR: Priority: "+Long.toString(priority)
                            +", "+"State: "+state+", "+"Nominated "+"Flag: "
                            +nominated+", "+"Highest Priority: "+highestPriority+", "
                            +"Can be nominated: "+canBeNominated;
        return pairString;
    }

    public Candidate getLocalCandidate()
    {
        return localCandidate;
    }

    public Candidate getRemoteCandidate()
    {
        return remoteCandidate;
    }

    /**
     * Delegates to the local candidate; the five-argument Candidate constructor leaves its socket
     * null, so checks and indications need a local candidate built with a socket.
     */
    protected StunClient getSocket()
    {
        return localCandidate.getSocket();
    }

    protected long getPriority()
    {
        return priority;
    }

    protected String getFoundation()
    {
        return foundation;
    }

    protected short getComponentId()
    {
        return localCandidate.getComponentId();
    }

    protected byte getState()
    {
        return state;
    }

    protected void setState(byte state)
    {
        this.state = state;
    }

    protected void markCanBeNominated()
    {
        canBeNominated = true;
    }

    protected boolean canBeNominated()
    {
        return canBeNominated;
    }

    protected void setNominated()
    {
        nominated = true;
    }

    public boolean isNominated()
    {
        return nominated;
    }

    protected void setHighestPriority(boolean value)
    {
        highestPriority = value;
    }

    protected boolean isHighestPriority()
    {
        return highestPriority;
    }

    /**
     * Compares the local candidate's base with its host through TransportAddress.matches, which
     * also returns false when either is null, so a local candidate without a host counts as
     * relayed.
     */
    protected boolean isRelayedPair()
    {
        TransportAddress base = localCandidate.getBase();
        TransportAddress host = localCandidate.getHost();

        if(!base.matches(host))
        {
            // This is a relayed pair
            return true;
        }
        return false;
    }

    /**
     * Calculates the pair priority.
     * @param controllingAgent True - controlling agent; False - controlled agent
     */
    protected void computePriority(boolean controllingAgent)
    {
        int agentPriority = localCandidate.getPriority();
        int peerPriority = remoteCandidate.getPriority();

        // Relational > binds tighter than ==, so G is 1 when the controlling flag equals whether
        // the local priority is the larger one; e.g. controlling with local 200 over remote 100
        // gives 1.
        int G = (controllingAgent == agentPriority > peerPriority ? 1 : 0);

        // Put the smaller priority first
        if (agentPriority > peerPriority)
        {
            int temp = peerPriority;
            peerPriority = agentPriority;
            agentPriority = temp;
        }

        // Multiplying an int by a long promotes the product to long, so it cannot overflow the int
        // range. E.g. local 100, remote 200, controlling: G = 0 and priority = 100*4294967296 +
        // 200*2 + 0 = 429496730000.
        priority = agentPriority*MIN_PRIORITY_WEIGHT + peerPriority*MAX_PRIORITY_WEIGHT + G;
    }

    protected StunResponse performCheck(boolean controllingAgent, byte[] tieBreaker)
    throws Exception
    {
        // For each pair the agent sends a Binding Request with pair as STUN Transport Address.
        StunMessage request = new StunMessage((short) 1,
                                              (byte) 0,
                                              StunMessage.generateTransactionId());

        // Add PRIORITY, ICE-CONTROLLED/ICE-CONTROLLING and possibly USE-CANDIDATE
        addRequestAttributes(request, controllingAgent, tieBreaker);

        // Stored in the field so the cancel methods can reach it; the local candidate's related
        // server and the isRelayedPair result go along with the remote address.
        checkTransaction = new StunTransaction(getSocket().getSocket(),
                                               request,
                                               localCandidate.getRelated(),
                                               remoteCandidate.getAddress(),
                                               isRelayedPair());
        checkTransaction.setDebugName(username);

        getSocket().awaitBindingResponse(checkTransaction);
        // Exceptions from the wait propagate to the caller; otherwise the response held by the
        // transaction is returned.
        return checkTransaction.getCandidatePair();
    }

    protected void sendIndication()
    {
        // Sends a Binding Indication for this pair
        StunMessage request = new StunMessage((short) 1,
                                              (byte) 1,
                                              StunMessage.generateTransactionId());

        // Each call replaces the stored transaction, so later cancel and resend calls act only on
        // the newest one.
        nominationTransaction =
            new StunTransaction(localCandidate.getSocket().getSocket(), request,
                                localCandidate.getRelated(), remoteCandidate.getAddress(),
                                isRelayedPair());
        nominationTransaction.setDebugName(username);

        nominationTransaction.startIndications();
    }

    protected void cancelNominationTransaction()
    {
        if (nominationTransaction != null)
        {
            nominationTransaction.markStopped();
        }
    }

    /**
     * Unlike cancelTransactions, this marks the check transaction as responded rather than
     * cancelled, and it leaves the nomination transaction alone.
     */
    protected void cancelCheckTransaction()
    {
        if (checkTransaction != null)
        {
            checkTransaction.markResponded();
        }
    }

    protected void cancelTransactions()
    {
        if (checkTransaction != null)
        {
            checkTransaction.markCancelled();
        }
        if (nominationTransaction != null)
        {
            nominationTransaction.markCancelled();
        }
    }

    /**
     * Only updates the nomination transaction's sent time, and does nothing before sendIndication
     * has run.
     */
    protected void resendNomination()
    {
        if (nominationTransaction != null)
        {
            nominationTransaction.updateSentTime();
        }
    }

    /**
     * Adds PRIORITY first, then one of ICE-CONTROLLING or ICE-CONTROLLED carrying the same
     * tie-breaker bytes, then USE-CANDIDATE only when controlling and markCanBeNominated has been
     * called.
     */
    private void addRequestAttributes(
        StunMessage request,
        boolean controllingAgent,
        byte[] tieBreaker)
    {
        // Add PRIORITY attribute (36) with the peer-reflexive priority of the local candidate
        request.addAttribute(new StunAttribute((short) 36,
                                               BytesUtil.intToBytes(localCandidate.getPairPriority())));

        StunAttribute attribute;
        if (controllingAgent)
        {
            // Add ICE-CONTROLLING with the tie-breaker value
            attribute = new StunAttribute(StunMessage.ICE_CONTROLLING, tieBreaker);
        }
        else
        {
            // Add ICE-CONTROLLED with the tie-breaker value
            attribute = new StunAttribute(StunMessage.ICE_CONTROLLED, tieBreaker);
        }
        request.addAttribute(attribute);

        // For aggressive nomination: If the agent is controlling, it will include the
        // USE-CANDIDATE attribute in the Binding Request.
        if (controllingAgent && canBeNominated)
        {
            // Add USE-CANDIDATE flag (37)
            logger.logMessage("CANDIDATE PAIR"+username+": "+"Controlling agent adds USE-CANDIDATE"+
                              " attribute to the Binding Request"+".", 5);
            // USE-CANDIDATE is a flag attribute, so its value is an empty byte array.
            request.addAttribute(new StunAttribute(StunMessage.USE_CANDIDATE, new byte[0]));
        }
    }

    /**
     * Call this before performCheck or sendIndication; the name becomes each new transaction's
     * debug name and also appears in the USE-CANDIDATE log line.
     */
    protected void setUsername(String username)
    {
        this.username = username;
    }
}
