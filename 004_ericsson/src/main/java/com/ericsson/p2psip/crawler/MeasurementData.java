package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.events.CrawlerEventSink;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * Counters collected from crawler callbacks. Per-type arrays have 33 slots, so only types 0 to 32
 * are counted where a range check exists; elsewhere an index outside that range throws.
 */
public class MeasurementData extends CrawlerListener {

   /** The MeasurementData class stores several different measurement values.
    * This class extends CrawlerListener in order to store measurement data.
    *
    */

	private int timedCount;
	private long sentBytes;
	private long receivedBytes;
	private int requestCount;
	private int responseTotal;
	private int hopSampleCount;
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
	private long lastTimestamp;
	private int[] sentBytesPerType;

	private Accumulator elapsedTimer;
	private Accumulator[] typeStats;
	
	private HopTimer[] perHopTimers;
	private Accumulator[] requestStats;
	private Accumulator[] hopStats;



    public MeasurementData() {
      resetCounters();
    }




    /**
     * Replaces every array and accumulator with a fresh one, so references handed out earlier keep
     * their old values and stop tracking.
     */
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
		// A negative timestamp means no event seen yet, so the next updateElapsed only records the
		// time and adds no interval.
		lastTimestamp = -1;
		

		elapsedTimer=new Accumulator();
		sentBytesPerType = new int[33];
		for(int i = 0;i<33;i++){
			sentBytesPerType[i] = 0;
		}


		eventCounts = new int[40];
		
		hopHistogram=new int[33];
		messageTypeCounts = new int[33];
		responseCounts=new int[33];
		perHopTimers=new HopTimer[33];
		typeStats=new Accumulator[33];
		for(int i=0; i<33; i++){
			typeStats[i]=new Accumulator();
		}
		// Only 32 request accumulators, one fewer than the other per-type arrays, so index 32
		// throws here.
		requestStats=new Accumulator[32];
		for(int i=0; i<32; i++){
			requestStats[i]=new Accumulator();
		}
		// Slots stay null until the first updateRequestHopCount call fills them; getHopStats
		// returns null before that.
		hopStats=new Accumulator[33];
		for(int i=0; i<33; i++){
			hopStats[i]=null;
		}
		
	}





	public void reset(){
		resetCounters();
	}





	@Override
	public void updateMessageCount(boolean isResponse, int type, boolean isp){
		// Arrays are cleared again whenever the counter is zero, which after resetCounters has no
		// effect because they are already new and zeroed.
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
		// Counts every message, requests and responses alike, despite the field name.
		requestCount++;
		if(isResponse==true){
			responseTotal++;
			if(type >=0 && type < 33){
				responseCounts[type]++;
			}
			// A type 10 response with the flag set also bumps event 38, which needs eventCounts to
			// have at least 39 slots.
			if((type == 10) && (isp == true)){
				incrementEvent(38);
			}
		}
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
    public void addSentBytesWithStatus(int size, int type, int status) {
    	this.sentBytes += size;
		// No range check here, unlike updateMessageCount; a type outside 0 to 32 throws.
		sentBytesPerType[type] += size;
		if (P2ppUtils.isMaintenanceMessage(type, status)) {
			maintenanceSentBytes += size;
		} else {
			nonMaintenanceSentBytes += size;
		}
		updateElapsed();
    }


    public int getSentBytesOfType(int type) {
    	return sentBytesPerType[type];
    }


    @Override
    public void recordCount(int count){
    }



    @Override
    public void addSentBytes(int size, int type) {
    	this.sentBytes += size;
		sentBytesPerType[type] += size;
		// Status -1 is passed when none is known.
		if (P2ppUtils.isMaintenanceMessage(type, -1)) {
			maintenanceSentBytes += size;
		} else {
			nonMaintenanceSentBytes += size;
		}
		updateElapsed();
    }


    @Override
    public void addReceivedBytesWithStatus(int size, int type, int status) {
    	this.receivedBytes += size;
		if (P2ppUtils.isMaintenanceMessage(type, status)) {
			maintenanceReceivedBytes += size;
		} else {
			nonMaintenanceReceivedBytes += size;
		}
    }

    
    @Override
    public void addReceivedBytes(int size, int type) {
    	this.receivedBytes += size;
		if (P2ppUtils.isMaintenanceMessage(type, -1)) {
			maintenanceReceivedBytes += size;
		} else {
			nonMaintenanceReceivedBytes += size;
		}
    }




	@Override
	public void addHopCount(int hops){
		if(hopSampleCount==0){
			for(int i=0; i<hopHistogram.length; i++){
				hopHistogram[i]=0;
				// Incremented once per cleared slot, so each clear adds 33, not 1.
				hopResetCount++;
			}
		}
		if(hops >=0 && hops <33){
			hopHistogram[hops]++;
		}
		hopSampleCount++;
	}


	public int getHopHistogramAt(int hops){
		return hopHistogram[hops];
	}





	@Override
	public void addRequestStat(int call, int hops){
		// call must be 0 to 31, or this throws.
		requestStats[call].add(hops);
	}


	public Accumulator getHopStats(int type){
		if(hopStats==null){
			return null;
		}
		return hopStats[type];
	}




    @Override
    public void updateRequestHopCount(int type, int reqType, int resp, ConfigData config) {

		//Initialize counters
		if(requestStats[7].getCount() == 0){
			for(int i=0; i< hopStats.length; i++){
				hopStats[i]=new Accumulator();
			}
		}

		requestStats[7].add(type);
		//if the request is not a always locally served just increase the counters
		if(!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, config)){
			// Accumulator 8 counts only requests that are not always served locally; 19 those
			// answered with 200, 24 those also not of type 21.
			addRequestStat(8, type);
			if(resp == 200){
				addRequestStat(19, type);
				if(reqType == 10){
					addRequestStat(23, type);
				}

				if(reqType != 21) {
					addRequestStat(24, type);
				}
			}
			else{
				if(reqType == 10){
					addRequestStat(26, type);
				}
			}

			if(reqType != 21) {
				addRequestStat(22, type);
			}
		}
		if(reqType >=0 && reqType < 33){
			// hopStats slots exist only after the check on accumulator 7 above; this line relies
			// on that order.
			hopStats[reqType].add(type);
		}
    }


    @Override
    public void updateMediaStats(int mediaType, int type) {
    }




    @Override
    public void updateHopCountOfLocallyInitiatedRequests(int hops_hp, int reqType, int resp, ConfigData config) {
		// Larger counts are logged and dropped, matching the 33 slots indexed by hop count.
		if(hops_hp > 32) {
	    	P2pSipLogger.getInstance().log("MeasurementData.updateHopCountOfLocallyInitiatedRequests( ): WARNING: " + //$NON-NLS-1$
		       "Hop count is larger than maximum: " + hops_hp, 2);//$NON-NLS-1$
	    	return;
		}

		requestStats[12].add(hops_hp);
		//Check if the request is always locally served
		if(!P2ppUtils.isAlwaysLocallyServedRequestType(reqType, config)){
			updateRequestStats(hops_hp,resp,reqType);
			if(reqType != 21) {
			requestStats[21].add(hops_hp);
			}		
		}
    }


    private void updateRequestStats(int hops_hp, int resp, int reqType){
		requestStats[13].add(hops_hp);
		if(resp == 200){
			requestStats[20].add(hops_hp);
			if(reqType == 10){
				requestStats[29].add(hops_hp);
			}
		}
		// reqType is not range checked; a value above 32 throws.
		typeStats[reqType].add(hops_hp);
	}



    @Override
    public void updateTransportStats(int size, int capacity, int status) {
    }


    @Override
    public void recordType(int type) {
    }

    
    @Override
    public void registerType(int type) {
    }

    
    @Override
    public void noteType(int type) {
    }
    
    
    @Override
    public void trackType(int type) {
    } 




    @Override
    public void addHopTime(int hops_hp, int hops_local) {
		if(timedCount==0){
			for(int i=0; i<33; i++){
				perHopTimers[i]=new HopTimer();
			}
		}
		// hops_hp must be 0 to 32; timers are created lazily on the first sample only.
		perHopTimers[hops_hp].add(hops_local);
		timedCount++;
    }


    public int getHopTime(int hops_hp){
		// Before any sample the timers are null, so 0 is returned instead.
		if(timedCount==0){
			return 0;
		}
		return perHopTimers[hops_hp].getValue();
    }




    @Override
    public void incrementEvent(int event) {
    	eventCounts[event]++;
    }


    @Override
    public void addEventCount(int event, int increment) {
    	eventCounts[event] += increment;    	
    }


    @Override
    public int getEventCount(int event) {
		return eventCounts[event];
    }




    @Override
    public void updateState(boolean bool, int reason) {
    }




    @Override
    public void updateCallCounts(int callCount, int restCount) {
    }


    @Override
    public void addPeerTiming(int numOfPeers, long timeUsed) {
    }

    
    @Override
    public long getFinishTime(int finishTime) {
    	return 0;
    }

    
    @Override
    public void recordCallResult(boolean callResult, int callCount, boolean isLocal, boolean destIsEq, String msg) {
    }


    @Override
    public void setFinishTime(int finishTime) {
    }

    
    @Override
    public void flush() {
    }

    
    @Override
    public String getInfo(IPEndpoint pr2, ChordData chordData) {
		return ""; //$NON-NLS-1$
    }
    
    @Override
    public void setChordData(ChordData chordData){
    }




    @Override
    public void setEndpointConfig(IPEndpoint info, ConfigData config) {
    }




    /** Getter method for request statistics. */
    @Override
    public Accumulator[] getAllRequestStats(){
		return requestStats;
    }


  public Accumulator getRequestStats(int reqType){
	  return requestStats[reqType];
  }


  @Override
  public int[] getCounts() {
		return null;
  }




  @Override
  public void setEventSink(CrawlerEventSink sink) {
  }


  @Override
  public Vector getEvents() {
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

	private void updateElapsed() {
		long now = Clock.now();
		if (lastTimestamp < 0) {
			lastTimestamp = now;
			return;
		}
		// The gap between two calls is cast to int, so intervals longer than Integer.MAX_VALUE
		// wrap.
		int elapsed = (int) (now - lastTimestamp);
		elapsedTimer.add(elapsed);
		lastTimestamp = now;
	}
	
	public int getElapsed() {
		// The result is cast to int, so a larger value wraps.
		return (int) elapsedTimer.getValue();
	}

}
