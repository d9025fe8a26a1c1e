/*
 * Stand-in for the lunar-data service that MoonService asks at KRISYS_URL, which can't be had
 * here. It answers moonphase.php?year=&month=&day=&time=&timezone= with
 * {"phase": "waxing" or "waning", "percentage": illuminated fraction from 0 to 1}, worked out from
 * the moon's age: the time since a known new moon, modulo the synodic month. The app's requests
 * reach it through the JVM's http.proxyHost and http.proxyPort, which serve() sets.
 */
package lunardata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LunarDataServer {

	/** The new moon of 6 January 2000, 18:14 UTC. */
	static final long KNOWN_NEW_MOON_MILLIS = LocalDateTime.of(2000, 1, 6, 18, 14)
			.toInstant(ZoneOffset.UTC).toEpochMilli();
	static final double SYNODIC_MONTH_DAYS = 29.530588853;

	/**
	 * Starts the server on a free loopback port, once for this JVM, and points the JVM's HTTP
	 * proxy settings at it.
	 */
	public static synchronized void serve() throws IOException {
		if (System.getProperty("http.proxyPort") != null)
			return;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", LunarDataServer::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			if (!exchange.getRequestURI().getPath().endsWith("/moonphase.php")) {
				status = 404;
				body = "not found";
			} else {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				LocalDateTime time = LocalDateTime.of(number(query, "year"), number(query, "month"),
						number(query, "day"), number(query, "time"), 0);
				long millis = time.toInstant(ZoneOffset.ofHours(number(query, "timezone"))).toEpochMilli();
				body = phaseJson(millis);
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "bad request: " + e.getMessage();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String phaseJson(long millis) {
		double age = ((millis - KNOWN_NEW_MOON_MILLIS) / 86400000.0) % SYNODIC_MONTH_DAYS;
		if (age < 0)
			age += SYNODIC_MONTH_DAYS;
		double fraction = (1 - Math.cos(2 * Math.PI * age / SYNODIC_MONTH_DAYS)) / 2;
		String phase = age < SYNODIC_MONTH_DAYS / 2 ? "waxing" : "waning";
		return String.format(Locale.ROOT, "{\"phase\": \"%s\", \"percentage\": %.4f}", phase, fraction);
	}

	private static int number(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null)
			throw new IllegalArgumentException("missing " + name);
		return Integer.parseInt(value);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return query;
	}

}
