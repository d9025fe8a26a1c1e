/*
 * Runs getJSONObject against a local JDK HttpServer and against a closed port. A 200 with a
 * non-JSON body must throw JSONException. A path with no context, which HttpServer answers with
 * 404, must throw IOException, and so must a refused connection.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class RestClientTest {

	@Test
	public void failedRequestsAndNonJsonBodiesThrow() throws Exception {
		// Port 0 on loopback lets the system pick a free port, read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			byte[] body = "not json".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertThrows(JSONException.class, () -> RestClient.getJSONObject(base + "/text"));
			assertThrows(IOException.class, () -> RestClient.getJSONObject(base + "/missing"));
		} finally {
			server.stop(0);
		}

		int closedPort;
		// Binding and closing a socket leaves a free port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		assertThrows(IOException.class, () -> RestClient.getJSONObject("http://127.0.0.1:" + closedPort + "/"));
	}

}
