package com.ericsson.jiam.sip;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Closing the SIP stack closes every registered transaction (each close stops that transaction's timers).
 */
public class SipTransactionTest {

    @Test
    public void closeAllTransactionsClosesEachOne() {
        final List<SipTransaction> closed = new ArrayList<SipTransaction>();
        for (int i = 0; i < 4; i++) {
            SipTransaction t = new SipTransaction() {
                protected void close() {
                    closed.add(this);
                    super.close();
                }
            };
            t.transactionID = new SipTransactionID("z9hG4bK-close-all-" + i);
            SipTransaction.transactionTable.put(t);
        }
        SipTransaction.closeAllTransactions();
        assertEquals(4, closed.size());
    }
}
