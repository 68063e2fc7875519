/*
 * Callback that reports a chunk acknowledgement as an id, a status and an integer value.
 */
package com.ericsson.p2psip;

public interface ChunkAckListener
{
	public static final int KIND_NONE = 0;
	public static final int KIND_ALT = 1;

	public void onChunkAck (String id, int status, int value);
}
