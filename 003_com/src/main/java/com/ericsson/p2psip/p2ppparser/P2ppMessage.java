/*
 * Holds one P2PP message as a mandatory common header plus optional TLV objects, and can deep-copy
 * itself and serialize itself to bytes. Single-valued headers sit in fields that stay null when
 * absent, while repeatable ones (peer infos, resource objects, neighbor tables, self-tuning data)
 * sit in vectors that start empty. encode first calls calculateLength, which sums the tlvSize of
 * every present object, stores that body length in the common header and returns it plus 20
 * octets; encode then fills an array of exactly that size in a fixed wire order. The message also
 * carries local state that is never encoded: source address, timestamp, timeout count and the
 * server-port and redirect flags.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * Declaration of the P2ppMessage class represents a P2pp message
 * containing several headers and other data. These contained
 * headers and data are encoded in TLV format.
 */
public class P2ppMessage {

    /** The common header is mandatory in a P2pp message. */
    public CommonHeader commonHeader = null;
    /** Peer info headers */
    public Vector peerInfos;
    /** A request-options header */
    public RequestOptions requestOptions = null;
    /** P2p-options header, optional */
    public P2pOptions p2pOptions = null;
    /** P-Lookup header */
    public PLookup pLookup = null;
    /** resource objects of a message */
    public Vector resourceObjects;
    /** Expires header */
    public Expires expires = null;
    /** neighbor tables headers */
    public Vector neighborTables = null;
    /** Routing table header */
    public RoutingTable routingTable = null;
    /** user data */
    public UserData userData = null;
    /** crawler data */
    public CrawlerData crawlerData = null;
    /** crawler failed element */
    public CrawlerFailed crawlerFailed = null;
    /** connect info header */
    private ConnectInfo connectInfo;
    /** ack data header */
    private AckData ackData;
    /** RLookup header */
    private RLookup rLookup = null;
    /** the total number of Self-Tuning-Data objects in the P2P-Message MUST NOT exceed 10. */
    private static final int MAX_NUMBER_OF_SELF_TUNING_DATAS = 10;
    /**
     * Self-Tuning-Data objects in insertion order; addSelfTuningData stops adding once
     * MAX_NUMBER_OF_SELF_TUNING_DATAS entries are held.
     */
    private Vector selfTuningDatas;
    /**
     * Optional Failures object; null means absent, and when present it is encoded right before the
     * payload.
     */
    private Failures failureHistory;
    /**
     * Optional payload; when present encode writes it as the very last TLV of the message.
     */
    private Payload payload;
    /** Timestamp */
    private long timeStamp = 0;
    /** Source address for the message */
    private IPEndpoint sourceIP;
    /**
     * Number of timeouts seen for this message; only incrementTimeouts raises it, and the copy
     * constructor starts it again at zero.
     */
    private int timeouts;
    /**
     * Local flag kept by the copy constructor but never written by encode.
     */
    private boolean isRedirRelated;
    /**
     * Read by getUseServerPort and written by setSendOnServerPort; the copy constructor resets it
     * to false, so a copy does not inherit it.
     */
    private boolean useServerPort;
    
    /**
     * The class constructor.
     */
    public P2ppMessage() {
        // Leaves commonHeader null, so one must be assigned before calculateLength, encode or any
        // accessor that reads the header, since those dereference it without a check.
        this.peerInfos = new Vector();
        this.resourceObjects = new Vector();
        this.neighborTables = new Vector();
        this.sourceIP = null;
        timeouts = 0;
        this.useServerPort = false;
        this.connectInfo = null;
        this.ackData = null;
        this.selfTuningDatas = new Vector();
        this.failureHistory = null;
        this.isRedirRelated = false;
        this.payload = null;
    }


    /**
     * Constructs a P2ppMessage from input parameters.
     * 
     * @param type the message type
     * @param sentByNode true if sent-by node, false if sent-by client
     * @param requestType the type of the request
     */
    public P2ppMessage(int type,
                       boolean sentByNode,
                       int requestType) {
        
        // The response-code argument is 0 in this form; the header's message length is not final
        // until calculateLength runs.
        this.commonHeader = new CommonHeader(type, sentByNode, requestType, 0, 32, 0, 0);
        this.peerInfos = new Vector();
        this.resourceObjects = new Vector();
        this.neighborTables = new Vector();
        this.sourceIP = null;
        timeouts = 0;
        this.useServerPort = false;
        this.connectInfo = null;
        this.ackData = null;
        this.selfTuningDatas = new Vector();
        this.failureHistory = null;
        this.isRedirRelated = false;
        this.payload = null;
    }

    /**
     * Constructs a P2ppMessage from input parameters.
     * 
     * @param type the message type
     * @param sentByNode true if sent-by node, false if sent-by client
     * @param requestType the type of the request
     * @param responseCode the response code
     */
    public P2ppMessage(int type,
                       boolean sentByNode,
                       int requestType,
                       int responseCode) {

        // Same as the three-argument constructor except that responseCode is stored in the header.
        this.commonHeader = new CommonHeader(type, sentByNode, requestType, responseCode, 32, 0, 0);
        this.peerInfos = new Vector();
        this.resourceObjects = new Vector();
        this.neighborTables = new Vector();
        this.sourceIP = null;
        timeouts = 0;
        this.useServerPort = false;
        this.connectInfo = null;
        this.ackData = null;
        this.selfTuningDatas = new Vector();
        this.failureHistory = null;
        this.isRedirRelated = false;
        this.payload = null;
    }

    /**
     * Copy constructor.
     */
    public P2ppMessage(P2ppMessage orig) {
        // Rejects null up front with an IllegalArgumentException instead of failing on the first
        // field access below.
        if (orig == null) {
            throw new IllegalArgumentException("P2ppMessage.<init>(P2ppMessage): The argument 'orig' is NULL!");
        }

        // Every contained object is rebuilt through its own copy constructor, and the vectors are
        // new, so the copy holds its own header objects and lists rather than references to
        // orig's.
        this.commonHeader = new CommonHeader(orig.commonHeader);
        this.peerInfos = new Vector();
        this.resourceObjects = new Vector();
        this.neighborTables = new Vector();
        
        // Elements are cast to their concrete types; an element of any other type in these vectors
        // makes the cast throw ClassCastException.
        for (int i = 0; i < orig.peerInfos.size(); i++) {
            PeerInfo origPi = (PeerInfo) orig.peerInfos.elementAt(i);
            this.peerInfos.addElement(new PeerInfo(origPi));
        }

        if (orig.requestOptions != null) {
            this.requestOptions = new RequestOptions(orig.requestOptions);
        }

        if (orig.p2pOptions != null) {
            this.p2pOptions = new P2pOptions(orig.p2pOptions);
        }

        if (orig.pLookup != null) {
            this.pLookup = new PLookup(orig.pLookup);
        }

        for (int i = 0; i < orig.resourceObjects.size(); i++) {
            ResourceObject ro = (ResourceObject) orig.resourceObjects.elementAt(i);
            this.resourceObjects.addElement(new ResourceObject(ro));
        }

        if (orig.expires != null) {
            this.expires = new Expires(orig.expires);
        }

        for (int i = 0; i < orig.neighborTables.size(); i++) {
            NeighborTable nt = (NeighborTable) orig.neighborTables.elementAt(i);
            this.neighborTables.addElement(new NeighborTable(nt));
        }

        if (orig.routingTable != null) {
            this.routingTable = new RoutingTable(orig.routingTable);
        }

        if (orig.userData != null) {
            this.userData = new UserData(orig.userData);
        }

        if (orig.crawlerData != null) {
            this.crawlerData = new CrawlerData(orig.crawlerData);
        }

        if (orig.crawlerFailed != null) {
            this.crawlerFailed = new CrawlerFailed(orig.crawlerFailed);
        }

        // The explicit else branches only restate null; fields such as requestOptions that have no
        // else stay null from their initializers when orig lacks them.
        if (orig.rLookup != null) {
            this.rLookup = new RLookup(orig.rLookup);
        } else {
            this.rLookup = null;
        }

        if (orig.sourceIP != null) {
            this.sourceIP = new IPEndpoint(orig.sourceIP);
        } else {
            this.sourceIP = null;
        }
        if (orig.connectInfo != null) {
            this.connectInfo = new ConnectInfo(orig.connectInfo);
        } else {
            this.connectInfo = null;
        }
        if (orig.ackData != null) {
            this.ackData = new AckData(orig.ackData);
        } else {
            this.ackData = null;
        }
        if (orig.payload != null) {
            this.payload = new Payload(orig.payload);
        } else {
            this.payload = null;
        }
        // Entries are copied one by one without going through addSelfTuningData, so the copy holds
        // exactly as many as orig.
        this.selfTuningDatas = new Vector();
        for (int i = 0; i < orig.selfTuningDatas.size(); i++) {
            SelfTuningData std = (SelfTuningData) orig.selfTuningDatas.elementAt(i);
            this.selfTuningDatas.addElement(new SelfTuningData(std));
        }
        if (orig.failureHistory != null) {
            this.failureHistory = new Failures(orig.failureHistory);
        } else {
            this.failureHistory = null;
        }
        // timeStamp is not copied either and stays 0 on the copy; isRedirRelated below is the only
        // local flag carried over.
        this.timeouts = 0;  // A new timeout counter is needed
        this.useServerPort = false;
        this.isRedirRelated = orig.isRedirRelated;
    }

    /**
     * The kind of message comes from the T bits of the common header: 0 means request, 2 response
     * and 3 response ACK; any other value makes all three tests false.
     */
    public boolean isRequest() {
        if (this.commonHeader.getTBits() == 0 ) {
            return true;
        }
        return false;
    }

    public boolean isResponse() {
        if (this.commonHeader.getTBits() == 2 ) {
            return true;
        }
        return false;
    }

    public boolean isResponseAck() {
        if (this.commonHeader.getTBits() == 3 ) {
            return true;
        }
        return false;
    }    

    /** Returns request, response, responseACK or unknown as a string */
    public String getReqOrRespString() {
        // Tests run in the order request, response, ACK, and the first match wins.
        if (isRequest()) {
            return "request";
        }
        if (isResponse()) {
            return "response";
        }
        if (isResponseAck()){
            return "responseACK";
        }
        // Reached for any T-bit value other than 0, 2 or 3, for instance 1.
        return "unknown";
    }

    /**
     * Delegates to the common header, so it needs one to be present, like every header-based
     * accessor here.
     */
    public short requestType() {
        return this.commonHeader.requestType();
    }

    public String getRequestTypeAsStr() {
        return P2ppUtils.getMessageName(this.commonHeader.requestType());
    }

    public short responseCode() {
        return this.commonHeader.responseCode();
    }


    /**
     * Wire order is fixed here and only here: common header, peer infos, request options, P2P
     * options, P-Lookup, resource objects, Expires, routing table, neighbor tables, user data,
     * crawler data, crawler failed, R-Lookup, connect info, ack data, self-tuning data, failure
     * history, payload.
     */
    public byte[] encode() {
        // Must run before the common header is serialized, because calculateLength writes the body
        // length into the header. Example: one peer info of 24 octets plus an Expires of 8 gives
        // messageLength 32 and an array of 52 octets.
        int length = calculateLength();
        // The array size comes from tlvSize values while the copies below use getBytes lengths,
        // and the common header is assumed to be 20 octets; if any getBytes returned more bytes
        // than that, System.arraycopy would throw IndexOutOfBoundsException.
        byte[] b = new byte[length];
        int index = 0;
        // Common-header
        if (this.commonHeader != null) {
            byte[] temp; 
            temp = this.commonHeader.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        // peer-info
        if (!this.peerInfos.isEmpty()){
            // index is the write cursor; each object is appended right after the previous one and
            // the cursor advances by exactly the bytes copied.
            for (int i = 0; i < this.peerInfos.size(); i++) {
                PeerInfo pi = (PeerInfo) this.peerInfos.elementAt(i);
                byte[] temp = pi.getBytes();
                System.arraycopy(temp, 0, b, index, temp.length);
                index += temp.length;
            }
        }
        // request-options
        if (this.requestOptions != null) {
            byte[] temp = this.requestOptions.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // P2p-Options
        if (this.p2pOptions != null) {
            byte[] temp = this.p2pOptions.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // P-Lookup
        if (this.pLookup != null) {
            byte[] temp = this.pLookup.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // Resource-Object(s)
        if (!this.resourceObjects.isEmpty()){
            for (int i = 0; i < this.resourceObjects.size(); i++) {
                ResourceObject ro = (ResourceObject) this.resourceObjects.elementAt(i);
                byte[] temp = ro.getBytes();
                System.arraycopy(temp, 0, b, index, temp.length);
                index += temp.length;
            }
        }

        // Expires (single)
        if (this.expires != null) {
            byte[] temp = this.expires.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }

        // Routing-Table
        if (this.routingTable != null) {
            // The routing table is written before the neighbor tables here, although
            // calculateLength and toString visit them the other way round.
            byte[] temp = this.routingTable.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // Neighbor-Table(s)
        if (!this.neighborTables.isEmpty()){
            for (int i = 0; i < this.neighborTables.size(); i++) {
                NeighborTable nt = (NeighborTable) this.neighborTables.elementAt(i);
                byte[] temp = nt.getBytes();
                System.arraycopy(temp, 0, b, index, temp.length);
                index += temp.length;
            }
        }
       
        // User-Data
        if (this.userData != null) {
            byte[] temp = this.userData.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
       
        // Crawler-Data
        if (this.crawlerData != null) {
            byte[] temp = this.crawlerData.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }

        // Crawler-Failed
        if (this.crawlerFailed != null) {
            byte[] temp = this.crawlerFailed.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        // R-Lookup, connect info and ack data follow the crawler objects, each written only when
        // set.
        if (this.rLookup != null) {
            byte[] temp = this.rLookup.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        if (this.connectInfo != null) {
            byte[] temp = this.connectInfo.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        if (this.ackData != null) {
            byte[] temp = this.ackData.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // Every stored self-tuning entry is written, in the order it was added.
        for (int i = 0; i < this.selfTuningDatas.size(); i++) {
            SelfTuningData std = (SelfTuningData) this.selfTuningDatas.elementAt(i);
            byte[] temp = std.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        if (this.failureHistory != null) {
            byte[] temp = this.failureHistory.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }
        
        // Written last, after the failure history.
        if (this.payload != null) {
            byte [] temp = this.payload.getBytes();
            System.arraycopy(temp, 0, b, index, temp.length);
            index += temp.length;
        }

        // When every tlvSize matches its getBytes length, index now equals the array length and no
        // trailing zero bytes remain.
        return b;
    }

    /**
     * Calculates the length of this P2pp message's body (effectively every TLV's 
     * serialized size added together.) The calculated length is inserted into the
     * P2pp message's common header's messageLength field and the total number of 
     * octets in the P2pp message is returned.
     * @return The total size of this object in octets
     */
    public int calculateLength() {
        // The common header is left out of this sum and added as a fixed 20 octets on return, so
        // messageLength counts the body only.
        int length = 0;
        
        // peer-info
        if (!this.peerInfos.isEmpty()){
            for (int i = 0; i < this.peerInfos.size(); i++) {
                PeerInfo pi = (PeerInfo) this.peerInfos.elementAt(i);
                length += pi.tlvSize();  
            }
        }

        // request-options
        if (this.requestOptions != null) {
            length += this.requestOptions.tlvSize();
        }
        
        // P2p-Options
        if (this.p2pOptions != null) {
            length += this.p2pOptions.tlvSize();
        }

        // P-Lookup
        if (this.pLookup != null) {
            length += this.pLookup.tlvSize();
        }
        
        // Resource-Object(s)
        if (!this.resourceObjects.isEmpty()){
            for ( int i = 0 ; i < this.resourceObjects.size() ; i ++ ){
                ResourceObject ro = (ResourceObject) this.resourceObjects.elementAt( i );
                int roLen = ro.tlvSize();
                // A negative size from a resource object is printed to standard output and aborts
                // the whole calculation with a RuntimeException, so encode also fails for such a
                // message.
                if ( roLen < 0 ) {
                    String text = "P2ppMessage.calculateLength( ): ERROR:  The length of a resource object is too small: " + roLen;
                    System.out.println( text );
                    throw( new RuntimeException( text ) );
                }
                length += roLen;
            }
        }
        
        // Expires (single)
        if (this.expires != null) {
            length += this.expires.tlvSize();
        }

        // Neighbor-Table(s)
        if (!this.neighborTables.isEmpty()){
            for (int i = 0; i < this.neighborTables.size(); i++) {
                NeighborTable nt = (NeighborTable) this.neighborTables.elementAt(i);
                length += nt.tlvSize();
            }
        }

        // Routing-Table
        if (this.routingTable != null) {
            length += this.routingTable.tlvSize();
        }
          
        // User-Data
        if (this.userData != null) {
           length += this.userData.tlvSize();	
        }
       
        // Crawler-Data
        if (this.crawlerData != null) {
           length += this.crawlerData.tlvSize();
        }

        // Crawler-Failed
        if (this.crawlerFailed != null) {
           length += this.crawlerFailed.tlvSize();
        }
        if (this.rLookup != null) {
            length += this.rLookup.tlvSize();
        }
        if (this.connectInfo != null) {
            length += this.connectInfo.tlvSize();
        }
        if (this.ackData != null) {
            length += this.ackData.tlvSize();
        }
        if (this.payload != null) {
            length += this.payload.tlvSize();
        }
        // Summation order here does not matter for the result; only which objects are present
        // does.
        for (int i = 0; i < this.selfTuningDatas.size(); i++) {
            SelfTuningData std = (SelfTuningData) this.selfTuningDatas.elementAt(i);
            length += std.tlvSize();
        }
        
        if (this.failureHistory != null) {
            length += this.failureHistory.tlvSize();
        }

        // As the common header is mandatory, finally set its message-length
        this.commonHeader.messageLength(length);
        
        // Returns total size of the message (including common-header)
        return length + 20;
    }

    
    /**
     * Returns the contents in string format
     */
    public String toString() {
        // Debug text follows field order, which is not the wire order of encode: neighbor tables
        // come before the routing table, and the payload before self-tuning data and failure
        // history.
        String contents = new String("");
        if (this.commonHeader != null)
            contents += this.commonHeader.toString();
        if (!this.peerInfos.isEmpty()){
            for (int i = 0; i < this.peerInfos.size(); i++) {
                PeerInfo pi = (PeerInfo) this.peerInfos.elementAt(i);
                contents += pi.toString();   
            }
        }
        if (this.requestOptions != null)
            contents += this.requestOptions.toString();
        if (this.p2pOptions != null)
            contents += this.p2pOptions.toString();
        if (this.pLookup != null)
            contents += this.pLookup.toString();
        if (!this.resourceObjects.isEmpty()){
            for (int i = 0; i < this.resourceObjects.size(); i++) {
                ResourceObject ro = (ResourceObject) this.resourceObjects.elementAt(i);
                contents += ro.toString();
            }
        }
        if (this.expires != null)
            contents += this.expires.toString();
        if (!this.neighborTables.isEmpty()){
            for (int i = 0; i < this.neighborTables.size(); i++) {
                NeighborTable nt = (NeighborTable) this.neighborTables.elementAt(i);
                contents += nt.toString();
            }
        }
        if (this.routingTable != null)
            contents += this.routingTable.toString();
        if (this.userData != null) 
           contents += this.userData.toString();
        if (this.crawlerData != null)
           contents += this.crawlerData.toString();
        if (this.crawlerFailed != null)
           contents += this.crawlerFailed.toString();
        if (this.rLookup != null)
            contents += this.rLookup.toString();
        if (this.connectInfo != null)
            contents += this.connectInfo.toString();
        if (this.ackData != null)
            contents += this.ackData.toString();
        if (this.payload != null)
            contents += this.payload.toString();
        for (int i = 0; i < this.selfTuningDatas.size(); i++) {
            SelfTuningData std = (SelfTuningData) this.selfTuningDatas.elementAt(i);
            contents += std.toString();
        }
        if (this.failureHistory != null) {
            contents += this.failureHistory.toString();
        }

        return contents;
    }


    /**
     * Stores the reference as given; the message does not copy it.
     */
    public void setSourceIP(IPEndpoint ipe) {
        this.sourceIP = ipe;
    }

    public IPEndpoint getSourceIP() {
        return this.sourceIP;
    }

    /**
     * Total number of incrementTimeouts calls since construction or copy.
     */
    public int getTimeouts() {
        return this.timeouts;
    }

    /**
     * Adds one per call with no upper bound.
     */
    public void incrementTimeouts() {
        this.timeouts++;
    }

    /**
     * Kept only for local use; neither encode nor the copy constructor carries it.
     */
    public void setTimestamp(long value) {
        this.timeStamp = value;
    }

    public long getTimestamp() {
        return this.timeStamp;
    }

    /**
     * Returns the flag written by setSendOnServerPort; the two names differ but touch the same
     * field.
     */
    public boolean getUseServerPort() {
        return this.useServerPort;
    }

    public void setSendOnServerPort(boolean value) {
        this.useServerPort = value;
    }

    /**
     * Setters for single headers store the given object itself and accept null, which leaves that
     * header out of encode, calculateLength and toString.
     */
    public void setRLookup(RLookup value) {
        this.rLookup = value;
    }


    public RLookup getRLookup() {
        return this.rLookup;
    }

    public CommonHeader getCommonHeader() {
        return this.commonHeader;
    }
    
    public void setConnectInfo(ConnectInfo ci) {
        this.connectInfo = ci;
    }

    public ConnectInfo getConnectInfo() {
        return this.connectInfo;
    }


    public void setAckData(AckData ad) {
        this.ackData = ad;
    }

    public AckData getAckData() {
        return this.ackData;
    }


    public Payload getPayload() {
        return this.payload;
    }

    public void setPayload(Payload p) {
        this.payload = p;
    }

    /**
     * Appends in order; once ten entries are held, further ones are dropped with no exception or
     * return value, so callers cannot tell that a drop happened.
     */
    public void addSelfTuningData(SelfTuningData std) {
        if ( this.selfTuningDatas.size() >= MAX_NUMBER_OF_SELF_TUNING_DATAS )
            return;
        
        this.selfTuningDatas.addElement(std);
        
    }

    /**
     * Returns the message's own vector, not a copy; changes made through it show up in encode,
     * calculateLength and toString.
     */
    public Vector getSelfTuningDatas() {
        return this.selfTuningDatas;
    }

    public Failures getFailureHistory() {
        return this.failureHistory;
    }
    
    public void setFailureHistory(Failures fh) {
        this.failureHistory = fh;
    }

    /**
     * Local flag only; the copy constructor keeps it and encode ignores it.
     */
    public void setIsRedirRelated(boolean value) {
        this.isRedirRelated = value;
    }

    public boolean getIsRedirRelated() {
        return this.isRedirRelated;
    }
    
    /**
     * One-line summary: the request-type name followed by "request" for requests, or by response
     * code, kind and reason phrase for anything else.
     */
    public String toShortString() {
        String result = getRequestTypeAsStr();
        if (isRequest()) {
            result += " request";
            // for this request type the response code field carries a message type
            if (requestType() == P2ppConstants.ACK) {
                result += " (" + P2ppUtils.getMessageName(responseCode()) + ")";
            }
        } else {
            // Every non-request takes this branch, including an unknown T-bit value;
            // getReqOrRespString then supplies response, responseACK or unknown as the kind.
            result += " " + responseCode() + " " + getReqOrRespString() +
                    " (" + P2ppUtils.getRespReasonPhrase(responseCode()) + ")";
        }
        return result;
    }
}
