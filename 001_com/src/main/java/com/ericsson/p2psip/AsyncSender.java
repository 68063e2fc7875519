/*
 * Declares two send operations that take a listener argument for their results instead of
 * returning a value.
 */
package com.ericsson.p2psip;

public interface AsyncSender
{
	public void sendAsync (byte[] bytes, String url,
							int call_id, ResponseHandler lsnr);
	public void sendAsyncData (byte[] bytes, byte[] target,
								int n, int r, String url, ChunkListener lsnr);
}
