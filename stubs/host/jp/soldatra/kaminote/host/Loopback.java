/*
 * One small HTTP server on this machine's loopback, standing in for the outside servers the code
 * talks to, which can't be had here. Each stand-in adds its paths in start(). The app's settings
 * (string resources, twitter4j.properties, the device-list base URL the game passes) point at
 * base(). Started by UnityHost's Device and by the tests; it lives as long as the JVM.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class Loopback {

	public static final int PORT = 18480;

	private static HttpServer server;

	public static String base() {
		return "http://127.0.0.1:" + PORT + "/";
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (IOException e) {
			throw new IllegalStateException("loopback port " + PORT + " is taken", e);
		}
		server.setExecutor(Executors.newCachedThreadPool());
		// each stand-in adds its paths here
		SdkServer.register(server);
		TwitterApi.register(server);
		DeviceListServer.register(server);
		YouTubeApi.register(server);
		S3Server.register(server);
		NiconicoApi.register(server);
		server.start();
	}

	// ---- helpers for the stand-ins ----

	/** The request's body, unzipped when it was sent gzip-encoded. */
	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream raw = exchange.getRequestBody();
		boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
		try (InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** The query's and, for a form post, the body's fields. */
	public static Map<String, String> fields(HttpExchange exchange, byte[] body) {
		Map<String, String> fields = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), fields);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8), fields);
		}
		return fields;
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** One part of a multipart/form-data body: a field's text, or a file's name and bytes. */
	public static class Part {
		public final String name;
		public final String filename;
		public final byte[] data;

		Part(String name, String filename, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** The parts of a multipart/form-data body, by name (empty for any other body). */
	public static Map<String, Part> parts(HttpExchange exchange, byte[] body) {
		Map<String, Part> parts = new LinkedHashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0 || !type.startsWith("multipart/")) {
			return parts;
		}
		String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
			if (name != null) {
				parts.put(name, new Part(name, attribute(headers, "filename"), data));
			}
			start = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Sets a response header under exactly the given name. The server files names as "Etag";
	 * clients that look names up as they are spelt (S3's looks up "ETag") need the spelling.
	 */
	@SuppressWarnings("unchecked")
	public static void rawHeader(HttpExchange exchange, String name, String value) {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put(name, List.of(value));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, null, new byte[0]);
	}
}
