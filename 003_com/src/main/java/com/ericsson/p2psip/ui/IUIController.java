/*
 * Declares what a UI controller must expose to the rest of the UI code: the buddy list, local
 * user, P2P engine, configuration, pending lookup table, outgoing event queue and views, plus
 * methods for reacting to chat messages, showing views and dialogs, and queueing tasks.
 */
package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Common interface for all UI controllers
 * 
 */
public interface IUIController {
	
	public BuddyListModel getBuddyList();
    public Buddy getLocalUser();
    public P2PEngine getP2pEngine();
    public ConfigData getConfigData();
    public PendingLookupTable getPendingLookupTable();
    public BagOfTasks getOutgoingEventQueue();
    public CallView getCallView();
    public void setIsDnsUpdated(boolean value);
    public void chatMessageReceived(ChatSession cs, String message, String sourceURI);
    public TabbedView getTabbedView();
    public void showCallView();
    public void showInfoDialog(String title, String str);
    public void addTaskToQueue(Task t);
    public String getTempIncomingAppAttachInfoText();
}
