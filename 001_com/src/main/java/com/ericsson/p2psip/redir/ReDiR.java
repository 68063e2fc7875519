package com.ericsson.p2psip.redir;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.log.Log;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

 /**
 * This class implements ReDiR tree creation and service discovery. It acts as a
 * glue layer between lower layers in the stack that communicate with remote
 * peers, and upper layers that process the results of ReDiR service discovery
 * or execute actual service discovery.
 */

public class ReDiR {

    /**
     * The implementation of the overlay layer at which ReDiR stores
     * records into
     */
    private Store overlay;

    /**
     * Operations ReDiR is processing. Keyed by the operation ID, and has the
     * state of the operation as the value
     */
    private Hashtable operations;

    /**
     * ReDiR logger
     */
    private Log logger;

    /**
     * ReDiR event listener
     */
    private Visitor listener;

    /**
     * Stores the lowest level at which service registration last completed.
     */
    private int lowestCompletedLevel;

    /**
     * Levels of the ReDiR tree at which service discovery lookups finished
     */
    private LookupLevels levels;

    /**
     * References to records that were stored into the DHT on behalf of this
     * service.
     */
    private Vector records;

    /**
     * Performance counters
     */
    private Counters counters;

    /**
     * A listener to the ReDiR state and timer-related events. Used to schedule
     * retransmissions of operations
     */
    private StateListener timer;

    /**
     * Random number generator for node selection and operation IDs
     */
    private Random random;

    /**
     * Creates a service discovery instance with the given parameters
     * 
     * @param overlay the overlay layer to store records into
     * @param listener the listener that will receive ReDiR events
     * @param timer notification interface to react to state changes, and to
     *            schedule retransmissions
     * @param random random number generator for node selection and operation IDs
     */

    public ReDiR(Store overlay, Visitor listener, StateListener timer,
            Random random) {
        this.overlay = overlay;
        this.operations = new Hashtable();
        this.listener = listener;
        this.logger = Log.create("ReDiR");
        // Level 2 is the starting value. Completed registrations may only raise it.
        this.lowestCompletedLevel = 2;
        this.levels = new LookupLevels();
        this.records = new Vector();
        this.counters = new Counters();
        this.timer = timer;
        this.random = random;
    }

    /**
     * ReDiR service registration (i.e. insertion of a tree node) starts here.
     * Calculates the level from which ReDiR tree processing should be started,
     * prepares the service provider object for the membership store, saves the
     * state of the operation and sends the get request to the overlay.
     * 
     * @param nameBytes name of the namespace to register into
     * @param location the location of this peer in the network
     * @param provider the entry to insert into the DHT. Contains the
     *            dictionary.
     * @param startTime the start time of the operation, used for
     *            response time statistics and the operation ID
     * 
     * @requires operations != null;
     */
    public synchronized void registerService(byte[] nameBytes, byte[] location,
            RedirServiceProvider provider, long startTime) {
        // The location must be exactly 20 bytes. Any other length throws before any state is
        // created or any request is sent.
        if (location.length != 20) {
            throw new IllegalArgumentException(
                    "ReDiR.registerService( ): Invalid key length: "
                            + location.length);
        }
        String name = new String(nameBytes);
        logger.debug("ReDiR.registerService( ): namespace: " + name);
        int lowerLevel;

        // The operation ID combines the name, the literal "-put-", the start time and a random
        // int, with no separator between the last two. For example, name "svc", time 1000 and
        // random 42 give "svc-put-100042". A negative random value gives "svc-put-1000-7". Every
        // overlay callback finds this operation's state by this exact string.
        String putId = name + "-put-" + startTime + random.nextInt();

        lowerLevel = 2;
        byte[] record;
        long waitTime;
        try {
            waitTime = RedirUtils.getNodeResponsibleFor(location, lowerLevel);
        } catch (NumberFormatException nfe) {
            lowerLevel = 2;
            waitTime = RedirUtils.getNodeResponsibleFor(location, lowerLevel);
            Reporter.getInstance().report(44);
        }
        record = RedirUtils.generateKey(name, lowerLevel, waitTime);

        // The provider carries the starting level and the coordinate before it is wrapped in the
        // operation state.
        provider.setLevel((short) lowerLevel);
        provider.setPosition(waitTime);

        // Registration operation
        LookupState state = new LookupState(putId, 1,
                name, record, provider, location);

        // Upward walk
        state.setState(1);
        state.setTimestamp(startTime);

        // The state must be in the table before storeByName is called. The overlay's callbacks
        // look it up by ID, and a missing entry makes them log the event and discard the response.
        operations.put(putId, state);

        logInfo("ReDiR.registerService( ): Doing a get for node "
                + state.getEntryTime() + " at level " + state.getType());
        // Counts the get that is about to be sent.
        state.incrementDownward();

        overlay.storeByName(record, putId, name);

        counters.increment(0);

        Reporter.getInstance().report(12);

    }

    /**
     * Generates a random level between 1 and 3.
     * 
     * @return the generated level
     */
    public int randomLevel() {
        // nextInt(3) yields 0 to 2, so the result is 1, 2 or 3.
        return 1 + random.nextInt(3);
    }

    /**
     * ReDiR service discovery routine, called by upper layers or the overlay
     * layer to start service discovery.
     * 
     * @param applicationName the application name to search for
     * @param location the location of the peer that is doing the discovery
     * @param startTime the start time of the operation, used for response time
     *            statistics and the operation ID
     */
    public void findService(String applicationName, byte[] location,
            long startTime) {
        this.findService(applicationName.getBytes(), location, startTime);
    }

    /**
     * ReDiR service discovery routine, called by upper layers or the overlay
     * layer to start service discovery.
     * 
     * @param nameBytes application name that will be searched for in binary
     *            format
     * @param location the location of the peer that is doing the discovery
     * @param startTime the start time of the operation, used for response time
     *            statistics and the operation ID
     */
    public synchronized void findService(byte[] nameBytes, byte[] location,
            long startTime) {

        // This applies the same 20-byte rule as registration, checked before anything is stored.
        if (location.length != 20) {
            throw new IllegalArgumentException(
                    "ReDiR.findService( ): Invalid key length: "
                            + location.length);
        }

        String name = new String(nameBytes);
        // Like the put ID, this ID ends in a random int, so two lookups with the same name and
        // time keep separate states.
        String getId = name + "-get-" + startTime + random.nextInt();

        int lowerLevel = 2;

        logInfo("ReDiR.findService( ): Setting the starting level to "
                + lowerLevel + ".");

        long waitTime;
        try {
            waitTime = RedirUtils.getNodeResponsibleFor(location, lowerLevel);
        } catch (NumberFormatException nfe) {
            lowerLevel = 2;
            waitTime = RedirUtils.getNodeResponsibleFor(location, lowerLevel);
            Reporter.getInstance().report(44);
        }

        byte[] record = RedirUtils.generateKey(name, lowerLevel, waitTime);

        // Create the service provider object with the level, position and
        // node location
        RedirServiceProvider responsible = new RedirServiceProvider(
                (short) lowerLevel, waitTime, location, nameBytes,
                (short) 0, (short) 0);

        // Lookup operation
        LookupState state = new LookupState(getId, 0, name,
                record, responsible, location);

        state.setTimestamp(startTime);
        // The state is registered before the request is sent, so that a response arriving at once
        // still finds it.
        operations.put(getId, state);

        state.incrementDownward();
        overlay.storeByName(record, getId, name);

        counters.increment(0);
        Reporter.getInstance().report(1);
    }

    /**
     * Removes a service by namespace name.
     * 
     * @param namespace the name of the namespace to remove
     * @param location the location of the peer doing the de-registration
     */
    public synchronized void removeService(String namespace, byte[] location) {
        this.removeService(namespace.getBytes(), location);
    }

    /**
     * Removes a service by namespace bytes.
     * 
     * @param nameBytes the name of the namespace to remove in bytes
     * @param location the location of the peer doing the de-registration
     */
    public synchronized void removeService(byte[] nameBytes, byte[] location) {
        logger.logMethodEntry("ReDiR.removeService( ): "
                + this.records.size()
                + " records "
                + "will be removed.");

        // Each stored record is handed back to the overlay with its key, payload and label, in the
        // order it was stored.
        for (int i = 0; i < this.records.size(); i++) {
            StoredRecord rec = (StoredRecord) this.records.elementAt(i);
            overlay.storeValue(rec.getKeyBytes(), rec.getPayload(),
                    rec.getLabel());
        }

        // The list is emptied only after every record has been passed on.
        records.clear();

        logger.logMethodExit("ReDiR.removeService( )");
    }

    /**
     * Re-registers a service by namespace name.
     * 
     * @param namespaceName the name of the namespace to replace records for
     * @param location the location of this peer
     * @param provider the ServiceProvider to store in the DHT
     * @param startTime the start time of the operation
     */
    public synchronized void refreshRegistration(String namespaceName,
            byte[] location, RedirServiceProvider provider, long startTime) {

        logInfo("ReDiR.refreshRegistration( ): Clearing the array storing the currently used tree nodes. Then re-initiating service provider registration.");
        // The list is cleared first, so that afterwards it holds only the records of the new
        // registration.
        this.records.clear();
        Reporter.getInstance().report(21);

        registerService(namespaceName.getBytes(), location, provider, startTime);
    }

    /**
     * Finishes an operation, records statistics and notifies the listener
     * 
     * @param status the status to send to the listener
     * @param operation the operation that is now completed.
     */
    private void finishOperation(RedirStatus status, LookupState operation) {
        operation.incrementLevel(5);
        // The operation is removed by its own name, so no later callback for it is processed.
        operations.remove(operation.getName());
        // The elapsed time is the overlay clock minus the operation's start timestamp, narrowed to
        // int.
        int queryTime = (int) (overlay.getTime() - operation.getTimestamp());
        counters.add(4, queryTime);
        counters.add(1, operation.getGets());
        counters.add(2, operation.getPuts());
        counters.add(6, operation
                .getReceivedTotal()
                + operation.getSentTotal());

        // The listener is notified before the traffic reports are made.
        listener.onMessage(status);
        if (operation.hasTraffic()) {
            Reporter.getInstance()
                    .report(39);
            if (operation.getReceivedTotal() > 0)
                Reporter.getInstance().report(
                        40);
        }

        Reporter.getInstance().report(18, operation.getType());

    }

    /**
     * Finishes a lookup
     * 
     * @param operation the lookup operation that is now completed.
     * @param responseLevel the level in the tree which responded to our query
     * @param result the result to send to the listener.
     */
    private void finishLookup(LookupState operation, int responseLevel,
            ProviderResult result) {
        // The responding level is recorded in the lookup-level history before the listener sees
        // the result.
        levels.push(responseLevel);
        // The lookup duration is measured the same way as in finishOperation, but it is added to
        // counter 3.
        int queryTime = (int) (overlay.getTime() - operation.getTimestamp());
        counters.add(3, queryTime);
        counters.add(0, operation.getGets());
        counters.add(5, operation
                .getSentTotal());

        listener.visit(result);
        if (operation.hasTraffic())
            Reporter.getInstance().report(
                    34);

        Reporter.getInstance().report(17, responseLevel);
    }

    /**
     * Invoked as a callback by the overlay layer after a put has performed
     * successfully.
     * 
     * @param putId The unique ID to differentiate this operation from others
     * 
     * @requires operations != null
     */
    public synchronized void putSucceeded(String putId) {
        logger.logMethodEntry("ReDiR.putSucceeded( )");

        LookupState state = (LookupState) operations.get(putId);

        if (state == null) {
            logger
                    .error("ReDiR.putSucceeded( ): Could not find a put operation with the provided ID: "
                            + putId);
            Reporter.getInstance().report(
                    26);
            return; // Discard operation
        }

        // The per-attempt counts are reset after a successful put, so the backoff for the next
        // request starts from zero again.
        state.resetCounts();

        logInfo("ReDiR.putSucceeded( ): Phase: "
                + state.getStateName());
        StoredRecord record;
        switch (state.getState()) { // Proceeds in phases
        case 1: // upward walk
            short nextUpward = state.decrementLevel();
            logInfo("ReDiR.putSucceeded( ): Current phase is 'upward walk'. "
                    + "Continuing by doing a get for the next level, which is "
                    + nextUpward + ".");
            record = new StoredRecord(state.getLabel(), state.getKeyBytes(),
                    state.getPayload());
            records.addElement(record);

            doGetAtLevel(state, nextUpward, putId);
            break;
        case 2: // downward walk
            short nextDownward = state.incrementLevel();
            logInfo("ReDiR.putSucceeded( ): Current phase is 'downward walk'. "
                    + "Continuing by doing a get for the next level, which is "
                    + nextDownward + ".");
            record = new StoredRecord(state.getLabel(), state.getKeyBytes(),
                    state.getPayload());
            records.addElement(record);
            doGetAtLevel(state, nextDownward, putId);
            break;
        case 3: // final put done
            RedirStatus status = new RedirStatus(0);
            record = new StoredRecord(state.getLabel(), state.getKeyBytes(),
                    state.getPayload());
            records.addElement(record);
            // The field only ever grows: it is overwritten only when the finished registration's
            // level is above the stored value.
            if (state.getType() > lowestCompletedLevel) {
                logInfo("ReDiR.putSucceeded( ): Final put succeeded. Service registration has finished. Setting the 'lowest level at which registration last completed' field to "
                        + state.getType());
                lowestCompletedLevel = state.getType();
            }
            finishOperation(status, state);
            break;
        case 4: // put pending before the downward walk
            record = new StoredRecord(state.getLabel(), state.getKeyBytes(),
                    state.getPayload());
            records.addElement(record);
            // The level becomes one more than the type ID, and the phase switches to downward
            // walk. The next get is then done at that level.
            state.setType((short) (state.getTypeId() + 1));
            state.setState(2);
            Reporter.getInstance().report(
                    29);

            logger
                    .debug("ReDiR.putSucceeded( ): The final put before the downward walk was pending. Starting the downward walk.");

            try {
                doGetAtLevel(state, state.getType(), putId);
            } catch (NumberFormatException nfe) {
                finishOperation(new RedirStatus(0),
                        state);
                Reporter.getInstance().report(
                        44);
            }

            break;
        default:
            // The record is added to the stored list even for an unknown phase, before the
            // exception leaves the method.
            record = new StoredRecord(state.getLabel(), state.getKeyBytes(),
                    state.getPayload());
            records.addElement(record);
            throw new RuntimeException("ReDiR.putSucceeded( ): Invalid phase: "
                    + state.getState());
        }

        // This runs after every phase that completes normally, including the final put. The
        // default phase throws before reaching it.
        state.incrementLevel(2);
        logger.logMethodExit("ReDiR.putSucceeded( )");
    }

    /**
     * Invoked as a callback by the overlay layer after a put has failed
     * 
     * @param putId the unique ID to differentiate this operation from others
     * @param reason the error code
     * 
     * @requires operations != null
     */
    public synchronized void putFailed(String putId, int reason) {
        logger.warning("ReDiR.putFailed( ): A put operation failed. Reason: "
                + RedirStatus.describeStatus(reason));
        // A null ID is rejected before the lookup. Unknown IDs are only logged and reported.
        if (putId == null) {
            throw new IllegalArgumentException(
                    "ReDiR.putFailed( ): The put-ID provided as an argument is null!");
        }

        LookupState state = (LookupState) operations.get(putId);

        if (state == null) {
            logger
                    .error("ReDiR.putFailed( ): Could not find a put operation with the provided ID: "
                            + putId);
            Reporter.getInstance().report(
                    26);
            return; // Discard operation
        }

        state.incrementLevel(0);

        // The operation is dropped without a retry, and the listener gets the failure reason.
        operations.remove(putId);
        RedirStatus redirStatus = new RedirStatus(reason);
        listener.onMessage(redirStatus);

    }

    /**
     * Re-sends a put due to a timeout or error reason
     */
    private void retryPut(LookupState operationInfo, int reason) {
        if (!operationInfo.hasTraffic()) {
            Reporter.getInstance()
                    .report(37);
        }

        operationInfo.incrementReceived();
        logInfo("Redir.retryPut( ): A Put request failed: "
                + RedirStatus.describeStatus(reason) + ". "
                + "Retransmitting the Put. All retransmissions: "
                + operationInfo.getReceivedCount());
        Reporter.getInstance().report(
                38);

        // Wait time grows with the number of retransmissions
        int waitTime = 4000 * operationInfo.getReceivedCount();

        // The last argument is false for puts and true for gets when the retransmission is
        // scheduled.
        timer.onStateChange(operationInfo, waitTime, false);
    }

    /**
     * Processes the response received to a Get operation. Behaviour of this
     * routine depends on the type of the operation; either a registration,
     * or a lookup.
     * 
     * @param getId the identifier for this get operation
     * @param entries entries of the fetched tree node
     * @param responseRecord the record at the responder which replied to the
     *            Get
     * 
     * @requires operations != null;
     */
    public synchronized void getSucceeded(String getId, Vector entries,
            String responseRecord) {
        logger.logMethodEntry("ReDiR.getSucceeded( )");

        LookupState operation = (LookupState) operations.get(getId);

        if (operation == null) {
            logger
                    .error("ReDiR.getSucceeded( ): Could not find a get/put operation with the provided ID: "
                            + getId);
            Reporter.getInstance().report(
                    27);
            return;
        }

        operation.incrementLevel(3);
        // The counts are reset on every get response, so the retry delay applies only within a
        // single attempt.
        operation.resetCounts();

        short originatorLevel = operation.getType();
        long operationTimestamp = operation.getEntryTime();
        int payloadLength = operation.getPayload().length;
        ParsedDictionary dict = new ParsedDictionary(entries, originatorLevel,
                operationTimestamp, payloadLength);

        // Kind 0 is a lookup; any other kind is a registration. Only non-empty nodes are added to
        // the visited list.
        if (operation.getKind() == 0) { // lookup operation
            if (!dict.isEmpty())
                operation.getVisited().add(dict);

            handleGetResponse(operation, dict, getId);
        } else {
            handleRegistrationGetResponse(operation, dict, getId,
                    responseRecord);
        }

        logger.logMethodExit("ReDiR.getSucceeded( )");
    }

    /**
     * Invoked by the overlay layer when a get operation fails. Behaviour of this
     * routine varies depending on the type of the operation; either registration, or lookup
     * 
     * @param getId
     *            the identifier for this get operation
     * @param status
     *            what caused the get to fail; timeout or something else
     * @param peerName
     *            passed on when ReDiR processing is continued
     */
    public synchronized void getFailed(String getId, int status,
            String peerName) {
        logError("ReDiR.getFailed( ): A lookup operation failed. Reason: "
                + RedirStatus.describeStatus(status));
        // This applies the same null check as putFailed. Unknown IDs are dropped after a report.
        if (getId == null) {
            throw new IllegalArgumentException(
                    "ReDiR.getFailed( ): A null get-ID was provided as an argument!");
        }

        LookupState operation = (LookupState) operations.get(getId);
        if (operation == null) {
            logger
                    .error("ReDiR.getFailed( ): Could not find a get/put operation with the provided ID: "
                            + getId);
            Reporter.getInstance().report(
                    27);
            return; // Discard operation
        }

        operation.incrementLevel(1);

        // Status 6 is handled as if the node had been fetched and found empty. It goes through
        // getSucceeded with an empty Vector, so the normal walk logic picks the next level. The
        // nested call works because synchronized locks are reentrant on the same thread.
        if (status == 6) { // continue ReDiR processing with an empty result
            logInfo("Redir.getFailed( ): ReDiR processing is continued.");
            if (operation.getKind() == 0)
                Reporter.getInstance().report(
                        43);

            operation.incrementLevel(4);
            getSucceeded(getId, new Vector(), peerName);
            return;
        } else if (operation.getKind() == 0) {
            failOperation(status, operation, getId);

        } else {

            // A failed registration get ends the registration here. The operation is removed and
            // the listener receives the raw status through onMessage.
            if (!operation.isFinished()) {
                operation.setFinished(true);
                Reporter.getInstance().report(
                        30);
            }

            operations.remove(getId);
            RedirStatus redirStatus = new RedirStatus(status);
            listener.onMessage(redirStatus);
        }
    }

    /**
     * Re-sends a get operation that was done as part of service registration
     */
    private void retryRegistrationGet(LookupState operationInfo, int reason) {
        if (!operationInfo.hasTraffic()) {
            Reporter.getInstance().report(
                    37);
        }

        operationInfo.incrementSent();
        logInfo("Redir.retryRegistrationRelatedGet( ): Get failed: "
                + RedirStatus.describeStatus(reason) + ". "
                + "Retransmitting the lookup. All retransmissions: "
                + operationInfo.getSentCount());
        Reporter.getInstance().report(36);

        // Wait time grows with the number of retransmissions
        int waitTime = 4000 * operationInfo.getSentCount();

        timer.onStateChange(operationInfo, waitTime, true);
    }

    /**
     * Finishes a failing operation, logging the event and notifying the caller
     * 
     * @param reason The reason JIAM is reporting to track operation failure
     * @param operation The operation object related to the failure
     * @param operationId The operation ID (for removing the operation from the list of
     *            operations in progress)
     */
    private void failOperation(int reason, LookupState operation,
            String operationId) {
        operations.remove(operationId);
        RedirStatus redirStatus = new RedirStatus(reason);

        // The failure is reported before the listener is notified, and the operation has already
        // been removed from the table.
        Reporter.getInstance().report(redirStatus, operation.getKind());

        if (!operation.isFinished()) {
            operation.setFinished(true);
            Reporter.getInstance().report(32);
        }

        ProviderResult result = new ProviderResult(reason, null);
        listener.visit(result);
    }

    /**
     * Re-sends a get operation
     */
    private void retryGet(LookupState operationInfo, int reason) {
        if (!operationInfo.hasTraffic()) {
            Reporter.getInstance().report(
                    35);
        }

        operationInfo.incrementSent();
        logInfo("Redir.getFailed( ): Get failed: "
                + RedirStatus.describeStatus(reason) + ". "
                + "Retransmitting the Lookup. All retransmissions: "
                + operationInfo.getSentCount());
        Reporter.getInstance().report(
                33);

        // Wait time grows with the number of retransmissions
        int waitTime = 4000 * operationInfo.getSentCount();

        timer.onStateChange(operationInfo, waitTime, true);
    }

    /**
     * Fetches an operation by the operation ID.
     * 
     * @param operationName the operation ID
     * @return the Lookup state object that represents the operation. Null if no
     *         such object exists.
     */
    protected synchronized LookupState getOperation(String operationName) {
        // Returns null for IDs that are unknown or whose operation has already finished.
        return (LookupState) operations.get(operationName);
    }

    /**
     * Handles a get response in which no successor was found. Continues with
     * an upward walk if there is a level above, or completes the lookup with
     * the entries found if there is none.
     */
    private void handleNoSuccessor(LookupState operation,
            RedirServiceProvider result, String operationName,
            ParsedDictionary dict, int responseLevel) {
        short upwardLevel = operation.decrementLevel();
        // A negative upper bound means there is no level above, so the lookup completes with
        // whatever this node held.
        if (upwardLevel < 0) {
            operations.remove(operationName);
            ProviderResult successResult;
            if (!dict.isEmpty()) {
                RedirServiceProvider chosen = null;
                // With one entry no random draw is made. Otherwise nextInt(count) picks an index
                // from 0 to count-1 with equal chance.
                if (dict.getEntryCount() == 1)
                    chosen = dict.getFirstEntry();
                else
                    // Select a random provider among the ones found
                    chosen = dict.getEntry(random.nextInt(dict
                            .getEntryCount()));
                successResult = new ProviderResult(0,
                        chosen);
                Reporter
                        .getInstance()
                        .report(
                                42);
            } else {
                logger
                        .warning("ReDiR.continueDiscoveryOnGetResp( ): Could not find a successor even from level 0.");
                // Result 6 is sent when no provider was found at any level.
                successResult = new ProviderResult(6,
                        null);
                Reporter.getInstance().report(
                        7);
            }
            // Record statistics and send a ProviderResult to upper
            // layers
            finishLookup(operation, responseLevel, successResult);
        } else { // Continue with an upward walk
            logInfo("ReDiR.continueDiscoveryOnGetResp( ): "
                    + "Couldn't find a successor from the current level. Starting an upward walk. "
                    + "Next level: " + upwardLevel);
            operation.setState(1);
            doGetAtLevel(operation, upwardLevel, operationName);
        }
    }

    /**
     * Does a get operation at the given level. Instructs the upper layer to do
     * an overlay lookup.
     */
    private void doGetAtLevel(LookupState operation, int level,
            String operationId) {
        // Level 0 only triggers a report that depends on the operation kind. The get itself
        // proceeds in the same way.
        if (level == 0) {
            if (operation.getKind() == 0) {
                Reporter.getInstance().report(
                        45);
            } else {
                Reporter
                        .getInstance()
                        .report(
                                46);
            }
        }

        // The key and the coordinate are stored in the operation before the request goes out. The
        // response handler and any later put then use this level's values.
        long waitTime
                = RedirUtils.getNodeResponsibleFor(operation.getPayload(),
                                                   level);
        String label = operation.getLabel();
        byte[] record = RedirUtils.generateKey(label, level, waitTime);
        operation.setKeyBytes(record);
        operation.setEntryTime(waitTime);
        operation.incrementDownward();
        overlay.storeByName(record, operationId, label);
        counters.increment(0);
    }

    /**
     * Continues service discovery after a get response
     * 
     * @param operation the lookup operation
     * @param dict the fetched tree node
     * @param operationId the operation ID
     */
    private synchronized void handleGetResponse(LookupState operation,
            ParsedDictionary dict, String operationId) {
        short originatorLevel = operation.getType();

        if (!operation.isFinished()) {
            operation.setFinished(true);
            Reporter.getInstance().report(
                    32);
        }

        // Entries from a level other than the one requested end processing with result 5 sent to
        // the listener.
        if (!dict.isEmpty()
                && dict.getFirstEntry().getLevel() != originatorLevel) {
            logger
                    .error("ReDiR.continueDiscoveryOnGetResp( ): The level returned in the Get response does not match the level for which the Get was done!");

            ProviderResult result = new ProviderResult(5, null);
            listener.visit(result);

            return;
        }

        logInfo("ReDiR.continueDiscoveryOnGetResp( ): The fetched tree node contains "
                + dict.getEntryCount() + " entries:");
        RedirServiceProvider responsible = (RedirServiceProvider) dict
                .findClosestEntry(operation.getPayload()).getUpperBound();
        // A successor was found from the fetched tree node
        if (responsible != null) {
            // The node ID is formatted only when the log level is 5 or above, which avoids
            // building the string otherwise.
            if (logger.getLevel() >= 5) {
                logInfo("ReDir.continueDiscoveryOnGetResp( ): Successor: "
                        + new ByteArray(responsible.getNodeId())
                                .toStringOfBytes(4));
            }

            boolean sandwiched = dict.isHighestOrLowestKey(operation
                    .getPayload(), originatorLevel);

            // The lookup stops at the first successor found on an upward walk, or when the key is
            // at the edge of the fetched node. Otherwise it keeps walking down for a closer
            // successor.
            if ((operation.getState() == 1) || sandwiched) {
                if (operation.getState() == 1) {
                    logInfo("ReDiR.continueDiscoveryOnGetResp( ): Found a successor from level "
                            + operation.getType()
                            + " while performing an upward walk. "
                            + "Service discovery is finished.");
                } else {
                    logInfo("ReDiR.continueDiscoveryOnGetResp( ): The search key is not sandwitched in its interval of the fetched tree node. Service discovery is finished.");
                }

                operations.remove(operationId);
                ProviderResult successResult = new ProviderResult(
                        0, responsible);
                finishLookup(operation, originatorLevel, successResult);

            } else {
                if (operation.getState() == 2) { // downward walk
                    short lower = operation.incrementLevel();
                    logInfo("ReDiR.continueDiscoveryOnGetResp( ): Found a successor from level "
                            + operation.getType()
                            + " while performing a downward walk. "
                            + "Checking the level below to see if it has closer successors.");
                    try {
                        doGetAtLevel(operation, lower, operationId);
                    } catch (NumberFormatException nfe) {
                        finishLookup(operation, originatorLevel,
                                new ProviderResult(
                                        0, responsible));
                        Reporter
                                .getInstance()
                                .report(
                                        44);
                    }
                } else if (operation.getState() == 0) { // initial get
                    short lower = operation.incrementLevel();
                    logInfo("ReDiR.continueDiscoveryOnGetResp( ): The initial get found a successor from level "
                            + operation.getType()
                            + " (sandwitched)"
                            + ". Checking the level below to see if it has closer "
                            + "successors.");
                    operation.setState(2);
                    doGetAtLevel(operation, lower, operationId);
                } else { // Should never occur
                    throw new IllegalStateException(
                            "ReDiR.continueDiscoveryOnGetResp( ): Invalid phase: "
                                    + operation.getState());
                }
            }
        } else {
            handleNoSuccessor(operation, responsible, operationId, dict,
                    originatorLevel);
        }
    }

    /**
     * Calculates the coordinate of this node at the operation's current level,
     * and does a put for a service provisioning tree node with the given
     * payload, based on this coordinate.
     * 
     * @param operation the registration operation
     */
    private void doPut(LookupState operation) {
        // Counts this put for the operation. finishOperation reads the count back through getPuts.
        operation.incrementUpward();
        short level = operation.getType();
        String operationId = operation.getName();
        long coordinate = RedirUtils.getNodeResponsibleFor(operation
                .getPayload(), level);
        byte[] rec = RedirUtils.generateKey(operation.getLabel(), level,
                coordinate);
        operation.setKeyBytes(rec);

        operation.setEntryTime(coordinate);

        // The provider's level is set to the current level before it is serialized, so the stored
        // entry matches the node it is put into.
        RedirServiceProvider SV = operation.getEntry();
        SV.setLevel(level);

        overlay.storeWithKeys(rec, operation.getPayload(), SV.toBytes(),
                operation.getLabel(), operationId);
        counters.increment(1);
    }

    /**
     * Continues the registration of the originator to the ReDiR tree.
     */
    private void handleRegistrationGetResponse(LookupState operation,
            ParsedDictionary dict, String operationId, String responseRecord) {
        logInfo("ReDiR.continueRegistrationOnGetResp( ): put-ID: "
                + operationId);
        short originLevel = operation.getType();
        if (dict.getEntryCount() > 0) {
            if (originLevel == 1) {
                Reporter.getInstance().report(
                        20,
                        dict.getEntryCount());
            } else if (originLevel == 2) {
                Reporter.getInstance().report(
                        21,
                        dict.getEntryCount());
            }
        }
        if (!operation.isFinished()) {
            operation.setFinished(true);
            Reporter.getInstance().report(
                    30);
        }

        // Check for level mismatch, in which case registration cannot be
        // continued.

        if (!dict.isEmpty()) {
            short returnedLevel = dict.getFirstEntry().getLevel();
            if (returnedLevel != originLevel) {
                String error = "ReDiR.continueRegistrationOnGetResp( ): The level returned in the Get response ("
                        + returnedLevel
                        + ") does "
                        + "not match the level for which the Get was done ("
                        + originLevel
                        + "). Gets done: "
                        + operation.getGets() + ", puts done: " + operation.getPuts();
                logger.error(error);
                
                RedirStatus status = new RedirStatus(5);
                listener.onMessage(status);
                return;
            }
        }

        // The root level was reached during the upward walk
        if (originLevel == 0
                && operation.getState() == 1) {
            logInfo("ReDiR.continueRegistrationOnGetResponse( ): The root level was reached.");
            operation.setState(4);
            doPut(operation);
            return;
        } else if (dict.isIntervalEmpty(operation.getPayload())
                && operation.getState() == 2) {
            logInfo("ReDiR.continueRegistrationOnGetResponse( ): Found an interval "
                    + "in which this node's dictionary key will be the only key. Doing the final put.");
            try {
                operation.incrementLevel(6);
                operation.setState(3);
                doPut(operation);
                Reporter.getInstance().report(
                        28);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                finishOperation(new RedirStatus(0),
                        operation);
                Reporter.getInstance().report(
                        44);
            }
            return;
        } else {
            boolean isSandwiched;
            // The first get of an operation checks whether the key falls within the fetched
            // entries. Later gets check whether it is the highest or lowest key at the
            // originator's level.
            if (operation.getGets() == 1) {
                isSandwiched = dict.isKeyWithinEntries(operation.getPayload());
            } else {
                isSandwiched = dict.isHighestOrLowestKey(operation.getPayload(), originLevel);
            }

            
            if (isSandwiched) { // This node is the highest or lowest key of the
                // dictionary we fetched for in the level we
                // fetched for (i.e. it is not between two
                // entries.)
                if (operation.getState() == 1) {
                    logInfo("ReDiR.continueRegistrationOnGetReception( ): This node's dictionary key "
                            + "is the highest or lowest key. Doing a put and "
                            + "then continuing the upward walk. Current level: "
                            + originLevel);
                    
                    doPut(operation);
                    
                    return;
                } else if (operation.getState() == 2) {
                    logInfo("ReDiR.continueRegistrationOnGetReception( ): This node's dictionary key "
                            + "is the highest or lowest key. Doing a put and "
                            + "then continuing the downward walk. Current level: "
                            + originLevel);
                    // If there's only one entry and this entry is the node
                    // itself, this put is the final one
                    if (dict.getEntryCount() == 1
                            && dict.containsKey(operation.getPayload())) {
                        operation.incrementLevel(6);
                        operation
                                .setState(3);
                        Reporter.getInstance().report(
                                        28);
                    }
                    
                    try {
                        doPut(operation);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        finishOperation(new RedirStatus(
                                0), operation);
                        Reporter
                                .getInstance()
                                .report(
                                        44);
                    }
                    
                    return;
                } else {
                    // The listener receives status 5 before the exception is thrown for an
                    // unexpected phase.
                    RedirStatus status = new RedirStatus(5);
                    listener.onMessage(status);
                    throw new IllegalStateException(
                            "ReDiR.continueRegistrationOnGetReception( ): Invalid phase: "
                                    + LookupState.stateName(operation.getState()));
                }
            } else { // This node's key is between two entries
                // The key lies between two entries, so the walk turns: this put is followed by the
                // downward walk in putSucceeded.
                if (operation.getState() == 1) {
                    // Put before starting the downward walk
                    operation.setState(4);
                    doPut(operation);
                } else if (operation.getState() == 2) {
                    short lower = operation.incrementLevel();
                    logInfo("ReDiR.continueRegistrationOnGetReception( ): Continuing the downward walk "
                            + "by doing a get (this node's dictionary key was "
                            + "NOT the highest or lowest key). Next level: "
                            + lower + ".");
                    try {
                        doGetAtLevel(operation, lower, operationId);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        finishOperation(new RedirStatus(
                                0), operation);
                        Reporter
                                .getInstance()
                                .report(
                                        44);
                    }
                } else {
                    // Status 5 is sent to the listener before this exception is thrown as well.
                    RedirStatus status = new RedirStatus(5);
                    listener.onMessage(status);
                    throw new IllegalStateException(
                            "ReDiR.continueRegistrationOnGetReception( ): Invalid phase: "
                                    + LookupState.stateName(operation.getState())
                                    + ", put-ID: " + operationId);
                }

            }
        }
    }
    

    /**
     * Logs a message at debug level
     * 
     * @param msg the message to print out
     */
    private void logInfo(String msg) {
        logger.debug(msg);
    }

    /**
     * Logs a message at warning level
     * 
     * @param msg the message to print out
     */
    private void logError(String msg) {
        logger.warning(msg);
    }

    public Counters getCounters() {
        return counters;
    }

}
