/*
 * Opens a temporary HTML page in EmbeddedBrowserFrame the way the menu does, through
 * Workbench.launchFunction, and checks what the user sees. Sections wrapped in privilegeId
 * comments appear only when the signed-in user holds that privilege. A launchModule link opens a
 * screen in the work area and leaves the browser on the same page. The frame helper searches the
 * work area by simple class name and is used both to find the browser and to poll for the launched
 * screen.
 */
package com.jalratro.workbench.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.workArea;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.desktop.Workbench;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

/**
 * A page opened in the embedded browser as the menu opens it (launchFunction "open"),
 * with the sections of privileges the user lacks left out, and a launchModule link opening a screen.
 */
class EmbeddedBrowserFrameTest {

	/**
	 * Two marked sections: SYS_PARAMETER_VIEW, which the test user is expected to hold, and
	 * NOT_A_PRIVILEGE, whose text HIDDEN must be left out. The first section also carries the
	 * launchModule link.
	 */
	private static final String PAGE = "<html><head><title>Start</title></head><body>"
			+ "<p>For everyone.</p>"
			+ "<!-- privilegeId=SYS_PARAMETER_VIEW --><p>PARAMETERS <a href=\"http://workbench/launchModule?"
			+ "module=com.jalratro.workbench.config.client.SysParameterFrame\">open</a></p><!--/privilegeId-->"
			+ "<!-- privilegeId=NOT_A_PRIVILEGE --><p>HIDDEN</p><!--/privilegeId-->"
			+ "</body></html>";

	@Test
	void privilegeSectionsAndModuleLinks() throws Exception {
		assumeDisplay();
		// The page is written as UTF-8 to a temp file, and the finally block deletes it again.
		Path page = Files.createTempFile("start", ".html");
		Files.write(page, PAGE.getBytes(StandardCharsets.UTF_8));
		// desktop stays null when the server fails to start, and close is still called on it in
		// the finally block.
		JFrame desktop = null;
		try (TestServer wb = new TestServer("browser").signIn()) {
			desktop = workArea();
			onEdt(() -> Workbench.launchFunction("com.jalratro.workbench.client.EmbeddedBrowserFrame", "open",
					page.toString()));
			EmbeddedBrowserFrame browser = (EmbeddedBrowserFrame) onEdt(() -> frame("EmbeddedBrowserFrame"));
			JEditorPane pane = find(browser, JEditorPane.class).get(0);
			// The page loads after launchFunction returns, so the test waits for its text before
			// checking anything.
			waitFor("the page", () -> pane.getText().contains("everyone"));

			String shown = onEdt(pane::getText);
			assertTrue(shown.contains("PARAMETERS"), shown);
			assertFalse(shown.contains("HIDDEN"), shown);
			// The frame title is taken from the page's title element.
			assertEquals("Start", onEdt(browser::getTitle));

			URL link = new URL("http://workbench/launchModule?module=com.jalratro.workbench.config.client.SysParameterFrame");
			onEdt(() -> {
				// The ACTIVATED event is fired directly on the pane, just as a click on the link
				// would fire it.
				pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link));
				return null;
			});
			waitFor("the launched screen", () -> frame("SysParameterFrame") != null);
			String site = onEdt(() -> browser.browser.getSite().toExternalForm());
			// The browser's site still ends with the temp file name, so the link opened a screen
			// instead of being followed as a page.
			assertTrue(site.endsWith(page.getFileName().toString()), "the link navigated to " + site);
		} finally {
			close(desktop);
			Files.deleteIfExists(page);
		}
	}

	/** The shown frame of that class in the work area (on the event thread). */
	private static JInternalFrame frame(String simpleName) {
		// Returns the first visible frame whose class simple name matches, or null when there is
		// none.
		for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
			if (f.getClass().getSimpleName().equals(simpleName) && f.isVisible()) {
				return f;
			}
		}
		return null;
	}
}
