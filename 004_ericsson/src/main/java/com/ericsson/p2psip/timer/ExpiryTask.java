/*
 * TimerTask whose run calls onTimerExpired on the given RealTimeTimer while holding that timer's
 * monitor, the same lock its list methods use.
 */
package com.ericsson.p2psip.timer;

import java.util.TimerTask;

class ExpiryTask extends TimerTask {

    final RealTimeTimer service;
    
    ExpiryTask(RealTimeTimer service) {
        super();
        this.service = service;
    }
    
    public void run() {
        synchronized (service) {
            service.onTimerExpired();            
        }
    }

}
