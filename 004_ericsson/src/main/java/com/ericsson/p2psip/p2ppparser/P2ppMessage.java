package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * The class 'P2ppMessage' represents a P2PP message. A P2PP message can be
 * created either by parsing a byte stream, or by initializing this class
 * and creating all the necessary objects manually. The class can be
 * initialized to a P2PP request message by calling one of the constructors.
 * If all message elements are properly set, a byte[] can be obtained by
 * calling encode().
 * 
 */
public class P2ppMessage {

  // common header
  public CommonHeader commonHeader = null;
  
  // peer info
  public Vector peerInfos;
  
  // request options
  public RequestOptions requestOptions = null;
  
  // P2P overlay options
  public P2pOptions p2pOptions = null;
  
  // P-lookup data object
  public PLookup pLookup = null;
  
  // resource object
  public Vector resourceObjects;
  
  // resource object expires
  public Expires expires = null;
  
  // neighbor tables
  public Vector neighborTables = null;
  
  // routing table
  public RoutingTable routingTable = null;
  
  // user data
  public UserData userData = null;
  
  // crawler data
  public CrawlerData crawlerData = null;
  
  // crawler failed
  public CrawlerFailed crawlerFailed = null;
  
  // R-lookup data object
  private RLookup rLookup = null;
  
  // timestamp of the message
  private long timestamp = 0;
  
  // source IP address of the message
  private IPEndpoint sourceIP;
  
  // number of times the message send attempt has timed out
  private int timeouts;
  
  // send on the server port instead of the standard one?
  private boolean useServerPort;  

  private ConnectInfo connectInfo;

  private AckData ackData;
  
  private Vector selfTuningDatas;

  private Failures failureHistory;

  private static final int MAX_SELF_TUNING_DATAS = 10;

  // the message is related to a redirection
  private boolean isRedirRelated;

  private Payload payload;

  /**
   * Both encode() and calculateLength() iterate these vectors without null checks, so every
   * constructor must leave them non-null, even when empty.
   */
  public P2ppMessage() {
    peerInfos = new Vector();
    resourceObjects = new Vector();
    neighborTables = new Vector();

    sourceIP = null;
    timeouts = 0;
    useServerPort = false;
    
    connectInfo = null;
    ackData = null;
    
    selfTuningDatas = new Vector();

    failureHistory = null;

    isRedirRelated = false;
    payload = null;
  }
  
  /**
   * Constructor. Initializes an P2PP message with the specified T-bits, P-bit,
   * request type and response code.
   */
  public P2ppMessage(int tBits, boolean pBit, int requestType,
                     int responseCode) {
    // Builds a header with the given response code and zero transaction id; 32 and 0 go to the
    // header unchanged, and the message length is rewritten by calculateLength() before encoding.
    commonHeader = new CommonHeader(tBits, pBit, requestType, responseCode,
                                    32, 0, 0L);

    peerInfos = new Vector();
    resourceObjects = new Vector();
    neighborTables = new Vector();

    sourceIP = null;
    timeouts = 0;
    useServerPort = false;
    
    connectInfo = null;
    ackData = null;
    
    selfTuningDatas = new Vector();
    
    failureHistory = null;

    isRedirRelated = false;
    payload = null;
  }

  /**
   * Constructor. Initializes an P2PP message with the specified T-bits, P-bit,
   * request type, response code 0, message length '0' and a transaction id
   * which contains '0's.
   */
  public P2ppMessage(int tBits, boolean pBit, int requestType) {
    commonHeader = new CommonHeader(tBits, pBit, requestType,
                                    0, 32, 0, 0L);

    peerInfos = new Vector();
    resourceObjects = new Vector();
    neighborTables = new Vector();

    sourceIP = null;
    timeouts = 0;
    useServerPort = false;
    
    connectInfo = null;
    ackData = null;
    
    selfTuningDatas = new Vector();
    
    failureHistory = null;
    
    isRedirRelated = false;
    payload = null;
  }

  /**
   * Copy constructor. Creates a copy of the input P2PP msg 'orig'. The
   * contained objects are copied, not shared with 'this'. Throws an
   * IllegalArgumentException if orig is NULL.
   */
  public P2ppMessage(P2ppMessage orig) {
    
    if (orig == null) {
      throw new IllegalArgumentException("P2ppMessage.<init>(P2ppMessage): " +
                                         "The argument 'orig' is NULL!");
    }
    
    // The header is copied without a null check, so 'orig' must already have a common header.
    commonHeader = new CommonHeader(orig.commonHeader);

    peerInfos = new Vector();
    for (int i = 0; i < orig.peerInfos.size(); i++) {
      PeerInfo origPeerInfo = (PeerInfo) orig.peerInfos.elementAt(i);
      peerInfos.addElement(new PeerInfo(origPeerInfo));
    }

    if (orig.requestOptions != null) {
      requestOptions = new RequestOptions(orig.requestOptions);
    }

    if (orig.p2pOptions != null) {
      p2pOptions = new P2pOptions(orig.p2pOptions);
    }

    if (orig.pLookup != null) {
      pLookup = new PLookup(orig.pLookup);
    }

    resourceObjects = new Vector();
    for (int i = 0; i < orig.resourceObjects.size(); i++) {
      ResourceObject origResObjs =
        (ResourceObject) orig.resourceObjects.elementAt(i);
      resourceObjects.addElement(new ResourceObject(origResObjs));
    }

    if (orig.expires != null) {
      expires = new Expires(orig.expires);
    }

    neighborTables = new Vector();
    for (int i = 0; i < orig.neighborTables.size(); i++) {
      NeighborTable origNeighborTable =
        (NeighborTable) orig.neighborTables.elementAt(i);
      neighborTables.addElement(new NeighborTable(origNeighborTable));
    }

    if (orig.routingTable != null) {
      routingTable = new RoutingTable(orig.routingTable);
    }

    if (orig.userData != null) {
      userData = new UserData(orig.userData);
    }

    if (orig.crawlerData != null) {
      crawlerData = new CrawlerData(orig.crawlerData);
    }

    if (orig.crawlerFailed != null) {
      crawlerFailed = new CrawlerFailed(orig.crawlerFailed);
    }

    if (orig.rLookup != null) {
      rLookup = new RLookup(orig.rLookup);
    }
    else {
      rLookup = null;
    }

    if (orig.sourceIP != null) {
      sourceIP = new IPEndpoint(orig.sourceIP);
    }
    else {
      sourceIP = null;
    }

    if (orig.connectInfo != null) {
      connectInfo = new ConnectInfo(orig.connectInfo);
    }
    else {
      connectInfo = null;
    }
    
    if (orig.ackData != null) {
      ackData = new AckData(orig.ackData);
    }
    else {
      ackData = null;
    }

    if (orig.payload != null) {
      payload = new Payload(orig.payload);
    }
    else {
      payload = null;
    }

    selfTuningDatas = new Vector();
    for (int i = 0; i < orig.selfTuningDatas.size(); i++) {
      SelfTuningData data = (SelfTuningData)orig.selfTuningDatas.elementAt(i);
      selfTuningDatas.addElement(new SelfTuningData(data));
    }

    if (orig.failureHistory != null) {
      failureHistory = new Failures(orig.failureHistory);
    }
    else {
      failureHistory = null;
    }

    // The send state is reset, so a copy begins with no timeouts and the standard port, while the
    // redirection flag is carried over; the timestamp is not copied and stays 0.
    timeouts = 0;
    useServerPort = false;
    
    this.isRedirRelated = orig.isRedirRelated;
  }

  /**
   *
   * @return true if the message is a P2PP request and false if not
   */
  public boolean isRequest(){
    // Only the T-bits decide the kind: 0 is a request, 2 a response and 3 a response
    // acknowledgement; any other value counts as none of them.
    if(commonHeader.getTBits() == 0) {
      return true;
    }
    return false;
  }

  /**
   *
   * @return true if the message is a P2PP response and false if not
   */
  public boolean isResponse(){
    if(commonHeader.getTBits() == 2) {
      return true;
    }
    return false;
  }

  /**
   *
   * @return true if the message is a P2PP response acknowledgement and false
   * if not
   */
  public boolean isResponseAck() {
    if (commonHeader.getTBits() == 3) {
      return true;
    }
    return false;
  }

  /**
   * Returns the string "request", "response" or "responseACK" depending on
   * whether the message is a request, response or response acknowledgement,
   * respectively, and "unknown" otherwise.
   */
  public String getReqOrRespString(){
    if(this.isRequest()){
      return "request";
    }
    else if(this.isResponse()){
      return "response";
    }
    else if(this.isResponseAck()){
      return "responseACK";
    }
    else
      return "unknown";
  }

  
  /**
   * @return the Request Type of the P2PP message
   */
  public short requestType() {
    return commonHeader.requestType();
  }

  public String getRequestTypeAsStr() {
    return P2ppUtils.getMessageName(commonHeader.requestType());
  }
  

 /**
   * @return the response code of the P2PP message
   */
  public short responseCode() {
    return commonHeader.responseCode();
  }

  /**
   * Returns the P2PP message encoded as a byte array.
   */
  public byte[] encode() {
    // encoded message
    byte[] result = new byte[calculateLength()];
    byte[] tmp;
    // position indicator
    int i = 0;

    // The objects must be written in the same set that calculateLength() sums, or the copies
    // overrun or under-fill the buffer; that method adds the payload before the self-tuning data
    // and failure history, which gives the same total.
    if (commonHeader != null) {
        tmp = commonHeader.getBytes();
        System.arraycopy(tmp, 0, result, i, tmp.length);
        i = i + tmp.length;
    }
    
    if (peerInfos.isEmpty() == false) {
      for (int vCount = 0; vCount < peerInfos.size(); vCount++) {
        tmp = ((PeerInfo)peerInfos.elementAt(vCount)).getBytes();
        System.arraycopy(tmp, 0, result, i, tmp.length);
        i = i + tmp.length;
      }
    }
    
    if (requestOptions != null) {
      tmp = requestOptions.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (p2pOptions != null) {
      tmp = p2pOptions.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    if (pLookup != null) {
      tmp = pLookup.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    if (resourceObjects.isEmpty() == false) {
      for (int vCount = 0; vCount < resourceObjects.size(); vCount++) {
        tmp = ((ResourceObject)resourceObjects.elementAt(vCount)).getBytes();
        System.arraycopy(tmp, 0, result, i, tmp.length);
        i = i + tmp.length;
      }
    }

    if (expires != null) {
      tmp = expires.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    if (this.routingTable != null) {
      tmp = routingTable.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    if (neighborTables.isEmpty() == false) {
      for (int vCount = 0; vCount < neighborTables.size(); vCount++) {
        tmp = ((NeighborTable)neighborTables.elementAt(vCount)).getBytes();
        System.arraycopy(tmp, 0, result, i, tmp.length);
        i = i + tmp.length;
      }
    }

    if (this.userData != null) {
      tmp = this.userData.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (this.crawlerData != null) {
      tmp = this.crawlerData.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (this.crawlerFailed != null) {
      tmp = this.crawlerFailed.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (rLookup != null) {
      tmp = rLookup.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (this.connectInfo != null) {
      tmp = this.connectInfo.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (this.ackData != null) {
      tmp = this.ackData.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    // Self-tuning entries go after the ACK data and before the failure history; the vector may be
    // empty, in which case nothing is written.
    for (int vCount = 0; vCount < selfTuningDatas.size(); vCount++) {
      tmp = ((SelfTuningData)selfTuningDatas.elementAt(vCount)).getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    if (failureHistory != null) {
      tmp = this.failureHistory.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }
    
    if (payload != null) {
      tmp = payload.getBytes();
      System.arraycopy(tmp, 0, result, i, tmp.length);
      i = i + tmp.length;
    }

    return result;
  }

  /**
   * Calculates the length of all the objects in a P2PP message. This is used
   * to set the message length field and to determine the length of the entire
   * message.
   *
   * @return the length of all the objects plus the common header
   */
  public int calculateLength() {
    // The sum leaves out the header; the header's message length field gets the body length only,
    // and the 20 header bytes are added after it is set.
    int length = 0;

    if (!peerInfos.isEmpty()) {
      for (int vCount = 0; vCount < peerInfos.size(); vCount++) {
        length += ((PeerInfo)peerInfos.elementAt(vCount)).tlvSize();
      }
    }

    if (requestOptions != null) {
      length += requestOptions.tlvSize();
    }
    
    if (p2pOptions != null) {
      length += p2pOptions.tlvSize();
    }
    
    if (pLookup != null) {
      length += pLookup.tlvSize();
    }

    if (!resourceObjects.isEmpty()) {
      for (int vCount = 0; vCount < resourceObjects.size(); vCount++) {
        int rObjectSize = 
          ((ResourceObject)resourceObjects.elementAt(vCount)).tlvSize();

        // just for sanity check
        if (rObjectSize < 0) {
          String errStr = "P2ppMessage.calculateLength( ): " +
            "ERROR:  The length of a resource object is too small: " +
            rObjectSize;
          System.out.println(errStr); 
          throw new RuntimeException(errStr);
        }

        length += rObjectSize;
      }
    }

    if (expires != null) {
      length += expires.tlvSize();
    }

    if (!neighborTables.isEmpty()) {
      for (int vCount = 0; vCount < neighborTables.size(); vCount++) {
        length += ((NeighborTable)neighborTables.elementAt(vCount)).tlvSize();
      }
    }
 
    if (routingTable != null) {
      length += routingTable.tlvSize();
    }

    if (userData != null) {
      length += userData.tlvSize();
    }
    
    if (crawlerData != null) {
      length += crawlerData.tlvSize();
    }
    
    if (crawlerFailed != null) {
      length += crawlerFailed.tlvSize();
    }

    if (rLookup != null) {
      length += rLookup.tlvSize();
    }

    if (connectInfo != null) {
      length += connectInfo.tlvSize();
    }

    if (ackData != null) {
      length += ackData.tlvSize();
    }

    if (payload != null) {
      length += payload.tlvSize();
    }

    for (int vCount = 0; vCount < selfTuningDatas.size(); vCount++) {
      length += ((SelfTuningData)selfTuningDatas.elementAt(vCount)).tlvSize();
    }

    if (failureHistory != null) {
      length += failureHistory.tlvSize();
    }

    // This call changes the header, so calculateLength() is not a read-only query; calling it
    // updates the message length field each time.
    commonHeader.messageLength(length);

    // Include the common header in the length
    length += 20;

    return length;
  }

  /**
   * Returns a string representation of the P2PP message.
   */
  public String toString(){
    String result = new String("");

    if (commonHeader != null) {
      result = result + commonHeader.toString();
    }

    if (!peerInfos.isEmpty()) {
      for (int vCount = 0; vCount < peerInfos.size(); vCount += 1) {
        PeerInfo pinfo = (PeerInfo)peerInfos.elementAt(vCount);
        result += pinfo.toString();
      }
    }

    if (requestOptions != null) {
      result = result + requestOptions.toString();
    }

    if (p2pOptions != null) {
      result = result + p2pOptions.toString();
    }

    if (pLookup != null) {
      result = result + pLookup.toString();
    }

    if (!resourceObjects.isEmpty()) {
      for (int vCount = 0; vCount < resourceObjects.size(); vCount += 1) {
        ResourceObject rObj = (ResourceObject)resourceObjects.elementAt(vCount);
        result += rObj.toString();
      }
    }

    if (expires != null) {
      result = result + expires.toString();
    }

    if (!neighborTables.isEmpty()) {
      for (int vCount = 0; vCount < neighborTables.size(); vCount += 1) {
        NeighborTable ntab = (NeighborTable)neighborTables.elementAt(vCount);
        result += ntab.toString();
      }
    }

    if (routingTable != null) {
      result = result + routingTable.toString();
    }

    if (userData != null) {
      result = result + userData.toString();
    }
    
    if (crawlerData != null) {
      result = result + crawlerData.toString();
    }
    
    if (crawlerFailed != null) {
      result = result + crawlerFailed.toString();
    }

    if (rLookup != null) {
      result = result + rLookup.toString();
    }

    if (connectInfo != null) {
      result = result + connectInfo.toString();
    }

    if (ackData != null) {
      result = result + ackData.toString();
    }

    if (payload != null) {
      result = result + payload.toString();
    }

    for (int vCount = 0; vCount < selfTuningDatas.size(); vCount += 1) {
      SelfTuningData data = (SelfTuningData)selfTuningDatas.elementAt(vCount);
      result += data.toString();
    }

    if (failureHistory != null) {
      result = result + failureHistory.toString();
    }
    
    return result;
  }

  /**
   * Sets the source IP of this message to 'sourceIP'.
   */
  public void setSourceIP(IPEndpoint sourceIP) {
    this.sourceIP = sourceIP;
  }
  
  /**
   * Gets the source IP of this message.
   */
  public IPEndpoint getSourceIP() {
    return sourceIP;
  }
  
  /**
   * Returns the number of times a send attempt to send this message has timed
   * out.
   */
  public int getTimeouts() {
    return timeouts;
  }
  
  /**
   * Used when sending attempts of this message time out. 
   */
  public void incrementTimeouts() {
    timeouts++;
  }
  
  /**
   * Sets the timestamp for this message to 'timestamp'.
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  /**
   * Gets the timestamp of this message.
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns true if the message shall be sent on the server port, 
   * otherwise false.
   */
  public boolean getUseServerPort() {
    return useServerPort;
  }

  /**
   * Sets 'useServerPort' to true if this message shall be sent on the
   * server port, otherwise set it to false.
   */
  public void setSendOnServerPort(boolean useServerPort) {
    this.useServerPort = useServerPort;
  }

  /**
   * Sets 'rLookup' as the R-lookup of this message.
   */
  public void setRLookup(RLookup rLookup) {
    this.rLookup = rLookup;
  }

  /**
   * Returns the R-lookup of this message.
   */
  public RLookup getRLookup() {
    return rLookup;
  }

  /**
   * Returns the common header.
   */
  public CommonHeader getCommonHeader() {
    return commonHeader;
  }

  /**
   * Sets the connect info.
   */
  public void setConnectInfo(ConnectInfo info) {
    this.connectInfo = info;
  }

  /**
   * Gets the connect info.
   */
  public ConnectInfo getConnectInfo() {
    return this.connectInfo;
  }

  /**
   * Sets the ACK data.
   */
  public void setAckData(AckData ackData) {
    this.ackData = ackData;
  }

  /**
   * Gets the ACK data.
   */
  public AckData getAckData() {
    return this.ackData;
  }

  /**
   * Gets the payload.
   */
  public Payload getPayload() {
    return payload;
  }

  /**
   * Sets the payload.
   */
  public void setPayload(Payload payload) {
    this.payload = payload;
  }

  /**
   * Adds the self-tuning data to the message, unless the maximum number
   * of entries has been reached.
   */
  public void addSelfTuningData(SelfTuningData data) {
    // Entries past 10 are dropped without notice, which keeps the encoded message size bounded.
    if (selfTuningDatas.size() >= MAX_SELF_TUNING_DATAS) {
      return;
    }
    selfTuningDatas.addElement(data);
  }
  
  /**
   * Gets the self-tuning data vector.
   */
  public Vector getSelfTuningDatas() {
    // The live vector is returned, so callers can add past the limit that addSelfTuningData keeps.
    return selfTuningDatas;
  }

  /**
   * Gets the failure history.
   */
  public Failures getFailureHistory() {
    return failureHistory;
  }

  /**
   * Sets the failure history.
   */
  public void setFailureHistory(Failures failureHistory) {
    this.failureHistory = failureHistory;
  }

  /**
   * Sets the redirection flag.
   */
  public void setIsRedirRelated(boolean redirFlag) {
    this.isRedirRelated = redirFlag;
  }

  /**
   * Gets the redirection flag.
   */
  public boolean getIsRedirRelated() {
    return isRedirRelated;
  }

  /**
   * Returns the message as a short string.
   */
  public String toShortString() {
    String ret = this.getRequestTypeAsStr();

    if (this.isRequest()) {
      ret += " request";

      // For request type 27 the response code field holds a message type, so it is printed as a
      // message name and not as a status code.
      if (requestType() == 27) {
        ret += " (" + P2ppUtils.getMessageName(responseCode()) + ")";
      }
    }
    else {
      // Anything that is not a request, including unknown T-bits, is printed with its response
      // code and reason phrase.
      ret += " " + responseCode() + " " + this.getReqOrRespString();
      ret += " (" + P2ppUtils.getRespReasonPhrase(responseCode()) + ")";
    }

    return ret;
  }
  
}
