/*
 * Serves the Drive v3 request paths that the Drive client sends, over a JDK HttpServer on a free
 * loopback port, and keeps files in an in-memory map that tests read and change directly. Every
 * request goes through handle, which first checks the bearer token and then routes by path and
 * method. Resumable uploads take two requests: a POST stores metadata under an upload id and
 * returns a Location, and a second request with that id attaches the body and publishes the file.
 * list filters the map by the clauses of the q string that it recognises, and json renders a file
 * as the client expects it.
 */
package com.mirazo.SMSBackupRestore.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A local stand-in for the Drive v3 REST calls the app makes (files list/get/create/update,
 * resumable media upload, media download, comments), keeping files in memory. Requests without
 * the expected bearer token get Drive's 401 answer.
 */
final class LocalDriveServer {
	/**
	 * Marks folders, both in stored files and in the q clauses that list recognises.
	 */
	static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	/**
	 * Stored form of one file or folder; content starts empty, so files with metadata only report
	 * size 0.
	 */
	static final class DriveFile {
		String id, name, mimeType, parent;
		boolean trashed;
		byte[] content = new byte[0];
		JsonObject properties;
	}

	/**
	 * Insertion order is kept, so listings come back in creation order; tests read this map to
	 * check names, contents and trashed flags.
	 */
	final Map<String, DriveFile> files = new LinkedHashMap<>();
	/**
	 * volatile, so a change made by the test thread is seen by the server's handler.
	 */
	volatile String acceptedToken = "good-token";
	private final HttpServer mServer;
	/**
	 * Metadata posted to start an upload, kept under its upload id until the content arrives.
	 */
	private final Map<String, DriveFile> mPendingUploads = new LinkedHashMap<>();
	/**
	 * Counter behind the ids id1, id2 and so on; it is only changed inside the synchronized
	 * handle.
	 */
	private int mNextId;

	LocalDriveServer() throws IOException {
		// Port 0 asks for any free port, which rootUrl reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context on / sends every path to handle.
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	String rootUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	void stop() {
		mServer.stop(0);
	}

	/**
	 * synchronized, so even if requests are handled concurrently they take turns with the maps and
	 * the counter.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			// The Drive client may send a PATCH as a POST carrying this override header; when the
			// header is present, it wins over the request line.
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (method == null) {
				method = exchange.getRequestMethod();
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = body(exchange);

			// Any Authorization header other than Bearer plus acceptedToken gets Drive's 401
			// authError body, and the request is not processed further.
			if (!("Bearer " + acceptedToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":[{\"domain\":\"global\","
						+ "\"reason\":\"authError\",\"message\":\"Invalid Credentials\",\"locationType\":\"header\",\"location\":\"Authorization\"}]}}");
				return;
			}

			// Matches a file path with an optional /download prefix and an optional /comments
			// suffix; for example, /drive/v3/files/id3 gives group 1 id3 and no group 2.
			Matcher fileMatcher = Pattern.compile("(?:/download)?/drive/v3/files/([^/]+)(/comments)?").matcher(path);
			// Second upload step: the pending file for upload_id is stored with the request body
			// as its content. An unknown id leaves file null, and the resulting exception is
			// answered with a 500.
			if (path.equals("/upload/drive/v3/files") && query.containsKey("upload_id")) {
				DriveFile file = mPendingUploads.remove(query.get("upload_id"));
				file.content = body;
				files.put(file.id, file);
				send(exchange, 200, json(file).toString());
			} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
				DriveFile file = fromMetadata(body);
				String uploadId = "u" + file.id;
				mPendingUploads.put(uploadId, file);
				exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
				send(exchange, 200, "");
			} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
				send(exchange, 200, list(query.get("q")).toString());
			} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
				DriveFile file = fromMetadata(body);
				files.put(file.id, file);
				send(exchange, 200, json(file).toString());
			} else if (fileMatcher.matches() && fileMatcher.group(2) != null) {
				send(exchange, 200, "{\"id\":\"comment1\"}");
			} else if (fileMatcher.matches()) {
				DriveFile file = files.get(fileMatcher.group(1));
				if (file == null) {
					send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\",\"errors\":[{\"domain\":\"global\",\"reason\":\"notFound\",\"message\":\"File not found\"}]}}");
				} else if (method.equals("PATCH")) {
					JsonObject changes = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
					if (changes.has("trashed")) {
						file.trashed = changes.get("trashed").getAsBoolean();
					}
					send(exchange, 200, json(file).toString());
				} else if (method.equals("DELETE")) {
					// DELETE removes the file outright, unlike trashing, and answers 204 with no
					// body.
					files.remove(file.id);
					send(exchange, 204, null);
				} else if ("media".equals(query.get("alt"))) {
					exchange.sendResponseHeaders(200, file.content.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(file.content);
					}
				} else {
					send(exchange, 200, json(file).toString());
				}
			} else {
				send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Unexpected request " + method + " " + path + "\"}}");
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
		}
	}

	/**
	 * Keeps the files that are not trashed and that pass the name, name contains, parent and
	 * folder clauses found in q; any other clause is ignored. When q asks for matches OR folders,
	 * folders pass the name-contains test; without that, a bare folder mimeType clause keeps only
	 * folders.
	 */
	private JsonObject list(String q) {
		// Exact names may hold escaped quotes, which are unescaped before comparing: the clause
		// name = 'Bob\'s' matches a file named Bob's.
		String name = group(q, "name = '((?:[^'\\\\]|\\\\.)*)'");
		String nameContains = group(q, "name contains '([^']*)'");
		String parent = group(q, "'([^']*)' in parents");
		boolean foldersToo = q.contains("OR mimeType = '" + FOLDER_MIME_TYPE + "'");
		boolean foldersOnly = !foldersToo && q.contains("mimeType = '" + FOLDER_MIME_TYPE + "'");

		JsonArray found = new JsonArray();
		for (DriveFile file : files.values()) {
			boolean folder = FOLDER_MIME_TYPE.equals(file.mimeType);
			if (file.trashed || (parent != null && !parent.equals(file.parent))
					|| (name != null && !name.replace("\\'", "'").equals(file.name))
					|| (foldersOnly && !folder)
					|| (nameContains != null && !file.name.contains(nameContains) && !(foldersToo && folder))) {
				continue;
			}
			found.add(json(file));
		}
		JsonObject result = new JsonObject();
		result.add("files", found);
		return result;
	}

	/**
	 * Builds a new file from the posted JSON with the next id. A missing mimeType becomes
	 * application/octet-stream, a missing parents list becomes root, and only the first parent is
	 * kept. A body without a name throws, which handle answers with a 500.
	 */
	private DriveFile fromMetadata(byte[] body) {
		JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		DriveFile file = new DriveFile();
		file.id = "id" + (++mNextId);
		file.name = metadata.get("name").getAsString();
		file.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream";
		file.parent = metadata.has("parents") ? metadata.getAsJsonArray("parents").get(0).getAsString() : "root";
		file.properties = metadata.has("properties") ? metadata.getAsJsonObject("properties") : null;
		return file;
	}

	/**
	 * Renders a file for the client, with size sent as a string and a fixed modifiedTime.
	 */
	private static JsonObject json(DriveFile file) {
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", file.id);
		json.addProperty("name", file.name);
		json.addProperty("mimeType", file.mimeType);
		json.addProperty("trashed", file.trashed);
		json.addProperty("size", String.valueOf(file.content.length));
		json.addProperty("modifiedTime", "2024-01-31T12:00:00.000Z");
		JsonArray parents = new JsonArray();
		parents.add(file.parent);
		json.add("parents", parents);
		if (file.properties != null) {
			json.add("properties", file.properties);
		}
		return json;
	}

	/**
	 * Returns group 1 of the first match, or null when the text is null or has no match.
	 */
	private static String group(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Splits a raw query on & and decodes keys and values; a pair without = maps to an empty
	 * string, and a repeated key keeps its last value.
	 */
	private static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				result.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/**
	 * Request bodies sent with gzip Content-Encoding are inflated before they are parsed.
	 */
	private static byte[] body(HttpExchange exchange) throws IOException {
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
				return in.readAllBytes();
			}
		}
		return raw;
	}

	/**
	 * A null body sends headers with length -1 and closes the exchange. An empty string also sends
	 * length -1, which HttpServer treats as having no body, as in the reply that starts an upload.
	 */
	private static void send(HttpExchange exchange, int code, String json) throws IOException {
		if (json == null) {
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
