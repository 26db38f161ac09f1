/*
 * Stand-in for YouTube's Data API (an outside server that can't be had here), on the loopback
 * server under the client's root URL: it takes the resumable video upload the API client makes
 * (the start request with the video's metadata, then the bytes, whole or in chunks) and keeps each
 * video with its title, description, tags and privacy, answering with a new id. While `refuse` is
 * set it refuses uploads (403), as YouTube does for an account that may not upload.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class YouTubeApi {

	/** One uploaded video: the resource the client sent (snippet, status) and its bytes. */
	public static class Video {
		public final String id;
		public final JSONObject resource;
		public final String authorization;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		long length = -1;

		Video(String id, JSONObject resource, String authorization) {
			this.id = id;
			this.resource = resource;
			this.authorization = authorization;
		}

		public byte[] bytes() {
			return bytes.toByteArray();
		}
	}

	/** Uploaded videos by id, whole ones only. */
	public static final Map<String, Video> videos = Collections.synchronizedMap(new LinkedHashMap<>());
	/** While true, uploads are refused. */
	public static volatile boolean refuse;

	/** Sets refuse (for a calls file). */
	public static void setRefuse(boolean value) {
		refuse = value;
	}

	private static final Map<String, Video> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

	static void register(HttpServer server) {
		server.createContext("/upload/youtube/v3/videos", YouTubeApi::upload);
	}

	private static void upload(HttpExchange exchange) throws IOException {
		byte[] body = Loopback.body(exchange);
		Map<String, String> query = Loopback.fields(exchange, new byte[0]);
		try {
			if (refuse) {
				JSONObject error = new JSONObject().put("error", new JSONObject().put("code", 403)
						.put("message", "The user may not upload videos."));
				Loopback.send(exchange, 403, "application/json", error.toString());
			} else if (exchange.getRequestMethod().equals("POST") && "resumable".equals(query.get("uploadType"))) {
				String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
				Video video = new Video(id, new JSONObject(new String(body, StandardCharsets.UTF_8)),
						exchange.getRequestHeaders().getFirst("Authorization"));
				String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
				video.length = length == null ? -1 : Long.parseLong(length);
				sessions.put(id, video);
				exchange.getResponseHeaders().set("Location", Loopback.base() + "upload/youtube/v3/videos?uploadType=resumable&upload_id=" + id);
				Loopback.send(exchange, 200, null, new byte[0]);
			} else if (exchange.getRequestMethod().equals("PUT") && sessions.containsKey(query.get("upload_id"))) {
				Video video = sessions.get(query.get("upload_id"));
				video.bytes.write(body);
				String range = exchange.getRequestHeaders().getFirst("Content-Range"); // bytes a-b/total
				String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
				if (!total.equals("*")) {
					video.length = Long.parseLong(total);
				}
				if (video.bytes.size() < video.length || video.length < 0) {
					exchange.getResponseHeaders().set("Range", "bytes=0-" + (video.bytes.size() - 1));
					Loopback.send(exchange, 308, null, new byte[0]);
					return;
				}
				sessions.remove(video.id);
				videos.put(video.id, video);
				JSONObject snippet = video.resource.optJSONObject("snippet");
				System.out.println("[youtube] video " + video.id + ": " + (snippet == null ? "" : snippet.optString("title"))
						+ " (" + video.bytes.size() + " bytes)");
				Loopback.send(exchange, 200, "application/json", new JSONObject(video.resource.toString()).put("id", video.id).toString());
			} else {
				Loopback.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
			}
		} catch (JSONException e) {
			Loopback.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
		}
	}
}
