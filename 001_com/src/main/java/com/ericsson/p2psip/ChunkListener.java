/*
 * Callback that receives a chunk event as an id, a status and an integer value.
 */
package com.ericsson.p2psip;

public interface ChunkListener
{
	public static final int FLAG_NONE = 0;
	public static final int FLAG_SET = 1;

	public void onChunk (String id, int status, int value);
}
