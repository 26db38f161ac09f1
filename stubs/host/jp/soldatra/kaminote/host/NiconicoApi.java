/*
 * Stand-in for Niconico's web pages and OAuth server, on the loopback server under nico/ (the
 * string settings openrec_nico_* point there). It holds one Niconico account. Its upload terms are
 * a plain page. An app the account has not allowed yet is sent from the authorize call to the login
 * page, whose "Allow" link lets the app in and goes on to the app's callback link with a code; once
 * allowed, the authorize call goes to the callback link at once. A code buys one token pair.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NiconicoApi {

	/** Apps (client ids) the account has allowed. */
	public static final Set<String> allowed = Collections.synchronizedSet(new HashSet<>());
	/** Access tokens handed out, with their app. */
	public static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
	/** Codes handed out and not yet used, with their app. */
	private static final Map<String, String> codes = Collections.synchronizedMap(new HashMap<>());

	static void register(HttpServer server) {
		server.createContext("/nico/rule", NiconicoApi::rule);
		server.createContext("/nico/oauth2/", NiconicoApi::oauth);
		server.createContext("/nico/login", NiconicoApi::login);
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
			if (allowed.contains(client)) {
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
		System.out.println("[niconico] tokens for " + client);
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
			allowed.add(client);
			System.out.println("[niconico] the account allows " + client);
			callback(exchange, client, fields.get("redirect_uri"));
			return;
		}
		String allow = Loopback.base() + "nico/login/allow?client_id=" + encode(client) + "&redirect_uri=" + encode(fields.get("redirect_uri"));
		Loopback.send(exchange, 200, "text/html; charset=UTF-8", SdkServer.html("Niconico login",
				"<p>Log in and allow " + client + " to post videos.</p><p><a href=\"" + allow + "\">Allow</a></p>"));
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
