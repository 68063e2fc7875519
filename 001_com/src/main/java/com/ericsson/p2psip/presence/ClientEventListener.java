/*
 * Declares what a client offers to the presence code: the buddy list, the P2P engine,
 * configuration, pending lookups, the task pool and the call-view logger, plus operations to send
 * streams, print messages, schedule tasks and stop.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.tasks.BagOfTasks;
import com.ericsson.p2psip.util.ConfigData;

public interface ClientEventListener{

	public BuddyListModel getBuddyList();

	public Buddy getBuddy();

	public void setActive(boolean active);

	public void sendStream(ChatSession what, String source, String destination);

	public com.ericsson.p2psip.ui.TabbedView getLocalPeerId();

	public P2PEngine getEngine();

	public ConfigData getConfig();

	public void stop();

	public PendingLookupTable getPendingLookups();

	public void printMessage(String text, String destination);

	public String getLocalName();

	public BagOfTasks getTaskPool();

	public void scheduleTask(com.ericsson.p2psip.tasks.Task inTask);

	public CallViewLogger getCallViewLogger();
}
