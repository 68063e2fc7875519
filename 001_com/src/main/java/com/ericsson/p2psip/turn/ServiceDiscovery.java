/*
 * Static helpers that look up, publish and remove service records in the Chord overlay through the
 * context's core. findService sends a BUBBLE_STORM lookup for a service id. storeServicePointers
 * publishes a number of ContactRecords for the local peer, derived from the network size estimate.
 * removeServicePointers rebuilds the same record keys, hashes them and sends a REMOVE_OBJECT for
 * each to the responsible peer. Each send first sets the destination and message direction on the
 * shared context, then goes through sendRequest, which throws if the core is missing or does not
 * return 1.
 */
package com.ericsson.p2psip.turn;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordState;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Sha1;

public abstract class ServiceDiscovery
{

  public static void findService(ChordStateContext context, Peer remotePeer, int serviceId, boolean lastHop)
  {
    P2pSipLogger log = context.getLogger();
    log.enter("ServiceDiscovery.findService( )");

    P2ppMessage message = new P2ppMessage(0, true, P2ppConstants.BUBBLE_STORM);

    Peer localPeer = context.getChordData().getLocalPeerData();
    int len = localPeer.getPeerID().getLength();
    // The local peer's id bytes go into a PeerInfo, with the id length passed both as an int and
    // as a short.
    PeerInfo peerInfo = new PeerInfo(0, len, localPeer.getPeerID().getBytes(), (short)len);

    message.peerInfos.addElement(peerInfo);

    int bubbleStormWeight = context.getConfigData().getIntProperty("bubbleStormWeight");
    // The configured bubbleStormWeight becomes the message TTL, cast to short.
    message.commonHeader.ttl((short) bubbleStormWeight);
    
    message.setRLookup(new RLookup(0, serviceId));
    
    context.setDestination(remotePeer);

    context.setMessageDirection(0);

    // Only for the last hop is the server-port flag set, to true; otherwise the message keeps its
    // default.
    if (lastHop)
      message.setSendOnServerPort(lastHop);
   
    sendRequest(message, remotePeer, context);
    
    log.exit("ServiceDiscovery.findService( )");
  }

  public static int storeServicePointers(ChordStateContext context, double serviceProviderRatio, int serviceId)
  {
    ChordData chord = context.getChordData();
    P2pSipLogger log = context.getLogger();
    int numRecords = 0;
    Peer localPeer;
    String localPeerEndpoint;
    int maxLookups = 0;
    int networkSize = 0;
    ConfigData configData = context.getConfigData();

    SizeEstimate sizeEstimate = chord.getRoutingTable().estimateNetworkSize(context);

    if (sizeEstimate != null)
    {
      networkSize = sizeEstimate.getSize();
    }

    if (networkSize > 0)
    {
      // The product is truncated to int, so a small ratio or network can give zero providers, e.g.
      // 0.01 × 50 = 0.5 → 0. In that case the computation is skipped and numRecords falls back to
      // the configured minimum below.
      int numProviders = (int) (serviceProviderRatio * (double)networkSize);
      
      if (numProviders > 0)
      {
        log.debug("ServiceDiscovery.storeServicePointers( ): The local peer will become a "
                        + "service provider. Estimated network size: " + networkSize + ". Number of "
              + "service providers: " + numProviders);

        int weight = configData.getIntProperty("bubbleStormWeight");
        int lookupLimit = configData.getIntProperty("bubbleStormMaxLookups");
        // Example: networkSize 1000, weight 5 and lookupLimit 4 give 4000 / 20 = 200 lookups.
        // replicationFactor 1 halves that to 100, and with 10 providers numRecords = 10. weight
        // and lookupLimit must be non-zero, since this is integer division.
        maxLookups = (4 * networkSize) / (weight * lookupLimit);
        
        int replicationFactor = configData.getIntProperty("replicationFactor");
        
        if (replicationFactor > 0)
        {
          maxLookups /= (replicationFactor + 1);
        }
        
        numRecords = maxLookups / numProviders;
      }
    }

    // defaultNumOfServRcrds acts as a floor, and it is also the count used when there is no size
    // estimate.
    int minRecords = configData.getIntProperty("defaultNumOfServRcrds");

    if ( numRecords < minRecords )
      numRecords = minRecords;

    localPeer = chord.getLocalPeerData();
    localPeerEndpoint = "null";
    IPEndpoint endpoint = localPeer.getIpEndpoint();

    if (endpoint != null)
    {
      localPeerEndpoint = endpoint.toString();
    }

    if (log.checkLevel() >= 5)
    {
      log.debug("ServiceDiscovery.storeServicePointers( ): " + numRecords + 
                    " pointers to the local peer will be stored. Peer-ID: " +
          localPeer.toHexString() + ", IPEndpoint: " + localPeerEndpoint);
    }

    // Set the records TTL to 10 minutes
    int ttl = 10 * 60 * 1000;

    for (int i = 1; i <= numRecords; i++)
    {
      // The key is the peer id in hex, followed by serviceId and i as decimal text.
      // removeServicePointers builds the same keys, so passing it this method's return value with
      // the same serviceId covers every record stored here.
      String key = localPeer.getPeerID().toHexStringWithoutSpaces() + serviceId + i;
      ChordState.publishResource(context,
          new ContactRecord(key, localPeer, serviceId, ttl), ttl);
    }

    // Start the refresh timer
    chord.startRefreshResourceRecordsTimer();

    // Returns the count actually published, after the floor is applied.
    return numRecords;
  }
  
  public static void removeServicePointers(ChordStateContext context, int serviceId, int numRecords)
  {
    P2pSipLogger log = context.getLogger();
    log.enter("ServiceDiscovery.removeServicePointers( )");    
    ChordData chord = context.getChordData();
    Peer localPeer = chord.getLocalPeerData();
    PeerInfo localPeerInfo = ChordUtils.createPeerInfoWithAddress(context);

    // Loop for all service records
    for (int i = 1; i <= numRecords; ++i)
    {
      String key = localPeer.getPeerID().toHexStringWithoutSpaces() + serviceId + i;

      P2ppMessage message = new P2ppMessage(0, true, P2ppConstants.REMOVE_OBJECT);
      message.peerInfos.addElement(localPeerInfo);

      // The key's bytes are hashed with SHA-1 into a 20-byte id, which both names the resource
      // object and picks the responsible peer.
      byte[] keyBytes = key.getBytes();
      byte[] idBytes = new byte[20];
      Sha1.computeSha1(keyBytes, keyBytes.length, idBytes);
      PeerID id = new PeerID(idBytes);
      ResourceObject resourceObject = new ResourceObject(0, false, (short) 1, idBytes, null, 20);
      message.resourceObjects.addElement(resourceObject);

      Peer remotePeer = chord.getRoutingTable().findRemotePeerResponsibleFor(id, context, P2ppConstants.REMOVE_OBJECT);

      // With no route for this id, the record is skipped and the loop goes on to the next one.
      if (remotePeer == null)
      {
        log.warning("ServiceDiscovery.removeServicePointers(): WARNING: Could not find a next hop peer for the ID.");
        continue;
      }

      context.setDestination(remotePeer);

      context.setMessageDirection(0);

      log.debug("ServiceDiscovery.removeServicePointers( ): Sending RemoveObject " + i + "/" + numRecords + 
          " to remove a service " + " record.");
    
      // An exception from sendRequest leaves the loop, so the remaining records are not sent.
      sendRequest(message, remotePeer, context);
    }
    
    log.exit("ServiceDiscovery.removeServicePointers( )");    
  }
  
  public static void sendRequest(P2ppMessage message, Peer remotePeer, ChordStateContext context)
  {
    context.getLogger().enter("ServiceDiscovery.sendRequest( )");
    
    P2ppCore core = context.getChordData().getCore(); 
    int method = -1;

    if (core != null)
    {
      int returnCode;
      // The result must be exactly 1; any other value throws a RuntimeException, and a null core
      // throws a NullPointerException. Callers therefore see failures only as unchecked
      // exceptions, and the exit log is written only on success.
      returnCode = core.sendRequest(message, remotePeer, true).getResult();

      if ( returnCode != 1 )
      {
        throw new RuntimeException("ServiceDiscovery.sendRequest( ): " +
            "WARNING: Could not send a " + message.getRequestTypeAsStr() + " request.");
      }

      P2pSipLogger.getInstance().debug("ServiceDiscovery.sendRequest( ): A "
        + message.getRequestTypeAsStr() + " request was "
        + "sent.");
    }
    else
      throw new NullPointerException("ServiceDiscovery.sendRequest( ): core is NULL!");
 
    context.getLogger().exit("ServiceDiscovery.sendRequest( )");
  }
}
