/*
 * Provides a MeasurementData whose declared methods ignore their arguments, so code that records
 * measurements runs unchanged while nothing is counted. Getters answer with fixed values: zero for
 * counters and long event values, an empty string for statistics, and null for averages, timeouts
 * and self-tuning records. Methods this class does not override, such as setUptime and the join
 * timing setters, still store values through MeasurementData.
 */
package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 * Empty implementation of MeasurementData to be used when
 * measurements functionality is not wanted.
 */
public class EmptyMeasurementData extends MeasurementData{
	
	/**
	 * Holds no state of its own, so any two instances behave the same.
	 */
	public EmptyMeasurementData(){
	}
	
	public void incrementTransactionTimeouts(boolean clientTransactionTimeout, int responseCode, boolean locallyInitiatedTransaction){
	}
	
	public void incrementRequestsSent(int responseCode, int counterType, int totalsOrJoin){
	}
	
	public void setPingRTT(int value){
	}
	
	public void incrementResponsesSent(int responseCode, int counterType){
	}
	
	public void incrementRequestsReceived(int responseCode, int counterType, int totalsOrJoin){
	}
	
	public void incrementResponsesReceived(int responseCode, int counterType){
	}
	
	public void incrementLocallyInitiatedTransactions(int messageType){
	}
	
	public void updateAverage(int averageId, int value){	
	}
	
	public void updateAvgDelayForLocallyInitiatedRequests(int value, int msgType, int keyType, ConfigData cfgData){	
	}

	public void updateAvgDelayForAllClientTransactions(int durationInMillis, int requestType){
	}
		
	public void updateHopCountOfLocallyInitiatedRequests(int value, int msgType, int keyType, ConfigData cfgData){
	}

	public void updateAnswerDelayOfLocallyAnsweredRequests(int value, int requestType, int keyType){

	}
	
	public void setLeaveSentToFirstSuccessorFailed(int value){
	}
	
	public void updateAvgPredListEmptyTime(int value){
	}

	public void updateAvgSuccListEmptyTime(int value){
	}

	public void incrementCallResultCounters(int result){
	}

	public void incrementFailedLocallyInitiatedRequests(int requestType, int errorCode){
	}

	public void incrementCounter(int counterID){
	}

	public void incrementCounter(int counterID, int number){
	}

	/**
	 * Zero for every counterID, including ids outside the range MeasurementData defines.
	 */
	public int getCounter(int counterID){
		return 0;
	}
	
	public void incrementExceptionsAtSend(boolean ioException, int requestType){
	}
	
	/**
	 * The parameters of this method have no meaning when empty MeasurementData is used.
	 *
	 * @param valueID
	 * @param value
	 */
	public void setOneTimeEventValue(int valueID, int value){
	}
	
	/**
	 * The parameters of this method have no meaning when empty MeasurementData is used.
	 *
	 * @param valueID
	 * @param value
	 */
	public void setLongOneTimeEventValue(int valueID, long value){
	}	
	
	/**
	 * The parameter of this method has no meaning when empty MeasurementData is used.
	 *
	 * @param valueID
	 */
	public long getLongOneTimeEventValue(int valueID){
	    // Zero whatever valueID is asked for, so nothing set earlier through
	    // setLongOneTimeEventValue is returned.
	    return 0;
	}	
	
	public void incrementIOExceptionsAtSend(boolean unrecognizedNode, int requestType, boolean isSlupRequest, boolean locallyInitiatedRequest, String remoteNodeStr){
	}
	
	public void setJoinResult(int joinResult){
	}
	
	public void disableReportSending(){
	}
	
	/**
	 * An empty string, so adding it to a report adds no text.
	 */
	public String getStatistics(IPEndpoint localIPEndpoint, ChordData chordData){
	    return "";
	}	
	
	/**
	 * Sends nothing and leaves chordData unread.
	 */
	public void reportResultsToPrintServer(ChordData chordData){
	}

	/**
	 * Writes no file; neither argument is read.
	 */
	public void writeSamplesToFile(IPEndpoint localIPEndpoint, ConfigData cfgData){
	}	

	/**
	 * Returns null rather than an empty array, so a caller that loops over the result without a
	 * null check throws NullPointerException.
	 */
	public Average[] getAverages(){
		return null;
	}
	
	public int[] getTimeoutsOfLocallyInitReqs(){
		return null;
	}
	
	public void addSelfTuningRecord(SelfTuningRecord str){
		
	}
	
	/**
	 * Null rather than an empty Vector, matching getAverages.
	 */
	public Vector getSelfTuningRecords(){
		return null;
	}

}
