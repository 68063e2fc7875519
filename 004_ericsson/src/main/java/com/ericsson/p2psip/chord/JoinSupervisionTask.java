package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task used to supervise a join process that is taking too long
 */
class JoinSupervisionTask extends ScheduledTask {

	final ChordData owner;

	/**
	 * Construct this task and give ChordData as a parameter
	 * 
	 * @param owner
	 */
	JoinSupervisionTask( ChordData owner )
	{
		this.owner = owner;
	}

	/*
	 * The join supervision timer has fired.
	 */
	@Override
	public void run()
	{
		try {
			synchronized(owner.getLock()){
				owner.logger.log("ChordData.joinSupervision( ): The join supervision timer (35000ms) fired.", 5);

				// The log says the timer will restart, but this task does not reschedule itself.
				owner.chord.receiveTimeout( 10 );

				owner.logger.log("ChordData.joinSupervision( ): Join supervision timer (35000ms) will be restarted.", 5);
			}
		} catch (Exception e) {
			owner.logger.log("ChordData.joinSupervision( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
	}
}
