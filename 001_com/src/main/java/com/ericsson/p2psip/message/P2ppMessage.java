/*
 * Holds one protocol message as a common header plus optional typed parts (single objects and
 * element lists) and serializes it into one byte array. calculateLength sums the sizes of all
 * present parts, stores that body length in the header and returns the total; toBytes uses that
 * total to size its buffer before the header and parts are copied in a fixed order. The copy
 * constructor rebuilds every part through that part's own copy constructor. peerInfo, count,
 * completed, timestamp and discardable are local bookkeeping and are never written by toBytes or
 * toString.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.util.P2ppUtils;

import java.util.Vector;

/**
 * Class P2ppMessage contains a peer-to-peer protocol message. It is used to
 * represent all valid P2P protocol request and response messages.
 * 
 */
public class P2ppMessage {

    /**
     * Upper bound enforced by addOption on the options vector; once it holds 10 entries, further
     * options are dropped without any error.
     */
    final private static int maxOptions = 10;
    /**
     * Left null only by the no-argument constructor; toBytes and toString skip a null header, but
     * calculateLength calls it without checking.
     */
    public CommonHeader header = null;
    /**
     * Elements are cast to PeerInfo in toBytes, calculateLength, toString and the copy
     * constructor, so any other element type throws ClassCastException there.
     */
    public Vector attributes;
    public Vector hints = null;

    public Expires spec = null;
    /**
     * Each element is cast to ResourceObject; calculateLength rejects any element whose total
     * length is negative.
     */
    public Vector resources;
    public PLookup lookup = null;
    public RoutingTable digest = null;
    private RLookup auth = null;
    public P2POptions nonce = null;

    public RequestOptions routing = null;
    public CrawlerData token = null;
    public CrawlerFailed ticket = null;
    /**
     * Not serialized and not shown by toString; set and read only through setPeerInfo and
     * getPeerInfo.
     */
    private com.ericsson.p2psip.util.IPEndpoint peerInfo;
    /**
     * Raised only by increment; the copy constructor resets it to zero instead of copying it.
     */
    private int count;
    private boolean completed;
    /**
     * Stays 0 until setTimestamp is called, and the copy constructor does not carry it over.
     */
    private long timestamp = 0;
    public UserData signature = null;
    private ConnectInfo extension;
    private AckData trailer;
    private Payload payload;
    /**
     * Holds SelfTuningData elements, capped at maxOptions by addOption but not by code that adds
     * through getOptions.
     */
    private Vector options;
    private Failures extra;
    private boolean discardable;

    // ///////////////////////////////////////////
    /**
     * Default P2ppMessage constructor which creates an empty message.
     */
    public P2ppMessage() {
        // The header is left null here, so a header must be assigned before calculateLength or
        // toBytes is used.
        attributes = new Vector();
        resources = new Vector();
        hints = new Vector();
        peerInfo = null;
        count = 0;
        completed = false;
        extension = null;
        trailer = null;
        options = new Vector();
        extra = null;
        discardable = false;
        payload = null;
    }

    // ///////////////////////////////////////////
    /**
     * P2ppMessage constructor which creates the message with the specified
     * values.
     * 
     * @param type
     *            The message type (request, response, response-ACK)
     * @param d
     *            The header flag passed on to the common header
     * @param method
     *            The request type or response status code
     */
    public P2ppMessage(int type, boolean d, int method) {
        // Builds the header from the type, flag and method, with 0 in the position the
        // four-argument constructor fills with its nonce and the fixed values 32, 0 and 0 after
        // it.
        header = new CommonHeader(type, d, method, 0, 32, 0, 0);
        attributes = new Vector();
        resources = new Vector();
        hints = new Vector();
        peerInfo = null;
        count = 0;
        completed = false;
        extension = null;
        trailer = null;
        options = new Vector();
        extra = null;
        discardable = false;
        payload = null;
    }

    public P2ppMessage(int type, boolean d, int method, int nonce) {
        // Same as the three-argument constructor except that the caller's nonce replaces the 0
        // passed to the header.
        header = new CommonHeader(type, d, method, nonce, 32, 0, 0);
        attributes = new Vector();
        resources = new Vector();
        hints = new Vector();
        peerInfo = null;
        count = 0;
        completed = false;
        extension = null;
        trailer = null;
        options = new Vector();
        extra = null;
        discardable = false;
        payload = null;
    }

    // ///////////////////////////////////////////
    /**
     * The clone constructor for P2ppMessage.
     * 
     * @param orig
     */
    public P2ppMessage(P2ppMessage orig) {
        // Rejects null up front, because every later statement dereferences orig.
        if (orig == null) {
            throw new IllegalArgumentException(
                    "P2ppMessage.<init>(P2ppMessage): The argument 'orig' is NULL!");
        }

        // copy message header
        header = new CommonHeader(orig.header);

        // copy attributes
        attributes = new Vector();
        resources = new Vector();
        hints = new Vector();
        // Each list element is rebuilt through its type's copy constructor rather than adding the
        // same reference to the new vector.
        for (int i = 0; i < orig.attributes.size(); i++) {
            PeerInfo cur = (PeerInfo) orig.attributes.elementAt(i);
            attributes.addElement(new PeerInfo(cur));
        }

        // copy data
        if (orig.routing != null) {
            routing = new RequestOptions(orig.routing);
        }

        if (orig.nonce != null) {
            nonce = new P2POptions(orig.nonce);
        }

        if (orig.lookup != null) {
            lookup = new PLookup(orig.lookup);
        }

        for (int i = 0; i < orig.resources.size(); i++) {
            ResourceObject resource = (ResourceObject) orig.resources
                    .elementAt(i);
            resources.addElement(new ResourceObject(resource));
        }

        if (orig.spec != null) {
            spec = new Expires(orig.spec);
        }

        for (int i = 0; i < orig.hints.size(); i++) {
            NeighborTable cur = (NeighborTable) orig.hints.elementAt(i);
            hints.addElement(new NeighborTable(cur));
        }

        if (orig.digest != null) {
            digest = new RoutingTable(orig.digest);
        }

        if (orig.signature != null) {
            signature = new UserData(orig.signature);
        }

        if (orig.token != null) {
            token = new CrawlerData(orig.token);
        }

        if (orig.ticket != null) {
            ticket = new CrawlerFailed(orig.ticket);
        }

        if (orig.auth != null) {
            auth = new RLookup(orig.auth);
        } else {
            auth = null;
        }

        if (orig.peerInfo != null) {
            peerInfo = new com.ericsson.p2psip.util.IPEndpoint(orig.peerInfo);
        } else {
            peerInfo = null;
        }

        if (orig.extension != null) {
            extension = new ConnectInfo(orig.extension);
        } else {
            extension = null;
        }

        if (orig.trailer != null) {
            trailer = new AckData(orig.trailer);
        } else {
            trailer = null;
        }

        if (orig.payload != null) {
            payload = new Payload(orig.payload);
        } else {
            payload = null;
        }

        options = new Vector();
        for (int i = 0; i < orig.options.size(); i++) {
            SelfTuningData option = (SelfTuningData) orig.options.elementAt(i);
            options.addElement(new SelfTuningData(option));
        }

        if (orig.extra != null) {
            extra = new Failures(orig.extra);
        } else {
            extra = null;
        }

        // The copy starts with count at zero and completed false whatever the original held, while
        // discardable on the next lines is copied.
        this.count = 0;

        this.completed = false;

        this.discardable = orig.discardable;
    }

    // ///////////////////////////////////////////
    /**
     * Method isRequest returns true if the message is a request message.
     * 
     * @return boolean True if the message is a request message.
     */
    public boolean isRequest() {
        // Type bits 0, 2 and 3 are the only values the three predicates recognise; any other value
        // makes all three false and getType return "unknown".
        if (header.getTBits() == 0)
            return true;

        return false;
    }

    // ///////////////////////////////////////////
    /**
     * Method isResponse returns true if the message is a response message.
     * 
     * @return boolean True if the message is a response message.
     */
    public boolean isResponse() {
        if (header.getTBits() == 2)
            return true;

        return false;
    }

    // ///////////////////////////////////////////
    /**
     * Method isResponseAck returns true if the message is a response ACK
     * message.
     * 
     * @return boolean True if the message is a response ACK message.
     */
    public boolean isResponseAck() {
        if (header.getTBits() == 3)
            return true;

        return false;
    }

    // ///////////////////////////////////////////
    public String getType() {
        if (isRequest())
            return "request";
        else if (isResponse())
            return "response";
        else if (isResponseAck())
            return "responseACK";
        else
            return "unknown";
    }

    // ///////////////////////////////////////////
    public short getMethodCode() {
        // The header's request-type field supplies the method code for requests and, via
        // getMethodName, the name shown in toLogString.
        return header.getRequestType();
    }

    // ///////////////////////////////////////////
    public String getMethodName() {
        return P2ppUtils.getMessageName(header.getRequestType());
    }

    // ///////////////////////////////////////////
    public short getSequence() {
        // Returns the header's response-code field; toLogString reads it as a status code for
        // responses and as a message code for requests with method code 27.
        return header.getResponseCode();
    }

    // ///////////////////////////////////////////
    /**
     * Method toBytes returns the byte array containing the whole message.
     * 
     * @return byte[] A byte array with the complete message.
     */
    public byte[] toBytes() {
        // create a byte array for the complete message
        byte[] msgArray = new byte[calculateLength()];

        // Write position in msgArray; after each part it advances by that part's byte count so the
        // next part follows directly.
        int indexOffset = 0;

        // The header bytes come first and are expected to fill the 20 bytes that calculateLength
        // adds for them; any other header length shifts or overflows every later copy.
        if (header != null) {
            // add the message header if it exists
            byte[] array = header.toBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        // Each part's getBytes must return exactly getTotalLength bytes; if it returns more, the
        // copies overflow msgArray, and if it returns less, the trailing bytes stay zero.
        if (!attributes.isEmpty()) {
            for (int i = 0; i < attributes.size(); i++) {
                byte[] array = ((PeerInfo) attributes.elementAt(i)).getBytes();
                System.arraycopy(array, 0, msgArray, indexOffset, array.length);
                indexOffset += array.length;
            }
        }

        // Single parts are written only when non-null, in this fixed order: routing, nonce,
        // lookup, then resources, spec, digest, hints and the remaining objects.
        if (routing != null) {
            byte[] array = routing.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (nonce != null) {
            byte[] array = nonce.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (lookup != null) {
            byte[] array = lookup.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (!resources.isEmpty()) {
            for (int i = 0; i < resources.size(); i++) {
                byte[] array = ((ResourceObject) resources.elementAt(i))
                        .getBytes();
                System.arraycopy(array, 0, msgArray, indexOffset, array.length);
                indexOffset += array.length;
            }
        }

        if (spec != null) {
            byte[] array = spec.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (digest != null) {
            byte[] array = digest.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (!hints.isEmpty()) {
            for (int i = 0; i < hints.size(); i++) {
                byte[] array = ((NeighborTable) hints.elementAt(i)).getBytes();
                System.arraycopy(array, 0, msgArray, indexOffset, array.length);
                indexOffset += array.length;
            }
        }

        if (signature != null) {
            byte[] array = signature.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (token != null) {
            byte[] array = token.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (ticket != null) {
            byte[] array = ticket.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (auth != null) {
            byte[] array = auth.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (extension != null) {
            byte[] array = extension.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (trailer != null) {
            byte[] array = trailer.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        // Options are written after trailer and before extra and payload, which differs from the
        // order calculateLength adds them in; the sum is unaffected by order.
        for (int i = 0; i < options.size(); i++) {
            byte[] array = ((SelfTuningData) options.elementAt(i)).getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (extra != null) {
            byte[] array = extra.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        if (payload != null) {
            byte[] array = payload.getBytes();
            System.arraycopy(array, 0, msgArray, indexOffset, array.length);
            indexOffset += array.length;
        }

        return msgArray;
    }

    public int calculateLength() {
        // Accumulates only the body, so an empty message with none of its parts set gives 0 here
        // and a return value of 20.
        int msg_length = 0;

        if (!attributes.isEmpty()) {
            for (int i = 0; i < attributes.size(); i++) {
                msg_length += ((PeerInfo) attributes.elementAt(i))
                        .getTotalLength();
            }
        }

        if (routing != null) {
            msg_length += routing.getTotalLength();
        }

        if (nonce != null) {
            msg_length += nonce.getTotalLength();
        }

        if (lookup != null) {
            msg_length += lookup.getTotalLength();
        }

        if (!resources.isEmpty()) {
            for (int i = 0; i < resources.size(); i++) {
                int length = ((ResourceObject) resources.elementAt(i))
                        .getTotalLength();
                // A negative resource length is treated as fatal: the error is printed and thrown.
                if (length < 0) {
                    String error = "P2ppMessage.calculateLength( ): ERROR:  The length of a resource object is too small: "
                            + length;
                    System.out.println(error);
                    throw new RuntimeException(error);
                }

                // For example, two resources of 40 and 24 bytes and a spec of 12 give a body of
                // 76, stored in the header, and a returned total of 96.
                msg_length += length;
            }
        }

        if (spec != null) {
            msg_length += spec.getTotalLength();
        }

        if (!hints.isEmpty()) {
            for (int i = 0; i < hints.size(); i++) {
                msg_length += ((NeighborTable) hints.elementAt(i))
                        .getTotalLength();
            }
        }

        if (digest != null) {
            msg_length += digest.getTotalLength();
        }

        if (signature != null) {
            msg_length += signature.getTotalLength();
        }

        if (token != null) {
            msg_length += token.getTotalLength();
        }

        if (ticket != null) {
            msg_length += ticket.getTotalLength();
        }

        if (auth != null) {
            msg_length += auth.getTotalLength();
        }

        if (extension != null) {
            msg_length += extension.getTotalLength();
        }

        if (trailer != null) {
            msg_length += trailer.getTotalLength();
        }

        if (payload != null) {
            msg_length += payload.getTotalLength();
        }

        for (int i = 0; i < options.size(); ++i) {
            msg_length += ((SelfTuningData) options.elementAt(i))
                    .getTotalLength();
        }

        if (extra != null) {
            msg_length += extra.getTotalLength();
        }

        // the header stores the body length; the returned total includes the header
        header.setMessageLength(msg_length);

        // Calling this also overwrites the header's stored length, so toBytes calls it before
        // header.toBytes to make the written header match the body that follows.
        return msg_length + 20;
    }

    // ///////////////////////////////////////////
    /**
     * Method toString creates a human-readable string of this object.
     */
    public String toString() {
        // Concatenates each present part's toString; unlike toBytes, hints come before digest, and
        // payload comes before options and extra.
        String result = new String("");

        if (header != null) {
            result += header.toString();
        }

        if (!attributes.isEmpty()) {
            for (int i = 0; i < attributes.size(); i++) {
                PeerInfo cur = (PeerInfo) attributes.elementAt(i);
                result += cur.toString();
            }
        }

        if (routing != null) {
            result += routing.toString();
        }

        if (nonce != null) {
            result += nonce.toString();
        }

        if (lookup != null) {
            result += lookup.toString();
        }

        if (!resources.isEmpty()) {
            for (int i = 0; i < resources.size(); i++) {
                ResourceObject resource = (ResourceObject) resources
                        .elementAt(i);
                result += resource.toString();
            }
        }

        if (spec != null) {
            result += spec.toString();
        }

        if (!hints.isEmpty()) {
            for (int i = 0; i < hints.size(); i++) {
                NeighborTable cur = (NeighborTable) hints.elementAt(i);
                result += cur.toString();
            }
        }

        if (digest != null) {
            result += digest.toString();
        }

        if (signature != null) {
            result += signature.toString();
        }

        if (token != null) {
            result += token.toString();
        }

        if (ticket != null) {
            result += ticket.toString();
        }

        if (auth != null) {
            result += auth.toString();
        }

        if (extension != null) {
            result += extension.toString();
        }

        if (trailer != null) {
            result += trailer.toString();
        }

        if (payload != null) {
            result += payload.toString();
        }

        for (int i = 0; i < options.size(); ++i) {
            SelfTuningData curtun = (SelfTuningData) options.elementAt(i);
            result += curtun.toString();
        }

        if (extra != null) {
            result += extra.toString();
        }
        return result;
    }

    /**
     * Stores the given endpoint reference as is; only the copy constructor makes a new endpoint
     * from it.
     */
    public void setPeerInfo(com.ericsson.p2psip.util.IPEndpoint peerInfo) {
        this.peerInfo = peerInfo;
    }

    public com.ericsson.p2psip.util.IPEndpoint getPeerInfo() {
        return peerInfo;
    }

    public int getCount() {
        return count;
    }

    /**
     * Raises the counter by one with no upper limit; only a new or copied message starts it again
     * at zero.
     */
    public void increment() {
        count++;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * A plain flag with no effect on serialization; the copy constructor always starts it as
     * false.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * auth is private, so this setter is the only way outside this class to add or remove it from
     * the serialized message.
     */
    public void setAuth(RLookup auth) {
        this.auth = auth;
    }

    public RLookup getAuth() {
        return auth;
    }

    public CommonHeader getHeader() {
        return header;
    }

    public void setExtension(ConnectInfo extension) {
        this.extension = extension;
    }

    public ConnectInfo getExtension() {
        return extension;
    }

    public void setTrailer(AckData trailer) {
        this.trailer = trailer;
    }

    public AckData getTrailer() {
        return trailer;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public void addOption(SelfTuningData option) {
        // Silently ignores the option once 10 are stored, so callers cannot tell from the return
        // value whether it was kept.
        if (options.size() >= maxOptions) {
            // drop the option
            return;
        }

        options.addElement(option);
    }

    /**
     * Returns the live vector, so changes made through it bypass the maxOptions limit and appear
     * in later toBytes calls.
     */
    public Vector getOptions() {
        return options;
    }

    public Failures getExtra() {
        return extra;
    }

    public void setExtra(Failures extra) {
        this.extra = extra;
    }

    /**
     * Stored only; the copy constructor is the one place that carries it over to another message.
     */
    public void setDiscardable(boolean discardable) {
        this.discardable = discardable;
    }

    public boolean isDiscardable() {
        return discardable;
    }

    public String toLogString() {
        // Starts from the method name; a request gets " request", and a request with method code
        // 27 also gets the message name for its response-code field, e.g. "<name> request (<name
        // of that code>)".
        String log = getMethodName();

        if (isRequest()) {
            log += " request";

            if (getMethodCode() == 27) {
                log += " (" + P2ppUtils.getMessageName(getSequence()) + ")";
            }
        } else {
            // Every message that is not a request, including response-ACK and unknown types, is
            // logged as method name, response code, type and the reason phrase for that code.
            log += " " + getSequence() + " " + getType();
            log += " (" + P2ppUtils.getRespReasonPhrase(getSequence()) + ")";
        }

        return log;
    }
}
