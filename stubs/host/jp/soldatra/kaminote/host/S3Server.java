/*
 * Stand-in for Amazon S3 (an outside server that can't be had here), on the loopback server: the
 * S3 client reaches it path-style (http://127.0.0.1:18480/<bucket>/<key>). It keeps each object
 * put, whole or in parts (multipart upload; signed streaming bodies are unwrapped), by bucket and
 * key, and answers with the ETag (the MD5 of the bytes) that the client checks. While `down` is
 * set it answers 503, as S3 does when it can't take a request.
 */
package jp.soldatra.kaminote.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Unlike S3, no request is checked for a signature or credentials, and no bucket has to exist
 * first: any bucket name in the path takes objects.
 */
public class S3Server {

	/** Each object put, by "bucket/key". */
	public static final Map<String, byte[]> objects = Collections.synchronizedMap(new LinkedHashMap<>());
	/** While true, every request answers 503 Service Unavailable. */
	public static volatile boolean down;

	/** Sets down (for a calls file). */
	public static void setDown(boolean value) {
		down = value;
	}

	private static final Map<String, TreeMap<Integer, byte[]>> uploads = Collections.synchronizedMap(new LinkedHashMap<>());

	static void register(HttpServer server) {
		// The other stand-ins' paths are longer, so S3 gets the rest.
		server.createContext("/", S3Server::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = Loopback.body(exchange);
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		if (sha != null && sha.startsWith("STREAMING-")) {
			body = unchunk(body);
		}
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = Loopback.fields(exchange, new byte[0]);
		String method = exchange.getRequestMethod();
		int slash = path.indexOf('/');
		if (down) {
			Loopback.send(exchange, 503, "application/xml", error("ServiceUnavailable", "Please reduce your request rate."));
			return;
		}
		if (slash <= 0 || slash == path.length() - 1) {
			Loopback.send(exchange, 404, "application/xml", error("NoSuchKey", path));
			return;
		}
		String bucket = path.substring(0, slash);
		String key = path.substring(slash + 1);
		String uploadId = query.get("uploadId");
		if (method.equals("PUT") && uploadId == null) {
			objects.put(path, body);
			System.out.println("[s3] put " + path + " (" + body.length + " bytes)");
			etag(exchange, body);
			Loopback.send(exchange, 200, null, new byte[0]);
		} else if (method.equals("POST") && query.containsKey("uploads")) {
			String id = UUID.randomUUID().toString();
			uploads.put(id, new TreeMap<>());
			Loopback.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>"
					+ id + "</UploadId></InitiateMultipartUploadResult>");
		} else if (method.equals("PUT") && uploads.containsKey(uploadId)) {
			uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), body);
			etag(exchange, body);
			Loopback.send(exchange, 200, null, new byte[0]);
		} else if (method.equals("POST") && uploads.containsKey(uploadId)) {
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			// All parts held are joined in part-number order, whatever part list the request body
			// names; S3 joins only the listed parts and checks their ETags.
			for (byte[] part : uploads.remove(uploadId).values()) {
				whole.write(part);
			}
			byte[] data = whole.toByteArray();
			objects.put(path, data);
			System.out.println("[s3] put " + path + " in parts (" + data.length + " bytes)");
			Loopback.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<CompleteMultipartUploadResult><Location>" + Loopback.base() + path + "</Location><Bucket>" + bucket
					+ "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(data) + "\"</ETag></CompleteMultipartUploadResult>");
		} else if (method.equals("GET") && uploads.containsKey(uploadId)) {
			StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListPartsResult><Bucket>"
					+ bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
					+ "</UploadId><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
			for (Map.Entry<Integer, byte[]> part : uploads.get(uploadId).entrySet()) {
				list.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>\"")
						.append(md5(part.getValue())).append("\"</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
			}
			Loopback.send(exchange, 200, "application/xml", list.append("</ListPartsResult>").toString());
		} else if (method.equals("DELETE") && uploadId != null) {
			// An unknown upload id still answers 204 here, where S3 answers 404 NoSuchUpload.
			uploads.remove(uploadId);
			Loopback.send(exchange, 204, null, new byte[0]);
		} else if (method.equals("GET") && objects.containsKey(path)) {
			// Every object comes back as application/octet-stream, with no ETag or range support,
			// where S3 returns the content type it was put with.
			Loopback.send(exchange, 200, "application/octet-stream", objects.get(path));
		} else {
			Loopback.send(exchange, 404, "application/xml", error("NoSuchKey", path));
		}
	}

	/** The payload of a signed streaming body: chunks of "<hex size>;chunk-signature=...CRLF<data>CRLF". */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int lineEnd = at;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			String header = new String(body, at, lineEnd - at, java.nio.charset.StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0], 16);
			if (size == 0) {
				break;
			}
			data.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
		return data.toByteArray();
	}

	private static void etag(HttpExchange exchange, byte[] data) {
		Loopback.rawHeader(exchange, "ETag", "\"" + md5(data) + "\"");
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
				+ "</Message></Error>";
	}
}
