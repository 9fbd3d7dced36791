// Stand-in for the maker's com.mivino.util library, which can't be had: keyed timers on one
// thread. A timer that fires hands its key to the handler with none of the poller's locks held, so
// the handler may take other locks and schedule or cancel timers.
package com.mivino.util;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

public final class Poller {

    private final HashMap<Long, Future<?>> timers = new HashMap<>();
    private volatile LongConsumer handler = null;
    private ScheduledExecutorService executor = null;

    public void setHandler(LongConsumer handler) {
        this.handler = handler;
    }

    public synchronized boolean start() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "POLLER_THREAD");
                thread.setDaemon(true);
                return thread;
            });
        }
        return true;
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        timers.clear();
    }

    /**
     * Arms the timer under key in place of one already there: it fires once after delayMs, or
     * every delayMs when forever is set. Returns false while the poller is not running.
     */
    public synchronized boolean schedule(long key, long delayMs, Object arg1, Object arg2, long value, boolean forever, Object arg3) {
        if (executor == null) {
            return false;
        }
        cancel(key);
        Future<?>[] self = new Future<?>[1];
        Runnable fire = () -> {
            LongConsumer handler = this.handler;
            if ((forever || release(key, self)) && handler != null) {
                handler.accept(key);
            }
        };
        self[0] = forever
                ? executor.scheduleAtFixedRate(fire, delayMs, delayMs, TimeUnit.MILLISECONDS)
                : executor.schedule(fire, delayMs, TimeUnit.MILLISECONDS);
        timers.put(key, self[0]);
        return true;
    }

    public synchronized boolean cancel(long key) {
        Future<?> timer = timers.remove(key);
        if (timer != null) {
            timer.cancel(false);
        }
        return timer != null;
    }

    // A one-shot timer leaves the table as it fires; false when it was cancelled or replaced.
    // Its slot is read under the lock, so a timer that fires before schedule() has filled it waits.
    private synchronized boolean release(long key, Future<?>[] self) {
        return timers.remove(key, self[0]);
    }
}
