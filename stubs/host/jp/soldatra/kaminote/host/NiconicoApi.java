/*
 * Stand-in for Niconico's web pages, OAuth server and upload server, on the loopback server under
 * nico/ (the string settings openrec_nico_* point there). It holds Niconico accounts: "player" and
 * those a calls file adds (account), all plain; premium is a paid membership, so only test code
 * makes an account premium (accounts). Its upload terms are
 * a plain page. An app not allowed yet is sent from the authorize call to the login page, whose
 * "Allow" link lets the app in as "player" ("Allow as <name>" as another account) and goes on to the
 * app's callback link with a code; once allowed, the authorize call goes to the callback link at
 * once. A code buys one token pair for the account that allowed the app. With the access token, the
 * upload server's auth call tells the account (premium or not), and it keeps each video a premium
 * account posts (its fields and files), answering 202 Accepted.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class NiconicoApi {

	/** One posted video: its text fields, and its files by field name. */
	public static class Video {
		public final String account;
		public final Map<String, String> fields = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();

		Video(String account) {
			this.account = account;
		}
	}

	/** The accounts by name, and whether each is premium (set to true by tests alone). */
	public static final Map<String, Boolean> accounts = Collections.synchronizedMap(new LinkedHashMap<>(Map.of("player", false)));
	/** Apps (client ids) allowed, with the account that allowed each. */
	public static final Map<String, String> allowed = Collections.synchronizedMap(new HashMap<>());
	/** Access tokens handed out, with their app. */
	public static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
	/** Each video posted, oldest first. */
	public static final List<Video> videos = new CopyOnWriteArrayList<>();
	/** Codes handed out and not yet used, with their app. */
	private static final Map<String, String> codes = Collections.synchronizedMap(new HashMap<>());
	/** Access tokens with their account. */
	private static final Map<String, String> holders = Collections.synchronizedMap(new HashMap<>());

	/** Makes a plain account (for a calls file). */
	public static void account(String name) {
		accounts.put(name, false);
	}

	static void register(HttpServer server) {
		server.createContext("/nico/rule", NiconicoApi::rule);
		server.createContext("/nico/oauth2/", NiconicoApi::oauth);
		server.createContext("/nico/login", NiconicoApi::login);
		server.createContext("/nico/upload/", NiconicoApi::upload);
	}

	private static void rule(HttpExchange exchange) throws IOException {
		Loopback.body(exchange);
		Loopback.send(exchange, 200, "text/html; charset=UTF-8", SdkServer.html("Upload terms",
				"<p>Videos you post must be your own and follow the rules of the site.</p>"));
	}

	private static void oauth(HttpExchange exchange) throws IOException {
		Map<String, String> fields = Loopback.fields(exchange, Loopback.body(exchange));
		String client = fields.get("client_id");
		if (exchange.getRequestURI().getPath().endsWith("/authorize")) {
			if (allowed.containsKey(client)) {
				callback(exchange, client, fields.get("redirect_uri"));
			} else {
				System.out.println("[niconico] " + client + " is not allowed yet: login page");
				Loopback.redirect(exchange, Loopback.base() + "nico/login?client_id=" + encode(client)
						+ "&redirect_uri=" + encode(fields.get("redirect_uri")));
			}
			return;
		}
		// The code may come as the whole callback link that carried it.
		String code = fields.getOrDefault("code", "").replaceAll("^.*[?&]code=", "").replaceAll("&.*$", "");
		if (client == null || !client.equals(codes.remove(code))) {
			Loopback.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String access = "nico-access-" + UUID.randomUUID();
		tokens.put(access, client);
		holders.put(access, allowed.get(client));
		System.out.println("[niconico] tokens for " + client + " as " + allowed.get(client));
		try {
			Loopback.send(exchange, 200, "application/json", new JSONObject().put("access_token", access)
					.put("refresh_token", "nico-refresh-" + UUID.randomUUID()).toString());
		} catch (JSONException e) {
			Loopback.send(exchange, 500, "text/plain", e.toString());
		}
	}

	private static void login(HttpExchange exchange) throws IOException {
		Map<String, String> fields = Loopback.fields(exchange, Loopback.body(exchange));
		String client = fields.get("client_id");
		if (exchange.getRequestURI().getPath().endsWith("/allow")) {
			String account = fields.getOrDefault("account", "player");
			allowed.put(client, account);
			System.out.println("[niconico] " + account + " allows " + client);
			callback(exchange, client, fields.get("redirect_uri"));
			return;
		}
		String allow = Loopback.base() + "nico/login/allow?client_id=" + encode(client) + "&redirect_uri=" + encode(fields.get("redirect_uri"));
		StringBuilder others = new StringBuilder();
		for (String account : accounts.keySet().toArray(new String[0])) {
			if (!account.equals("player")) {
				others.append("<p><a href=\"").append(allow).append("&account=").append(encode(account))
						.append("\">Allow as ").append(account).append("</a></p>");
			}
		}
		Loopback.send(exchange, 200, "text/html; charset=UTF-8", SdkServer.html("Niconico login",
				"<p>Log in and allow " + client + " to post videos.</p><p><a href=\"" + allow + "\">Allow</a></p>" + others));
	}

	/** The upload server: auth tells the token's account, v2/videos takes a premium account's video. */
	private static void upload(HttpExchange exchange) throws IOException {
		byte[] body = Loopback.body(exchange);
		String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		String account = holders.get(bearer);
		if (account == null) {
			Loopback.send(exchange, 401, "text/plain", "invalid token");
			return;
		}
		boolean premium = accounts.getOrDefault(account, false);
		if (exchange.getRequestURI().getPath().endsWith("/auth")) {
			System.out.println("[niconico] upload auth: " + account + (premium ? " (premium)" : " (not premium)"));
			Loopback.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<upload_auth>"
					+ "<status>ok</status><key>" + UUID.randomUUID() + "</key><user><id>" + (account.hashCode() & 0xffffff)
					+ "</id><nickname>" + account + "</nickname><premium>" + (premium ? 1 : 0)
					+ "</premium><banned>0</banned><simple>0</simple></user></upload_auth>");
		} else if (!exchange.getRequestURI().getPath().endsWith("/v2/videos")) {
			Loopback.send(exchange, 404, "text/plain", "no such call");
		} else if (!premium) {
			Loopback.send(exchange, 403, "text/plain", "uploads are for premium accounts");
		} else {
			Video video = new Video(account);
			for (Loopback.Part part : Loopback.parts(exchange, body).values()) {
				if (part.filename == null) {
					video.fields.put(part.name, part.text());
				} else {
					video.files.put(part.name, part.data);
				}
			}
			videos.add(video);
			String id = "sm" + videos.size();
			System.out.println("[niconico] " + id + " from " + account + ": \"" + video.fields.get("video.title") + "\" (tags "
					+ video.fields.get("video.tags") + "), " + video.files.getOrDefault("video.file", new byte[0]).length
					+ " bytes, thumbnail " + video.files.getOrDefault("thumbnail.file", new byte[0]).length + " bytes");
			Loopback.send(exchange, 202, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<video><id>" + id + "</id></video>");
		}
	}

	private static void callback(HttpExchange exchange, String client, String redirect) throws IOException {
		String code = UUID.randomUUID().toString();
		codes.put(code, client);
		Loopback.redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
