package com.selrivex.ice;

/**
 * Receive incoming messages received from the wire.
 *
 */
class ReceiveThread
        extends Thread {

    final StunClient stunClient;

    ReceiveThread(StunClient stunClient) {
        this.stunClient = stunClient;
    }

    /**
     * Receive messages from the socket
     */
    @Override
    public void run() {
        // Blocks until the client's receive loop returns, which happens on close or on a socket
        // error.
        stunClient.receiveDatagrams();
    }
}
