package com.ericsson.p2psip.crawler;

/**
 * Defines test peer addresses for the DHT Crawler.
 * 
 */
public interface TestAddresses {

  /** Alpha constant for the RTT estimate. */
  public static final double RTT_ALPHA = 0.125;

  /** Test peer. */
  public static final String TEST_PEER_1 = "sip:bogus1@p2psip.net";

  /** Test peer. */
  public static final String TEST_PEER_2 = "sip:foo2@overlay.com";

  /** Test peer. */
  public static final String TEST_PEER_3 = "sip:bar3@network.fi";

  /** Test peer. */
  public static final String TEST_PEER_4 = "sip:test4@foobar.org";

  /** Test peer. */
  public static final String TEST_PEER_5 = "sip:invalid5@bogus.se";

  /** Test peer. */
  public static final String TEST_PEER_6 = "sip:bogus6@overlay.com";

  /** Test peer. */
  public static final String TEST_PEER_7 = "sip:foo7@network.fi";

  /** Test peer. */
  public static final String TEST_PEER_8 = "sip:bar8@foobar.org";

  /** Test peer. */
  public static final String TEST_PEER_9 = "sip:test9@bogus.se";

  /** Test peer. */
  public static final String TEST_PEER_10 = "sip:invalid10@p2psip.net";
}
