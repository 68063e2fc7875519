package com.ericsson.p2psip.redir;

import java.util.TimerTask;

/** The task used by the RedirRetryScheduler to perform 
 * a retry operation. */
class RedirRetryTask extends TimerTask {
	
	/** A reference to the redirection context. */
	final RetryExecution context;

	/** Create a new RedirRetryTask.
	 * @param ctx A reference to a RetryExecution object.
	 */
	RedirRetryTask(RetryExecution ctx) {
		context = ctx;
	}
	
	/** Start a retry operation on behalf of the Redir entity. */
	@Override
	public void run() {
		// The retry flag picks the operation: true repeats the DHT get, false repeats the put
		// using the request's stored payload and entry.
		if (context.lastRouting) {
			context.owner.log("RedirRetryScheduler.execute( ): About to "
							  + "call IPutGet.get( )");
			// Increment the request's downward count
			context.request.incrementDownward();
			// Invoke the get service of the DHT
			context.owner.config.storeByName(context.request.getKeyBytes(), 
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
			context.owner.config.storeWithKeys(context.request.getKeyBytes(), 
								  context.request.getPayload(), 
								  entry.getBytes(),
								  context.request.getLabel(), 
								  context.request.getName());
			// Increment the request's upward count.
			context.request.incrementUpward();
		}
	}
}
