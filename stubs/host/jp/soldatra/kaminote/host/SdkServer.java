/*
 * Stand-in for the recording SDK's own server (a game's server, which can't be had here), on the
 * loopback server under its base URL (string openrec_api_host). It answers the calls the SDK makes
 * with the fields the code reads: user registration, the movie record and its upload keys, the
 * upload status notices, the SNS login redirect, the profile icon, the filtered movie list; and it
 * serves the web pages the SDK's screens load as plain HTML, with the links the SDK acts on. It
 * keeps what it was told; clearAccounts() wipes the accounts, as the real server may.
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
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer {

	/** One call the SDK made: its path, headers and fields (form fields or multipart text parts). */
	public static class Call {
		public final String path;
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final Map<String, String> fields = new LinkedHashMap<>();

		Call(String path) {
			this.path = path;
		}
	}

	/** Every call, oldest first. */
	public static final List<Call> calls = new CopyOnWriteArrayList<>();
	/** The profile icon of each terminal, as uploaded. */
	public static final Map<String, byte[]> icons = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Terminals whose account the server has wiped: their next call answers status -3. */
	public static final Set<String> cleared = Collections.synchronizedSet(new HashSet<>());
	/** SNS logins (share type per terminal) the server holds. */
	public static final Set<String> snsLogins = Collections.synchronizedSet(new HashSet<>());
	/** The terminal whose login page of each share type was shown last. */
	private static final Map<String, String> loggingIn = Collections.synchronizedMap(new HashMap<>());
	/** Calls (paths after the base URL) the server fails, answering 503, as while it is down for them. */
	public static final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
	/** Terminals the server has registered. */
	public static final Set<String> terminals = Collections.synchronizedSet(new HashSet<>());

	private static int lastMovieId = 1000;

	static void register(HttpServer server) {
		server.createContext("/mobile_api/", SdkServer::api);
		server.createContext("/community/", SdkServer::page);
		server.createContext("/policy_view", SdkServer::page);
		server.createContext("/help/", SdkServer::page);
		server.createContext("/mobile/", SdkServer::page);
	}

	/** Wipes every account the server holds: the SDK hears it at its next call, or from its pages. */
	public static void clearAccounts() {
		cleared.addAll(terminals);
		System.out.println("[sdk server] accounts cleared: " + cleared.size());
	}

	/** Calls made to path (after the base URL), oldest first. */
	public static List<Call> calls(String path) {
		List<Call> found = new ArrayList<>();
		for (Call call : calls) {
			if (call.path.equals(path)) {
				found.add(call);
			}
		}
		return found;
	}

	private static Call record(HttpExchange exchange, byte[] body) {
		Call call = new Call(exchange.getRequestURI().getPath().substring(1));
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			call.headers.put(h.getKey(), h.getValue().get(0));
		}
		call.fields.putAll(Loopback.fields(exchange, body));
		for (Loopback.Part part : Loopback.parts(exchange, body).values()) {
			call.fields.put(part.name, part.filename == null ? part.text() : part.filename);
		}
		calls.add(call);
		return call;
	}

	private static void api(HttpExchange exchange) throws IOException {
		byte[] body = Loopback.body(exchange);
		Call call = record(exchange, body);
		String terminal = call.headers.get("Uuid");
		if (failing.contains(call.path)) {
			Loopback.send(exchange, 503, "text/plain", "unavailable");
			return;
		}
		try {
			JSONObject answer = new JSONObject().put("status", 0);
			JSONObject data = new JSONObject();
			if (terminal != null && cleared.contains(terminal)) {
				answer.put("status", -3).put("error_message", "This account was cleared.");
			} else {
				switch (call.path) {
					case "mobile_api/create_recxuser_2":
						String id = terminal != null ? terminal : UUID.randomUUID().toString();
						terminals.add(id);
						data.put("terminal_id", id)
								.put("user_token", "token-" + id)
								.put("twitter_login_status", snsLogins.contains(id + " TW"))
								.put("facebook_login_status", snsLogins.contains(id + " FB"))
								.put("openrec_connect_status", false);
						break;
					case "mobile_api/add_movie_info_v5":
						int movieId;
						synchronized (SdkServer.class) {
							movieId = ++lastMovieId;
						}
						uploadKeys(data, movieId)
								.put("movie_id", movieId)
								.put("game_title", "kaminote")
								.put("introduce", call.fields.getOrDefault("introduction", ""))
								.put("reference_id", "ref" + movieId)
								.put("identify_id", "m" + Integer.toString(movieId, 36));
						break;
					case "mobile_api/get_upload_key":
						uploadKeys(data, Integer.parseInt(call.fields.get("movie_id")));
						break;
					case "mobile_api/share/login_2":
						// The SNS login page of the share type; its callback ends the flow.
						exchange.getResponseHeaders().set("Location", Loopback.base() + "community/sns_login?share_type="
								+ call.fields.get("share_type") + "&terminal=" + terminal);
						Loopback.send(exchange, 302, "application/json", "{\"status\":0}");
						return;
					case "mobile_api/notify_upload_status_v5":
						break;
					case "mobile_api/notify_upload_status_tpy":
						System.out.println("[sdk server] YouTube and Niconico status " + call.fields);
						break;
					default:
						Loopback.send(exchange, 404, "text/plain", "no such call");
						return;
				}
				answer.put("data", data);
			}
			Loopback.send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
		} catch (JSONException e) {
			Loopback.send(exchange, 500, "text/plain", e.toString());
		}
	}

	/** The S3 keys and place for a movie's files (the S3 stand-in takes any keys it is given). */
	private static JSONObject uploadKeys(JSONObject data, int movieId) throws JSONException {
		return data.put("access_key_id", "AKIDLOOPBACK" + movieId)
				.put("secret_access_key", "secret" + movieId)
				.put("session_token", "session" + movieId)
				.put("upload_bucket", "kaminote-movies")
				.put("upload_path", "movies/" + movieId);
	}

	/** The web pages: a plain page naming what it shows, and the calls that pages make. */
	private static void page(HttpExchange exchange) throws IOException {
		byte[] body = Loopback.body(exchange);
		Call call = record(exchange, body);
		String terminal = call.headers.get("Uuid");
		if (terminal != null && cleared.contains(terminal)) {
			// The pages tell the SDK through its "user clear" link; the movie list's body is that link.
			String clear = "schema://openrec_user_clear?message=" + URLEncoder.encode("This account was cleared.", StandardCharsets.UTF_8);
			if (call.path.equals("community/customized_movies")) {
				Loopback.send(exchange, 200, "text/plain", clear);
			} else {
				Loopback.redirect(exchange, clear);
			}
			return;
		}
		switch (call.path) {
			case "community/mypage/update_user_icon":
				String icon = Loopback.parts(exchange, body).get("icon_image").text();
				icons.put(String.valueOf(terminal), Base64.getMimeDecoder().decode(icon.trim()));
				System.out.println("[sdk server] new profile icon: " + icons.get(String.valueOf(terminal)).length + " bytes");
				Loopback.send(exchange, 200, "application/json", "{\"status\":0}");
				return;
			case "community/sns_login":
				// The SNS's login page: allowing links the account; either way its callback link ends the flow.
				String sns = call.fields.get("share_type");
				loggingIn.put(sns, call.fields.get("terminal"));
				String allow = "community/sns_login/allow?share_type=" + sns;
				Loopback.send(exchange, 200, "text/html; charset=UTF-8", html(sns + " login", link(Loopback.base() + allow, "Allow")
						+ link(Loopback.base() + "community/login_callback?sns=" + sns + "&result=false", "Deny")));
				return;
			case "community/sns_login/allow":
				snsLogins.add(loggingIn.get(call.fields.get("share_type")) + " " + call.fields.get("share_type"));
				System.out.println("[sdk server] " + call.fields.get("share_type") + " linked");
				Loopback.redirect(exchange, Loopback.base() + "community/login_callback?sns=" + call.fields.get("share_type") + "&result=true");
				return;
			case "community/customized_movies":
				Loopback.send(exchange, 200, "text/html; charset=UTF-8", html("Movies",
						"<p>Movies matching " + call.fields.getOrDefault("conditions", "") + "</p>" + links(call.path)));
				return;
			default:
				Loopback.send(exchange, 200, "text/html; charset=UTF-8", html(call.path, "<p>" + call.path + "</p>" + links(call.path)));
		}
	}

	/** The links a page offers, as the real pages' buttons do (a window's URL is encoded twice). */
	private static String links(String path) {
		String movie = "schema://one_stream?url=" + twice(Loopback.base() + "community/movie/1001");
		switch (path) {
			case "community/ver2_7/mypage":
				StringBuilder mypage = new StringBuilder(link("schema://openre_new_webview?url=" + twice(Loopback.base() + "community/event"), "Event"));
				for (String sns : new String[] {"NC", "FB", "TW", "YT", "OP"}) {
					mypage.append(link("schema://openrec_connect_sns?sns=" + sns, "Link " + sns));
				}
				return mypage + link("schema://openrec_sns_connection_release?sns=YT", "Unlink YT")
						+ link("schema://openrec_sns_connection_release?sns=NC", "Unlink NC") + link("schema://user-setting", "Change icon");
			case "community/ver2_7/playmovie":
			case "community/customized_movies":
				return link(movie, "Movie 1001");
			case "community/movie/1001":
				return link("schema://openrec_native_player?url=" + twice(Loopback.base() + "movies/1001/game.mp4")
						+ "&video_width=1280&video_height=720", "Play") + link("schema://openrec_close_webview?refresh=true", "Close");
			default:
				return "";
		}
	}

	private static String link(String href, String text) {
		return "<p><a href=\"" + href + "\">" + text + "</a></p>";
	}

	private static String twice(String url) {
		return URLEncoder.encode(URLEncoder.encode(url, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
