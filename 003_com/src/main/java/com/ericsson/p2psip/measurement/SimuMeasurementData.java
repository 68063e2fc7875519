package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/*
 * The Simu version is used during simulations.
 */
public class SimuMeasurementData extends MeasurementData{

    // General counters

    private long bytesSent;  // in bytes
    private long bytesReceived;  // in bytes

    private FailedRequestRecord[] failedRequests;
    private int failedRequestCount;

    private int transactionTimeouts;
    private int[] transactionTimeoutsArray;

    private int [] locallyInitTransactionTimeoutsArray;

    private int transactionTimeoutsForLocallyInitiatedTransactions;

    // Volume counters :
    private long maintenanceBytesSent;
    private long maintenanceBytesReceived;
    private long userBytesSent;
    private long userBytesReceived;

    private long coapKeepaliveBytesSent;
    private long coapKeepaliveBytesReceived;
    private long coapBytesSent;
    private long coapBytesReceived;
    private long p2ppKeepaliveBytesSent;
    private long p2ppKeepaliveBytesReceived;

    private long previousMessageSendTime;
    private int [] messageBytesSent;

    private Average interMessageTimes;
    
    
    private int[] locallyInitiatedTransactions;    
    private int locallyInitiatedTransactionsCount;
    private int locallyInitiatedMultihopTransactionsCount;
    
    
    private int[] counters;

    /* Used in simulations */
    private Average [] avgLocalPerRequestHopCount; 
    
    private Average [] averages;
    
    private Average [] avgLocalPerRequestDelays;
    
    
    
    public SimuMeasurementData(){
        
        init();
    }
    
    public void init(){
        
        bytesReceived = 0;
        bytesSent = 0;
        
        transactionTimeouts = 0;        
        transactionTimeoutsForLocallyInitiatedTransactions = 0;
        
        locallyInitiatedTransactionsCount = 0;

        locallyInitiatedMultihopTransactionsCount = 0;

        maintenanceBytesSent = 0;
        maintenanceBytesReceived = 0;
        userBytesSent = 0;
        userBytesReceived = 0;
        coapKeepaliveBytesSent = 0;
        coapKeepaliveBytesReceived = 0;
        coapBytesSent = 0;
        coapBytesReceived = 0;
        p2ppKeepaliveBytesSent = 0;
        p2ppKeepaliveBytesReceived = 0;
        failedRequestCount = 0;

        // -1 is the "no previous send" marker checked in messageSent(), and it must stay negative.
        // Real timestamps are presumed non-negative.
        previousMessageSendTime = -1;
        interMessageTimes = new Average();

        // Message types are within the range 0-32
        messageBytesSent = new int[33];
        for (int i = 0; i < 33; i++)
            messageBytesSent[i] = 0;

        // Counter IDs 0..39, zeroed by Java array allocation.
        counters = new int[40];
        
        locallyInitiatedTransactions = new int[33];
        transactionTimeoutsArray = new int[33];
        locallyInitTransactionTimeoutsArray = new int[33];
        failedRequests = new FailedRequestRecord[33];
        avgLocalPerRequestHopCount = new Average[33];
        for (int i=0;i<33;i++)
            avgLocalPerRequestHopCount[i] = new Average();

        // Only 32 averages exist, unlike the 33-slot per-type arrays. Average IDs used here range
        // from 7 to 29.
        averages = new Average[32];
        for (int i=0;i<32;i++)
            averages[i] = new Average();

        // Created on the first delay update
        avgLocalPerRequestDelays = new Average[33];
        for (int i=0;i<33;i++)
            avgLocalPerRequestDelays[i] = null;
    }
        
    
    /**
     * Clears all data.
     */
    public void reset(){
        
        init();
    }    

    
    
    public void incrementTransactionTimeouts(boolean local,int reqType,boolean resource){

        // Timeout arrays are cleared lazily on the first timeout after a reset, while the total is
        // still zero. Because init() already allocates fresh zeroed arrays, this clear changes
        // nothing right after construction.
        if( transactionTimeouts == 0){
            for (int i=0;i<transactionTimeoutsArray.length;i++){

                transactionTimeoutsArray[i] = 0;
            }
        }
        
        // The same lazy clear applies to the per-type timeouts of locally initiated transactions.
        // It is keyed on their own total, so it can run later than the clear above.
        if(transactionTimeoutsForLocallyInitiatedTransactions == 0){
            for (int i=0;i<locallyInitTransactionTimeoutsArray.length;i++){

                locallyInitTransactionTimeoutsArray[i] = 0;
            }
        }
        
        transactionTimeouts++;
        
        if(local){
            
            transactionTimeoutsForLocallyInitiatedTransactions++;

            // Request types outside 0..32 still raise the totals but are not recorded per type.
            // For example, reqType 40 increments transactionTimeouts only.
            if (reqType >=0 && reqType < 33)
                locallyInitTransactionTimeoutsArray[reqType]++;

            // Counter 38 counts local timeouts of request type 10 that carry the resource flag.
            if(reqType == P2ppConstants.LOOKUP_OBJECT && resource)
                incrementCounter(38);
        }

        if (reqType >=0 && reqType < 33)
            transactionTimeoutsArray[reqType]++;
    }
    
    public int getLocallyInitTransTimeouts(int type){
        
        // type must be 0..32, or the array access throws.
        return locallyInitTransactionTimeoutsArray[type];
    }
    
    
    
    /**
     * Gets the number of locally initiated transactions
     *
     * @return number of locally initiated transactions
     */
    public int getNumberOfLocalInitTransactions(){
        
        return locallyInitiatedTransactionsCount;
    }
    
    
    /**
     * Gets the number of locally initiated transactions that timed out
     *
     * @return number of locally initiated transactions timeouts
     */
    public int getNumberOfLocalTransactionTimeouts(){
        
        // This sum covers only types 0..32. It can be lower than
        // transactionTimeoutsForLocallyInitiatedTransactions when out-of-range types timed out.
        int count = 0;
        for (int i=0; i<locallyInitTransactionTimeoutsArray.length; i++)
            count += locallyInitTransactionTimeoutsArray[i];

        return count;
    }

    
    public int getNumberOfLocalReqsFailedErrorResp(){
        
        return failedRequestCount;
    }
        

    
    /**
     * Indicates that the node has sent a request.
     *
     * @param msgSize request message size in bytes;
     *                includes also size of contacts, if present
     * @param messageType message type
     */
    public void incrementRequestsSent( int msgSize, int messageType, int requestMethod){
        
        bytesSent += msgSize;

        // messageType must be 0..32. There is no range check here, so any other value throws
        // before any counter is updated.
        messageBytesSent[messageType] += msgSize;

        // Each request's bytes are added to the total and to exactly one of the maintenance or
        // user volumes, so maintenance plus user always equals bytesSent.
        if(P2ppUtils.isMaintenanceMessage(messageType, requestMethod)){
            maintenanceBytesSent += msgSize;
        } else{
            userBytesSent += msgSize;
        }

        // Only send paths feed the inter-message timing. The receive methods never call
        // messageSent().
        messageSent();
    }
    

    public int getMessageBytesSent(int msgType){
        return messageBytesSent[msgType];
    }
       

    /** Set PingRTT **/
    public void setPingRTT(int rtt){
    }
    
    /**
     * Indicates that the node has sent a response.
     *
     * @param msgSize response message size in bytes;
     *                includes also size of contacts, if present
     * @param messageType original message type
     */
    public void incrementResponsesSent( int msgSize, int messageType){

        bytesSent += msgSize;

        messageBytesSent[messageType] += msgSize;

        // Responses pass -1 as the request method, so the maintenance split depends on the message
        // type alone.
        if(P2ppUtils.isMaintenanceMessage(messageType, -1))
            maintenanceBytesSent += msgSize;
        else
            userBytesSent += msgSize;
        
        messageSent();        
    }

    
    /**
     * Indicates that the node has received a request.
     *
     * @param msgSize the size of the request message in bytes;
     *                includes also size of contacts, if present
     * @param messageType original message type
     */
    public void incrementRequestsReceived(int msgSize, int messageType,int requestMethod){

        bytesReceived += msgSize;

        if(P2ppUtils.isMaintenanceMessage(messageType, requestMethod))
            maintenanceBytesReceived += msgSize;
        else
            userBytesReceived += msgSize;        
    }


    
    /**
     * Indicates that the node has received a response.
     *
     * @param msgSize response message size in bytes;
     *                includes also size of contacts, if present
     * @param messageType original message type
     */
    public void incrementResponsesReceived(int msgSize, int messageType){

        bytesReceived += msgSize;

        if(P2ppUtils.isMaintenanceMessage(messageType, -1))
            maintenanceBytesReceived += msgSize;
        else
            userBytesReceived += msgSize;        
    }

    
    /**
     * Increments the number of locally initiated transactions
     *
     * @param reqType	type of the request 
     */
    public void incrementLocallyInitiatedTransactions(int reqType){

        // The first local transaction after a reset re-zeroes the per-type array.
        if(locallyInitiatedTransactionsCount == 0){
            for (int i=0;i<locallyInitiatedTransactions.length;i++){

                locallyInitiatedTransactions[i] = 0;
                this.locallyInitiatedMultihopTransactionsCount++;
            }
        }

        // Out-of-range types are counted in the total but have no per-type slot.
        if (reqType >=0 && reqType < 33)
            locallyInitiatedTransactions[reqType]++;

        locallyInitiatedTransactionsCount++;
        
    }

    public int getLocallyInitTransCount(int type){
        
        return locallyInitiatedTransactions[type];
    }
    
    
    /**
     * Updates an average field
     *
     * @param averageID average ID
     * @param sample value used in update
     */
    public void updateAverage(int averageID, int sample){

        // averageID must be 0..31, because averages has 32 entries.
        averages[averageID].update(sample);

    }

    public Average getDelayOfLocallyInitReq(int reqType){
        // The array itself is always allocated. Each entry stays null until the first delay
        // update, so callers get null for every type before any delay is recorded.
        if (avgLocalPerRequestDelays != null)
            return avgLocalPerRequestDelays[reqType];
        else
            return null;
    }


    /**
     * Updates the average delays fields of locally initiated requests
     *
     * @param delay delay
     * @param requestType type of the request
     * @param responseType response code of the request
     * @param cfgData config data
     */
    public void updateAvgDelayForLocallyInitiatedRequests(int delay,int requestType, int responseType, ConfigData cfgData){
        
        // First sample: create the per-request-type averages
        if(averages[7].getTimesIncremented() == 0){
            // All 33 per-type averages are created together when averages[7] has no samples yet.
            // Since averages[7] is updated on every call, this happens once per reset.
            for (int i=0;i<avgLocalPerRequestDelays.length;i++){
                avgLocalPerRequestDelays[i] = new Average();
            }
        }
        
       // averages[7] takes every delay. The averages below only take delays of request types that
       // are not always served locally.
       averages[7].update(delay);
       
       if(!P2ppUtils.isAlwaysLocallyServedRequestType(requestType, cfgData)){

           updateAverage(8, delay);

           // Status 200 delays go to averages 19 and 24, and to 23 for type 10. Failed type-10
           // delays go to 26 instead.
           if(responseType == P2ppConstants.OK){

               updateAverage(19,delay);

               if(requestType == P2ppConstants.LOOKUP_OBJECT)
                   updateAverage(23,delay);

               if(requestType != P2ppConstants.SELF_LOOKUP)
                   updateAverage(24,delay);
           }
           else{
               if(requestType == P2ppConstants.LOOKUP_OBJECT)
                   updateAverage(26, delay);
           }

           // Type 21 is excluded from averages 22 and 24, while still counted in 8 and 19.
           if(requestType != P2ppConstants.SELF_LOOKUP)
               updateAverage(22, delay);
       }

       // The range check protects only this per-type index. The creation loop above already covers
       // all 33 slots.
       if (requestType >=0 && requestType < 33)
           avgLocalPerRequestDelays[requestType].update(delay);
    }
    

    
    /**
     * Updates the average delays field of all originated client transactions
     *
     * @param delay delay
     * @param requestType request type
     */
    public void updateAvgDelayForAllClientTransactions(int delay,int requestType){
        
    }


    
    /**
     * Updates the hop count related fields for locally initiated requests
     *
     * @param hopCount the number of hops that the request travelled
     * @param requestType type of the request 
     * @param responseType response code of the request
     * @param cfgData config data
     */
    public void updateHopCountOfLocallyInitiatedRequests(int hopCount,int requestType, int responseType, ConfigData cfgData){

        // Hop counts above 32 are logged at level 2 and dropped from every average.
        if(hopCount <= 32){
            
            averages[12].update(hopCount);
            if(!P2ppUtils.isAlwaysLocallyServedRequestType(requestType, cfgData))
            {
                // Note the argument order: responseType comes before requestType in the private
                // helper.
                updateHopCountOfLocallyInitiatedMultihopRequests(hopCount, responseType, requestType);

                if(requestType != P2ppConstants.SELF_LOOKUP)
                    averages[21].update(hopCount);
            }
        } else {

            P2pSipLogger.getInstance().log("MeasurementData.updateHopCountOfLocallyInitiatedRequests( ): WARNING: Hop count is larger than maximum: " + hopCount, 2);
        }
    }

    private void updateHopCountOfLocallyInitiatedMultihopRequests(int hopCount, int responseType, int requestType){

        averages[13].update(hopCount);
       
        if(responseType == P2ppConstants.OK){
        
            averages[20].update(hopCount);
            
            if(requestType == P2ppConstants.LOOKUP_OBJECT)
                averages[29].update(hopCount);
        }

        // requestType is not range-checked here, so it must be 0..32 or the call throws.
        avgLocalPerRequestHopCount[requestType].update(hopCount);
    }


    /**
     * Not used in simulations.
     *
     * */

    public void updateAnswerDelayOfLocallyAnsweredRequests(int delay, int statusCode, int reqType){

    }


    public void setLeaveSentToFirstSuccessorFailed(int value){

    }

    public void updateAvgPredListEmptyTime( int time){

    }

    public void updateAvgSuccListEmptyTime( int time){

    }

    public void incrementCallResultCounters(int type){
        
    }

    
    public void incrementFailedLocallyInitiatedRequests(int reqType, int statusCode){

        // Failure records are created on the first failure after a reset. Until then every slot in
        // failedRequests is null.
        if(failedRequestCount == 0){
            for (int i = 0; i < 33; i++)
                failedRequests[i] = new FailedRequestRecord();
        }


        // reqType must be 0..32. failedRequestCount counts every failure across all types.
        failedRequests[reqType].incrementCount(statusCode);
        failedRequestCount++;
    }
    
    public int getLocallyInitReqFailures(int type){

        // This guard avoids dereferencing the records that are still null before the first
        // failure.
        if (failedRequestCount == 0)
            return 0;

        return failedRequests[type].getCount();
    }

    
    public void incrementCounter(int counterID){

        // counterID must be 0..39, because counters has 40 entries.
        counters[counterID]++;
    }

    public void incrementCounter(int counterID, int amount){

        counters[counterID] += amount;
    }
    
    public int getCounter(int counterID){
        
        return counters[counterID];
    }

    public void incrementExceptionsAtSend(boolean isReq, int reqType){

    }

    public void setOneTimeEventValue(int reqID,int statusCode){

    }

    public void setLongOneTimeEventValue(int reqID,long startTime){

    }

    public long getLongOneTimeEventValue(int reqID){

        return 0;
    }

    public void incrementIOExceptionsAtSend(boolean isReq, int reqType, boolean isTargetNeighbor, boolean locallyInitiatedReq, String targetSwarmId){

    }

    public void setJoinResult(int res){

    }

    public void disableReportSending(){

    }

    public String getStatistics(IPEndpoint localAddr,ChordData cd){
        // Returns an empty string rather than null, so callers can concatenate the result without
        // a check.
        return "";  // Not needed in simulation
    }

    public void reportResultsToPrintServer(ChordData localNode){

    }

    public void writeSamplesToFile(IPEndpoint localAddress, ConfigData cfgData){

    }

    public Average[] getAverages(){

        return averages;
    }

    public Average getAverage(int type){

        return averages[type];
    }

    public int[] getTimeoutsOfLocallyInitReqs(){

        // Returns null; callers must not iterate the result.
        return null;
    }

    public void addSelfTuningRecord(SelfTuningRecord str){

    }

    public Vector getSelfTuningRecords(){

        return null;
    }

    /**
     * Returns the number of bytes sent.
     */
    public long getBytesSent(){

        return bytesSent;
    }

    /**
     * Returns the number of bytes received.
     */
    public long getBytesReceived(){

        return bytesReceived;
    }

    /**
     * Returns the number of sent bytes for maintenance routines.
     */
    public long getMaintenanceBytesSent(){

        return maintenanceBytesSent;
    }

    /**
     * Returns the number of received bytes for maintenance routines.
     */
    public long getMaintenanceBytesReceived(){

        return maintenanceBytesReceived;
    }

    /**
     * Returns the number of sent bytes not related with maintenance routines.
     */
    public long getUserBytesSent(){

        return userBytesSent;
    }

    /**
     * Returns the number of received bytes not related with maintenance routines.
     */
    public long getUserBytesReceived(){

        return userBytesReceived;
    }

    public void incrementCoapKeepaliveBytesSent(int val) {
        
        // The keepalive, CoAP and P2PP send counters also feed the inter-message timing, but they
        // are not added to bytesSent or to the maintenance and user volumes.
        messageSent();

        coapKeepaliveBytesSent += val;
        
    }

    public void incrementCoapKeepaliveBytesReceived(int val) {
        coapKeepaliveBytesReceived += val;
    }

    public long getCoapKeepaliveBytesSent() {
        
        return coapKeepaliveBytesSent;
    }

    public long getCoapKeepaliveBytesReceived() {
        return coapKeepaliveBytesReceived;
    }

    public void incrementP2ppKeepaliveBytesSent(int val) {
        
        messageSent();

        p2ppKeepaliveBytesSent += val;
        
    }

    public void incrementP2ppKeepaliveBytesReceived(int val) {
        p2ppKeepaliveBytesReceived += val;
    }

    public long getP2ppKeepaliveBytesSent() {
        
        return p2ppKeepaliveBytesSent;
    }

    public long getP2ppKeepaliveBytesReceived() {
        return p2ppKeepaliveBytesReceived;
    }

    public void incrementCoapBytesSent(int val) {
        coapBytesSent += val;

        messageSent();
    }

    public void incrementCoapBytesReceived(int val) {
        coapBytesReceived += val;
    }

    public long getCoapBytesSent() {
        
        return coapBytesSent;
    }

    public long getCoapBytesReceived() {
        return coapBytesReceived;
    }

    
    private void messageSent(){

        long time = MyTimer.getTime();

        // A negative previous time marks that nothing has been sent since reset. The first send
        // only records its time, so N sends yield N-1 samples.
        if (previousMessageSendTime < 0)
            previousMessageSendTime = time;
        else {
            // The difference is narrowed to int. For example, sends at times 1000 and 1250 give a
            // sample of 250.
            int interMsgTime = (int) (time - previousMessageSendTime);
            interMessageTimes.update(interMsgTime);

            previousMessageSendTime = time;
        }
    }

    public int getInterMessageTime(){

        // The average is truncated to int. Before two sends have occurred, the result depends on
        // what Average returns when it has no samples.
        return (int) interMessageTimes.getAverage();
    }

}
