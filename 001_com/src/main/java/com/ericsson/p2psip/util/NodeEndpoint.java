/*
 * Pairs a PeerID with a port number; the MultiplyResult constructor builds the ID from the bytes
 * of the result's value and takes the port from its overflow.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.bits.MultiplyResult;

public class NodeEndpoint  {

  //--------------
  // Attributes
  //--------------
  private PeerID nodeId;
  private int port;

  //--------------
  // Operations
  //--------------
  public NodeEndpoint(PeerID nodeId, int port) {
    this.nodeId = nodeId;
    this.port = port;
  }

  public NodeEndpoint(MultiplyResult res) {
    this.nodeId = new PeerID(res.getValue().getBytes());
    this.port = res.getOverflow();
  }

  public PeerID getNodeId() {return this.nodeId;}

  public int getPort() {return this.port;}

}
