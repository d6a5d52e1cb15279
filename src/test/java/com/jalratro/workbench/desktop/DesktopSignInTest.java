package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.util.ApplicationGlobal;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop's start as a user runs it, against a server in this process (in-memory H2): the
 * desktop frame opens, ClientFrame signs in through SignInDialog (connection "embedded", the
 * administrator HQ / SA / admin, autoSignIn), the user's menu is loaded into the tree, and one
 * function opens in the work area through Workbench.launchFunction. Needs a display (xvfb-run).
 */
class DesktopSignInTest {

    private static final String MODULE = "com.jalratro.workbench.config.client.SysParameterFrame";

    private static Server server;
    private static DesktopFrame frame;
    private static String launchDirectory;

    @BeforeAll
    static void startServer() throws Exception {
        launchDirectory = System.getProperty("launch.directory");
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");

        // The sign-in dialog writes its choices (Workbench.wkb, Workbench.dom) into the launch
        // directory; keep them out of the project.
        Path directory = Files.createTempDirectory("desktop-test");
        System.setProperty("launch.directory", directory.toString());

        Properties configuration = new Properties();
        try (InputStream in = DesktopSignInTest.class.getClassLoader().getResourceAsStream("Server.properties")) {
            configuration.load(in);
        }
        configuration.setProperty("service.workbench.port", "0");
        configuration.setProperty("service.workbench.default_data_source", "jdbc:h2:mem:desktopSignIn;DB_CLOSE_DELAY=-1");
        configuration.setProperty("service.workbench.tasks", "");
        configuration.setProperty("service.workbench.checkup_interval", "0");
        server = new Server(configuration);

        // The connection "embedded" names the service; Workbench.launchEmbeddedService finds this
        // server loaded and takes the port it published.
        ApplicationGlobal.set("SERVER.LOADED", Boolean.TRUE);
    }

    @AfterAll
    static void stop() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> {
                Consumer.getDefaultConsumer().removeListener(frame);
                // ClientFrame ends the JVM when its frame closes; the test leaves that out.
                for (WindowListener listener : frame.getWindowListeners()) {
                    frame.removeWindowListener(listener);
                }
                for (JInternalFrame subFrame : frame.workAreaPane.getAllFrames()) {
                    subFrame.dispose();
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

    @Test
    void signsInAndLaunchesAFunction() throws Exception {
        Workbench.argTable.clear();
        Workbench.argTable.setProperty("connection", "embedded");
        Workbench.argTable.setProperty("domainId", "HQ");
        Workbench.argTable.setProperty("userNumber", "SA");
        Workbench.argTable.setProperty("userPassword", "admin");
        Workbench.argTable.setProperty("autoSignIn", "T");

        SwingUtilities.invokeAndWait(() -> {
            frame = new DesktopFrame();
            Workbench.desktopFrame = frame;
            frame.setVisible(true);
        });

        // Opening the frame signs in (ClientFrame.windowOpened -> signIn -> SignInDialog); the
        // post-sign-in worker then loads the user's menu into the tree.
        JTree tree = onEdt(() -> (JTree) find(frame.getContentPane(), "menuTree"));
        waitFor(() -> frame.signedIn && tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);

        assertEquals("SA", Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
        assertEquals("DEFAULT", Consumer.getDefaultConsumer().getEnv("MENU_ID"));
        assertTrue(Workbench.workArea == frame.workAreaPane);

        // launchFunction reports a failure in a modal message, so it runs without waiting here.
        AtomicReference<Boolean> launched = new AtomicReference<Boolean>();
        SwingUtilities.invokeLater(() -> launched.set(Workbench.launchFunction(MODULE, null, null)));
        waitFor(() -> launched.get() != null);

        assertEquals(Boolean.TRUE, launched.get());
        assertTrue(onEdt(() -> {
            for (JInternalFrame subFrame : Workbench.workArea.getAllFrames()) {
                if (subFrame.getClass().getName().equals(MODULE) && subFrame.isVisible()) {
                    return true;
                }
            }
            return false;
        }));
    }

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

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
