package com.ericsson.p2psip.chord;

import java.lang.reflect.Field;

import org.junit.Test;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * A LookupObject response that arrives while no lookup is pending (e.g. a late answer after its
 * lookup was given up) is dropped, as one with an unknown transaction ID is, and does not throw
 * into the message handling path.
 */
public class LookupUtilsTest {

    @Test(timeout = 10000)
    public void responseWithNoPendingLookupIsDropped() throws Exception {
        ConfigData cfg = new ConfigData();
        cfg.setProperty("useResNameInLookups", "no");
        ChordData data = new ChordData();
        Field configData = ChordData.class.getDeclaredField("configData");
        configData.setAccessible(true);
        configData.set(data, cfg);

        // A LookupObject (10) 200 response.
        P2ppMessage response = new P2ppMessage(2, true, 10, 200);
        LookupUtils.handleLookupResponse(response, new ChordStateContext(data, P2pSipLogger.getInstance()),
                new PendingLookupTable());
    }
}
