/*
 * Starts the client through Workbench.main in single-task mode against a server in this process
 * and checks that the one given function opens maximised and locked. BeforeAll needs a display,
 * remembers the launch directory, starts the server and writes its connection file. AfterAll
 * closes the client and the server, then restores the directory. The test reaches the frame
 * through Workbench.desktopFrame, which main sets.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Single-task mode as Workbench.main starts it (singleTask=T, module, connection "test" to a
 * server in this process, autoSignIn): the frame signs in and opens only the given function,
 * locked down. Needs a display (xvfb-run).
 */
class SingleTaskFrameTest {

    /**
     * Passed as module; the only internal frame opened must be exactly this class.
     */
    private static final String MODULE = "com.jalratro.workbench.config.client.SysParameterFrame";

    private static TestServer wb;
    private static String launchDirectory;

    @BeforeAll
    static void startServer() throws Exception {
        ToolWindows.assumeDisplay();
        launchDirectory = System.getProperty("launch.directory");
        wb = new TestServer("singleTask");
        ToolWindows.connectionTo(wb);
    }

    @AfterAll
    static void stop() throws Exception {
        if (Workbench.desktopFrame != null) {
            ToolWindows.closeClient(Workbench.desktopFrame);
        }
        if (wb != null) {
            wb.close();
        }
        ToolWindows.launchDirectory(launchDirectory);
    }

    /** SingleTaskFrame signs in and launches its one function, maximised and fixed. */
    @Test
    void signsInAndOpensOnlyTheGivenFunction() throws Exception {
        // Clears arguments that earlier tests left in the shared static table before main reads
        // the new ones.
        Workbench.argTable.clear();
        Workbench.main(new String[] { "singleTask=T", "module=" + MODULE, "connection=test", "domainId=HQ",
                "userNumber=SA", "userPassword=admin", "autoSignIn=T" });

        // Waits for the frame type, the sign-in and at least one component in the work area, in
        // that order.
        waitFor(() -> Workbench.desktopFrame instanceof SingleTaskFrame && Workbench.desktopFrame.signedIn
                && Workbench.desktopFrame.workAreaPane.getComponentCount() > 0);

        ClientFrame frame = Workbench.desktopFrame;
        assertEquals("SA", Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
        onEdt(() -> {
            JInternalFrame[] frames = frame.workAreaPane.getAllFrames();
            assertEquals(1, frames.length);
            JInternalFrame function = frames[0];
            assertEquals(MODULE, function.getClass().getName());
            assertTrue(function.isVisible() && function.isMaximum());
            // None of closable, resizable or iconifiable may be set.
            assertFalse(function.isClosable() || function.isResizable() || function.isIconifiable());
            // The outer frame carries the function's title.
            assertEquals(function.getTitle(), frame.getTitle());
            return null;
        });
    }
}
