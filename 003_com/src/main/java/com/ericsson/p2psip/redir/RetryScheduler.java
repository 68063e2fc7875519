package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 ** 
 ** This class must provide an implementation of the 
 ** {@link IRetryScheduler} interface (Retry Scheduler or
 ** more generally delayed operation scheduler). Its
 ** constructor argument should be provided with an implementation of the 
 ** {@link IPutGet} interface.
 **
 */
public class RetryScheduler implements IRetryScheduler {

	// the dht object that should be used for the PUTs and GETs that are made after the delay
	private IPutGet dht;
	
	private P2pSipLogger logger;
	
	/**
	 ** Creates a new RetryScheduler with the dht object that should be used for
	 ** the PUTs and GETs that are made
	 **  
	 ** @param dht The dht PUT and GET implementation object
	 */
	public RetryScheduler(IPutGet dht) {
		this.dht = dht;
		logger = P2pSipLogger.getInstance("RetrySched");
	}
	
	
	/**
	 * Each call creates a new Timer, so every delayed operation runs on its own timer thread.
	 */
	public void doDelayedOperation(PendingOperation po, int delay, boolean isGet) {
		WaitTask task = new WaitTask(po, delay, isGet);
	
		task.execute();
	}
	
	
	public class WaitTask {
		private PendingOperation pendingOp;
		private int delay;
		private TimerTask timer;
		private boolean isGet;
		/**
		 ** Creates a new WaitTask with the pending operation and the delay after
		 ** which the operation should be performed.
		 **
		 ** @param po The pending operation
		 ** @param delay The delay
		 ** @param isGet If true, this is a GET, otherwise this is a PUT
		 */
		public WaitTask(PendingOperation po, int delay, boolean isGet) {
			this.pendingOp = po;
			this.delay = delay;
			this.isGet = isGet;
		}
		
		/**
		 ** Starts waiting 
		 */
		private void execute() {
		    // The task runs once on the timer thread after delay milliseconds; pendingOp is
		    // accessed from that thread, not from the caller's.
		    timer = new TimerTask() {
				public void run() {
					if (isGet) {
						debug("RedirRetryScheduler.execute( ): About to call IPutGet.get( )");
						// increment the number of GETs made to the requested resource
						pendingOp.incrementGetCount();
						
						// call the IPutGet.get( ) method
						dht.get(pendingOp.getResourceID(), pendingOp.getId(), pendingOp.getNamespace());
					}
					else {
						debug("RedirRetryScheduler.execute( ): About to call IPutGet.put( )");
						// the RedirServiceProvider object that is to be stored
						RedirServiceProvider rsp = pendingOp.getValue();
						
						// call the IPutGet.put( ) method
						dht.put(pendingOp.getResourceID(), pendingOp.getDictionaryKey(), 
								rsp.getBytes(), pendingOp.getNamespace(), pendingOp.getId());
						// Unlike the GET branch, the put count is incremented only after put()
						// returns, so an exception from put leaves the count unchanged.
						pendingOp.incrementPutCount();
					}
				}
			};
			
			// and now launch the timer
			debug("RedirRetryScheduler.execute( ): Starting a timer. Delay: " + delay);
			new Timer().schedule(timer, delay);
		}
	}


	private void debug(String text) {
		logger.debug(text);
	}
}
