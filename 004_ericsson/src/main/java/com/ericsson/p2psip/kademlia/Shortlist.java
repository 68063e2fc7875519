package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Pair;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Class <code>Shortlist</code> is used to keep track of the contacts
 * the lookup gets during the process. 
 */
public class Shortlist {

/**
 * STATE - "k active peers found"
 */	
public static final int STATE_KACTIVE_FOUND = 0;

/**
 * STATE - "probing"
 */		
public static final int STATE_PROBING = 1;

/**
 * STATE - "no improvements rounds"
 */		
public static final int STATE_NO_IMPROVEMENTS = 2;

/**
 * STATE - "terminated"
 */		
public static final int STATE_TERMINATED = 3;

/**
 * MODE - "iterative"
 */	
public static final int MODE_ITERATIVE = 0;

/**
 * MODE - "recursive"
 */	
public static final int MODE_RECURSIVE = 1;
	
/**
 * MODE - "semi recursive"
 */	
public static final int MODE_SEMIRECURSIVE = 2;

/**
 * Keep the not yet tried contacts, sorted by their distance from
 * the ID of the local node.
 */
private DistanceArray notYetTried;

/**
 * Keep track of the contacts that the lookup is communicating.
 * When the response arrives, the peer info is removed from this
 * list and, if a response was got, it is put in the active contacts
 * list <code>knownActive</code>.
 */
private DistanceArray beingContacted;

/**
 * This list keeps the contacts to which the local node communicated 
 * and those have replied (got a lookup response). 
 */
private DistanceArray knownActive;

/**
 * The PeerID of the local node. Used to compute the 
 * distances from the local node.
 */
private PeerID localPeerID;

/**
 * The lookup is divided to rounds - each round, up to 
 * <code>alpha</code> contacts are contacted. 
 */
private int roundCounter;

/**
 * Vector containing the rounds of the lookup. Each 
 * round has an ID (a number) and up to <code>alpha</code>
 * contacts. This structure is used to determine when a 
 * round did not reveal any new, closer-known contacts. 
 */
private Vector rounds;

/**
 * The current state of the shortlist ( k active contacts found, etc )
 */
private int state;

/** P2pcore object to send the requests if needed ( semi recursives, probes ) */
private P2ppCore sender;

/**
 * Lookup Mode. Possible values: Iterative ( 0 ), Recursive ( 1 ), 
 * Semi-recursive ( 2 ).
 */
private int lookupMode;

/** The target of the lookup */
private Peer target;

/** alpha */
int alpha;

/** The probe timer task */
private ScheduledTask probeTimer;
	
	/**
	 * Constructor for Shortlist ....
	 * @param h - Local Peer ID
	 * @param lConfig - The lookup configuration
	 */
	public Shortlist( PeerID h , LookupConfig lConfig ) {
		// A contact moves forward through these lists: getAlphaContacts or sendProbes moves it
		// from not-yet-tried to being-contacted, and its response moves it to known-active.
		notYetTried = new DistanceArray();
		beingContacted = new DistanceArray();
		knownActive = new DistanceArray();
		
		localPeerID = h;
		roundCounter = 0;
		rounds = new Vector();
		// The lookup starts by collecting responses until k active peers are known.
		state = STATE_KACTIVE_FOUND;	
		sender = lConfig.getSender();
		lookupMode = lConfig.getK();
		alpha = lConfig.getAlpha();
		target = lConfig.getPeer();
	}
	
	/**
	 * Inserts a contact into a list based on the distance from 
	 * the local Peer ID.
	 * <p>
	 * @param p New contact
	 * @param list The list
	 * @return int The position where the contact was added
	 */
	public int insertByDistance( Peer p , DistanceArray list ) {
		// The sort key is the distance from the local ID, not from the lookup target.
		PeerID d = localPeerID.distanceTo( p.getPeerID() );
		Pair newp = new Pair( p , d );
		// Position 0 means the new contact is now the closest one in the list.
		int where = list.addElementSorted( newp );
		return where;
	}
  
	/**
	 * Returns a pair from a list based on its Peer ID.
	 * <p>
	 * @param h PeerID of the destination peer
	 * @param list The list
	 * @return Pair The pair that was in the list. If the pair was
	 * not found, null is returned.
	 */
	public Pair findPairById( PeerID h , DistanceArray list ) {
		for( int i=0; i < list.size(); i++ ) {
			Pair p = list.elementAt( i );
			// Matching uses the PeerID only. The endpoint is ignored, and the first match wins.
			if( p.getPeer().getPeerID().compareTo( h ) == 0 )
				return p;
		}
	  return null;
	}

	/**
	 * Removes a pair from a list based on its Peer ID.
	 * <p>
	 * @param h PeerID of the destination peer
	 * @param list The list
	 * @return Pair The pair that was in the list. If the pair was
	 * not found, null is returned.
	 */
	public Pair removePairById( PeerID h , DistanceArray list ) {
		for( int i=0; i < list.size(); i++ ) {
			Pair p = list.elementAt( i );
			if( p.getPeer().getPeerID().compareTo( h ) == 0 ) {
				list.removeElementAt( i );
				return p;
			}
		}
	  return null;
	}
	
	/**
	 * Adds a new contact to the not-yet-tried list, sorted by its
	 * distance to the local Peer ID.
	 * <p>
	 * @param p Contact to be added
	 * @return boolean value true if new contact <code>p</code> was
	 * added to the first position of the list, false if not.
	 */
	public boolean addNewContact( Peer p ) {
	  Logger.getInstance().log( "Entering method Shortlist.addNewContact( )" , 5 );

	  // The local peer and contacts already probed or awaiting an answer are skipped.
	  if( p.getPeerID().compareTo( localPeerID ) == 0
	      || findPairById( p.getPeerID() , beingContacted ) != null
	      || findPairById( p.getPeerID() , knownActive ) != null ) {
	    Logger.getInstance().log( "Exiting method Shortlist.addNewContact( )" , 5 );
	    return false;
	  }

	  int where = insertByDistance( p , notYetTried );

	  Logger.getInstance().log( "Exiting method Shortlist.addNewContact( )" , 5 );

	  // Only insertion at the head counts as an improvement. A contact placed behind the current
	  // best returns false.
	  if( where == 0 ) return true;
	  return false;
	}
	  
  /**
   * Returns up to <code>alpha</code> contacts from the top of the 
   * 'not-yet-tried' list. Also copies the contacts to 
   * 'trying' list.
   * <p>
	 * @param alpha number of contacts that can be returned at a time
	 * @return Vector
	 */
  public Vector getAlphaContacts( int alpha ) {
    Vector result = new Vector();

    // Fewer than alpha contacts are returned when the list runs out. An empty list still opens a
    // new, empty round.
    for( int i = 0; i < alpha; i++ ) {
      if( notYetTried.isEmpty() )
        break;

	    Pair p = notYetTried.pop();
        result.addElement( p.getPeer() );

		// Add the pair to the being-contacted array
		p.setId( roundCounter );
		beingContacted.addElementSorted( p );
        
        Logger.getInstance().log( "Shortlist.getAlphaContacts( ): returning contact " 
					+ i + ": " + p.getPeer().getPeerID().getBitsOfIdAsString( 8 ) 
					+ ", size of not-yet-tried list: " + notYetTried.size() , 5 );
	}

	// Create a new Round object for information about the round 
	Round r = new Round( roundCounter );
	// The round's index in the vector equals roundCounter, so rounds.elementAt(id) finds it again.
	rounds.addElement( r );

	// Increase the roundCounter in preparation for the next call. 
	roundCounter = roundCounter + 1;

    return result;
  } 
  
	/**
	 * Update the not-yet-tried list with nodes from the LookupResponse.
	 * <p>
	 * @param msg Lookup Response message, containing new contacts
	 * to be added to the not-yet-tried list.
	 * @return boolean value true if a contact from <code>msg</code>
	 * was added to the first position of the not-yet-tried list.
	 */
  public boolean addContactsFromMessage( P2ppMessage msg ) {
	boolean foundBetterContacts = false;
	
	// Check the children of the response.
	for( int i = 1; i < msg.peerInfos.size(); i++ ) {
	  PeerInfo p = ( PeerInfo )msg.peerInfos.elementAt( i );
	
	  AddressInfo a = p.getFirstAddressInfo();
	  IPEndpoint endp = new 
		IPEndpoint( a.getPeerAddressAsString() , a.getPort() , a.getTransport() );
	 
	  PeerID pID = new PeerID( p.getPeerID() , p.getPeerIDLength() );
		
	  // A single closer contact is enough to mark the whole response as an improvement.
	  boolean addedNewContact = addNewContact( new Peer( pID , endp ) );
	  if( addedNewContact )
	    foundBetterContacts = true;

	} // for children

	return foundBetterContacts;
  }	
 
	/**
	 * Get the info of the sender of a LookupResponse.
	 * Searches the being-contacted list for the PeerID of the sender. 
	 * If found, removes and returns the Pair of the sender. If not found, a null 
     * pair is returned.
	 * <p>
	 * @param msg Lookup Response message
	 * @return Pair of the sender of the LookupResponse
	 */
  public Pair getSendersInfo( P2ppMessage msg ) {
	// Get the "local" child ( the 0th ) of the response. 
	PeerInfo p = ( PeerInfo )msg.peerInfos.elementAt( 0 );
	
	// Only the first address of the peer info is used for the endpoint.
	AddressInfo a = p.getFirstAddressInfo();
	IPEndpoint endp = new 
	  IPEndpoint( a.getPeerAddressAsString() , a.getPort() , a.getTransport() );

	PeerID pID = new PeerID( p.getPeerID() , p.getPeerIDLength() );

	// Find and remove the Pair of the sender of the response from the being-contacted list. 
    Pair senderPair = removePairById( pID , beingContacted );
        // The result is null when the sender was never contacted or has already answered, as with
        // a duplicate response.
        if( senderPair == null ) {
          Logger.getInstance().log( "Shortlist.getSendersInfo( ): WARNING: Couldn't find the Peer-ID "
                            + pID.getBitsOfIdAsString( 8 ) + "  from the being-contacted list!" , 2 );
        }
    return senderPair;
  }

    /* ********************************************** */
    /*    S T A T E     K A C T I V E   F O U N D     */
    /* ********************************************** */
    public int receiveResponseInStateKActiveFound( P2ppMessage msg , KademliaContext c ) {
        // Contacts are added before the sender is checked, so a response from an unlisted sender
        // still feeds the list even though 2 is returned.
        boolean foundBetterContacts = addContactsFromMessage( msg );

        // Find the sender of the response and remove the contact from the 
        // being-contacted list. 
        Pair senderPair = getSendersInfo( msg );

        // Return codes used here are 0 for terminated, 1 for keep waiting and 2 for a rejected
        // response.
        if( senderPair == null ) {
          Logger.getInstance().log( "Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list." , 2 );
          return 2;
        }

        // Insert the contact into the known-active list. 
        knownActive.addElementSorted( senderPair );

        // Only the response that brings the count to exactly k switches the state. setTimer must
        // have run beforehand, since probeTimer is cancelled here.
        if ( knownActive.size() == c.getConfig().getK() ) {    
          Logger.getInstance().log( "Shortlist.receiveResponseInStateProbing( ): k known-to-be-active contacts found." , 5 );
          state = STATE_PROBING;
          probeTimer.cancel();
            if ( !beingContacted.isEmpty() ) {
              Logger.getInstance().log( "Shortlist.receiveResponseInStateProbing( ): There are still unanswered probes out." , 5 );
              return 1;
            } else {
                Logger.getInstance().log( "Shortlist.receiveResponseInStateProbing( ): There are no unanswered probes out, so terminating." , 5 );
                state = STATE_TERMINATED;
                return 0;
            }
        } else {
          Logger.getInstance().log( "Shortlist.receiveResponseInStateProbing( ): "+ knownActive.size() + " (<k) known-to-be-active contacts found." , 5 );
        }
        
        // Figure the round from which the contact came. 
        int round = senderPair.getId();
        // The id comes from getAlphaContacts. Pairs sent by sendProbes keep the id they were given
        // earlier.
        if( round >= rounds.size() ) {
          Logger.getInstance().log( "Shortlist.receivedResponseFrom( ): WARNING: The contact is from a round "
                            + "of alphas (" + round + 
                            ") not included in vector 'rounds'! Size of the vector: " + rounds.size() , 2 );
          return 2;
        }

        // Get the round object of that round and count the response. 
        Round senderRound = ( Round )rounds.elementAt( round );
        senderRound.incrementResponses();
        if ( foundBetterContacts ) 
          senderRound.setImproved( true );


        // If all of the round's contacts answered without a closer contact, send the final probes. 
        if ( senderRound.getResponses() == alpha && !senderRound.isImproved() ) {
          probeTimer.cancel();
          state = STATE_NO_IMPROVEMENTS;
            // For example, with k = 20 and 14 known-active contacts, 6 final probes are sent.
            int numberOfContacts = c.getConfig().getK() - knownActive.size();
          Logger.getInstance().log( "Shortlist.receiveResponseInStateProbing( ): Cycle " + round + " did not find a closer node. Moving to state NO_IMPROVEMENTS and sending " + numberOfContacts + " final probes." , 5 );
            sendProbes( numberOfContacts );
        } 
        return 1;
    }

    public void sendProbes( int n ) {
        // The loop stops early when not-yet-tried is empty. When n is 0 or less, nothing is sent.
        for( int j = 0; j < n && !notYetTried.isEmpty(); j++ ){
            Pair p = notYetTried.pop();	

			P2ppMessage msg;
	
	        // Create an empty lookup request and store it in the message.
			msg = new P2ppMessage( 0 , true , 6 );
	
			// Add the IDst at msg.peerInfos.elementAt( 0 )
			PeerInfo pi = new PeerInfo( 0 , target.getPeerID().getLength() , target.getPeerID().getBytes() , ( short )target.getPeerID().getLength() );
			msg.peerInfos.addElement( pi );

			msg.pLookup = new PLookup(
              0 ,
              lookupMode ,
              false ,
              target.getPeerID().getBytes() ,               // The node we are looking for
              null ,
              target.getPeerID().getLength()
              );
			
			sender.sendRequest( msg , p.getPeer() );
            // The contact is recorded after sending, so a probe's reply is awaited like any other
            // contact's.
            beingContacted.addElementSorted( p );

		}
      
    }

    /* ********************************************** */
    /*    S T A T E     P R O B I N G                 */
    /* ********************************************** */    
    public int receiveResponseInStateProbing( P2ppMessage msg , KademliaContext c ) {
        // Find the sender of the response and remove the contact from the
        // being-contacted list.
        Pair senderPair = getSendersInfo( msg );

        if( senderPair == null ) {
          Logger.getInstance().log( "Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list." , 2 );
          return 2;
        }
        
        // Insert the contact into the known-active list.
        knownActive.addElementSorted( senderPair );
        
        // Termination waits until every outstanding request has been answered. A contact that
        // never replies keeps the lookup open.
        if ( !beingContacted.isEmpty() ) {
            Logger.getInstance().log( "Shortlist.receiveResponseInStateKActiveFound( ): Pending probes out, waiting for responses to arrive." , 5 );
            return 1;
        } else {
            Logger.getInstance().log( "Shortlist.receiveResponseInStateKActiveFound( ): No pending probes out, terminating." , 5 );
            state = STATE_TERMINATED;
            return 0;
        }
    }

    /* ********************************************** */
    /*    S T A T E     N O _ I M P R O V E M E N T S */
    /* ********************************************** */  
    public int receiveResponseInStateNoImprovements( P2ppMessage msg , KademliaContext c ) {
        // Find the sender of the response and remove the contact from the 
        // being-contacted list. 
        Pair senderPair = getSendersInfo( msg );
        
        if( senderPair == null ) {
          Logger.getInstance().log( "Shortlist.receiveResponseInStateKActiveFound( ): WARNING: Could not find the sender of the response from the being-contacted list." , 2 );
          return 2;
        }
        
        // Insert the contact into the known-active list. 
        knownActive.addElementSorted( senderPair );
        
        if ( !beingContacted.isEmpty() ) {
            Logger.getInstance().log( "Shortlist.receiveResponseInStateNoImprovements( ): Pending probes out, waiting for responses to arrive." , 5 );
            return 1;
        } else {
            Logger.getInstance().log( "Shortlist.receiveResponseInStateNoImprovements( ): No pending probes out, terminating." , 5 );
            state = STATE_TERMINATED;
            return 0;
        }   
    }  


	/**
	 * The lookup process has received a response. Handle the
	 * contents of the response depending of the state of the shortlist.
	 * <p>
	 * @param msg Response from a contact
	 */
  public int receivedResponseFrom( P2ppMessage msg , KademliaContext c ) {
    // The result stays -1 if the state matches none of the four constants.
    int ret = -1;

    if( state == STATE_KACTIVE_FOUND ) {
        ret = receiveResponseInStateKActiveFound( msg , c );
    } else if( state == STATE_PROBING ) {
        ret = receiveResponseInStateProbing( msg , c );
    } else if( state == STATE_NO_IMPROVEMENTS ) {
        ret = receiveResponseInStateNoImprovements( msg , c );
    } else if( state == STATE_TERMINATED ) {
        Logger.getInstance().log( "Shortlist.receivedResponseFrom( ): ERROR: state is 'TERMINATED'!" , 5 );
        ret = 2;
    }
    return ret;
  }

	/**
	 * Create a new probe timer.
	 */
	public void setTimer() {
		// Each call replaces probeTimer. The task scheduled earlier is not cancelled here.
		probeTimer = 
            new ProbeTimerTask( this );

	  // The probe fires once after 2500 ms and rearms itself from its run method.
	  new Clock( ).schedule2( probeTimer , 2500L );
	  Logger.getInstance().log( "Shortlist.setTimer( ): The Kademlia probe timer (2500ms) was started." , 5 );
	}	
	
} // Class Shortlist
