package com.ericsson.p2psip.chord;

/*
 * This abstract class represents a generic task that is waiting for completion,
 * such as a lookup, ping, publish, remove or tunnel call.
 */
public abstract class PendingTask {
	// Identifier of the task.
	private String id = "";

	// Kind ID of the task.
	private int kindID = 0;

	/**
	 * The id is stored as given, so a null id replaces the default empty string.
	 */
	public PendingTask(String id, int kindID) {
		this.id = id;
		this.kindID = kindID;
	}

	public String getID() {
		return (id);
	}

	public int getKindID() {
		return (kindID);
	}
}
