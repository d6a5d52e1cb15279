// Stand-in for com.jalratro.econnect.client.EventDelayer, written for this project from its callers; not the original library.
package com.jalratro.econnect.client;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delays events: a posted event is processed {@code delay} ms after it was posted unless a newer
 * one comes first (only the newest is processed). When {@code expiry} ms pass after that with no
 * new event, the processor gets null (e.g. to close what the last event opened).
 * {@link #reset()} starts the current wait again from now.
 */
public class EventDelayer {

    /** Processes an event's data; runs on the delayer's own thread. */
    public interface Processor {
        void process(Object data);
    }

    private final long expiry;
    private final long delay;
    private final Processor processor;
    private final Timer timer = new Timer("EventDelayer", true);

    private TimerTask pending;
    private Object pendingData;
    private boolean pendingIsExpiry;

    public EventDelayer(long expiry, long delay, Processor processor) {
        this.expiry = expiry;
        this.delay = delay;
        this.processor = processor;
    }

    public synchronized void postEvent(Object data) {
        pendingData = data;
        pendingIsExpiry = false;
        schedule(delay);
    }

    /** Starts the current wait (for the pending event, or for the expiry) again. */
    public synchronized void reset() {
        if (pending != null) {
            schedule(pendingIsExpiry ? expiry : delay);
        }
    }

    private void schedule(long wait) {
        if (pending != null) {
            pending.cancel();
        }

        pending = new TimerTask() {
            public void run() {
                fire(this);
            }
        };
        timer.schedule(pending, Math.max(0L, wait));
    }

    private void fire(TimerTask task) {
        Object data;

        synchronized (this) {
            if (task != pending) {
                return;
            }

            data = pendingIsExpiry ? null : pendingData;

            if (!pendingIsExpiry && expiry > 0) {
                pendingIsExpiry = true;
                pendingData = null;
                schedule(expiry);
            } else {
                pending = null;
            }
        }

        try {
            processor.process(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
