package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.CrawlerData;
import com.ericsson.p2psip.p2ppparser.CrawlerFailed;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyQueue;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.util.Vector;

/**
 *  Sends, forwards and records DHT crawler requests.
 *
 */

public class DhtCrawler {

  private Logger log = Logger.getInstance( );

  /**
   * Results are held in arrival order, and both successes and failures go into this one vector.
   */
  private Vector results;

  private int sentCount;
  private int receivedCount;
  private int errorCount;
  private String status;

  private MyQueue recentRequests;

  public static final int DROPPED_NULL_NEIGHBOR = 0;
  public static final int DROPPED_TTL_EXCEEDED = 1;
  public static final int SUCCESS = 2;
  public static final int DROPPED_SEND_ERROR = 3;
  public static final int TIMEOUT = 4;
  public static final int DROPPED_LOOPING = 5;
  public static final int UNKNOWN_RESULT = 6;

  /**
   * This array is static, so every instance shares it and each constructor zeroes it again; its
   * six slots follow the result codes below UNKNOWN_RESULT.
   */
  private static int[] dropCounts = new int[6];
  public Vector testPeerIds;

  public static final String describeResult( int rslt ) {
    String str = "";
    switch ( rslt ) {
      case DROPPED_NULL_NEIGHBOR:
        str = "dropped due to null neighbor";
        break;
      case DROPPED_TTL_EXCEEDED:
        str = "dropped since TTL was exceeded";
        break;
      case SUCCESS:
        str = "crawler was successful";
        break;
      case DROPPED_SEND_ERROR:
        str = "dropped due to send error";
        break;
      case TIMEOUT:
        str = "timeout";
        break;
      case DROPPED_LOOPING:
        str = "dropped since looping";
        break;
      default:
        str = "unknown";
    }

    return str;
  }

  public DhtCrawler( ) {
    results = new Vector( );
    sentCount = 0;
    receivedCount = 0;
    errorCount = 0;
    // This holds the crawler requests most recently forwarded or dropped for hop count, and it is
    // used to detect loops.
    recentRequests = new MyQueue( 10 );
    status = "unknown";

    for ( int i = 0; i < 6; i++ ) {
      dropCounts[i] = 0;
    }

    // The order of these test peers fixes the counter slots; counter i counts test peer i, so
    // adding or reordering entries shifts every report.
    testPeerIds = new Vector( );
    addTestPeer( "sip:bogus1@p2psip.net" );
    addTestPeer( "sip:foo2@overlay.com" );
    addTestPeer( "sip:bar3@network.fi" );
    addTestPeer( "sip:test4@foobar.org" );
    addTestPeer( "sip:invalid5@bogus.se" );
    addTestPeer( "sip:bogus6@overlay.com" );
    addTestPeer( "sip:foo7@network.fi" );
    addTestPeer( "sip:bar8@foobar.org" );
    addTestPeer( "sip:test9@bogus.se" );
    addTestPeer( "sip:invalid10@p2psip.net" );
  }

  private void addTestPeer( String id ) {
    // This uses the platform default charset, so the bytes and hash of a non-ASCII ID can differ
    // between hosts.
    byte[] data = id.getBytes( );
    byte[] hash = new byte[20];
    SecureHashAlgorithm.computeMessageDigest( data, data.length, hash );
    PeerID peerid = new PeerID( hash, hash.length );
    testPeerIds.addElement( peerid );
  }

  /**
   *  This method starts a DHT crawler. It creates an abstract
   *  representation of the local peer and the timestamp. Then it sends
   *  the first crawler messsage either to the successor or predecessor
   *  depending on the direction parameter.
   *
   * @param ctx  the context where this crawler is created
   * @param dir  the initial direction of the crawler
   * @return 1 if the crawler was sent successfully, otherwise 2.
   */

  public int startCrawler( StateContext ctx, byte dir ) {
    PeerInfo pi = ChordUtils.createLocalPeerInfo( ctx );

    int rslt = SUCCESS;

    // Type 17 is the crawler request; the transaction lookup in receiveTimeout and
    // sendCrawlerError's type 18 rely on it.
    P2ppMessage msg = new P2ppMessage( 0, true, 17 );
    // Over unreliable transport the peer info also carries ICE address info, which is added before
    // the first address is read below.
    if ( ctx.getConfig( ).isUnreliableTransport( ) ) {
      pi.add( IceUtils.createAddressInfo( ctx ) );
    }
    msg.peerInfos.addElement( pi );

    long tm = Clock.now( );

    int ttl = ctx.getConfig( ).getIntProperty( "dhtCrawlerTtl" );
    // The first address info becomes the return address that sendCrawlerError later uses to reach
    // this originator.
    msg.crawlerData =
      new CrawlerData( 1, tm, ttl, pi.getFirstAddressInfo( ), dir );

    // The originator counts its own test peers before sending, so its record table is included in
    // the totals.
    updateNeighborCounters( msg, ctx );
    rslt = sendCrawlerRequest( msg, ctx, dir );

    if ( rslt != DhtCrawler.SUCCESS ) {
      log.log( "DHTCrawler.sendCrawler( ): " +
               "WARNING: Could not send a periodic DHT crawler message!",
               2 );

      ctx.getChord( ).showMessage( "Sending of DHT Crawler failed: " + describeResult( rslt ) );
      sendCrawlerError( msg, ctx, rslt, getCrawlerTarget( dir, ctx ), status );
      // Callers get 1 or 2 here, not the DhtCrawler result codes.
      rslt = 2;
    } else {
      log.log( "DHTCrawler.sendCrawler( ): " +
               "A periodic DHT crawler message was sent to the first successor.",
               5 );

      ctx.getChord( ).showTextWithLevel(
        "A DHT Crawler message was initiated.", 3, "Crawler" );
      sentCount++;
      rslt = 1;
    }

    return rslt;
  }

  /** Gets the target of a Crawler request.
   * If the direction is 1 (next), this method returns the successor;
   * otherwise the predecessor is returned.
   * A null parameter is NOT safe.
   */
  private static Peer getCrawlerTarget( byte direction, StateContext ctx ) {

    Logger log = ctx.getLogger( );
    Peer target = null;
    // Any value other than 1 selects the predecessor.
    if ( direction == 1 ) {
      target = ctx.getChord( ).getFingerTable( ).getSuccessor( );
    } else {
      target = ctx.getChord( ).getFingerTable( ).getPredecessor( );
    }
    if ( target == null ) {
      log.error( "DHTCrawler.getCrawlerTarget( ): target is NULL!" );
    } else if ( target.getIpEndpoint( ) == null ) {
      log.error( "DHTCrawler.getCrawlerTarget( ): target.getIPEndpoint( ) is NULL!" );
    }
    return target;
  }

  /**
   *  Method sendCrawler( ) sends the crawler request to the successor or
   *  predecessor using the transport of the chord.
   *
   * @param msg the crawler request
   * @param ctx the context of the DHT crawler
   * @param direction The direction where the request is sent.
   * @return a result code
   */

  private static int sendCrawlerRequest( P2ppMessage msg, StateContext ctx, byte direction ) {
    int returnValue = DhtCrawler.SUCCESS;

    Peer neighbor = getCrawlerTarget( direction, ctx );
    if ( neighbor == null ) {
      Logger.getInstance( ).log( "DHTCrawler.send( ): " +
                                 "WARNING: Dropping a Crawler request since the successor/predecessor is NULL.",
                                 2 );

      ctx.getChord( ).showMessage( "DHT Crawler dropped due to null successor/predecessor." );
      dropCounts[DROPPED_NULL_NEIGHBOR]++;
      returnValue = DhtCrawler.DROPPED_NULL_NEIGHBOR;
    } else {
      // The transport may read the current peer and sequence from the context, so they are set
      // before sending.
      ctx.setPeer( neighbor );
      ctx.setSequence( 0 );

      // A transport result of 1 is treated as success; any other value counts as a send error.
      if ( ctx.getChord( ).getTransport( ).send( msg, neighbor, true ).getResult( ) == 1 ) {
        returnValue = DhtCrawler.SUCCESS;
      } else {
        returnValue = DhtCrawler.DROPPED_SEND_ERROR;
        dropCounts[DROPPED_SEND_ERROR]++;
      }
    }
    return returnValue;
  }

  /***************************************************************************
   *                         message forwarding                              *
   ***************************************************************************/

  /**
   * Helper method that looks up a Crawler object from the queue of recent
   * requests based on the canID and direction parameters. If it is not found,
   * a -1 is returned; otherwise returns the index of the object.
   */
  public int findRecentIndex( Long canID, byte direction ) {
    int index = -1;
    for ( int i = 0; i < recentRequests.size( ) ; i++ ) {
      RecentCrawlerRequest crawler = (RecentCrawlerRequest) recentRequests.elementAt( i );
      if ( crawler.getTransactionId( ).longValue( ) == canID.longValue( ) ) {
        if ( crawler.getDirection( ) == direction ) {
          index = i;
          break;
        }
      }
    }
    return index;
  }


  /**
   * This method updates the counters associated with the limited number of peers
   * in a crawler message.
   */
  private void updateNeighborCounters( P2ppMessage msg, StateContext ctx ) {
    ResourceRecordTable rrt = ctx.getChord( ).getResourceRecordTable( );
    for ( int i = 0; i < testPeerIds.size( ); i++ ) {
      PeerID nid = (PeerID) testPeerIds.elementAt( i );
      if ( rrt.indexOf( nid, ctx.getStateMachine( ), 0 ) >= 0 ) {
        msg.crawlerData.incrementCounter( i );
      }
    }
  }

  /**
   *  This method forwards a crawler message. It checks that the crawler message
   *  is not looping and that it has hops left. Finally, the
   *  crawler message is forwarded.
   *
   * @param msg  the Crawler message to be forwarded
   * @param ctx  the context where the message is forwarded
   */

  public void forwardCrawler( P2ppMessage msg, StateContext ctx ) {

    // A crawler is known by its transaction ID together with its direction.
    Long id = new Long( msg.commonHeader.transactionId( ) );
    byte direction = msg.crawlerData.getDirection( );
    int index = findRecentIndex( id, direction );
    if ( index >= 0 ) {
      // The stored entry holds the hops left when this node last handled the crawler; if fewer
      // remain now, it has gone around again. For example, 95 stored and 80 now gives a loop size
      // of 15.
      int loopingSize = ( (RecentCrawlerRequest) recentRequests.elementAt( index ) ).getRemainingHopCount( ) -
                        msg.crawlerData.getHopsLeft( );
      if ( loopingSize > 0 ) {
        // The crawler message has come around the ring already,
        // so drop it here.
        log.log( "DHTCrawler.forwardCrawler( ): " +
                 "WARNING: A Crawler message is looping and is thus dropped!" +
                 " Size of loop: " + loopingSize + ".",
                 2 );

        ctx.getChord( ).showMessage( "DHT Crawler dropped since it is looping " +
                                     "(size of loop: " + loopingSize + ")." );

        if ( log.getLevel( ) >= 5 ) {
          log.log( "DHTCrawler.forwardCrawler( ): Contents of the routing table:\n" +
                   ctx.getChord( ).getFingerTable( ).toString( ),
                   5 );
        }

        dropCounts[DROPPED_LOOPING]++;
        sendCrawlerError( msg, ctx, DROPPED_LOOPING, null, status );
      } else {
        // A zero or negative difference is only logged; no error is sent, but the 497 response
        // below is still made.
        log.error( "DHTCrawler.forwardCrawler( ): Crawler is 'looping'. Size of loop: " +
                   loopingSize );
      }

      // Only a 497 response is sent for a crawler that is looping
      P2ppMessage response = ChordUtils.createResponse( msg, 497, ctx );
      ChordUtils.reportResponseTime( response, ctx );

    } else {
      // The hop count is decremented before counters are updated or the limit is checked, so this
      // node counts as one hop.
      msg.crawlerData.decrementHopsLeft( );
      updateNeighborCounters( msg, ctx );
      // This is the number of hops taken so far; it is logged every 500 hops and assumes every
      // node shares the same dhtCrawlerTtl.
      int remainingHops = ctx.getConfig( ).getIntProperty( "dhtCrawlerTtl" ) -
                          msg.crawlerData.getHopsLeft( );

      if ( ( ( remainingHops ) % 500 ) == 0 ) {
        log.logWithCategory( "DHTCrawler.forwardCrawler( ): A Crawler has gone through " +
                             ( remainingHops ) + " hops.", 3, "Crawler" );
      }
      // At zero hops left the crawler is dropped here, but it is still recorded so a later arrival
      // is seen as looping.
      if ( msg.crawlerData.getHopsLeft( ) <= 0 ) {
        recentRequests.put( new RecentCrawlerRequest( id, msg.crawlerData.getHopsLeft( ), direction ) );
        log.log( "DHTCrawler.forwardCrawler( ): " +
                 "WARNING: A Crawler message has exceeded its maximum hop count and is thus dropped!",
                 2 );

        ctx.getChord( ).showMessage( "DHT Crawler dropped due to hop count." );

        sendCrawlerError( msg, ctx, DROPPED_TTL_EXCEEDED, null, status );
        P2ppMessage response = ChordUtils.createResponse( msg, 410, ctx );
        ChordUtils.reportResponseTime( response, ctx );

      } else {
        int rslt;
        rslt = sendCrawlerRequest( msg, ctx, direction );
        // A failed forward is not recorded in recentRequests.
        if ( rslt != DhtCrawler.SUCCESS ) {
          log.log( "DHTCrawler.forwardCrawler( ): " +
                   "WARNING: Could not forward a DHT crawler message " +
                   msg.crawlerData.getDirectionAsString( ) + " (hops left: " +
                   msg.crawlerData.getHopsLeft( ) + ").",
                   2 );

          ctx.getChord( ).showMessage(
            "DHT Crawler dropped: " + describeResult( rslt ) );
          sendCrawlerError( msg, ctx, rslt, getCrawlerTarget( direction, ctx ), status );

        } else {
          recentRequests.put( new RecentCrawlerRequest( id, msg.crawlerData.getHopsLeft( ), direction ) );
          if ( log.getLevel( ) >= 5 ) {
            log.log( "DHTCrawler.forwardCrawler( ): " +
                     "A DHT crawler message was forwarded " +
                     msg.crawlerData.getDirectionAsString( ) + " (hops left: " +
                     msg.crawlerData.getHopsLeft( ) + ").",
                     5 );
          }

          ctx.getChord( ).showMessage( "DHT Crawler was forwarded." );

          // return a P2P-Response: 200 OK
          P2ppMessage response = ChordUtils.createResponse( msg, 200, ctx );
          Logger.getInstance( ).log( "DHTCrawler.crawlerSendSucceeded( ): " +
                                     "A 200 OK response will be returned to a Crawler request.",
                                     5 );
          ChordUtils.reportResponseTime( response, ctx );
        }
      }
    }

    return;
  }

  /**
   * Helper method for the timeout policy of Crawler requests.
   * It returns at once in bootstrap mode or after more than one timeout.
   * @param msg the Crawler request
   * @param ctx the context
   * @param direction the direction of the Crawler request (previous or next)
   */
  public static void checkTimeoutPolicy( P2ppMessage msg, StateContext ctx, String direction ) {
    if ( ctx.getConfig( ).getBooleanProperty( "bootstrapMode" ) ) {
      // If bootstrapping: do nothing (i.e. return)
      return;
    }
    if ( msg.getTimeouts( ) > 1 ) {
      // If this is a 2nd or later timeout: do nothing (i.e. return)
      return;
    }

  }

  /**
   *  This method handles a timeout of a Crawler request. First, we inform the user that
   *  a timeout happened. Secondly, we send a Crawler error to the originator. Then we
   *  send the Crawler request again if it is not yet resend too many times. If the
   *  maxCrawlerTimeouts is one, the crawler request is not sent again.
   *
   * @param msg  the Crawler message which has timedout
   * @param ctx  the context where the timeout has happened
   * @param errorPeer   peer hinted for future contact for errors (NULL if error free)
   * @param sendResult  text describing the sending result
   */

  public void receiveTimeout(
    P2ppMessage msg, StateContext ctx, Peer errorPeer, String sendResult ) {

    // The timeout count is increased first, so the first timeout reports 1 and the check against
    // maxCrawlerTimeouts uses the new count; with a maximum of 1 nothing is resent.
    msg.incrementTimeouts( );
    int tmos = msg.getTimeouts( );

    ctx.getChord( ).showInfo( "DHT Crawler request timed out for the " + tmos +
                              "th time. Info: " + sendResult, "DHTCrawler" );

    dropCounts[TIMEOUT]++;

    sendCrawlerError( msg, ctx, TIMEOUT, errorPeer, status );

    if ( tmos < ctx.getConfig( ).getIntProperty( "maxCrawlerTimeouts" ) ) {
      sendCrawlerRequest( msg, ctx, msg.crawlerData.getDirection( ) );
    }

    String key = P2ppTransaction.makeKey(
      msg.getCommonHeader( ).transactionId( ), 17 );
    P2ppTransaction tran = ctx.getChord( ).getTransport( ).getProcessor( ).findTransaction( key );
    // A 418 is made only while the transaction is still found in state 5.
    if ( tran != null && tran.getState( ) == 5 ) {
      ctx.setSequence( 1 );
      ctx.setStatusText( key );

      // return a P2P-Response: 418 Timeout
      P2ppMessage response = ChordUtils.createResponse( msg, 418, ctx );
      Logger.getInstance( ).log( "DHTCrawler.receiveTimeout( ): " +
                                 "Timeout response will be returned to a Crawler request.",
                                 5 );
      ChordUtils.reportResponseTime( response, ctx );
    }

  }

  /**
   * This method handles a failure of sending a Crawler request message.
   *
   * @param msg       the P2PP Crawler message that could not be sent
   * @param ctx       the context where the send failure occurred
   * @param errorPeer   peer hinted for future contact for errors (often NULL)
   */
  public void handleSendFailure( P2ppMessage msg, StateContext ctx, Peer errorPeer ) {

    ctx.getChord( ).showMessage( "The sending of a DHT Crawler request failed." );
    dropCounts[DROPPED_SEND_ERROR]++;

    sendCrawlerError( msg, ctx, DROPPED_SEND_ERROR, errorPeer, status );
  }

  /**
   *  If we send a Crawler request and we receive a negative response, we print the
   *  reason that is described in the response
   *
   * @param msg       the P2PP error response received
   * @param ctx       the context where the response is received
   */
  public static void handleErrorResponse( P2ppMessage msg, StateContext ctx ) {
    ctx.getChord( ).showMessage( "A " +
                                 msg.getCommonHeader( ).responseCode( ) + " " +
                                 P2ppUtils.getRespReasonPhrase( msg.commonHeader.responseCode( ) ) +
                                 " error response received to a Crawler request." );
  }

  /**
   *  Called when a node drops a DHT crawler message and informs the originator why
   *  the Crawler was dropped.
   *
   * @param msg the Crawler Request message that was dropped
   * @param ctx the context where the Crawler message was dropped
   * @param reason the reason to drop
   * @param errorPeer   peer hinted for future contact for errors (often NULL)
   * @param message the status text included in the error
   */
  public static void sendCrawlerError(
    P2ppMessage msg, StateContext ctx, int reason, Peer errorPeer, String message ) {

    Logger log = ctx.getLogger( );
    log.enter( "DHTCrawler.sendCrawlerErrorMessage( )." );

    // Address of the original sender of the Crawler request
    IPEndpoint origIpEndpoint = msg.crawlerData.getAddressInfo( ).getIpEndpoint( );

    // Create the new CrawlerError message
    P2ppMessage err = new P2ppMessage( 0, true, 18 );
    err.crawlerFailed = new CrawlerFailed(
      0, msg.crawlerData.getSendTime( ), msg.crawlerData.getHopsLeft( ),
      reason, msg.crawlerData.getDirection( ), msg.commonHeader.transactionId( ),
      message.getBytes() );

    // Include the peerInfo of *this* node.
    PeerInfo pi = ChordUtils.createLocalPeerInfo( ctx );
    err.peerInfos.addElement( pi );

    // Include the peerInfo of the hint peer, if any.
    if ( errorPeer != null ) {
      PeerInfo pie = new PeerInfo( errorPeer, ctx.getConfig( ) );
      err.peerInfos.addElement( pie );
    }

    // The sender of the request, addressed at the original endpoint
    Peer errorPeerHint = ChordUtils.getSender( msg, ctx );
    // The ID comes from the message sender but the endpoint is the originator's, so the two may
    // belong to different nodes.
    Peer senderPeer = new Peer( errorPeerHint.getPeerID( ), origIpEndpoint );

    ctx.setPeer( senderPeer );
    ctx.setSequence( 0 );
    boolean origSenderKnown = ctx.getHipSupport( ).isKnownPeer( senderPeer );

    // Bootstrap mode reports errors locally and never sends them, so knownPeer is not updated.
    if ( ctx.getConfig( ).getBooleanProperty( "bootstrapMode" ) ) {

      // In bootstrapping mode, the error is reported directly.
      ctx.getMeasurements( ).reportCrawlerError( err, ctx );
    } else if ( origSenderKnown // (1) previously contacted by sender
                || !ctx.getConfig( ).getBooleanProperty( "useICE" ) ) {
      // or (2) not using ICE

      if ( ctx.getChord( ).getTransport( ).send( err, senderPeer, true ).getResult( ) != 1 ) {
        log.log( "DHTCrawler.sendCrawlerErrorMessage( ): " +
                 "Sending of CrawlerError request failed.",
                 2 );
        ctx.getChord( ).showMessage( "Sending of a CrawlerError message failed." );
      } else {
        log.log( "DHTCrawler.sendCrawlerErrorMessage( ): " +
                 "A CrawlerError request was sent.",
                 5 );
        ctx.getChord( ).showMessage( "A CrawlerError message was sent." );

        // After a successful send the originator is remembered, so later errors go through even
        // with ICE.
        if ( !origSenderKnown ) {
          ctx.getHipSupport( ).addKnownPeer( senderPeer.getPeerID( ) );
        }
      }
    } else {
      // Unknown sender while using ICE: nothing is sent.
      return;
    }
    log.exit( "DHTCrawler.sendCrawlerErrorMessage( )." );
  }

  /**
   * If the Crawler message completed it round around the Chord ring,
   * the originator will get the message back.
   * When this happens, we record the timestamp into a result vector,
   * and report a response.
   */
  public void terminateCrawler( P2ppMessage msg, StateContext ctx ) {
    // The decrement matches the one in forwardCrawler, so size counts this final hop too; for
    // example, a TTL of 100 with 97 left gives a size of 3.
    msg.crawlerData.decrementHopsLeft( );

    long sent = msg.crawlerData.getSendTime( );
    long now = Clock.now( );
    // The cast to int truncates the delay; the timestamp came from this node's own clock when the
    // crawler started.
    int delay = (int) ( now - sent );
    int size = ctx.getConfig( ).getIntProperty( "dhtCrawlerTtl" ) -
               msg.crawlerData.getHopsLeft( );
    log.info( "DHTCrawler.terminateCrawler( ): " +
              "A DHT Crawler request (" + msg.commonHeader.transactionId( ) +
              ") went around the Chord ring. Network size: " +
              size + ", time: " + delay + ", direction: " +
              msg.crawlerData.getDirectionAsString( ) + "." );

    ctx.getChord( ).showTextWithLevel( "A Crawler request (" +
                                       msg.commonHeader.transactionId( ) + ") went around the " +
                                       "ring. Size: " + size + ", delay: " + delay + ", direction: " +
                                       msg.crawlerData.getDirectionAsString( ), 3, "Crawler" );

    int rslt = DhtCrawler.SUCCESS;
    long id = msg.commonHeader.transactionId( );

    CrawlerResult result = new CrawlerResult( size, delay, now, rslt,
                                              msg.crawlerData.getDirection( ),
                                              null, id, ctx );
    result.setCounters( msg.crawlerData.getCounters( ) );
    results.addElement( result );

    P2ppMessage response = ChordUtils.createResponse( msg, 200, ctx );
    ChordUtils.reportResponseTime( response, ctx );
    receivedCount++;

    return;
  }

  /**
   * Returns the size of the last ring that was found.
   */
  public int getLastRingSize( ) {
    int ringSize = -1;
    // An empty history returns 0; the last result may be a failure, and its size is then the hops
    // taken before the drop.
    if ( results == null || results.isEmpty( ) ) {
      ringSize = 0;
    } else {
      CrawlerResult cr = (CrawlerResult) ( results.elementAt( results.size( ) - 1 ) );
      ringSize = cr.getSize( );
    }
    return ringSize;
  }

  /**
   * This method is called when the originator node gets an error
   * response telling why the Crawler message was dropped.
   * We log an event signalling this circumstance.
   */
  public void handleCrawlerError( P2ppMessage msg, StateContext ctx ) {
    log.log( "Entering method DHTCrawler.crawlerError( ).", 6 );

    CrawlerFailed crawlerData = msg.crawlerFailed;
    if ( crawlerData == null ) {
      log.log( "DHTCrawler.crawlerError( ): WARNING: " +
               "The CrawlerError request does not contain a crawlerFailed object!",
               2 );
    }

    // This line dereferences crawlerFailed even when the check above found it null.
    byte direction = msg.crawlerFailed.getDirection( );
    long sent = msg.crawlerFailed.getSendTime( );
    long now = Clock.now( );
    int delay = (int) ( now - sent );
    int size = ctx.getConfig( ).getIntProperty( "dhtCrawlerTtl" ) -
               msg.crawlerFailed.getHopsLeft( );
    int reason = msg.crawlerFailed.getErrorCode( );

    // Find the sender peer to save it in the information.
    Peer origSender = ChordUtils.getSender( msg, ctx );

    String originator = ChordUtils.getSenderIpString( msg, ctx );

    String target = "n/a";
    // A second peer info means sendCrawlerError was given a hint peer, which is the target the
    // sender could not reach.
    if ( msg.peerInfos.size( ) > 1 ) { // the second PI, if present, is the target

      PeerInfo targetPI = (PeerInfo) msg.peerInfos.elementAt( 1 );
      Peer targetPeer = targetPI.getPeerObject( );
      if ( targetPeer != null ) { // test for null
        if ( targetPeer.getIpEndpoint( ) == null ) {
          // Use the Peer ID, if ip endpoint is null to differentiate the results.
          target = targetPeer.toHexString( );
        } else {
          target = targetPeer.getIpEndpoint( ).toStringWithoutTransport( );
        }
      }
    }

    // show the results
    long id = msg.crawlerFailed.getTransactionID( );
    log.info( "DHTCrawler.crawlerError( ): A DHT Crawler request failed." +
              " Hops taken before failure: " + size +
              ", time: " + delay +
              ", direction: " + CrawlerData.getDirectionAsString( direction ) +
              ", reason: " + describeResult( reason ) +
              "', sender: " + originator + ", target: " + target + "." );

    ctx.getChord( ).showTextWithLevel( "A Crawler request (" +
                                       id + ") " +
                                       "failed. Hops before failure: " + size +
                                       ", delay: " + delay +
                                       ", direction: " +
                                       CrawlerData.getDirectionAsString( direction ) +
                                       ", reason: '" +
                                       describeResult( reason ) +
                                       "', sender: " + originator + ", target: " + target +
                                       ", sender's host: " + crawlerData.getHostname( ) + ".", 3, "Crawler" );

    CrawlerResult result = new CrawlerResult( size, delay, now, reason, direction, target, id, ctx );
    result.setSender( origSender );
    results.addElement( result );


    // In bootstrapping mode, a response is sent unless the sender is the local peer
    if ( ctx.getConfig( ).getBooleanProperty( "bootstrapMode" ) ) {
      // origSender comes from the message and must not be null here.
      if ( !origSender.equals( ctx.getChord( ).getLocalPeer( ) ) ) {
        P2ppMessage response = ChordUtils.createResponse( msg, 200, ctx );
        ChordUtils.reportResponseTime( response, ctx );
      }
    }

    log.log( "Exiting method DHTCrawler.crawlerError( ).", 6 );
    errorCount++;
  }

  /**
   * Accessor method for obtaining the value of the sentCount counter.
   */
  public int getSentCount( ) {
    return sentCount;
  }

  /**
   * Accessor method for obtaining the value of the receivedCount counter.
   */
  public int getReceivedCount( ) {
    return receivedCount;
  }

  /**
   * Returns the total count of dropped messages.
   */
  public int getTotalDrops( ) {
    int drops = 0;
    for ( int i = 0; i < 6; i++ ) {
      drops += dropCounts[i];
    }
    return drops;
  }

  /**
   * Prints all crawler results.
   */
  @Override
  public String toString( ) {
    String str = "";
    str += ( "Crawlers sent: " + sentCount + "\n" );
    str += ( "Crawlers received: " + receivedCount + "\n" );
    str += ( "Crawler errors received: " + errorCount + "\n\n" );
    for ( int i = 0; i < results.size( ); i++ ) {
      CrawlerResult curCrawler = (CrawlerResult) ( results.elementAt( i ) );
      str += "Crawler " + ( i + 1 ) + ":\t" + curCrawler.toString( ) + "\n";
    }
    return str;
  }

  /**
   * Searchs from the results vector all results that have the given direction
   * and saves them in an array.
   */
  public int[] getRingSizesByDirection( int direction ) {
    // The array is sized to all results, so entries past the matched count stay 0 and callers must
    // ignore them.
    int[] array = new int[results.size( )];
    for ( int i = 0; i < results.size( ); i++ ) {
      array[i] = 0;
    }
    int index = 0;
    for ( int i = 0; i < results.size( ); i++ ) {
      CrawlerResult cr = (CrawlerResult) ( results.elementAt( i ) );
      if ( cr.getDirection( ) == direction &&
           cr.getResult( ) == DhtCrawler.SUCCESS ) {
        array[index] = cr.getSize( );
        index++;
      }
    }
    return array;
  }

  /**
   * This method checks the time of the first sent crawler and the time
   * of the last received crawler to find out the time that it took to find
   * ring size from DHT while using a burst of crawlers.
   */
  public int getRingTraversalTime( ) {
    // This throws if there are no results; the start time is the first result's completion time,
    // and only direction 0 successes count as received. It returns -1 when none is found or the
    // times run backwards.
    long sent = ( (CrawlerResult) ( results.elementAt( 0 ) ) ).getTime( );
    long received = 0;

    for ( int i = results.size( ) - 1; i >= 0; i-- ) {
      CrawlerResult cr = (CrawlerResult) ( results.elementAt( i ) );
      if ( cr.getResult( ) == DhtCrawler.SUCCESS &&
           cr.getDirection( ) == 0 ) {
        received = cr.getTime( );
        break;
      }
    }
    long diff = received - sent;
    if ( diff < 0 ) {
      diff = -1;
    }
    return (int) diff;
  }

  /**
   * This method adds the counters of all the successful Crawler results together.
   */
  public String getCountersReport( ) {
    String str = "";
    for (int i = 0 ; i < results.size(); i++) {
      CrawlerResult cr = (CrawlerResult)(results.elementAt(i));
      // Only successful results carry counters, so failures are skipped to keep formatCounters
      // from reaching null.
      if (cr.getResult() == DhtCrawler.SUCCESS) {
        str += cr.formatCounters() + "\n";
      }
    }
    return str;
  }

  /**
   * Sets the status text.
   */
  public void setStatus(String s) {
    status = s;
  }

}
