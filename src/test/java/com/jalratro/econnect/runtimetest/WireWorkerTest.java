package com.jalratro.econnect.runtimetest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.EventDelayer;
import com.jalratro.econnect.client.WireWorker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The consumer-side helpers: the order of a WireWorker's callbacks and the EventDelayer's debounce. */
public class WireWorkerTest {

    private static List<String> run(final boolean fail, final boolean interrupt) throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch working = new CountDownLatch(1);
        final WireWorker worker = new WireWorker() {
            protected void prepare() {
                calls.add("prepare" + (SwingUtilities.isEventDispatchThread() ? "@edt" : ""));
            }

            protected void over() {
                calls.add("over");
            }

            protected void finished() {
                calls.add("finished");
            }

            protected void failed(Throwable t) {
                calls.add("failed:" + t.getMessage());
            }

            protected void interrupted() {
                calls.add("interrupted");
            }

            protected void closed() {
                calls.add("closed" + (isIdle() ? "/idle" : ""));
            }
        };

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                calls.add("work" + (SwingUtilities.isEventDispatchThread() ? "@edt" : ""));
                working.countDown();
                if (interrupt) {
                    Thread.sleep(10000L);
                }
                if (fail) {
                    throw new Exception("boom");
                }
                return "result";
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                calls.add("hook:" + result);
            }
        });
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause) {
                calls.add("correct");
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                calls.add("resume");
            }
        });
        worker.setInterrupter(new WireWorker.Interrupter() {
            public void interrupt() {
                calls.add("interrupter");
            }
        });
        worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                calls.add("clean");
                done.countDown();
            }
        });
        worker.start();
        if (interrupt) {
            assertTrue(working.await(5, TimeUnit.SECONDS));
            worker.interrupt();
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    void finishedRun() throws Exception {
        assertEquals("[prepare@edt, work, over, finished, hook:result, closed/idle, clean]", run(false, false).toString());
    }

    @Test
    void failedRun() throws Exception {
        assertEquals("[prepare@edt, work, over, failed:boom, correct, closed/idle, clean]", run(true, false).toString());
    }

    @Test
    void interruptedRun() throws Exception {
        assertEquals("[prepare@edt, work, interrupter, over, interrupted, resume, closed/idle, clean]",
                run(false, true).toString());
    }

    @Test
    void eventDelayerKeepsTheLastEventAndExpires() throws Exception {
        final List<Object> seen = new CopyOnWriteArrayList<Object>();
        final CountDownLatch expired = new CountDownLatch(1);
        EventDelayer delayer = new EventDelayer(300, 100, new EventDelayer.Processor() {
            public void process(Object data) {
                seen.add(data == null ? "expired" : data);
                if (data == null) {
                    expired.countDown();
                }
            }
        });

        delayer.postEvent("a");
        delayer.postEvent("b");
        assertTrue(expired.await(5, TimeUnit.SECONDS));
        assertEquals("[b, expired]", seen.toString());
    }
}
