/*
 * Static helpers used while the local peer waits for the response to its Query request during
 * joining. checkMessage checks that the message is a Query response. fillOverlayData,
 * changeUserName and setFastStartupRelatedData copy the overlay parameters, the assigned user name
 * and the timer values from the response into ChordData. delayJoin drops the connection to the
 * responder and starts a join delay timer; receiveTimeout sends the Join when the join delay
 * timeout arrives. handleErrorResponse and receiveSendError report the failure to the application,
 * set state 1 and record join result 3.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

public abstract class QuerySentUtils {

  public static void setFastStartupRelatedData(P2ppMessage response,
                                               ChordStateContext context) {

      ChordData data = context.getChordData();

      // Fast startup is used only when the flag is set and the time is positive; a flag with zero
      // time falls into the else branch.
      if (response.userData.isFastStart() &&
          response.userData.getFastStartTime() > 0) {

        data.showText("The local peer participates in the fast startup " +
                          "procedure.");
        ConfigData cd = context.getConfigData();
        // The four maintenance intervals come from configuration properties, and only the first
        // three use the FS-prefixed keys.
        data.setMaintenanceTimerValues(
            cd.getIntProperty("FSStabilizeInterval"),
            cd.getIntProperty("FSFixFingersInterval"),
            cd.getIntProperty("FSCheckPredInterval"),
            cd.getIntProperty("selfLookupInterval"));

        data.setFastStartPhaseTimerValue(response.
                                         userData.getFastStartTime());
      } else {
        data.showText("The fast startup procedure will not be used.");
      }

      // The measurement timer and the session time are set whether or not fast startup is used.
      data.setSendMeasurementDataTimerValue(response.
                                            userData.getTimeToEndOfMeasurement());

      context.log("QuerySentUtils.setFastStartupRelatedData( ): Uptime will " +
                  "be set to " + response.userData.getUptime() + ".", 5);

      data.setSessionTime(response.userData.getUptime());
  }

  public static void receiveTimeout(int timeoutType,
                                    ChordStateContext context) {

    context.log("Entering method QuerySentUtils.receiveTimeout( ).",
                5);

    // 7: join delay timeout
    if (timeoutType == 7) {

      context.log("QuerySentUtils.receiveTimeout( ): A JOIN_DELAY_TIMEOUT was " +
                  "received, sending a Join request.", 5);
      Peer bp = context.getChordData().getBootstrapPeer();
      context.getMeasurementData().setStartTimeOfJoinProcedure(MyTimer.getTime());
      ChordUtils.sendJoinOrAttachToAPOrDoTurnServerDiscovery(context, bp);

    }
    else {
      // Any other timeout type only produces a warning; no state changes.
      context.log("QuerySentUtils.receiveTimeout( ): WARNING: Unknown timeout " +
                  "event: " + timeoutType, 2);
    }

    context.log("Exiting method QuerySentUtils.receiveTimeout( ).",
                5);
  }

  public static void receiveSendError(P2ppMessage message,
                                      Peer destination,
                                      ChordStateContext context) {

    // 8: Query request type
    if (message.commonHeader.requestType() == P2ppConstants.QUERY) {
      ChordData data = context.getChordData();

      data.infoMessageToApplication("Query failed due to a send error.");
      data.informApplication(4);
      data.setState(1);

      context.getMeasurementData().setJoinResult(3);
    }
 }

  public static void delayJoin(ChordStateContext context, Peer sender,
                                int joinDelay) {
      ChordData data = context.getChordData();

      context.log("QuerySentUtils.processMessage( ): Sending of Join will be " +
                  "delayed by " + joinDelay + " milliseconds. Removing the " +
                  "connection.", 3);
      String text = "Join will be done in " + joinDelay + " ms.";
      Logger.logToConsole(text, 3);

      ConnectionManager cm =
          context.getConnectionManager();

      // The connection to the responding peer is dropped while the join waits; the Join itself is
      // sent later from receiveTimeout when the join delay timeout arrives.
      cm.removeConnection(sender.getPeerID());

      data.startJoinDelayTimer(joinDelay);

  }

  public static void changeUserName(P2ppMessage response,
                                    ChordStateContext context) {
      ChordData data = context.getChordData();

      String userName = response.userData.getUserName();

      // Only the user name changes: the new record keeps the local peer ID and the IP endpoint of
      // the current user data.
      Peer sipUserData = new Peer(data.getLocalPeerData().getPeerID(),
                                     data.getUserData().getIpEndpoint());

      ContactRecord userData = new ContactRecord(userName, sipUserData,
        0);
      data.setUserData(userData);
      // The log writer's ID is switched to the short form of the new user name, so later log lines
      // carry the assigned name.
      LogWriter.getInstance().changeId(
               P2ppUtils.getShortUserName(data.getUserData().getUserName()));
      data.showText("Username '" + userName + "' will be used.");
  }

  public static void fillOverlayData(ChordStateContext context,
                                     P2ppMessage response) {
    OverlayData overlayData =
        context.getChordData().getOverlayData();

    overlayData.setOverlayID(response.p2pOptions.getOverlayID());
    overlayData.setOverlayIDLength(response.p2pOptions.getOverlayIDLen());
    overlayData.setHashAlgorithm(response.p2pOptions.getHashAlgorithm());
    overlayData.setHashAlgorithmLength(response.p2pOptions.getHashAlgLength());
    // The P2P algorithm value is narrowed to a byte before it is stored.
    overlayData.setP2pAlgorithm((byte)response.p2pOptions.getP2pAlgorithm());
  }

  public static void handleErrorResponse(ChordStateContext context,
                                         int respCode) {

    // An end-of-measurement rejection also disables report sending; the Query still fails as with
    // any other error code.
    if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_END_OF_MEASUREMENT) {
      context.getMeasurementData().disableReportSending();
    }

    context.log("QuerySentUtils.processMessage( ): WARNING: An error response " +
                "was received to a Query request: " + respCode + " " +
                P2ppUtils.getRespReasonPhrase(respCode) + ", so terminating.",
                        2);
    ChordData data = context.getChordData();

    String message = "Query failed: " + respCode + " " +
    P2ppUtils.getRespReasonPhrase(respCode);

    data.infoMessageToApplication(message);
    data.showInfo(message, "QuerySent");
    data.informApplication(19);
    data.setState(1);
    context.getMeasurementData().setJoinResult(3);

  }

  /**
   * Returns false for a response that is not a Query or for a request; the caller is expected to
   * ignore that message.
   */
  public static boolean checkMessage(P2ppMessage response,
                                  ChordStateContext context) {
      if (response.commonHeader.requestType() != P2ppConstants.QUERY) {
        context.log(
          "QuerySentUtils.processMessage( ): WARNING: The type of "+
          "the response is not QUERY",
          2);
        return false;
      }

      if (response.isRequest()) {
        context.log(
          "QuerySentUtils.processMessage( ): WARNING: A request was provided "+
          "as input, although expecting a response.",
          2);
        return false;
      }

      return true;
  }
}
