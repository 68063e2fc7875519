package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;

/**
 * This is a class with helper methods to generate request and response
 * messages with already set attributes.
 */
public abstract class MessageBuilder
{

   /**
    * Creates a request message of type 3 with generic parameters.
    * 
    * @param context
    *           - State context
    * @return Returns a P2ppMessage containing a complete request with the
    *         local PeerInfo added.
    */
   public static P2ppMessage createRequest(StateContext context)
   {
      ChordData data = context.getChord();
      // The first flag is the only option set to true; all the others are false.
      RequestOptions reqOptions = new RequestOptions(0, true, false, false,
            false, false, false, false);
      // The message is built as a request of type 3 even though the variable is named response.
      P2ppMessage response = new P2ppMessage(0, false, P2ppConstants.JOIN);
      response.requestOptions = reqOptions;
      // Create PeerInfo
      PeerInfo pi = ChordUtils.createPeerInfoWithAddress(data.getLocalPeerData(), data
            .getConfigData());
      // Each request made here carries exactly one PeerInfo, for the local peer.
      response.peerInfos.addElement(pi);
      return response;

   }

   /**
    * Creates a response message with generic parameters.
    * 
    * @param request
    *           - Request message.
    * @param respCode
    *           - Indicates Response code.
    * @param context
    *           - Context of this state.
    * @return Returns a P2ppMessage containing a complete response. The message gets the
    *         TransactionID and requestType from the request.
    */
   public static P2ppMessage createResponse(P2ppMessage request,
         int respCode, StateContext context)
   {
      ChordData data = context.getChord();
      // The trailing false is passed unchanged to ChordUtils.createResponse for every response
      // built here.
      return ChordUtils.createResponse(request, respCode, data.getLocalPeerData(),
            data.getConfigData(), false);

   }
}
