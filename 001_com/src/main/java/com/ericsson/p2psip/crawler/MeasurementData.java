/*
 * Collects a peer's running traffic, delay, hop-count, timeout and error statistics and turns them
 * into reports. Callers feed it through the record*, counter and setter methods. These write into
 * fixed arrays indexed either by message type (33 slots) or by a numeric stat slot (32 delay
 * slots, 40 counters, 7 error counts). Several per-type structures start empty and are filled on
 * first use, and the report builders create missing request statistics themselves. buildReport
 * returns a sectioned text report and also calls reportToPrintServer, which sends the one-line
 * buildCsv output to a configured host and port, and writeSamplesToFile, which writes the
 * buildSamplesCsv rows to a local file. Each of those two paths is gated by the usePrintServer
 * property and its own sent flag, and markReported sets both flags.
 */
package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.tuning.PeerEstimate;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.PeerSocket;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MeasurementData extends NetworkConfig
{
    /**
     * Message totals; each record method raises its total even when the type falls outside the
     * per-type array, and a total still at zero is what triggers the per-type zeroing loop in that
     * method.
     */
    private int requestsSent = 0;
    private int responsesSent = 0;
    private int requestsReceived = 0;
    private int responsesReceived = 0;
    /**
     * Byte totals kept as long, summed from the int sizes passed to the four message record
     * methods; buildReport divides them by uptimeSeconds for the per-second rates.
     */
    private long bytesOut = 0;
    private long bytesIn = 0;
    /**
     * Counts every timeout, whether locally initiated or not; timeoutCountsByType splits the same
     * calls by type.
     */
    private int transactionTimeouts = 0;
    /**
     * All per-type arrays here have 33 slots, indices 0..32 by message type; a call whose type
     * lies outside that range is counted in the matching total but in no slot.
     */
    private int timeoutCountsByType[] = new int[33];
    /**
     * Same as timeoutCountsByType but only for locally initiated transactions;
     * getTimeoutCountsByType returns this array, and buildCsv adds its entries to the CrawlerStats
     * error totals of the same type.
     */
    private int localTimeoutCountsByType[] = new int[33];
    private int localTransactionTimeouts = 0;
    /**
     * Raised by every recordLocalRequest call; localInitiatedCountsByType holds the same calls
     * split by type.
     */
    private int localRequestsInitiated  = 0;
    private int multiHopLocalRequests = 0;
    private int localInitiatedCountsByType[] = new int[33];
    private int requestsReceivedByType[] = new int[33];
    private int responsesReceivedByType[] =  new int[33];
    private int responsesSentByType[] = new int[33];
    private int requestsSentByType[] = new int[33];
    
    private int joinCount; // Number of times the state was set to 4
    /**
     * Stored by setMaxHops and read only by buildCsv.
     */
    private int maxHops;
    /**
     * Number of recordProxied calls; this value appears only in the CSV line, while buildReport's
     * "Proxied requests" line prints counters[30].
     */
    private int proxiedCount;
    /**
     * Number of recordLoop calls, printed only in the CSV line; the "Detected loops" line of
     * buildReport prints counters[15].
     */
    private int loopCount; 

    // Measured over whole uptime:
    private int localResponseBytes; // bytes_sent
    /**
     * Guards reportToPrintServer so the CSV line goes out at most once; it is set right after a
     * send attempt and by markReported.
     */
    private boolean reportSentToServer1;
    /**
     * Guards writeSamplesToFile; only markReported sets it, so until then every call rewrites the
     * samples file.
     */
    private boolean reportSentToServer2;
    private int localRequestBytes; // bytes_received
    /**
     * One CrawlerStats per request type; the array exists from construction but its entries stay
     * null until the first recordRequestStat call or a report build creates all 33.
     */
    private CrawlerStats requestStatsByType[];
    /**
     * Zero means the CrawlerStats entries have not been created by recordRequestStat; after that
     * it counts recordRequestStat calls, and buildCsv writes that count as one of its values.
     */
    private int statsInitialized;
    
    /**
     * Forty general counters addressed by an index the caller picks; buildReport gives some of
     * them labels, for example 25 for stabilize() cycles and 26 for fix_fingers() cycles.
     */
    private int[] counters;
    /**
     * A single slot set by setSingleValue and written by both buildCsv and buildSamplesCsv.
     */
    private int[] singleValues;
    /**
     * A single slot, so setTimestamp and getTimestamp accept only index 0.
     */
    private long[] timestamps;
    /**
     * Seven slots raised by recordError; buildCsv prints all seven.
     */
    private int[] errorCounts;
    
    /**
     * Delay stats per request type for locally initiated transactions, fed by recordLocalDelay.
     */
    private IntStats clientDelayByType[];
    /**
     * Delay stats per request type fed by recordAvgDelay; null until its first call, and
     * buildReport prints the section header but no rows while it is null.
     */
    private IntStats allClientDelays[];
    /**
     * Numbered stat slots 0..31 reached through recordStat and the hop, proxy, loop and delay
     * recorders; for example slot 14 takes the size of every message passed to the four message
     * record methods and is printed as "Message size".
     */
    private IntStats delayStats[];

    /**
     * Despite the name, it holds the byte sizes of sent requests per type, added by
     * recordRequestSent; buildCsv prints the means of some types.
     */
    private IntStats requestDelayStats[];
    /**
     * Holds the byte sizes of received responses per type, added by recordResponseReceived.
     */
    private IntStats responseDelayStats[];
    /**
     * Hop counts per request type, added by recordHopCountDetail.
     */
    private IntStats hopCountByType[];
    /**
     * Creates a new measurement data structure.
     */
    public MeasurementData()
    {
        // Initialize various values
        uptimeSeconds = -1.0; // -1 means "not yet set"
        // joinDelay, state, bootstrapped, queueSize, uptimeSeconds and sampleLogging are not
        // declared in this class and come from NetworkConfig.
        joinDelay = 0;
        state = -1; // Undefined state
        joinCount = 0;
        maxHops = 0;
        proxiedCount = 0;
        loopCount = 0; 
        localResponseBytes = 0;
        bootstrapped = false;
        reportSentToServer1 = false;
        reportSentToServer2 = false;
        localRequestBytes = 0;
        
        // General delay stats
        requestStatsByType = new CrawlerStats[33];
        statsInitialized = 0; // Initialized only if needed
        
        // special delay stats indices
        delayStats = new IntStats[32];
        // Only 32 slots here, unlike the 33-slot per-type arrays, so stat indices run from 0 to
        // 31.
        for (int i=0; i<32; i++)
        {
            delayStats[i] = new IntStats();
        }

        // Enable log of samples on the analyzed statistics
        if (sampleLogging)
        {
            // These thirteen slots are exactly the delayStats rows that buildSamplesCsv writes
            // with samplesString.
            delayStats[13].enableSampleLog(true);
            delayStats[8].enableSampleLog(true);
            delayStats[16].enableSampleLog(true);
            delayStats[17].enableSampleLog(true);
            delayStats[18].enableSampleLog(true);
            delayStats[21].enableSampleLog(true);
            delayStats[22].enableSampleLog(true);
            delayStats[4].enableSampleLog(true);
            delayStats[25].enableSampleLog(true);
            delayStats[27].enableSampleLog(true);
            delayStats[28].enableSampleLog(true);
            delayStats[23].enableSampleLog(true);
            delayStats[30].enableSampleLog(true);
        }
        queueSize = 0;
        // Filled with empty stats so that reports run before any recordLocalDelay find zero counts
        // rather than null entries; recordLocalDelay replaces them on its first call.
        clientDelayByType = new IntStats[33];
        for (int i=0; i<33; i++)
        {
            clientDelayByType[i] = new IntStats();
        }
        // Left null on purpose here; recordAvgDelay creates it, and buildReport checks for null
        // before reading it.
        allClientDelays = null;
        
        //counter index
        
        counters = new int[40];
        for (int i = 0; i < 40; i++){
            counters[i] = 0;
        }
        
        //singleValue index
        
        singleValues = new int[1];
        for (int i = 0; i < 1; i++){
            singleValues[i] = 0;
        }
        
        //timestamp index
        timestamps = new long[1];
        for (int i = 0; i < 1; i++){
            timestamps[i] = 0;
        }
        
        //errorCount index  
        errorCounts = new int[7];
        for (int i = 0; i < 7; i++){
            errorCounts[i] = 0;
        }
        

        // Sizes of sent requests are kept per type, one empty IntStats per type, created up front
        // so that buildCsv can read any of them.
        requestDelayStats = new IntStats[33];
       
        for (int i=0; i<33; i++)
        {
            requestDelayStats[i] = new IntStats();
        }
        
        responseDelayStats = new IntStats[33];
        for (int i=0; i<33; i++)
        {
            responseDelayStats[i] = new IntStats();
        }

        hopCountByType = new IntStats[33];
        for (int i=0; i<33; i++){
            hopCountByType[i] = new IntStats();
        }
        if(sampleLogging){
            // Only type 10 keeps hop-count samples, and only under sampleLogging; buildSamplesCsv
            // writes it as row 17.
            hopCountByType[10].enableSampleLog(true);
        }
    }

    /**
     * Records a transaction timeout.  
     *
     * @param type The transaction that timed out
     */
    @Override
    public void recordTransactionTimeout(boolean locallyInitiated, int type, boolean counted)
    {
        // Runs only before the first timeout; new int arrays already hold zeros, so this leaves
        // the counts at zero.
        if (transactionTimeouts == 0)
        {
            // First time a transaction timeout: initialize
            for (int i=0; i<timeoutCountsByType.length; i++)
            {
                timeoutCountsByType[i] = 0;
            }
        }
        // This check can pass on many calls for timeouts that are not local, but the local slots
        // only move together with localTransactionTimeouts, so they are still all zero whenever it
        // runs.
        if (localTransactionTimeouts == 0)
        {
            // First time a local transaction timeout: initialize
            for (int i=0; i<localTimeoutCountsByType.length; i++)
            {
                localTimeoutCountsByType[i] = 0;
            }
        }

        // The total moves on every call. For example, a local timeout of type 40 raises both
        // totals but no slot, because 40 is outside 0..32.
        transactionTimeouts++;
        if (locallyInitiated)
        {
            localTransactionTimeouts++;
            if (type >= 0 &&
                type < localTimeoutCountsByType.length)
            {
                localTimeoutCountsByType[type]++;
            }
        }
        
        if (type >= 0 &&
            type < timeoutCountsByType.length)
        {
            timeoutCountsByType[type]++;
        }
    }

    /**
     * Records that a request was sent.
     *
     * @param bytes The size of the message
     * @param type The request type
     * @param state The peer state
     */
    @Override
    public void recordRequestSent(int bytes, int type, int state)
    {
        // The same zero-on-first-use pattern as the timeout method, keyed on the total still being
        // zero.
        if (requestsSent == 0)
        {
            // First time sent a request: initialize
            for (int i=0; i<requestsSentByType.length; i++)
            {
                requestsSentByType[i] = 0;
            }
        }
        requestsSent++;
        // Every message size, whichever direction, also goes into stat slot 14.
        recordStat(14, bytes);
        requestDelayStats[type].add(bytes);
        bytesOut = bytesOut + bytes;
        // P2ppUtils.isForwardable decides whether the size also counts toward localResponseBytes,
        // the field noted as bytes_sent.
        if (P2ppUtils.isForwardable(type, state))
        {
            localResponseBytes += bytes;
        }
        if (type >= 0 &&
            type < requestsSentByType.length)
        {
            requestsSentByType[type]++;
        }
    }
    
    /**
     * Updates queue size
     * 
     * @param qSize The new queue size
     */
    @Override
    public void setQueueSize(int qSize){
        // queueSize is inherited and read only by buildCsv.
        this.queueSize = qSize;
    }

    /**
     * Records that a response was sent.
     *
     * @param bytes The size of the message
     * @param type The response type
     */
    @Override
    public void recordResponseSent(int bytes, int type)
    {
        if (responsesSent == 0)
        {
            // First time sent a response: initialize
            for (int i=0; i<responsesSentByType.length; i++)
            {
                responsesSentByType[i] = 0;
            }
        }
        responsesSent++;
        recordStat(14, bytes);
        
        bytesOut = bytesOut + bytes;
        // Responses have no peer state here, so -1 is passed where recordRequestSent passes the
        // state.
        if (P2ppUtils.isForwardable(type, -1))
        {
            localResponseBytes += bytes;
        }
        if (type >= 0 &&
            type < responsesSentByType.length)
        {
            responsesSentByType[type]++;
        }
    }

    /**
     * Records that a request was received.
     *
     * @param bytes The size of the message
     * @param type The request type
     * @param state The peer state
     */
    @Override
    public void recordRequestReceived(int bytes, int type, int state)
    {
        if (requestsReceived == 0)
        {
            // First time received a request: initialize
            for (int i=0; i<requestsReceivedByType.length; i++)
            {
                requestsReceivedByType[i] = 0;
            }
        }
        requestsReceived++;
        recordStat(14, bytes);

        // Received sizes add to bytesIn, which buildReport turns into incoming bytes per second.
        bytesIn = bytesIn + bytes;
        // Received request bytes that pass isForwardable go into localRequestBytes, the field
        // noted as bytes_received.
        if (P2ppUtils.isForwardable(type, state))
        {
            localRequestBytes += bytes;
        }
        if (type >= 0 &&
            type < requestsReceivedByType.length)
        {
            requestsReceivedByType[type]++;
        }
    }

    /**
     * Records that a response was received.
     *
     * @param bytes The size of the message
     * @param type The response type
     */
    @Override
    public void recordResponseReceived(int bytes, int type)
    {
        if (responsesReceived == 0)
        {
            // First time received a response: initialize
            for (int i=0; i<responsesReceivedByType.length; i++)
            {
                responsesReceivedByType[i] = 0;
            }
        }
        responsesReceived++;
        recordStat(14, bytes);
        // Records the received response size per type into responseDelayStats, whose means
        // buildCsv prints for a few types.
        responseDelayStats[type].add(bytes);
        bytesIn = bytesIn + bytes;

        // As in recordResponseSent, -1 is given as the state, and a passing check adds the bytes
        // to localRequestBytes.
        if (P2ppUtils.isForwardable(type, -1))
        {
            localRequestBytes += bytes;
        }
        if (type >= 0 &&
             type < responsesReceivedByType.length)
        {
            responsesReceivedByType[type]++;
        }
    }

    /**
     * Records that a local request was initiated.
     * 
     * @param type The request type
     */
    @Override
    public void recordLocalRequest(int type)
    {
        // Zeroes the per-type array only while no local request has been recorded yet.
        if (localRequestsInitiated == 0)
        {
            // First time initiating a local request: initialize
            for (int i=0; i<localInitiatedCountsByType.length; i++)
            {
                localInitiatedCountsByType[i] = 0;
            }
        }
        if (type >= 0 &&
            type < localInitiatedCountsByType.length)
        {
            localInitiatedCountsByType[type]++;
        }
        // The total is raised after the per-type slot and for every call, including types outside
        // 0..32.
        localRequestsInitiated++;
    }

    /**
     * Records a generic Stat. 
     *
     * @param statType The index of the statistic
     * @param value The value of the stat to be recorded
     */
    @Override
    public void recordStat(int statType, int value)
    {
        // statType must be 0..31, the size of delayStats; any caller can write any slot, including
        // those the dedicated recorders use.
        delayStats[statType].add(value);
    }

    /**
     * Updates the local request delay, including all transactions (also those
     * that are transferred from one peer to another).
     *
     * @param delay The delay in milliseconds
     * @param type The request type
     * @param state The response code
     * @param cfg The local node configuration
     */
    @Override
    public void recordLocalDelay(int delay, int type, int state, ConfigData cfg)
    {
        int i;
    
        // The first call (delayStats[7] still empty) replaces all 33 per-type client delay stats
        // with fresh ones; until then the reports read the empty stats created by the constructor.
        if (delayStats[7].getCount() == 0)
        {
            //Initialize
            for (i=0; i<clientDelayByType.length; i++)
            {
                clientDelayByType[i] = new IntStats();
            }
            clientDelayByType[10].enableSampleLog(true);
            clientDelayByType[7].enableSampleLog(true);
            clientDelayByType[6].enableSampleLog(true);
            clientDelayByType[21].enableSampleLog(true);
            clientDelayByType[3].enableSampleLog(true);
            clientDelayByType[9].enableSampleLog(true);               
            clientDelayByType[11].enableSampleLog(true);
            clientDelayByType[4].enableSampleLog(true);
        }
        
        // Slot 7 gets every local delay, printed as the "all" row, and its count turning non-zero
        // is what stops the reset above from running again; a recordStat(7, ...) call from
        // elsewhere would stop it too.
        delayStats[7].add(delay);
 
        // Only types for which isAllowedInState is false feed the detailed slots. For example,
        // type 10 with state 200 adds the delay to slots 8, 19, 23, 24 and 22; type 21 with state
        // 404 adds it only to slot 8.
        if (!P2ppUtils.isAllowedInState(type, cfg))
        {
            recordStat(8, delay);
            
            // positive responses
            if (state == 200)
            {
                recordStat(19, delay);
                
                if (type == 10)
                {
                    recordStat(23, delay);
                }
                
                if (type != 21)
                {
                    recordStat(24, delay);
                }
            }
            else if (type == 10)
            {
                recordStat(26, delay);
            }
            
            if (type != 21)
            {
                recordStat(22, delay);
            }
        }
        
        // The per-type entry is updated for every call in range, whether or not the type is
        // allowed in the state.
        if (type >= 0 &&
            type < clientDelayByType.length)
        {
            clientDelayByType[type].add(delay);
        }
    }
    

    /**
     * Updates the local average request delay, including all transactions (also those
     * that are transferred from one peer to another).
     *
     * @param delay The delay in milliseconds
     * @param type The request type
     */
    @Override
    public void recordAvgDelay(int delay, int type)
    {
        // Entry and exit messages are logged at level 6.
        Log.createDefault().logMessage("Entering method MeasurementData.updateAvgDelayForAllClientTransactions( ).",
                                       6);
        // Creates all 33 stats on the first call only; later calls reuse them.
        if (allClientDelays == null)
        {
            allClientDelays = new IntStats[33];
            for (int i=0; i<allClientDelays.length; i++)
            {
                allClientDelays[i] = new IntStats();
            }
        }
        
        if (type >= 0 &&
            type < allClientDelays.length)
        {
            allClientDelays[type].add(delay);
        }
        Log.createDefault().logMessage("Exiting method MeasurementData.updateAvgDelayForAllClientTransactions( ).",
                                       6);
    }

    
    /**
     * Records the hop count of locally initiated requests.
     * 
     * @param hopCount The number of hops
     * @param type The request type
     * @param state The response code
     * @param cfg The local node configuration
     */            
    @Override
    public void recordHopCount(int hopCount, int type, int state, ConfigData cfg)
    {
        
        // Counts above 32 are logged at level 2 and dropped without touching any stat. For
        // example, 33 is discarded while 32 is recorded.
        if (hopCount > 32)
        {
            Log.createDefault().logMessage("MeasurementData.updateHopCountOfLocallyInitiatedRequests( ): " +
                                           "WARNING: Hop count is larger than maximum: " +
                                           hopCount, 2);
            return;
        }

        // Slot 12 takes every accepted hop count and is printed as the "all" hop-count row; slot
        // 13, filled in recordHopCountDetail, is the "multihop" row.
        delayStats[12].add(hopCount);
       
        if (!P2ppUtils.isAllowedInState(type, cfg))
        {
            recordHopCountDetail(hopCount,state,type);
            
            // Type 21 is kept out of slot 21, the same exclusion recordLocalDelay applies to slot
            // 22.
            if (type != 21)
            {
                delayStats[21].add(hopCount);
            }
        }
    }
    
    /**
     * Records the hop count of a request that is not allowed in the current state.
     *
     * @param hopCount The number of hops
     * @param state Response 200 means response is received, and other response mean failures.
     * @param type The request type
     */
    private void recordHopCountDetail(int hopCount, int state, int type)
    {
        // Called only for types that are not allowed in the current state; slot 13 takes each of
        // them.
        delayStats[13].add(hopCount); 
        if (state == 200)
        {
            // Only state 200 counts as a success here: slot 20 takes every success and slot 29
            // only successes of type 10.
            delayStats[20].add(hopCount);
            
            if (type == 10)
            {
                delayStats[29].add(hopCount);
            }           
        }
        
        hopCountByType[type].add(hopCount);
    }
    
    /**
     * Each call lands in exactly one of slot 9 (state 200, the "positive resp" row) or slot 10
     * (any other state, the "error resp" row); type 7 delays go into slot 25 as well.
     */
    @Override
    public void recordProxyDelay(int delay, int state, int type)
    {
        if (type == 7)
        {
            delayStats[25].add(delay);
        }
        
        if (state == 200)
        {
            //forwarding ok transactions
            delayStats[9].add(delay);
        }
        else
        {
            //forwarding error transactions
             delayStats[10].add(delay);
        }
        
    }
    
    /**
     * Overwrites any earlier value; no maximum is kept.
     */
    @Override
    public void setMaxHops(int maxHops)
    {
        this.maxHops = maxHops;
    }
    
    /**
     * Counts the call and feeds the argument into slot 6, whose mean buildCsv prints next to
     * proxiedCount.
     */
    @Override
    public void recordProxied(int requestsFound)
    {
        proxiedCount = proxiedCount + 1;
        delayStats[6].add(requestsFound);
        
    }
    
    /**
     * Counts the call and feeds the argument into slot 15, whose mean buildCsv prints after
     * loopCount.
     */
    @Override
    public void recordLoop(int neighborsFound)
    {
        loopCount = loopCount + 1; 
        delayStats[15].add(neighborsFound);
    }
    
    /**
     * type must be 0..6, the size of errorCounts.
     */
    @Override
    public void recordError(int type)
    {
        errorCounts[type] += 1;
    }
   
    /**
     * requestCounter selects the CrawlerStats entry (0..32) and type is what gets recorded in it.
     * On the first call all 33 entries are created, replacing any empty ones a report may have
     * made, and the increment below keeps that from happening again.
     */
    @Override
    public void recordRequestStat(int requestCounter, int type)
    {
        if (statsInitialized == 0)
        {
            for (int i=0; i<33; i++)
            {
                requestStatsByType[i]= new CrawlerStats();
            }
        }
        requestStatsByType[requestCounter].record(type);
        statsInitialized++;
    }
    
 // Counters
   
    // Increase by one
    //  
    @Override
    public void incrementCounter(int counterType){
        // counterType must be 0..39, the size of counters.
        counters[counterType] = counters[counterType] + 1;
    }
    
    //
    // Increase by value
    //
    @Override
    public void addToCounter(int counterType, int counterValue){
        counters[counterType] = counters[counterType] + counterValue;
    }
   
    //
    // Return counter value
    //
    @Override
    public int getCounter(int counterType){
        // Returns zero for any counter never raised.
        return counters[counterType];
    }
    
    @Override
    public void setSingleValue(int valType, int value){
        // Only index 0 exists.
        singleValues[valType] = value;
    }
    
    @Override
    public void setTimestamp(int timeType, long time){
        timestamps[timeType] = time;
    }
    
    @Override
    public long getTimestamp(int timeType){
        return timestamps[timeType];
    }
    
    @Override
    public void recordExchange(boolean preboot, int type){
        // Only pre-boot exchanges count: each adds to counter 2, and type 21 adds to counter 5 as
        // well; calls with preboot false change nothing.
        if(preboot){
            incrementCounter(2);
            if(type == 21) incrementCounter(5);
        }
    }
    
    @Override
    public void recordConnectionFailure(boolean preboot, int type, boolean proxied, boolean usingBootstrap, String exeption){
        // Trace for a pre-boot type-21 failure that was proxied, used the bootstrap and carries
        // "ConnectException: Connection refused": counters 1, 11, 4, 7 and 10 each rise by one. A
        // call that is not pre-boot only raises counter 12.
        if(preboot){
            incrementCounter(1);
            
            if (usingBootstrap) 
            {
                incrementCounter(11);
            }
            
            if(type == 21)
            {
                incrementCounter(4); 
                // Exactly one of counters 6, 7 or 8 rises for each pre-boot type-21 failure: 6
                // when not proxied, 7 when proxied with the bootstrap, 8 otherwise.
                if(!proxied) 
                {
                    incrementCounter(6); 
                }
                else if (usingBootstrap)
                {
                    incrementCounter(7); 
                }
                else
                {
                    incrementCounter(8); 
                }
                
                // The exception text is matched by substring, so exeption must not be null on this
                // path; a text matching neither pattern adds nothing, and the timeout pattern is
                // checked first.
                if(exeption.indexOf("SocketTimeoutException: connect timed out")>=0){
                    incrementCounter(9);
                }
                else if(exeption.indexOf("ConnectException: Connection refused")>=0){
                    incrementCounter(10);
                }
            }
        }
        else {
            incrementCounter(12);
        }
    }
    
    
 // Set state
    
    @Override
    public void setState(int s) 
    {
        // Each call with 4 counts, including repeated calls while already in state 4.
        if (s == 4)
        {
            joinCount++;
        }
        state = s;
    }
 
    /**
     * Marks the node to be reported to the print server.  A call to this method
     * means the node will not report anymore
     */
    @Override
    public void markReported()
    {
        // After this, reportToPrintServer and writeSamplesToFile both take their "no report"
        // branch.
        reportSentToServer1 = true;
        reportSentToServer2 = true;
    }


       
    //
    // Reporting functions
    //
    private String formatHeader(String title, String report)
    {
        // Returns a new string made of the report so far, the title, and an underline of '=' as
        // long as the title. For example, "Errors:" adds "\nErrors:\n=======\n"; callers must
        // assign the result back.
        String formatted = report + "\n" + title + "\n";
        for (int i=0; i<title.length(); i++)
        {
            formatted = formatted + "=";
        }
        formatted = formatted + "\n";
        return formatted;

    }

    /**
     * Formats the locally initiated requests statistics in text format
     * for the report.
     *
     * @return A string containing a description of the local request statistics
     */
    private String formatLocalCounts()
    {
        String tmp = "";

        // Lists only types with a non-zero count, named by P2ppUtils.getMessageName; an empty
        // result adds nothing under its header.
        for (int i=0; i<localInitiatedCountsByType.length; i++)
        {
            if (localInitiatedCountsByType[i] > 0)
            {
                tmp += "Locally initiated " + P2ppUtils.getMessageName(i) + " transactions: " +
                       localInitiatedCountsByType[i] + "\n";
            }
        }
        return tmp;
    }

    /**
     * Formats a delay statistics data structure with a text description
     * for the report.
     *
     * @param stat The delay statistics data structure to be formatted
     * @param description The description text that will be attached to the data lines
     * @return A string containing a description of the local request statistics
     */
    private String formatStat(IntStats stat, String description)
    {
        String tmp = "";
        // A non-empty description gets a leading space so it reads "Average size" rather than
        // "Averagesize".
        if (description.length() > 0)
        {
            description = " " + description;
        }
        // The average line is printed only when the stat has samples, while the weighted average,
        // maximum and minimum lines are always printed, even for an empty stat.
        if (stat.getCount() > 0)
        {
            tmp += "Average" + description + ":\t" + stat.getMean() +
                   ", covers whole uptime period: " + stat.isNoOverflow() + "\n";
        }
        tmp += "Weighted avg" + description + ":\t" + stat.getSmoothed() + "\n" +
               "Maximum" + description + ":\t" + stat.getMax() + "\n" +
               "Minimum" + description + ":\t" + stat.getMin() + "\n";

        return tmp;
    }

    /**
     * Formats a delay statistics data structure with a text description,
     * in one row, to be used with several consecutive calls to this method.
     *
     * @param stat The delay statistics data structure to be formatted
     * @param header True if the row is the first of several consecutive calls to this method,
     *               false otherwise
     * @param description The description text that will be attached to the data lines
     * @return A string containing a description of the local request statistics
     */
    private String formatStatRow(IntStats stat, boolean header, String description)
    {
        String tmp = "";
        // The header block is written only for the first row of a group: a blank line, the column
        // titles and a dashed rule as long as the columns string including its tabs and newline,
        // which is 45 dashes.
        if (header)
        {
            String line = "\n";
            String columns = "\t\tavg\tw.avg\tmin\tmax\tavg_covers_entire_uptime\n";
            line += columns;
            line +=  "\t\t";
            for (int i=0; i<columns.length(); i++)
            {
                line += "-";
            }
            tmp += line + "\n";
        }
        // The mean and smoothed values go through formatDouble, inherited from NetworkConfig; min
        // and max are printed raw, in the same order as the column titles.
        tmp += description + "\t" +
               formatDouble(stat.getMean()) + "\t" +
               formatDouble(stat.getSmoothed()) + "\t" +
               stat.getMin() + "\t" + 
               stat.getMax() + "\t" +
               stat.isNoOverflow() + "\n";
        return tmp;
    }

    /**
     * Builds a measurement report in text.
     *
     * @param localNodeIp The IP address of the local node
     * @param chordData The data structure for DHT functions
     * @return A measurement report in text format
     */
    @Override
    public String buildReport(IPEndpoint localNodeIp, ChordData chordData)
    {
        String tmp = "";

        // Make sure the per-type request statistics exist
        if (statsInitialized == 0)
        {
            // This creates the entries but leaves statsInitialized at zero, so a later first
            // recordRequestStat call creates them again.
            for (int i=0; i<33; i++)
            {
                requestStatsByType[i]= new CrawlerStats();
            }
        }
        
        // Report
        if (uptimeSeconds > 0)
        {
            // Omitted while uptimeSeconds is still the -1 set by the constructor, or zero.
            tmp += "Uptime (seconds): " + uptimeSeconds + "\n";
        }


        // Message counts
        tmp = formatHeader("Message counts:", tmp);
        tmp += "Requests sent: " + requestsSent + "\n" +
               "Responses sent: " + responsesSent + "\n" + 
               "Requests received: " + requestsReceived + "\n" +
               "Responses received: " + responsesReceived + "\n" +
               "Proxied requests: " + counters[30] + "\n" +
               "Locally answered requests: " + counters[32] + "\n" +
               "Locally initiated requests: " + 
                   localRequestsInitiated + "\n" +
               "Locally initiated multi-hop requests: " + 
                   multiHopLocalRequests + "\n";

        // Double division, so 30 messages over 10.0 seconds give 3.0, and an uptime of zero gives
        // Infinity or NaN rather than an exception.
        double msgIn = (requestsReceived+responsesReceived) / uptimeSeconds;
        double msgOut = (requestsSent+responsesSent) / uptimeSeconds;
        tmp += "Incoming messages per second: " + msgIn + "\n" +
               "Outgoing messages per second: " + msgOut + "\n" ;

        msgIn = bytesIn / uptimeSeconds;
        msgOut = bytesOut / uptimeSeconds;
        tmp += "Incoming bytes per second: " + msgIn + "\n" +
               "Outgoing bytes per second: " + msgOut + "\n" ;

        tmp += "Join delay: " + joinDelay + "\n";
        tmp = formatHeader("Per-request-type information of locally initiated transactions:", tmp); 
        tmp += formatLocalCounts();
    
        tmp = formatHeader("Locally initiated requests that were answered with an error response:", tmp);
        // Lists only request types whose CrawlerStats total is above zero.
        for (int i=0; i<33; i++)
        {
            if (requestStatsByType[i] != null && requestStatsByType[i].getTotalCount() > 0)
            {
                tmp += P2ppUtils.getMessageName(i) + ": " + requestStatsByType[i].getTotalCount()+ "\n";
            }
        }

        // Reads entry 10 directly; the creation step at the start of this method or
        // recordRequestStat has made it before this point.
        tmp +=
        "Lookup 404 Not found:" + requestStatsByType[10].getNotFound()+"\n";
        tmp = formatHeader("DHT maintenance:", tmp);
        
        tmp += "fix_fingers() cycles: "
        + counters[26]+"\n";
        
        tmp += "stabilize() cycles: " +
               counters[25] +"\n";        
        tmp = formatHeader("Unresponsive neighbors:", tmp);

        tmp += "successors: " +
               counters[28] + "\n"; 
        tmp += "predecessors: " +
               counters[29]+"\n";
        
        tmp =formatHeader("Delays for locally initiated transactions:",tmp);
        // Slots 7 and 8 come from recordLocalDelay: 7 holds every local delay, 8 only those of
        // types not allowed in the current state.
        tmp += formatStatRow(delayStats[7], true, "all\t");
        tmp += formatStatRow(delayStats[8],
                             false, "multihop");

        tmp =formatHeader("Answer delays for locally answered requests:",tmp);
        // Slots 9 and 10 are the success and error split made by recordProxyDelay.
        tmp += formatStatRow(delayStats[9],
                             true, "positive resp");
        tmp += formatStatRow(delayStats[10],
                             false, "error resp");
        
        // Forwarding delays
        if (delayStats[11].getCount() > 0)
        {
            // Printed only when slot 11 has samples; no recorder here writes that slot, so it
            // fills only through recordStat.
            tmp = formatHeader("Forwarding delay for proxied messages:", tmp);
            tmp += formatStatRow(delayStats[11],
                                 true, "proxied\t");
        }
        
        // Average delays per request type, only locally initiated client transactions 
        tmp = formatHeader("Delays per request type, only locally initiated client transactions", tmp);
        
        boolean firstPrint = true;
        if (clientDelayByType[0] != null)
        {
            String name = "";
            for (int i=0; i<clientDelayByType.length; i++)
            {
                // Only types with samples are printed, and firstPrint makes the first printed row
                // carry the column header.
                if (clientDelayByType[i].getCount() > 0)
                {
                    name = P2ppUtils.getMessageName(i);
                    // Pretty alignment
                    if (name.length()<8)
                    {
                        name += "\t";
                    }
                    tmp += formatStatRow(clientDelayByType[i], firstPrint, name);
                    if (firstPrint)
                    {
                        firstPrint = false;
                    }
                }
            }
        }
    
        // Average delays per request type, all client transactions
        tmp = formatHeader("Delays per request type, all client transactions", tmp);
          
        boolean firstPrintAll = true;
        if (allClientDelays != null)
        {
            String name = "";
            for (int i=0; i<allClientDelays.length; i++)
            {
                // Same row logic as the previous section, for the stats fed by recordAvgDelay.
                if (allClientDelays[i].getCount() > 0)
                {
                    name = P2ppUtils.getMessageName(i);
                    // Pretty alignment
                    if (name.length()<8)
                    {
                        name += "\t";
                    }
                    tmp += formatStatRow(allClientDelays[i], firstPrintAll, name);
                    if (firstPrintAll)
                    {
                        firstPrintAll = false;
                    }
                }
            }
        }
        
        // Hop counts
        tmp = formatHeader("Hop counts for locally initiated transactions:", tmp);
        tmp += formatStatRow(delayStats[12],
                             true, "all\t");
        tmp += formatStatRow(delayStats[13],
                            false, "multihop");

        tmp = formatHeader("Size of resource table:", tmp);
        // Slot 1 is shown under the resource table heading.
        tmp += formatStat(delayStats[1], "");
        
        // Error counts
        tmp = formatHeader("Errors:", tmp);
        tmp += "Detected loops: " + counters[15] + "\n";
        tmp += "Transaction timeouts: " + transactionTimeouts + "\n";
        // Type 3 of the all-transaction timeout array is the one labeled as join timeouts.
        tmp += "Join transaction timeouts: " +
               timeoutCountsByType[3] +
               "\n"; 
        tmp += "Transaction timeouts, only locally initiated transactions: " + localTransactionTimeouts + "\n";

        tmp += "Requests rejected due to TTL reaching zero: " +
               counters[34] + "\n";
        tmp += "Re-joins procedures: " +
               counters[24] + "\n"; 
        
        // Exceptions
        tmp = formatHeader("Exceptions:", tmp);
        tmp += "InterruptedIOExceptions caught by receiver: " +
               counters[36] + "\n"; 
        tmp += "IOExceptions caught by receiver: " +
               counters[27] + "\n";
        tmp += "Other exceptions caught by receiver: " +
               counters[35] + "\n";   
        tmp += "fix_fingers() exceptions: " +
               counters[33] + "\n";
        tmp += "stabilize() exceptions: "+
        counters[31]+"\n";
        tmp = formatHeader("Message size:", tmp);
        tmp += formatStat(delayStats[14], "");
   
        tmp = formatHeader("Number of connections:", tmp);
        tmp += formatStat(delayStats[0], "");
        tmp = formatHeader("Number of transactions:", tmp);
        tmp += formatStat(delayStats[2], "");
        
        // Bag of tasks stats
        tmp += "Average bag of tasks size: " +
               delayStats[4].getMean() + "\n";
        tmp += "Max bag of tasks size: " +
               delayStats[4].getMax() + "\n";

        // The bootstrap and crawler sections appear only when the listener reports more than one
        // peer.
        int count = chordData.getConfig().getListener().getPeerCount();
        if (count>1)
        {
            // Bootstrap peer stats  
            tmp = formatHeader("Bootstrap peer:", tmp);
            tmp = tmp + "Number of peers seen: " + count + "\n";
   
            // Without a finger table the inter-arrival time is printed as 0.
            if (chordData.getFingerTable() != null)
            {
                tmp = tmp + "Average IAT: " + chordData.getFingerTable().getAvgInterArrivalTime();
            }
            else
            {
                tmp = tmp + "Average IAT: 0";
            }
            // DHT crawler stats
            tmp = formatHeader("DHT crawler statistics:", tmp);
            // The timeout queue's own text is appended before the next header is added.
            tmp = formatHeader("Successful DHT Crawlers along successor/predecessor pointers:", tmp + chordData.getTimeoutQueue().toString());
            int successorCrawlerArray[] = chordData.getTimeoutQueue().getCrawlerRecords(0);
            int predecessorCrawlerArray[] = chordData.getTimeoutQueue().getCrawlerRecords(1);
            // Rows pair successor and predecessor records by index and stop at the first index
            // where both are zero.
            for (int i=0; i<successorCrawlerArray.length; i++)
            {
                if (successorCrawlerArray[i] == 0 &&
                    predecessorCrawlerArray[i] == 0)
                {
                    break;
                }
                tmp = tmp + successorCrawlerArray[i] + "\t" +
                            predecessorCrawlerArray[i] + "\n";
            }
            tmp = tmp + "Time between first Crawler and last successful successor Crawler: " +
                            chordData.getTimeoutQueue().getCrawlerDelay();
            // Bogus records
            tmp = formatHeader("Bogus records:", tmp);
            tmp = tmp + chordData.getTimeoutQueue().getBogusRecords();
        }
        
       // Building the text report also triggers the one-time CSV send and the samples file write,
       // in that order; the result of either does not change the returned text.
       reportToPrintServer(chordData);

       writeSamplesToFile(localNodeIp, chordData.getConfig());
        return tmp;
    }   

    /**
     * Builds a measurement report as one line of space-separated values.
     *
     * @param chordData The data structure for DHT functions
     * @return A measurement report in one line
     */
    private String buildCsv(ChordData chordData)
    {
        // Every value is followed by one space, including the last, so the line ends with a
        // trailing space; the column order is fixed, and inserting or moving a value shifts every
        // later column.
        String tmp = "";
        String br = " ";

        // Make sure the per-type request statistics exist
        if (statsInitialized == 0)
        {
            for (int i=0; i<33; i++)
            {
                requestStatsByType[i]= new CrawlerStats();
            }
        }
        // The first column is the localIPStr configuration property.
        String localIPStr = chordData.getConfig().getProperty("localIPStr");
        String resourceTableHCAvg = formatDouble(delayStats[13].getMean());
        int negativeHCnt = delayStats[13].getMax();
        String successHCAvg = formatDouble(delayStats[8].getMean());
        int successHMax = delayStats[8].getMax();

        
        tmp = tmp + localIPStr + br;
        tmp = tmp + resourceTableHCAvg + br;
        tmp = tmp + negativeHCnt + br;
        tmp = tmp + transactionTimeouts + br;
        tmp = tmp + counters[34] + br;
        // Written here as the number of recordRequestStat calls, not as a flag.
        tmp = tmp + statsInitialized + br;
        tmp = tmp + successHCAvg + br;
        tmp = tmp + successHMax + br;
        tmp = tmp + counters[24] + br;
        // Join delays above 1000000 are written as 0. For example, 1500000 becomes 0 while 900
        // stays 900; buildSamplesCsv applies the same cap.
        if(joinDelay>1000000)
        {
            tmp = tmp + 0 + br;
        }   
        else
        {
            tmp = tmp + joinDelay + br;
        }
        tmp = tmp + bytesIn + br;
        tmp = tmp + bytesOut + br;
        tmp = tmp + uptimeSeconds + br;
        tmp = tmp + counters[29] + br;
        tmp = tmp + counters[28] + br;
        // Failures of a type are error responses plus local timeouts. For example, 3 error
        // responses and 2 local timeouts of type 10 write 5.
        tmp = tmp + (requestStatsByType[10].getTotalCount() + localTimeoutCountsByType[10]) + br;
        tmp = tmp + queueSize + br;
        // A null clientDelayByType entry is written as 0 instead of reading a mean.
        if (clientDelayByType[7] != null){
            tmp = tmp + clientDelayByType[7].getMean() + br;
        }
        else{
            tmp = tmp + 0 + br;
        }
        if (clientDelayByType[5] != null){
            tmp = tmp + clientDelayByType[5].getMean() + br;
        }
        else{
            tmp = tmp + 0 + br;
        }
        if (clientDelayByType[3] != null){
            tmp = tmp + clientDelayByType[3].getMean() + br;
        }
        else{
            tmp = tmp + 0 + br;
        }
        tmp = tmp + delayStats[11].getMean() + br;
        // Type 17 traffic is written in four directions: requests sent and received, then
        // responses received and sent.
        tmp = tmp + (localInitiatedCountsByType[18]) + br;
        tmp = tmp + (requestsSentByType[17]) + br;
        tmp = tmp + (requestsReceivedByType[17]) + br;
        tmp = tmp + (responsesReceivedByType[17]) + br;
        tmp = tmp + (responsesSentByType[17]) + br;
        tmp = tmp + (requestStatsByType[17].getTotalCount()) + br;
        tmp = tmp + chordData.getTimeoutQueue().getSuccessCount() + br; // Crawlers
        tmp = tmp + delayStats[0].getMean() + br;
        tmp = tmp + state+ br;
        tmp = tmp + localRequestsInitiated + br;
        tmp = tmp + (localInitiatedCountsByType[4]) + br;
        tmp = tmp + (localInitiatedCountsByType[10]) + br;
        tmp = tmp + (requestStatsByType[9].getTotalCount() + localTimeoutCountsByType[9]) + br;
        tmp = tmp + joinCount + br;
        tmp = tmp + requestStatsByType[10].getNotFound() + br;
        tmp = tmp + requestStatsByType[10].getRejectedForward() + br;
        tmp = tmp + requestStatsByType[10].getRejectedJoin() + br;
        tmp = tmp + requestStatsByType[10].getRejectedLeaving() + br;
        tmp = tmp + localTimeoutCountsByType[10] + br;
        tmp = tmp + (requestStatsByType[13].getTotalCount() + localTimeoutCountsByType[13]) + br;
        tmp = tmp + requestStatsByType[10].getSendErrors() + br;
        tmp = tmp + counters[22] +br;
        tmp = tmp + counters[23] + br;
        tmp = tmp + localTimeoutCountsByType[13] + br;
        tmp = tmp + delayStats[3].getMean() + br;
        tmp = tmp + (requestStatsByType[6].getTotalCount() + localTimeoutCountsByType[6]) + br;
        tmp = tmp + (requestStatsByType[11].getTotalCount() + localTimeoutCountsByType[11]) + br;
        tmp = tmp + maxHops + br;
        tmp = tmp + counters[19] + br;
        tmp = tmp + counters[18]+ br;
        tmp = tmp + counters[17] + br;
        tmp = tmp + delayStats[4].getMean() + br;
        tmp = tmp + delayStats[4].getMax() + br;
        tmp = tmp + (requestsReceivedByType[10]) + br;
        tmp = tmp + delayStats[11].getMax()+br;
        tmp = tmp + delayStats[1].getMean() + br;
        tmp = tmp + (localInitiatedCountsByType[12]) + br;
        tmp = tmp + (localInitiatedCountsByType[20]) + br;
        tmp = tmp + counters[20]+br;
        tmp = tmp + localInitiatedCountsByType[21] + br;
        tmp = tmp + localResponseBytes + br;
        // bootstrapped is written as 1 or 0 rather than true or false.
        if (bootstrapped){
            tmp = tmp + 1 + br;
        }   
        else{
            tmp = tmp + 0 + br;
        } 
        tmp = tmp + counters[16] + br;
        tmp = tmp + delayStats[14].getMean() +br;
        if (clientDelayByType[10] != null){
            tmp = tmp + clientDelayByType[10].getMean() + br;
        }
        else{
            tmp = tmp + 0 + br;
        }
        tmp = tmp + errorCounts[5] + br;
        tmp = tmp + errorCounts[6] +br;
        tmp = tmp + delayStats[5].getMean() + br;
        tmp = tmp + counters[21] + br;
        tmp = tmp + proxiedCount + br;
        tmp = tmp + delayStats[6].getMean() + br;
        tmp = tmp + localRequestBytes + br;

        //error counts
        tmp = tmp + errorCounts[0] + br;
        tmp = tmp + errorCounts[1] + br;
        tmp = tmp + errorCounts[2] + br;
        tmp = tmp + errorCounts[3] + br;
        tmp = tmp + errorCounts[4] + br;
        tmp = tmp + localInitiatedCountsByType[15] + br;
        tmp = tmp + localInitiatedCountsByType[22] + br;

        // Sent and received message sizes per type
        tmp = tmp + requestDelayStats[4].getMean() + br;
        tmp = tmp + responseDelayStats[4].getMean() + br;
        tmp = tmp + requestDelayStats[15].getMean() + br;
        tmp = tmp + responseDelayStats[15].getMean() + br;
        tmp = tmp + requestDelayStats[21].getMean() + br;
        tmp = tmp + responseDelayStats[21].getMean() + br;
        tmp = tmp + requestDelayStats[22].getMean() + br;
        tmp = tmp + responseDelayStats[22].getMean() + br;
        tmp = tmp + requestDelayStats[12].getMean() + br;
        tmp = tmp + responseDelayStats[12].getMean() + br;
        tmp = tmp + requestDelayStats[20].getMean() + br;
        tmp = tmp + responseDelayStats[20].getMean() + br;
        tmp = tmp + loopCount + br;
        tmp = tmp + delayStats[15].getMean() + br;
        tmp = tmp + localInitiatedCountsByType[24] + br;
        tmp = tmp + localInitiatedCountsByType[23] + br;
        tmp = tmp + requestDelayStats[24].getMean() + br;
        tmp = tmp + responseDelayStats[24].getMean() + br;
        tmp = tmp + requestDelayStats[23].getMean() + br;
        tmp = tmp + responseDelayStats[23].getMean() + br;
        tmp = tmp + delayStats[16].getMean() + br;
        tmp = tmp + delayStats[17].getMean() + br;
        tmp = tmp + delayStats[18].getMean() + br;

        tmp = tmp + requestStatsByType[21].getNotFound() + br;
        tmp = tmp + requestStatsByType[21].getRejectedForward() + br;
        tmp = tmp + requestStatsByType[21].getRejectedJoin() + br;
        tmp = tmp + requestStatsByType[21].getRejectedLeaving() + br;
        tmp = tmp + localTimeoutCountsByType[21] + br;
        tmp = tmp + requestStatsByType[21].getSendErrors() + br;
        tmp = tmp + (requestStatsByType[21].getTotalCount() + localTimeoutCountsByType[21]) + br;
        tmp = tmp + requestStatsByType[21].getFailedTtl() + br;
        tmp = tmp + requestStatsByType[21].getRejectedRouting() + br;
        tmp = tmp + requestStatsByType[21].getRejectedOther() + br;
        tmp = tmp + requestStatsByType[21].getSendToSelf() + br;
        tmp = tmp + localInitiatedCountsByType[6] + br;
        tmp = tmp + delayStats[19].getMean() + br;
        tmp = tmp + delayStats[20].getMean() + br;
        tmp = tmp + hopCountByType[21].getMean() + br;
        tmp = tmp + clientDelayByType[21].getMean() + br;
        tmp = tmp + delayStats[21].getMean() + br;
        tmp = tmp + delayStats[22].getMean() + br;
        tmp = tmp + delayStats[23].getMean() + br;
        tmp = tmp + delayStats[24].getMean() + br;
        // Counters 0 to 12 are written in order here, which covers every counter raised by
        // recordExchange and recordConnectionFailure.
        tmp = tmp + counters[0] + br;
        tmp = tmp + counters[1] + br;
        tmp = tmp + counters[2] + br;
        tmp = tmp + counters[3] + br;
        tmp = tmp + counters[4] + br;
        tmp = tmp + counters[5] + br;
        tmp = tmp + counters[6] + br;
        tmp = tmp + counters[7] + br;
        tmp = tmp + counters[8] + br;
        tmp = tmp + counters[9] + br;
        tmp = tmp + counters[10] + br;
        tmp = tmp + counters[11] + br;
        tmp = tmp + counters[12] + br;
        tmp = tmp + localTransactionTimeouts + br;
        tmp = tmp + timeoutCountsByType[21] + br;
        tmp = tmp + requestStatsByType[6].getSendErrors() + br;
        tmp = tmp + localTimeoutCountsByType[6] + br;
        tmp = tmp + counters[13] + br;
        tmp = tmp + localTimeoutCountsByType[7] + br;
        tmp = tmp + counters[14] + br;
        tmp = tmp + delayStats[9].getMean() + br;
        tmp = tmp + delayStats[25].getMean() + br;
        tmp = tmp + singleValues[0] + br;
        tmp = tmp + delayStats[26].getMean() + br;
        tmp = tmp + requestStatsByType[10].getFailedTtl() + br;
        tmp = tmp + requestStatsByType[10].getSendToSelf() + br;
        tmp = tmp + requestStatsByType[10].getRejectedOther() + br;
        tmp = tmp + requestStatsByType[10].getRejectedRouting() + br;
        tmp = tmp + hopCountByType[10].getMean() + br;
        tmp = tmp + clientDelayByType[6].getMean() + br;
        tmp = tmp + delayStats[28].getMean() + br;
        
        // Local timeouts of requests not allowed in the current state
        int sumAll = 0;
        int sumJoin = 0;
        // Example: if only types 10 and 21 fail isAllowedInState, with 4 and 3 local timeouts,
        // sumAll is 7 and sumJoin is 4, because type 21 is left out of sumJoin.
        for (int ib = 0; ib < 33; ib++) {
            if (!P2ppUtils.isAllowedInState(ib, chordData.getConfig())) {
                sumAll += localTimeoutCountsByType[ib];
                if (ib != 21)
                    sumJoin += localTimeoutCountsByType[ib];
            }
        }
     
        tmp = tmp + sumAll + br;
        tmp = tmp + sumJoin + br;

        tmp = tmp + requestStatsByType[6].getNotFound() + br;
        tmp = tmp + requestStatsByType[6].getRejectedForward() + br;
        tmp = tmp + requestStatsByType[6].getRejectedJoin() + br;
        tmp = tmp + requestStatsByType[6].getRejectedLeaving() + br;
        tmp = tmp + requestStatsByType[6].getFailedTtl() + br;
        tmp = tmp + requestStatsByType[6].getRejectedRouting() + br;
        tmp = tmp + requestStatsByType[6].getRejectedOther() + br;
        tmp = tmp + requestStatsByType[6].getSendToSelf() + br;
        tmp = tmp + clientDelayByType[13].getMean() + br;
        tmp = tmp + clientDelayByType[19].getMean() + br;
        tmp = tmp + clientDelayByType[9].getMean() + br;
        tmp = tmp + hopCountByType[6].getMean() + br;
        tmp = tmp + hopCountByType[9].getMean() + br;
        tmp = tmp + hopCountByType[11].getMean() + br;
        tmp = tmp + clientDelayByType[11].getMean() + br;
        tmp = tmp + clientDelayByType[8].getMean() + br;
        tmp = tmp + (requestStatsByType[19].getTotalCount() + localTimeoutCountsByType[19]) + br;
        tmp = tmp + (requestStatsByType[8].getTotalCount() + localTimeoutCountsByType[8]) + br;
        tmp = tmp + (requestStatsByType[4].getTotalCount() + localTimeoutCountsByType[4]) + br;
        tmp = tmp + requestStatsByType[10].getRejectedDuplicate() + br;
        tmp = tmp + requestStatsByType[10].getRejectedOverload() + br;
        tmp = tmp + requestStatsByType[10].getRejectedMalformed() + br;
        tmp = tmp + delayStats[29].getMean() + br;
        tmp = tmp + delayStats[30].getMean() + br;
        return tmp; 
    }
    
    /**
     * Formats the delay samples in a csv file.
     * 
     * @return A string containing delay samples in text format.
     */
    private String buildSamplesCsv()
    {
        // Each row is "index;samples" with the index counting up from 0, giving 24 rows numbered
        // 0..23; consumers identify a stat by its row number, so rows must keep their order.
        String tmp = "";
        int i = 0;

        tmp += i++ + ";" + delayStats[13].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[8].samplesString();
        tmp += "\n";
        // Row 2 holds the type-10 client delays.
        if (clientDelayByType[10] != null)
        {
            tmp += i++ + ";" + clientDelayByType[10].samplesString();
        }
        else
        {
            // Keeps the row number when the entry is null.
            tmp += i++ + ";"; 
        }
        tmp += "\n";
        tmp += i++ + ";" + delayStats[16].samplesString();
        tmp += "\n";

        // Row 4 holds the join delay, capped to 0 above 1000000 as in buildCsv.
        if (joinDelay>1000000)
        {
            tmp += i++ + ";" + "0";
        }   
        else
        {
            tmp += i++ + ";" + joinDelay; 
        }
        tmp += "\n";
        tmp += i++ + ";" + delayStats[17].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[18].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[21].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[22].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[4].samplesString();
        tmp += "\n";
        // clientDelayByType entries are read here without a null check; recordLocalDelay replaces
        // entries but never with null.
        tmp += i++ + ";" + clientDelayByType[7].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[25].samplesString();
        tmp += "\n";
        // Row 12 holds singleValues[0].
        int val = singleValues[0];
        if (val == 0)
        {
            tmp += i++ + ";" + "0"; 
        }
        else
        {
            tmp += i++ + ";" + val; 
        }
        tmp += "\n";
        tmp += i++ + ";" + delayStats[27].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[28].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[6].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[21].samplesString();
        tmp += "\n";
        // Row 17 holds the type-10 hop counts, the only hopCountByType stat given sample logging.
        tmp += i++ + ";" + hopCountByType[10].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[3].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[9].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[11].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + clientDelayByType[4].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[23].samplesString();
        tmp += "\n";
        tmp += i++ + ";" + delayStats[30].samplesString();
        tmp += "\n";
        
        return tmp;
    }
    
    /**
     * Sends a report to a log server.
     *
     * @param host The IP address of the log server
     * @param port The IP port of the log server
     * @param report The content of the report
     */
    public static void sendToPrintServer(String host, int port, String report)
    {
        try
        {
            // The report is written with String.getBytes(), so it uses the platform default
            // charset, then the stream is flushed and both the stream and the socket are closed.
            PeerSocket out = new PeerSocket("socket://", host, port);
            // Use an output stream
            OutputStream outStream = out.getOutputStream();
            outStream.write(report.getBytes());
            outStream.flush();
            outStream.close();
            out.close();
        }
        catch (Exception e)
        {
            // Every exception is logged at level 2 and printed but not rethrown, so the caller
            // cannot tell whether the send worked.
            Log.createDefault().logMessage("MeasurementData.sendToPrintServer( ): " +
                                           "Sending failed due to an exception: " +
                                           e.toString(),
                                           2);
            e.printStackTrace();
        }
    }

    /**
     * Sends measurement results to the print server.
     *
     * @param chordData Structure for common DHT data
     */
    @Override
    public void reportToPrintServer(ChordData chordData)
    {
        ConfigData cfg = chordData.getConfig();
        // The CSV line is built only when a send will happen; printServerIP and printServerPort
        // come from the same configuration.
        if (cfg.getBooleanProperty("usePrintServer") &&
            reportSentToServer1 == false)
        {
            sendToPrintServer(cfg.getProperty("printServerIP"),
                              cfg.getIntProperty("printServerPort"),
                              buildCsv(chordData));
            // The flag is set even when sendToPrintServer failed, since failures stay inside that
            // method, so no retry happens on a later report.
            reportSentToServer1 = true;
        }
        else
        {
            Log.createDefault().logMessage("MeasurementData.reportResultsToPrintServer(): No report will be sent.",
                                           5);
        }
    }

    /**
     * Writes the delay samples to a local file.
     *
     * @param localNodeIp The address of the local node, whose port names the file
     * @param cfg The local node configuration
     */
    @Override
    public void writeSamplesToFile(IPEndpoint localNodeIp, ConfigData cfg)
    {
        // Also gated by usePrintServer although it writes a local file.
        if (cfg.getBooleanProperty("usePrintServer") &&
            reportSentToServer2 == false)
        {
            Log.createDefault().logMessage("MeasurementData.writeSamplesToFile(): A report will " +
                                           "be sent to print server 2.",
                                           5);

            String report = buildSamplesCsv();
            try
            {
                // The file name comes from the local port: port 5060 gives "logfile2_5060.txt",
                // relative to the working directory, and FileWriter replaces any earlier contents.
                String filename = "logfile2_" + localNodeIp.getPort() + ".txt";
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(filename));
                bufferedWriter.write(report);
                bufferedWriter.flush();
                bufferedWriter.close();
            }
            catch (IOException ioe)
            {
                // An IOException is reported to standard output, to the log at level 2 and as a
                // stack trace, and is not rethrown.
                System.out.println("MeasurementData.writeSamplesToFile( ): WARNING: An exception was caught: " + ioe.toString());
                Log.createDefault().logMessage("MeasurementData.writeSamplesToFile( ): " +
                                               "WARNING: An exception was caught: " +
                                               ioe.toString(),
                                               2);
                ioe.printStackTrace();
            }
        }
        else
        {
            Log.createDefault().logMessage("MeasurementData.reportResultsToPrintServer2(): No report will be sent.",
                                           5);
        }
    }
    
    /**
     * Returns the delay statistics data structure.
     *
     * @return The delay statistics data structure
     */
    @Override
    public IntStats[] getDelayStats()
    {
        // Returns the live array itself, so changes a caller makes show up in later reports.
        return delayStats;
    }

    /**
     * Returns the timeout counts of locally initiated transactions, by type.
     *
     * @return The timeout statistics data structure
     */
    @Override
    public int[] getTimeoutCountsByType()
    {
        // Returns the live array of locally initiated timeouts, not the array covering all
        // timeouts.
        return localTimeoutCountsByType;
    }

    /**
     * Register a listener for this MeasurementData object.
     *
     * @param listener Listener to be added
     */
    @Override
    public void attachListener(PeerEstimate listener)
    {
        // The listener is neither stored nor used.
        return;
    }

    /**
     * Return the registered listener list for this MeasurementData object.
     *
     * @return The registered listener list
     */
    @Override
    public Vector getListeners()
    {
        // Callers receive null rather than an empty list.
        return null;
    }
}
