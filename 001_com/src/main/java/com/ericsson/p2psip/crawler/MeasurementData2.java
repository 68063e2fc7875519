package com.ericsson.p2psip.crawler;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * Collects traffic, request, response and timing statistics. Most counters and arrays are
 * recreated by reset( ), and several per-type tables are cleared lazily by the first call that
 * uses them after a reset.
 */
public class MeasurementData2 extends MeasurementData
{

    private long             receivedBytes;

    private long             sentBytes;

    /**
     * Total number of bytes sent in messages for which P2ppUtils.isForwardable( ) holds.
     */
    private long             sentBytesInDialog;

    private long             sentBytesOutDialog;

    private long             receivedBytesInDialog;

    private long             receivedBytesOutDialog;

    /**
     * Total number of calls to incrementTransactionTimeouts( ) since the last reset.
     */
    private int              updateCount;

    private int              responseCount;

    /**
     * Total number of calls to incrementLocallyInitiatedTransactions( ) since the last reset.
     */
    private int              requestCount;

    /**
     * Per-type counts updated by incrementLocallyInitiatedTransactions( ). Cleared on the first call after a reset.
     */
    private int[]            hopCounts;

    private int[]            requestTypeCounts;

    /**
     * Per-type counts of the responses passed to incrementTransactionTimeouts( ). Cleared on the first response
     * after a reset.
     */
    private int[]            responseCodeCounts;

    /**
     * Counters for events, each event identified by its index.
     */
    private int[]            rawCounters;

    private long             joinDelayTotal;

    private long             fastStartTotal;

    private long             uptimeTotal;

    private long             measurementEndTotal;

    private long             sentBytesTotalAlt;

    private long             receivedBytesTotalAlt;

    private int              measurementCount;

    private CrawlerStats[]   hopTallies;

    private int              hopCountResets;

    private long             lastTimestamp;

    private Average         elapsedAccumulator;

    /**
     * Number of bytes sent, indexed by message type.
     */
    private int[]            sentBytesByType;

    /**
     * Hop counts per request type, recorded by recordHopAccumulators( ).
     */
    private Average[]       responseHopAccumulators;

    /**
     * Statistics accumulators, each identified by its index.
     */
    private Average[]       hopAccumulators;

    /**
     * Per request type statistics recorded by updateAvgDelayForLocallyInitiatedRequests( ). The entries are null until the
     * first call of updateAvgDelayForLocallyInitiatedRequests( ) after a reset.
     */
    private Average[]       statusAccumulators;

    public MeasurementData2()
    {
        this.reset();
    }

    public void reset( )
    {
        this.receivedBytes = 0;
        this.sentBytes = 0;
        this.updateCount = 0;
        this.responseCount = 0;
        this.requestCount = 0;
        this.hopCountResets = 0;
        this.sentBytesInDialog = 0;
        this.receivedBytesInDialog = 0;
        this.sentBytesOutDialog = 0;
        this.receivedBytesOutDialog = 0;
        this.joinDelayTotal = 0;
        this.fastStartTotal = 0;
        this.sentBytesTotalAlt = 0;
        this.receivedBytesTotalAlt = 0;
        this.uptimeTotal = 0;
        this.measurementEndTotal = 0;
        this.measurementCount = 0;
        // A negative timestamp marks "no previous event", so the first recordTimestamp( ) after a
        // reset only stores the time and adds no interval.
        this.lastTimestamp = -1;
        this.elapsedAccumulator = new Average( );

        // The per-type tables have 33 entries, so types 0 to 32 are valid indices; callers outside
        // that range get an ArrayIndexOutOfBoundsException here.
        this.sentBytesByType = new int[33];

        for( int i = 0; i < 33; i++ )
        {
            this.sentBytesByType[i] = 0;
        }
        this.rawCounters = new int[40];
        this.hopCounts = new int[33];
        this.requestTypeCounts = new int[33];
        this.responseCodeCounts = new int[33];
        // The entries stay null until the first incrementFailedLocallyInitiatedRequests( ) after a reset creates them, which
        // is why getHopTally( ) tests measurementCount before it reads them.
        this.hopTallies = new CrawlerStats[33];

        this.responseHopAccumulators = new Average[33];

        for( int i = 0; i < 33; i++ )
        {
            this.responseHopAccumulators[i] = new Average( );
        }
        // This table has 32 entries rather than 33, so index 32 is out of range for
        // updateAverage( ) and getHopAccumulator( ).
        this.hopAccumulators = new Average[32];

        for( int i = 0; i < 32; i++ )
        {
            this.hopAccumulators[i] = new Average( );
        }

        // Left null on purpose; updateAvgDelayForLocallyInitiatedRequests( ) fills the table when accumulator 7 is still empty,
        // and getStatusAccumulator( ) returns null until then.
        this.statusAccumulators = new Average[33];

        for( int i = 0; i < 33; i++ )
        {
            this.statusAccumulators[i] = null;
        }
    }

    public void resetAll( )
    {
        this.reset( );
    }

    /**
     * Counts an update of the given type. The per-type counters are cleared on the first call after
     * a reset.
     * 
     * @param isResponse
     *            True if the update is a response; it is then also counted in responseCodeCounts.
     * 
     * @param isFromDialog
     *            Together with isResponse and type 10, increments raw counter 38.
     */
    @Override
    public void incrementTransactionTimeouts( boolean isResponse, int hops, boolean isFromDialog )
    {
        // updateCount and responseCount are zero only straight after a reset, so each clear runs
        // once per reset. The arrays are already fresh from reset( ), so these loops repeat that
        // work.
        if( this.updateCount == 0 )
        {
            for( int i = 0; i < this.requestTypeCounts.length; i++ )
            {
                this.requestTypeCounts[i] = 0;
            }
        }

        if( this.responseCount == 0 )
        {
            for( int i = 0; i < this.responseCodeCounts.length; i++ )
            {
                this.responseCodeCounts[i] = 0;
            }
        }
        this.updateCount++;

        if( isResponse )
        {
            this.responseCount++;
            // The type doubles as an array index; values outside 0 to 32 are counted in the totals
            // but not in any per-type slot.
            if( hops >= 0 && hops < 33 )
            {
                this.responseCodeCounts[hops]++;
            }

            if( hops == 10 && isFromDialog )
            {
                this.incrementCounter( 38 );
            }
        }

        // Every update is counted by type here, whether or not it is a response.
        if( hops >= 0 && hops < 33 )
        {
            this.requestTypeCounts[hops]++;
        }
    }

    /**
     * Returns the value of the responseCodeCounts array stored for this MeasurementData object at a
     * given index.
     * 
     * @param index
     *            Index of value to return.
     * 
     * @return Number of responses counted at the given index.
     */
    public int getResponseCount( int index )
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to 32.
        return this.responseCodeCounts[index];
    }

    /** Returns the value of requestCount. */
    public int getRequestCount( )
    {
        return this.requestCount;
    }

    /** Sum over all responses */
    public int getTotalResponses( )
    {
        int sum = 0;

        // Equals responseCount whenever every response type passed was in range 0 to 32, since
        // out-of-range types are not tallied.
        for( int i = 0; i < this.responseCodeCounts.length; i++ )
        {
            sum = sum + this.responseCodeCounts[i];
        }
        return sum;
    }

    public int getMeasurementCount( )
    {
        return this.measurementCount;
    }

    /**
     * Method that adds the number of sent bytes (given by amount) to the total number of sent
     * bytes.
     * 
     * @param messageType
     *            Message type identifier. Used to store the total number of sent bytes for the given
     *            message type in the array sentBytesByType.
     */
    @Override
    public void incrementRequestsSent( int amount, int messageType, int instanceId )
    {
        this.sentBytes = this.sentBytes + amount;
        // messageType is not range-checked, so it must lie in 0 to 32.
        this.sentBytesByType[messageType] = this.sentBytesByType[messageType] + amount;

        // Every byte goes into exactly one of the in-dialog and out-of-dialog totals, so their sum
        // always equals sentBytes.
        if( P2ppUtils.isMaintenanceMessage( messageType, instanceId ) )
        {
            this.sentBytesInDialog = this.sentBytesInDialog + amount;
        }
        else
        {
            this.sentBytesOutDialog += amount;
        }
        this.recordTimestamp( );
    }

    /** Returns the value of the sentBytesByType array at the given index. */
    public int getSentBytesByType( int index )
    {
        return this.sentBytesByType[index];
    }

    @Override
    public void incrementResponsesSent( int amount, int method )
    {
        this.sentBytes += amount;
        this.sentBytesByType[method] += amount;

        // An instance id of -1 is passed when the caller has none.
        if( P2ppUtils.isMaintenanceMessage( method, -1 ) )
        {
            this.sentBytesInDialog += amount;
        }
        else
        {
            this.sentBytesOutDialog += amount;
        }
        this.recordTimestamp( );
    }

    @Override
    public void incrementRequestsReceived( int amount, int method, int instanceId )
    {
        this.receivedBytes += amount;

        // As with sent bytes, the in-dialog and out-of-dialog totals always add up to
        // receivedBytes.
        if( P2ppUtils.isMaintenanceMessage( method, instanceId ) )
        {
            this.receivedBytesInDialog += amount;
        }
        else
        {
            this.receivedBytesOutDialog += amount;
        }
    }

    @Override
    public void incrementResponsesReceived( int amount, int method )
    {
        this.receivedBytes += amount;

        if( P2ppUtils.isMaintenanceMessage( method, -1 ) )
        {
            this.receivedBytesInDialog += amount;
        }
        else
        {
            this.receivedBytesOutDialog += amount;
        }
    }

    /**
     * Clears the hopCounts array when first called after a reset, then counts the given type in it.
     */
    @Override
    public void incrementLocallyInitiatedTransactions( int requestHops )
    {
        // The clear runs only on the first request after a reset. hopCountResets goes up once per
        // cleared slot, so a single clear adds 33.
        if( this.requestCount == 0 )
        {
            for( int i = 0; i < this.hopCounts.length; i++ )
            {
                this.hopCounts[i] = 0;
                this.hopCountResets++;
            }
        }

        if( requestHops >= 0 && requestHops < 33 )
        {
            this.hopCounts[requestHops] += 1;
        }
        this.requestCount += 1;
    }

    /**
     * Returns the value of the hopCounts array stored for this MeasurementData object at the
     * given index.
     * 
     * @param index
     *            Index of value to return.
     * 
     * @return Number counted by incrementLocallyInitiatedTransactions( ) for the given index.
     */
    public int getRequestTypeCount( int index )
    {
        return this.hopCounts[index];
    }

    /**
     * This method adds the given value to the Average accumulator given by the index.
     * 
     * @param index
     *            Index into the hopAccumulators array
     */
    @Override
    public void updateAverage( int index, int hops )
    {
        // index must lie in 0 to 31. The array holds 32 entries, not 33.
        this.hopAccumulators[index].update( hops );
    }

    /**
     * Returns an Average object from the statusAccumulators array.
     * 
     * @param index
     *            Index of the Average object to return.
     * 
     * @return Returns the Average object at statusAccumulators[index], or null if not initialized.
     */
    public Average getStatusAccumulator( int index )
    {
        if( this.statusAccumulators == null )
        {
            return null;
        }
        return this.statusAccumulators[index];
    }

    /**
     * This method adds a message delay to the accumulators.
     * 
     * @param messageDelay
     *            Delay value to record.
     * 
     * @param requestType
     *            Request type of sent or received request.
     * 
     * @param responseCode
     *            Response code of first response.
     * 
     * @param md
     *            Configuration passed to P2ppUtils.isAllowedInState( ).
     */
    @Override
    public void updateAvgDelayForLocallyInitiatedRequests( int messageDelay, int requestType, int responseCode, ConfigData md )
    {
        // An empty accumulator 7 means this is the first status since a reset, because this method
        // is the only one that adds to slot 7 here. The per-type accumulators are created then,
        // before the add below.
        if( this.hopAccumulators[7].getTimesIncremented( ) == 0 )
        {
            for( int i = 0; i < this.statusAccumulators.length; i++ )
            {
                this.statusAccumulators[i] = new Average( );
            }
        }
        this.hopAccumulators[7].update( messageDelay );

        // Only types that P2ppUtils.isAllowedInState( ) rejects feed the shared accumulators.
        // Response code 200 and types 10 and 21 pick which extra slots also get the delay.
        if( P2ppUtils.isAlwaysLocallyServedRequestType( requestType, md ) == false )
        {
            this.updateAverage( 8, messageDelay );

            if( responseCode == P2ppConstants.OK )
            {
                this.updateAverage( 19, messageDelay );

                if( requestType == P2ppConstants.LOOKUP_OBJECT )
                {
                    this.updateAverage( 23, messageDelay );
                }

                if( requestType != P2ppConstants.SELF_LOOKUP )
                {
                    this.updateAverage( 24, messageDelay );
                }
            }
            else if( requestType == P2ppConstants.LOOKUP_OBJECT )
            {
                this.updateAverage( 26, messageDelay );
            }

            if( requestType != P2ppConstants.SELF_LOOKUP )
            {
                this.updateAverage( 22, messageDelay );
            }
        }

        // This index needs statusAccumulators to be filled already, which the check on accumulator
        // 7 above ensures after a reset.
        if( requestType >= 0 && requestType < 33 )
        {
            this.statusAccumulators[requestType].update( messageDelay );
        }
    }

    /**
     * This method is used for updating the hop-count for a response to locally initiated requests.
     * Hop counts larger than 32 are logged and ignored.
     * 
     * @param hops
     *            Number of hops of the request that is updated
     * 
     * @param requestMethod
     *            Method of sent or received request.
     * 
     * @param responseCode
     *            Response code of first response.
     * 
     * @param md
     *            Configuration passed to P2ppUtils.isAllowedInState( ).
     */
    @Override
    public void updateHopCountOfLocallyInitiatedRequests( int hops, int requestMethod, int responseCode, ConfigData md )
    {
        // The limit is 32 because responseHopAccumulators has 33 entries, so 32 is the largest
        // index it takes.
        if( hops > 32 )
        {
            String logMessage =
                "MeasurementData.updateHopCountOfLocallyInitiatedRequests( ): WARNING: "
                    + "Hop count is larger than maximum: " + hops;
            P2pSipLogger.getInstance( ).logWithoutTimestamp( logMessage, 2 );
        }
        else
        {
            this.hopAccumulators[12].update( hops );

            if( P2ppUtils.isAlwaysLocallyServedRequestType( requestMethod, md ) == false )
            {
                this.recordHopAccumulators( hops, responseCode, requestMethod );

                if( requestMethod != 21 )
                {
                    this.hopAccumulators[21].update( hops );
                }
            }
        }
    }

    /**
     * A private method that adds the given hops value to the hop accumulators and to the
     * per-method array responseHopAccumulators.
     * 
     * Used by recordRequestHops.
     * 
     * @param hops
     *            Number of hops added to the hop accumulators.
     * 
     * @param responseCode
     *            Response code of first response.
     * 
     * @param methodId
     *            Request type of sent or received request.
     */
    private void recordHopAccumulators( int hops, int responseCode, int methodId )
    {
        this.hopAccumulators[13].update( hops );

        if( responseCode == P2ppConstants.OK )
        {
            this.hopAccumulators[20].update( hops );

            if( methodId == 10 )
            {
                this.hopAccumulators[29].update( hops );
            }
        }
        // methodId is not range-checked, so it must lie in 0 to 32.
        this.responseHopAccumulators[methodId].update( hops );
    }

    /**
     * This method adds a tally value. The CrawlerStats instances are created the first time
     * this method is called after a reset.
     * 
     * @param index
     *            Index into the hopTallies array at which to record the value.
     */
    @Override
    public void incrementFailedLocallyInitiatedRequests( int index, int hops )
    {
        // measurementCount is zero only after a reset, so the stats objects are created once
        // before the first record.
        if( this.measurementCount == 0 )
        {
            for( int i = 0; i < 33; i++ )
            {
                this.hopTallies[i] = new CrawlerStats( );
            }
        }
        this.hopTallies[index].record( hops );
        this.measurementCount++;
    }

    /**
     * Returns the total count of the CrawlerStats object identified by the given index.
     * 
     * @param index
     *            Index into the hopTallies array for which to return the total count.
     */
    public int getHopTally( int index )
    {
        int value = 0;

        // Returns 0 before the first tally, when the hopTallies entries are still null.
        if( this.measurementCount == 0 )
        {
            value = 0;
        }
        else
        {
            value = this.hopTallies[index].getTotalCount( );
        }
        return value;
    }

    @Override
    public void incrementCounter( int i )
    {
        this.rawCounters[i]++;
    }

    @Override
    public void incrementCounter( int i, int value )
    {
        this.rawCounters[i] = this.rawCounters[i] + value;
    }

    @Override
    public int getCounter( int i )
    {
        return this.rawCounters[i];
    }

    public long getSentBytes( )
    {
        return this.sentBytes;
    }

    public long getReceivedBytes( )
    {
        return this.receivedBytes;
    }

    public long getSentBytesInDialog( )
    {
        return this.sentBytesInDialog;
    }

    public long getReceivedBytesInDialog( )
    {
        return this.receivedBytesInDialog;
    }

    public long getSentBytesOutDialog( )
    {
        return this.sentBytesOutDialog;
    }

    public long getReceivedBytesOutDialog( )
    {
        return this.receivedBytesOutDialog;
    }

    public void addJoinDelay( int delay )
    {
        this.recordTimestamp( );
        this.joinDelayTotal = this.joinDelayTotal + delay;
    }

    public void addFastStart( int delay )
    {
        this.fastStartTotal = this.fastStartTotal + delay;
    }

    public long getJoinDelayTotal( )
    {
        return this.joinDelayTotal;
    }

    public long getFastStartTotal( )
    {
        return this.fastStartTotal;
    }

    @Override
    public void setPingRTT( int actualHop )
    {
    }

    @Override
    public void updateAvgDelayForAllClientTransactions( int effectiveHop, int expectedHop )
    {
    }

    public void addUptime( int uptime )
    {
        this.recordTimestamp( );
        this.uptimeTotal = this.uptimeTotal + uptime;
    }

    public void addMeasurementEnd( int measurementEnd )
    {
        this.measurementEndTotal = this.measurementEndTotal + measurementEnd;
    }

    @Override
    public void updateAnswerDelayOfLocallyAnsweredRequests( int actualHop, int effectiveHop, int expectedHop )
    {
    }

    @Override
    public String getStatistics( IPEndpoint nodeAddress, ChordData nodeInfo )
    {
        return "";
    }

    /**
     * Records the time elapsed since the previous call in elapsedAccumulator. The first call
     * after a reset only stores the current time.
     */
    private void recordTimestamp( )
    {
        long now = TimerFacade.currentTime();

        if (this.lastTimestamp < 0)
        {
           this.lastTimestamp = now;
           return;
        }

        // The narrowing cast assumes the gap between events fits in an int.
        int diff = (int) (now - this.lastTimestamp);
        this.elapsedAccumulator.update(diff);
        this.lastTimestamp = now;
     }

    @Override
    public void reportResultsToPrintServer( ChordData value )
    {
    }

    @Override
    public void writeSamplesToFile( IPEndpoint endpoint, ConfigData md )
    {
    }

    @Override
    public Average[] getAverages( )
    {
        return this.hopAccumulators;
    }

    public Average getHopAccumulator( int index )
    {
        return this.hopAccumulators[index];
    }

    public int getElapsedMillis( )
    {
        // The mean interval is truncated toward zero to whole units. For example, a mean of 12.7
        // returns 12.
        return (int) this.elapsedAccumulator.getAverage();
    }

    @Override
    public int[] getTimeoutsOfLocallyInitReqs( )
    {
        return null;
    }

    @Override
    public void addSelfTuningRecord( SelfTuningRecord peerEstimate )
    {
    }

    @Override
    public void setJoinResult( int index )
    {
    }

    @Override
    public void incrementExceptionsAtSend( boolean b, int value )
    {
    }

    @Override
    public void incrementIOExceptionsAtSend( boolean flag, int methodId, boolean otherFlag, boolean lastFlag, String text )
    {
    }

    @Override
    public void setLongOneTimeEventValue( int eventId, long timestamp )
    {
    }

    @Override
    public void setLeaveSentToFirstSuccessorFailed( int expectedC )
    {
    }

    @Override
    public long getLongOneTimeEventValue( int id )
    {
        return 0;
    }

    public long getMeasurementEndTotal( )
    {
        return this.measurementEndTotal;
    }

    @Override
    public void updateAvgPredListEmptyTime( int delayThreshold )
    {
    }

    @Override
    public void updateAvgSuccListEmptyTime( int value )
    {
    }

    @Override
    public void incrementCallResultCounters( int hops )
    {
    }

    @Override
    public void setOneTimeEventValue( int index, int value )
    {
    }

    @Override
    public void disableReportSending( )
    {
    }

    public void addSentBytesTotal( int sentBytes )
    {
        this.sentBytesTotalAlt += sentBytes;
        this.recordTimestamp( );
    }

    public void addReceivedBytesTotal( int receivedBytes )
    {
        this.receivedBytesTotalAlt += receivedBytes;
    }

    public long getSentBytesTotal( )
    {
        return this.sentBytesTotalAlt;
    }

    public long getReceivedBytesTotal( )
    {
        return this.receivedBytesTotalAlt;
    }

    public long getUptimeTotal( )
    {
        return this.uptimeTotal;
    }

    @Override
    public Vector getSelfTuningRecords( )
    {
        return null;
    }

}
