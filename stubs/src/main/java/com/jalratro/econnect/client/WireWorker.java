// Stand-in for com.jalratro.econnect.client.WireWorker, written for this project from its callers; not the original library.
package com.jalratro.econnect.client;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work (usually calls to the service) off the Swing thread and reports back on
 * it. One run:
 * <ol>
 * <li>on the Swing thread: {@link #prepare()}, {@link #watch()};</li>
 * <li>on a thread of its own: {@link #work()} (by default the {@link Worker}); it may report
 * progress with {@link #stepInto(Object)}, which calls {@link #stepReached(Object)} on the Swing
 * thread;</li>
 * <li>back on the Swing thread: {@link #over()}; then the worker is idle again and exactly one of
 * <ul>
 * <li>{@link #finished()} and the {@link Hook} with the result,</li>
 * <li>{@link #failed(Throwable)} and the {@link Corrector} with the failure,</li>
 * <li>{@link #interrupted()} and the {@link Resumer} when the run was interrupted;</li>
 * </ul>
 * and last {@link #closed()} and the {@link Cleaner}.</li>
 * </ol>
 * {@link #interrupt()} interrupts the running work and calls the {@link Interrupter} at once.
 */
public class WireWorker {

    /** The work itself; runs off the Swing thread. */
    public interface Worker {
        Object work() throws Throwable;
    }

    /** Receives the result of a run that finished. */
    public interface Hook {
        void hook(Object result);
    }

    /** Receives the failure of a run that failed. */
    public interface Corrector {
        void correct(Throwable cause);
    }

    /** Told when a run ended because it was interrupted. */
    public interface Resumer {
        void resume();
    }

    /** Told after every run, whatever its outcome. */
    public interface Cleaner {
        void clean();
    }

    /** Told at once when a running run is interrupted. */
    public interface Interrupter {
        void interrupt();
    }

    private volatile Worker worker;
    private volatile Hook hook;
    private volatile Corrector corrector;
    private volatile Resumer resumer;
    private volatile Cleaner cleaner;
    private volatile Interrupter interrupter;

    private volatile Thread thread;
    private volatile boolean busy;
    private volatile Object value;
    private volatile boolean interruptRequested;

    public WireWorker() {
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    public void setCorrector(Corrector corrector) {
        this.corrector = corrector;
    }

    public void setResumer(Resumer resumer) {
        this.resumer = resumer;
    }

    public void setCleaner(Cleaner cleaner) {
        this.cleaner = cleaner;
    }

    public void setInterrupter(Interrupter interrupter) {
        this.interrupter = interrupter;
    }

    /** Hands parameters to a subclass before {@link #start()}; does nothing here. */
    public void initialize(Object[] parameters) {
    }

    /** True when no run is going on. */
    public boolean isIdle() {
        return !busy;
    }

    /** Starts a run; ignored while a run is going on. */
    public void start() {
        synchronized (this) {
            if (busy) {
                return;
            }

            busy = true;
            interruptRequested = false;
        }

        onSwingThread(new Runnable() {
            public void run() {
                prepare();
                watch();
            }
        }, true);

        Thread t = new Thread(new Runnable() {
            public void run() {
                Object result = null;
                Throwable failure = null;

                try {
                    result = work();
                } catch (Throwable e) {
                    failure = e;
                }

                final Object r = result;
                final Throwable f = failure;

                onSwingThread(new Runnable() {
                    public void run() {
                        complete(r, f);
                    }
                }, false);
            }
        }, "WireWorker");

        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void complete(Object result, Throwable failure) {
        boolean wasInterrupted = interruptRequested;

        value = failure == null ? result : null;

        try {
            over();
        } finally {
            thread = null;
            busy = false;
        }

        try {
            if (wasInterrupted) {
                interrupted();

                Resumer r = resumer;

                if (r != null) {
                    r.resume();
                }
            } else if (failure != null) {
                failed(failure);

                Corrector c = corrector;

                if (c != null) {
                    c.correct(failure);
                }
            } else {
                finished();

                Hook h = hook;

                if (h != null) {
                    h.hook(result);
                }
            }
        } finally {
            closed();

            Cleaner c = cleaner;

            if (c != null) {
                c.clean();
            }
        }
    }

    /** Interrupts the running work, if any. */
    public void interrupt() {
        Thread t = thread;

        if (!busy || t == null) {
            return;
        }

        interruptRequested = true;

        final Interrupter i = interrupter;

        // Told before the work can end, so it comes before the run's last callbacks.
        if (i != null) {
            onSwingThread(new Runnable() {
                public void run() {
                    i.interrupt();
                }
            }, false);
        }

        t.interrupt();
    }

    /** Reports progress from the work; {@link #stepReached(Object)} gets it on the Swing thread. */
    public void stepInto(final Object step) {
        if (SwingUtilities.isEventDispatchThread()) {
            stepReached(step);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    stepReached(step);
                }
            });
        }
    }

    protected void prepare() {
    }

    protected void watch() {
    }

    /** The result of the last run that finished (null before, or after a failure). */
    public Object getValue() {
        return value;
    }

    /** The work of a run: the {@link Worker}'s, or nothing. */
    protected Object work() throws Throwable {
        Worker w = worker;

        return w == null ? null : w.work();
    }

    protected void stepReached(Object step) {
    }

    protected void finished() {
    }

    protected void failed(Throwable cause) {
    }

    protected void interrupted() {
    }

    protected void over() {
    }

    protected void closed() {
    }

    private static void onSwingThread(Runnable r, boolean wait) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else if (wait) {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable c = e.getCause();

                if (c instanceof RuntimeException) {
                    throw (RuntimeException) c;
                }
                if (c instanceof Error) {
                    throw (Error) c;
                }
                throw new RuntimeException(c);
            }
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
