package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.util.ApplicationGlobal;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Single-task mode as Workbench.main starts it (singleTask=T, module, connection "embedded" to a
 * server in this process, autoSignIn): the frame signs in and opens only the given function,
 * locked down. Needs a display (xvfb-run).
 */
class SingleTaskFrameTest {

    private static final String MODULE = "com.jalratro.workbench.config.client.SysParameterFrame";

    private static Server server;
    private static String launchDirectory;

    @BeforeAll
    static void startServer() throws Exception {
        ToolWindows.assumeDisplay();
        launchDirectory = System.getProperty("launch.directory");
        // The sign-in dialog writes its choices into the launch directory; keep them out of the project.
        System.setProperty("launch.directory", Files.createTempDirectory("single-task-test").toString());

        Properties configuration = new Properties();
        try (InputStream in = SingleTaskFrameTest.class.getClassLoader().getResourceAsStream("Server.properties")) {
            configuration.load(in);
        }
        configuration.setProperty("service.workbench.port", "0");
        configuration.setProperty("service.workbench.default_data_source", "jdbc:h2:mem:singleTask;DB_CLOSE_DELAY=-1");
        configuration.setProperty("service.workbench.tasks", "");
        configuration.setProperty("service.workbench.checkup_interval", "0");
        server = new Server(configuration);
        ApplicationGlobal.set("SERVER.LOADED", Boolean.TRUE);
    }

    @AfterAll
    static void stop() throws Exception {
        if (Workbench.desktopFrame != null) {
            ClientFrame frame = Workbench.desktopFrame;
            SwingUtilities.invokeAndWait(() -> {
                Consumer.getDefaultConsumer().removeListener(frame);
                // ClientFrame ends the JVM when its frame closes (SingleTaskFrame closes it when its
                // function's frame goes); the test leaves that out.
                for (WindowListener listener : frame.getWindowListeners()) {
                    frame.removeWindowListener(listener);
                }
                frame.signOut();
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
        if (server != null) {
            server.shutdown();
        }
        ApplicationGlobal.set("SERVER.LOADED", Boolean.FALSE);
        if (launchDirectory == null) {
            System.clearProperty("launch.directory");
        } else {
            System.setProperty("launch.directory", launchDirectory);
        }
    }

    /** Job 2.09: SingleTaskFrame signs in and launches its one function, maximised and fixed. */
    @Test
    void signsInAndOpensOnlyTheGivenFunction() throws Exception {
        Workbench.argTable.clear();
        Workbench.main(new String[] { "singleTask=T", "module=" + MODULE, "connection=embedded", "domainId=HQ",
                "userNumber=SA", "userPassword=admin", "autoSignIn=T" });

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
            assertFalse(function.isClosable() || function.isResizable() || function.isIconifiable());
            assertEquals(function.getTitle(), frame.getTitle());
            return null;
        });
    }
}
