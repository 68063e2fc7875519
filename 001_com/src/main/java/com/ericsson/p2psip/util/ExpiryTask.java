/*
 * Timer task that, while holding the monitor of the table's getAllObjects() result, purges expired
 * entries from a ResourceRecordTable and then asks that table to schedule the next run.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.timer.ScheduledTask;

class ExpiryTask extends ScheduledTask {

    //--------------
    // Attributes
    //--------------
    final ResourceRecordTable table;

    ExpiryTask (ResourceRecordTable table) {
        super ();
        this.table = table;
    }

    public void run () {
        synchronized (this.table.getAllObjects ()) {
            this.table.removeExpiredRecords ();
        }

        this.table.startRemoveExpiredResourcesTimer ();
    }
}
