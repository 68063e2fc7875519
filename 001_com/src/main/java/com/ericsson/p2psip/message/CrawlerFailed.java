/*
 * Represents a crawl failure report as a TLV message. The value constructor adds each field's
 * encoded size to the inherited length, and getBytes lays the fields out after the six-byte header
 * in the same order as those sums. The copy constructor copies every field but shares the hostname
 * array. decrementHopsLeft is the only method here that changes a field after construction.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.util.BitUtils;

// Encoded as the TLV header, one word holding HopsLeft and the R bit,
// Error Code, Send-Time, Transaction-ID, Hostname length and Hostname.

public class CrawlerFailed extends TlvObject
{
        // direction:     R bit, marks a crawl message travelling back
        //                toward the peer that started the crawl
        // hopsLeft:      number of peers the crawl message may still be
        //                forwarded to
        // errorCode:     reason the crawl message could not be forwarded
        // sendTime:      time at which the originating peer sent the
        //                crawl message
        // transactionId: identifies the crawl message
        // hostname:      hostname by which the crawler message was referred

        private byte   direction;
        private int    hopsLeft;
        private int    errorCode;
        private long   sendTime;
        private long   transactionId;
        private byte[] hostname;

        /**
         * Length starts at 0 and grows by 4 (HopsLeft word), 4, 8, 8, and 2 plus the hostname
         * size, so a 10-byte hostname gives a body length of 36; hostname must not be null, since
         * its length is read here.
         */
        public CrawlerFailed(int version, long sendTime, int hopsLeft, int errorCode, byte direction, long transactionId, byte[] hostname)
        {
                super(version, P2ppConstants.CRAWLER_FAILED, 0);
                this.direction = direction;
                this.hopsLeft = hopsLeft;
                length += 4;
                this.errorCode = errorCode;
                length += 4;
                this.sendTime = sendTime;
                length += 8;
                this.transactionId = transactionId;
                length += 8;
                this.hostname = hostname;
                length += 2 + this.hostname.length;        
        }

        /**
         * Copies field by field; the hostname array is shared with the source rather than cloned,
         * so changing its bytes shows in both objects.
         */
        public CrawlerFailed(CrawlerFailed data)
        {
                super(data);
                sendTime = data.sendTime;
                hopsLeft = data.hopsLeft;
                errorCode = data.errorCode;
                direction = data.direction;
                transactionId = data.transactionId;
                hostname = data.hostname;
        }

        public byte[] getBytes()
        {
                // The buffer is sized from the length built in the constructor, so the writes
                // below must match those sums exactly or a copy overruns the buffer or leaves
                // trailing zeros.
                byte[] result = new byte[this.getTotalLength()];
                byte[] temp = super.getBytes();
                int index = 0;
                
                // Super Value                
                System.arraycopy(temp, 0, result, 0, 6);
                index += 6;

                // HopsLeft
                int bits = BitUtils.setBitField(0, 0, 31, this.hopsLeft);

                // R-bit                
                bits = BitUtils.setBit(bits, 31, direction);
                        
                temp = BitUtils.toBytes(bits);
                System.arraycopy(temp, 0, result, index, 4);
                index += 4;
                
                // ErrorCode
                temp = BitUtils.toBytes(errorCode);
                System.arraycopy(temp, 0, result, index, 4);
                index += 4;
                
                // Send-Time                 
                temp = BitUtils.toBytes(sendTime);
                System.arraycopy(temp, 0, result, index, 8);
                index += 8;
                
                // Transaction-ID
                temp = BitUtils.toBytes(transactionId);
                System.arraycopy(temp, 0, result, index, 8);
                index += 8;
                
                // Hostname length                                
                short hLength = (short) hostname.length;
                temp = BitUtils.toBytes(hLength);
                result[index] = temp[0];
                ++index;
                result[index] = temp[1];
                ++index;

                // Hostname
                System.arraycopy(hostname, 0, result, index, hLength);
                index += hLength;
                
                return result;
        }

        public String toString()
        {
                String result = new String();
                
                result += "<CrawlerFailed>\n";
                result += super.toString();
                result += "  " + "Direction: " + describeDirection() + "\n";
                result += "  " + "HopsLeft: " + hopsLeft + "\n";
                result += "  " + "ErrorCode: " + errorCode + " (" + DhtCrawler.describeReason(errorCode) + ")\n";
                result += "  " + "SendTime: " + sendTime + "\n";
                result += "  " + "Transaction-ID: " + transactionId + "\n";

                if(hostname != null)
                {
                        result += "  " + "Hostname length: " + hostname.length + "\n";
                        result += "  " + "Hostname: " + new String(hostname) + "\n";
                }
                
                result += "</CrawlerFailed>\n";

                return result;
        }

        public byte getDirection()
        {
                return direction;
        }

        public String describeDirection()
        {
                return CrawlerData.directionName(direction);
        }

        public long getSendTime()
        {
                return sendTime;
        }

        public int getHopsLeft()
        {
                return hopsLeft;
        }

        public int getErrorCode()
        {
                return errorCode;
        }

        public long getTransactionId()
        {
                return transactionId;
        }

        /**
         * There is no bounds check, so a value of 0 becomes -1.
         */
        public void decrementHopsLeft()
        {
                hopsLeft--;
        }

        /**
         * Returns null when hostname is null; otherwise it decodes the bytes with the platform
         * default charset.
         */
        public String getHostname()
        {
                String result = null;
                
                if(hostname != null)
                {
                        result = new String(hostname);
                } 
                
                return result;
        }
}
