package com.ericsson.p2psip.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.chord.ChordConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.FullMeasurementData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.AppUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * A client whose Join is answered with 200 but whose Publish to the super peer cannot be sent ends
 * the join (state 1), and does not wait for a Publish response that cannot come.
 */
public class ClientStateJoinSentTest {

    @Test(timeout = 10000)
    public void publishThatCannotBeSentEndsTheJoin() throws Exception {
        ConfigData cfg = new ConfigData();
        AppUtils.readConfigFile("config/p2psip-client.cfg", cfg, true);
        ChordConstants.getInstance().setProperty(ChordConstants.SETTING_PERFORM_REPLICATION, false);
        Peer local = new Peer(new IPEndpoint("127.0.0.1", 7091, "tcp"));
        Peer superPeer = new Peer(new IPEndpoint("127.0.0.1", 7090, "tcp"));
        P2ppCore core = new P2ppCore(null) {
            @Override
            public SendResult sendRequest(P2ppMessage request, Peer destination, boolean local) {
                return new SendResult(P2ppCore.SEND_FAILED, 0);
            }
        };
        IChordCallbackReceiver app = (IChordCallbackReceiver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IChordCallbackReceiver.class }, (proxy, method, args) -> null);
        byte[] name = "chord".getBytes();
        ChordData data = new ChordData(superPeer, local, new ContactRecord("carol", local, 0),
                new OverlayData(name, name.length, (byte) 1, 20, P2ppConstants.CHORD), core, cfg, app, null,
                new FullMeasurementData(), null, null, null, null);
        data.setState(ClientStateID.JOIN_SENT_TO_SP);

        P2ppMessage response = new P2ppMessage(2, true, P2ppConstants.JOIN, P2ppConstants.OK);
        response.peerInfos.addElement(new PeerInfo(superPeer, cfg));
        new ClientStateJoinSent().processMessage(response, new ChordStateContext(data, P2pSipLogger.getInstance()));

        assertEquals(ClientStateID.TERMINATED, data.getState());
    }
}
