package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MySocket;
import com.ericsson.p2psip.util.P2ppUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class FullMeasurementData is capable of storing several kinds of
 * statistical data. It also allows the calculation of average and
 * maximum value of a set of samples of a parameter.
 */
public class FullMeasurementData extends MeasurementData {


    /**
     * Total number of requests sent by this peer.
     */
    private int requestsSent = 0;

    /**
     * Maintains the number of responses sent by this peer.
     */
    private int responsesSent = 0;

    /**
     * Total number of requests received by this peer.
     */
    private int requestsReceived = 0;

    /**
     * Maintains the number of responses received by this peer.
     */
    private int responsesReceived = 0;

    /**
     * Total number of bytes in all sent messages.
     */
    private long bytesSent = 0;

    /**
     * Total number of bytes in all received messages.
     */
    private long bytesReceived = 0;

    /**
     * Total number of transactions that timed out at the client side.
     */
    private int transactionTimeouts = 0;

    /**
     * Number of transaction timeouts, for each request type.
     */
    private int[] transactionTimeoutsArray = new int[33];

    /**
     * Number of transaction timeouts, for each request type,
     * for only locally initiated transactions.
     */
    private int[] locallyInitTransactionTimeoutsArray = new int[33];

    /**
     * Total number of transactions that timed out in this peer,
     * for only locally initiated transactions.
     */
    private int transactionTimeoutsForLocallyInitiatedTransactions = 0;

    /**
     * Total number of transactions initiated by this peer.
     */
    private int locallyInitiatedTransactionsCount = 0;

    /**
     * Number of locally initiated multi-hop transactions.
     */
    private int locallyInitiatedMultihopTransactionsCount = 0;

    /**
     * Locally initiated requests, for each request type.
     */
    private int[] locallyInitiatedTransactions = new int[33];

    /**
     * Counts number of received SIP requests for each type.
     */
    private int [] receivedRequestsArray = new int[33];

    /**
     * Counts number of received SIP responses for each request type.
     */
    private int [] receivedResponsesArray = new int[33];

    /**
     * Counts number of outgoing responses for each type of
     * request it answered to.
     */
    private int[] sentResponsesArray = new int[33];

    /**
     * Counts number of SIP requests sent by this peer for each
     * request type.
     */
    private int[] sentRequestsArray = new int[33];

    /**
     * Maintains the number of re-trials of the join procedure, i.e.
     * the number of times when the join server indicated that this
     * peer should try to join again.
     */
    private int joinRetries;

    /**
     * Maintains the number of times when the node is unable to
     * contact the first successor and sent Leave message
     * To Failed
     */
    private int leaveSentToFirstSuccessorFailed;

    /**
     * Maintains the number of times the successor node is
     * recovered from the empty predecessor list
     */
    private int timesRecoveredFromEmptyPredecessorList;

    /**
     * Maintains the number of times the successor node is
     * recovered from the empty successor list
     */
    private int timesRecoveredFromEmptySuccessorList;

    /**
     * Maintains the number of bytes used in
     * DHT maintenance
     */
    private int maintenanceBytesSent;

    /**
     * This flag indicates if the report to the print server
     * has already been sent.
     */
    private boolean reportSentToPrintServer;

    /**
     * This flag indicates if the sample file for the second print server
     * has already been written.
     */
    private boolean reportSentToPrintServer2;

    /**
     * Maintains the number of bytes received in
     * DHT maintenance
     */
    private int maintenanceBytesReceived;

    /**
     * Each element in the FailedRequestRecord array stores the
     * occurrence of requests, for a specific request type, that were answered
     * with an error response. It is possible to find the type of error response
     * for the specified request type.
     */
    private FailedRequestRecord [] failedRequests;

    /**
     * Counts the number of failed locally initiated requests; by
     * "failed", we mean that the response was an error response.
     */
    private int failedRequestCount;

    /**
     * Average calculations.
     */
    private Average[] averages;

    /**
     * Counts number of occurrences of each event type.
     */
    private int [] eventCounters;

    /**
     * Stores values of one-time events. These values can be set only
     * once per peer.
     */
    private int[] oneTimeEvents;

    /**
     * Stores values of one-time events of long type.
     * These values can be set only
     * once per peer.
     */
    private long[] oneTimeEventsLong;

    /**
     * Counts the number of times that a specific state of a call
     * was measured.
     */
    private int[] callResultCounters;

    /**
     * Delays of only locally initiated client transactions,
     * for each request type.
     */
    private Average[] avgLocalPerRequestDelays;

    /**
     * Average delays per request type, over all client transactions.
     */
    private Average[] avgPerRequestDelaysForAllRequests;

    /**
     * Average request size per request type.
     */
    private Average [] avgReqSizePerReqType;

    /**
     * Average response size per request type.
     */
    private Average [] avgRespSizePerReqType;

    /**
     * Average hop count of locally initiated requests for each request type.
     */
    private Average [] avgLocalPerRequestHopCount;

    // =========================================================

    /**
     * Constructor of class FullMeasurementData.
     */
    public FullMeasurementData() {
        uptime = -1;
        timeOfJoinProcedure = 0;
        joinResult = -1;
        joinRetries = 0;
        leaveSentToFirstSuccessorFailed = 0;
        timesRecoveredFromEmptyPredecessorList = 0;
        timesRecoveredFromEmptySuccessorList = 0;
        maintenanceBytesSent = 0;
        isFastStartPeer = false;
        reportSentToPrintServer = false;
        reportSentToPrintServer2 = false;
        maintenanceBytesReceived = 0;
        failedRequests = new FailedRequestRecord[33];
        failedRequestCount = 0;
        averages = new Average[32];

        for (int i = 0; i < 32; i++) {
            averages[i] = new Average();
        }

        // storeSamples is read from the superclass during construction. Only the indexes listed
        // here keep their samples, and createSampleFileContents reads exactly these.
        if (storeSamples) {
            averages[13].setStoreSamples(true);
            averages[8].setStoreSamples(true);
            averages[16].setStoreSamples(true);
            averages[17].setStoreSamples(true);
            averages[18].setStoreSamples(true);
            averages[21].setStoreSamples(true);
            averages[22].setStoreSamples(true);
            averages[4].setStoreSamples(true);
            averages[25].setStoreSamples(true);
            averages[27].setStoreSamples(true);
            averages[28].setStoreSamples(true);
            averages[23].setStoreSamples(true);
            averages[30].setStoreSamples(true);
        }

        pingRTT = 0;

        // The per-type delay averages start as null and are created lazily. Code that reads them
        // must either check for null or run after the first delay update.
        avgLocalPerRequestDelays = new Average[33];

        for (int i = 0; i < 33; i++) {
            avgLocalPerRequestDelays[i] = null;
        }

        avgPerRequestDelaysForAllRequests = null;
        eventCounters = new int[40];

        for (int i = 0; i < 40; i++) {
            eventCounters[i] = 0;
        }

        // Only id 0 is valid. Any other id passed to setOneTimeEventValue throws.
        oneTimeEvents = new int[1];

        for (int i = 0; i < 1; i++) {
            oneTimeEvents[i] = 0;
        }

        oneTimeEventsLong = new long[1];

        for (int i = 0; i < 1; i++) {
            oneTimeEventsLong[i] = 0;
        }

        // Valid call result ids are 0..6, and the print server message reads all seven.
        callResultCounters = new int[7];

        for (int i = 0; i < 7; i++) {
            callResultCounters[i] = 0;
        }

        avgReqSizePerReqType = new Average[33];

        for (int i = 0; i < 33; i++) {
            avgReqSizePerReqType[i] = new Average();
        }

        avgRespSizePerReqType = new Average[33];

        for (int i = 0; i < 33; i++) {
            avgRespSizePerReqType[i] = new Average();
        }

        avgLocalPerRequestHopCount = new Average[33];

        for (int i = 0; i < 33; i++) {
            avgLocalPerRequestHopCount[i] = new Average();
        }

        if (storeSamples) {
            avgLocalPerRequestHopCount[10].setStoreSamples(true);
        }
    }

    // =================================================================

    /**
     * Increments the number of transactions that timed out at the client side.
     * @param isLocal is true if this peer created this transaction.
     * @param reqType is the request type that has timed out in this transaction.
     * @param isRedir is true if during this transaction the initiator received a 302
     * redirect response.
     */
    @Override
    public void incrementTransactionTimeouts(boolean isLocal, int reqType, boolean isRedir) {
        // The arrays are cleared only while the total is still 0, before the first increment.
        // Later calls rely on the totals never returning to 0.
        if (transactionTimeouts == 0) {
            for (int i = 0; i < transactionTimeoutsArray.length; i++) {
                transactionTimeoutsArray[i] = 0;
            }
        }

        if (transactionTimeoutsForLocallyInitiatedTransactions == 0) {
            for (int i = 0; i < locallyInitTransactionTimeoutsArray.length; i++) {
                locallyInitTransactionTimeoutsArray[i] = 0;
            }
        }

        transactionTimeouts++;

        if (isLocal) {
            transactionTimeoutsForLocallyInitiatedTransactions++;
            if (reqType >= 0 && reqType < 33) {
                locallyInitTransactionTimeoutsArray[reqType]++;
            }
        }

        if (reqType >= 0 && reqType < 33) {
            transactionTimeoutsArray[reqType]++;
        }
    }


    /**
     * Increments the number of requests sent.
     * @param size is the size of this request in bytes.
     * @param reqType is the request type.
     * @param subType is SIP Event subtype, if any.
     */
    @Override
    public void incrementRequestsSent(int size, int reqType, int subType) {
        if (requestsSent == 0) {
            for (int i = 0; i < sentRequestsArray.length; i++) {
                sentRequestsArray[i] = 0;
            }
        }

        requestsSent++;

        // Index 14 holds the average size of all messages in both directions, and every send and
        // receive method feeds it.
        updateAverage(14, size);
        // also update request type-specific average
        avgReqSizePerReqType[reqType].update(size);

        bytesSent += size;

        // is maintenance message?
        if (P2ppUtils.isMaintenanceMessage(reqType, subType)) {
            maintenanceBytesSent += size;
        }

        if (reqType >= 0 && reqType < 33) {
            sentRequestsArray[reqType]++;
        }
    }


    /**
     * Sets the measured RTT value between neighbor peers.
     * This RTT value comes from pings.
     * @param value RTT in milliseconds.
     */
    @Override
    public void setPingRTT(int value) {
        pingRTT = value;
    }


    /**
     * Increments the number of responses sent.
     * @param size is the size of this response in bytes.
     * @param reqType is the request type.
     */
    @Override
    public void incrementResponsesSent(int size, int reqType) {
        if (responsesSent == 0) {
            for (int i = 0; i < sentResponsesArray.length; i++) {
                sentResponsesArray[i] = 0;
            }
        }

        responsesSent++;
        updateAverage(14, size);
        bytesSent += size;

        // is maintenance message?
        if (P2ppUtils.isMaintenanceMessage(reqType, -1)) {
            maintenanceBytesSent += size;
        }

        if (reqType >= 0 && reqType < 33) {
            sentResponsesArray[reqType]++;
        }
    }

    /**
     * Increments the number of requests received.
     * @param size is the size of this request in bytes.
     * @param reqType is the request type.
     * @param subType is the SIP Event subtype, if any.
     */
    @Override
    public void incrementRequestsReceived(int size, int reqType, int subType) {
        if (requestsReceived == 0) {
            for (int i = 0; i < receivedRequestsArray.length; i++) {
                receivedRequestsArray[i] = 0;
            }
        }

        requestsReceived++;
        updateAverage(14, size);
        bytesReceived += size;

        // is maintenance message?
        if (P2ppUtils.isMaintenanceMessage(reqType, subType)) {
            maintenanceBytesReceived += size;
        }

        if (reqType >= 0 && reqType < 33) {
            receivedRequestsArray[reqType]++;
        }
    }

    /**
     * Increments the number of responses received and updates the average size
     * of received messages.
     * @param size is the size of this response in bytes.
     * @param reqType is the request type; this refers to the request
     *  that this response refers to.
     */
    @Override
    public void incrementResponsesReceived(int size, int reqType) {
        if (responsesReceived == 0) {
            for (int i = 0; i < receivedResponsesArray.length; i++) {
                receivedResponsesArray[i] = 0;
            }
        }

        responsesReceived++;
        updateAverage(14, size);

        // also update request type-specific average
        avgRespSizePerReqType[reqType].update(size);

        bytesReceived += size;

        // is maintenance message?
        if (P2ppUtils.isMaintenanceMessage(reqType, -1)) {
            maintenanceBytesReceived += size;
        }

        if (reqType >= 0 && reqType < 33) {
            receivedResponsesArray[reqType]++;
        }
    }


    /**
     * Increments the number of transactions initiated by this peer.
     * @param reqType is the request type.
     */
    @Override
    public void incrementLocallyInitiatedTransactions(int reqType) {
        // The per-type counts are cleared only on the first call.
        if (locallyInitiatedTransactionsCount == 0) {
            for (int i = 0; i < locallyInitiatedTransactions.length; i++) {
                locallyInitiatedTransactions[i] = 0;
            }
        }

        if (reqType >= 0 && reqType < 33) {
            locallyInitiatedTransactions[reqType]++;
        }
        locallyInitiatedTransactionsCount++;
    }


    /**
     * Updates the value of an average.
     * @param id is the index of the average in the averages array.
     * @param value is the sample that will be used in the calculation of the average.
     */
    @Override
    public void updateAverage(int id, int value) {
        averages[id].update(value);
    }


    /**
     * Updates the average delay for locally initiated requests.
     * @param delayVal is the delay in milliseconds.
     * @param reqType is the request type.
     * @param respCode is the response code when the response was received.
     * @param cfgData is the configuration data of this peer.
     */
    @Override
    public void updateAvgDelayForLocallyInitiatedRequests(int delayVal, int reqType, int respCode, ConfigData cfgData) {

        // the per-request-type averages are created on the first update
        if (averages[7].getTimesIncremented() == 0) {
            for (int i = 0; i < avgLocalPerRequestDelays.length; i++) {
                avgLocalPerRequestDelays[i] = new Average();
            }

            avgLocalPerRequestDelays[10].setStoreSamples(true);
            avgLocalPerRequestDelays[7].setStoreSamples(true);
            avgLocalPerRequestDelays[6].setStoreSamples(true);
            avgLocalPerRequestDelays[21].setStoreSamples(true);
            avgLocalPerRequestDelays[3].setStoreSamples(true);
            avgLocalPerRequestDelays[9].setStoreSamples(true);
            avgLocalPerRequestDelays[11].setStoreSamples(true);
            avgLocalPerRequestDelays[4].setStoreSamples(true);
        }

        averages[7].update(delayVal);

        // Delays of request types that are always served locally update only averages[7] and the
        // per-type entry, so they stay out of the multi-hop averages.
        if (!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, cfgData)) {
            // Update delay average for multi-hop requests
            updateAverage(8, delayVal);

            if (respCode == P2ppConstants.OK) {
                updateAverage(19, delayVal);
                if (reqType == P2ppConstants.LOOKUP_OBJECT) {
                    updateAverage(23, delayVal);
                }
                if (reqType != P2ppConstants.SELF_LOOKUP) {
                    updateAverage(24, delayVal);
                }
            }
            else {
                if (reqType == P2ppConstants.LOOKUP_OBJECT) {
                    updateAverage(26, delayVal);
                }
            }
            if (reqType != P2ppConstants.SELF_LOOKUP) {
                updateAverage(22, delayVal);
            }
        }

        if (reqType >= 0 && reqType < 33) {
            // Requests whose type is outside 0..32 still update averages[7] and the multi-hop
            // averages above, but no per-type entry.
            avgLocalPerRequestDelays[reqType].update(delayVal);
        }
    }


    /**
     * Updates the avg. delay for each request type, over all client transactions.
     * @param delayVal is the delay in milliseconds.
     * @param reqType is the request type of the original request that this response refers to.
     */
    @Override
    public void updateAvgDelayForAllClientTransactions(int delayVal, int reqType) {
        P2pSipLogger.getInstance().log("Entering method MeasurementData." +
                "updateAvgDelayForAllClientTransactions( ).", 6);

        // This array is created lazily on the first call, so getStatistics checks it for null
        // before reading it.
        if (avgPerRequestDelaysForAllRequests == null) {
            avgPerRequestDelaysForAllRequests = new Average[33];

            for (int i = 0; i < avgPerRequestDelaysForAllRequests.length; i++) {
                avgPerRequestDelaysForAllRequests[i] = new Average();
            }
        }

        if (reqType >= 0 && reqType < 33) {
            avgPerRequestDelaysForAllRequests[reqType].update(delayVal);
        }
        P2pSipLogger.getInstance().log("Exiting method MeasurementData." +
                "updateAvgDelayForAllClientTransactions( ).", 6);
    }

    /**
     * Aggregates the hop count of a locally initiated request, as learnt
     * from its outcome, to the relevant average metrics.
     * @param hopCountVal is the number of hops.
     * @param reqType is the request type.
     * @param respCode is the response code.
     * @param cfgData Configuration Data
     */
    @Override
    public void updateHopCountOfLocallyInitiatedRequests(int hopCountVal, int reqType, int respCode, ConfigData cfgData) {

        // Hop counts above 32 are dropped entirely, so none of the hop-count averages see them.
        if (hopCountVal > 32) {
            P2pSipLogger.getInstance().log("MeasurementData." +
                    "updateHopCountOfLocallyInitiatedRequests( ): " +
                    "WARNING: Hop count is larger than maximum: " + hopCountVal, 2);
            return;
        }

        averages[12].update(hopCountVal);

        if (!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, cfgData)) {
            // Update hop count of only locally initiated multi-hop requests

            updateHopCountOfLocallyInitiatedMultihopRequests(hopCountVal, respCode, reqType);

            if (reqType != P2ppConstants.SELF_LOOKUP) {
                averages[21].update(hopCountVal);
            }
        }
    }



    /**
     * Updates hop count of only locally initiated multi-hop requests.
     * @param hopCount is the hop count.
     * @param respCode is the response code of the final received response.
     * @param reqType is the request type of the original client request.
     */
    private void updateHopCountOfLocallyInitiatedMultihopRequests(int hopCount, int respCode, int reqType) {

        averages[13].update(hopCount);

        if (respCode == P2ppConstants.OK) {
            averages[20].update(hopCount);
            if (reqType == P2ppConstants.LOOKUP_OBJECT) {
                averages[29].update(hopCount);
            }
        }

        // This index has no range check, so it relies on the caller passing a request type in
        // 0..32.
        avgLocalPerRequestHopCount[reqType].update(hopCount);
    }


    /**
     * Updates the answer delay of locally answered requests.
     * @param value is the delay in milliseconds.
     * @param respCode is the response code that this peer sent.
     * @param reqType is the request type of the request.
     */
    @Override
    public void updateAnswerDelayOfLocallyAnsweredRequests(int value, int respCode, int reqType) {

        if (reqType == P2ppConstants.EXCHANGE_TABLE) {
            averages[25].update(value);
        }

        if (respCode == P2ppConstants.OK) {
            averages[9].update(value);
        }
        else {
            averages[10].update(value);
        }
    }


    /**
     * Sets the number of times when the node is
     * not able to contact the first successor and send
     * Leave Message
     * @param value
     */
    @Override
    public void setLeaveSentToFirstSuccessorFailed(int value) {
        leaveSentToFirstSuccessorFailed = value;
    }

    /**
     * Updates the average of empty predecessor list time,
     * and aggregates the number of times when the successor node is
     * recovered from the empty predecessor list
     * @param value
     */
    @Override
    public void updateAvgPredListEmptyTime(int value) {
        timesRecoveredFromEmptyPredecessorList++;
        averages[6].update(value);
    }

   /**
     * Updates the average of empty successor list time
     * and aggregates the number of times when the successor node is
     * recovered from the empty successor list
     * @param value
     */
    @Override
    public void updateAvgSuccListEmptyTime(int value) {
        timesRecoveredFromEmptySuccessorList++;
        averages[15].update(value);
    }

    /**
     * Increments the counter of a specific call result.
     * @param id is the id of the counter for a specific call result.
     */
    @Override
    public void incrementCallResultCounters(int id) {
        // id must be in 0..6, and nothing checks it.
        callResultCounters[id]++;
    }

    /**
     * Increments the number of locally initiated requests that were answered with an error
     * response.
     * @param reqType is the request type of the request.
     * @param respCode is the response code of the
     * received response code.
     */
    @Override
    public void incrementFailedLocallyInitiatedRequests(int reqType, int respCode) {
        // All 33 records are created only when the first failure arrives. After that,
        // failedRequestCount is above 0 and the existing records are kept.
        if (failedRequestCount == 0) {
            for (int i = 0; i < 33; i++) {
                failedRequests[i] = new FailedRequestRecord();
            }
        }
        // reqType must be in 0..32. respCode is passed on to the record, which classifies it into
        // its per-cause counters.
        failedRequests[reqType].incrementCount(respCode);
        failedRequestCount++;
    }


    /**
     * Increments the number of occurrences of a given event type.
     * @param counter is the type of event.
     */
    @Override
    public void incrementCounter(int counter) {
        // counter must be in 0..39. An index outside that range throws.
        eventCounters[counter]++;
    }

    /**
     * Increments the counter of a specified event type.
     * @param counter is the type of event.
     * @param value is the value that will be added to the current value.
     */
    @Override
    public void incrementCounter(int counter, int value) {
        eventCounters[counter] += value;
    }


    /**
     * Gets the "gauge" value of a given counter; this value may not necessarily
     * represent the number of occurrences of a given event.
     * @param counter is the counter index.
     * @return the gauge value of this counter.
     */
    @Override
    public int getCounter(int counter) {
        return eventCounters[counter];
    }

    /**
     * Increments an exception counter occurred at send operation.
     * @param isReq   is true if this exception refers to the send operation of a request.
     * @param reqType is the request type.
     */
    @Override
    public void incrementExceptionsAtSend(boolean isReq, int reqType) {
        if (isReq) {
            incrementCounter(2);
            if (reqType == P2ppConstants.SELF_LOOKUP) {
                incrementCounter(5);
            }
        }
    }


    /**
     * Sets the value of a one-time event that can be set only once per peer.
     * @param id is the id of the one-time event; use the IDs of Class OneTimeEvent.
     * @param value is the value of the one-time event identified by parameter id.
     */
    @Override
    public void setOneTimeEventValue(int id, int value) {
        oneTimeEvents[id] = value;
    }

    /**
     * Sets a one-time event, and this event value is of long type.
     * This method can be invoked only once per peer for a given event type.
     * @param id is the id of the one-time event.
     * @param value is the value of the one-time event.
     */
    @Override
    public void setLongOneTimeEventValue(int id, long value) {
        oneTimeEventsLong[id] = value;
    }

    /**
     * Returns the value of the specified one-time event of type long.
     * @param id is the id of the one-time event.
     * @return the value of this one-time event.
     */
    @Override
    public long getLongOneTimeEventValue(int id) {
        return oneTimeEventsLong[id];
    }


    /**
     * Increments counters of events specifically related to IOExceptions
     * that occurred during a send operation.
     * @param isReq is true if this exception occurred during the send
     * operation of a request.
     * @param reqType is the request type.
     * @param isTargetNeighbor is true if the recipient of the message is a neighbor at the
     * time of the exception.
     * @param locallyInitiatedReq is true if the request was initiated by this peer.
     * @param expStr is a String containing the details of the exception.
     */
    @Override
    public void incrementIOExceptionsAtSend(boolean isReq, int reqType, boolean isTargetNeighbor,
            boolean locallyInitiatedReq, String expStr) {

        if (isReq) {

            incrementCounter(1);
            if (locallyInitiatedReq) {
                incrementCounter(11);
            }

            if (reqType == P2ppConstants.SELF_LOOKUP) {
                incrementCounter(4);

                if (!isTargetNeighbor) {
                    incrementCounter(6);
                }
                else {
                    if (locallyInitiatedReq) {
                        incrementCounter(7);
                    }
                    else {
                        incrementCounter(8);
                    }
                }

                // connect timed out / connection refused
                if (expStr.indexOf("SocketTimeoutException: connect timed out") >= 0) {
                    incrementCounter(9);
                }
                else {
                    if (expStr.indexOf("ConnectException: Connection refused") >= 0) {
                        incrementCounter(10);
                    }
                }
            }
        }
        else {
            incrementCounter(12);
        }
    }


    /**
     * Sets the result of the join Chord network procedure.
     * @param result is the result of the join proc.
     */
    @Override
    public void setJoinResult(int result) {
        // result 4 means that the peer was told to try joining again
        if (result == 4) {
            joinRetries++;
        }

        joinResult = result;
    }

    /**
     * Makes sure that the report sending will not be made at the end
     * of this peer.
     */
    @Override
    public void disableReportSending() {
        reportSentToPrintServer = true;
        reportSentToPrintServer2 = true;
    }

    /**
     * Adds a title to a string and returns the new string.
     * @param title is the title that will be added.
     * @param addTo is the string that the title
     * will be added to.
     * @return the new string.
     */
    private String addTitle(String title, String addTo) {
        // The underline has the same length as the title. For example, the title "Errors:" gets a
        // line of 7 "=" signs.
        addTo += "\n" + title + "\n";
        for (int i = 0; i < title.length(); i++) {
            addTo += "=";
        }
        addTo += "\n";
        return addTo;
    }

    /**
     * Returns a String containing the locally initiated
     * transactions per request type, formatted as required.
     * @return the String.
     */
    private String getLocallyInitiatedTransactionsAsString() {
        String result = "";

        for (int i = 0; i < locallyInitiatedTransactions.length; i++) {

            if (locallyInitiatedTransactions[i] > 0) {
                result += "Locally initiated " + P2ppUtils.getMessageName(i) + " transactions: " +
                        locallyInitiatedTransactions[i] + "\n";
            }
        }
        return result;
    }


    /**
     * Returns the average, including the additional fields found in Average.
     * @param avg is the Average object from which stats will be gathered.
     * @param what describes the field of this average.
     * @return the String with the returned statistics.
     */
    private String printAverage(Average avg, String what) {
        String result = "";

        if (what.length() > 0) {
            what = " " + what;
        }

        if (avg.getTimesIncremented() > 0) {
            result += "Average" + what + ":\t" + avg.getAverage() +
                    ", covers whole uptime period: " + avg.coversEntireUptime() + "\n";
        }

        result += "Weighted avg" + what + ":\t" + avg.getWeightedAvg() + "\n";
        result += "Maximum" + what + ":\t" + avg.getMax() + "\n";
        result += "Minimum" + what + ":\t" + avg.getMin() + "\n";
        return result;
    }

    /**
     * Returns the statistics of an average as a tab-separated line.
     * @param avg is the Average object from which stats will be gathered.
     * @param firstLine is true if this should be the first line, so a title
     * will be generated.
     * @param what describes the field of this average.
     * @return the String with the returned statistics.
     */
    private String printAverage2(Average avg, boolean firstLine, String what) {
        String result = "";

        if (firstLine) {
            result += "\n";
            String title = "\t\tavg\tw.avg\tmin\tmax\tavg_covers_entire_uptime\n";
            result += title;

            result += "\t\t";
            // The dashes cover the whole title string, including its tabs and newline, so the
            // underline is longer than the visible text.
            for (int i = 0; i < title.length(); i++) {
                result += "-";
            }
            result += "\n";
        }

        result += what + "\t" +
                reduceDecimalPlaces(avg.getAverage()) + "\t" +
                reduceDecimalPlaces(avg.getWeightedAvg()) + "\t" +
                avg.getMin() + "\t" + avg.getMax() + "\t" +
                avg.coversEntireUptime() + "\n";
        return result;
    }

    /**
     * Returns the average as a String, or "0" if the average does not exist yet.
     * @param avg is the Average object, possibly null.
     * @return the String.
     */
    private String averageOrZero(Average avg) {
        return avg != null ? String.valueOf(avg.getAverage()) : "0";
    }

    /**
     * Returns the samples as a String, or an empty String if the average does not exist yet.
     * @param avg is the Average object, possibly null.
     * @return the String.
     */
    private String samplesOrEmpty(Average avg) {
        return avg != null ? String.valueOf(avg.getSamplesAsString()) : "";
    }


    /**
     * Returns the statistics of this peer, and also reports them to the
     * print server and writes the sample file.
     * @param localIP is the IP address of this peer.
     * @param data is the ChordData object of this peer.
     * @return a String containing peer statistics.
     */
    @Override
    public String getStatistics(IPEndpoint localIP, ChordData data) {

        // make sure the failed request records exist even if no request failed
        if (failedRequestCount == 0) {
            for (int i = 0; i < 33; i++) {
                failedRequests[i] = new FailedRequestRecord();
            }
        }

        String result = "";

        if (uptime > 0) {
            result += "Uptime (seconds): " + uptime + "\n";
        }


        result = addTitle("Message counts:", result);
        result += "Requests sent: " + requestsSent + "\n";
        result += "Responses sent: " + responsesSent + "\n";
        result += "Requests received: " + requestsReceived + "\n";
        result += "Responses received: " + responsesReceived + "\n";
        result += "Proxied requests: " + eventCounters[30] + "\n";
        result += "Locally answered requests: " + eventCounters[32] + "\n";
        result += "Locally initiated requests: " + locallyInitiatedTransactionsCount + "\n";
        result += "Locally initiated multi-hop requests: " + locallyInitiatedMultihopTransactionsCount + "\n";
        // When uptime is 0 these rates come out as Infinity or NaN, and while it is still -1 from
        // the constructor they come out negative, because the division is in double and never
        // throws.
        double incomingMsgPerSecond = ((double) (requestsReceived + responsesReceived)/uptime);
        double outgoingMsgPerSecond = ((double) (requestsSent + responsesSent)/uptime);
        result += "Incoming messages per second: " + incomingMsgPerSecond + "\n";
        result += "Outgoing messages per second: " + outgoingMsgPerSecond + "\n";
        double incomingBytesPerSecond = ((double) (bytesReceived)/uptime);
        double outgoingBytesPerSecond = ((double) (bytesSent)/uptime);
        result += "Incoming bytes per second: " + incomingBytesPerSecond + "\n";
        result += "Outgoing bytes per second: " + outgoingBytesPerSecond + "\n";
        result += "Join delay: " + timeOfJoinProcedure + "\n";


        // Locally initiated transactions:
        // -------------------------------
        result = addTitle("Per-request-type information of locally initiated transactions:", result);
        result += getLocallyInitiatedTransactionsAsString();

        result = addTitle("Locally initiated requests that were answered with an error response:", result);

        for (int i = 0; i < 33; i++) {
            if (failedRequests[i] != null && failedRequests[i].getCount() > 0) {
                result += P2ppUtils.getMessageName(i) + ": " + failedRequests[i].getCount() + "\n";
            }
        }

        // Safe to read directly because the loop above or an earlier failure guarantees that
        // element 10 exists.
        result += "Lookup 404 Not found:" + failedRequests[10].getFailedNotFound() + "\n";

        result = addTitle("DHT maintenance:", result);
        result += "fix_fingers() cycles: " + eventCounters[26] + "\n";
        result += "stabilize() cycles: " + eventCounters[25] + "\n";

        result = addTitle("Unresponsive neighbors:", result);
        result += "successors: " + eventCounters[28] + "\n";
        result += "predecessors: " +  eventCounters[29] + "\n";


        // locally initiated transaction statistics: delays
        // ------------------------------------------------
        result = addTitle("Delays for locally initiated transactions:", result);
        result += printAverage2(averages[7], true, "all\t");
        result += printAverage2(averages[8], false, "multihop");

        result = addTitle("Answer delays for locally answered requests:", result);
        result += printAverage2(averages[9], true, "positive resp");
        result += printAverage2(averages[10], false, "error resp");


        if (averages[11].getTimesIncremented() > 0) {
            result = addTitle("Forwarding delay for proxied messages:", result);
            result += printAverage2(averages[11], true, "proxied\t");
        }

        result = addTitle("Delays per request type, only locally initiated client transactions", result);
        boolean firstTime = true;

        // Element 0 is only a proxy for the whole array. All 33 entries are created together on
        // the first delay update, so either none of them exists or all of them do.
        if (avgLocalPerRequestDelays[0] != null) {
            for (int i = 0; i < avgLocalPerRequestDelays.length; i++) {
                if (avgLocalPerRequestDelays[i].getTimesIncremented() > 0) {

                    String reqTypeStr = P2ppUtils.getMessageName(i);
                    // Names shorter than 8 characters get an extra tab so that the tab-separated
                    // columns line up.
                    if (reqTypeStr.length() < 8) {
                        reqTypeStr += "\t";
                    }
                    result += printAverage2(avgLocalPerRequestDelays[i], firstTime, reqTypeStr);

                    if (firstTime) {
                        firstTime = false;
                    }
                }
            }
        }

        result = addTitle("Delays per request type, all client transactions", result);
        firstTime = true;

        if (avgPerRequestDelaysForAllRequests != null) {
            for (int i = 0; i < avgPerRequestDelaysForAllRequests.length; i++) {
                if (avgPerRequestDelaysForAllRequests[i].getTimesIncremented() > 0) {
                    String reqTypeStr = P2ppUtils.getMessageName(i);
                    if (reqTypeStr.length() < 8) {
                        reqTypeStr += "\t";
                    }

                    result += printAverage2(avgPerRequestDelaysForAllRequests[i], firstTime, reqTypeStr);
                    if (firstTime) {
                        firstTime = false;
                    }
                }
            }
        }

        result = addTitle("Hop counts for locally initiated transactions:", result);
        result += printAverage2(averages[12], true, "all\t");
        result += printAverage2(averages[13], false, "multihop");

        // resource table
        // --------------
        result = addTitle("Size of resource table:", result);
        result += printAverage(averages[1], "");

        // errors
        // ------
        result = addTitle("Errors:", result);

        result += "Detected loops: " + eventCounters[15] + "\n";
        result += "Transaction timeouts: " + transactionTimeouts + "\n";
        result += "Join transaction timeouts: " + transactionTimeoutsArray[3] + "\n";
        result += "Transaction timeouts, only locally initiated transactions: " +
            transactionTimeoutsForLocallyInitiatedTransactions + "\n";
        result += "Requests rejected due to TTL reaching zero: " + 
            eventCounters[34] + "\n";
        result += "Re-joins procedures: " + eventCounters[24] + "\n";

        result = addTitle("Exceptions:", result);
        result += "InterruptedIOExceptions caught by receiver: " + 
                  eventCounters[36] + "\n";
        result += "IOExceptions caught by receiver: " + 
                  eventCounters[27] + "\n";
        result += "Other exceptions caught by receiver: " + 
                  eventCounters[35] + "\n";
        result += "fix_fingers() exceptions: " + eventCounters[33] + "\n";
        result += "stabilize() exceptions: " + eventCounters[31] + "\n";


        // other
        // -----
        result = addTitle("Message size:", result);
        result += printAverage(averages[14], "");
        result = addTitle("Number of connections:", result);
        result += printAverage(averages[0], "");
        result = addTitle("Number of transactions:", result);
        result += printAverage(averages[2], "");

        result += "Average bag of tasks size: " + averages[4].getAverage() + "\n";
        result += "Max bag of tasks size: " + averages[4].getMax() + "\n";

        int numberOfPeers = data.getConfigData().getUserNameGenerator().getCount();
        if (numberOfPeers > 1) {
            result = addTitle("Bootstrap peer:", result);
            result += "Number of peers seen: " + numberOfPeers + "\n";
            if (data.getDelayGenerator() != null) {
                result += "Average IAT: " + data.getDelayGenerator().getAvgIAT();
            }
            else {
                result += "Average IAT: 0";
            }

            result = addTitle("DHT crawler statistics:", result);
            result += data.getCrawlerHandler().toString();

            result = addTitle("Successful DHT Crawlers along successor/predecessor pointers:", result);
            int [] succ = data.getCrawlerHandler().getNetworkSizeData(0);
            int [] pred = data.getCrawlerHandler().getNetworkSizeData(1);

            // The two arrays are printed in parallel and printing stops at the first index where
            // both are 0. pred is assumed to be at least as long as succ.
            for (int i = 0; i < succ.length; i++) {
                if (succ[i] != 0 || pred[i] != 0) {
                    result += succ[i] + "\t" + pred[i] + "\n";
                }
                else {
                    break;
                }
            }

            result += "Time between first Crawler and last successful successor Crawler: " +
            data.getCrawlerHandler().getTimeBetweenFirstCrawlerAndLastSuccessfulSuccessorCrawler();
            result = addTitle("Bogus records:", result);
            result += data.getCrawlerHandler().getBogusRecordData();
        }


        // Both outputs are sent at most once: each is guarded by its own flag, and
        // disableReportSending sets both.
        reportResultsToPrintServer(data);
        writeSamplesToFile(localIP, data.getConfigData());

        return result;
    }


    /**
     * Creates the message for the print server, containing measurement data of this peer.
     * @param data is the ChordData object of this peer.
     * @return The message as a String.
     */
    private String createMsgForPrintServer(ChordData data) {

        // make sure the failed request records exist even if no request failed
        if (failedRequestCount == 0) {
            for (int i = 0; i < 33; i++) {
                failedRequests[i] = new FailedRequestRecord();
            }
        }

        String ipaddr = data.getConfigData().getProperty("localIPStr");
        String sep = " ";
        String avgHopCount = reduceDecimalPlaces(averages[13].getAverage());
        int maxHopCount = averages[13].getMax();
        String avgDelay = reduceDecimalPlaces(averages[8].getAverage());
        int maxDelay = averages[8].getMax();

        // Fields are separated by single spaces and identified only by their position, so
        // inserting, removing or reordering a field shifts every field after it for whoever parses
        // this message.
        String message = "";
        message += ipaddr + sep;
        message += avgHopCount + sep;
        message += maxHopCount + sep;
        // report the number of transactions that timed out at the client side
        message += transactionTimeouts + sep;
        message += eventCounters[34] + sep;
        message += failedRequestCount + sep;
        message += avgDelay + sep;
        message += maxDelay + sep;
        message += eventCounters[24] + sep;
        // protect from extremely large join delay values
        if (timeOfJoinProcedure > 1000000) {
            message += "0" + sep;
        }
        else {
            message += timeOfJoinProcedure + sep;
        }

        message += this.bytesReceived + sep;
        message += this.bytesSent + sep;
        message += uptime + sep;
        message += this.eventCounters[29] + sep;
        message += this.eventCounters[28] + sep;
        // Failed requests of type 10 are counted together with the locally initiated timeouts of
        // that type. For example, 3 error responses plus 2 timeouts are reported as 5 failures.
        message += (this.failedRequests[10].getCount() +
                    this.locallyInitTransactionTimeoutsArray[10]) + sep;
        message += this.pingRTT + sep;
        Average temp = this.avgLocalPerRequestDelays[7];
        if (temp != null) {
            message += temp.getAverage() + sep;
        }
        else {
            message += "0" + sep;
        }
        temp = this.avgLocalPerRequestDelays[5];
        if (temp != null) {
            message += temp.getAverage() + sep;
        }
        else {
            message += "0" + sep;
        }
        temp = this.avgLocalPerRequestDelays[3];
        if (temp != null) {
            message += temp.getAverage() + sep;
        }
        else {
            message += "0" + sep;
        }
        message += averages[11].getAverage() + sep;
        message += this.locallyInitiatedTransactions[18] + sep;
        message += this.sentRequestsArray[17] + sep;
        message += this.receivedRequestsArray[17] + sep;
        message += this.receivedResponsesArray[17] + sep;
        message += this.sentResponsesArray[17] + sep;
        message += this.failedRequests[17].getCount() + sep;
        // Number of errors observed by crawler
        message += data.getCrawlerHandler().getNumberOfErrors() + sep;
        // Average number of connections
        message += this.averages[0].getAverage() + sep;
        message += this.joinResult + sep;
        message += this.locallyInitiatedTransactionsCount + sep;
        message += this.locallyInitiatedTransactions[4] + sep;
        message += this.locallyInitiatedTransactions[10] + sep;
        message += (this.failedRequests[9].getCount() +
            this.locallyInitTransactionTimeoutsArray[9]) + sep;
        message += this.joinRetries + sep;
        message += this.failedRequests[10].getFailedNotFound() + sep;
        message += this.failedRequests[10].getFailedFwdNotAllowed() + sep;
        message += this.failedRequests[10].getFailedPeerJoining() + sep;
        message += this.failedRequests[10].getFailedPeerLeaving() + sep;
        message += this.locallyInitTransactionTimeoutsArray[10] + sep;
        message += (this.failedRequests[13].getCount() +
            this.locallyInitTransactionTimeoutsArray[13]) + sep;
        message += this.failedRequests[10].getFailedSendError() + sep;
        message += this.eventCounters[22] + sep;
        message += this.eventCounters[23] + sep;
        message += this.locallyInitTransactionTimeoutsArray[13] + sep;
        message += this.averages[3].getAverage() + sep;
        message += (this.failedRequests[6].getCount() +
            this.locallyInitTransactionTimeoutsArray[6]) + sep;
        message += (this.failedRequests[11].getCount() +
            this.locallyInitTransactionTimeoutsArray[11]) + sep;
        message += this.leaveSentToFirstSuccessorFailed + sep;
        message += this.eventCounters[19] + sep;
        message += this.eventCounters[18] + sep;
        message += this.eventCounters[17] + sep;
        message += this.averages[4].getAverage() + sep;
        message += this.averages[4].getMax() + sep;
        message += this.receivedRequestsArray[10] + sep;
        message += this.averages[11].getMax() + sep;
        message += this.averages[1].getAverage() + sep;
        message += locallyInitiatedTransactions[12] + sep;
        message += locallyInitiatedTransactions[20] + sep;
        message += this.eventCounters[20] + sep;
        message += locallyInitiatedTransactions[21] + sep;
        message += this.maintenanceBytesSent + sep;
        // is this a fast start peer?
        if (this.isFastStartPeer) {
            message += "1" + sep;
        }
        else {
            message += "0" + sep;
        }

        message += this.eventCounters[16] + sep;
        message += this.averages[14].getAverage() + sep;

        temp = this.avgLocalPerRequestDelays[10];
        if (temp != null) {
            message += this.avgLocalPerRequestDelays[10].getAverage() + sep;
        }
        else {
            message += "0" + sep;
        }

        message += this.callResultCounters[5] + sep;
        message += this.callResultCounters[6] + sep;
        message += this.averages[5].getAverage() + sep;
        message += this.eventCounters[21] + sep;
        // number of times recovered from an empty predecessor list
        message += this.timesRecoveredFromEmptyPredecessorList + sep;
        // average empty predecessor list time
        message += this.averages[6].getAverage() + sep;
        message += this.maintenanceBytesReceived + sep;
        message += this.callResultCounters[0] + sep;
        message += this.callResultCounters[1] + sep;
        message += this.callResultCounters[2] + sep;
        message += this.callResultCounters[3] + sep;
        message += this.callResultCounters[4] + sep;
        message += this.locallyInitiatedTransactions[15] + sep;
        message += this.locallyInitiatedTransactions[22] + sep;
        // Request and response sizes for certain request types
        message += this.avgReqSizePerReqType[4].getAverage() + sep;
        message += this.avgRespSizePerReqType[4].getAverage() + sep;
        message += this.avgReqSizePerReqType[15].getAverage() + sep;
        message += this.avgRespSizePerReqType[15].getAverage() + sep;
        message += this.avgReqSizePerReqType[21].getAverage() + sep;
        message += this.avgRespSizePerReqType[21].getAverage() + sep;
        message += this.avgReqSizePerReqType[22].getAverage() + sep;
        message += this.avgRespSizePerReqType[22].getAverage() + sep;
        message += this.avgReqSizePerReqType[12].getAverage() + sep;
        message += this.avgRespSizePerReqType[12].getAverage() + sep;
        message += this.avgReqSizePerReqType[20].getAverage() + sep;
        message += this.avgRespSizePerReqType[20].getAverage() + sep;

        // number of times recovered from an empty successor list
        message += this.timesRecoveredFromEmptySuccessorList + sep;
        // average empty successor list time
        message += this.averages[15].getAverage() + sep;
        message += this.locallyInitiatedTransactions[24] + sep;
        message += this.locallyInitiatedTransactions[23] + sep;
        message += this.avgReqSizePerReqType[24].getAverage() + sep;
        message += this.avgRespSizePerReqType[24].getAverage() + sep;
        message += this.avgReqSizePerReqType[23].getAverage() + sep;
        message += this.avgRespSizePerReqType[23].getAverage() + sep;
        message += this.averages[16].getAverage() + sep;
        message += this.averages[17].getAverage() + sep;
        message += this.averages[18].getAverage() + sep;
        message += this.failedRequests[21].getFailedNotFound() + sep;
        message += this.failedRequests[21].getFailedFwdNotAllowed() + sep;
        message += this.failedRequests[21].getFailedPeerJoining() + sep;
        message += this.failedRequests[21].getFailedPeerLeaving() + sep;
        message += this.locallyInitTransactionTimeoutsArray[21] + sep;
        message += this.failedRequests[21].getFailedSendError() + sep;
        message += (this.failedRequests[21].getCount() +
          this.locallyInitTransactionTimeoutsArray[21]) + sep;
        message += this.failedRequests[21].getFailedTtlHops() + sep;
        message += this.failedRequests[21].getFailedRouting() + sep;
        message += this.failedRequests[21].getFailedRejected() + sep;
        message += this.failedRequests[21].getFailedSendToSelf() + sep;
        message += this.locallyInitiatedTransactions[6] + sep;
        message += this.averages[19].getAverage() + sep;
        message += this.averages[20].getAverage() + sep;
        message += this.avgLocalPerRequestHopCount[21].getAverage() + sep;
        // This line and the later reads of avgLocalPerRequestDelays indexes 6, 13, 19, 9, 11 and 8
        // report "0" while the entries are null. The entries exist only after
        // updateAvgDelayForLocallyInitiatedRequests has run at least once.
        message += averageOrZero(this.avgLocalPerRequestDelays[21]) + sep;
        message += this.averages[21].getAverage() + sep;
        message += this.averages[22].getAverage() + sep;
        message += this.averages[23].getAverage() + sep;
        message += this.averages[24].getAverage() + sep;
        message += this.eventCounters[0] + sep;
        message += this.eventCounters[1] + sep;
        message += this.eventCounters[2] + sep;
        message += this.eventCounters[3] + sep;
        message += this.eventCounters[4] + sep;
        message += this.eventCounters[5] + sep;
        message += this.eventCounters[6] + sep;
        message += this.eventCounters[7] + sep;
        message += this.eventCounters[8] + sep;
        message += this.eventCounters[9] + sep;
        message += this.eventCounters[10] + sep;
        message += this.eventCounters[11] + sep;
        message += this.eventCounters[12] + sep;
        message += this.transactionTimeoutsForLocallyInitiatedTransactions + sep;
        message += this.transactionTimeoutsArray[21] + sep;
        message += this.failedRequests[6].getFailedSendError() + sep;
        message += this.locallyInitTransactionTimeoutsArray[6] + sep;
        message += this.eventCounters[13] + sep;
        message += this.locallyInitTransactionTimeoutsArray[7] + sep;
        message += this.eventCounters[14] + sep;
        message += this.averages[9].getAverage() + sep;
        message += this.averages[25].getAverage() + sep;
        message += this.oneTimeEvents[0] + sep;
        message += this.averages[26].getAverage() + sep;
        message += this.failedRequests[10].getFailedTtlHops() + sep;
        message += this.failedRequests[10].getFailedSendToSelf() + sep;
        message += this.failedRequests[10].getFailedRejected() + sep;
        message += this.failedRequests[10].getFailedRouting() + sep;
        message += this.avgLocalPerRequestHopCount[10].getAverage() + sep;
        // Only the plain average is read here, whereas element 6 of the same array stores samples
        // for the sample file.
        message += averageOrZero(this.avgLocalPerRequestDelays[6]) + sep;
        message += this.averages[28].getAverage() + sep;

        // Total number of timeouts encountered by multi-hop transactions
        int multiHopRequestTimeouts = 0;
        // The same, excluding request type 21
        int nonSlupMhRequestTimeouts = 0;
        // This sums the locally initiated timeouts of every request type not always served
        // locally. The second sum leaves out type 21; for example, timeouts of 4 for type 10 and 2
        // for type 21 give 6 and 4.
        for (int i = 0; i < 33; i++) {
            if (!P2ppUtils.isAlwaysLocallyServedRequestType(i, data.getConfigData())) {
                multiHopRequestTimeouts += locallyInitTransactionTimeoutsArray[i];

                if (i != 21) {
                    nonSlupMhRequestTimeouts += locallyInitTransactionTimeoutsArray[i];
                }
            }
        }
        message += multiHopRequestTimeouts + sep;
        message += nonSlupMhRequestTimeouts + sep;

        message += this.failedRequests[6].getFailedNotFound() + sep;
        message += this.failedRequests[6].getFailedFwdNotAllowed() + sep;
        message += this.failedRequests[6].getFailedPeerJoining() + sep;
        message += this.failedRequests[6].getFailedPeerLeaving() + sep;
        message += this.failedRequests[6].getFailedTtlHops() + sep;
        message += this.failedRequests[6].getFailedRouting() + sep;
        message += this.failedRequests[6].getFailedRejected() + sep;
        message += this.failedRequests[6].getFailedSendToSelf() + sep;

        message += averageOrZero(this.avgLocalPerRequestDelays[13]) + sep;
        message += averageOrZero(this.avgLocalPerRequestDelays[19]) + sep;
        message += averageOrZero(this.avgLocalPerRequestDelays[9]) + sep;
        message += this.avgLocalPerRequestHopCount[6].getAverage() + sep;
        message += this.avgLocalPerRequestHopCount[9].getAverage() + sep;
        message += this.avgLocalPerRequestHopCount[11].getAverage() + sep;
        message += averageOrZero(this.avgLocalPerRequestDelays[11]) + sep;
        message += averageOrZero(this.avgLocalPerRequestDelays[8]) + sep;
        message += (this.failedRequests[19].getCount() +
            this.locallyInitTransactionTimeoutsArray[19]) + sep;
        message += (this.failedRequests[8].getCount() +
            this.locallyInitTransactionTimeoutsArray[8]) + sep;
        message += (this.failedRequests[4].getCount() +
            this.locallyInitTransactionTimeoutsArray[4]) + sep;
        message += this.failedRequests[10].getFailedOther() + sep;
        message += this.failedRequests[10].getFailedSuper() + sep;
        message += this.failedRequests[10].getFailedTimeoutResp() + sep;
        message += this.averages[29].getAverage() + sep;
        message += this.averages[30].getAverage() + sep;

        return message;
    }

    /**
     * Creates the contents of the log file to be saved on disk, containing
     * samples of some quantities.
     * @return the String containing the contents of the file.
     */
    private String createSampleFileContents() {
        String message = "";

        message += "0;" + averages[13].getSamplesAsString();
        message += "\n";
        message += "1;" + averages[8].getSamplesAsString();
        message += "\n";

        if (avgLocalPerRequestDelays[10] != null) {
            message += "2;" + avgLocalPerRequestDelays[10].getSamplesAsString();
        }
        else {
            message += "2;";
        }
        message += "\n";

        message += "3;" + averages[16].getSamplesAsString();
        message += "\n";

        // join delay
        if (timeOfJoinProcedure > 1000000) {
            message += "4;0"; // protect from extremely large join delay values
        }
        else {
            message += "4;" + timeOfJoinProcedure;
        }
        message += "\n";

        message += "5;" + averages[17].getSamplesAsString();
        message += "\n";
        message += "6;" + averages[18].getSamplesAsString();
        message += "\n";
        message += "7;" + averages[21].getSamplesAsString();
        message += "\n";
        message += "8;" + averages[22].getSamplesAsString();
        message += "\n";
        message += "9;" + averages[4].getSamplesAsString();
        message += "\n";
        // The entries for lines 10 and 15 to 21 stay empty until the per-request-type delay
        // averages have been created.
        message += "10;" + samplesOrEmpty(avgLocalPerRequestDelays[7]);
        message += "\n";
        message += "11;" + averages[25].getSamplesAsString();
        message += "\n";

        // 0 means the one-time event was never set.
        int leaveDelay = oneTimeEvents[0];
        if (leaveDelay == 0) {
            message += "12;0";
        }
        else {
            message += "12;" + leaveDelay;
        }
        message += "\n";

        message += "13;" + averages[27].getSamplesAsString();
        message += "\n";
        message += "14;" + averages[28].getSamplesAsString();
        message += "\n";
        message += "15;" + samplesOrEmpty(avgLocalPerRequestDelays[6]);
        message += "\n";
        message += "16;" + samplesOrEmpty(avgLocalPerRequestDelays[21]);
        message += "\n";
        message += "17;" + this.avgLocalPerRequestHopCount[10].getSamplesAsString();
        message += "\n";
        message += "18;" + samplesOrEmpty(this.avgLocalPerRequestDelays[3]);
        message += "\n";
        message += "19;" + samplesOrEmpty(this.avgLocalPerRequestDelays[9]);
        message += "\n";
        message += "20;" + samplesOrEmpty(this.avgLocalPerRequestDelays[11]);
        message += "\n";
        message += "21;" + samplesOrEmpty(this.avgLocalPerRequestDelays[4]);
        message += "\n";
        message += "22;" + averages[23].getSamplesAsString();
        message += "\n";
        message += "23;" + averages[30].getSamplesAsString();
        message += "\n";

        return message;
    }

    /**
     * Sends the measured statistics of this peer to the print server.
     * @param printServerIP is the IP address of the Print Server.
     * @param printServerPort is the port of the Print Server.
     * @param message       is the message that will be sent.
     */
    public static void sendToPrintServer(String printServerIP, int printServerPort, String message) {
        try {
            // opens the connection to the print server and sends the report
            MySocket clientSocket = new MySocket("socket://", printServerIP, printServerPort);
            OutputStream os = clientSocket.openOutputStream();
            // Uses the platform default charset. The socket is closed only on success; if write
            // throws, the exception is logged and the socket is left to the catch path.
            byte[] bytes = message.getBytes();
            os.write(bytes);
            os.flush();
            os.close();
            clientSocket.close();
        }
        catch (Exception e) {
            P2pSipLogger.getInstance().log("MeasurementData.sendToPrintServer( ): " +
                    "Sending failed due to an exception: " + e.toString(), 2);
            e.printStackTrace();
        }
    }


    /**
     * Creates the message that will be sent to the printing server and sends it.
     * @param data is the ChordData object of this peer.
     */
    @Override
    public void reportResultsToPrintServer(ChordData data) {
        ConfigData configData = data.getConfigData();

        // The flag is set only after sendToPrintServer returns. Because that method swallows its
        // own exceptions, a failed send also counts as sent.
        if (!configData.getBooleanProperty("usePrintServer") ||
            reportSentToPrintServer) {
            // sends a report only if the usePrintServer property is set
            // to true and the report has not been sent yet
            P2pSipLogger.getInstance().log("MeasurementData.reportResultsToPrintServer(): " +
                    "No report will be sent.", 5);
            return;
        }

        // gets the IP address and the port of the PrintServer
        String printServerIP = configData.getProperty("printServerIP");
        int printServerPort = configData.getIntProperty("printServerPort");

        // creates the message
        String message = createMsgForPrintServer(data);
        sendToPrintServer(printServerIP, printServerPort, message);
        reportSentToPrintServer = true;
    }


    /**
     * Writes samples to a file stored on disk, at the end of the peer statistics.
     * @param localIP is the IP address of this peer.
     * @param cfgData is the configuration data of this peer.
     */
    @Override
    public void writeSamplesToFile(IPEndpoint localIP, ConfigData cfgData) {

        // This is also gated on usePrintServer, even though it writes a local file. The
        // reportSentToPrintServer2 flag is never set after writing, so only disableReportSending
        // stops repeated writes.
        if (!cfgData.getBooleanProperty("usePrintServer") ||
            reportSentToPrintServer2) {
            // writes the file only if the usePrintServer property is set
            // to true and the file has not been written yet
            P2pSipLogger.getInstance().log("MeasurementData.reportResultsToPrintServer2(): " +
                    "No report will be sent.", 5);
            return;
        }
        else {
            P2pSipLogger.getInstance().log("MeasurementData.writeSamplesToFile(): " +
                    "A report will be sent to print server 2.", 5);
        }

        // gets the samples string
        String message = createSampleFileContents();

        // creates the log file on disk and stores the samples data
        try {
            // One file per local port, so several peers on one host do not overwrite each other.
            // FileWriter truncates any existing file of that name.
            String filename = "logfile2_" + localIP.getPort() + ".txt";
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            // If write throws, close is skipped and the writer stays open.
            out.write(message);
            out.flush();
            out.close();
        }
        catch (IOException e) {
            System.out.println("MeasurementData.writeSamplesToFile( ): " +
                    "WARNING: An exception was caught: " + e.toString());
            P2pSipLogger.getInstance().log("MeasurementData.writeSamplesToFile( ): " +
                    "WARNING: An exception was caught: " + e.toString(), 2);
            e.printStackTrace();
        }
    }

    /**
     * @see Average
     * @return the averages.
     */
    @Override
    public Average[] getAverages() {
        return averages;
    }

    /**
     * @return the timeouts of locally initiated requests, per request type.
     */
    @Override
    public int[] getTimeoutsOfLocallyInitReqs() {
        return locallyInitTransactionTimeoutsArray;
    }


    /**
     * Self-tuning records are not kept by this class.
     * @param str is the SelfTuningRecord.
     */
    @Override
    public void addSelfTuningRecord(SelfTuningRecord str) {
    }

    /**
     * @return always null, since no SelfTuningRecords are kept.
     */
    @Override
    public Vector getSelfTuningRecords() {
        // Callers must handle null, because this class never returns a Vector.
        return null;
    }
}
