/*
 * Collects run statistics for service discovery, registration, ReDiR lookups, CoAP and tunnel
 * traffic in one lazily created shared object, keyed by integer ids that index four fixed-size
 * arrays: int counters, Average and AverageDouble accumulators, and long sums. Callers get the
 * object through getInstance, then record events with incrementCounter, updateAverage and
 * incrementSum. redirResult2CounterID turns a ReDiR result code plus an operation type into a
 * counter id for the RedirResult overload of incrementCounter. The counterNameToStr,
 * averageNameToStr, doubleAvgNameToStr and sumToStr switches give each id a label, which toString
 * uses for a text report with derived failure percentages and printCSVFile uses for a
 * semicolon-separated dump of stored samples. reset rebuilds every array through init, dropping
 * all collected values.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.measurement.AverageDouble;
import com.ericsson.p2psip.redir.RedirResult;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Each id family (COUNTER_, AVERAGES_, DOUBLE_AVG_, SUM_) runs densely from 0 to its matching _MAX
 * constant minus one, and that _MAX value sizes the array in init and bounds every loop in
 * toString. A new id must therefore take the next free number and the _MAX constant must grow with
 * it; otherwise recording it throws ArrayIndexOutOfBoundsException and the reports skip it.
 */
public class SrvDscStats {

    //separator used when storing samples to a CSV file
    private static final char SEPARATOR = ';';
    
    /**
     * Instance of this class.
     */
    private static SrvDscStats instance = null;

    /*
     * Counter names.
     */
    /*
     * Discovery stuff.
     */
    public static final int COUNTER_JOINS_FAILED_DUE_TO_SRV_DSCVR = 0;
    /**
     * Discovery counters occupy ids 0 to 11, and redirResult2CounterID targets ids 2 to 9 of them
     * when opType is 0; any other discovery counter is raised only by callers passing the id
     * directly.
     */
    public static final int COUNTER_SRV_DSCVR_STARTED = 1;
    /**
     * toString derives the discovery failure percentage from this counter and
     * COUNTER_SRV_DSCVR_STARTED alone, so the percentage reflects only what callers count under
     * these two ids.
     */
    public static final int COUNTER_SRV_DSCVR_SUCCEEDED = 2;
    public static final int COUNTER_SRV_DSCVR_FAILED_TIMEOUT = 3;
    public static final int COUNTER_SRV_DSCVR_FAILED_SEND_ERR = 4;
    public static final int COUNTER_SRV_DSCVR_FAILED_ERR_RESP = 5;
    /**
     * Discovery lists local error (6) before not found (7), while the registration block lists not
     * found (17) before local error (18), so the two blocks are not a fixed offset of each other.
     */
    public static final int COUNTER_SRV_DSCVR_FAILED_LOCAL_ERROR = 6;
    public static final int COUNTER_SRV_DSCVR_FAILED_NOT_FOUND = 7;
    public static final int COUNTER_SRV_DSCVR_FAILED_EXCEPTION = 8;
    public static final int COUNTER_SRV_DSCVR_FAILED_INTERNAL_ERROR = 9;
    public static final int COUNTER_GENERATED_PUBLIC_IPS = 10;
    public static final int COUNTER_GENERATED_PRIVATE_IPS = 11;

    /*
     * Registration stuff.
     */
    public static final int COUNTER_SRV_REGS_STARTED = 12;
    /**
     * Registration outcomes 13 to 20 mirror discovery outcomes 2 to 9 in meaning but not in order,
     * which is why redirResult2CounterID names each target constant explicitly instead of adding
     * 11.
     */
    public static final int COUNTER_SRV_REG_SUCCEEDED = 13;
    public static final int COUNTER_SRV_REG_FAILED_TIMEOUT = 14;
    public static final int COUNTER_SRV_REG_FAILED_SEND_ERR = 15;
    public static final int COUNTER_SRV_REG_FAILED_ERR_RESP = 16;
    public static final int COUNTER_SRV_REG_FAILED_NOT_FOUND = 17;
    public static final int COUNTER_SRV_REG_FAILED_LOCAL_ERROR = 18;
    public static final int COUNTER_SRV_REG_FAILED_EXCEPTION = 19;
    public static final int COUNTER_SRV_REG_FAILED_INTERNAL_ERROR = 20;
    /**
     * Refreshes are counted apart from COUNTER_SRV_REGS_STARTED, so they do not enter the
     * registration failure percentage that toString computes from ids 12 and 13.
     */
    public static final int COUNTER_SRV_REG_REFRESHS_STARTED = 21;

    /*
     * Redir stuff
     */
    public static final int COUNTER_REDIR_PUBLISH_REQUESTS_SENT = 22;
    /**
     * ReDiR traffic counters, ids 22 to 31; they reach the counters array only through
     * incrementCounter(int), since redirResult2CounterID never returns them.
     */
    public static final int COUNTER_REDIR_PUBLISH_RESPONSES_RECEIVED = 23;
    public static final int COUNTER_LOOKUP_REQUESTS_SENT = 24;
    public static final int COUNTER_LOOKUP_RESPONSES_RECEIVED = 25;
    public static final int COUNTER_PEND_OP_NOT_FOUND_ON_PUT_RESP_RECEPTION = 26;
    public static final int COUNTER_PEND_OP_NOT_FOUND_ON_GET_RESP_RECEPTION = 27;
    public static final int COUNTER_FINAL_PUT_PENDING_STATE_REACHED = 28;
    public static final int COUNTER_DOWN_WALK_PHASE_REACHED_IN_REG = 29;
    public static final int COUNTER_REG_FIRST_GET_FINISHED = 30;
    public static final int COUNTER_NO_ENTRY_IN_PENDING_LOOKUP_TABLE = 31;
    
    /*
     * Retransmission stuff.
     */
    public static final int COUNTER_DSCVR_FIRST_GET_FINISHED = 32;
    /**
     * Retransmission counters, ids 32 to 40; each is a plain tally with no derived figure in
     * toString.
     */
    public static final int COUNTER_LOOKUP_RESENT_DURING_DSCVR = 33;
    public static final int COUNTER_DSCVR_SUCCESS_AFTER_LOOKUP_RESENT = 34;
    public static final int COUNTER_DSCVR_OPS_REQUIRING_LOOKUP_RETRANSMITS = 35;
    public static final int COUNTER_LOOKUP_RESENT_DURING_REGISTRATION = 36;
    public static final int COUNTER_REGISTRATION_OPS_REQUIRING_RETRANSMITS = 37;
    public static final int COUNTER_PUBLISH_RESENT_DURING_REGISTRATION = 38;
    public static final int COUNTER_REGISTRATION_SUCCESS_AFTER_RETRANSMITS = 39;
    public static final int COUNTER_REG_SUCCESS_AFTER_PUBLISH_RETRANSMITS = 40;
    
    /*
     * Others.
     */
    public static final int COUNTER_DISCOVERED_TURN_SERVER_HAS_LEFT = 41;
    /**
     * Ids 41 to 46 cover miscellaneous events; they follow the retransmission block directly so
     * the id sequence stays gap-free.
     */
    public static final int COUNTER_NO_SUCC_FOUND_RETURN_FIRST_NODE_AT_LVL_0 = 42;
    public static final int COUNTER_NOT_FOUND_DURING_DSCVR_BUT_CONTINUING = 43;
    public static final int COUNTER_NUMBER_FORMAT_EXCEPTIONS = 44;
    public static final int COUNTER_ROOT_LEVEL_REACHED_DURING_DISCOVERY = 45;
    public static final int COUNTER_ROOT_LEVEL_REACHED_DURING_REGISTRATION = 46;
    
    /**
     * CoAP counters occupy ids 47 to 59; as with every counter, counterNameToStr needs a case for
     * each one, or toString prints it as Unknown.
     */
    public static final int COUNTER_COAP_PUBLISH_REQUESTS_SENT = 47;
    public static final int COUNTER_COAP_PUBLISH_RESPONSES_RECEIVED = 48;
    public static final int COUNTER_COAP_LOOKUP_FAILED = 49;
    public static final int COUNTER_COAP_LOOKUP_SUCCEEDED = 50;
    public static final int COUNTER_COAP_ATTACH_REQUESTS_SENT = 51;
    public static final int COUNTER_COAP_ATTACH_RESPONSES_RECEIVED = 52;
    public static final int COUNTER_COAP_LOOKUP_FAILED_FIRST_HOP_SEND_ERR = 53;
    public static final int COUNTER_COAP_LOOKUP_FAILED_NOT_FOUND = 54;
    public static final int COUNTER_COAP_PUBLISH_SUCCEEDED = 55;
    public static final int COUNTER_COAP_PUBLISH_FAILED = 56;
    public static final int COUNTER_COAP_PUBLISH_FAILED_TIMEOUT = 57;
    public static final int COUNTER_COAP_PUBLISH_FAILED_SEND_ERROR = 58;
    public static final int COUNTER_COAP_PUBLISH_FAILED_TTL = 59;
    
    /**
     * Tunnel counters run from 60 to 77 across this block and the next.
     */
    public static final int COUNTER_TUNNEL_REQUESTS_SENT = 60;
    public static final int COUNTER_TUNNEL_FAILED = 61;
    public static final int COUNTER_TUNNEL_SUCCEEDED = 62;
    public static final int COUNTER_TUNNELED_COAP_REQUESTS_SENT = 63;
    public static final int COUNTER_TUNNELED_COAP_REQUESTS_RECEIVED = 64;
    public static final int COUNTER_TUNNELED_COAP_RESPONSES_RECEIVED_IN_P2PP_REQ = 65;
    public static final int COUNTER_TUNNELED_COAP_RESPONSES_SENT_IN_P2PP_REQ = 66;
    public static final int COUNTER_TUNNELED_COAP_RESPONSES_RECEIVED_IN_P2PP_RESP = 67;
    
    /**
     * Ids 68 to 77 close the counter range; COUNTERS_MAX below must stay one above the last of
     * them.
     */
    public static final int COUNTER_TUNNEL_DATA_RCVD_SENDING_PEER_NOT_FOUND = 68;
    public static final int COUNTER_TUNNEL_DATA_RCVD_SENDING_SENSOR_NOT_FOUND = 69;
    public static final int COUNTER_TUNNEL_DATA_RCVD_RCVNG_SENSOR_NOT_FOUND = 70;
    public static final int COUNTER_TUNNEL_FAILED_TIMEOUT = 71;
    public static final int COUNTER_TUNNEL_FAILED_SEND_ERROR = 72;
    public static final int COUNTER_TUNNEL_FAILED_TTL = 73;
    public static final int COUNTER_TUNNEL_FAILED_ROUTING = 74;
    public static final int COUNTER_TUNNEL_FAILED_NOT_FOUND = 75;
    public static final int COUNTER_TUNNEL_FAILED_STATE = 76;
    public static final int COUNTER_TUNNEL_FAILED_REJECTED = 77;
    
    
    /**
     * Equals the highest counter id plus one (77 + 1); init sizes counters with it and toString
     * prints ids 0 to 77, each labelled through counterNameToStr.
     */
    public static final int COUNTERS_MAX = 78;

    /*
     * Names of average-type measurements.
     */
    
    /**
     * Average number of GET requests per peer.
     */
    public static final int AVERAGES_GETS_PER_PEER = 0;

    /**
     * Average number of PUT requests per peer.
     */
    public static final int AVERAGES_PUTS_PER_PEER = 1;

    /**
     * Average delay of discovery operations.
     */
    public static final int AVERAGES_DISCOVERY_DELAY = 2;

    /**
     * Average delay of registration operations.
     */
    public static final int AVERAGES_REGISTRATION_DELAY = 3;

    /**
     * Average number of lookups per discovery operation.
     */
    public static final int AVERAGES_LOOKUPS_PER_DISCOVERY = 4;

    /**
     * Average number of lookups per registration operation.
     */
    public static final int AVERAGES_LOOKUPS_PER_REGISTRATION = 5;

    /**
     * Average number of Publish requests per registration operation.
     */
    public static final int AVERAGES_PUBLISHS_PER_REGISTRATION = 6;

    /**
     * Average number of clients per TURN server.
     */
    public static final int AVERAGES_TURN_CLIENTS = 7;

    /**
     * Average number of ReDiR lookup requests received by a peer.
     */
    public static final int AVERAGES_REDIR_LOOKUPS_RECEIVED = 8;

    /**
     * Average number of ReDiR publish requests received by a peer.
     */
    public static final int AVERAGES_REDIR_PUBLISHS_RECEIVED = 9;

    /**
     * Average number of lookup retransmissions per discovery operation.
     */
    public static final int AVERAGES_RETRANSMITS_PER_DSCVR_OPER = 10;

    /**
     * Average number of retransmissions per registration operation.
     */
    public static final int AVERAGES_RETRANSMITS_PER_REGISTRATION_OPER = 11;

    /**
     * Average join operation delay.
     */
    public static final int AVERAGES_JOIN_OPER_DELAY = 12;

    /**
     * Average Publish request delay.
     */
    public static final int AVERAGES_PUBLISH_REQ_DELAY = 13;

    /**
     * Average LookupObject request delay.
     */
    public static final int AVERAGES_LOOKUP_OBJECT_DELAY = 14;

    /**
     * Average LookupPeer request delay.
     */
    public static final int AVERAGES_LOOKUP_PEER_DELAY = 15;

    /**
     * Average number of LookupPeer requests received.
     */
    public static final int AVERAGES_LOOKUP_PEER_REQS_RECEIVED = 16;

    /**
     * Tree level where discovery operations finish.
     */
    public static final int AVERAGES_DISCOVERY_FINISH_LEVEL = 17;

    /**
     * Tree level where registration operations finish.
     */
    public static final int AVERAGES_REGISTRATION_FINISH_LEVEL = 18;

    /**
     * Delay of a ReDiR LookupObject transaction.
     */
    public static final int AVERAGES_REDIR_LOOKUP_OBJECT_DELAY = 19;

    /**
     * Average number of records per node on the first level.
     */
    public static final int AVERAGES_RECORDS_PER_NODE_ON_FIRST_LEVEL = 20;

    /**
     * Average number of records per node on the second level.
     */
    public static final int AVERAGES_RECORDS_PER_NODE_ON_SECOND_LEVEL = 21;

    /**
     * Average delay of CoAP publish requests.
     */
    public static final int AVERAGES_COAP_PUBLISH_DELAY = 22;

    /**
     * Average delay of CoAP lookup requests.
     */
    public static final int AVERAGES_COAP_LOOKUP_DELAY = 23;

    /**
     * Average delay of CoAP attach requests.
     */
    public static final int AVERAGES_COAP_ATTACH_DELAY = 24;

    /**
     * Average delay of CoAP requests.
     */
    public static final int AVERAGES_COAP_DELAY = 25;

    /**
     * Average total delay of CoAP operations.
     */
    public static final int AVERAGES_COAP_TOTAL_DELAY = 26;

    /**
     * Average ICE-related CoAP delay.
     */
    public static final int AVERAGES_COAP_ICE_DELAY = 27;

    /**
     * Average number of records per node per interval on first level.
     */
    public static final int AVERAGES_RECORDS_PER_INTERVAL_ON_FIRST_LEVEL = 28;

    /**
     * Average GET response size.
     */
    public static final int AVERAGES_GET_RESPONSE_SIZE = 29;

    /**
     * Average ReDiR Publish request size.
     */
    public static final int AVERAGES_REDIR_PUBLISH_REQUEST_SIZE = 30;

    /**
     * Average ReDiR Publish response size.
     */
    public static final int AVERAGES_REDIR_PUBLISH_RESPONSE_SIZE = 31;

    /**
     * Average GET request size.
     */
    public static final int AVERAGES_GET_REQUEST_SIZE = 32;

    /**
     * Average Tunnel request/response delay.
     */
    public static final int AVERAGES_TUNNEL_DELAY = 33;

    /**
     * Average number of bytes received.
     */
    public static final int AVERAGES_ALL_BYTES_RECEIVED = 34;

    /**
     * Average local time interval between two consecutive messages received.
     */
    public static final int AVERAGES_INTER_MESSAGE_TIME = 35;

    /**
     * Average CoAP tunnelling delay.
     */
    public static final int AVERAGES_COAP_TUNNEL_DELAY = 36;

    /**
     * Average Publish request sizes sent by peers.
     */
    public static final int AVERAGES_PUBLISH_REQ_SIZE = 37;
    /**
     * averageNameToStr gives this id the same label as AVERAGES_REDIR_PUBLISH_RESPONSE_SIZE (31),
     * as it does for 37 and 30, so those pairs of lines in toString can be told apart only by
     * position.
     */
    public static final int AVERAGES_PUBLISH_RESP_SIZE = 38;
    public static final int AVERAGES_LOOKUP_REQ_SIZE = 39;
    public static final int AVERAGES_LOOKUP_RESP_SIZE = 40;
    public static final int AVERAGES_LOOKUP_PEER_REQ_SIZE = 41;
    public static final int AVERAGES_LOOKUP_PEER_RESP_SIZE = 42;
    /**
     * Message-size ids 37 to 53 are above 28 and are not among the ids init flags with
     * setStoreSamples(true), and printCSVFile writes no row for them; they show up only in
     * toString's average, min and max lines.
     */
    public static final int AVERAGES_TUNNEL_REQ_SIZE = 43;
    public static final int AVERAGES_TUNNEL_RESP_SIZE = 44;
    public static final int AVERAGES_EXCHANGE_TABLE_REQ_SIZE = 45;
    public static final int AVERAGES_EXCHANGE_TABLE_RESP_SIZE = 46;
    public static final int AVERAGES_KEEPALIVE_REQ_SIZE = 47;
    public static final int AVERAGES_KEEPALIVE_RESP_SIZE = 48;
    public static final int AVERAGES_MH_PING_REQ_SIZE = 49;
    public static final int AVERAGES_MH_PING_RESP_SIZE = 50;
    public static final int AVERAGES_ACK_SIZE = 51;
    public static final int AVERAGES_COAP_REQ_SIZE = 52;
    public static final int AVERAGES_COAP_RESP_SIZE = 53;
    
    /**
     * Length of averages; ids 0 to 53 are valid, and init creates one Average per slot, so no slot
     * is null.
     */
    public static final int AVERAGES_MAX = 54;

    /*
     * Names of double-average type measurements.
     */
    public static final int DOUBLE_AVG_REDIR_POINTERS_STORED_PER_PERIOD = 0;
    /**
     * Double-average ids index doubleAverages, not averages, and reach it only through
     * updateAverage(int, double); all five keep samples and each gets its own CSV row.
     */
    public static final int DOUBLE_AVG_REDIR_REQUESTS_TERMINATED_PER_PERIOD = 1;
    public static final int DOUBLE_AVG_TURN_CLIENTS_PER_PERIOD = 2;
    public static final int DOUBLE_AVG_LOOKUP_PEER_REQS_TERMINATED_PER_PERIOD = 3;
    public static final int DOUBLE_AVG_CONTACT_RECORDS_STORED_PER_PERIOD = 4;
    /**
     * Length of doubleAverages and the bound for the double rows in both toString and
     * printCSVFile.
     */
    public static final int DOUBLE_AVG_MAX = 5;

    /*
     * Names of sum-type measurements.
     */
    public static final int SUM_BYTES_SENT = 0;
    /**
     * Sum ids index the long array sums, to which incrementSum adds the given value as is, so a
     * negative value lowers a total.
     */
    public static final int SUM_BYTES_RECEIVED = 1;
    /**
     * SUM_LOOKUP_PEER_REQS and SUM_LOOKUP_PEER_FAILURES are the two totals toString divides to get
     * the LookupPeer failure percentage.
     */
    public static final int SUM_LOOKUP_PEER_REQS = 2;
    public static final int SUM_LOOKUP_PEER_FAILURES = 3;
    public static final int SUM_REDIR_BYTES_SENT = 4;
    public static final int SUM_REDIR_BYTES_RECEIVED = 5;
    public static final int SUM_ALL_LOCAL_INIT_TIMEOUTS = 6;
    public static final int SUM_ALL_LOCAL_INIT_TRANSACTIONS = 7;
    public static final int SUM_LOCAL_INIT_FAILED_REQS_DUE_TO_ERR_RESP = 8;
    public static final int SUM_LOCAL_INIT_REQ_RETRANSMISSIONS = 9;
    public static final int SUM_LOOKUP_OBJ_REQS = 10;
    public static final int SUM_LOOKUP_OBJ_TIMEOUTS = 11;
    public static final int SUM_REDIR_LOOKUP_TIMEOUTS = 12;
    public static final int SUM_REDIR_LOOKUP_REQS = 13;
    public static final int SUM_MAINTENANCE_BYTES_SENT = 14;
    public static final int SUM_USER_BYTES_SENT = 15;
    public static final int SUM_COAP_BYTES_SENT = 16;
    public static final int SUM_COAP_KEEPALIVE_BYTES_SENT = 17;
    public static final int SUM_P2PP_KEEPALIVE_BYTES_SENT = 18;
    public static final int SUM_TUNNEL_BYTES_SENT = 19;
    public static final int SUM_MH_PING_BYTES_SENT = 20;
    public static final int SUM_LOOKUP_BYTES_SENT = 21;
    public static final int SUM_PUBLISH_BYTES_SENT = 22;
    
    /**
     * Length of sums; ids 0 to 22 are valid and each is printed by toString through sumToStr.
     */
    public static final int SUM_MAX = 23;
    
    

    /**
     * Counter values.
     */
    private int[] counters;

    /**
     * Measurements stored as averages.
     */
    private Average[] averages;

    /**
     * Measurements stored as double-based averages.
     */
    private AverageDouble[] doubleAverages;

    /**
     * Measurements stored as sums.
     */
    private long[] sums;

    /**
     * @return the only instance of this class.
     */
    public static SrvDscStats getInstance() {
        // The object is built on the first call and then reused, so every caller shares one set of
        // arrays; reset later swaps those arrays but keeps this object.
        if (instance == null) {
            instance = new SrvDscStats();
        }
        return instance;
    }

    /**
     * Default constructor.
     */
    private SrvDscStats() {
        // All four arrays exist only after init, so every accessor depends on the constructor
        // having run it.
        init();
    }

    /**
     * Initialize the object.
     */
    private void init() {
        // Counters and sums start at zero from Java array defaults; reset relies on these fresh
        // allocations to clear them.
        counters = new int[SrvDscStats.COUNTERS_MAX];
        averages = new Average[SrvDscStats.AVERAGES_MAX];
        sums = new long[SrvDscStats.SUM_MAX];
        for (int i = 0; i < SrvDscStats.AVERAGES_MAX; i++) {
            // Each slot gets its own Average, so updateAverage and toString never meet a null
            // element.
            averages[i] = new Average();
            // Ids 0 to 28 (up to AVERAGES_RECORDS_PER_INTERVAL_ON_FIRST_LEVEL) are flagged to
            // store samples; printCSVFile's first loop uses the same upper bound and writes
            // exactly these ids.
            if (i <= SrvDscStats.AVERAGES_RECORDS_PER_INTERVAL_ON_FIRST_LEVEL) {
                averages[i].setStoreSamples(true);
            }
        }
        // Three ids above 28 are also flagged (35, 36 and 33), matching the three extra rows
        // printCSVFile writes after its loop.
        averages[SrvDscStats.AVERAGES_INTER_MESSAGE_TIME].setStoreSamples(true);
        averages[SrvDscStats.AVERAGES_COAP_TUNNEL_DELAY].setStoreSamples(true);
        averages[SrvDscStats.AVERAGES_TUNNEL_DELAY].setStoreSamples(true);
        doubleAverages = new AverageDouble[SrvDscStats.DOUBLE_AVG_MAX];
        // Every double average is flagged to store samples, since printCSVFile writes a row for
        // each of the five.
        for (int i = 0; i < SrvDscStats.DOUBLE_AVG_MAX; i++) {
            doubleAverages[i] = new AverageDouble();
            doubleAverages[i].setStoreSamples(true);
        }
    }

    /**
     * Increment value of counter id by 1.
     *
     * @param id
     */
    public synchronized void incrementCounter(final int id) {
        // id must lie in 0 to COUNTERS_MAX - 1; being synchronized, the increment cannot
        // interleave with another synchronized call on this object, so concurrent increments of
        // one counter are not lost.
        counters[id]++;
    }

    /**
     * Increment proper counter given a redir result and operation type.
     *
     * @param rr
     * @param opType
     */
    public synchronized void incrementCounter(final RedirResult rr, final int opType) {
        // For example, result code 1 with opType 0 maps to COUNTER_SRV_DSCVR_FAILED_TIMEOUT (3)
        // and with opType 1 to COUNTER_SRV_REG_FAILED_TIMEOUT (14). When the mapping returns -1
        // (success with an opType other than 0 or 1, or an unlisted code), indexing counters with
        // it throws ArrayIndexOutOfBoundsException and no counter changes.
        final int id = SrvDscStats.redirResult2CounterID(rr, opType);
        counters[id]++;
    }

    /**
     * Update an average value.
     *
     * @param id
     * @param value
     */
    public synchronized void updateAverage(final int id, final int value) {
        // Java picks this overload when value is an int (or a narrower integral type); id indexes
        // averages, so it should be an AVERAGES_ constant.
        averages[id].update(value);
    }

    /**
     * Update an average value with a double value.
     *
     * @param id
     * @param value
     */
    public synchronized void updateAverage(final int id, final double value) {
        // Java picks this overload for a double, float or long value, even when id is an AVERAGES_
        // constant; the call then writes to doubleAverages, whose only valid ids are 0 to 4.
        // Example: updateAverage(AVERAGES_DISCOVERY_DELAY, 5L) updates the double average with id
        // 2, not the discovery delay.
        doubleAverages[id].update(value);
    }

    /**
     * Append values from a given average to our data set.
     *
     * @param id
     * @param avg
     */
    public synchronized void updateAverage(final int id, final Average avg) {
        // Merges another Average by replaying its stored samples one at a time through the same
        // update call used for single values. A vector with no elements leaves the target
        // unchanged.
        final Vector samples = avg.getSamples();
        for (int i = 0; i < samples.size(); i++) {
            // Each element must be an Integer; any other type makes the cast throw
            // ClassCastException partway through, after the earlier samples have already been
            // merged.
            final int value = (Integer) samples.elementAt(i);
            averages[id].update(value);
        }
    }

    /**
     * Returns the live Average, not a copy, so callers see later updates and can change it; after
     * reset the returned reference still points at the discarded object.
     */
    public synchronized Average getAverage(final int id) {
        return averages[id];
    }

    /**
     * Get counter value.
     *
     * @param id
     * @return
     */
    public synchronized int getCounter(final int id) {
        // Reading under the same lock as incrementCounter means the value includes every increment
        // that has completed.
        return counters[id];
    }

    /**
     * Increment sum.
     *
     * @param id
     * @param value
     */
    public synchronized void incrementSum(final int id, final long value) {
        // Adds value to a 64-bit total; a negative value lowers it.
        sums[id] += value;
    }

    /**
     * Get sum associated with sumID
     *
     * @param id
     * @return
     */
    public long getSum(final int id) {
        return sums[id];
    }

    /**
     * Return name(description) of a counter.
     *
     * @param id
     * @return
     */
    public String counterNameToStr(final int id) {
        // Cases are grouped by topic rather than by id order. Any id without a case, including
        // negative ones, yields "Unknown", so a new counter needs its own case here to get a
        // readable line in toString.
        String result;
        switch (id) {
        
            case COUNTER_TUNNEL_FAILED_NOT_FOUND:
                result = "Tunnel request failed not found";
                break;
            case COUNTER_TUNNEL_FAILED_STATE:
                result = "Tunnel request failed state";
                break;
            case COUNTER_TUNNEL_FAILED_REJECTED:
                result = "Tunnel request failed rejected";
                break;
    
            case COUNTER_TUNNEL_FAILED_TTL:
                result = "Tunnel request failed TTL";
                break;
            case COUNTER_TUNNEL_FAILED_ROUTING:
                result = "Tunnel request failed routing";
                break;
            case COUNTER_TUNNEL_DATA_RCVD_SENDING_PEER_NOT_FOUND:
                result = "Tunnel received but sending peer not found";
                break;
            case COUNTER_TUNNEL_DATA_RCVD_SENDING_SENSOR_NOT_FOUND:
                result = "Tunnel received but sending sensor not found";
                break;
            case COUNTER_TUNNEL_DATA_RCVD_RCVNG_SENSOR_NOT_FOUND:
                result = "Tunnel received, receiving sensor not found";
                break;
            case COUNTER_TUNNEL_FAILED_TIMEOUT:
                result = "Tunnel request failed timeout";
                break;
            case COUNTER_TUNNEL_FAILED_SEND_ERROR:
                result = "Tunnel request failed send error";
                break;
    
            case COUNTER_TUNNEL_REQUESTS_SENT:
                result = "Tunnel requests sent";
                break;
            case COUNTER_TUNNEL_FAILED:
                result = "Tunnel request failed";
                break;
            case COUNTER_TUNNEL_SUCCEEDED:
                result = "Tunnel request succeeded";
                break;
            case COUNTER_TUNNELED_COAP_REQUESTS_SENT:
                result = "Tunneled CoAP requests sent";
                break;
            case COUNTER_TUNNELED_COAP_REQUESTS_RECEIVED:
                result = "Tunneled CoAP requests received";
                break;
            case COUNTER_TUNNELED_COAP_RESPONSES_RECEIVED_IN_P2PP_REQ:
                result = "Tunneled CoAP responses received in P2PP request";
                break;
            case COUNTER_TUNNELED_COAP_RESPONSES_SENT_IN_P2PP_REQ:
                result = "Tunneled CoAP responses sent in P2PP request";
                break;
            case COUNTER_TUNNELED_COAP_RESPONSES_RECEIVED_IN_P2PP_RESP:
                result = "Tunneled CoAP responses received in P2PP resp";
                break;
    
            case COUNTER_COAP_PUBLISH_SUCCEEDED:
                result = "CoAP Publish succeeded";
                break;
            case COUNTER_COAP_PUBLISH_FAILED:
                result = "CoAP Publish failed";
                break;
            case COUNTER_COAP_PUBLISH_FAILED_TIMEOUT:
                result = "CoAP Publish failed timeout";
                break;
            case COUNTER_COAP_PUBLISH_FAILED_SEND_ERROR:
                result = "CoAP Publish failed send error";
                break;
            case COUNTER_COAP_PUBLISH_FAILED_TTL:
                result = "CoAP Publish failed TTL";
                break;
    
            case COUNTER_COAP_LOOKUP_FAILED_FIRST_HOP_SEND_ERR:
                result = "CoAP lookup failed first hop send error";
                break;
            case COUNTER_COAP_LOOKUP_FAILED_NOT_FOUND:
                result = "CoAP lookup failed not found";
                break;
    
            case COUNTER_COAP_PUBLISH_REQUESTS_SENT:
                result = "CoAP Publish requests sent";
                break;
            case COUNTER_COAP_PUBLISH_RESPONSES_RECEIVED:
                result = "CoAP Publish responses received";
                break;
            case COUNTER_COAP_ATTACH_REQUESTS_SENT:
                result = "CoAP Attach requests sent";
                break;
            case COUNTER_COAP_ATTACH_RESPONSES_RECEIVED:
                result = "CoAP Attach responses received";
                break;
            case COUNTER_COAP_LOOKUP_FAILED:
                result = "CoAP lookup failed";
                break;
            case COUNTER_COAP_LOOKUP_SUCCEEDED:
                result = "CoAP lookup succeeded";
                break;
    
            case COUNTER_REGISTRATION_OPS_REQUIRING_RETRANSMITS:
                result = "Registration ops requiring retransmissions";
                break;
            case COUNTER_DSCVR_OPS_REQUIRING_LOOKUP_RETRANSMITS:
                result = "Discovery operations requiring retransmissions";
                break;
            case COUNTER_LOOKUP_RESPONSES_RECEIVED:
                result = "ReDiR Lookup responses received";
                break;
            case COUNTER_LOOKUP_REQUESTS_SENT:
                result = "ReDiR Lookup requests sent";
                break;
            case COUNTER_REDIR_PUBLISH_RESPONSES_RECEIVED:
                result = "ReDiR Publish responses received";
                break;
            case COUNTER_REDIR_PUBLISH_REQUESTS_SENT:
                result = "ReDiR Publish requests sent";
                break;
    
            case COUNTER_ROOT_LEVEL_REACHED_DURING_REGISTRATION:
                result = "Root level reached during registration";
                break;
            case COUNTER_ROOT_LEVEL_REACHED_DURING_DISCOVERY:
                result = "Root level reached during discovery";
                break;
            case COUNTER_NO_ENTRY_IN_PENDING_LOOKUP_TABLE:
                result = "No entry found from pending lookup table";
                break;
            case COUNTER_REG_FIRST_GET_FINISHED:
                result = "First get finished during registration";
                break;
            case COUNTER_DOWN_WALK_PHASE_REACHED_IN_REG:
                result = "Downward walk phase reached in registration";
                break;
            case COUNTER_FINAL_PUT_PENDING_STATE_REACHED:
                result = "Final put pending state reached";
                break;
            case COUNTER_PEND_OP_NOT_FOUND_ON_PUT_RESP_RECEPTION:
                result = "Put operation not found";
                break;
            case COUNTER_PEND_OP_NOT_FOUND_ON_GET_RESP_RECEPTION:
                result = "Get operation not found";
                break;
            case COUNTER_NUMBER_FORMAT_EXCEPTIONS:
                result = "Number format exceptions";
                break;
    
            case COUNTER_NOT_FOUND_DURING_DSCVR_BUT_CONTINUING:
                result = "Tree node not found during discovery but continuing";
                break;
            case COUNTER_NO_SUCC_FOUND_RETURN_FIRST_NODE_AT_LVL_0:
                result = "No succ found, first node at level 0 selected";
                break;
            case COUNTER_DISCOVERED_TURN_SERVER_HAS_LEFT:
                result = "Discovered TURN server has left the overlay";
                break;
            case COUNTER_REGISTRATION_SUCCESS_AFTER_RETRANSMITS:
                result = "Registration succeeded despite of retransmissions";
                break;
            case COUNTER_REG_SUCCESS_AFTER_PUBLISH_RETRANSMITS:
                result = "Registration succeeded despite of Publish retransmits";
                break;
            case COUNTER_PUBLISH_RESENT_DURING_REGISTRATION:
                result = "Publish resent during registration";
                break;
            case COUNTER_LOOKUP_RESENT_DURING_REGISTRATION:
                result = "Lookup requests resent during registration";
                break;
            case COUNTER_DSCVR_SUCCESS_AFTER_LOOKUP_RESENT:
                result = "Discovery succeeded despite of lookup retransmission(s)";
                break;
            case COUNTER_LOOKUP_RESENT_DURING_DSCVR:
                result = "Lookup requests resent during discovery";
                break;
            case COUNTER_DSCVR_FIRST_GET_FINISHED:
                result = "First get finished during discovery";
                break;
    
            // These two labels already end in ": ", and toString appends another ": " before the
            // value.
            case COUNTER_GENERATED_PUBLIC_IPS:
                result = "Generated public IPs: ";
                break;
            case COUNTER_GENERATED_PRIVATE_IPS:
                result = "Generated private IPs: ";
                break;
            case COUNTER_SRV_DSCVR_SUCCEEDED:
                result = "Service discovery succeeded";
                break;
            case COUNTER_SRV_DSCVR_FAILED_EXCEPTION:
                result = "Service discovery failed, exception";
                break;
            case COUNTER_SRV_DSCVR_FAILED_INTERNAL_ERROR:
                result = "Service discovery failed, internal error";
                break;
            case COUNTER_SRV_DSCVR_FAILED_NOT_FOUND:
                result = "Service discovery failed, service not found";
                break;
            case COUNTER_SRV_DSCVR_FAILED_LOCAL_ERROR:
                result = "Service discovery failed due to a local error";
                break;
            case COUNTER_SRV_DSCVR_FAILED_ERR_RESP:
                result = "Service discovery failed due to an error response";
                break;
            case COUNTER_SRV_DSCVR_FAILED_SEND_ERR:
                result = "Service discovery failed due to a send error";
                break;
            case COUNTER_SRV_DSCVR_FAILED_TIMEOUT:
                result = "Service discovery failed due to a timeout";
                break;
            case COUNTER_SRV_DSCVR_STARTED:
                result = "Service discovery started";
                break;
            case COUNTER_JOINS_FAILED_DUE_TO_SRV_DSCVR:
                result = "Joins failed due to service discovery";
                break;
            case COUNTER_SRV_REGS_STARTED:
                result = "Service registrations started";
                break;
            case COUNTER_SRV_REG_SUCCEEDED:
                result = "Service registration succeeded";
                break;
            case COUNTER_SRV_REG_FAILED_TIMEOUT:
                result = "Service registration failed due to a timeout";
                break;
            case COUNTER_SRV_REG_FAILED_SEND_ERR:
                result = "Service registration failed due to a send error";
                break;
            case COUNTER_SRV_REG_FAILED_ERR_RESP:
                result = "Service registration failed due to an error response";
                break;
            case COUNTER_SRV_REG_FAILED_NOT_FOUND:
                result = "Service registration failed, not found";
                break;
            case COUNTER_SRV_REG_FAILED_LOCAL_ERROR:
                result = "Service registration failed due to a local error";
                break;
            case COUNTER_SRV_REG_FAILED_EXCEPTION:
                result = "Service registration failed due to an exception";
                break;
            case COUNTER_SRV_REG_FAILED_INTERNAL_ERROR:
                result = "Service registration failed due to an internal error";
                break;
            case COUNTER_SRV_REG_REFRESHS_STARTED:
                result = "Service registration refreshs started";
                break;
            default:
                result = "Unknown";
        }
        return result;
    }

    /**
     * Convert redir operation type to counter identifier.
     *
     * @param rr
     * @param opType 0 for discovery, 1 for registration
     * @return the counter identifier, or -1 if there is none
     */
    public static final int redirResult2CounterID(final RedirResult rr, final int opType) {
        // Returns a counter id for result codes 0 to 7 and -1 for any other code; rr must not be
        // null, because getResultCode is called on it before any check.
        int counter;
        final int result = rr.getResultCode();
        switch (result) {
            case 0: // success
                // Only the success branch tests for both 0 and 1; any other opType, for example 2,
                // yields -1 here.
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_SUCCEEDED;
                } else if (opType == 1) {
                    counter = SrvDscStats.COUNTER_SRV_REG_SUCCEEDED;
                } else {
                    counter = -1;
                }
                break;
            // In every failure branch, any opType other than 0 selects the registration counter,
            // so code 4 with opType 2 returns COUNTER_SRV_REG_FAILED_ERR_RESP (16).
            case 4: // error response
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_ERR_RESP;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_ERR_RESP;
                }
                break;
            case 2: // send error
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_SEND_ERR;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_SEND_ERR;
                }
                break;
            case 1: // timeout
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_TIMEOUT;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_TIMEOUT;
                }
                break;
            case 6: // not found
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_NOT_FOUND;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_NOT_FOUND;
                }
                break;
            case 5: // internal error
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_INTERNAL_ERROR;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_INTERNAL_ERROR;
                }
                break;
            case 3: // local error
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_LOCAL_ERROR;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_LOCAL_ERROR;
                }
                break;
            case 7: // exception
                if (opType == 0) {
                    counter = SrvDscStats.COUNTER_SRV_DSCVR_FAILED_EXCEPTION;
                } else {
                    counter = SrvDscStats.COUNTER_SRV_REG_FAILED_EXCEPTION;
                }
                break;
            default:
                counter = -1;
                break;
        }
        return counter;
    }

    /**
     * Return name(description) of an average measurement.
     *
     * @param id
     * @return
     */
    public String averageNameToStr(final int id) {
        // Labels use hyphenated Avg- names, which become the first CSV field in printAvg and the
        // line prefix in toString; ids without a case give "Unknown".
        String result;
        switch (id) {
            case AVERAGES_GETS_PER_PEER:
                result = "Avg-gets-per-peer";
                break;
            case AVERAGES_PUTS_PER_PEER:
                result = "Avg-puts-per-peer";
                break;
            case AVERAGES_DISCOVERY_DELAY:
                result = "Avg-discovery-op-delay";
                break;
            case AVERAGES_REGISTRATION_DELAY:
                result = "Avg-registration-op-delay";
                break;
            case AVERAGES_LOOKUPS_PER_DISCOVERY:
                result = "Avg-lookups-per-discovery-op";
                break;
            case AVERAGES_LOOKUPS_PER_REGISTRATION:
                result = "Avg-lookups-per-registration-op";
                break;
            case AVERAGES_PUBLISHS_PER_REGISTRATION:
                result = "Avg-publish-reqs-per-registration-op";
                break;
            case AVERAGES_TURN_CLIENTS:
                result = "Avg-number-of-clients-per-TURN-server";
                break;
            case AVERAGES_REDIR_LOOKUPS_RECEIVED:
                result = "Avg-number-of-ReDiR-lookups-received";
                break;
            case AVERAGES_REDIR_PUBLISHS_RECEIVED:
                result = "Avg-number-of-ReDiR-publish-reqs-received";
                break;
            case AVERAGES_RETRANSMITS_PER_DSCVR_OPER:
                result = "Avg-retransmissions-per-discovery-op";
                break;
            case AVERAGES_RETRANSMITS_PER_REGISTRATION_OPER:
                result = "Avg-retransmissions-per-registration-op";
                break;
            case AVERAGES_JOIN_OPER_DELAY:
                result = "Avg-join-op-delay";
                break;
            case AVERAGES_PUBLISH_REQ_DELAY:
                result = "Avg-Publish-request-delay";
                break;
            case AVERAGES_LOOKUP_OBJECT_DELAY:
                result = "Avg-LookupObject-request-delay";
                break;
            case AVERAGES_LOOKUP_PEER_DELAY:
                result = "Avg-LookupPeer-request-delay";
                break;
            case AVERAGES_LOOKUP_PEER_REQS_RECEIVED:
                result = "Avg-LookupPeer-reqs-received";
                break;
            case AVERAGES_DISCOVERY_FINISH_LEVEL:
                result = "Avg-discovery-finish-level";
                break;
            case AVERAGES_REGISTRATION_FINISH_LEVEL:
                result = "Avg-registration-finish-level";
                break;
            case AVERAGES_REDIR_LOOKUP_OBJECT_DELAY:
                result = "Avg-ReDiR-LookupObject-delay";
                break;
            case AVERAGES_RECORDS_PER_NODE_ON_FIRST_LEVEL:
                result = "Avg-records-per-node-on-first-level";
                break;
            case AVERAGES_RECORDS_PER_NODE_ON_SECOND_LEVEL:
                result = "Avg-records-per-node-on-second-level";
                break;
            case AVERAGES_COAP_PUBLISH_DELAY:
                result = "Avg-coap-publish-delay";
                break;
            case AVERAGES_COAP_LOOKUP_DELAY:
                result = "Avg-coap-lookup-delay";
                break;
            case AVERAGES_COAP_ATTACH_DELAY:
                result = "Avg-coap-attach-delay";
                break;
            case AVERAGES_COAP_DELAY:
                result = "Avg-coap-delay";
                break;
            case AVERAGES_COAP_TOTAL_DELAY:
                result = "Avg-coap-total-delay";
                break;
            case AVERAGES_COAP_ICE_DELAY:
                result = "Avg-coap-ice-delay";
                break;
    
            case AVERAGES_RECORDS_PER_INTERVAL_ON_FIRST_LEVEL:
                result = "Avg-records-per-interval-on-first-level";
                break;
            case AVERAGES_GET_RESPONSE_SIZE:
                result = "Avg-get-response-size";
                break;
            case AVERAGES_REDIR_PUBLISH_REQUEST_SIZE:
                result = "Avg-publish-request-size";
                break;
            case AVERAGES_REDIR_PUBLISH_RESPONSE_SIZE:
                result = "Avg-publish-response-size";
                break;
            case AVERAGES_GET_REQUEST_SIZE:
                result = "Avg-get-request-size";
                break;
            case AVERAGES_TUNNEL_DELAY:
                result = "Avg-tunnel-delay";
                break;
            case AVERAGES_ALL_BYTES_RECEIVED:
                result = "Avg-all-bytes-received";
                break;
            case AVERAGES_INTER_MESSAGE_TIME:
                result = "Avg-inter-message-time";
                break;
            case AVERAGES_COAP_TUNNEL_DELAY:
                result = "Avg-coap-tunnel-delay";
                break;
            // Same label as AVERAGES_REDIR_PUBLISH_REQUEST_SIZE (30), and the next case repeats
            // the label of id 31, so these labels are not unique keys in either output.
            case AVERAGES_PUBLISH_REQ_SIZE:
                result = "Avg-publish-request-size";
                break;
            case AVERAGES_PUBLISH_RESP_SIZE:
                result = "Avg-publish-response-size";
                break;
            case AVERAGES_LOOKUP_REQ_SIZE:
                result = "Avg-lookup-request-size";
                break;
            case AVERAGES_LOOKUP_RESP_SIZE:
                result = "Avg-lookup-response-size";
                break;
            case AVERAGES_LOOKUP_PEER_REQ_SIZE:
                result = "Avg-lookup-peer-request-size";
                break;
            case AVERAGES_LOOKUP_PEER_RESP_SIZE:
                result = "Avg-lookup-peer-response-size";
                break;
            case AVERAGES_TUNNEL_REQ_SIZE:
                result = "Avg-tunnel-request-size";
                break;
            case AVERAGES_TUNNEL_RESP_SIZE:
                result = "Avg-tunnel-response-size";
                break;
            case AVERAGES_EXCHANGE_TABLE_REQ_SIZE:
                result = "Avg-exchange-table-request-size";
                break;
            case AVERAGES_EXCHANGE_TABLE_RESP_SIZE:
                result = "Avg-exchange-table-response-size";
                break;
            case AVERAGES_KEEPALIVE_REQ_SIZE:
                result = "Avg-keepalive-request-size";
                break;
            case AVERAGES_KEEPALIVE_RESP_SIZE:
                result = "Avg-keepalive-response-size";
                break;
            case AVERAGES_MH_PING_REQ_SIZE:
                result = "Avg-multihop-ping-request-size";
                break;
            case AVERAGES_MH_PING_RESP_SIZE:
                result = "Avg-multihop-ping-response-size";
                break;
            case AVERAGES_ACK_SIZE:
                result = "Avg-ack-size";
                break;
            case AVERAGES_COAP_REQ_SIZE:
                result = "Avg-coap-request-size";
                break;
            case AVERAGES_COAP_RESP_SIZE:
                result = "Avg-coap-response-size";
                break;
            default:
                result = "Unknown";
        }
        return result;
    }

    /**
     * Returns name(description) of a double average measurement.
     *
     * @param id
     * @return
     */
    public String doubleAvgNameToStr(final int id) {
        // Ids outside 0 to 4 give "Unknown"; these labels become the first field of the
        // double-average rows in printCSVFile.
        String result;
        switch (id) {
            case DOUBLE_AVG_REDIR_POINTERS_STORED_PER_PERIOD:
                result = "Avg-pointers-stored-per-period";
                break;
            case DOUBLE_AVG_REDIR_REQUESTS_TERMINATED_PER_PERIOD:
                result = "Avg-redir-requests-terminated-per-period";
                break;
            case DOUBLE_AVG_TURN_CLIENTS_PER_PERIOD:
                result = "Avg-turn-clients-per-period";
                break;
            case DOUBLE_AVG_LOOKUP_PEER_REQS_TERMINATED_PER_PERIOD:
                result = "Avg-lookup-peers-terminated-per-period";
                break;
            case DOUBLE_AVG_CONTACT_RECORDS_STORED_PER_PERIOD:
                result = "Avg-contact-records-stored-per-period";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }

    /**
     * Returns name(description) of a sum measurement.
     *
     * @param id
     * @return
     */
    public String sumToStr(final int id) {
        // Each SUM_ id from 0 to 22 has a case; any other id gives "Unknown".
        String result;
        switch (id) {
            case SUM_BYTES_SENT:
                result = "Bytes sent";
                break;
            case SUM_BYTES_RECEIVED:
                result = "Bytes received";
                break;
            case SUM_LOOKUP_PEER_REQS:
                result = "LookupPeer requests";
                break;
            case SUM_LOOKUP_PEER_FAILURES:
                result = "LookupPeer failures";
                break;
            case SUM_REDIR_BYTES_SENT:
                result = "Redir traffic sent";
                break;
            case SUM_REDIR_BYTES_RECEIVED:
                result = "Redir traffic received";
                break;
            case SUM_ALL_LOCAL_INIT_TIMEOUTS:
                result = "All locally initiated timeouts";
                break;
            case SUM_ALL_LOCAL_INIT_TRANSACTIONS:
                result = "All locally initiated transactions";
                break;
            case SUM_LOCAL_INIT_FAILED_REQS_DUE_TO_ERR_RESP:
                result = "Locally init trans receiving error resp";
                break;
            case SUM_LOCAL_INIT_REQ_RETRANSMISSIONS:
                result = "Locally init trans retransmissions";
                break;
            case SUM_LOOKUP_OBJ_REQS:
                result = "LookupObject requests";
                break;
            case SUM_LOOKUP_OBJ_TIMEOUTS:
                result = "LookupObject timeouts";
                break;
            case SUM_REDIR_LOOKUP_TIMEOUTS:
                result = "ReDiR LookupObject timeouts";
                break;
            case SUM_REDIR_LOOKUP_REQS:
                result = "ReDiR lookup requests";
                break;
    
            case SUM_MAINTENANCE_BYTES_SENT:
                result = "Maintenance bytes sent";
                break;
            case SUM_USER_BYTES_SENT:
                result = "User bytes sent";
                break;
            case SUM_COAP_BYTES_SENT:
                result = "CoAP bytes sent";
                break;
            case SUM_COAP_KEEPALIVE_BYTES_SENT:
                result = "CoAP keepalive bytes sent";
                break;
            case SUM_P2PP_KEEPALIVE_BYTES_SENT:
                result = "P2PP keepalive bytes sent";
                break;
            case SUM_TUNNEL_BYTES_SENT:
                result = "Tunnel bytes sent";
                break;
            case SUM_MH_PING_BYTES_SENT:
                result = "Multihop Ping bytes sent";
                break;
            case SUM_LOOKUP_BYTES_SENT:
                result = "Lookup bytes sent";
                break;
            case SUM_PUBLISH_BYTES_SENT:
                result = "Publish bytes sent";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }

    /**
     * Produces the full text report. Labels come from the four name switches and values straight
     * from the arrays, with derived percentages appended at the end.
     */
    @Override
    public String toString() {
        // Builds the report by repeated String concatenation in four blocks that follow the array
        // order (counters, averages, double averages, sums), each line a label, a colon and the
        // value.
        String result = "";
        for (int i = 0; i < COUNTERS_MAX; i++) {
            result += counterNameToStr(i) + ": " + counters[i] + "\n";
        }

        for (int i = 0; i < AVERAGES_MAX; i++) {
            final Average avg = averages[i];
            // Average, min and max are printed for every id, including ids never flagged to store
            // samples, so for ids 29 to 34 and 37 to 53 this line is the only output.
            result += averageNameToStr(i) + ": " + avg.getAverage() + ", min: " + avg.getMin() + ", max: " + avg.getMax() + "\n";
        }

        for (int i = 0; i < DOUBLE_AVG_MAX; i++) {
            final AverageDouble avg = doubleAverages[i];
            result += doubleAvgNameToStr(i) + ": " + avg.getAverage() + ", min: " + avg.getMin() + ", max: " + avg.getMax() + "\n";
        }

        for (int i = 0; i < SUM_MAX; i++) {
            result += sumToStr(i) + ": " + sums[i] + "\n";
        }

        // Example: 10 started and 7 succeeded gives 100 * (10 - 7) / 10 = 30.0. With nothing
        // started, the double division gives NaN (0/0) or Infinity rather than throwing. The cast
        // on the first operand keeps the subtraction and division in double.
        final double failedDscvr = 100.0 * ((double) counters[COUNTER_SRV_DSCVR_STARTED] - counters[COUNTER_SRV_DSCVR_SUCCEEDED]) / (double) counters[COUNTER_SRV_DSCVR_STARTED];
        // Same formula for registrations: 4 started and 3 succeeded gives 100 * 1 / 4 = 25.0.
        final double failedRegs = 100.0 * ((double) counters[COUNTER_SRV_REGS_STARTED] - counters[COUNTER_SRV_REG_SUCCEEDED]) / (double) counters[COUNTER_SRV_REGS_STARTED];
        // Example: 3 failures out of 12 LookupPeer requests gives 100 * 3 / 12 = 25.0; the long
        // sums are cast to double, so a zero request total yields NaN or Infinity.
        final double failedLookupPeers = 100.0 * ((double) sums[SUM_LOOKUP_PEER_FAILURES] / (double) sums[SUM_LOOKUP_PEER_REQS]);

        // Join totals come from SimuPeer's static getters; 2 failed and 8 successful joins give
        // 100 * 2 / 10 = 20.0, and zero joins give NaN.
        final double failedJoins = 100.0 * ((double) SimuPeer.getFailedJoins() / (double) (SimuPeer.getSuccessfulJoins() + SimuPeer.getFailedJoins()));
        result += "Failed join operations: " + SimuPeer.getFailedJoins() + "\n";
        result += "% of failed discovery operations: " + failedDscvr + "\n";
        result += "% of failed registration operations: " + failedRegs + "\n";
        result += "% of failed LookupPeer requests: " + failedLookupPeers + "\n";
        result += "% of failed join operations: " + failedJoins + "\n";
        return result;
    }

    /**
     * Produces one CSV row for an average: its label followed by each stored sample, joined by
     * SEPARATOR. Samples [4, 7, 9] for id 0 give "Avg-gets-per-peer;4;7;9", a single sample 5
     * gives "Avg-gets-per-peer;5", and an empty vector gives the bare label.
     */
    public String printAvg(final int id) {
        String row = "";
        final Average avg = averages[id];
        final Vector samples = avg.getSamples();
        row += averageNameToStr(id);
        if (!samples.isEmpty()) {
            // The single-sample branch produces the same text the loop branch would, namely one
            // separator and then the value.
            if (samples.size() == 1) {
                row += SrvDscStats.SEPARATOR;
                // Samples must be Integer objects or this cast, and the ones below, throw
                // ClassCastException.
                final Integer value = (Integer) samples.firstElement();
                row += value.toString();
            } else {
                row += SrvDscStats.SEPARATOR;
                // Every sample except the last is written with a trailing separator, then the last
                // one without it, so the row never ends in a separator.
                for (int k = 0; k < samples.size() - 1; k++) {
                    final Integer value = (Integer) samples.elementAt(k);
                    row += value.toString() + SrvDscStats.SEPARATOR;
                }
                final Integer value = (Integer) samples.lastElement();
                row += value.toString();
            }
        }
        return row;
    }

    /**
     * Writes one line per sample series: average ids 0 to 28, then 35, 33 and 36, then the five
     * double averages, 37 lines in all, each ending in a newline. The FileWriter constructor
     * creates or truncates the named file. An IOException at any step is reported to standard
     * error, to the logger and as a stack trace, and the method then returns normally, so callers
     * receive no failure signal.
     */
    public void printCSVFile(final String filename) {
        try {
            final BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            String row;
            // This bound repeats the one in init that decides which ids get setStoreSamples(true);
            // changing one without the other makes the sets drift apart.
            for (int i = 0; i <= AVERAGES_RECORDS_PER_INTERVAL_ON_FIRST_LEVEL; i++) {
                row = printAvg(i);
                out.write(row + "\n");
            }
            // Row order here is 35, 33, 36, not the order init flags them in; anything reading the
            // file by line position depends on this order.
            row = printAvg(AVERAGES_INTER_MESSAGE_TIME);
            out.write(row + "\n");
            row = printAvg(AVERAGES_TUNNEL_DELAY);
            out.write(row + "\n");
            row = printAvg(AVERAGES_COAP_TUNNEL_DELAY);
            out.write(row + "\n");

            // Same row layout as printAvg, but with the samples cast to Double because they come
            // from AverageDouble.
            for (int i = 0; i < DOUBLE_AVG_MAX; i++) {
                row = "";
                final AverageDouble avg = doubleAverages[i];
                final Vector samples = avg.getSamples();
                row += doubleAvgNameToStr(i);
                if (!samples.isEmpty()) {
                    // As in printAvg, the one-sample branch yields the same text as the loop
                    // would.
                    if (samples.size() == 1) {
                        row += SrvDscStats.SEPARATOR;
                        final Double value = (Double) samples.firstElement();
                        row += value.toString();
                    } else {
                        row += SrvDscStats.SEPARATOR;
                        for (int k = 0; k < samples.size() - 1; k++) {
                            final Double value = (Double) samples.elementAt(k);
                            row += value.toString() + SrvDscStats.SEPARATOR;
                        }
                        final Double value = (Double) samples.lastElement();
                        row += value.toString();
                    }
                }
                out.write(row + "\n");
            }
            out.flush();
            out.close();
        } catch (final IOException e) {
            // The message names the method so the entry can be found in both standard error and
            // the log.
            final String text = "SrvDscStats.printCSVFile(): ERROR: An exception was caught: " + e.toString();
            System.err.println(text);
            P2pSipLogger.getInstance().error(text);
            e.printStackTrace();
        }
    }

    /**
     * Reset all statistics by re-initializing the object.
     */
    public void reset() {
        // Replaces all four arrays with new, zeroed ones. Average objects handed out earlier by
        // getAverage keep their old values and no longer receive updates, while the object
        // returned by getInstance stays the same.
        init();
    }

}
