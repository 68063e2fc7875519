package com.ericsson.p2psip.service;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordState;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.selftuning.SizeEstimate;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.P2ppCore;

/**
 * This class provides functionality to find and store services.
 */
public abstract class ServiceDiscovery 
{

    // ========================================================================
    //
    //   P U B L I C    M E T H O D S
    //
    // ========================================================================
    /**
     * Method that is used for service discovery. It generates a service
     * lookup message and sends it to the given peer.
     * 
     * @param context State machine context.
     * @param requestedResource The peer the request is sent to
     * @param serviceID The service ID to look up
     * @param usePeerAdjacencyList Whether the request is sent on the server port
     */
    public static void findService(
        final ChordStateContext context,
        final Peer requestedResource,
        final int serviceID,
        final boolean usePeerAdjacencyList )
    {
        P2pSipLogger log = context.getLogger();
        log.enter( "ServiceDiscovery.findService( )" );
        
        P2ppMessage p2ppMessage = new P2ppMessage(
            0,
            true, 
            P2ppConstants.BUBBLE_STORM );
        

        ChordData chord = context.getChordData();
        Peer localPeer = chord.getLocalPeerData();
        
        PeerID pid = localPeer.getPeerID();
        int pidLength = pid.getLength();
        
        // The ID length is passed twice, the second time cast to short, so a length above 32767
        // would wrap in that field.
        PeerInfo sourcePeerInfo = new PeerInfo(
            0,
            pidLength, 
            localPeer.getPeerID().getBytes(), 
            (short)pidLength );
       
        p2ppMessage.peerInfos.addElement( sourcePeerInfo );

        // The lookup TTL reuses the bubbleStormWeight setting, which also sizes the record count
        // in storeServicePointers. The short cast wraps values above 32767.
        int ttl = context.getConfigData().getIntProperty( "bubbleStormWeight" );
        p2ppMessage.commonHeader.ttl( (short) ttl );
        p2ppMessage.setRLookup( new RLookup( 0, serviceID ) );

        // Set the destination peer
        context.setDestination( requestedResource );

        // Set the CB SEQ
        context.setMessageDirection( 0 );
        
        // Send APP request on server port
        if( usePeerAdjacencyList )
        {
            // Only a true flag is applied, so false leaves whatever port choice the message
            // carries by default.
            p2ppMessage.setSendOnServerPort( usePeerAdjacencyList );
        }
            
        // sendRequest throws when no transport exists or the send fails. Nothing here catches it,
        // so log.exit is skipped on that path.
        sendRequest( p2ppMessage, requestedResource, context );
        
        log.exit( "ServiceDiscovery.findService( )" );
    }
    
    
    
    /**
     * If the local peer is a service provider, then it publishes a number
     * of service records pointing to the local peer into the overlay.
     * 
     * The number of service records is derived from the estimated network
     * size and divided among the service providers: more service providers
     * lead to fewer service records per provider.
     * 
     * This number is further reduced if the service record replication
     * is enabled. It is never less than the configured default.
     * 
     * @param context State machine context.
     * @param servProvidersRatio The share of peers that are service providers
     * @param serviceID The service ID
     * @return The number of service records stored
     */
    public static int storeServicePointers(
        final ChordStateContext context,
        final double servProvidersRatio,
        final int serviceID )
    {
        ChordData chord = context.getChordData();
        int numberOfServRcrds = 0;
        P2pSipLogger log = context.getLogger();
        ConfigData config = context.getConfigData();
        SizeEstimate numberOfPeers =
            chord.getRoutingTable().estimateNetworkSize( context );

        int netSize = 0;
        // A null estimate leaves netSize at 0, so only the configured default count is stored.
        if( numberOfPeers != null )
        {
            netSize = numberOfPeers
                .getSize();
        }
        if( netSize > 0 )
        {
            // The cast truncates toward zero. A ratio of 0.01 in a network of 50 peers gives 0
            // providers, and then the default count is used.
            int servProviders = (int)(servProvidersRatio * netSize);
            if( servProviders > 0 )
            {
                // This peer is a service provider -> store service records
                String localPeerInfo =
                    "ServiceDiscovery.storeServicePointers( ): The local peer "
                    + "will become a service provider. Estimated network size: "
                    + netSize + ". Number of service providers: " 
                    + servProviders;
                log.info( localPeerInfo );
                
                // Number of service records = 
                //    (4 * estimated network size) /
                //    (bubbleStormWeight * bubbleStormMaxLookups)
                
                int queries = 2;
                int bubbleStormWeight = 
                    config.getIntProperty( "bubbleStormWeight" );
                int bubbleStormMaxLookups =
                    config.getIntProperty( "bubbleStormMaxLookups" );
                
                // Both settings must be nonzero, otherwise the division below throws
                // ArithmeticException.
                int denom = bubbleStormWeight * bubbleStormMaxLookups;
                // Every step uses integer division. Example: netSize 1000, weight 10 and max
                // lookups 20 give 4000 / 200 = 20. A replicationFactor of 1 halves that to 10, and
                // 5 providers leave 2, which the default may then raise.
                numberOfServRcrds = (queries * netSize * 2) / denom;
                
                // Reduce the number of service records if
                // the service record replication is enabled
                int replicationFactor =
                    config.getIntProperty( "replicationFactor" );
                // A zero or negative factor leaves the count unchanged. A factor N divides it by N
                // + 1.
                if( replicationFactor > 0 )
                {
                    numberOfServRcrds /= (replicationFactor + 1);
                }
                
                // Divide the records among the service providers
                numberOfServRcrds /= servProviders;
            }
        }
        // Set the default number of service records for a local peer
        // if the number of service records is less than the default number
        //
        numberOfServRcrds = Math.max(
            numberOfServRcrds, 
            config.getIntProperty( "defaultNumOfServRcrds" ) );
        
        // -------------------------------------------------------------------
        //
        //  D O    P U B L I S H   A N D   I N S E R T
        //
        // -------------------------------------------------------------------
        Peer localPeer = chord.getLocalPeerData();

        IPEndpoint ipEndpoint = localPeer.getIpEndpoint();
        String ipAsStr = "null";
        if( ipEndpoint != null )
        {
            ipAsStr = ipEndpoint.toString();
        }
        // The message is built only at log level 5 or above, so lower levels skip the string work.
        if( log.checkLevel() >= 5 )
        {
            StringBuilder sb = new StringBuilder( );
            sb.append( "ServiceDiscovery.storeServicePointers( ): " );
            sb.append( numberOfServRcrds );
            sb.append( " pointers to the local peer will be " );
            sb.append( "stored. Peer-ID: " );
            sb.append( localPeer.toHexString( ) );
            sb.append( ", IPEndpoint: " );
            sb.append( ipAsStr );
            log.info( sb.toString( ) );
        }
        
        // Indices run from 1 to N. removeServicePointers rebuilds the names the same way, so the
        // name format and the returned count must stay in step with it.
        for( int i = 1; i <= numberOfServRcrds; i++ )
        {            
            // Service name = localPeerID + serviceID + index
            StringBuilder sb = new StringBuilder( );
            sb.append( localPeer.getPeerID().toHexStringWithoutSpaces( ) );
            sb.append( serviceID );
            sb.append( i );
            String name = sb.toString( );            
            // Start the PUT/STORE process
            ChordState.publishResource(
                context, 
                new ContactRecord(
                    name, 
                    localPeer, 
                    serviceID, 
                    600000 ), 
                600000 );
        }
        // We have stored a resource record.
        // Start the refresh timer
        chord.startRefreshResourceRecordsTimer( );
        
        // This is at least the configured default. It is the count removeServicePointers needs as
        // numRecords to reach every stored name.
        return numberOfServRcrds;
    }
    
    
    
    /**
     * This method sends one removal request for each service record
     * pointing to the local peer.
     *
     * @param context State machine context
     * @param serviceID The service ID
     * @param numRecords The number of service records for the local peer
     * in the overlay. If 0 (zero) records were passed, then nothing is sent.
     */
    public static void removeServicePointers( 
        final ChordStateContext context,
        final int serviceID,
        final int numRecords )
    {
        P2pSipLogger log = context.getLogger( );
        log.enter( "ServiceDiscovery.removeServicePointers( )" );
        
        ChordData chord = context.getChordData();
        Peer localPeer = chord.getLocalPeerData();
        // One source PeerInfo is shared by every removal message in the loop.
        PeerInfo sourcePeerInfo = ChordUtils.createPeerInfoWithAddress( context );
        
        for( int i = 1; i <= numRecords; i++ )
        {
            // Service name = localPeerID + serviceID + index
            StringBuilder sb = new StringBuilder( );
            sb.append( localPeer.getPeerID().toHexStringWithoutSpaces( ) );
            sb.append( serviceID );
            sb.append( i );
            String name = sb.toString( );
            
            // Construct the request message
            P2ppMessage p2ppMessage = new P2ppMessage(
                0, 
                true,
                P2ppConstants.REMOVE_OBJECT );
        
            p2ppMessage.peerInfos.addElement( sourcePeerInfo );
            
            // Compute key by hashing the name
            byte[] nameInBytes = name.getBytes( );
            // The digest is written into this 20-byte buffer, which is also the key length sent in
            // the ResourceObject.
            byte[] key = new byte[20];
            SecureHashAlgorithm.computeMessageDigest( 
                nameInBytes, nameInBytes.length, key );
            // Wrapping the key as a PeerID lets the finger table route to the peer responsible for
            // the hash of the name.
            PeerID keyWrapper = new PeerID( key );
        
            
            // We have only one resource to remove, set NUM=1
            ResourceObject resourceObject =
                new ResourceObject(
                 0, false, 
                 (short) 1, key, null, key.length );
            
            p2ppMessage.resourceObjects.addElement( resourceObject );
        
            // Find next hop based on resource ID
            Peer nextHopPeer = chord.getRoutingTable(
                ).findRemotePeerResponsibleFor(
                    keyWrapper,
                    context,
                    P2ppConstants.REMOVE_OBJECT );
                
            // Without a next hop, this record is skipped with a warning and never retried. The
            // loop goes on with the next index.
            if( nextHopPeer == null )
            {
                String warning =
                    "ServiceDiscovery.removeServicePointers(): WARNING: "
                    + "Could not find a next hop peer for the ID.";
                log.warning( warning );
            }
            else
            {
                // Remember the destination peer of this request
                context.setDestination( nextHopPeer );

                // First request
                context.setMessageDirection( 0 );
                StringBuilder infoString = new StringBuilder( );
                infoString.append( "ServiceDiscovery.removeServicePointers( ): " );
                infoString.append( "Sending RemoveObject " );
                infoString.append( i );
                infoString.append( "/" );
                infoString.append( numRecords );
                infoString.append( " to remove a service " );
                infoString.append( " record." );
                log.info( infoString.toString( ) );
                // A failed send throws and ends the loop, so later records are not removed.
                sendRequest( p2ppMessage, nextHopPeer, context );
            }
            
        }
        log.exit( "ServiceDiscovery.removeServicePointers( )" );
    }
    
     /**
     * Send a request to the given peer.
     * 
     * @param queryMessage The request message.
     * @param remotePeer The peer the request is sent to.
     * @param context State machine context.
     * @throws NullPointerException if there is no core to send with
     * @throws RuntimeException if the request could not be sent
     */
    public static void sendRequest(
        final P2ppMessage queryMessage,
        final Peer remotePeer,
        final ChordStateContext context )
    {
        context.getLogger().enter( "ServiceDiscovery.sendRequest( )" );
                
        P2ppCore core = context.getChordData().getCore();
        
        // This explicit check makes a missing transport fail with a named message, instead of a
        // NullPointerException deeper in the call.
        if( core == null )
            throw new NullPointerException( "ServiceDiscovery.sendRequest( ): core is NULL!" );
    
        // Only a result of 1 counts as sent. Any other result throws.
        if( core.sendRequest(
            queryMessage,
            remotePeer,
            true ).getResult() == 1 )
        {
            P2pSipLogger.getInstance().info(
                "ServiceDiscovery.sendRequest( ): A "
                + queryMessage.getRequestTypeAsStr()
                + " request was sent." );
        }
        else
        {
            throw new RuntimeException(
                "ServiceDiscovery.sendRequest( ): "
                + "WARNING: Could not send a "
                + queryMessage.getRequestTypeAsStr()
                + " request." );
        }
       
        // This is reached only after a successful send.
        context.getLogger().exit( "ServiceDiscovery.sendRequest( )" );
    }
}
