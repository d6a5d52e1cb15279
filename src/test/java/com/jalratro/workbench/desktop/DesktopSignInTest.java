/*
 * Drives the whole desktop client inside this JVM. A one-time setup starts the test server, writes
 * the client's launch files and calls Workbench.main. It then waits until the frame is signed in
 * and its menu tree has nodes. The ordered tests share that one frame, tree and server through
 * static fields, and each leaves the client signed in for the next until the last one signs out.
 * Session rows are checked directly in the server's database through session. Every UI read goes
 * through onEdt, including the polling in waitFor.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.client.ConnectExecutor;
import com.jalratro.workbench.client.ExitExecutor;
import com.jalratro.workbench.reportservice.client.SysReportStation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The desktop as a user starts it, against a server in this process (TestServer, in-memory H2):
 * Workbench.main with a launch directory holding the connection file test.con and a Workbench.wkb,
 * signing in as HQ / SA / admin with autoSignIn; then reconnect, exit declined while the report
 * queue is busy, and sign out (last). Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopSignInTest {

    /**
     * Fully qualified class of the function launched in the first test. The same string is
     * compared with the internal frames' class names to find it.
     */
    private static final String MODULE = "com.jalratro.workbench.config.client.SysParameterFrame";

    /**
     * Set once by start and shared by every test. stop closes the client before the server.
     */
    private static TestServer wb;
    private static DesktopFrame frame;
    private static JTree tree;
    private static String launchDirectory;

    @BeforeAll
    static void start() throws Exception {
        // Read before the display assumption, so stop can restore it even when setup is aborted;
        // JUnit still runs the AfterAll method then.
        launchDirectory = System.getProperty("launch.directory");
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        wb = new TestServer("desktopSignIn");

        // The launch directory holds the client's files; the sign-in dialog writes its choices there.
        Path directory = ToolWindows.connectionTo(wb);
        // The look-and-feel entry sets the tree background, which the first test reads back as
        // Color(1, 2, 3).
        Files.writeString(directory.resolve("Workbench.wkb"), "look_and_feel.Tree.background=rgb(1, 2, 3)\n");

        // The arguments pick test.con as the connection and supply the sign-in values. The third
        // test expects the report station to be open.
        Workbench.main(new String[] { "connection=test", "domainId=HQ", "userNumber=SA", "userPassword=admin",
                "autoSignIn=T", "reportServiceEnabled=T" });

        // Opening the frame signs in (ClientFrame.windowOpened -> SignInDialog); the post-sign-in
        // worker then loads the user's menu into the tree.
        waitFor(() -> Workbench.desktopFrame != null);
        // desktopFrame is read only once it is set. The tree is then found by its component name
        // with the recursive find.
        frame = (DesktopFrame) Workbench.desktopFrame;
        tree = onEdt(() -> (JTree) find(frame.getContentPane(), "menuTree"));
        // Both conditions are needed: signedIn alone does not show that the worker has loaded the
        // menu.
        waitFor(() -> frame.signedIn && tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks cover a setup that stopped early, for example on a headless machine.
        if (frame != null) {
            ToolWindows.closeClient(frame);
        }
        if (wb != null) {
            wb.close();
        }
        ToolWindows.launchDirectory(launchDirectory);
    }

    /** Workbench.main starts the configured, signed-in desktop; a function launches. */
    @Test
    @Order(1)
    void startsSignsInAndLaunchesAFunction() throws Exception {
        assertTrue(onEdt(frame::isShowing));
        assertEquals(new Color(1, 2, 3), onEdt(tree::getBackground));
        // The consumer's environment shows which connection, user and menu the sign-in used.
        assertEquals("test", Consumer.getDefaultConsumer().getEnv("CONNECTION_NAME"));
        assertEquals("SA", Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
        assertEquals("DEFAULT", Consumer.getDefaultConsumer().getEnv("MENU_ID"));
        // Identity check: the static work area must be this frame's own pane.
        assertTrue(Workbench.workArea == frame.workAreaPane);

        // launchFunction reports a failure in a modal message, so it runs without waiting here.
        AtomicReference<Boolean> launched = new AtomicReference<Boolean>();
        SwingUtilities.invokeLater(() -> launched.set(Workbench.launchFunction(MODULE, null, null)));
        // The reference stays null until the queued call has finished, so polling for non-null
        // waits out the launch.
        waitFor(() -> launched.get() != null);

        assertEquals(Boolean.TRUE, launched.get());
        // The launched function must appear as a visible internal frame of the work area, matched
        // by class name.
        assertTrue(onEdt(() -> {
            for (JInternalFrame subFrame : Workbench.workArea.getAllFrames()) {
                if (subFrame.getClass().getName().equals(MODULE) && subFrame.isVisible()) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** Reconnect: the old session goes to history, the same user signs in on a new one. */
    @Test
    @Order(2)
    void reconnects() throws Exception {
        // Captured before reconnecting. The wait below ends only when the client is signed in
        // again under a different session id.
        Object old = Consumer.getDefaultConsumer().getEnv("GLOBAL_SESSION_ID");
        String user = session("SYS_SESSION", old);
        assertNotNull(user);

        onEdt(() -> {
            // Wrapped to return null so it fits the Callable that onEdt takes, which runs it on
            // the event thread and waits.
            ConnectExecutor.execute(null);
            return null;
        });
        waitFor(() -> frame.signedIn && !old.equals(Consumer.getDefaultConsumer().getEnv("GLOBAL_SESSION_ID")));

        // The old id must be gone from the live table and be in the history table with the same
        // user. The new id must belong to that user too.
        assertNull(session("SYS_SESSION", old));
        assertEquals(user, session("SYS_SESSION_H", old));
        assertEquals(user, session("SYS_SESSION", Consumer.getDefaultConsumer().getEnv("GLOBAL_SESSION_ID")));
        assertEquals("SA", Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
    }

    /** Exit while a report waits in the station's queue: answering No keeps the desktop. */
    @Test
    @Order(3)
    void exitDeclinedWhileReportsWait() throws Exception {
        assertTrue(SysReportStation.defaultInstance.isOpen());
        // A job arrives; until its queued notice returns, the station's worker has not taken it.
        CountDownLatch notice = new CountDownLatch(1);
        // queued waits on the latch, which keeps the job in the queue while exit is asked; the
        // other callbacks do nothing.
        SysReportStation.QueueListener held = new SysReportStation.QueueListener() {
            public void queued(int jobId, Record qRecord) {
                try {
                    notice.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void dequeued(int jobId) {
            }

            public void cleared() {
            }

            public void errorOccurred(int jobId, Record eRecord) {
            }
        };
        SysReportStation.defaultInstance.addQueueListener(held);
        // queue is called from its own thread so the test thread stays free to wait and answer the
        // prompt, whether or not queue blocks on the held listener.
        Thread sender = new Thread(() -> {
            try {
                SysReportStation.defaultInstance.queue("DATA", new HashMap<String, Object>(), new byte[] { 1 });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sender.start();
        String prompt;
        try {
            // Exit is asked only once the job is counted, so the prompt is the busy-queue one;
            // NO_OPTION declines it.
            waitFor(() -> SysReportStation.defaultInstance.getQueueLength() == 1);
            SwingUtilities.invokeLater(() -> ExitExecutor.execute(null));
            prompt = ToolWindows.answerDialog(60000, JOptionPane.NO_OPTION);
        } finally {
            // Released in finally, whatever happened above, so the sender can finish and join does
            // not hang. The listener is removed so it cannot hold later jobs.
            notice.countDown();
            sender.join();
            SysReportStation.defaultInstance.removeQueueListener(held);
        }

        // The prompt must match the station-close message in the desktop resource bundle exactly.
        // Declining leaves the frame, the sign-in and the station as they were.
        assertEquals(ResourceBundle.getBundle("com.jalratro.workbench.desktop.Res").getString("MSG_REPORT_STATION_CLOSE_PROMPT"), prompt);
        assertTrue(onEdt(frame::isShowing));
        assertTrue(frame.signedIn);
        assertTrue(SysReportStation.defaultInstance.isOpen());
    }

    /** Sign out: the client is signed out and its session moves to history. */
    @Test
    @Order(4)
    void signsOut() throws Exception {
        Object id = Consumer.getDefaultConsumer().getEnv("GLOBAL_SESSION_ID");
        assertNotNull(session("SYS_SESSION", id));

        // signedIn is already false when signOut returns, but the session move on the server is
        // polled for.
        onEdt(() -> {
            frame.signOut();
            return null;
        });

        assertFalse(frame.signedIn);
        waitFor(() -> session("SYS_SESSION", id) == null && session("SYS_SESSION_H", id) != null);
    }

    /** The user of the session row in the table (SYS_SESSION or SYS_SESSION_H), null without one. */
    private static String session(String table, Object id) throws Exception {
        // The table name is joined into the SQL text because it cannot be a bound parameter.
        // Callers pass only the two fixed names.
        return wb.queryString("SELECT USER_ID FROM " + table + " WHERE SESSION_ID = ?", id);
    }

    /**
     * Depth-first search by component name. A child is tested before its own children are
     * searched, and the first match in that order is returned, or null.
     */
    private static Component find(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls the condition on the event thread every 100 ms for up to 60 seconds. Once the deadline
     * has passed it fails with "timed out"; a condition that is already true returns at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
