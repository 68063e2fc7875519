package com.ericsson.p2psip.turn;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordState;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.message.RLookup;
import com.ericsson.p2psip.tuning.SizeEstimate;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Sha1;

public abstract class ServiceDiscovery
{

  public static void findService(MessageContext context, Peer remotePeer, int serviceId, boolean lastHop)
  {
    Log log = context.getLog();
    log.logMethodEntry("ServiceDiscovery.findService( )");

    P2ppMessage message = new P2ppMessage(0, true, 26);

    Peer localPeer = context.getChord().getNodeId();
    int len = localPeer.getPeerId().getBitLength();
    PeerInfo peerInfo = new PeerInfo(0, len, localPeer.getPeerId().getBytes(), (short)len);

    message.attributes.addElement(peerInfo);

    int bubbleStormWeight = context.getConfig().getIntProperty("bubbleStormWeight");
    message.header.setWeight((short) bubbleStormWeight);
    
    message.addOption(new RLookup(0, serviceId));
    
    context.setRemotePeer(remotePeer);

    context.setStateCode(0);

    if (lastHop)
      message.setCompleted(lastHop);
   
    sendRequest(message, remotePeer, context);
    
    log.logMethodExit("ServiceDiscovery.findService( )");
  }

  public static int storeServicePointers(MessageContext context, double serviceProviderRatio, int serviceId)
  {
    ChordData chord = context.getChord();
    Log log = context.getLog();
    int numRecords = 0;
    Peer localPeer;
    String localPeerEndpoint;
    int maxLookups = 0;
    int networkSize = 0;
    ConfigData configData = context.getConfig();

    SizeEstimate sizeEstimate = chord.getRoutingTables().estimateNetworkSize(context);

    if (sizeEstimate != null)
    {
      networkSize = sizeEstimate.getNetworkSize();
    }

    if (networkSize > 0)
    {
      int numProviders = (int) (serviceProviderRatio * (double)networkSize);
      
      if (numProviders > 0)
      {
        log.debug("ServiceDiscovery.storeServicePointers( ): The local peer will become a "
                        + "service provider. Estimated network size: " + networkSize + ". Number of "
              + "service providers: " + numProviders);

        int weight = configData.getIntProperty("bubbleStormWeight");
        int lookupLimit = configData.getIntProperty("bubbleStormMaxLookups");
        maxLookups = (4 * networkSize) / (weight * lookupLimit);
        
        int replicationFactor = configData.getIntProperty("replicationFactor");
        
        if (replicationFactor > 0)
        {
          maxLookups /= (replicationFactor + 1);
        }
        
        numRecords = maxLookups / numProviders;
      }
    }

    int minRecords = configData.getIntProperty("defaultNumOfServRcrds");

    if ( numRecords < minRecords )
      numRecords = minRecords;

    localPeer = chord.getNodeId();
    localPeerEndpoint = "null";
    IPEndpoint endpoint = localPeer.getEndpoint();

    if (endpoint != null)
    {
      localPeerEndpoint = endpoint.toString();
    }

    if (log.getLevel() >= 5)
    {
      log.debug("ServiceDiscovery.storeServicePointers( ): " + numRecords + 
                    " pointers to the local peer will be stored. Peer-ID: " +
          localPeer.toHexString() + ", IPEndpoint: " + localPeerEndpoint);
    }

    // Set the records TTL to 10 minutes
    int ttl = 10 * 60 * 1000;

    for (int i = 1; i <= numRecords; i++)
    {
      String key = localPeer.getPeerId().toOctalString() + serviceId + i;
      ChordState.storeRecord(context,
          new ContactRecord(key, localPeer, serviceId, ttl), ttl);
    }

    // Start the refresh timer
    chord.startRefreshRecordsTimer();

    return numRecords;
  }
  
  public static void removeServicePointers(MessageContext context, int serviceId, int numRecords)
  {
    Log log = context.getLog();
    log.logMethodEntry("ServiceDiscovery.removeServicePointers( )");    
    ChordData chord = context.getChord();
    Peer localPeer = chord.getNodeId();
    PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);

    // Loop for all service records
    for (int i = 1; i <= numRecords; ++i)
    {
      String key = localPeer.getPeerId().toOctalString() + serviceId + i;

      P2ppMessage message = new P2ppMessage(0, true, 11);
      message.attributes.addElement(localPeerInfo);

      byte[] keyBytes = key.getBytes();
      byte[] idBytes = new byte[20];
      Sha1.computeSha1(keyBytes, keyBytes.length, idBytes);
      PeerID id = new PeerID(idBytes);
      ResourceObject resourceObject = new ResourceObject(0, false, (short) 1, idBytes, null, 20);
      message.resources.addElement(resourceObject);

      Peer remotePeer = chord.getRoutingTables().findNextHop(id, context, 11);

      if (remotePeer == null)
      {
        log.warning("ServiceDiscovery.removeServicePointers(): WARNING: Could not find a next hop peer for the ID.");
        continue;
      }

      context.setRemotePeer(remotePeer);

      context.setStateCode(0);

      log.debug("ServiceDiscovery.removeServicePointers( ): Sending RemoveObject " + i + "/" + numRecords + 
          " to remove a service " + " record.");
    
      sendRequest(message, remotePeer, context);
    }
    
    log.logMethodExit("ServiceDiscovery.removeServicePointers( )");    
  }
  
  public static void sendRequest(P2ppMessage message, Peer remotePeer, MessageContext context)
  {
    context.getLog().logMethodEntry("ServiceDiscovery.sendRequest( )");
    
    P2ppCore core = context.getChord().getScheduler(); 
    int method = -1;

    if (core != null)
    {
      int returnCode;
      returnCode = core.sendRequest(message, remotePeer, true).getResultCode();

      if ( returnCode != 1 )
      {
        throw new RuntimeException("ServiceDiscovery.sendRequest( ): " +
            "WARNING: Could not send a " + message.getMethodName() + " request.");
      }

      Log.createDefault().debug("ServiceDiscovery.sendRequest( ): A "
        + message.getMethodName() + " request was "
        + "sent.");
    }
    else
      throw new NullPointerException("ServiceDiscovery.sendRequest( ): core is NULL!");
 
    context.getLog().logMethodExit("ServiceDiscovery.sendRequest( )");
  }
}
