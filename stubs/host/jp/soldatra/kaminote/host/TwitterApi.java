/*
 * Stand-in for Twitter's API, which can't be had here: the OAuth 1.0a sign-in (request token, the
 * authorise page, access token) and the REST API v1.1 calls the invitation plug-in makes through
 * twitter4j (credentials, followers pages with cursors, status updates, direct messages). It
 * serves one account (id 1), whose followers are those added with follower(...); its authorise
 * page lets that account in at once and sends the browser back to the app's callback link. It
 * keeps every status and direct message it receives. twitter4j.properties points twitter4j here.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TwitterApi {

	/** The signed-in account's id. */
	public static final long ME = 1;

	/** The account's followers, oldest first: id, name, description. */
	public static final List<Object[]> followers = new CopyOnWriteArrayList<>();
	/** Statuses posted, in order. */
	public static final List<String> statuses = new CopyOnWriteArrayList<>();
	/** Direct messages sent, in order, as "recipient id: text". */
	public static final List<String> directMessages = new CopyOnWriteArrayList<>();

	/** Request token -> {secret, callback, verifier once authorised}. */
	private static final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access tokens issued -> their secrets. */
	public static final Map<String, String> accessTokens = new HashMap<>();

	/** Makes a user follow the account. */
	public static synchronized void follower(long id, String name, String description) {
		followers.add(new Object[] {id, name, description});
	}

	/** Forgets every follower, message and token. */
	public static synchronized void reset() {
		followers.clear();
		statuses.clear();
		directMessages.clear();
		requestTokens.clear();
		accessTokens.clear();
	}

	static void register(HttpServer server) {
		server.createContext("/twitter/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				Loopback.send(exchange, 500, "text/plain", e.toString());
			}
		});
	}

	private static synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
		byte[] body = Loopback.body(exchange);
		Map<String, String> fields = Loopback.fields(exchange, body);
		fields.putAll(oauth(exchange));
		if (path.startsWith("icon/")) {
			icon(exchange, path);
			return;
		}
		// Only the presence of a consumer key is checked here, and the OAuth signature is never
		// verified, so any key and secret pass; Twitter verifies the signature and answers error
		// 32 when it fails.
		if (fields.getOrDefault("oauth_consumer_key", "").isEmpty() && !path.equals("oauth/authorize")) {
			error(exchange, 401, 32, "Could not authenticate you.");
			return;
		}
		switch (path) {
			case "oauth/request_token": {
				String token = UUID.randomUUID().toString();
				String secret = UUID.randomUUID().toString();
				requestTokens.put(token, new String[] {secret, fields.get("oauth_callback"), null});
				Loopback.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&oauth_callback_confirmed=true");
				return;
			}
			case "oauth/authorize": {
				String token = fields.get("oauth_token");
				String[] request = requestTokens.get(token);
				if (request == null) {
					Loopback.send(exchange, 403, "text/html", "<p>This page is no longer valid.</p>");
					return;
				}
				request[2] = UUID.randomUUID().toString();
				System.out.println("[twitter] account " + ME + " authorises the app");
				Loopback.redirect(exchange, request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token
						+ "&oauth_verifier=" + request[2]);
				return;
			}
			case "oauth/access_token": {
				String[] request = requestTokens.get(fields.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(fields.get("oauth_verifier"))) {
					error(exchange, 401, 89, "Invalid request token or verifier.");
					return;
				}
				requestTokens.remove(fields.get("oauth_token"));
				String token = ME + "-" + UUID.randomUUID();
				String secret = UUID.randomUUID().toString();
				accessTokens.put(token, secret);
				Loopback.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&user_id=" + ME + "&screen_name=me");
				return;
			}
			default:
				break;
		}
		if (!accessTokens.containsKey(fields.get("oauth_token"))) {
			error(exchange, 401, 89, "Invalid or expired token.");
			return;
		}
		switch (path) {
			case "1.1/account/verify_credentials.json":
				json(exchange, user(new Object[] {ME, "me", ""}));
				return;
			case "1.1/followers/list.json": {
				long cursor = Long.parseLong(fields.getOrDefault("cursor", "-1"));
				int count = Math.min(200, Integer.parseInt(fields.getOrDefault("count", "20")));
				// A user_id other than the account's gives an empty page in this stub, and a
				// screen_name parameter is ignored, while Twitter returns the followers of
				// whichever user the request names.
				boolean mine = Long.parseLong(fields.getOrDefault("user_id", String.valueOf(ME))) == ME;
				// a cursor is the index of the page's first follower; -1 is the start and 0 the end
				int from = cursor == -1 ? 0 : cursor == 0 || !mine ? followers.size() : (int) cursor;
				int to = Math.min(followers.size(), from + count);
				JSONArray users = new JSONArray();
				for (int i = from; i < to; i++) {
					users.put(user(followers.get(i)));
				}
				System.out.println("[twitter] followers from cursor " + cursor + ": " + users.length());
				json(exchange, new JSONObject().put("users", users).put("next_cursor", to < followers.size() ? to : 0)
						.put("previous_cursor", from == 0 ? 0 : -from));
				return;
			}
			case "1.1/statuses/update.json": {
				String text = fields.get("status");
				// Every text is kept as given, repeats included, whereas Twitter refuses a status
				// that duplicates one the account posted recently.
				statuses.add(text);
				System.out.println("[twitter] status: " + text);
				json(exchange, new JSONObject().put("id", statuses.size()).put("text", text)
						.put("user", user(new Object[] {ME, "me", ""})));
				return;
			}
			case "1.1/direct_messages/events/new.json": {
				JSONObject create = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("event")
						.getJSONObject("message_create");
				long recipient = create.getJSONObject("target").getLong("recipient_id");
				String text = create.getJSONObject("message_data").getString("text");
				if (!isFollower(recipient)) {
					error(exchange, 403, 150, "You cannot send messages to users who are not following you.");
					return;
				}
				directMessages.add(recipient + ": " + text);
				System.out.println("[twitter] direct message to " + recipient + ": " + text);
				create.put("sender_id", String.valueOf(ME));
				json(exchange, new JSONObject().put("event", new JSONObject().put("type", "message_create")
						.put("id", String.valueOf(directMessages.size()))
						.put("created_timestamp", String.valueOf(System.currentTimeMillis())).put("message_create", create)));
				return;
			}
			default:
				error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	/** The oauth_* fields of the Authorization header. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> fields = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				fields.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static boolean isFollower(long id) {
		for (Object[] follower : followers) {
			if ((long) follower[0] == id) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject user(Object[] user) throws Exception {
		return new JSONObject().put("id", user[0]).put("id_str", String.valueOf(user[0])).put("name", user[1])
				.put("screen_name", "user" + user[0]).put("description", user[2])
				.put("profile_image_url", Loopback.base() + "twitter/icon/" + user[0] + ".png");
	}

	/** A user's icon: a square of one colour, from the id. */
	private static void icon(HttpExchange exchange, String path) throws Exception {
		long id = Long.parseLong(path.replaceAll("\\D", ""));
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.13f) % 1, 0.6f, 0.9f);
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		Loopback.send(exchange, 200, "image/png", out.toByteArray());
	}

	private static void json(HttpExchange exchange, JSONObject json) throws Exception {
		Loopback.send(exchange, 200, "application/json", json.toString());
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
		Loopback.send(exchange, status, "application/json", new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
	}
}
