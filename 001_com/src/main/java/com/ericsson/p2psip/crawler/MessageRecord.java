/*
 * Records one crawler message exchange: its size, delay, timestamp, status, direction, target and
 * id, plus an optional sender and counter array. It also keeps the connection manager's
 * message-queue size, captured when the record is built. toString joins these into one
 * comma-separated line. It formats the direction through CrawlerData and the status through
 * DhtCrawler, and appends sender, target and counters only when they are set.
 */
package com.ericsson.p2psip.crawler;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.CrawlerData;

import com.ericsson.p2psip.util.Peer;

import java.util.Date;

public class MessageRecord {
    private Peer sender;

    private int size;
    private int delay;
    private long time;
    private int status;
    private byte direction;
    private String target;
    private long id;

    private int[] counters;

    private int queue;

    /**
     * Unset numeric fields start at -1 and references at null; status keeps its default 0, which
     * toString reports as failed.
     */
    public MessageRecord() {
        this.size = -1;
        this.delay = -1;
        this.time = -1;
        this.direction = -1;
        this.sender = null;
        this.target = null;
        this.id = -1;
        this.counters = null;

        queue = -1;
    }

    public MessageRecord(int size,
                         int delay,
                         long date,
                         int status,
                         byte direction,
                         String target,
                         long id,
                         ChordStateContext context) {
        this.size = size;
        this.delay = delay;
        this.time = date;
        this.status = status;
        this.direction = direction;
        this.target = target;
        this.id = id;

        this.counters = null;

        // The queue size is read from the context once, at construction, so context must be
        // non-null and later queue changes are not reflected.
        this.queue = context.getConnectionManager().getMessageQueueSize();
    }

    public long getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDelay() {
        return delay;
    }

    public int getDirection() {
        return direction;
    }

    public int getStatus() {
        return status;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public long getTime() {
        return time;
    }

    public void setSender(Peer sender) {
        this.sender = sender;
    }

    public void setCounters(int[] rec) {
        this.counters = rec;
    }

    /**
     * Joins counters with commas and no trailing separator, e.g. {3,0,5} gives "3,0,5"; counters
     * must be non-null and non-empty.
     */
    public String countersString() {
        String res = "";
        for (int i = 0; i < counters.length - 1; i++) {
            res += counters[i] + ",";
        }

        res += counters[counters.length - 1];
        return res;
    }

    @Override
    public String toString() {
        // java.util.Date takes time as milliseconds since the epoch.
        String res = new Date(time).toString();

        // status 2 marks a successful exchange
        if (status != 2) {
            res += ", failed";
        } else {
            res += ", success";
        }

        res += ", id: " + this.id;
        res += ", size: " + this.size;
        res += ", delay: " + this.delay;
        res += ", direction: " + CrawlerData.getDirectionAsString(this.direction);

        res += ", '" + DhtCrawler.describeReason(this.status) + "'";
        res += ", queue: " + this.queue;

        if (sender != null) {
            // The sender is appended without its peer ID.
            res += ", sender: " + sender.toStringWithoutPeerID();
        }

        if (target != null) {
            res += ", target: " + target;
        }

        if (counters != null) {
            res += ", counters: ";
            res += countersString();
        }
        return res;
    }
}
