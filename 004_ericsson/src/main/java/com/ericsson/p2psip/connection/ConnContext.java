package com.ericsson.p2psip.connection;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.ui.Buddy;
import com.ericsson.p2psip.ui.BuddyListModel;
import com.ericsson.p2psip.ui.TabbedView;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Shared access point to the connection layer's collaborators: engine, config, lookup table,
 * sessions and event dispatch.
 */
public interface ConnContext
{
    /**
     * Returns the handler; its role is not defined by this interface.
     */
    BuddyListModel getHandler();
    Buddy getListener();

    /**
     * Returns the JIAM agent
     *
     * @return the JIAM agent
     */
    P2PEngine getJiamAgent();

    ConfigData getConfig();

    /**
     * Returns the PendingLookupTable object
     *
     * @return the PendingLookupTable object
     */
    PendingLookupTable getPendingLookups();

    /**
     * Returns the BagOfTasks object
     *
     * @return the BagOfTasks object
     */
    BagOfTasks getOverlayAdapter();

    /**
     * Returns the CallViewAdapter object
     *
     * @return the CallViewAdapter object
     */
    CallViewAdapter getCallHandler();

    /**
     * Marks whether the connection layer has started.
     */
    void setStarted(boolean started);

    /**
     * Records an event of the given type and details against a call history.
     */
    void dispatchEvent(CallHistory callHistory, String type, String details);

    /**
     * Returns the SessionManager object
     * @return the SessionManager object
     */
    TabbedView getSessionManager();

    /**
     * Stops the connection layer.
     */
    void shutdown();

    void addMapping(String string, String description);

    void queueEvent(Task handlePongTask);

    String getLocalPeerId();
}
