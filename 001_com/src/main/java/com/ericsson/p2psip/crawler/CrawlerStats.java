package com.ericsson.p2psip.crawler;

import com.ericsson.p2psip.P2ppConstants;

/**
 * Implements a data structure for keeping tracking of successful and failed
 * crawlers.
 * 
 * 
 */
public class CrawlerStats {

  /** Total queries performed. */
  private int totalCount;

  /** Requests rejected because the peer is leaving. */
  private int rejectedLeaving;

  /** Requests rejected during forwarding. */
  private int rejectedForward;

  /** Requests rejected because the peer is joining. */
  private int rejectedJoin;

  /** Send errors. */
  private int sendErrors;

  /** The crawler timed out. */
  private int timeoutResponses;

  /** Target peer not found. */
  private int notFound;

  /** TTL exceeded. */
  private int failedTtl;

  /** Other rejected reasons. */
  private int rejectedOther;

  /** Routing failure. */
  private int rejectedRouting;

  /** Super peer rejections. */
  private int rejectedSuper;

  /** Tried to send to itself. */
  private int sendToSelf;

  /** Other reasons not explicitly reported. */
  private int otherFailures;

  /**
   * Constructor for the CrawlerStats data structure.
   */
  public CrawlerStats() {
    // Initialization is shared with reset so that the two cannot drift apart.
    reset();
  }

  /**
   * Resets the counters.
   */
  public void reset() {
    // The total count is reset with the per-code counters, which keeps the total equal to the sum
    // of all the buckets.
    totalCount = 0;
    rejectedLeaving = 0;
    rejectedForward = 0;
    rejectedJoin = 0;
    sendErrors = 0;
    timeoutResponses = 0;
    notFound = 0;
    failedTtl = 0;
    rejectedOther = 0;
    rejectedRouting = 0;
    rejectedSuper = 0;
    sendToSelf = 0;
    otherFailures = 0;
  }

  /**
   * Records one crawler error according to the status code.
   * 
   * @param code On of the status codes
   */
  public void record(final int code) {
    // Every recorded code adds one to the total and one to exactly one bucket, so the total always
    // equals the sum of the buckets, including otherFailures.
    totalCount++;
    tally(code);
  }

  /**
   * Gets the total number of successful and failed crawler requests.
   * 
   * @return The total number.
   */
  public int getTotalCount() {
    return totalCount;
  }

  /**
   * Tallies one crawler error according to the status code.
   * 
   * @param code The status code of the crawler.
   */
  private void tally(final int code) {

    // Only these exact status codes have their own counters; any other value, including 200, falls
    // into otherFailures.
    switch (code) {
    case P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE:
      rejectedLeaving++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_STATE:
      rejectedForward++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_JOINING:
      rejectedJoin++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR:
      sendErrors++;
      break;

    case P2ppConstants.RESPONSE_CODE_TIMEOUT:
      timeoutResponses++;
      break;

    case P2ppConstants.RESPONSE_CODE_NOT_FOUND:
      notFound++;
      break;

    case P2ppConstants.RESPONSE_CODE_TTL_HOPS:
      failedTtl++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING:
      rejectedRouting++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED:
      rejectedOther++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_SUPER:
      rejectedSuper++;
      break;

    case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF:
      sendToSelf++;
      break;

    default:
      otherFailures++;
    }
  }

  /**
   * Gets the number of crawlers rejected because the peer is leaving.
   * 
   * @return The number of rejections.
   */
  public int getRejectedLeaving() {
    return rejectedLeaving;
  }

  /**
   * Gets the number of crawlers rejected because the peer is joining.
   * 
   * @return The number of rejections.
   */
  public int getRejectedJoin() {
    return rejectedJoin;
  }

  /**
   * Gets the number of crawlers rejected during forward processing.
   * 
   * @return The number of rejections.
   */
  public int getRejectedForward() {
    return rejectedForward;
  }

  /**
   * Gets the number of crawlers not sent successfully due to errors in sending.
   * 
   * @return The number of rejections.
   */
  public int getSendErrors() {
    return sendErrors;
  }

  /**
   * Gets the number of destination peers not found.
   * 
   * @return The number of not found.
   */
  public int getNotFound() {
    return notFound;
  }

  /**
   * Gets the number of times TTL was exceeded.
   * 
   * @return The number of hits.
   */
  public int getFailedTtl() {
    return failedTtl;
  }

  /**
   * Gets the number of forwarding failures due to routing tables.
   * 
   * @return The number of forwarding failures.
   */
  public int getRejectedRouting() {
    return rejectedRouting;
  }

  /**
   * Gets the number of other rejections.
   * 
   * @return The number of other rejections.
   */
  public int getRejectedOther() {
    return rejectedOther;
  }

  /**
   * Gets the number of attempts on routing to self.
   * 
   * @return The number of attempts.
   */
  public int getSendToSelf() {
    return sendToSelf;
  }

  /**
   * Gets the number of failures with reasons other than those above.
   * 
   * @return The number of failures.
   */
  public int getOtherFailures() {
    return otherFailures;
  }

  /**
   * Gets the number of super peer rejections.
   * 
   * @return The number of hits.
   */
  public int getRejectedSuper() {
    return rejectedSuper;
  }

  /**
   * Gets the number of timeout responses for crawlers that timed out.
   * 
   * @return The number of timeout responses.
   */
  public int getTimeoutResponses() {
    return timeoutResponses;
  }

  /**
   * Returns the contents of the CrawlerStats data structure in a string.
   */
  @Override
  public String toString() {
    // totalCount is left out of the text, but it can be found by adding up the listed lines.
    String s = "";
    s += "Rejected leaving:\t" + rejectedLeaving + "\n";
    s += "Rejected fwd:\t" + rejectedForward + "\n";
    s += "Rejected join:\t" + rejectedJoin + "\n";
    s += "Send error:\t" + sendErrors + "\n";
    s += "Timeout resp:\t" + timeoutResponses + "\n";
    s += "Not found:\t" + notFound + "\n";
    s += "Failed TTL:\t" + failedTtl + "\n";
    s += "Rejected other:\t" + rejectedOther + "\n";
    s += "Rejected routing:\t" + rejectedRouting + "\n";
    s += "Rejected super:\t" + rejectedSuper + "\n";
    s += "Send to self:\t" + sendToSelf + "\n";
    s += "Failed other:\t" + otherFailures;
    return s;
  }
}
