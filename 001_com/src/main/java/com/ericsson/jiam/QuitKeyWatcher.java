package com.ericsson.jiam;

import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.util.AppUtils;

/**
 * This thread waits for input from the user. When the user enters 'q', the application quits.
 * 
 */
public class QuitKeyWatcher extends Thread {

    final ProxyRegistrar registrar;

    public QuitKeyWatcher(ProxyRegistrar registrar) {
        super();
        this.registrar = registrar;
    }

    @Override
    public void run() {

        // Loops until 'q' in either case is read; any other input just repeats the prompt.
        while (true) {
            registrar.log.log("Press 'q' to quit.", 5);
            String s = AppUtils.readLine(ProxyRegistrar.stdin);
            if (s.equalsIgnoreCase("q")) {
				// The log writer is closed before System.exit stops the JVM.
				LogWriter.getInstance().close();
                System.exit(0);
            }
        }

    }

}
