/*
 * Defines the measurement contract for a peer: counters, averages, one-time event values and
 * reports are abstract and come from a subclass, while this class keeps uptime, ping RTT, join
 * timing and join result itself. A static type set through setType decides whether resetInstance
 * returns null or a fresh FullMeasurementData, and that choice is shared by every instance. The id
 * groups for averages, counters, values and call lookups each end with a MAX equal to their number
 * of ids. Join timing needs setStartTimeOfJoinProcedure before setEndTimeOfJoinProcedure, and
 * resetInstance carries ping RTT, join time and join result into the new instance.
 */
package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 * Abstract class to specify the methods used for measurements
 */
public abstract class MeasurementData {
    
    /**
     * Outcome codes; getJoinResultAsStr maps each of these six values to a word.
     */
    public static final int REQ_SUCCEEDED                         = 0;
    public static final int REQ_FAILED_TIMEOUT                    = 1;
    public static final int REQ_FAILED_ERROR_RESP                 = 2;
    public static final int JOIN_FAILED_QUERY_FAILED     	  = 3;
    public static final int JOIN_RETRIED     			  = 4;
    public static final int REQ_FAILED_SEND_ERROR                 = 5;    
    
    /**
     * Ids for updateAverage, running from 0 to 31 without gaps, so AVG_MAX of 32 is their count.
     */
    public static final int AVG_NUMBER_OF_CONNECTIONS                                     =  0;
    public static final int AVG_RES_OBJ_TABLE_SIZE                                        =  1;
    public static final int AVG_NUMBER_OF_TRANSACTIONS                                    =  2;
    public static final int AVG_NUMBER_OF_FINGERS                                         =  3;
    public static final int AVG_BAG_OF_TASKS_SIZE                                         =  4;
    public static final int AVG_TIME_IN_BAG                                               =  5;
    public static final int AVG_PRED_LIST_EMPTY_TIME                                      =  6;
    public static final int AVG_DELAY                                                     =  7;
    public static final int AVG_DELAY_FOR_LOCALLY_INIT_MULTIHOP_REQUESTS                  =  8;
    public static final int AVG_ANSWER_DELAY_OF_LOCALLY_ANSWERED_SUCCESSFUL_REQUESTS      =  9;
    public static final int AVG_ANSWER_DELAY_OF_LOCALLY_ANSWERED_FAILED_REQUESTS          = 10;
    public static final int AVG_FORWARDING_DELAY                                          = 11;
    public static final int AVG_HOP_COUNT                                                 = 12;
    public static final int AVG_HOP_COUNT_FOR_MULTIHOP_REQUESTS                           = 13;
    public static final int AVG_MESSAGE_SIZE                                              = 14;
    public static final int AVG_SUCC_LIST_EMPTY_TIME                                      = 15;
    public static final int AVG_CALL_SETUP_TIME                                           = 16;
    public static final int AVG_CALL_LOOKUP_DELAY                                         = 17;
    public static final int AVG_INVITE_TRANSACTION_DELAY                                  = 18;
    public static final int AVG_DELAY_FOR_SUCCESSFUL_LOCALLY_INIT_MULTIHOP_REQUESTS       = 19;
    public static final int AVG_HOP_COUNT_FOR_SUCCESSFUL_MULTIHOP_REQUESTS                = 20;
    public static final int AVG_HOP_COUNT_NON_SLUP_MH                                     = 21;
    public static final int AVG_DELAY_NON_SLUP_MH                                         = 22;
    public static final int AVG_DELAY_SUCCESSFUL_LOOKUP_OBJECT                            = 23;
    public static final int AVG_DELAY_SUCCESSFUL_NON_SLUP_MH                              = 24;
    public static final int AVG_ANSWER_DELAY_OF_EXCHANGE_TABLE_REQUESTS                   = 25;
    public static final int AVG_DELAY_FAILED_LOOKUP_OBJECT                                = 26;
    public static final int AVG_LOOKUP_OBJECT_HOP_COUNT                                   = 27;
    public static final int AVG_APP_LEVEL_LOOKUP_OPER_DELAY                               = 28; 
    public static final int AVG_HOP_COUNT_SUCCESSFUL_LOOKUP_OBJECT                        = 29;
    public static final int AVG_NETWORK_SIZE                                              = 30;
    public static final int AVG_REDIR_LOOKUP_DELAY                                        = 31;
    
    public static final int AVG_MAX = 32;
    
    /**
     * Ids for incrementCounter and getCounter, 0 to 39 without gaps, so COUNTERS_MAX of 40 is
     * their count; it is protected, visible only to subclasses and the package.
     */
    public static final int COUNTERS_TIMES_ROUTING_TABLE_LOOKUP_RETURNED_NULL                 =  0;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_REQ                           =  1;
    public static final int COUNTERS_EXCEPTIONS_WHILE_SENDING_REQ                             =  2;
    public static final int COUNTERS_TIMES_ROUTING_TABLE_LOOKUP_RETURNED_NULL_FOR_SLUP        =  3;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_SLUP                          =  4;
    public static final int COUNTERS_EXCEPTIONS_WHILE_SENDING_SLUP                            =  5;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_SLUP_TO_FINGER                =  6;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_SLUP_TO_SUCC_AT_INITIATOR     =  7;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_SLUP_TO_SUCC_AT_LAST_HOP      =  8;
    public static final int COUNTERS_SOCKET_TIMEOUT_EXCEPTIONS_FOR_SLUP                       =  9;
    public static final int COUNTERS_CONNECTION_REFUSED_EXCEPTIONS_FOR_SLUP                   = 10;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_REQ_AT_INITIATOR              = 11;
    public static final int COUNTERS_IOEXCEPTIONS_WHILE_SENDING_RESP                          = 12;
    public static final int COUNTERS_FIRST_SUCC_REMOVED_ET_SEND_ERROR                         = 13;
    public static final int COUNTERS_FIRST_SUCC_REMOVED_MAX_ET_TIMEOUTS                       = 14;
    public static final int COUNTERS_LOOPS_DETECTED                                           = 15;
    public static final int COUNTERS_CALLS_INITIATED                                          = 16;
    public static final int COUNTERS_JOIN_SUPERVISION_TIMEOUTS                                = 17;
    public static final int COUNTERS_TIMES_SUCCESSOR_LIST_EMPTY                               = 18;
    public static final int COUNTERS_TIMES_PREDECESSOR_LIST_EMPTY                             = 19;
    public static final int COUNTERS_LOOPS_DETECTED_BY_SLUPS                                  = 20;
    public static final int COUNTERS_REQS_ANSWERED_SINCE_PRED_NULL                            = 21;
    public static final int COUNTERS_PUBLISH_RETRIES                                          = 22;
    public static final int COUNTERS_LOOKUP_OBJECT_RETRIES                                    = 23;
    public static final int COUNTERS_REJOINS                                                  = 24;
    public static final int COUNTERS_STABILIZE_CYCLES                                         = 25;
    public static final int COUNTERS_FIX_FINGERS_CYCLES                                       = 26;
    public static final int COUNTERS_IO_EXCEPTIONS_CAUGHT_BY_RECEIVER                         = 27;
    public static final int COUNTERS_NON_RESPONDING_SUCCESSORS                                = 28;
    public static final int COUNTERS_NON_RESPONDING_PREDECESSORS                              = 29;
    public static final int COUNTERS_PROXIED_REQUESTS                                         = 30;
    public static final int COUNTERS_STABILIZE_EXCEPTIONS                                     = 31;
    public static final int COUNTERS_LOCALLY_ANSWERED_REQUESTS                                = 32;
    public static final int COUNTERS_FIX_FINGERS_EXCEPTIONS                                   = 33;
    public static final int COUNTERS_REQUESTS_EXCEEDING_TTL                                   = 34;
    public static final int COUNTERS_EXCEPTIONS_CAUGHT_BY_RECEIVER                            = 35;
    public static final int COUNTERS_INTERRUPTED_IO_EXPS_CAUGHT_BY_RECEIVER                   = 36;
    public static final int COUNTERS_LOCAL_INIT_REQ_RETRANSMISSIONS                           = 37;
    public static final int COUNTERS_REDIR_LOOKUP_TIMEOUTS                                    = 38;
    public static final int COUNTERS_REDIR_LOOKUP_REQS                                        = 39;
    
    protected static final int COUNTERS_MAX = 40;
    
    /**
     * Only one id exists for the int and for the long one-time values, hence both MAX values are
     * 1.
     */
    public static final int VALUES_LEAVE_DELAY                                          = 0;

    protected static final int VALUES_MAX = 1;
    
    public static final int LONG_VALUES_LEAVE_TIME                                      = 0;
    
    protected static final int LONG_VALUES_MAX = 1;

    /**
     * Ids 0 to 6, so CALL_LOOKUP_MAX of 7 is their count.
     */
    public static final int CALL_LOOKUP_TIMEOUT                                   = 0;
    public static final int CALL_LOOKUP_NOT_FOUND                                 = 1;
    public static final int CALL_LOOKUP_SEND_ERROR                                = 2;
    public static final int CALL_LOOKUP_OTHER_ERROR_RESPONSE                      = 3;
    public static final int CALL_LOOKUP_OTHER_ERROR                               = 4;
    public static final int CALL_LOOKUP_ALL_FAILED                                = 5;
    public static final int CALL_LOOKUP_SUCCESS                                   = 6;
    
    public static final int CALL_LOOKUP_MAX = 7;
    
   
    /**
     * For holding type of the instance
     */
    public static final int TYPE_FULL = 0;
    /**
     * With TYPE_EMPTY resetInstance returns null; any other value lets it build a
     * FullMeasurementData.
     */
    public static final int TYPE_EMPTY = 1;
        
	/**
	 * Static, so setType changes what getType reports on every instance, including ones created
	 * earlier.
	 */
	private static int type = TYPE_FULL;
	/**
	 * Seconds, because setUptime divides its argument by 1000; it stays 0.0 until set.
	 */
	protected double uptime;
    /**
     * resetInstance sets this to true on the old instance before that instance reports.
     */
    protected boolean isFastStartPeer;
    /**
     * Holds the start time after setStartTimeOfJoinProcedure and the duration after
     * setEndTimeOfJoinProcedure.
     */
    protected long timeOfJoinProcedure;
    /**
     * Defaults to 0, which is REQ_SUCCEEDED, so getJoinResultAsStr reads "success" until this is
     * assigned.
     */
    protected int joinResult;
    protected int pingRTT;
    /**
     * Static flag shared by all instances; this class only stores it, through setStoreSamples.
     */
    protected static boolean storeSamples = true;
    
    
    /**
     * Affects only resetInstance calls and getType results after the change.
     */
    public static void setType(int pType) {
		type = pType;
	}
	
	public static void setStoreSamples(boolean value) {
		storeSamples = value;
	}
    
    
    /**
     * Reports the results of the old instance and replaces it with a new
     * FullMeasurementData that keeps the ping RTT and the join values.
     * Returns null when the empty type is in use.
     */
 
    public static MeasurementData resetInstance(long timeWhenJoined, ChordData chordData, 
			MeasurementData oldInstance) {
		
		MeasurementData newInstance = null;
				
		if (type == TYPE_EMPTY)
			return null;	
		else
			newInstance = new FullMeasurementData();
		
		// oldInstance is dereferenced without a check, so it must be non-null whenever the type is
		// not TYPE_EMPTY.
		oldInstance.isFastStartPeer = true;
                        		
		// Uptime is derived only when the stored value is negative; for example, timeWhenJoined
		// 10000 and a timer reading of 25000 give 15000, which setUptime stores as 15.0.
		if (oldInstance.getUptime() < 0.0) {
			//Calculate using a MyTimer 
			long endTime = MyTimer.getTime();
			long uptime = endTime - timeWhenJoined;

			P2pSipLogger.getInstance().log(
					"MeasurementData.resetInstance( ):" +
					" The local peer's uptime was calculated: " + uptime + ".",
					5);
			// The cast to int keeps the low 32 bits, so a difference above Integer.MAX_VALUE
			// wraps.
			oldInstance.setUptime((int) uptime);
		}
		
		// Reporting comes after the uptime step, so the old instance holds the derived uptime when
		// it reports.
		oldInstance.reportResultsToPrintServer(chordData);
		newInstance = new FullMeasurementData();
		// Only these three values move to the new instance; nothing else is copied from the old
		// one.
		newInstance.pingRTT = oldInstance.pingRTT;
		newInstance.timeOfJoinProcedure = oldInstance.timeOfJoinProcedure;
		newInstance.joinResult = oldInstance.joinResult;
		return newInstance;
	}
	
	
    /**
     * Recording methods each subclass must supply; EmptyMeasurementData implements every one as a
     * no-op.
     */
    public abstract void incrementTransactionTimeouts(boolean clientTransactionTimeout, int requestType, boolean joinRequest);
    
    public abstract void incrementRequestsSent(int requestType, int joinStatus, int sendingStatus);
    
    public abstract void setPingRTT(int value);
    
    public abstract void incrementResponsesSent(int responseCode, int responseType);
    
    public abstract void incrementRequestsReceived(int requestType, int joinStatus, int receivingStatus);
    
    public abstract void incrementResponsesReceived(int responseCode, int responseType);
    
    public abstract void incrementLocallyInitiatedTransactions(int requestType);
    
    /**
     * Converts to seconds with floating-point division: 90500 becomes 90.5.
     */
    public void setUptime(int value){
    	uptime = value / 1000.0;
    }
    
    public double getUptime(){
    	return uptime;
    }
    
    public abstract void updateAverage(int averageID, int value);
    
    public abstract void updateAvgDelayForLocallyInitiatedRequests(int value, int requestType, int keyType, ConfigData cfgData);

    public abstract void updateAvgDelayForAllClientTransactions(int durationInMillis, int requestType);
    
    public abstract void updateHopCountOfLocallyInitiatedRequests(int value, int requestType, int keyType, ConfigData cfgData);

    public abstract void updateAnswerDelayOfLocallyAnsweredRequests(int value, int requestType, int keyType);
    
    public void setStartTimeOfJoinProcedure(long value){
    	timeOfJoinProcedure = value;
    }
    
    /**
     * Must follow setStartTimeOfJoinProcedure: start 1000 then end 4500 leaves 3500. With no start
     * call the field holds 0 and the end time itself is stored.
     */
    public void setEndTimeOfJoinProcedure(long value){
    	timeOfJoinProcedure = value - timeOfJoinProcedure;
    }
    
    public long getTimeOfJoinProcedure(){
    	return timeOfJoinProcedure;
    }
    
    public abstract void setLeaveSentToFirstSuccessorFailed(int joinPhase);
   
    public abstract void updateAvgPredListEmptyTime(int time);

    public abstract void updateAvgSuccListEmptyTime(int time);

    public abstract void incrementCallResultCounters(int result);
    
    public abstract void incrementFailedLocallyInitiatedRequests(int requestType, int resultCode);
    
    public abstract void incrementCounter(int counterID);

    public abstract void incrementCounter(int counterID, int number);
    
    public abstract int getCounter(int counterID);

    public abstract void incrementExceptionsAtSend(boolean intendedForLocalhost, int requestType);
    
    public abstract void setOneTimeEventValue(int valueID, int value);
    
    public abstract void setLongOneTimeEventValue(int valueID, long value);
    
    public abstract long getLongOneTimeEventValue(int valueID);
    
    public abstract void incrementIOExceptionsAtSend(boolean targetNodeNotInRoutingTable, int requestType,
    		 	boolean slupRequest, boolean locallyInitiatedRequest, String remoteNodeStr);

    public abstract void setJoinResult(int joinResult);
    
    public abstract void disableReportSending();
    
    /**
     * Cuts the text of num after two decimals without rounding: 3.14159 gives "3.14", 2.999 gives
     * "2.99", and 2.5 stays "2.5" because fewer than two digits follow the point.
     */
    public static String reduceDecimalPlaces(double num){
	String numberStr = num + "";
	int length = numberStr.length();
	int index = numberStr.indexOf(".");
	if(index + 2 < length) return numberStr.substring(0, index + 3);
	return numberStr;
    }

    public abstract String getStatistics( IPEndpoint remoteNode, ChordData chordData);
    
    public abstract void reportResultsToPrintServer(ChordData chordData);
    
    public abstract void writeSamplesToFile(IPEndpoint remoteNode, ConfigData cfgData);
    
    public abstract Average[] getAverages();
    
    public abstract int[] getTimeoutsOfLocallyInitReqs();
    
    /**
     * Returns the static type, so every instance reports the same value.
     */
    public int getType(){
    	return type;
    }
    
    /**
     * Any joinResult outside 0 to 5 yields "unknown".
     */
    public String getJoinResultAsStr(){
    	String result = "";
    	switch(joinResult){
    		case REQ_SUCCEEDED:
    			result = "success";
    			break;
    		case REQ_FAILED_TIMEOUT:
    			result = "timeout";
    			break;
    		case REQ_FAILED_ERROR_RESP:
    			result = "error response";
    			break;
    		case JOIN_FAILED_QUERY_FAILED:
    			result = "query failed";
    			break;
    		case JOIN_RETRIED:
    			result = "retried";
    			break;
    		case REQ_FAILED_SEND_ERROR:
    			result = "send error";
    			break;
    		default:
    			result = "unknown";
    			break;
    	}
    	return result;
    }
    
    public abstract void addSelfTuningRecord(SelfTuningRecord str);
    
    public abstract Vector getSelfTuningRecords();

}
