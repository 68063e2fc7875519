package com.ericsson.p2psip.redir;

/**
 * An interface that a message visitor should implement. It provides one
 * handler per message type.
 */
public interface Visitor
{

	/**
	 * This method will be called when the visitor visits a provider result.
	 *
	 * @param provider
	 *            The best provider result sent by the service provider.
	 */
	public void visit( ProviderResult provider );

	/**
	 * This method is called when a status message is to be handled.
	 *
	 * @param message
	 *            The message to be handled.
	 */
	public void onMessage( RedirStatus message );
}
