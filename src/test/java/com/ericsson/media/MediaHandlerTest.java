package com.ericsson.media;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

import com.ericsson.p2psip.util.IPEndpoint;

public class MediaHandlerTest {

    /**
     * A second call's set-up restarts the send timer while the first call's loop runs (as
     * JIAMMidlet's handler does for two calls at once); media must still go out about once per
     * 20 ms per stream, not twice as often.
     */
    @Test(timeout = 30000)
    public void restartingTheSendTimerKeepsOneSendLoop() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        MediaHandler handler = new MediaHandler();
        try {
            handler.streams.put("call-1", new MediaStream("call-1", null, "peer",
                    new IPEndpoint("127.0.0.1", receiver.getLocalPort(), "udp")));
            synchronized (handler.lock) {
                handler.startSendMediaTimer();
            }
            Thread.sleep(200);
            synchronized (handler.lock) {
                handler.startSendMediaTimer();
            }
            Thread.sleep(200);

            byte[] buf = new byte[64];
            receiver.setSoTimeout(5);
            try {
                while (true) {
                    receiver.receive(new DatagramPacket(buf, buf.length)); // drop what came before
                }
            } catch (SocketTimeoutException e) {
                // drained
            }
            receiver.setSoTimeout(100);
            int packets = 0;
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                try {
                    receiver.receive(new DatagramPacket(buf, buf.length));
                    packets++;
                } catch (SocketTimeoutException e) {
                    // nothing in this slice
                }
            }
            assertTrue(packets + " packets in 2 s on one stream", packets > 0 && packets <= 110);
        } finally {
            handler.closeAll();
            receiver.close();
        }
    }
}
