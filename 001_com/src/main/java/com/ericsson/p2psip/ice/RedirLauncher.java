package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.timer.TimerFacade;

/**
 * This class is for launching ReDiR service searches. It will start a timer that
 * will fire after a certain timeout period and search for the ReDiR service.
 */
public class RedirLauncher {

	byte[] payload;
	ReDiR transport;
	private Log log;
	
	final IceUtils owner;
	
	
	public RedirLauncher(IceUtils owner, ReDiR transport, byte[] payload){
		this.owner = owner;
		this.transport = transport;
		this.log = Log.create("RedirLauncher");
		this.payload = payload;
	}
	
	
	/**
	 * Every call creates its own timer and task, so repeated calls schedule separate searches.
	 */
	public void start(int timeout){
		RedirTask task = new RedirTask(this);
		this.log.debug("IceUtils.RedirLauncher.execute( ): Starting a timer. Delay: "+timeout);
		TimerFacade timer = new TimerFacade();
		timer.schedule2( task, timeout );
	}
	
	
}
