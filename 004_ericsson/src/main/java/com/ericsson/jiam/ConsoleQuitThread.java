package com.ericsson.jiam;

import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.util.AppUtils;

/**
 * This thread continuously reads input from the user
 * and, if the user inputs 'q', the application terminates.
 *
 */
public class ConsoleQuitThread extends Thread {
    /**
     * The proxy registrar application.
     */
    final ProxyRegistrar registrar;

    /**
     * Constructor.
     *
     * @param registrar the proxy registrar application
     */
    public ConsoleQuitThread(ProxyRegistrar registrar) {
        // The thread is not a daemon, so it keeps the JVM alive until the user quits.
        super();
        this.registrar = registrar;
    }

    /**
     * Continuously asks the user for input and exits on 'q'.
     */
    @Override
    public void run() {
        // This loop has no exit other than System.exit, so the thread runs for the whole life of
        // the process.
        while (true) {
            registrar.log.log("Press 'q' to quit.", 5);
            // Matching ignores case, so "Q" quits too; a null from readLine at end of input would
            // throw here.
            if (AppUtils.readLine(ProxyRegistrar.stdin).equalsIgnoreCase("q")) {
                // Logging is shut down before exit so buffered log output is written.
                LogWriter.getInstance().close();
                System.exit(0);
            }
        }
    }
}
