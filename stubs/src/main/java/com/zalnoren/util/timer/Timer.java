/*
 * Replacement for the maker's unpublished Timer service (stubs/): calls a listener's timer(event)
 * once after a delay (type ONE_SHOT) or repeatedly with that period (type PERIODIC), on a daemon
 * thread. A listener is known by itself and its event number; adding it again replaces the old
 * notification. The priority is accepted and not used.
 */
package com.zalnoren.util.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timer {

    public static final int ONE_SHOT = 0;
    public static final int PERIODIC = 1;

    private static final Logger logger = LoggerFactory.getLogger(Timer.class);

    private final ScheduledThreadPoolExecutor executor;
    private final Map<Key, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    public Timer() {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "Timer");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    public void addNotifyListener(TimerListener listener, int priority, int type, long timeMillis, int event) {
        Key key = new Key(listener, event);
        Runnable task = () -> {
            if (type != PERIODIC) {
                scheduled.remove(key);
            }
            try {
                listener.timer(event);
            } catch (RuntimeException e) {
                logger.error("Timer listener {} failed", listener, e);
            }
        };
        long delay = Math.max(0, timeMillis);
        ScheduledFuture<?> future = type == PERIODIC
                ? executor.scheduleWithFixedDelay(task, delay, Math.max(1, delay), TimeUnit.MILLISECONDS)
                : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = scheduled.put(key, future);
        if (old != null) {
            old.cancel(false);
        }
    }

    public void removeListener(TimerListener listener, int event) {
        ScheduledFuture<?> future = scheduled.remove(new Key(listener, event));
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Cancels every notification and ends the timer thread. */
    public void shutdown() {
        scheduled.clear();
        executor.shutdownNow();
    }

    private record Key(TimerListener listener, int event) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.listener == listener && k.event == event;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener) * 31 + event;
        }
    }
}
