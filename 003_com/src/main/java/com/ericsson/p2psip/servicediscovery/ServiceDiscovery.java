package com.ericsson.p2psip.servicediscovery;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordState;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

public abstract class ServiceDiscovery {

    /**
     * This method creates and sends a FindService message.
     * 
     * @param kind
     *            the value of the Kind header of the RLookup-TLV.
     * @param serverPort
     *            A boolean variable indicating if the service discover should
     *            be performed using the P2ps server port or the client port.
     */
    public static void findService(ChordStateContext context, Peer target,
                                   int kind, boolean serverPort) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ServiceDiscovery.findService( )");
        // create a P2ppMessage data structure (FindService)
        P2ppMessage fs = new P2ppMessage(
                0,
                true,
                P2ppConstants.BUBBLE_STORM);

        // add a PeerInfo TLV for the source peer
        Peer localPeerData = context.getChordData().getLocalPeerData();
        int peerIDLen = localPeerData.getPeerID().getLength();
        PeerInfo sourcePi = new PeerInfo(0,
                                         peerIDLen,
                                         localPeerData.getPeerID().getBytes(),
                                         (short)peerIDLen);
        fs.peerInfos.addElement(sourcePi);

        int weight = context.getConfigData().getIntProperty(
                                                            "bubbleStormWeight");
        // The bubbleStormWeight property is reused as the TTL; it is cast to short, so values
        // above 32767 wrap.
        fs.commonHeader.ttl((short)weight);
        // add an RLookup TLV containing the Kind.
        RLookup rLookup = new RLookup(0, kind);
        fs.setRLookup(rLookup);
        // send the request
        context.setDestination(target);
        context.setMessageDirection(0);

        // The flag is only set when true, leaving the message's default port choice otherwise.
        if (serverPort) {
            fs.setSendOnServerPort(serverPort);
        }
        sendRequest(fs, target, context);

        logger.exit("ServiceDiscovery.findService( )");
    }

    /**
     * This method decides if the local peer should store pointers to itself.
     * This must be done when the peer becomes a service provider for a certain
     * kind of services under the assumption that fcAllServers is a good upper
     * limit for the number of all servers in the network. If it is decided that
     * the local peer will become a server, the total number of service records
     * to be stored is computed and pointers to the local peer will be stored in
     * the network.
     * 
     * @param fcAllServers
     *            the portion of peers in the network that are service
     *            providers.
     * @param kind
     *            an int indicating the kind of services this peer is going to
     *            provide.
     * 
     * @return the number of pointers stored on the network.
     */
    public static int storeServicePointers(ChordStateContext context,
                                           double fcAllServers, int kind) {
        // get configuration data
        ChordData data = context.getChordData();
        P2pSipLogger logger = context.getLogger();
        int numberOfMyRecords = 0;
        ConfigData cfgData = context.getConfigData();

        // get the estimated network size
        SizeEstimate est = data.getRoutingTable().estimateNetworkSize(context);
        // A null estimate is treated like size 0, which skips the provider computation and falls
        // back to the configured default count.
        int networkSize = 0;
        if (est != null) {
            networkSize = est.getSize();
        }

        // if the estimated network size is > 0
        if (networkSize > 0) {
            // calculate the possible number of service providers
            int numberOfServers = (int)(fcAllServers * networkSize);
            // if this estimated number of service providers is > 0 then
            if (numberOfServers > 0) {
                // the local peer decides to be such a provider
                logger
                        .debug(
                               "ServiceDiscovery.storeServicePointers( ): "
                                       + "The local peer will become a service provider. Estimated network size: "
                                       + networkSize
                                       + ". Number of service providers: "
                                       + numberOfServers
                               );
                // compute the total number of pointers to be stored in the
                // network.
                int weight = cfgData.getIntProperty("bubbleStormWeight");
                int lookupsRequired = cfgData.getIntProperty("bubbleStormMaxLookups");
                // Integer division happens before the cast. For networkSize 1000,
                // bubbleStormMaxLookups 4 and bubbleStormWeight 10, this gives 4000 / 40 = 100
                // records; a zero in either property throws ArithmeticException.
                int numberOfAllRecords = 4 * networkSize / (lookupsRequired * weight);

                int replicationFactor = cfgData.getIntProperty("replicationFactor");
                // if replication is enabled then modify the value
                // calculated above
                if (replicationFactor > 0)
                {
                    // Each record is also stored on replicationFactor replicas, so fewer originals
                    // are needed; with 100 records and factor 3, 100 / 4 = 25.
                    numberOfAllRecords = numberOfAllRecords / (replicationFactor + 1);
                }

                // compute the number of my records
                numberOfMyRecords = numberOfAllRecords / numberOfServers;

            }
        }

        // If the calculated number of pointers is less than the minimum set in
        // the configuration data or the estimated network size is zero or the
        // fcAllServers value passed to this method is zero then the minimum
        // number of pointers that should be set is used.
        int defaultNumberOfServiceRecords = cfgData.getIntProperty("defaultNumOfServRcrds");
        // The configured default is a floor, so a peer always publishes at least that many
        // pointers even without a usable estimate.
        if (numberOfMyRecords < defaultNumberOfServiceRecords)
        {
            numberOfMyRecords = defaultNumberOfServiceRecords;
        }

        Peer localPeerData = data.getLocalPeerData();
        IPEndpoint temp = localPeerData.getIpEndpoint();
        String ipStr = "null";
        if (temp != null)
        {
            ipStr = temp.toString();
        }

        if (logger.checkLevel() >= 5)
        {
            String str = "ServiceDiscovery.storeServicePointers( ): "
                    + numberOfMyRecords + " pointers to the local peer will be "
                    + "stored. Peer-ID: " + localPeerData.toHexString()
                    + ", IPEndpoint: " + ipStr;
            logger.debug(str);
        }

        // now store all the pointers
        for (int i = 1; i <= numberOfMyRecords; i++) {
            // The ID is the peer ID in hex followed by the kind and the index 1..n.
            // removeServicePointers rebuilds the same strings, so both must keep this format and
            // start at 1.
            String id = localPeerData.getPeerID().toHexStringWithoutSpaces()
                    + kind + i;
            // Both the record lifetime and the publish lifetime are 600000; the refresh timer
            // started below must republish within that interval.
            ContactRecord rr = new ContactRecord(id, localPeerData, kind, 600000);
            ChordState.publishResource(context, rr, 600000);
        }

        data.startRefreshResourceRecordsTimer();

        return numberOfMyRecords;
    }

    /**
     * This method creates and sends a RemoveResource message in order to remove
     * previously stored service pointers. This method should be called if the
     * local peer stops providing a kind of services.
     */
    public static void removeServicePointers(ChordStateContext context,
                                              int kind, int count) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ServiceDiscovery.removeServicePointers( )");
        // get configuration data
        ChordData data = context.getChordData();
        // get the local peer data
        Peer localPeerData = data.getLocalPeerData();
        // create the PeerInfo element to be added to the message(s) (RemoveObj)
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);

        for (int i = 1; i <= count; i++) {
            String id = localPeerData.getPeerID().toHexStringWithoutSpaces()
                    + kind + i;

            // create the remove message
            P2ppMessage removeObj = new P2ppMessage(
                    0,
                    true,
                    P2ppConstants.REMOVE_OBJECT);

            // add a peer info
            removeObj.peerInfos.addElement(pi);

            // getBytes() uses the platform default charset; it must match how the stored IDs were
            // hashed for the IDs to agree.
            byte[] idBytes = id.getBytes();
            // The 20-byte buffer matches the SHA-1 digest size; the resource ID is the hash of the
            // same string used when the pointer was stored.
            byte[] hash = new byte[20];
            SecureHashAlgorithm.computeMessageDigest(idBytes, idBytes.length,
                                                     hash);
            PeerID resourceID = new PeerID(hash);
            ResourceObject resObj = new ResourceObject(0, false, (short)1,
                    hash, null, 20);
            removeObj.resourceObjects.addElement(resObj);
            // send the request to the peer responsible for the resource in
            // order to remove the stored record.
            // Find a next hop
            Peer target = data.getRoutingTable().findRemotePeerResponsibleFor(
                                                                              resourceID, context,
                                                                              P2ppConstants.REMOVE_OBJECT);
            // Pointers with no reachable next hop are only logged and skipped; the loop continues
            // with the remaining indices.
            if (target == null) {
                logger.warning("ServiceDiscovery.removeServicePointers(): "
                        + "WARNING: Could not find a next hop peer for the ID.");
            }
            else {
                // send the request
                context.setDestination(target);
                context.setMessageDirection(0);
                logger.debug("ServiceDiscovery.removeServicePointers( ): Sending RemoveObject "
                        + i + "/" + count
                        + " to remove a service "
                        + " record."
                       );
                sendRequest(removeObj, target, context);
            }
        }
        logger.exit("ServiceDiscovery.removeServicePointers( )");
    }

    /**
     * Throws RuntimeException when the send result is not 1 and NullPointerException when there is
     * no core, so one failed send aborts the caller's loop.
     */
    public static void sendRequest(P2ppMessage request, Peer target,
                                   ChordStateContext context) {
        context.getLogger().enter("ServiceDiscovery.sendRequest( )");
        int result = -1;
        P2ppCore core = context.getChordData().getCore();
        if (core != null) {
            result = core.sendRequest(request, target, true).getResult();
            if (result != 1)
            {
                throw new RuntimeException("ServiceDiscovery.sendRequest( ): WARNING: "
                        + "Could not send a " + request.getRequestTypeAsStr()
                        + " request."
                );
            }
            else {
                P2pSipLogger.getInstance().debug(
                                                 "ServiceDiscovery.sendRequest( ): A "
                                                         + request.getRequestTypeAsStr()
                                                         + " request was "
                                                         + "sent."
                                                );
            }
        }
        else {
            throw new NullPointerException(
                    "ServiceDiscovery.sendRequest( ): core is NULL!");
        }
        context.getLogger().exit("ServiceDiscovery.sendRequest( )");
    }

}
