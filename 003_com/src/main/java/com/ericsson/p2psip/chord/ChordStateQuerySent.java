/*
 * Handles the response to this peer's Query. After the response is checked and error codes are
 * handled, the overlay data is stored from it. Then either a delayed join is scheduled, or the
 * join start time is recorded and the Join, Attach or TURN server discovery step is started toward
 * the bootstrap peer. Timeouts and send errors are passed unchanged to QuerySentUtils.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;

/** Chord state in which query has been sent, but no response received */

public class ChordStateQuerySent extends ChordState {

    /**
     * Processes received response to query. If response was error message,
     * handles it.
     *
     * @param response
     *            received response message
     */

    @Override
    public void processMessage(P2ppMessage response, ChordStateContext context) {

        context.log("Entering method ChordStateQuerySent.processmessage( ).", 5);

        // A message that fails checkMessage ends processing here, with no state change made by
        // this method.
        if (!QuerySentUtils.checkMessage(response, context)) {
            return;
        }
        int respCode = response.commonHeader.responseCode();
        // Any code other than OK goes to handleErrorResponse and stops here, before any overlay
        // data is filled.
        if (respCode != P2ppConstants.OK) {
            QuerySentUtils.handleErrorResponse(context, respCode);
            return;
        }
        QuerySentUtils.fillOverlayData(context, response);

        ChordData data = context.getChordData();

        context.getChordData().showText("Query done");
        context.getChordData().infoMessageToApplication("Query done");

        Peer sender = ChordUtils.getSender(response, context);
        if (response.userData != null) {
            QuerySentUtils.changeUserName(response, context);
            QuerySentUtils.setFastStartupRelatedData(response, context);
            int joinDelay = response.userData.getJoinDelay();
            // A positive join delay defers the join through delayJoin, except in simulation, where
            // the delay is ignored and the join proceeds at once. Without user data no delay is
            // applied.
            if (joinDelay > 0 && !data.getConfigData().isSimulation()) {
                QuerySentUtils.delayJoin(context, sender, joinDelay);
                return;
            }
        }

        Peer bp = data.getBootstrapPeer();
        // The start time of the join procedure is taken just before the join step is sent.
        context.getMeasurementData().setStartTimeOfJoinProcedure(MyTimer.getTime());
        ChordUtils.sendJoinOrAttachToAPOrDoTurnServerDiscovery(context, bp);

        context.log("Exiting method ChordStateQuerySent.processMessage( ).", 5);

    }

    /**
     * Handles timeout of query.
     *
     * @param timeoutType
     *            type of timeout
     */

    @Override
    public void receiveTimeout(int timeoutType, ChordStateContext context) {
        QuerySentUtils.receiveTimeout(timeoutType, context);
    }

    @Override
    public void receiveSendError(P2ppMessage message, Peer destination, ChordStateContext context) {
        QuerySentUtils.receiveSendError(message, destination, context);
    }

    @Override
    public String toString() {
        return "QuerySent";
    }
}
