package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.RequestOptions;

/**
 * Creates predefined request messages, such as Register.
 */
public abstract class RequestBuilder
{
    public static P2ppMessage createRegisterRequest(MessageContext context)
    {
        // Only the first boolean option is enabled; every other option is left false.
        RequestOptions opts = new RequestOptions(0, true, false, false,
            false, false, false, false);
        P2ppMessage request = new P2ppMessage(0, false, 3);
        request.routing = opts;

        ChordData cdata = context.getChord();
        // The attached PeerInfo carries this node's id, so the receiver can identify the
        // registering peer.
        PeerInfo newInfo = ChordUtils.createPeerInfo(cdata.getNodeId(), cdata.getConfig());
        request.attributes.addElement(newInfo);

        return request;
    }

    public static P2ppMessage createResponse(P2ppMessage request, int code, MessageContext context)
    {
        ChordData cdata = context.getChord();
        // The final false is passed through unchanged to ChordUtils.createResponse; the response
        // is built from the local node id and config.
        return ChordUtils.createResponse(request, code, cdata.getNodeId(), cdata.getConfig(), false);
    }
}
