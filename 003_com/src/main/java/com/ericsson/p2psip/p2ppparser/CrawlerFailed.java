package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.measurement.DHTCrawler;
import com.ericsson.p2psip.util.BitOperations;

/**
 * This class implements the CrawlerFailed attribute.
 * 
 * FORMAT:
 * TLV header: 6 bytes
 * Direction: 1 bit -- hopsLeft: 31 bits (4 bytes)
 * Error Code: 4 bytes
 * SendTime: 8 bytes
 * Transaction ID from original CRAWLER-REQ: 8 bytes
 * Hostname length: 2 bytes
 * Hostname of original CRAWLER-REQ sender: variable number of bytes, as given by the length before it.
 */
public class CrawlerFailed extends TlvObject {
    /*--- Object variables ---*/
    private long sendTime; // 8 bytes
    private int hops; // encoded in the lower 31 bits; the top bit carries the direction flag
    private int errorCode; // 4 bytes long
    private byte direction; // See constants in CrawlerData
    private long transIdOfFailedCrawler;
    private byte[] hostname;

    /*--- Constructors ---*/
    /**
     * Constructor that takes all the parameters as arguments.
     * 
     * @param AB Int (of format 0x0000000X) !
     * @param direction Char indicating direction of crawler. valid values are the constants
     * CrawlerData.ALONG_PREDECESSOR_POINTERS and CrawlerData.ALONG_SUCCESSOR_POINTERS.
     * @param sendTime Current time, i.e. when this PEER sends the CRAWLER_REQ packet.
     * @param hops Int denoting the number of hops the crawler may still travel.
     * @param errorCode Int denoting the cause of failure, see DHTCrawler.getCrawlerSendResultAsText.
     * @param transId Long int that is the 8 byte transaction ID from the CRAWLER-REQ that created this error
     * @param hostname byte[] that is the encoded hostname of the sender of the CRAWLER-REQ that created
     * this error.
     */
    public CrawlerFailed(int AB, long sendTime, int hops, int errorCode, byte direction, long transId, byte[] hostname) {
        // The value length starts at 0 and grows with each field below, so tlvSize() covers the
        // whole encoding.
        super(AB, P2ppConstants.CRAWLER_FAILED, 0); // The length is
        // calculated below

        this.direction = direction;
        this.hops = hops;
        objectLength += 4;

        this.errorCode = errorCode;
        objectLength += 4;

        this.sendTime = sendTime;
        objectLength += 8;

        this.transIdOfFailedCrawler = transId;
        objectLength += 8;

        this.hostname = hostname;
        // Two bytes carry the hostname length ahead of the bytes; a null hostname fails here.
        objectLength += 2 + this.hostname.length;

    }

    /** Copy constructor */
    public CrawlerFailed(CrawlerFailed another) {
        super(another);
        this.sendTime = another.sendTime;
        this.hops = another.hops;
        this.errorCode = another.errorCode;
        this.direction = another.direction;
        this.transIdOfFailedCrawler = another.transIdOfFailedCrawler;
        // The hostname array is shared, not copied
        this.hostname = another.hostname;

    }

    /**
     * @see com.ericsson.p2psip.p2ppparser.TlvObject#getBytes()
     */
    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()]; // create byte[] to store all the bytes in

        byte[] temp;

        // ==== Get the TypeLengthValue
        temp = super.getBytes();
        int index = 0;
        System.arraycopy(temp, 0, b, index, 6);
        index += 6;

        // ===== Hops and direction
        int entry = 0; // big endian, with direction in most sign.
        entry = BitOperations.setBitsInInt(entry, 0, 31, hops); // with direction in most sign.
        entry = BitOperations.setBitInInt(entry, 31, direction); // with direction in most sign.
        temp = BitOperations.splitIntToBytes(entry);
        System.arraycopy(temp, 0, b, index, 4);
        index += 4;

        // Error Code:
        temp = BitOperations.splitIntToBytes(errorCode);
        System.arraycopy(temp, 0, b, index, 4);
        index += 4;

        // SendTime:
        temp = BitOperations.splitLongToBytes(this.sendTime);
        System.arraycopy(temp, 0, b, index, 8);
        index += 8;

        // Transaction Id of FailedCrawler
        temp = BitOperations.splitLongToBytes(this.transIdOfFailedCrawler);
        System.arraycopy(temp, 0, b, index, 8);
        index += 8;

        // Hostname (and hostnameLength)
        short hostnameLength = (short) this.hostname.length;
        temp = BitOperations.splitShortToBytes(hostnameLength);
        b[index] = temp[0];
        index++;
        b[index] = temp[1];
        index++;

        System.arraycopy(hostname, 0, b, index, hostnameLength);
        index += hostnameLength;

        return b;
    }

    public String toString() {
        String contents = new String("");
        contents = contents + "<CrawlerFailed>" + "\n";
        contents = contents + super.toString();
        // ======= Direction, flags, hops, sendTime
        contents = contents + "  Direction: " + getDirectionAsString() + "\n";
        contents = contents + "  HopsLeft: " + hops + "\n";
        contents = contents + "  ErrorCode: " + errorCode + " ("
                + DHTCrawler.getCrawlerSendResultAsText(errorCode) + ")\n";
        contents = contents + "  SendTime: " + sendTime + "\n";
        contents = contents + "  Transaction-ID: " + this.transIdOfFailedCrawler + "\n";
        // Only toString and getHostname check for null; getBytes assumes a hostname.
        if (hostname != null) {
            contents = contents + "  Hostname length: " + this.hostname.length + "\n";
            contents = contents + "  Hostname: " + new String(this.hostname) + "\n";
        }

        contents = contents + "</CrawlerFailed>" + "\n";
        return contents;
    }

    /**
     * @return Returns the direction.
     */
    public byte getDirection() {
        return direction;
    }

    /**
     * @return Returns the direction as a human readable string.
     */
    public String getDirectionAsString() {
        return CrawlerData.getDirectionAsString(direction);
    }

    /**
     * @return Returns the original send time.
     */
    public long getSendTime() {
        return sendTime;
    }

    /**
     * @return Returns the hopsLeft.
     */
    public int getHopsLeft() {
        return hops;
    }

    /**
     * @return Returns the error code/cause of failure
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * @return Returns the transaction id, which identifies the original CRAWLER-REQ that created this error
     */
    public long getTransactionID() {
        return this.transIdOfFailedCrawler;
    }

    /**
     * Decrement hopsleft in crawler data
     */
    public void decrementHopsLeft() {
        hops--;
    }

    /**
     * @return String representing the hostname of the node who invoked the original CRAWLER-REQ that created this
     * failure, or null if there is none.
     */
    public String getHostname() {
        if (this.hostname != null) {
            return new String(this.hostname);
        } else
            return null;
    }
}
