package com.ericsson.p2psip.redir;

/**
 * An interface that a state listener should implement. The listener is
 * notified when the state of a lookup changes.
 */
public interface StateListener
{

	/**
	 * This method will be called when the state changes, passing the
	 * LookupState instance concerned.
	 *
	 * @param newState
	 *            The lookup whose state changed.
	 * @param direction
	 *            The direction of the lookup.
	 * @param ok
	 *            <code>true</code> or <code>false</code> result flag of the
	 *            change.
	 */
	public void onStateChange( LookupState newState, int direction, boolean ok );
}
