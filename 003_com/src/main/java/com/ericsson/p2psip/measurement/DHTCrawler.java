package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.CrawlerData;
import com.ericsson.p2psip.p2ppparser.CrawlerFailed;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

public class DHTCrawler {

    /**
     * These codes double as indexes into errors, so every value must stay below MAX.
     */
    public static final int CRAWLER_DROPPED_NULL_SUCCESSOR = 0;

    public static final int CRAWLER_DROPPED_TTL = 1;

    public static final int CRAWLER_SUCCESS = 2;

    public static final int CRAWLER_DROPPED_SEND_ERROR = 3;

    public static final int CRAWLER_TIMEOUT = 4;

    public static final int CRAWLER_DROPPED_LOOP = 5;

    public static final int MAX = 6;

    private P2pSipLogger logger = P2pSipLogger.getInstance();

    private Vector records; /* Contains CrawlerRecords */

    private int crawlersSent;

    private int crawlersReceived;

    private int crawlerErrorsReceived;

    private String hostname;

    /**
     * Holds CrawlerCacheRecords keyed by transaction ID and direction, with room for 10 entries;
     * forwardCrawler uses it to tell a crawler that has already passed this peer.
     */
    private MyQueue transactionIDCache; /*
                                         * TransactionIDs and their hops left:
                                         * CrawlerCacheRecord.
                                         */

    private static int[] errors = new int[DHTCrawler.MAX]; /*
                                                            * Stores the number
                                                            * of errors based on
                                                            * the error type.
                                                            */

    /**
     * Contains the 160-bit hash IDs (PeerIDs) of all the resources whose
     * presence in the DHT need to be checked from time to time.
     */
    public Vector bogusIDs;

    /*************************************************************************/
    /************************** C o n s t r u c t o r ************************/
    /*************************************************************************/

    public DHTCrawler() {
        records = new Vector();
        crawlersSent = 0;
        crawlersReceived = 0;
        crawlerErrorsReceived = 0;
        hostname = "unknown";
        transactionIDCache = new MyQueue(10);

        for (int i = 0; i < DHTCrawler.MAX; i++) {
            errors[i] = 0;
        }

        bogusIDs = new Vector();
        storeBogusRecordID("sip:bogus1@p2psip.net");
        storeBogusRecordID("sip:foo2@overlay.com");
        storeBogusRecordID("sip:bar3@network.fi");
        storeBogusRecordID("sip:test4@foobar.org");
        storeBogusRecordID("sip:invalid5@bogus.se");
        storeBogusRecordID("sip:bogus6@overlay.com");
        storeBogusRecordID("sip:foo7@network.fi");
        storeBogusRecordID("sip:bar8@foobar.org");
        storeBogusRecordID("sip:test9@bogus.se");
        storeBogusRecordID("sip:invalid10@p2psip.net");
    }

    /**
     * Computes the 160-bit SHA-1 hash value of the argument URI and stores it
     * in the Vector bogusIDs.
     * 
     * @param uri
     */
    private void storeBogusRecordID(String uri) {
        // Compute the hash and store it as a PeerID in the Vector.
        byte[] bytes = uri.getBytes();
        byte[] hash = new byte[20];
        // The 20-byte buffer fits one SHA-1 digest, giving the 160-bit ID looked up in the
        // resource table.
        SecureHashAlgorithm.computeMessageDigest(bytes, bytes.length, hash);
        bogusIDs.addElement(new PeerID(hash, hash.length));
    }

    /**
     * Returns the result of a crawler send operation as text.
     * 
     * @param resultCode
     *            The value of resultCode indicates whether the Crawler request
     *            was sent or not and if not, it indicates the reason why.
     * @return A human-readable string explaining the contents of resultCode.
     */
    public final static String getCrawlerSendResultAsText(int resultCode) {
        String text;

        switch (resultCode) {
            case CRAWLER_DROPPED_NULL_SUCCESSOR:
                text = "dropped due to null neighbor";
                break;
            case CRAWLER_DROPPED_TTL:
                text = "dropped since TTL was exceeded";
                break;
            case CRAWLER_SUCCESS:
                text = "crawler was successful";
                break;
            case CRAWLER_DROPPED_SEND_ERROR:
                text = "dropped due to send error";
                break;
            case CRAWLER_TIMEOUT:
                text = "timeout";
                break;
            case CRAWLER_DROPPED_LOOP:
                text = "dropped since looping";
                break;
            default:
                text = "unknown";
                break;
        }

        return text;
    }

    /**
     * Sends a Crawler request. The request is sent to the successor or
     * predecessor depending on the argument direction.
     * 
     * @param context
     * @param direction
     *            Indicates whether the Crawler message must be sent to the
     *            successor or to the predecessor.
     * @return 1 if the Crawler request was sent, otherwise CRAWLER_SUCCESS.
     */
    public int sendCrawler(ChordStateContext context, byte direction) {
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
        P2ppMessage crawler = new P2ppMessage(0,
                true,
                P2ppConstants.CRAWLER);
        // Add a local server address when the transport is unreliable.
        if (context.getConfigData().isUnreliableTransport()) {
            AddressInfo ai = IceUtils.createAddressInfoForLocalServerConn(context);
            pi.add(ai);
        }
        crawler.peerInfos.addElement(pi);
        // The send time travels in the crawler data so the peer that ends the crawler can compute
        // the round-trip delay.
        long time = MyTimer.getTime();
        int hops = context.getConfigData().getIntProperty("dhtCrawlerTtl");
        CrawlerData cd = new CrawlerData(1,
                time,
                hops,
                pi.getFirstAddressInfo(),
                direction);
        crawler.crawlerData = cd;
        // Bogus records held by the originator are counted before the first hop, the same way each
        // forwarding peer counts its own.
        checkForBogusRecords(crawler, context);

        // Sending of the Crawler might have failed due to null successor or due
        // to some other error.
        int result = send(crawler, context, direction);

        if (result != CRAWLER_SUCCESS) {
            logger.log("DHTCrawler.sendCrawler( ): WARNING: Could not send a "
                               + "periodic DHT crawler message!",
                       2);
            context.getChordData().showText("Sending of DHT Crawler failed: "
                                             + getCrawlerSendResultAsText(result));
            sendCrawlerErrorMessage(crawler,
                                    context,
                                    result,
                                    getCrawlerTarget(direction, context),
                                    hostname);
            // A failure is folded into CRAWLER_SUCCESS after being reported, so callers can tell
            // only "sent" (1) from "not sent".
            result = CRAWLER_SUCCESS;
        } else {
            logger.log("DHTCrawler.sendCrawler( ): A periodic DHT crawler "
                               + "message was sent to the first successor.",
                       5);
            context.getChordData().showText("A DHT Crawler message was initiated.",
                                            3,
                                            "Crawler");
            crawlersSent++;
            result = 1;
        }

        return result;
    }

    /**
     * Returns the successor or predecessor peer object of this peer depending
     * on the direction argument. If the successor/predecessor is null, returns
     * null.
     * 
     * @param direction
     *            Indicates whether the Crawler message must be sent to the
     *            successor or to the predecessor.
     * @return successor or predecessor of this peer
     */
    private static Peer getCrawlerTarget(byte direction, ChordStateContext context) {
        Peer target;
        P2pSipLogger logger = context.getLogger();

        // Direction 1 goes to the predecessor; every other value goes to the successor.
        if (direction == 1) {
            target = context.getChordData().getRoutingTable().getPredecessor();
        } else {
            target = context.getChordData().getRoutingTable().getSuccessor();
        }

        // A null target is returned to the caller; a target with a null endpoint is only logged
        // and still returned.
        if (target == null) {
            logger.warning("DHTCrawler.getCrawlerTarget( ): target is NULL!");
        } else if (target.getIpEndpoint() == null) {
            logger.warning("DHTCrawler.getCrawlerTarget( ): target.getIPEndpoint( ) is NULL!");
        }

        return target;
    }

    /**
     * Sends a Crawler request to the successor or predecessor peer depending on
     * the direction.
     * 
     * @param crawler
     *            The Crawler request that is sent.
     * @param context
     * @return The result of the send operation: CRAWLER_SUCCESS,
     *         CRAWLER_DROPPED_NULL_SUCCESSOR or CRAWLER_DROPPED_SEND_ERROR.
     */
    private static int send(P2ppMessage crawler,
            ChordStateContext context,
            byte direction) {
        Peer target = getCrawlerTarget(direction, context);

        // Drop the crawler, since successor/predecessor is null.
        if (target == null) {
            P2pSipLogger.getInstance().log("DHTCrawler.send( ): WARNING: Dropping a Crawler "
                                                   + "request since the successor/predecessor is NULL.",
                                           2);
            context.getChordData().showText("DHT Crawler dropped due to null successor/predecessor.");
            errors[CRAWLER_DROPPED_NULL_SUCCESSOR]++;
            return CRAWLER_DROPPED_NULL_SUCCESSOR;
        }

        // Target Peer data is set.
        context.setDestination(target);
        // The destination and message direction are set on the shared context before sendRequest,
        // which sends to the target just given.
        context.setMessageDirection(0);
        SendResult result = context.getChordData().getCore().sendRequest(crawler,
                                                                         target,
                                                                         true);

        // Only a result code of 1 counts as sent; every other code is counted as a send error.
        if (result.getResult() == 1) {
            return CRAWLER_SUCCESS;
        } else {
            errors[CRAWLER_DROPPED_SEND_ERROR]++;
            return CRAWLER_DROPPED_SEND_ERROR;
        }
    }

    /**
     * Checks whether the given transaction ID is in the transactionIDCache.
     * Returns the index.
     * 
     * @param transactionId
     * @param direction
     * @return The index or -1 if not found in transactionIDCache.
     */
    public int indexInCache(Long transactionId, byte direction) {
        // Matching needs both the transaction ID and the direction, so the successor and
        // predecessor crawlers of one transaction are tracked apart.
        for (int i = 0; i < transactionIDCache.size(); i++) {

            CrawlerCacheRecord ccr = (CrawlerCacheRecord) transactionIDCache.elementAt(i);

            if (ccr.getTransactionId().longValue() == transactionId.longValue()
                    && ccr.getDirection() == direction) {
                return i;
            }
        }

        // Not found.
        return -1;
    }

    /**
     * Checks for the presence of bogus resource records in the DHT and
     * increments counters accordingly.
     * 
     * @param crawler
     * @param context
     */
    private void checkForBogusRecords(P2ppMessage crawler, ChordStateContext context) {
        // Check for the presence of bogus peer IDs.
        ResourceRecordTable rrt = context.getChordData().getResourceObjectTable();

        for (int i = 0; i < bogusIDs.size(); i++) {
            PeerID id = (PeerID) bogusIDs.elementAt(i);

            // Counter i in the crawler data belongs to bogusIDs entry i, so the order of the IDs
            // added in the constructor sets the meaning of each counter.
            if (rrt.indexOf(id, context.getMeasurementData(), 0) >= 0) {
                crawler.crawlerData.incrementCounter(i);
            }
        }
    }

    /**
     * Forwards a Crawler request at the IP or P2PP layer.
     * 
     * @param crawler
     * @param context
     */
    public void forwardCrawler(P2ppMessage crawler, ChordStateContext context) {
        Long transactionID = new Long(crawler.commonHeader.transactionId());
        byte direction = crawler.crawlerData.getDirection();
        int indexInCache = indexInCache(transactionID, direction);

        // This Crawler has already passed through this peer.
        if (indexInCache >= 0) {
            // Check if the crawler message has gone one or more full laps
            // around the ring.
            int sizeOfLoop = ((CrawlerCacheRecord) transactionIDCache.elementAt(indexInCache)).getTtl()
                    - crawler.crawlerData.getHopsLeft();

            if (sizeOfLoop > 0) {
                logger.log("DHTCrawler.forwardCrawler( ): WARNING: A Crawler message is looping and is "
                                   + "thus dropped! Size of loop: " + sizeOfLoop + ".",
                           2);
                context.getChordData().showText("DHT Crawler dropped since it is looping (size of "
                                                 + "loop: " + sizeOfLoop + ").");
                if (logger.checkLevel() >= 5) {
                    logger.log("DHTCrawler.forwardCrawler( ): Contents of the routing table:\n"
                                       + context.getChordData().getRoutingTable().toString(),
                               5);
                }
                errors[CRAWLER_DROPPED_LOOP]++;
                sendCrawlerErrorMessage(crawler,
                                        context,
                                        CRAWLER_DROPPED_LOOP,
                                        null,
                                        hostname);
            } else {
                logger.warning("DHTCrawler.forwardCrawler( ): Crawler is 'looping'. Size of loop: "
                                       + sizeOfLoop);
            }

            // Send a response with status code 497 (Crawler already sent
            // recently).
            P2ppMessage response = ChordUtils.createResponse(crawler,
                                                             P2ppConstants.RESPONSE_CODE_REJECTED_LOOP,
                                                             context);
            ChordUtils.sendResponse(response, context);
        } else { // The crawler is not looping! Thus, forward it!
            // The hop count is decremented before the bogus-record check and the TTL test, so the
            // peer that takes the last hop drops the crawler rather than forwarding it.
            crawler.crawlerData.decrementHopsLeft();
            checkForBogusRecords(crawler, context);

            int allHops = context.getConfigData().getIntProperty("dhtCrawlerTtl");
            // hopsTaken is measured against the local dhtCrawlerTtl; with a TTL of 1000 and 500
            // hops left it is 500, which triggers the console note.
            int hopsTaken = allHops - crawler.crawlerData.getHopsLeft();
            if (hopsTaken % 500 == 0) {
                logger.logToConsole("DHTCrawler.forwardCrawler( ): A Crawler has gone through "
                                            + hopsTaken + " hops.",
                                    3,
                                    "Crawler");
            }

            // Hops left cannot be less that one. Send a 410 response.
            if (crawler.crawlerData.getHopsLeft() <= 0) {
                transactionIDCache.put(new CrawlerCacheRecord(transactionID,
                                                              crawler.crawlerData.getHopsLeft(),
                                                              direction));
                logger.log("DHTCrawler.forwardCrawler( ): WARNING: A Crawler message has exceeded "
                                   + "its maximum hop count and is thus dropped!",
                           2);
                context.getChordData().showText("DHT Crawler dropped due to hop count.");
                sendCrawlerErrorMessage(crawler,
                                        context,
                                        CRAWLER_DROPPED_TTL,
                                        null,
                                        hostname);

                // Send a response with status code 410 (Gone).
                P2ppMessage response = ChordUtils.createResponse(crawler,
                                                                 P2ppConstants.RESPONSE_CODE_TTL_HOPS,
                                                                 context);
                ChordUtils.sendResponse(response, context);

                /*
                 * Send the Crawler request to the successor or predecessor,
                 * depending on the direction.
                 */
            } else {
                int result = send(crawler, context, direction);

                if (result != CRAWLER_SUCCESS) {
                    logger.log("DHTCrawler.forwardCrawler( ): WARNING: Could not forward a DHT "
                                       + "crawler message " + crawler.crawlerData.getDirectionAsString()
                                       + " (hops left: " + crawler.crawlerData.getHopsLeft()
                                       + ").", 2);
                    context.getChordData().showText("DHT Crawler dropped: "
                                                     + getCrawlerSendResultAsText(result));
                    sendCrawlerErrorMessage(crawler,
                                            context,
                                            result,
                                            getCrawlerTarget(direction, context),
                                            hostname);
                } else {
                    // The record is cached only after a successful send; a failed forward leaves
                    // no entry, so a retry of the same transaction is not seen as a loop.
                    transactionIDCache.put(new CrawlerCacheRecord(transactionID,
                                                                  crawler.crawlerData.getHopsLeft(),
                                                                  direction));
                    if (logger.checkLevel() >= 5) {
                        logger.log("DHTCrawler.forwardCrawler( ): A DHT crawler message was forwarded "
                                           + crawler.crawlerData.getDirectionAsString() + " (hops left: "
                                           + crawler.crawlerData.getHopsLeft() + ").",
                                   5);
                    }
                    context.getChordData().showText("DHT Crawler was forwarded.");

                    // Send a response with status code 200 (OK).
                    P2ppMessage response = ChordUtils.createResponse(crawler,
                                                                     P2ppConstants.OK,
                                                                     context);
                    P2pSipLogger.getInstance().log("DHTCrawler.crawlerSendSucceeded( ): "
                                                           + "A 200 OK response will be returned to a Crawler request.",
                                                   5);
                    ChordUtils.sendResponse(response, context);
                }
            }
        }
    }

    /**
     * Called when a Crawler request has been successfully sent over the
     * P2PP/IP interface.
     * 
     * @param crawler
     *            The Crawler request that was sent.
     * @param context
     * @param transKey
     */
    public static void crawlerSendSucceeded(P2ppMessage crawler,
            ChordStateContext context,
            String transKey) {

        if (context.getConfigData().getBooleanProperty("bootstrapMode") == true) {
            // Nothing to do in bootstrap mode.
            return;
        }

        if (crawler.getTimeouts() > 1) {
            // Consider this send to have failed.
            return;
        }
    }

    /**
     * 
     * @param crawler
     * @param context
     * @param dest
     *            the Peer that was not able to forward the message
     * @param info
     *            the type of timeout that was encountered, for logging
     */
    public void receiveTimeout(P2ppMessage crawler,
            ChordStateContext context,
            Peer dest,
            String info) {
        crawler.incrementTimeouts();
        int timeouts = crawler.getTimeouts();

        context.getChordData().showText("DHT Crawler request timed out for the " + timeouts
                                                + "th time. Info: " + info,
                                        "DHTCrawler");
        errors[CRAWLER_TIMEOUT]++;

        sendCrawlerErrorMessage(crawler,
                                context,
                                CRAWLER_TIMEOUT,
                                dest,
                                hostname);

        // Re-send the crawler.
        if (timeouts < context.getConfigData().getIntProperty("maxCrawlerTimeouts")) {
            send(crawler, context, crawler.crawlerData.getDirection());
        }

        // Answer a pending client transaction with a timeout response.
        long transID = crawler.getCommonHeader().transactionId();
        String transKey = P2ppTransaction.createTransactionKey(transID, 17);
        P2ppTransaction trans = context.getChordData().getCore().getClientTransactionTable().get(transKey);
        // A 418 response is produced only for a client transaction that still exists and is in
        // state 5.
        if (trans != null && trans.state() == 5) {
            context.setMessageDirection(1);
            context.setTransactionKey(transKey);
            P2ppMessage response = ChordUtils.createResponse(crawler,
                                                             P2ppConstants.RESPONSE_CODE_TIMEOUT,
                                                             context);
            P2pSipLogger.getInstance().log("DHTCrawler.receiveTimeout( ): "
                                                   + "Timeout response will be returned to a Crawler request.",
                                           5);
            ChordUtils.sendResponse(response, context);
        }

    }

    public void receiveSendError(P2ppMessage crawler,
            ChordStateContext context,
            Peer dest) {
        context.getChordData().showText("The sending of a DHT Crawler request failed.");
        errors[CRAWLER_DROPPED_SEND_ERROR]++;
        sendCrawlerErrorMessage(crawler,
                                context,
                                CRAWLER_DROPPED_SEND_ERROR,
                                dest,
                                hostname);
    }

    /**
     * Stores info on an error response which the sender of the Crawler received
     * for its Crawler request.
     * 
     * @param errorResp
     *            The error or timeout response that was received for the
     *            crawler.
     * @param context
     */
    public static void errorResponseReceivedToCrawler(P2ppMessage errorResp,
            ChordStateContext context) {
        context.getChordData().showText("A "
                                                + errorResp.getCommonHeader().responseCode() + " "
                                                + P2ppUtils.getRespReasonPhrase(errorResp.commonHeader.responseCode())
                                                + " error response received to a Crawler request.");
    }

    /**
     * Used to send information about a failed crawler back to the Crawler
     * originator.
     * 
     * @param crawler
     *            The Crawler message for which the transfer to the successor
     *            failed.
     * @param context
     * @param errorCode
     *            The cause of the failure in the send.
     * @param destPeerOfFailedCrawler
     *            The peer to which the forwarding of the crawler failed. This
     *            is included in the crawlerError message.
     * @param hostname
     */
    public static void sendCrawlerErrorMessage(P2ppMessage crawler,
            ChordStateContext context,
            int errorCode,
            Peer destPeerOfFailedCrawler,
            String hostname) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("DHTCrawler.sendCrawlerErrorMessage( ).");

        IPEndpoint target = crawler.crawlerData.getAddressInfo().getIpEndpoint();
        P2ppMessage crawlerError = new P2ppMessage(0,
                true,
                P2ppConstants.CRAWLER_ERROR);
        CrawlerFailed cf = new CrawlerFailed(0,
                crawler.crawlerData.getSendTime(),
                crawler.crawlerData.getHopsLeft(),
                errorCode,
                crawler.crawlerData.getDirection(),
                crawler.commonHeader.transactionId(),
                hostname.getBytes());
        crawlerError.crawlerFailed = cf;
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
        crawlerError.peerInfos.addElement(pi);

        // If the destination of the failed message is known, add it.
        if (destPeerOfFailedCrawler != null) {
            PeerInfo destPi = new PeerInfo(destPeerOfFailedCrawler,
                    context.getConfigData());
            crawlerError.peerInfos.addElement(destPi);
        }

        // The target uses the peer ID of the Crawler sender and the
        // IPEndpoint from the crawler data's address info.
        Peer crawlerOriginator = ChordUtils.getSender(crawler, context);
        Peer targetPeer = new Peer(crawlerOriginator.getPeerID(), target);

        context.setDestination(targetPeer);
        context.setMessageDirection(0);
        boolean connectionExisted = context.getConnectionManager().connectionExists(targetPeer);
        boolean bootstrapMode = context.getConfigData().getBooleanProperty("bootstrapMode");

        // In bootstrap mode the error is handed straight to the local crawler handler rather than
        // sent over the network.
        if (!bootstrapMode) {
            // Without an existing connection, no CrawlerError is sent when
            // ICE is in use.
            if (!connectionExisted
                    && context.getConfigData().getBooleanProperty("useICE") == true) {
                return;
            }

            SendResult result = context.getChordData().getCore().sendRequest(crawlerError,
                                                                             targetPeer,
                                                                             true);
            if (result.getResult() != 1) {
                logger.log("DHTCrawler.sendCrawlerErrorMessage( ): Sending of CrawlerError "
                                   + "request failed.",
                           2);
                context.getChordData().showText("Sending of a CrawlerError message failed.");
            } else {
                logger.log("DHTCrawler.sendCrawlerErrorMessage( ): A CrawlerError request was sent.",
                           5);
                context.getChordData().showText("A CrawlerError message was sent.");

                // The conn manager info will be removed after sending
                if (connectionExisted == false) {
                    context.getConnectionManager().removeConnection(targetPeer.getPeerID());
                }
            }
        } else {
            context.getCrawlerHandler().crawlerError(crawlerError, context);
        }

        logger.exit("DHTCrawler.sendCrawlerErrorMessage( ).");
    }

    /**
     * Terminates a Crawler request.
     * 
     * @param crawler
     * @param context
     */
    public void terminateCrawler(P2ppMessage crawler, ChordStateContext context) {
        // The hop count is decremented here too, so the network size counts the final hop back to
        // the originator.
        crawler.crawlerData.decrementHopsLeft();
        long sendTime = crawler.crawlerData.getSendTime();
        long recvTime = MyTimer.getTime();
        // The delay is the local clock minus the send time the originator stored; the subtraction
        // is done in long and then cut to int.
        int delay = (int) (recvTime - sendTime);
        // The size is the configured TTL minus the hops left: with a TTL of 1000 and 988 hops left
        // the ring holds 12 peers.
        int hops = context.getConfigData().getIntProperty("dhtCrawlerTtl")
                - crawler.crawlerData.getHopsLeft();
        logger.simu("DHTCrawler.terminateCrawler( ): A DHT Crawler request ("
                            + crawler.commonHeader.transactionId()
                            + ") went around the Chord ring. Network size: " + hops + ", time: " + delay
                            + ", direction: " + crawler.crawlerData.getDirectionAsString() + ".");
        context.getChordData().showText("A Crawler request ("
                                                + crawler.commonHeader.transactionId() + ") went around the "
                                                + "ring. Size: " + hops + ", delay: " + delay + ", direction: "
                                                + crawler.crawlerData.getDirectionAsString(),
                                        3,
                                        "Crawler");

        long transID = crawler.commonHeader.transactionId();
        CrawlerRecord crawlerRecord = new CrawlerRecord(hops,
                delay,
                recvTime,
                DHTCrawler.CRAWLER_SUCCESS,
                crawler.crawlerData.getDirection(),
                null,
                transID,
                context);
        crawlerRecord.setBogusRecordCounters(crawler.crawlerData.getCounters());
        records.addElement(crawlerRecord);

        // Send a response back.
        P2ppMessage response = ChordUtils.createResponse(crawler,
                                                         P2ppConstants.OK,
                                                         context);
        ChordUtils.sendResponse(response, context);

        crawlersReceived++;
    }

    /**
     * Returns 0 when nothing is recorded; otherwise the size of the latest record, which may be an
     * error record.
     */
    public int getMostRecentNetworkSize() {
        CrawlerRecord last;

        if (records == null || records.isEmpty()) {
            return 0;
        }

        last = (CrawlerRecord) records.elementAt(records.size() - 1);
        return last.getNetworkSize();
    }

    /**
     * Receives an arrived CrawlerError request and creates a CrawlerRecord for
     * it. The Crawler Error can be about an arrived crawler or an about
     * crawler, that was not correctly forwarded, regardless of the sender.
     * 
     * @param crawlerError
     *            The CrawlerError request that has arrived.
     * @param context
     */
    public void crawlerError(P2ppMessage crawlerError, ChordStateContext context) {
        logger.log("Entering method DHTCrawler.crawlerError( ).",
                   6);

        if (crawlerError.crawlerFailed == null) {
            logger.log("DHTCrawler.crawlerError( ): WARNING: The CrawlerError request does not "
                               + "contain a crawlerFailed object!",
                       2);
            return;
        }

        byte direction = crawlerError.crawlerFailed.getDirection();
        long sendTime = crawlerError.crawlerFailed.getSendTime();
        long recvTime = MyTimer.getTime();
        int delay = (int) (recvTime - sendTime);
        // For an error, the hops are those taken before the failure, counted from the local TTL
        // setting.
        int hops = context.getConfigData().getIntProperty("dhtCrawlerTtl")
                - crawlerError.crawlerFailed.getHopsLeft();
        int errorCode = crawlerError.crawlerFailed.getErrorCode();
        Peer sender = ChordUtils.getSender(crawlerError, context);
        String senderStr = ChordUtils.getSendersIPAsString(crawlerError, context);

        String failedPeersIP = "n/a";
        // The first PeerInfo is the one sendCrawlerErrorMessage puts in for the sender; a second,
        // when present, is the peer the crawler failed to reach.
        if (crawlerError.peerInfos.size() > 1) { // assuming 1st is sender
            Peer failedPeer = ((PeerInfo) crawlerError.peerInfos.elementAt(1)).getPeerObject();
            if (failedPeer != null) {
                if (failedPeer.getIpEndpoint() != null) {
                    failedPeersIP = failedPeer.getIpEndpoint().toStringWithoutTransport();
                } else {
                    failedPeersIP = failedPeer.toHexString();
                }
            }
        }
        long transID = crawlerError.crawlerFailed.getTransactionID();

        logger.simu("DHTCrawler.crawlerError( ): A DHT Crawler request failed. Hops taken before "
                            + "failure: " + hops + ", time: " + delay + ", direction: "
                            + CrawlerData.getDirectionAsString(direction) + ", reason: "
                            + getCrawlerSendResultAsText(errorCode) + "', sender: " + senderStr
                            + ", target: " + failedPeersIP + ".");
        context.getChordData().showText("A Crawler request (" + transID + ") "
                                                + "failed. Hops before failure: " + hops + ", delay: " + delay
                                                + ", direction: " + CrawlerData.getDirectionAsString(direction)
                                                + ", reason: '" + getCrawlerSendResultAsText(errorCode)
                                                + "', sender: " + senderStr + ", target: " + failedPeersIP
                                                + ", sender's host: "
                                                + crawlerError.crawlerFailed.getHostname() + ".",
                                        3,
                                        "Crawler");

        CrawlerRecord record = new CrawlerRecord(hops,
                delay,
                recvTime,
                errorCode,
                direction,
                failedPeersIP,
                transID,
                context);
        record.setSenderOfCrawlerError(sender);
        records.addElement(record);
        // In bootstrap mode, reply with 200 OK unless the sender is the local
        // peer.
        if (context.getConfigData().getBooleanProperty("bootstrapMode") == true) {
            Peer me = context.getChordData().getLocalPeerData();
            if (!sender.equals(me)) {
                P2ppMessage response = ChordUtils.createResponse(crawlerError,
                                                                 P2ppConstants.OK,
                                                                 context);
                ChordUtils.sendResponse(response, context);
            }
        }
        logger.log("Exiting method DHTCrawler.crawlerError( ).",
                   6);
        crawlerErrorsReceived++;
    }

    /**
     * 
     * @return the number of Crawler requests sent by the local peer
     */
    public int getNumberOfCrawlersSent() {
        return crawlersSent;
    }

    /**
     * 
     * @return the number of Crawler requests from other peers received by the
     *         local peer
     */
    public int getNumberOfCrawlersReceived() {
        return crawlersReceived;
    }

    /**
     * 
     * @return the total number of errors which occurred during sending Crawler
     *         requests
     */
    public int getNumberOfErrors() {
        int number = 0;

        for (int i = 0; i < DHTCrawler.MAX; i++) {
            number += errors[i];
        }

        return number;
    }

    /**
     * Returns info on the performance of Crawler requests which were sent at
     * the local peer as a String.
     * 
     * @return info on the performance of Crawler requests
     */
    @Override
    public String toString() {
        String result = "";

        result += "Crawlers sent: " + crawlersSent + "\n";
        result += "Crawlers received: " + crawlersReceived + "\n";
        result += "Crawler errors received: " + crawlerErrorsReceived + "\n\n";

        for (int i = 0; i < records.size(); i++) {
            CrawlerRecord cr = (CrawlerRecord) records.elementAt(i);

            result += "Crawler " + (i + 1) + ":\t" + cr.toString() + "\n";
        }

        return result;
    }

    /**
     * Collects all successful Crawlers (either successor or predecessor
     * Crawlers depending on the direction parameter) which were sent by this
     * peer.
     * 
     * @param direction
     * @return a set of network sizes obtained by the sent Crawler requests
     */
    public int[] getNetworkSizeData(int direction) {
        // The array has one slot per record but only the first matching entries are filled; the
        // rest stay 0.
        int[] data = new int[records.size()];

        for (int i = 0; i < records.size(); i++) {
            data[i] = 0;
        }

        int index = 0;

        for (int i = 0; i < records.size(); i++) {
            CrawlerRecord cr = (CrawlerRecord) records.elementAt(i);

            // Only successful records in the requested direction count; direction 0 is successor
            // crawlers.
            if (cr.getDirection() == direction && cr.getErrorCode() == CRAWLER_SUCCESS) {
                data[index] = cr.getNetworkSize();
                index++;
            }
        }

        return data;
    }

    /**
     * Returns the time difference between the first and last *successful*
     * successor crawler measurements. This method considers only successor
     * Crawler requests.
     * 
     * @return the time between the first and last successful successor Crawlers
     */
    public int getTimeBetweenFirstCrawlerAndLastSuccessfulSuccessorCrawler() {

        if (records.isEmpty()) {
            return -1;
        }

        // Get the mixed (successor and predecessor crawlers) time of the first
        // crawler record.
        long first = ((CrawlerRecord) records.elementAt(0)).getTime();

        long last = 0;

        // Scanning backwards finds the latest successful successor crawler; if none exists, last
        // stays 0.
        for (int i = records.size() - 1; i >= 0; i--) {
            CrawlerRecord cr = (CrawlerRecord) records.elementAt(i);

            // Get the time of the last successor crawler).
            if (cr.getErrorCode() == CRAWLER_SUCCESS
                    && cr.getDirection() == 0) {
                last = cr.getTime();
                break;
            }
        }

        long diff = last - first;

        // Check for 'underflow'.
        if (diff < 0) {
            diff = -1;
        }

        return (int) diff;
    }

    /**
     * Returns the bogus record counter values found in the Crawler requests for
     * the measurements.
     * 
     * @return a list of bogus record counter values as String
     */
    public String getBogusRecordData() {
        String data = "";

        for (int i = 0; i < records.size(); i++) {
            CrawlerRecord cr = (CrawlerRecord) records.elementAt(i);

            // Only successful crawlers carry a full set of bogus counters, so error records are
            // left out.
            if (cr.getErrorCode() == CRAWLER_SUCCESS) {
                data += cr.getBogusCounterValues() + "\n";
            }
        }

        return data;
    }

    public void setHostname(String value) {
        hostname = value;
    }

}
