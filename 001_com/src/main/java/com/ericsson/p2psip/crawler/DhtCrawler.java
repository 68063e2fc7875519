package com.ericsson.p2psip.crawler;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.CrawlerFailed;
import com.ericsson.p2psip.p2ppparser.CrawlerData;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BoundedQueue;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.Sha1;

import java.util.Vector;

/**
 * DhtCrawler is a mechanism for testing the routing correctness of an overlay.
 * It records statistics about crawlers sent.
 *
 */
public class DhtCrawler {

    /** Reason for failure: null successor/predecessor. */
    public static final int REASON_NULL_NEIGHBOR = 0;

    /** Reason for failure: Crawler TTL exceeded. */
    public static final int REASON_TTL_EXCEEDED = 1;

    /** The crawler was successful. */
    public static final int REASON_SUCCESS = 2;

    /** Reason for failure: Error in sending a Crawler request. */
    public static final int REASON_SEND_ERROR = 3;

    /** Reason for failure: Crawler request timed out. */
    public static final int REASON_TIMEOUT = 4;

    /** Reason for failure: Crawler request was looping. */
    public static final int REASON_LOOPING = 5;

    /** Reason for failure: Uknown. */
    public static final int REASON_UNKNOWN = 6;

    /** Records of completed and failed crawlers. */
    private Vector crawlers;
    /** Number of sent crawlers. */
    private int crawlersSent;
    /** Number of received crawlers. */
    private int crawlersReceived;
    /** Number of received crawler errors. */
    private int crawlerErrors;

    /**
     * Bounded queue of recently seen Crawlers. Used for detecting the return
     * of an old Crawler. We keep 10 entries.
     */
    private BoundedQueue recentCrawlers;



    /** Number of failed Crawler transmissions per reason. */
    private static int[] failureCounts = new int[REASON_UNKNOWN];

    /** Test addresses for collecting statistics of crawlers. */
    public Vector testPeers;

    /** Logger. */
    private P2pSipLogger logger = P2pSipLogger.getInstance();

    /**
     * Constructor of the DHTCrawler class.
     *
     */
    public DhtCrawler() {
        // Statistics are kept per instance, but the failure counts are static and shared by every
        // DhtCrawler in the process.
        crawlers = new Vector();
        crawlersSent = 0;
        crawlersReceived = 0;
        crawlerErrors = 0;
        label = "unknown";
        // Only the ten most recent forwarded or dropped crawlers are remembered, so loop detection
        // cannot see a crawler whose entry has been pushed out by ten newer ones.
        recentCrawlers= new BoundedQueue(10);


        /* Initialize crawler counters. */
        int i;
        // This zeroes the static failure counts, so creating a new DhtCrawler also wipes the
        // counts of any other live instance.
        for (i = 0; i < REASON_UNKNOWN; i++) {
            failureCounts[i] = 0;
        }

        /*
         * Add each test peer address's SHA-1 to the crawler's vector.
         */
        testPeers = new Vector();

        // Test peers are added in a fixed order, and that order is the counter index used by
        // markMatchingPeers and by the token's counters, so it must not change while crawlers are
        // in flight.
        addTestPeer(TestAddresses.TEST_PEER_1);
        addTestPeer(TestAddresses.TEST_PEER_2);
        addTestPeer(TestAddresses.TEST_PEER_3);
        addTestPeer(TestAddresses.TEST_PEER_4);
        addTestPeer(TestAddresses.TEST_PEER_5);
        addTestPeer(TestAddresses.TEST_PEER_6);
        addTestPeer(TestAddresses.TEST_PEER_7);
        addTestPeer(TestAddresses.TEST_PEER_8);
        addTestPeer(TestAddresses.TEST_PEER_9);
        addTestPeer(TestAddresses.TEST_PEER_10);
    }

    /**
     * Adds a new test peer to the vector of test peers (for testing of Crawler
     * messages).
     *
     * @param testAddress A SIP address of a test peer.
     */
    private void addTestPeer(final String testAddress) {
        // The ID is the 20-byte SHA-1 of the address bytes in the platform's default charset, so a
        // peer with a different default charset hashes a non-ASCII address differently.
        byte bytesToHash[] = testAddress.getBytes();
        byte hashResult[] = new byte[20];

        /* Compute the SHA-1. */
        Sha1.computeSha1(bytesToHash, bytesToHash.length, hashResult);

        /* Add a PeerID object. */
        testPeers.addElement(new PeerID(hashResult, hashResult.length));
    }

    /**
     * Describes the given reason code by returning a string version.
     *
     * @param reason Reason code.
     * @return Reason code as a string.
     */
    public static final String describeReason(final int reason) {
        String description = null;

        // Codes outside the REASON_* range, including REASON_UNKNOWN itself, fall through to
        // "unknown".
        switch (reason) {
        case REASON_NULL_NEIGHBOR:
            description = "dropped due to null neighbor";
            break;
        case REASON_TTL_EXCEEDED:
            description = "dropped since TTL was exceeded";
            break;
        case REASON_SUCCESS:
            description = "crawler was successful";
            break;
        case REASON_SEND_ERROR:
            description = "dropped due to send error";
            break;
        case REASON_TIMEOUT:
            description = "timeout";
            break;
        case REASON_LOOPING:
            description = "dropped since looping";
            break;
        default:
            description = "unknown";
            break;
        }

        return description;
    }


    /**
     * Sends a DHT Crawler message to a neighbor of this node. The
     * message contains information about this node and test peer addresses.
     *
     * @param chord Container for the Chord component.
     * @param direction Value for the direction (1 for successor, any other
     * value for predecessor).
     * @return 1 for success, 2 for failure.
     */
    public int sendCrawler(final ChordStateContext chord, final byte direction) {
        // The returned value is 1 on success and REASON_SUCCESS (2) when the send failed, so
        // callers must not read a return of REASON_SUCCESS as success.
        int result = 0;

        // Information about the local peer
        PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(chord);

        P2ppMessage crawler = new P2ppMessage(0, true, P2ppConstants.CRAWLER);

        // The datagram address info is added before the token is built, because the token takes
        // the first address info of this same PeerInfo as the return address for error reports.
        if (chord.getConfigData().isUnreliableTransport()) {
            peerInfo.add(
              IceUtils.createAddressInfoForLocalServerConn(chord));
        }

        crawler.peerInfos.addElement(peerInfo);

        /* Record the send time of the Crawler. */
        long currentTime = TimerFacade.currentTime();

        // The TTL is read from configuration on every send, and every hop count in this class is
        // this value minus the hops left, so a changed setting skews the sizes of crawlers already
        // in flight.
        int hopMax = chord.getConfigData().getIntProperty("dhtCrawlerTtl");

        /* Attach the DHTCrawler token. */
        crawler.crawlerData = new CrawlerData(1, currentTime, hopMax,
                                        peerInfo.getFirstAddressInfo(),
                                        direction);

        /* Update the counters of test peer addresses. */

        markMatchingPeers(crawler, chord);

        // Matching peers are marked before the send, so the originator's own route cache is
        // counted in the token.
        int sendResult = sendToTarget(crawler, chord, direction);
        if (sendResult != REASON_SUCCESS) {
            logger.logWithoutTimestamp("DHTCrawler.sendCrawler( ): "
                                       + "WARNING: Could not send a periodic "
                                       + "DHT crawler message!",
                                       2);
            chord.getChordData().showText("Sending of DHT Crawler failed: "
                    + describeReason(sendResult));
            // The error report goes back to the originator, which is this node, and it names the
            // neighbor as the failed target, which may be null.
            sendCrawlerError(crawler, chord, sendResult,
                             getCrawlerTarget(direction, chord), this.label);
            result = REASON_SUCCESS;
        } else {
            logger.logWithoutTimestamp("DHTCrawler.sendCrawler( ): "
                    + "A periodic DHT crawler message was sent to "
                    + "the first successor.", 5);
            chord.getChordData().showText("A DHT Crawler message was initiated.",
                                    3, "Crawler");
            result = 1;
            // Only crawlers that were actually handed to the scheduler are counted as sent.
            crawlersSent++;
        }

        return result;
    }

    /**
     * Returns a target peer for a Crawler message based on the direction
     * parameter.
     *
     * @param direction Direction of crawler (1 for successor, any other value
     * for predecessor).
     * @param chord Container for the Chord component.
     * @return Target node for a Crawler when forwarding it or sending an error.
     * Null if the target successor/predecessor is unknown.
     */
    private static Peer getCrawlerTarget(final byte direction,
                                         final ChordStateContext chord) {
        Peer target = null;
        P2pSipLogger logger = chord.getLogger();

        // Any direction value other than 1, including 0, selects the predecessor.
        if (direction == 1) {
            /* Forward the crawler to the immediate successor. */
            target = chord.getChordData().getRoutingTable().getSuccessor();
        } else {
            /* Forward the crawler to the immediate predecessor. */
            target = chord.getChordData().getRoutingTable().getPredecessor();
        }

        /* Record null peers. */
        if (target == null) {
            logger.warning("DHTCrawler.getCrawlerTarget( ): "
                                    + "target is NULL!");
        } else if (target.getIpEndpoint() == null) {
            logger.warning("DHTCrawler.getCrawlerTarget( ): "
                                    + "target.getIPEndpoint( ) is NULL!");
        }

        return target;
    }

    /**
     * Sends a DHT Crawler to a predecessor or a successor.
     *
     * @param crawler Crawler message to send.
     * @param chord Container for the Chord component.
     * @param direction Value 1 for successor, any other value for predecessor.
     * @return One of the REASON_* constants.
     */
    private static int sendToTarget(final P2ppMessage crawler,
                                    final ChordStateContext chord,
                                    final byte direction) {
        /* Resolve the target node. */
        Peer target = getCrawlerTarget(direction, chord);

        if (target == null) {
            P2pSipLogger.getInstance().logWithoutTimestamp("DHTCrawler.send( ): "
                       + "WARNING: Dropping a Crawler request "
                       + "since the successor/predecessor is NULL.",
                       2);
            chord.getChordData().showText("DHT Crawler dropped due "
                                        + "to null successor/predecessor.");
            // The null-neighbor failure is counted here, so callers must not count it again.
            failureCounts[REASON_NULL_NEIGHBOR]++;
            return REASON_NULL_NEIGHBOR;
        }

        // The remote peer and state code are set on the shared context before the request is sent,
        // and the scheduler may read them during the send.
        chord.setDestination(target);
        chord.setMessageDirection(0);

        // Code 1 from the scheduler means the request was accepted, and any other code counts as a
        // send error.
        if (chord.getChordData().getCore().sendRequest(
            crawler, target, true).getResult() == 1) {
            return REASON_SUCCESS;
        }

        /* The sending failed. Update the crawler failure counters. */
        failureCounts[REASON_SEND_ERROR]++;
        return REASON_SEND_ERROR;
    }



    /**
     * Searches for a crawler based on the given sequence number and direction.
     *
     * @param id Sequence number of the Crawler.
     * @param direction Direction of the Crawler.
     * @return Queue index of the Crawler, -1 if not found.
     */
    public int findCrawlerIndex(final Long id, final byte direction) {
        int crawlerIndex = -1;
        Sample sample = null;
        long instant = -1;

        // This is a linear scan of at most ten entries, and the first match wins; a match needs
        // both the sequence number and the direction to agree, so the two directions of one
        // crawler are tracked apart.
        for (int elements = 0; elements < recentCrawlers.size(); elements++) {
            sample = (Sample) recentCrawlers.get(elements);
            instant = sample.getStamp().longValue();

            if ((instant == id.longValue())
                    && (sample.getKind() == direction)) {
                crawlerIndex = elements;
                break;
            }
        }

        return crawlerIndex;
    }


    /**
     * Updates the test peer counters in a given Crawler message. Checks
     * whether a test peer ID is part of our routing cache.
     *
     * @param crawler A Crawler message.
     * @param chord Container for the Chord component.
     */
    private void markMatchingPeers(final P2ppMessage crawler,
                                   final ChordStateContext chord) {
        PeerID peerId = null;
        ResourceRecordTable cache = chord.getChordData().getResourceObjectTable();

        for (int elements = 0; elements < testPeers.size(); elements++) {
            peerId = (PeerID) testPeers.elementAt(elements);

            // A match sets counter i for test peer i, and each node visited adds one, so the final
            // counter is the number of nodes on the ring that cache that test peer.
            if (cache.indexOf(peerId, chord.getMeasurementData(), 0) >= 0) {
                crawler.crawlerData.incrementCounter(elements);
            }
        }
    }

    /**
     * Forwards a Crawler message to either a
     * predecessor or successor or returns 200 OK response.
     *
     *
     * @param crawler Crawler message.
     * @param chord Container for the Chord component.
     *
     */
    public void forwardCrawler(final P2ppMessage crawler,
                               final ChordStateContext chord) {
        int result = REASON_UNKNOWN;
        Long sequence = new Long(crawler.commonHeader.transactionId());
        P2ppMessage response = null;
        byte direction = crawler.crawlerData.getDirection();
        // An index found here means this node has already seen this crawler in this direction.
        int index = findCrawlerIndex(sequence, direction);

        /* Check for crawler looping. */
        if (index >= 0) {
            // The loop size is the hops left when the crawler was last seen here minus the hops
            // left now; for example, 95 at the first visit and 90 now gives a loop of 5.
            int loopSize = ((Sample) recentCrawlers.get(index)).getSize()
                    - crawler.crawlerData.getHopsLeft();

            /* Drop looping crawlers. */
            if (loopSize > 0) {
                logger.logWithoutTimestamp("DHTCrawler.forwardCrawler( ): "
                        + "WARNING: A Crawler message is looping and is "
                        + "thus dropped! Size of loop: " + loopSize + ".",
                        2);
                chord.getChordData().showText(
                    "DHT Crawler dropped since it is looping (size of loop: "
                        + loopSize + ").");

                if (logger.checkLevel() >= 5) {
                    logger.logWithoutTimestamp(
                        "DHTCrawler.forwardCrawler( ): Contents of the routing "
                            + "table:\n" + chord.getChordData().getRoutingTable().
                            toString(),
                            5);
                }
                failureCounts[REASON_LOOPING]++;
                sendCrawlerError(crawler, chord, REASON_LOOPING, null, this.label);
            } else {
                logger.warning(
                    "DHTCrawler.forwardCrawler( ): Crawler is 'looping'. "
                        + "Size of loop: " + loopSize);
            }
            // Both the real-loop case and the retransmission case answer with a 497 response, and
            // the crawler is never forwarded again.
            response = ChordUtils.createResponse(crawler,
                    P2ppConstants.RESPONSE_CODE_REJECTED_LOOP, chord);
            ChordUtils.sendResponse(response, chord);
        } else {
            // The hop is counted before the TTL check, so a crawler that arrives with one hop left
            // is dropped here.
            crawler.crawlerData.decrementHopsLeft();

            /* Update the test peer statistics and forward the crawler. */
            markMatchingPeers(crawler, chord);

            int crawlerSize = chord.getConfigData().getIntProperty(
                "dhtCrawlerTtl") - crawler.crawlerData.getHopsLeft();
            // Progress is logged every 500 hops, including at zero hops, which needs the TTL to be
            // reached and so does not happen on a normal hop.
            if (crawlerSize % 500 == 0) {
                logger.logToConsole(
                  "DHTCrawler.forwardCrawler( ): "
                      + "A Crawler has gone through " + crawlerSize + " hops.",
                      3,
                      "Crawler");
            }

            if (crawler.crawlerData.getHopsLeft() <= 0) {
                /* No hops left. Drop the crawler. */
                recentCrawlers.enqueue(new Sample(sequence,
                        crawler.crawlerData.getHopsLeft(),
                        direction));
                logger.logWithoutTimestamp("DHTCrawler.forwardCrawler( ): WARNING: A "
                        + "Crawler message has exceeded its maximum "
                        + "hop count and is thus dropped!",
                        2);
                chord.getChordData().showText("DHT Crawler dropped due to hop count.");
                sendCrawlerError(crawler, chord, REASON_TTL_EXCEEDED, null, this.label);
                response = ChordUtils.createResponse(
                  crawler, P2ppConstants.RESPONSE_CODE_TTL_HOPS, chord);
                ChordUtils.sendResponse(response, chord);
            } else {
                /* Initiate a new transaction. */
                result = sendToTarget(crawler, chord, direction);
                // On a failed forward the crawler is not entered into recentCrawlers, and no
                // response is created for the request.
                if (result != REASON_SUCCESS) {
                    logger.logWithoutTimestamp("DHTCrawler.forwardCrawler( ): "
                               + "WARNING: Could not forward a DHT crawler "
                               + "message " + crawler.crawlerData.getDirectionAsString()
                               + " (hops left: "
                               + crawler.crawlerData.getHopsLeft() + ").",
                               2);
                    chord.getChordData().showText("DHT Crawler dropped: "
                                                + describeReason(result));
                    sendCrawlerError(crawler, chord, result,
                                          getCrawlerTarget(direction, chord), this.label);
                } else {
                    // The crawler is recorded only after a successful send, with the hops left
                    // after this hop, which is what the loop-size computation compares against.
                    recentCrawlers.enqueue(new Sample(sequence,
                      crawler.crawlerData.getHopsLeft(),
                      direction));

                    if (logger.checkLevel() >= 5) {
                        logger.logWithoutTimestamp("DHTCrawler.forwardCrawler( ): "
                            + "A DHT crawler message was forwarded "
                            + crawler.crawlerData.getDirectionAsString()
                            + " (hops left: " + crawler.crawlerData.getHopsLeft()
                            + ").", 5);
                    }
                    chord.getChordData().showText("DHT Crawler was forwarded.");
                    response = ChordUtils.createResponse(
                       crawler, P2ppConstants.OK, chord);
                    P2pSipLogger.getInstance().logWithoutTimestamp("DHTCrawler.crawlerSendSucceeded( ): A 200 OK "
                            + "response will be returned to a Crawler request.",
                            5);
                    ChordUtils.sendResponse(response, chord);
                }
            }
        }
    }

    /**
     * Checks a received crawler against the bootstrap mode and its
     * retransmission count. Has no further effect.
     *
     * @param crawler Crawler message.
     * @param chord Container for the Chord component.
     * @param method Not used.
     */
    public static void handleBootstrapCrawler(final P2ppMessage crawler,
                                              final ChordStateContext chord,
                                              final String method) {
        // In bootstrap mode, and on any retransmission after the first, this returns at once; both
        // checks lead to the same result, because nothing follows them.
        if (chord.getConfigData().getBooleanProperty("bootstrapMode")) {
            return;
        }

        if (crawler.getTimeouts() > 1) {
            // accept only first retransmission
            return;
        }

    }

    /**
     * A timeout has occurred in sending a crawler message.
     *
     * @param crawler Crawler request that timed out.
     * @param chord Container for the Chord component.
     * @param target Target node for the failed crawler message.
     * @param reason Information about the timeout.
     */
    public void receiveTimeout(final P2ppMessage crawler,
            final ChordStateContext chord, final Peer target, final String reason) {
        // The count is raised first, so the first timeout is reported as 1.
        crawler.incrementTimeouts();
        int timeouts = crawler.getTimeouts();
        chord.getChordData().showText("DHT Crawler request "
                                    + "timed out for the " + timeouts
                                    + "th time. Info: " + reason,
                                "DHTCrawler");

        /* Record the error and send an error report to the initiator. */
        failureCounts[REASON_TIMEOUT]++;
        // An error report goes to the originator on every timeout, including ones followed by a
        // retransmission.
        sendCrawlerError(crawler, chord, REASON_TIMEOUT, target, this.label);

        /* Retransmit the crawler if not too many timeouts. */
        if (timeouts < chord.getConfigData().
            getIntProperty("maxCrawlerTimeouts")) {
            // A retransmission is made only while the timeout count is below maxCrawlerTimeouts,
            // and its own result is ignored.
            sendToTarget(crawler, chord, crawler.crawlerData.getDirection());
        }

        /* Look up the transaction of the crawler. */
        String key = P2ppTransaction.createTransactionKey(crawler.getCommonHeader().
            transactionId(), 17);
        P2ppTransaction transaction = chord.getChordData().getCore()
            .getClientTransactionTable().get(key);

        // A 418 response is made only when the crawler's type-17 transaction is found and is in
        // state 5.
        if ((transaction != null)
                && (transaction.state() == 5)) {
            /* Return a 418 response to the crawler request. */
            chord.setMessageDirection(1);
            chord.setTransactionKey(key);
            P2ppMessage response = ChordUtils.createResponse(crawler,
                    P2ppConstants.RESPONSE_CODE_TIMEOUT, chord);
            P2pSipLogger.getInstance().logWithoutTimestamp("DHTCrawler.receiveTimeout( ): "
                    + "Timeout response will be returned to a Crawler request.",
                    5);
            ChordUtils.sendResponse(response, chord);
        }
    }

    /**
     * A local error has occurred in sending a Crawler message.
     *
     * @param crawler Crawler message that was not sent successfully.
     * @param chord Container for the Chord component.
     * @param target Target node of the failed message.
     */
    public void crawlerSendFailed(final P2ppMessage crawler,
            final ChordStateContext chord, final Peer target) {
        chord.getChordData().showText("The sending of a DHT Crawler "
                                    + "request failed.");

        /* Record the error and send an error report to the initiator. */
        failureCounts[REASON_SEND_ERROR]++;
        sendCrawlerError(crawler, chord, REASON_SEND_ERROR, target, this.label);
    }

    /**
     * Logs an error response received to a Crawler request.
     *
     * @param crawler Crawler request.
     * @param chord Container for the Chord component.
     */
    public static void logErrorResponse(final P2ppMessage crawler,
            final ChordStateContext chord) {
        chord.getChordData().showText("A "
                + crawler.getCommonHeader().getResponseCode() + " "
                + P2ppUtils.getRespReasonPhrase(
                  crawler.commonHeader.getResponseCode())
                + " error response received to a Crawler request.");
    }


    /**
     * A new DHT crawler error message is sent to the Crawler initiator, or
     * dispatched locally in bootstrap mode. The message can help
     * in determine when and where the Crawler failed.
     *
     * @param crawler Original Crawler request.
     * @param chord Container for the Chord component.
     * @param reason One of the REASON_* constants.
     * @param failedTarget The peer where the error occurred.
     * @param label Label sent with the error.
     */
    public static void sendCrawlerError(final P2ppMessage crawler,
            final ChordStateContext chord, final int reason,
            final Peer failedTarget, final String label) {

        P2pSipLogger log = chord.getLogger();
        log.enter("DHTCrawler.sendCrawlerErrorMessage( ).");
        // Set target to the sender of the crawler
        IPEndpoint target = crawler.crawlerData.getAddressInfo().getIpEndpoint();
        P2ppMessage crawlerError = new P2ppMessage(0, true, P2ppConstants.CRAWLER_ERROR);

        CrawlerFailed crawlerFailed = new CrawlerFailed(0,
                crawler.crawlerData.getSendTime(), crawler.crawlerData.getHopsLeft(),
                reason, crawler.crawlerData.getDirection(),
                crawler.commonHeader.transactionId(),
                label.getBytes());

        /* Attach the crawler failed object as the ticket. */
        crawlerError.crawlerFailed = crawlerFailed;

        // Information about the local peer
        PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(
            chord);

        // The local peer info is always attribute 0, and the failed target, when there is one, is
        // attribute 1; crawlerError reads the target at index 1.
        crawlerError.peerInfos.addElement(peerInfo);

        if (failedTarget != null) {
            /* Add the peer info of the failed target. */
            PeerInfo targetInfo = new PeerInfo(
              failedTarget, chord.getConfigData());
            crawlerError.peerInfos.addElement(targetInfo);
        }

        // Get the sender of the crawler
        Peer peer = ChordUtils.getSender(crawler, chord);
        // Create new peer where the peer ID is the one of
        // the sender of the crawler and the address is the one to where the
        // crawler trace should be forwarded
        Peer nextHop = new Peer(peer.getPeerID(), target);

        chord.setDestination(nextHop);
        chord.setMessageDirection(0);

        // Check whether it is in the routing tables
        boolean inRoutingTable = chord.getConnectionManager().connectionExists(nextHop);

        if (!chord.getConfigData().getBooleanProperty("bootstrapMode")) {
            // With ICE in use, a peer that is not in the neighbor table cannot be reached, so the
            // report is dropped without being logged.
            if (!inRoutingTable
                && chord.getConfigData().getBooleanProperty("useICE")) {
                return;
            }
            if (chord.getChordData().getCore().sendRequest(
                crawlerError, nextHop, true).getResult() != 1) {
                log.logWithoutTimestamp("DHTCrawler.sendCrawlerErrorMessage( ): "
                        + "Sending of CrawlerError request failed.",
                        2);
                chord.getChordData().showText("Sending of a CrawlerError "
                        + "message failed.");
            } else {
                log.logWithoutTimestamp("DHTCrawler.sendCrawlerErrorMessage( ): A CrawlerError "
                        + "request was sent.", 5);
                chord.getChordData().showText("A CrawlerError message was sent.");

                // After a successful send to a peer that was not already a neighbor, it is removed
                // from the neighbor table again, so the send itself leaves no neighbor entry
                // behind.
                if (!inRoutingTable) {
                    chord.getConnectionManager().removeConnection(nextHop.getPeerID());
                }
            }

        } else {
            // In bootstrap mode the error is handled locally through the dispatcher, with no send
            // and no neighbor-table check.
            chord.getCrawlerHandler().crawlerError(crawlerError, chord);
        }
        log.exit("DHTCrawler.sendCrawlerErrorMessage( ).");
    }


    /**
     * This method is called when the Crawler takes a
     * complete loop around the Chord ring. The method informs the
     * system that the Crawler was successful.
     *
     * @param crawler Crawler message.
     * @param chord Container for the Chord component.
     */
    public void terminateCrawler(final P2ppMessage crawler,
                                 final ChordStateContext chord) {
        /* Decrement the hops left to count this hop. */
        crawler.crawlerData.decrementHopsLeft();

        /*
         * Read the current time to calculate total delay
         * for entire network traversal.
         */
        long sendTime = crawler.crawlerData.getSendTime();
        long now = TimerFacade.currentTime();
        // The delay is narrowed to int, so it is meaningful only while the round trip fits in an
        // int in the timer's units.
        int time = (int) (now - sendTime);

        /* Calculate the hop count. */
        int size = chord.getConfigData().getIntProperty(
            "dhtCrawlerTtl") - crawler.crawlerData.getHopsLeft();

        logger.simu("DHTCrawler.terminateCrawler( ): A DHT Crawler request "
                    + "(" + crawler.commonHeader.transactionId()
                    + ") went around the Chord ring. Network size: "
                    + size + ", time: " + time + ", direction: "
                    + crawler.crawlerData.getDirectionAsString() + ".");
        chord.getChordData().showText("A Crawler request ("
            + crawler.commonHeader.transactionId()
            + ") went around the " + "ring. Size: " + size + ", delay: "
                + time + ", direction: " + crawler.crawlerData.getDirectionAsString(),
                3, "Crawler");

        /* Record the result. */
        long sequence = crawler.commonHeader.transactionId();
        // Status 2 matches REASON_SUCCESS, and getHopCounts, getDuration and getSuccessfulTargets
        // select records by it.
        MessageRecord record = new MessageRecord(size, time, now,
                                            2,
                                            crawler.crawlerData.getDirection(),
                                            null, sequence, chord);

        /* Copy the test peer counters of the message. */
        record.setCounters(crawler.crawlerData.getCounters());
        crawlers.addElement(record);

        /* Finally, handle the OK response. */
        P2ppMessage response = ChordUtils.createResponse(crawler,
                P2ppConstants.OK, chord);
        ChordUtils.sendResponse(response, chord);

        crawlersReceived++;
    }

    /**
     * Returns the size of the last crawler.
     *
     * @return The size of the last crawler, 0 if no crawlers have been
     * recorded.
     */
    public int getLastHopCount() {
        // Both successes and failures are recorded here, so the last record may be a failure's
        // hops before it failed.
        if ((crawlers == null) || crawlers.isEmpty()) {
            return 0;
        } else {
            return ((MessageRecord) crawlers.elementAt(
                    crawlers.size() - 1)).getSize();
        }
    }

    /**
     * Crawler error response received. Saves the Crawler failure and prints a
     * message to the log file.
     *
     * @param crawler CrawlerFailed error message.
     * @param chord  Container for the Chord component.
     */
    public void crawlerError(final P2ppMessage crawler,
                             final ChordStateContext chord) {
        logger.logWithoutTimestamp(
            "Entering method DHTCrawler.crawlerError( ).",
            6);

        // Before extracting the ticket, perform sanity checks.
        if (crawler.crawlerFailed == null) {
            logger.logWithoutTimestamp(
                "DHTCrawler.crawlerError( ): WARNING: "
                + "The CrawlerError request does not contain "
                + "a crawlerFailed object!", 2);
            return;
        }

        byte direction = crawler.crawlerFailed.getDirection();
        long sendTime = crawler.crawlerFailed.getSendTime();
        long now = TimerFacade.currentTime();
        int time = (int) (now - sendTime);
        // For a failure this is the number of hops taken before the failure, not a ring size.
        int size = chord.getConfigData().
            getIntProperty("dhtCrawlerTtl")
                    - crawler.crawlerFailed.getHopsLeft();
        int errorCode = crawler.crawlerFailed.getErrorCode();
        Peer sender = ChordUtils.getSender(crawler, chord);
        String crawlerSender = ChordUtils.getSendersIPAsString(crawler, chord);

        /* Get the IP address of the target of the crawler (attribute 1). */
        String crawlerTarget = "n/a";
        // The target is known only when the reporter attached the failed peer as the second
        // attribute; otherwise it stays "n/a".
        if (crawler.peerInfos.size() > 1) {
            Peer targetPeer = ((PeerInfo) crawler.peerInfos.elementAt(1)).
              getPeerObject();
            if (targetPeer != null) {
                if (targetPeer.getIpEndpoint() != null) {
                    crawlerTarget = targetPeer.getIpEndpoint().toStringWithoutTransport();
                } else {
                    crawlerTarget = targetPeer.toHexString();
                }
            }
        }

        /* Use the crawler's request sequence number as the identifier. */
        long crawlerId = crawler.crawlerFailed.getTransactionID();

        logger.simu("DHTCrawler.crawlerError( ): A DHT Crawler request "
                + "failed. Hops taken before failure: " + size
                + ", time: " + time + ", direction: "
                + CrawlerData.getDirectionAsString(direction)
                + ", reason: " + describeReason(errorCode)
                + "', sender: " + crawlerSender + ", target: "
                + crawlerTarget + ".");
        chord.getChordData().showText("A Crawler request ("
                    + crawlerId + ") "
                    + "failed. Hops before failure: " + size + ", delay: "
                    + time + ", direction: "
                    + CrawlerData.getDirectionAsString(direction) + ", reason: '"
                    + describeReason(errorCode)
                    + "', sender: " + crawlerSender
                    + ", target: " + crawlerTarget
                    + ", sender's host: "
                    + crawler.crawlerFailed.getHostname() + ".",
                    3, "Crawler");

        MessageRecord record = new MessageRecord(size, time, now,
                  errorCode, direction, crawlerTarget, crawlerId, chord);
        // The error code is stored as the record's status, and since every REASON_* code other
        // than 2 is a failure, failures are never counted as successes.
        record.setSender(sender);
        crawlers.addElement(record);

        /* In bootstrap mode, return an OK response unless the request came
         * from this peer. */
        boolean bootstrap = chord.getConfigData().
                getBooleanProperty("bootstrapMode");

        // Only in bootstrap mode, and only for reports from other peers, is a 200 response
        // created.
        if (bootstrap && (!sender.equals(
          chord.getChordData().getLocalPeerData()))) {
            P2ppMessage response = ChordUtils.createResponse(crawler,
                       P2ppConstants.OK, chord);
            ChordUtils.sendResponse(response, chord);
        }

        logger.logWithoutTimestamp(
            "Exiting method DHTCrawler.crawlerError( ).",
            6);

        crawlerErrors++;
    }

    /**
     * Gets the number of sent DHT Crawler messages.
     *
     * @return The number of sent DHT Crawler messages.
     */
    public int getCrawlersSent() {
        return crawlersSent;
    }

    /**
     * Gets the number of received DHT Crawler messages.
     *
     * @return The number of received DHT Crawler messages.
     */
    public int getCrawlersReceived() {
        return crawlersReceived;
    }

    /**
     * Gets the cumulative counts of of all dropped DHT Crawlers.
     *
     * @return The total number of dropped DHT Crawlers.
     */
    public int getTotalDrops() {
        int drops = 0;
        // The sum covers codes 0 to 5 only; REASON_SUCCESS (2) is part of the range, but nothing
        // here ever increments it.
        for (int reason = 0; reason < REASON_UNKNOWN; reason++) {
            drops += failureCounts[reason];
        }
        return drops;
    }

    /**
     * Returns the contents of the Crawler statistics in a string.
     *
     * @return Statistics in the string format.
     */
    @Override
    public String toString() {
        String result = "";

        result += "Crawlers sent: " + crawlersSent + "\n";
        result += "Crawlers received: " + crawlersReceived + "\n";
        result += "Crawler errors received: " + crawlerErrors + "\n\n";

        for (int elements = 0; elements < crawlers.size(); elements++) {
            MessageRecord record = (MessageRecord) crawlers.elementAt(elements);
            result += "Crawler " + (elements + 1) + ":\t"
                    + record.toString() + "\n";
        }

        return result;
    }

    /**
     * Returns all recorded successful hop counts, which correspondens
     * to withing the given direction.
     *
     * @param query Query direction.
     *
     * @return All recorded successful hop counts.
     */
    public int[] getHopCounts(final int query) {
        // The array has one slot per record of any kind, and only the first hops slots are filled;
        // the rest stay zero, so callers cannot tell a trailing zero from a real entry.
        int[] sizes = new int[crawlers.size()];

        for (int index = 0; index < crawlers.size(); index++) {
            sizes[index] = 0;
        }

        int hops = 0;
        MessageRecord message = null;

        for (int index = 0; index < crawlers.size(); index++) {
            message = (MessageRecord) crawlers.elementAt(index);
            if ((message.getDirection() == query)
                && (message.getStatus() == 2)) {
                sizes[hops] = message.getSize();
                hops++;
            }
        }

        return sizes;
    }

    /**
     * <p>Returns the time between the first recorded crawler and the last
     * successful crawler in direction 0.</p>
     *
     * @return The time difference, -1 if it is negative.
     */
    public int getDuration() {
        long last = 0;
        if (crawlers.isEmpty()) {
            return -1;
        }
        // If nothing has been recorded yet, the result is -1. The start is the first record of any
        // status or direction, and the end is the latest successful direction-0 record; if there
        // is none, last stays 0 and the result is -1.
        MessageRecord message = (MessageRecord) crawlers.elementAt(0);
        long first = message.getTime();
        for (int index = crawlers.size() - 1; index >= 0; index--) {
            message = (MessageRecord) crawlers.elementAt(index);
            if ((message.getStatus() == 2)
                    && (message.getDirection() == 0)) {
                last = message.getTime();
                break;
            }
        }

        long time = last - first;
        if (time < 0) {
            time = -1;
        }

        // The difference is narrowed to int.
        return (int) time;
    }

    /**
     * Returns the successful targets.
     *
     * @return Successful targets of the crawler in a string.
     */
    public String getSuccessfulTargets() {
        String done = "";
        MessageRecord message = null;

        for (int index = 0; index < crawlers.size(); index++) {
            message = (MessageRecord) crawlers.elementAt(index);
            if (message.getStatus() == 2) {
                done += message.countersString() + "\n";
            }
        }
        return done;
    }

    /**
     * <p>Sets the label that is sent in CrawlerError messages.</p>
     *
     * @param homeKey The label.
     */
    public void setLabel(final String homeKey) {
        this.label = homeKey;
    }

    /** A string describing crawler used. */
    private String label;
}
