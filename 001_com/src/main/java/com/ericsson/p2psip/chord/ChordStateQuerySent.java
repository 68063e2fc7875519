/*
 * Handles the response to a Query. Invalid responses are dropped, non-200 codes go to
 * QuerySentUtils.processErrorResponse, and a 200 response has its join data applied before
 * admission starts with the chord's successor. Timeouts and send errors are handed to
 * QuerySentUtils.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.Peer;

/**
 * State in which a Query has been issued, but no response has been received yet.
 */
public class ChordStateQuerySent extends ChordState {
	
	public ChordStateQuerySent() {}
	
	@Override
	public void processMessage(P2ppMessage message,ChordContext context) {
		context.logMessage("Entering method ChordStateQuerySent.processmessage( ).",5);
		
		if (!QuerySentUtils.isValidQueryResponse(message, context)) return;
		
		short code=message.header.getResponseCode();
		
		if (code!=200){
		    QuerySentUtils.processErrorResponse(context, code);
		    return;
		}
		
		QuerySentUtils.applyJoinData(context, message);

	    ChordData chord=context.getChord();
		chord.logMessage("Query done");
		chord.sendText("Query done");
		
		Peer sender=ChordUtils.getSender(message, context); 
		
	    // Signature data is applied only when present. A positive delay outside simulated
	    // transport hands the join to QuerySentUtils.delayJoin and returns, so admission is not
	    // started here.
	    if (message.signature!=null){
	    	QuerySentUtils.handleUsername(message,context);
	    	QuerySentUtils.setFastStartupData(message, context);
	    	int delay=message.signature.getDelay();
	    	if (delay>0 && !chord.getConfig().isSimuTransport()){
	    		QuerySentUtils.delayJoin(context,sender,delay);
	    		return;
	    	}
	    }
	    
	    Peer successor=chord.getSuccessorId();
        // The monitor's start time is stamped just before admission starts.
        context.getMonitor().setStartTime(TimerFacade.currentTime());
	    ChordUtils.startAdmission(context,successor);
		
		context.logMessage("Exiting method ChordStateQuerySent.processMessage( ).",5);
	}

	@Override
	public void receiveTimeout(int action,ChordContext context) {
		QuerySentUtils.receiveTimeout(action,context);
	}
	
	@Override
	public void receiveSendError(P2ppMessage message, Peer transaction, ChordContext context){
	    QuerySentUtils.handleSendError(message,transaction,context);
	}
	
	@Override
	public String toString(){
		return "QuerySent";
	}
}
