/*
 * Stand-in for Niconico's web pages the SDK opens (its upload terms), on the loopback server under
 * nico/ (the string settings openrec_nico_* point there).
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public class NiconicoApi {

	static void register(HttpServer server) {
		server.createContext("/nico/rule", NiconicoApi::rule);
	}

	private static void rule(HttpExchange exchange) throws IOException {
		Loopback.body(exchange);
		Loopback.send(exchange, 200, "text/html; charset=UTF-8", SdkServer.html("Upload terms",
				"<p>Videos you post must be your own and follow the rules of the site.</p>"));
	}
}
