package com.ericsson.p2psip.util;

import com.ericsson.jiam.ErrorReporter;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.P2psipAgent;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * Class containing some utility functions.
 * 
 */
public class P2ppUtils {
  /** Used for a faster computation of powers of two.  */
  private static final long[] powerTwo = {
    1, 2, 4, 8, 16,
    32, 64, 128, 256, 512,
    1024, 2048, 4096, 8192, 16384,
    32768, 65536, 131072, 262144, 524288,
    1048576, 2097152, 4194304, 8388608, 16777216,
    33554432, 67108864, 134217728, 268435456, 536870912,
    1073741824, 2147483648L, 4294967296L
  };
  /**
   * Hidden constructor.
   */
  private P2ppUtils( ) { 
    super( ); 
  }

  /**
   * The base-2 logarithm of the input value <param>num</param> is returned
   * as nearest integer.  
   * 
   * @param num a value to compute the logarithm from
   * @return the base-2 logarithm of the input value <param>num</param>, 
   * to the nearest integer.
   */
  public static int log2(final int num) {
    // Zero and negative inputs have no logarithm, so they are rejected up front rather than being
    // allowed to fall into the table search.
    if (num <= 0) {
      throw new IllegalArgumentException(
          "P2ppUtils.log2( ): Invalid input value: " + num
      );
    }
    int dec1 = 0;
    int dec2 = 0;
    
    // The value 1 returns early because the loop below would stop at index 0 and then read
    // powerTwo[-1] when it computes dec2.
    if (num == 1) {
      return 0;
    }
    
    // The loop finds the first power of two at or above num, then rounds toward the nearer
    // neighbour. For example, num = 6 gives powerTwo[3] = 8, so dec1 = 2, and powerTwo[2] = 4, so
    // dec2 = 2. The tie returns 3. For num = 5 it returns 2.
    for (int i = 0; i < powerTwo.length; ++i) {
      if (powerTwo[i] >= num) {
        // Both differences fit in an int because num and its two neighbouring table entries all
        // lie within the int range.
        dec1 = (int) (powerTwo[i] - num);
        dec2 = (int) (num - powerTwo[i - 1]);
        // An exact tie rounds up to the larger exponent.
        if (dec1 <= dec2) {
          return i;
        } else {
          return i - 1;
        }
      }
    }
    // Error occurred:
    return -1;
  }
  
  /**
   * Prints a byte array.
   * 
   * @param array the byte array to print
   */
  public static void printByteArray(final byte[] array) {
    System.out.println("Entering P2ppUtils.printByteArray( )");    
    for (int i = 0; i < array.length; ++i) {
      System.out.println(
          i + "th byte: " + BitOperations.byteToString(array[i])
      );
    }
    System.out.println("Exiting P2ppUtils.printByteArray( )");    
  }
  
  /**
   * Returns a string with the name of the
   * P2PP-message, based on what integer parameter <param>msgNumber</param>
   * is given. In case <param>msgNumber</param> is unknown,
   * the function returns an empty string.
   * 
   * @param msgNumber integer which identifies the message
   * @return a string with the name of the
   * P2PP-message
   */
  public static String getMessageName(final int msgNumber) {
    // Unknown message numbers yield an empty string, unlike getRespReasonPhrase, which yields
    // "Unknown".
    String name = new String();
    switch(msgNumber) {
      case 0: {
        // enroll
        name = "Enroll";
        break;
      }
      case 1: {
        /* authenticate */
        name = "Authenticate";
        break;
      }
      case 2: {
        /* bootstrap */
        name = "Bootstrap";
        break;
      }
      case 3: {
        /* join */
        name = "Join";
        break;
      }
      case 4: {
        /* leave */
        name = "Leave";
        break;
      }
      case 5: {
        /* keep alive */
        name = "KeepAlive";
        break;
      }
      case 6: {
        /* lookup peer */
        name = "LookupPeer";          
        break;
      }
      case 7: {
        /* exchange routing table */
        name = "ExchangeTable";
        break;
      }
      case 8: {
        /* query */
        name = "Query";
        break;
      }
      case 9: {
        /* publish */
        name = "Publish";
        break;
      }
      case 10: {
        /* lookup object */
        name = "LookupObject";
        break;
      }
      case 11: {
        /* remove object */
        name = "RemoveObject";
        break;
      }
      case 12: {
        /* replicate */
        name = "Replicate";
        break;
      }
      case 13: {
        /* transfer */
        name = "Transfer";
        break;
      }
      case 14: {
        /* tunnel */
        name = "Tunnel";
        break;
      }
      case 15: {
        /* connect */
        name = "Connect";
        break;
      }
      case 16: {
        /* getDiagnostics */
        name = "GetDiagnostics";
        break;
      }
      case 17: {
        /* crawler */
        name = "Crawler";
        break;
      }
      case 18: {
        /* crawlerError */
        name = "CrawlerError";
        break;
      }
      case 19: {
        /* update */
        name = "Update";
        break;
      }
      case 20: {
        /* remove-replica */
        name = "RemoveReplica";
        break;
      }
      case 21: {
        /* self-lookup */
        name = "SelfLookup";
        break;
      }
      case 22: {
        /* get-predecessor */
        name = "GetPredecessor";
        break;
      }
      case 23: {
        /* check-finger */
        name = "CheckFinger";
        break;
      }
      case 24: {
        /* ping */
        name = "Ping";
        break;
      }
      case 25: {
        /* attach */
        name = "Attach";
        break;
      }
      case 26: {
        /* bubble-storm */
        name = "BubbleStorm";
        break;
      }
      case 27: {
        /* Ack */
        name = "Ack";
        break;
      }
      case 28: {
        /* Probe */
        name = "Probe";
        break;
      }
      case 29: {
        /* application attach */
        name = "AppAttach";
        break;
      }
      case 30: {
        /* close */
        name="Close";
        break;
      }
      case 31: {
        /* transfer finger holes */
        name = "TransferFH";
        break;
      }
      case 32: {
        /*MultihopPing*/
        name = "MultihopPing";
        break;
      }
      default: {
    	name = "";
        break;
      }
    } /* end switch */
    return name;
  }
    
  /**
   * Returns a string with the reason phrase,
   * based on what integer parameter <param>respNr</param>
   * is given. In case <param>respNr</param> is unknown,
   * the function returns "Unknown".
   * 
   * @param respNr a response code
   * @return a string with the reason phrase,
   * based on what integer parameter <param>respNr</param>
   * is given
   */
  public static String getRespReasonPhrase(final int respNr) {
    String reason = new String();
    switch(respNr) {
      case 200: {
        reason = "Ok";
        break;
      }
      case 400: {
        reason = "Bad request";
        break;
      }
      case 404: {
        reason = "Not found";
        break;
      }
      case 406: {
        reason = "Request rejected";
        break;
      }
      case 407: {
        reason = "Join request deferred";
        break;
      }
      case 418: {
        reason = "Timeout";
        break;
      }
      case 491: {
        reason = "Request rejected since peer is joining";
        break;
      }
      case 490: {
        reason = "Request rejected since peer is leaving";
        break;
      }
      case 494: {
        reason = "Rejected by super class";
        break;
      }
      case 492: {
        reason = "Request rejected since the sender is the local peer (loop)";
        break;
      }
      case 493: {
        reason = "Rejected since forwarding not allowed in current state";
        break;
      }
      case 495: {
        reason = "Rejected due to routing error";
        break;
      }
      case 496: {
        reason = "Rejected due send error";
        break;
      }
      case 497: {
        reason = "Rejected due to a loop";
        break;
      }
      case 410: {
        reason = "TTL hops";
        break;
      }
      case 498: {
        reason = "Responder is off-cycle.";
        break;
      }
      case 499: {
        reason = "Response code rejected due to end of measurement";
        break;
      }
      default: {
        reason = "Unknown";
        break;        
      }
    }
    return reason;
  }
  
  /**
   * Converts a numeric value to an Object Type string.
   * 
   * @param type numeric value for the Object Type field
   * @return Returns a string with the Object Type name
   */
  public static String objTypeToString(final int type) {
    // Codes 17 to 84 are not mapped and return an empty string, as do all other unlisted codes.
    String result = new String();
    
    switch(type) {
      case 0: {
        result = "Peer-Info";  
        break;
      }
      case 1: {
        result = "P2P-options";
        break;
      }
      case 2: {
        result = "Routing-table";
        break;
      }
      case 3: {
        result = "Neighbor-table";
        break;
      }
      case 4: {
        result = "PLookup";
        break;
      }
      case 5: {
        result = "Resource-object";
        break;
      }
      case 6: {
        result = "Expires";
        break;
      }
      case 7: {
        result = "Request-Options";
        break;
      }
      case 8: {
        result = "Owner";
        break;
      }
      case 9: {
        result = "Credentials";
        break;
      }
      case 10: {
        result = "Uptime";
        break;
      }
      case 11: {
        result = "Unhashed-ID";
        break;
      }
      case 12: {
        result = "Capacity-Info";
        break;
      }
      case 13: {
        result = "Address-Info";
        break;
      }
      case 14: {
        result = "Error";
        break;
      }
      case 15: {
        result = "ConnectInfo";
        break;
      }
      case 16: {
        result = "AckData";
        break;
      }
      case 85: {
        result = "UserData";
        break;
      }
      /* crawler dump object data */             
      case 86: {
        result = "CrawlerData";
        break;
      }
      /* crawler failed object data */
      case 87: {
        result = "CrawlerFailed";
        break;
      }
      case 88: {
        result = "RLookup";
        break;
      }
      case 89: {
        result = "SelfTuningData";
        break;
      }
      case 90: {
        result = "FailureHistory";
        break;
      }
      default: {
    	  result ="";
        break;
      }
    } /* end switch */
    return result;    
  }
  
  /**
   * Converts a numeric value into a hash algorithm string.
   * 
   * @return a string with the hash algorithm
   */
  public static String hashAlgorithmToString(final int algNumber) {
    String result = new String();
    switch(algNumber) {
      case 0: {
        result = "None";
        break;
      }
      case 1: {
        result = "SHA-1";
        break;
      }
      case 2: {
        result = "SHA-256";
        break;
      }
      case 3: {
        result = "SHA-512";
        break;
      }
      case 4: {
        result = "MD4";
        break;
      }
      case 5: {
        result = "MD5";
        break;
      }
      default: {
    	result = "";
        break;
      }
    }
    return result;
  }
  
  /**
   * Converts a numeric value into a P2P algorithm string.
   * 
   * @param algNumber The numeric value of the algorithm.
   * @return a string with the P2P algorithm
   */
  public static String p2pAlgorithmToString(final int algNumber) {
    String result = new String();

    switch(algNumber) {
      case 0: {
        result = "Chord";
        break;
      }
      case 1: {
        result = "CAN";
        break;
      }
      case 2: {
        result = "Kademlia";
        break;
      }
      case 3: {
        result = "Pastry";
        break;
      }
      case 4: {
        result = "Bamboo";
        break;
      }
      case 5: {
        result = "Tapestry";
        break;
      }
      case 6: {
        result = "Accordion";
        break;
      }
      case 7: {
        result = "Skipnet";
        break;
      }
      case 8: {
        result = "Mercury";
        break;
      }
      case 9: {
        result = "Gia";
        break;
      }
      default: {
    	result = "";
        break;
      }
    }
    return result;
  }
  
  /**
   * Computes 2^<param>exp</param>.
   * 
   * @param exp the exponent
   * @return 2^<param>exp</param>
   */
  public static int twoToPower(final int exp) {
    // Repeated doubling silently overflows an int once exp reaches 31. An exp of zero or below
    // returns 1.
    int result = 1;
    for (int i = 0; i < exp; i++) {
      result = result * 2;
    }
    return result;
  }
    
  /**
   * An optimized method for computing 2^<param>exp</param>.
   *
   * @param exp the exponent
   * @return 2^<param>exp</param>
   * @throw IndexOutOfBoundsException if <param>exp</param> is negative
   *    or higher than 32
   */
  public static int twoToPowerOptimized(final int exp) {
    // The exponent indexes the table directly, so it must be in 0..32. Casting 2^31 or 2^32 to int
    // yields Integer.MIN_VALUE or 0.
    return (int) powerTwo[exp];
  }
    
  /**
   * Returns the <param>exp</param>-power of two, 
   * i.e. 2^<param>exp</param> as a PeerID byte array consisting
   * of <param>nBytes</param> bytes. The result is returned as a 
   * PeerID object.
   * For example, with <param>exp</param> is an integer number from
   * {0, 1, ..., 127} and <param>nBytes</param> equals 16, the 
   * resulting PeerID will consist of 16 bytes with exactly one
   * bit set.
   * 
   * @param exp exponent, the method returns 2^exp
   * @param nBytes number of bytes, the length of the byte array
   * @return a PeerID object which represents 2^exp, where the result
   *    is dumped in an <param>nBytes</param>-long byte array
   */
  public static PeerID twoToPowerReturnPeerID(final int exp, final int nBytes) {
    Logger logger = Logger.getLogger("P2ppUtils");
    
    /* Sanity check: */
    if (exp >= 8 * nBytes || exp < 0) {
      String err = "P2ppUtils.twoToPowerReturnPeerID( ): invalid exp: " 
                        + exp;
      throw new NumberFormatException(err);
    }
    
    /* Initialize the resulting byte array: */
    byte[] resultArray = new byte[nBytes];
    for (int i = 0; i < nBytes; i++) {
      resultArray[i] = 0;
    }
    
    /* which byte to take, from which bit to take: */
    int byt = nBytes - 1 - exp / 8; /* which byte of array */
    int bt = exp % 8; /* which bit of byte, inverse ordering */
    
    resultArray[byt] = BitOperations.setBitInByte(
        resultArray[byt], 
        bt, 
        1
    ); /* set bit */
    
    PeerID result = new PeerID(resultArray, nBytes);
    
    if (logger.getLevel() >= 6) {
      logger.debug("P2ppUtils.twoToPowerReturnPeerID( ): byte=" 
          + byt + ", bit=" + bt + ", result:\n" + result.toString( )
      );
    }
    
    return result;
  }
    
  /**
   * Returns the (<param>exp</param>)-power of two minus one, i.e. 
   * 2^<param>exp</param> - 1 as a PeerID byte array consisting of 
   * <param>nBytes</param> bytes. The result is returned as a 
   * PeerID object.
   * For example, with <param>exp</param> is an integer number from
   * {0, 1, ..., 128} and <param>nBytes</param> equals 16, the 
   * resulting PeerID will consist of 16 bytes with exactly
   * <param>exp</param> bits set.
   * 
   * @param exp exponent, the method returns 2^exp - 1
   * @param nBytes number of bytes, the length of the byte array
   * @return 2^exp - 1 as a PeerID object with the dump in the
   *    byte array of length <param>nBytes</param>.
   */
  public static PeerID twoToPowerMinusOneReturnPeerID(
      final int exp, 
      final int nBytes
    ) {
    Logger logger = Logger.getLogger("P2ppUtils");
    
    /* Sanity check: */
    if (exp > 8 * nBytes || exp < 0) {
      String err = "P2ppUtils.twoToPowerMinusOneReturnPeerID( ): invalid exp: " 
                        + exp;
      throw new NumberFormatException(err);
    }
    
    /* Initialize the resulting byte array: */
    byte[] resultArray = new byte[nBytes];
    for (int i = 0; i < nBytes; i++) {
      resultArray[i] = 0;
    }
    
    // With exp = 0 this branch sets the lowest bit, so the result is 1 rather than 2^0 - 1 = 0.
    if (exp == 0) {
      resultArray[nBytes - 1] = BitOperations.setBitInByte(
          resultArray[nBytes - 1], 
          0, 
          1
      ); /* set the lowest bit to 1 */
      
      PeerID result = new PeerID(resultArray, nBytes);        
      
      if (logger.getLevel() >= 6) {
        logger.debug("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): " 
            + "result:\n" + result.toString( )
        );
      }
      
      return result;        
    }
    
    /* which byte to take, from which bit to take: */
    int byt = nBytes - 1 - (exp - 1) / 8;   /* which byte of array */
    int bt  = (exp - 1) % 8;                /* which bit of byte, inverse ordering */
    
    
    /* all bytes up to byt are set to 1: */
    for (int i = nBytes - 1; i > byt; i--) {
      resultArray[i] = (byte) 0xff;
    }
    
    /* all bits up to bt are set to 1: */
    for (int i = 0; i <= bt; i++) {
      resultArray[byt] = BitOperations.setBitInByte(resultArray[byt], i, 1);
    }
    
    PeerID result = new PeerID(resultArray, nBytes);        
    
    if (logger.getLevel() >= 6) {
      logger.debug("P2ppUtils.twoToPowerMinusOneReturnPeerID(" + exp + "): " 
          + "byte=" + byt 
          + ", bit=" + bt 
          + ", result:\n" + result.toString( )
      );
    }
    
    return result;
  }
  
  /**
   * Records the reception of a given P2PP message.
   * 
   * The data on this message will hit <param>listener</param> and also,
   * if the record is that of a redirection response code, 
   * the class ErrorReporter will get informed.
   * 
   * @param msg the P2PP message
   * @param listener needed for incrementing some message counters
   * @param sAgent not used
   */
  public static void incrementMessageReceptionCounters(
      final P2ppMessage msg, 
      final CrawlerListener listener,
      final P2psipAgent sAgent
  ) {
    // The sAgent parameter is not read anywhere in this method.
    final short reqType = msg.commonHeader.requestType();
    
    /* Maintenance bytes == total msg size in Bytes: */
    int maintTotalSize = 0;
        
    // A length of zero in the common header means the length was not filled in, so the length is
    // computed from the message body instead.
    if (msg.commonHeader.messageLength() == 0) {
      /* we should calculate the message's size */
      maintTotalSize = msg.calculateLength() + 20;
    } else {
      maintTotalSize = msg.commonHeader.messageLength() 
              + 20;
    }
    
    if (msg.getIsRedirRelated( )) {
      /** 
       * Report the redirection response to the
       * Error Reporter instance (connected to JIAM).
       */
      ErrorReporter.getInstance( ).report(
          5, 
          (long) maintTotalSize
      );
    }
    
    // Requests pass their response code to the listener. Other messages are recorded with the size
    // and request type only.
    if (msg.isRequest( )) {
      listener.recordReception(maintTotalSize, reqType, msg.responseCode( ));
    } else {
      listener.recordReception(maintTotalSize, reqType);
    }
  }
  
  /**
   * Defines whether the given P2PP message request type is counted 
   * as a maintenance message or not.
   *  
   * @param reqType the type of the request
   * @param appId for an Ack, the request type of the acknowledged message
   * @return true if the given message is maintenance message
   */
  public static boolean isMaintenanceMessage(
      final int reqType, 
      final int appId) {   
    boolean result = false;
    switch (reqType) {
      case 0 : {
        result = true;
        break;
      }
      case 1 : {
        result = true;
        break;
      }
      case 2 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 3 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 4 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 5 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 6 : {
        result = true;
        break;
      }
      case 7 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 8 : {
        result = true;
        break;
      }
      case 12 : {
        result = true;
        break;
      }
      case 13 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 15 : {
        result = true;
        break;
      }
      case 16 : {
        result = true;
        break;
      }
      case 17 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 18 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 19 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 20 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 21 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 22 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 23 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 24 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 25 : {
        /* maintenance message */
        result = true;
        break;
      }
      // For an Ack, the decision is made on the acknowledged message's type carried in appId.
      // Passing -1 as the second argument means a nested Ack cannot recurse again.
      case 27 : {
        result = isMaintenanceMessage(appId, -1);
        break;
      }
      case 28 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 31 : {
        /* maintenance message */
        result = true;
        break;
      }
      case 30 : {
        result = true;
        break;
      }
      default : {
        result = false;
        break;
      }
    }
    return result;
  }

  /** Returns if the given request was always served locally. */
  public static boolean isAlwaysLocallyServedRequestType(
      final int reqType,
      final ConfigData config
    ) {
    boolean result = false;
    switch (reqType) {
      case 2:
      {
        result = true;
        break;
      }
      case 3:
      {
        // A Join is treated as always locally served only when the transport is unreliable.
        if (config.isUnreliableTransport( )) {
          result = true;
        }
        break;
      }
      case 4:
      {
        result = true;
        break;
      }
      case 5:
      {
        result = true;
        break;
      }
      case 7:
      {
        result = true;
        break;
      }
      case 8:
      {
        result = true;
        break;
      }
      case 12:
      {
        result = true;
        break;
      }
      case 13:
      {
        result = true;
        break;
      }
      case 15:
      {
        result = true;
        break;
      }
      case 17:
      {
        result = true;
        break;
      }
      case 18:
      {
        result = true;
        break;
      }
      case 19:
      {
        result = true;
        break;
      }
      case 20:
      {
        result = true;
        break;
      }
      case 22:
      {
        result = true;
        break;
      }
      case 23:
      {
        result = true;
        break;
      }
      case 24:
      {
        result = true;
        break;
      }
      case 27:
      {
        result = true;
        break;
      }
      case 28:
      {
        result = true;
        break;
      }
      case 31:
      {
        result = true;
        break;
      }
      case 30:
      {
        /* is request, but is served locally anyway */
        result = true;
        break;
      }
      default:
      {
        result = false;
        break;
      }
    }
    return result;
  }
  
  /**
   * Method for obtaining a shorter form of a given user name.
   * The form which has to be shorten should have the following 
   * structure:
   *    'user:userName@domain'.
   * All other forms will be handled as invalid.
   * We will assume that there is at least the column (:) 
   * separator in the user name. The string we will get back is a 
   * substring between (:) and next (@).
   * 
   * @param userName a long form of the name
   * @return the short form of the given <param>userName</param>, i.e.
   *    <userName>, or null if <param>userName</param> is null
   */
  public static String getShortUserName(final String userName) {
    if (userName == null) {
      return null;
    }
    // Only the first colon counts, and the '@' is searched for after it. Input without either
    // separator is returned unchanged rather than rejected.
    final int colonPosition = userName.indexOf(':');
    if (colonPosition < 0) {
      /* not a valid user */
      return userName;
    }
    final int atPosition = userName.indexOf('@', colonPosition);
    if (atPosition < 0) {
      /* invalid user */
      return userName;
    }
    /* We return a short name as a substring: */
    return userName.substring(colonPosition + 1, atPosition);
  }
}
