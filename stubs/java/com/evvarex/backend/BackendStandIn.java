/*
 * Stand-in for the SDK's backend servers (catalogue, media files, zips and events): not the
 * vendor's servers. One JDK HttpServer on 127.0.0.1 serves a data folder (stubs/backend-data by
 * default):
 *   catalog/{appid}/{appversion}/{channel}/{language}.json  what the catalogue offers, each entry
 *       with its version "v": "media" entries (file, tags, groups, period, frequency) and "zip"
 *       entries (dir)
 *   media/  the media files; a file name may hold {quality}, filled in by the SDK
 *   zip/{dir}/  the tree that GET /zip/{dir}.zip sends as a zip
 * Events posted to /evc/set/v1/{type} are kept in memory. Config.SERVER_PROPERTY points the SDK
 * here (see pointSdkHere).
 */
package com.evvarex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class BackendStandIn {

	public static final String DEFAULT_DATA = "stubs/backend-data";

	private static final List<String> EVENT_TYPES = Arrays.asList("activation", "install", "session", "payment");

	private final HttpServer server;
	private final File data;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** When set, media are always sent whole, as by a server that does not serve ranges. */
	public volatile boolean ignoreRanges;

	/** Port 0 takes any free port. */
	public BackendStandIn(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cch/", this::catalogue);
		server.createContext("/media/", this::media);
		server.createContext("/zip/", this::zip);
		server.createContext("/evc/set/v1/", this::event);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Sets the SDK's server setting to this server. */
	public void pointSdkHere() {
		System.setProperty(com.evvarex.sdk.utils.Config.SERVER_PROPERTY, baseUrl());
	}

	/** Each event received, as "type json", oldest first. */
	public List<String> events() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	public void stop() {
		server.stop(0);
	}

	// GET /cch/get/v1/catalog/{appid}/{appversion}/{channel}/{language}
	// GET /cch/update/v1/catalog/{appid}/{appversion}/{channel}/{language}/{timestamp}
	private void catalogue(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		boolean update = path.length == 10 && "update".equals(path[2]);
		if (path.length != (update ? 10 : 9) || !"catalog".equals(path[4])) {
			send(exchange, 404, "{}");
			return;
		}
		File file = new File(data, "catalog/" + path[5] + "/" + path[6] + "/" + path[7] + "/" + path[8] + ".json");
		if (!file.isFile()) {
			send(exchange, 404, "{}");
			return;
		}
		try {
			long since = update ? Long.parseLong(path[9]) : -1;
			JSONObject offer = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONObject answer = new JSONObject();
			long version = since;
			JSONObject medias = new JSONObject();
			JSONObject source = offer.optJSONObject("media") != null ? offer.getJSONObject("media") : new JSONObject();
			for (Iterator<String> names = source.keys(); names.hasNext();) {
				String name = names.next();
				JSONObject media = source.getJSONObject(name);
				if (media.getLong("v") > since) {
					version = Math.max(version, media.getLong("v"));
					medias.put(name, new JSONObject().put("url", baseUrl() + "/media/" + media.getString("file"))
							.put("tags", media.optString("tags")).put("groups", media.optString("groups"))
							.put("period", media.optInt("period")).put("frequency", media.optInt("frequency")));
				}
			}
			JSONObject zips = new JSONObject();
			source = offer.optJSONObject("zip") != null ? offer.getJSONObject("zip") : new JSONObject();
			for (Iterator<String> names = source.keys(); names.hasNext();) {
				String name = names.next();
				JSONObject zip = source.getJSONObject(name);
				if (zip.getLong("v") > since) {
					version = Math.max(version, zip.getLong("v"));
					zips.put(name, new JSONObject().put("url", baseUrl() + "/zip/" + zip.getString("dir") + ".zip"));
				}
			}
			answer.put("v", Math.max(version, 0)).put("md", medias);
			if (zips.length() > 0) {
				answer.put("zip", zips);
			}
			send(exchange, 200, answer.toString());
		} catch (Exception e) {
			send(exchange, 500, "{}");
		}
	}

	// GET /media/{file}, with an optional "Range: bytes=N-" to resume (unless ignoreRanges).
	private void media(HttpExchange exchange) throws IOException {
		File file = inside(new File(data, "media"), exchange.getRequestURI().getPath().substring("/media/".length()));
		if (file == null || !file.isFile()) {
			send(exchange, 404, "");
			return;
		}
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && !ignoreRanges && range.matches("bytes=\\d+-")) {
			start = Long.parseLong(range.substring(6, range.length() - 1));
		}
		if (start >= file.length() && start > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
			exchange.sendResponseHeaders(416, -1);
			exchange.close();
			return;
		}
		byte[] body = new byte[(int) (file.length() - start)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(body);
		}
		if (start > 0) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		send(exchange, start > 0 ? 206 : 200, body);
	}

	// GET /zip/{dir}.zip: the tree under zip/{dir}, entries named by their path inside it.
	private void zip(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/zip/".length());
		File dir = name.endsWith(".zip") ? inside(new File(data, "zip"), name.substring(0, name.length() - 4)) : null;
		if (dir == null || !dir.isDirectory()) {
			send(exchange, 404, "");
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			List<File> files = new ArrayList<File>();
			collect(dir, files);
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		send(exchange, 200, bytes.toByteArray());
	}

	// POST /evc/set/v1/{activation|install|session|payment}
	private void event(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestURI().getPath().substring("/evc/set/v1/".length());
		if (!"POST".equals(exchange.getRequestMethod()) || !EVENT_TYPES.contains(type)) {
			send(exchange, 404, "{}");
			return;
		}
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try {
			JSONObject event = new JSONObject(body);
			if (!event.has("ai") || !event.has("date")) {
				throw new IllegalArgumentException("not an event");
			}
			events.add(type + " " + event);
			send(exchange, 200, "{\"st\":\"OK\"}");
		} catch (Exception e) {
			send(exchange, 200, "{\"st\":\"FAIL\"}");
		}
	}

	private static File inside(File root, String relative) throws IOException {
		File file = new File(root, relative);
		return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
	}

	private static void collect(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, files);
			} else {
				files.add(child);
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
