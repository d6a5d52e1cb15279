/*
 * Checks that SysParameterHelper answers from the client buffer: a parameter changed on the server
 * stays unseen, still the empty string, until BufferPool.clearBuffer drops the buffer and the next
 * lookup reads the server again.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.client.SysParameterHelper;

import org.junit.jupiter.api.Test;

/**
 * The client keeps what it read from the server (here the system parameters) until the
 * user clears the buffer.
 */
class BufferPoolTest {

	@Test
	void clearingTheBufferRereadsParameters() throws Exception {
		try (TestServer wb = new TestServer("buffer").signIn()) {
			BufferPool.clearBuffer();
			assertEquals("", SysParameterHelper.getValue("DESKTOP_URL"));

			wb.setParameter("DESKTOP_URL", "http://intranet/start.html");
			assertEquals("", SysParameterHelper.getValue("DESKTOP_URL"), "read from the buffer");

			BufferPool.clearBuffer();
			assertEquals("http://intranet/start.html", SysParameterHelper.getValue("DESKTOP_URL"));
			// Cleared again so later tests in the same client do not start with the changed
			// DESKTOP_URL already buffered.
			BufferPool.clearBuffer();
		}
	}
}
