/*
 * Stand-in for the recording SDK's server of device lists (which devices may record), which can't
 * be had here. It serves the lists published in its folder, target/devices_list/, under
 * /devices_list/<file name>, and counts the requests; a list that isn't published answers 404.
 * The game passes the server's base URL to the recorder (keys[2]).
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceListServer {

	public static final File FOLDER = new File("target/devices_list");

	/** Requests for a list, served or not. */
	public static final AtomicInteger requests = new AtomicInteger();

	static void register(HttpServer server) {
		server.createContext("/devices_list/", exchange -> {
			requests.incrementAndGet();
			String name = exchange.getRequestURI().getPath().substring("/devices_list/".length());
			File list = new File(FOLDER, name);
			if (name.contains("/") || !list.isFile()) {
				Loopback.send(exchange, 404, "text/plain", "no list " + name);
			} else {
				Loopback.send(exchange, 200, "application/json", Files.readAllBytes(list.toPath()));
			}
		});
	}
}
