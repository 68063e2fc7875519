package com.ericsson.p2psip.redir;
import com.ericsson.p2psip.chord.ChordStateContext;

import java.util.TimerTask;

/** The task used by the RedirRetryScheduler to perform 
 * a retry operation. */
class RedirRetryTask extends TimerTask {
	
	/** A reference to the redirection context. */
	final ChordStateContext context;

	/** Create a new RedirRetryTask.
	 * @param ctx A reference to a ChordStateContext object.
	 */
	RedirRetryTask(ChordStateContext ctx) {
		context = ctx;
	}
	
	/** Start a retry operation on behalf of the Redir entity. */
	@Override
	public void run() {
		// The retry flag picks the operation: true repeats the DHT get, false repeats the put
		// using the request's stored payload and entry.
		if (context.retry) {
			context.owner.log("RedirRetryScheduler.execute( ): About to "
							  + "call IPutGet.get( )");
			// Increment the request's downward count
			context.request.incrementDownward();
			// Invoke the get service of the DHT
			context.owner.dht.get(context.request.getKeyBytes(), 
								  context.request.getName(), 
								  context.request.getLabel());
		} else {
			// For a put the upward count is incremented only after the put call returns, unlike
			// the get branch which counts first.
			context.owner.log("RedirRetryScheduler.execute( ): About to "
							  + "call IPutGet.put( )");
			// Get a reference to the node entry
			RedirServiceProvider entry = context.request.getEntry();
			// Invoke the put service of the DHT
			context.owner.dht.put(context.request.getKeyBytes(), 
								  context.request.getPayload(), 
								  entry.toBytes(),
								  context.request.getLabel(), 
								  context.request.getName());
			// Increment the request's upward count.
			context.request.incrementUpward();
		}
	}
}
