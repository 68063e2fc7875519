/*
 * Thread that runs the static chord join outside the caller's thread, printing any exception
 * instead of propagating it.
 */
package com.ericsson.p2psip;

class JoinWorker extends Thread
{
	final P2pSipMidlet midlet;

	JoinWorker (final P2pSipMidlet midlet)
	{
	   super ();
	   this.midlet = midlet;
	}

	@Override
	public void run ()
	{
		try
		{
			P2pSipMidlet.chord.join ();
		} 
		catch (Exception e)
		{
			System.out.println ("joinWorker.run( ): An exception was caught:");
			e.printStackTrace ();
		}
	}
}
