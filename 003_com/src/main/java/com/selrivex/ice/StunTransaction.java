package com.selrivex.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * This is used for handling of STUN transaction. Different tasks are handled by
 * separated threads.
 * 
 */
public class StunTransaction {
    /** Retransmission Timer. */
    protected static final int RTO = 500;
    /** Time between two Binding Indications. */
    protected static final int BINDING_KEEP_ALIVE_TIME = 15000;
    /** Retransmission Counter. */
    protected static final byte RC = 7;
    /** Provides sending of STUN messages. */
    StunIO stunIO;
    /** Lock that is notified when retransmissions end. */
    Object lock;
    /** For logging. */
    static P2pSipLogger logger = P2pSipLogger.getInstance();
    /** Response that is received back. */
    private Response response;
    /** STUN message. */
    StunMessage stunMessage;
    /** Address of a server. */
    Address serverAddress;
    /** Address to which Binding Request or Binding Indications are sent. */
    Address destinationAddress;
    /** Transaction ID of this transaction. */
    byte[] transactionID;
    /** Time of last transmission. */
    long timeOfLastTransmission;
    /** IceID of this ICE session. */
    String iceID;
    /** If retransmissions should be canceled. */
    boolean cancelRetransmissions;
    /** If connection is closed. */
    boolean connectionClosed;
    /** If peer-to-peer keep alives should be stopped. */
    boolean stopBindingIndications;
    /** If response is received. */
    boolean responseReceived;
    /** If message(s) should be send as encapsulated data. */
    boolean sendEncapsulated;
    /** For calculation of messages sent. */
    static long messagesSent = 0;
    /** For calculation of retransmissions sent. */
    static long retransmissionsSent = 0;

    /**
     * Constructor.
     * 
     * @param stunIO provides methods for sending and receiving UDP and TCP
     *            messages
     * @param stunMessage stun message to send
     * @param serverAddress address of a server
     * @param destinationAddress address to which message is sent
     * @param sendEncapsulated whether message should be sent as encapsulated
     *            data
     */
    public StunTransaction(final StunIO stunIO, final StunMessage stunMessage,
            final Address serverAddress, final Address destinationAddress,
            final boolean sendEncapsulated) {
        this.stunIO = stunIO;
        this.stunMessage = stunMessage;
        this.serverAddress = serverAddress;
        this.destinationAddress = destinationAddress;
        this.response = null;
        this.lock = null;
        this.transactionID = this.stunMessage.getStunHeader()
                .getTransactionID();
        this.timeOfLastTransmission = System.currentTimeMillis();
        this.sendEncapsulated = sendEncapsulated;
        this.cancelRetransmissions = false;
        this.connectionClosed = false;
        this.stopBindingIndications = false;
        this.responseReceived = false;
        this.iceID = "";
    }

    /**
     * Reset message counters.
     */
    public static void resetMessageCounters() {
        messagesSent = 0;
        retransmissionsSent = 0;
    }

    /**
     * Prints number of messages sent.
     */
    public static void printNroOfMessagesSent() {
        System.out.println("Requests sent: " + messagesSent + ", "
                + "Retransmissions sent: " + retransmissionsSent);
    }

    /**
     * Returns number of messages sent by an agent.
     * 
     * @return number of messages
     */
    public static int getNroOfMessagesSent() {
        return (int) messagesSent;
    }

    /**
     * Returns retransmissions sent.
     * 
     * @return number of retransmissions.
     */
    public static int getRetransmissionsSent() {
        return (int) retransmissionsSent;
    }

    /**
     * Set ICE ID.
     * 
     * @param iceID
     *            ice id (of an ice session)
     */
    protected void setIceID(final String iceID) {
        this.iceID = iceID;
    }

    /**
     * Sends the request and retransmits it with doubling intervals at most RC
     * times, until a response is received or retransmissions are stopped.
     */
    protected void sendStunMessage() {
        this.responseReceived = false;
        // Runs on its own thread, so this method returns at once; completion is seen through the
        // lock or through getResponseReceived().
        Thread thread = new Thread() {
            public void run() {
                // Starts at 250 and is doubled before the first sleep, so the waits are 500, 1000,
                // 2000, 4000, 8000, 16000 ms and then a final 8000 ms, about 39.5 s in all.
                int timeInterval = 250;
                int counter = 0;
                // Each flag is re-checked only after the sleep ends, so a response or cancel can
                // take effect up to one full interval late.
                while (counter < RC && !connectionClosed
                        && cancelRetransmissions == false
                        && stopBindingIndications == false
                        && responseReceived == false) {
                    try {
                        logger.log("STUN TRANSACTION" + iceID
                                + ": Sends Request from "
                                + stunIO.getHostAddress() + " to "
                                + destinationAddress + " encapsulated: "
                                + sendEncapsulated + "." + "\n------------ "
                                + "Transaction ID "
                                + BytesUtil
                                        .bytesToDecimalString(transactionID), 5);

                        stunIO.send(destinationAddress, stunMessage
                                .toDatagram(), sendEncapsulated, serverAddress);
                        // Only the first send counts as a message; later sends of the same
                        // datagram count as retransmissions. These counters are static and shared
                        // by all transactions, without synchronization.
                        if (counter == 0) {
                            messagesSent++;
                        } else {
                            retransmissionsSent++;
                        }

                        setTimeOfLastTransmission();
                        // wait longer after the last message is sent
                        if (counter == RC - 1) {
                            timeInterval = 8000;
                        } else {
                            timeInterval *= 2;
                        }
                        counter++;
                        Thread.sleep(timeInterval);
                    } catch (Exception e) {
                        if (!connectionClosed) {
                            logger.log("StunTransaction.sendRequest()"
                                    + iceID + ": " + e.toString(), 1);
                        }
                        break;
                    }
                }
                // notify the waiting thread that sending has ended
                if (lock != null) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Peer-to-peer keep alives are sent every 15 seconds.
     */
    protected void scheduleKeepAlives() {
        // Sends the same stored message, with the same transaction ID, as the keep-alive.
        Thread thread = new Thread() {
            public void run() {
                while (!stopBindingIndications && !connectionClosed) {
                    try {
                        // A send only happens when nothing has gone out for 15 s. Any other
                        // transmission through setTimeOfLastTransmission() pushes the next
                        // keep-alive back.
                        if (timeOfLastTransmission <= System
                                .currentTimeMillis()
                                - BINDING_KEEP_ALIVE_TIME) {

                            logger.log("STUN" + iceID + ": Sends "
                                    + "Binding Indication from "
                                    + stunIO.getHostAddress() + " to "
                                    + destinationAddress + "\n------------ "
                                    + "Transaction ID "
                                    + BytesUtil.bytesToDecimalString(stunMessage
                                            .getStunHeader()
                                            .getTransactionID()), 5);

                            stunIO.send(destinationAddress, stunMessage
                                    .toDatagram(), sendEncapsulated,
                                    serverAddress);
                            setTimeOfLastTransmission();
                            Thread.sleep(BINDING_KEEP_ALIVE_TIME);
                        } else {
                            // Sleeps only for what remains of the 15 s. For example, 6 s after the
                            // last transmission it sleeps 9000 ms and then checks again.
                            Thread.sleep(Math.max(0, (int) (BINDING_KEEP_ALIVE_TIME - (System
                                    .currentTimeMillis() - timeOfLastTransmission))));
                        }
                    } catch (Exception e) {
                        // An interrupt or send error ends keep-alives for good. They do not
                        // restart unless scheduleKeepAlives() is called again.
                        if (!connectionClosed) {
                            logger.log("Stun.sendBindingIndication()" + iceID
                                    + ": " + e.toString() + ".", 1);
                        }
                        return;
                    }
                }
                logger.log("STUN" + iceID + ": Stops Binding Indications "
                        + "from " + stunIO.getHostAddress() + " to "
                        + destinationAddress, 5);
            }
        };
        thread.start();
    }

    /**
     * Creates response with given addresses.
     * 
     * @param sourceAddress
     *            source address.
     * @param mappedAddress
     *            mapped address
     * @param relayedAddress
     *            relayed address
     */
    public void createResponse(final Address sourceAddress,
            final Address mappedAddress, final Address relayedAddress) {
        // The flag is set before the response is built, so for a short moment
        // getResponseReceived() can be true while getResponse() still returns null.
        this.responseReceived = true;
        // Attributes come from the sent request, not from the received response.
        this.response = new Response(sourceAddress, mappedAddress,
                relayedAddress, stunMessage.getStunAttributes());
    }

    /**
     * Returns a response.
     * 
     * @return response
     */
    protected Response getResponse() {
        return this.response;
    }

    /**
     * Set response as received.
     */
    protected void setResponseReceived() {
        this.responseReceived = true;
    }

    /**
     * Returns whether a response is received.
     * 
     * @return response received
     */
    protected boolean getResponseReceived() {
        return this.responseReceived;
    }

    /**
     * Returns a STUN message included in this transaction.
     * 
     * @return a stun message.
     */
    protected StunMessage getStunMessage() {
        return stunMessage;
    }

    /**
     * Return transaction ID of this transaction.
     * 
     * @return transaction ID
     */
    public byte[] getTransactionID() {
        return transactionID;
    }

    /**
     * Stops Binding Indications.
     */
    protected void stopBindingIndications() {
        stopBindingIndications = true;
    }

    /**
     * Stops retransmissions.
     */
    public void cancelRetransmissions() {
        cancelRetransmissions = true;
    }

    /**
     * Returns whether retransmissions are canceled.
     * 
     * @return true if retransmissions are canceled
     */
    public boolean areRetransmissionsCanceled() {
        return cancelRetransmissions;
    }

    /**
     * Sets destination address.
     * 
     * @param destinationAddress
     *            a destination address
     */
    public void setDestinationAddress(final Address destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    /**
     * Gets destination address.
     * 
     * @return destination address
     */
    public Address getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Sets address of a server.
     * 
     * @param serverAddress
     *            a server address
     */
    public void setServerAddress(final Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Gets server address.
     * 
     * @return a server address
     */
    public Address getServerAddress() {
        return serverAddress;
    }

    /**
     * Sets lock that is notified when retransmissions end.
     * 
     * @param lock
     *            a lock
     */
    public void setLock(final Object lock) {
        this.lock = lock;
    }

    /**
     * Notifies a locked thread.
     */
    public void notifyLock() {
        // Throws NullPointerException if setLock() has not been called.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Set connection closed.
     */
    protected void setConnectionClosed() {
        this.connectionClosed = true;
    }

    /**
     * Sets time of the last transmission.
     */
    protected void setTimeOfLastTransmission() {
        this.timeOfLastTransmission = System.currentTimeMillis();
    }
}
