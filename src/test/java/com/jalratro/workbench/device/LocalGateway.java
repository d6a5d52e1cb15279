/*
 * Runs an HTTP server on the loopback address that records each request as its URI, a newline and
 * its UTF-8 body, then replies with status 200 and whatever text the supplied function returns.
 * Tests point a payment parameter at url(path), then inspect requests. close stops the server
 * immediately.
 */
package com.jalratro.workbench.device;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test support (not a test): a payment gateway on 127.0.0.1 standing in for the real host. It
 * keeps every request ("path?query" and body) and answers with the text the test's own function
 * makes from it.
 */
public class LocalGateway implements AutoCloseable {

	/**
	 * A copy-on-write list, because the handler adds to it on the server's thread while the test
	 * reads it.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public LocalGateway(Function<String, String> answer) throws Exception {
		// Port 0 lets the system choose a free port. url reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(request);
			byte[] reply = answer.apply(request).getBytes(StandardCharsets.UTF_8);
			// An empty answer is sent as length -1, which tells HttpServer there is no response
			// body.
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	/** The address of path on this gateway, e.g. url("/gateway.do"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
