/*
 * Static helpers that build client messages from the local peer data and configuration held in a
 * ChordStateContext: a join request that carries the local peer's address, and a response to a
 * received request.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;

public abstract class ClientUtils {

	public static P2ppMessage createJoin(ChordStateContext context){
		
		RequestOptions ro = new RequestOptions(0, true, false, false, false, false, false, false);
		P2ppMessage join = new P2ppMessage(0, false, P2ppConstants.JOIN);
		join.requestOptions = ro;
		ChordData cd = context.getChordData();
		// remember to set the address information!
		PeerInfo pi = ChordUtils.createPeerInfoWithAddress(cd
				.getLocalPeerData(), cd.getConfigData());
		join.peerInfos.addElement(pi);
		return join;
	}
	
	public static P2ppMessage createResponse(
			P2ppMessage request,
			int respCode,
			ChordStateContext context)
	{
		ChordData data = context.getChordData();
		// The final false is passed through unchanged, and ChordUtils.createResponse builds the
		// reply from the local peer data and the configuration.
		return ChordUtils.createResponse(request, respCode,
				data.getLocalPeerData(), data.getConfigData(), false);
	}
}
