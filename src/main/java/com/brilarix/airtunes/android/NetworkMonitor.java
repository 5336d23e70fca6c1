/*
 * Watches the device's local address on one scheduled thread and reports a network loss when it
 * changes. start() records the address at that moment and checks it again every second; the first
 * change ends the checks and calls the listener once. Both methods lock the monitor, so a restart
 * never leaves two checks running.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.NamedThreadFactory;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Checks the local address every second while started, and tells the listener once when the
 * address it started with is gone.
 */
final class NetworkMonitor {
    interface Listener {
        void onNetworkLost();
    }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("NetworkMonitor", true));
    private ScheduledFuture<?> check;

    synchronized void start(final Listener listener) {
        // Cancels any earlier check, so at most one runs at a time.
        stop();
        final InetAddress started = NetworkUtils.getLocalAddress();
        check = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                InetAddress current = NetworkUtils.getLocalAddress();
                // A missing address, or any other one, counts as lost; when there was no address
                // at start, the first check a second later always reports a loss.
                if (current == null || !current.equals(started)) {
                    // Stopping before the callback means the listener is told only once per
                    // start().
                    stop();
                    listener.onNetworkLost();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    synchronized void stop() {
        if (check != null) {
            // cancel(false) lets a check that is already running finish, but stops the ones after
            // it.
            check.cancel(false);
            check = null;
        }
    }
}
