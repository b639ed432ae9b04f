/*
 * On each connectivity broadcast, wakes every thread waiting on the service's networkLock so that
 * it checks the network again.
 */
package com.elravo.fzmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;

/**
 * Wakes the service's worker, waiting for the network, when connectivity changes.
 */
final class NetworkReceiver extends BroadcastReceiver {

    private final FzService service;

    NetworkReceiver(FzService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.logger.log(Level.FINE, "Connectivity changed");
        // notifyAll must run while the lock's monitor is held, or it throws
        // IllegalMonitorStateException.
        synchronized (service.networkLock) {
            service.networkLock.notifyAll();
        }
    }
}
