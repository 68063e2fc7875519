package com.ericsson.jiam;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ericsson.coap.CoapMessage;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.util.PeerID;

/** Simulated sensors observing one another over CoAP. */
public class SimuSensorTest {

    private static SimuPeer peer(int id) {
        SimuPeer p = new SimuPeer(false, 0, 0) {
            private final SimuMeasurementData data = new SimuMeasurementData();
            @Override public PeerID getPeerID() { return new PeerID(id, 20); }
            @Override public SimuMeasurementData getSimuMeasurementData() { return data; }
        };
        p.getConfigData().setProperty("keepaliveInterval", "25000");
        return p;
    }

    @Test
    public void responseMakesTheRequesterAnObserverOfTheObservedSensor() {
        SimuSensor requester = new SimuSensor(peer(100), 1, 1);
        SimuSensor observed = new SimuSensor(peer(200), 2, 2);
        CoapMessage response = new CoapMessage((byte) 2, (byte) 64, (short) 1);
        response.setPayload("22.3 C".getBytes());

        requester.receiveCoapMessage(response, observed);

        assertNotNull(observed.getObservers().get(requester.getUri()));
        assertTrue(requester.getObservers().isEmpty());
    }
}
