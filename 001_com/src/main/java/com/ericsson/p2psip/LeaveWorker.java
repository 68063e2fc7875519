/*
 * Thread that runs the static chord leave outside the caller's thread, printing any exception
 * instead of propagating it.
 */
package com.ericsson.p2psip;

class LeaveWorker extends Thread 
{
	final P2pSipMidlet midlet;

	LeaveWorker (final P2pSipMidlet midlet)
	{
		super ();
		this.midlet = midlet;
	}

	@Override
	public void run ()
	{
		try
		{
			P2pSipMidlet.chord.leave ();
		}
		catch (Exception e)
		{
			System.out.println ("leaveWorker.run( ): An exception was caught:");
			e.printStackTrace ();
		}
	}
}
