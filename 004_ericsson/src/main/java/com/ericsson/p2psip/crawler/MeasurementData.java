/*
 * Collects a crawler node's traffic and request statistics by overriding the callbacks of the base
 * measurement class. Send and receive callbacks feed byte counters, split by maintenance status
 * and, for sent bytes, by message type. The locally-initiated-request callbacks feed the
 * histograms, requestStats, typeStats, hopStats and perHopTimers. Many base-class callbacks are
 * empty or return fixed values. resetCounters is the one place that allocates the arrays and
 * clears state; both the constructor and reset go through it, so every getter assumes it has run.
 */
package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.selftuning.SelfTuningRecord;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

public class MeasurementData extends com.ericsson.p2psip.measurement.MeasurementData {

   /** The MeasurementData class stores several different measurement values.
    * This class extends com.ericsson.p2psip.measurement.MeasurementData in order to store measurement data.
    *
    */

	private int timedCount;
	/**
	 * Sum of sizes from incrementRequestsSent and incrementResponsesSent; each size also goes to
	 * exactly one of maintenanceSentBytes or nonMaintenanceSentBytes, so those two add up to this
	 * value.
	 */
	private long sentBytes;
	/**
	 * Sum of received sizes; it matches maintenanceReceivedBytes plus nonMaintenanceReceivedBytes
	 * in the same way.
	 */
	private long receivedBytes;
	/**
	 * Counts every incrementTransactionTimeouts call, while responseTotal counts only the calls
	 * with isResponse true; a zero value makes the next call clear the matching array.
	 */
	private int requestCount;
	private int responseTotal;
	private int hopSampleCount;
	/**
	 * Raised once per histogram slot each time the histogram is cleared, so one clear adds 33, not
	 * 1.
	 */
	private int hopResetCount;
	private int[] messageTypeCounts;
	private int[] responseCounts;
	private int[] hopHistogram;
	private int[] eventCounts;
	private long maintenanceSentBytes;
	private long maintenanceReceivedBytes;
	private long nonMaintenanceSentBytes;
	private long nonMaintenanceReceivedBytes;
	private long sendDelay;
	private long sendDelayCount;
	private long recvDelay;
	private long recvDelayCount;
	private long respDelay;
	private long respDelayCount;
	/**
	 * A value of -1 means no timestamp has been taken yet; updateElapsed then records a time
	 * without producing a sample.
	 */
	private long lastTimestamp;
	private int[] sentBytesPerType;

	private Average elapsedTimer;
	private Average[] typeStats;
	
	/**
	 * Slots stay null until the first incrementFailedLocallyInitiatedRequests call after a reset
	 * fills all 33.
	 */
	private CrawlerStats[] perHopTimers;
	private Average[] requestStats;
	private Average[] hopStats;



    public MeasurementData() {
      resetCounters();
    }




    public void resetCounters() {
		
	    receivedBytes = 0;
		sentBytes = 0;
		requestCount=0;
		responseTotal=0;
		hopSampleCount=0;
		hopResetCount=0;
		maintenanceSentBytes = 0;
		maintenanceReceivedBytes = 0;
		nonMaintenanceSentBytes = 0;
		nonMaintenanceReceivedBytes = 0;
		sendDelay=0;
		sendDelayCount=0;
		respDelay=0;
		respDelayCount=0;
		recvDelay=0;
		recvDelayCount=0;
		timedCount=0;
		lastTimestamp = -1;
		

		// Fresh Average objects and arrays are created on each reset, so arrays returned earlier
		// by getAverages or getRequestStats keep their old samples and stop receiving updates.
		elapsedTimer=new Average();
		sentBytesPerType = new int[33];
		for(int i = 0;i<33;i++){
			sentBytesPerType[i] = 0;
		}


		// Valid event indices are 0 to 39; incrementCounter and getCounter do not range-check
		// them.
		eventCounts = new int[40];
		
		hopHistogram=new int[33];
		messageTypeCounts = new int[33];
		responseCounts=new int[33];
		perHopTimers=new CrawlerStats[33];
		typeStats=new Average[33];
		for(int i=0; i<33; i++){
			typeStats[i]=new Average();
		}
		// Only 32 slots, one fewer than the per-type arrays; the indices used in this class go up
		// to 29.
		requestStats=new Average[32];
		for(int i=0; i<32; i++){
			requestStats[i]=new Average();
		}
		// Slots stay null until the first updateAvgDelayForLocallyInitiatedRequests call fills them; getHopStats
		// returns null before that.
		hopStats=new Average[33];
		for(int i=0; i<33; i++){
			hopStats[i]=null;
		}
		
	}





	public void reset(){
		resetCounters();
	}





	@Override
	public void incrementTransactionTimeouts(boolean isResponse, int type, boolean isp){
		// The clearing runs only while the count is still zero, which means on the first call
		// after a reset.
		if(requestCount==0){
			for(int i=0; i<messageTypeCounts.length; i++){
				messageTypeCounts[i]=0;
			}
		}
		if(responseTotal==0){
			for(int i=0; i<responseCounts.length; i++){
				responseCounts[i]=0;
			}
		}
		requestCount++;
		if(isResponse==true){
			responseTotal++;
			if(type >=0 && type < 33){
				responseCounts[type]++;
			}
			// A response of type 10 with isp set is also recorded in event counter 38.
			if((type == 10) && (isp == true)){
				incrementCounter(38);
			}
		}
		// Every call is counted here, response or not; a type outside 0 to 32, such as 40, still
		// raises requestCount but fills no slot.
		if(type >=0 && type < 33){
			messageTypeCounts[type]++;
		}
	}


	public int getResponseCount(int type){
		return responseCounts[type];
	}


	public int getHopSampleCount(){
		return hopSampleCount;
	}
	

	/**
	 * Can be smaller than responseTotal, because responses whose type is out of range raise
	 * responseTotal without reaching any slot.
	 */
	public int getTotalResponses(){
		int ret=0;
		for(int i=0; i<responseCounts.length; i++){
			ret=ret+responseCounts[i];
		}
		return ret;
	}

	public int getTimedCount(){
		return timedCount;
	}


    @Override
    public void incrementRequestsSent(int size, int type, int status) {
    	this.sentBytes += size;
		// No range check here, unlike incrementTransactionTimeouts; a type outside 0 to 32 throws.
		sentBytesPerType[type] += size;
		if (P2ppUtils.isMaintenanceMessage(type, status)) {
			maintenanceSentBytes += size;
		} else {
			nonMaintenanceSentBytes += size;
		}
		// Only the two send callbacks feed the elapsed-time average; the receive callbacks do not.
		updateElapsed();
    }


    public int getSentBytesOfType(int type) {
    	return sentBytesPerType[type];
    }


    @Override
    public void setPingRTT(int count){
    }



    @Override
    public void incrementResponsesSent(int size, int type) {
    	this.sentBytes += size;
		sentBytesPerType[type] += size;
		// Responses carry no status, so -1 is passed to the maintenance check.
		if (P2ppUtils.isMaintenanceMessage(type, -1)) {
			maintenanceSentBytes += size;
		} else {
			nonMaintenanceSentBytes += size;
		}
		updateElapsed();
    }


    @Override
    public void incrementRequestsReceived(int size, int type, int status) {
    	this.receivedBytes += size;
		if (P2ppUtils.isMaintenanceMessage(type, status)) {
			maintenanceReceivedBytes += size;
		} else {
			nonMaintenanceReceivedBytes += size;
		}
    }

    
    @Override
    public void incrementResponsesReceived(int size, int type) {
    	this.receivedBytes += size;
		if (P2ppUtils.isMaintenanceMessage(type, -1)) {
			maintenanceReceivedBytes += size;
		} else {
			nonMaintenanceReceivedBytes += size;
		}
    }




	@Override
	public void incrementLocallyInitiatedTransactions(int hops){
		if(hopSampleCount==0){
			for(int i=0; i<hopHistogram.length; i++){
				hopHistogram[i]=0;
				hopResetCount++;
			}
		}
		// Out-of-range hop values still raise hopSampleCount, so the histogram can sum to less
		// than the sample count.
		if(hops >=0 && hops <33){
			hopHistogram[hops]++;
		}
		hopSampleCount++;
	}


	public int getHopHistogramAt(int hops){
		return hopHistogram[hops];
	}





	@Override
	public void updateAverage(int call, int hops){
		// The call argument selects one of the 32 requestStats slots and is not range-checked.
		requestStats[call].update(hops);
	}


	public Average getHopStats(int type){
		if(hopStats==null){
			return null;
		}
		return hopStats[type];
	}




    @Override
    public void updateAvgDelayForLocallyInitiatedRequests(int type, int reqType, int resp, ConfigData config) {

		//Initialize counters
		if(requestStats[7].getTimesIncremented() == 0){
			for(int i=0; i< hopStats.length; i++){
				hopStats[i]=new Average();
			}
		}

		// The type argument is the sample value; reqType and resp choose which averages receive
		// it.
		requestStats[7].update(type);
		//if the request is not a always locally served just increase the counters
		if(!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, config)){
			// Average 8 counts only requests that are not always served locally; 19 those
			// answered with 200, 24 those also not of type 21.
			updateAverage(8, type);
			// For example, a LOOKUP_OBJECT request answered with OK that is not always locally
			// served adds the sample to slots 7, 8, 19 and 23, and to 24 and 22 when LOOKUP_OBJECT
			// is not SELF_LOOKUP.
			if(resp == P2ppConstants.OK){
				updateAverage(19, type);
				if(reqType == P2ppConstants.LOOKUP_OBJECT){
					updateAverage(23, type);
				}

				if(reqType != P2ppConstants.SELF_LOOKUP) {
					updateAverage(24, type);
				}
			}
			else{
				if(reqType == P2ppConstants.LOOKUP_OBJECT){
					updateAverage(26, type);
				}
			}

			if(reqType != P2ppConstants.SELF_LOOKUP) {
				updateAverage(22, type);
			}
		}
		// Every request, including ones that are always locally served, is added to its per-type
		// bucket; a reqType outside 0 to 32 is skipped.
		if(reqType >=0 && reqType < 33){
			hopStats[reqType].update(type);
		}
    }


    @Override
    public void updateAvgDelayForAllClientTransactions(int mediaType, int type) {
    }




    @Override
    public void updateHopCountOfLocallyInitiatedRequests(int hops_hp, int reqType, int resp, ConfigData config) {
		// A hop count above 32 is logged at severity 2 and dropped without updating any average;
		// negative values are not filtered.
		if(hops_hp > 32) {
	    	P2pSipLogger.getInstance().log("MeasurementData.updateHopCountOfLocallyInitiatedRequests( ): WARNING: " + //$NON-NLS-1$
		       "Hop count is larger than maximum: " + hops_hp, 2);//$NON-NLS-1$
	    	return;
		}

		// Slot 12 receives every accepted sample, while slot 13 and the others in
		// updateRequestStats receive only samples from requests that are not always locally
		// served.
		requestStats[12].update(hops_hp);
		//Check if the request is always locally served
		if(!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, config)){
			updateRequestStats(hops_hp,resp,reqType);
			if(reqType != P2ppConstants.SELF_LOOKUP) {
			requestStats[21].update(hops_hp);
			}		
		}
    }


    private void updateRequestStats(int hops_hp, int resp, int reqType){
		requestStats[13].update(hops_hp);
		if(resp == P2ppConstants.OK){
			requestStats[20].update(hops_hp);
			if(reqType == P2ppConstants.LOOKUP_OBJECT){
				requestStats[29].update(hops_hp);
			}
		}
		// reqType indexes typeStats without a range check; values outside 0 to 32 throw.
		typeStats[reqType].update(hops_hp);
	}



    @Override
    public void updateAnswerDelayOfLocallyAnsweredRequests(int size, int capacity, int status) {
    }


    @Override
    public void setLeaveSentToFirstSuccessorFailed(int type) {
    }

    
    @Override
    public void updateAvgPredListEmptyTime(int type) {
    }

    
    @Override
    public void updateAvgSuccListEmptyTime(int type) {
    }
    
    
    @Override
    public void incrementCallResultCounters(int type) {
    } 




    @Override
    public void incrementFailedLocallyInitiatedRequests(int hops_hp, int hops_local) {
		// timedCount guards the lazy allocation of the 33 CrawlerStats. hops_hp picks the slot and
		// hops_local is the recorded value.
		if(timedCount==0){
			for(int i=0; i<33; i++){
				perHopTimers[i]=new CrawlerStats();
			}
		}
		perHopTimers[hops_hp].record(hops_local);
		timedCount++;
    }


    /**
     * Returns 0 before any sample, because the slots are still null until the first recorded
     * failure.
     */
    public int getHopTime(int hops_hp){
		if(timedCount==0){
			return 0;
		}
		return perHopTimers[hops_hp].getTotalCount();
    }




    @Override
    public void incrementCounter(int event) {
    	eventCounts[event]++;
    }


    @Override
    public void incrementCounter(int event, int increment) {
    	eventCounts[event] += increment;    	
    }


    @Override
    public int getCounter(int event) {
		return eventCounts[event];
    }




    @Override
    public void incrementExceptionsAtSend(boolean bool, int reason) {
    }




    @Override
    public void setOneTimeEventValue(int callCount, int restCount) {
    }


    @Override
    public void setLongOneTimeEventValue(int numOfPeers, long timeUsed) {
    }

    
    /**
     * Always returns 0; no one-time values are stored by this class.
     */
    @Override
    public long getLongOneTimeEventValue(int finishTime) {
    	return 0;
    }

    
    @Override
    public void incrementIOExceptionsAtSend(boolean callResult, int callCount, boolean isLocal, boolean destIsEq, String msg) {
    }


    @Override
    public void setJoinResult(int finishTime) {
    }

    
    @Override
    public void disableReportSending() {
    }

    
    @Override
    public String getStatistics(IPEndpoint pr2, ChordData chordData) {
		// No statistics text is produced here; callers read the individual getters instead.
		return ""; //$NON-NLS-1$
    }
    
    @Override
    public void reportResultsToPrintServer(ChordData chordData){
    }




    @Override
    public void writeSamplesToFile(IPEndpoint info, ConfigData config) {
    }




    /** Getter method for request statistics. */
    @Override
    public Average[] getAverages(){
		return requestStats;
    }


  public Average getRequestStats(int reqType){
	  return requestStats[reqType];
  }


  /**
   * Returns null, so callers must not index the result.
   */
  @Override
  public int[] getTimeoutsOfLocallyInitReqs() {
		return null;
  }




  @Override
  public void addSelfTuningRecord(SelfTuningRecord sink) {
  }


  @Override
  public Vector getSelfTuningRecords() {
		return null;
  }





	/* Getters. */

	public long getSentBytes(){
		return sentBytes;
	}
	
	public long getReceivedBytes(){
		return receivedBytes;
	}
	
	public long getMaintenanceSentBytes(){
		return maintenanceSentBytes;
	}
	
	public long getMaintenanceReceivedBytes(){
		return maintenanceReceivedBytes;
	}
	
	public long getNonMaintenanceSentBytes(){
		return nonMaintenanceSentBytes;
	}
	
	public long getNonMaintenanceReceivedBytes(){
		return nonMaintenanceReceivedBytes;
	}


	/**
	 * The delay total and its count are kept apart, so a caller derives an average as getSendDelay
	 * divided by getSendDelayCount.
	 */
	public void addSendDelay(int wait){
		updateElapsed();
		sendDelay+=wait;
	}

	public void addSendDelayCount(int cnt){
		sendDelayCount+=cnt;
	}
	
	public long getSendDelay(){
		return sendDelay;
	}
	
	public long getSendDelayCount(){
		return sendDelayCount;
	}
	
	public void addRecvDelay(int wait){
		updateElapsed();
		recvDelay+=wait;
	}
	
	public void addRecvDelayCount(int cnt){
		recvDelayCount+=cnt;
	}
	
	public long getRecvDelay(){
		return recvDelay;
	}
	
	public long getRecvDelayCount(){
		return recvDelayCount;
	}

	public void addRespDelay(int wait) {
		respDelay += wait;
		updateElapsed();
	}

	public void addRespDelayCount(int cnt) {
		respDelayCount +=  cnt;
	}

	public long getRespDelay() {
		return respDelay;
	}

	public long getRespDelayCount() {
		return respDelayCount;
	}

	/**
	 * Feeds elapsedTimer with the gap between successive calls; for calls at times 100, 150 and
	 * 250 it adds samples 50 and 100. The first call after a reset adds none. A gap beyond int
	 * range is truncated by the cast.
	 */
	private void updateElapsed() {
		long now = TimerFacade.currentTime();
		if (lastTimestamp < 0) {
			lastTimestamp = now;
			return;
		}
		int elapsed = (int) (now - lastTimestamp);
		elapsedTimer.update(elapsed);
		lastTimestamp = now;
	}
	
	/**
	 * The average from elapsedTimer is cast to int, so its fractional part is dropped.
	 */
	public int getElapsed() {
		return (int) elapsedTimer.getAverage();
	}

}
