/*
 * Static helpers that build outgoing messages from the local peer data and the configuration held
 * in the context's ChordData.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
/**
 * Creates predefined request messages, such as Register.
 */
public abstract class RequestBuilder
{
    public static P2ppMessage createRegisterRequest(ChordStateContext context)
    {
        // Of the eight option arguments only the second is true. The request has type JOIN and
        // carries one PeerInfo with this peer's address.
        RequestOptions opts = new RequestOptions(0, true, false, false,
            false, false, false, false);
        P2ppMessage request = new P2ppMessage(0, false, P2ppConstants.JOIN);
        request.requestOptions = opts;

        ChordData cdata = context.getChordData();
        PeerInfo newInfo = ChordUtils.createPeerInfoWithAddress(cdata.getLocalPeerData(), cdata.getConfigData());
        request.peerInfos.addElement(newInfo);

        return request;
    }

    /**
     * Builds the response through ChordUtils for the given request and code, using this node's
     * peer data and config.
     */
    public static P2ppMessage createResponse(P2ppMessage request, int code, ChordStateContext context)
    {
        ChordData cdata = context.getChordData();
        return ChordUtils.createResponse(request, code, cdata.getLocalPeerData(), cdata.getConfigData(), false);
    }
}
