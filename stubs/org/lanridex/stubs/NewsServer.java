/*
 * One handler serves both the plain HTTP listener and the HTTPS listener: paths under /covers/
 * return the named file or a 404, and any other request body is read as a URL-encoded form, logged
 * into requests and overHttps, then dispatched by answer on its "method" field, with a
 * RuntimeException turned into a 500 whose body is a JSON string. The tunnel socket reads a
 * CONNECT request up to its blank line, replies 200, then relays bytes both ways to the HTTPS
 * listener, one thread per direction. The comments array in data is the only state that requests
 * change; reads and inserts lock on data, and insertComment stores each new comment as unapproved,
 * so comments never lists it. Call start before the app sends anything, since it sets the proxy
 * properties; stop closes the listeners and the tunnel but leaves those properties and the trust
 * store settings from sslContext in place.
 */
package org.lanridex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the news server that RealServer posts to (not the real one, which can't be had
 * here). It listens on 127.0.0.1 and is reached as the proxy (http.proxyHost/http.proxyPort, and
 * https.proxyHost/https.proxyPort, which tunnels to its HTTPS side), so the app's own SERVER_URL
 * stays. HTTPS uses a certificate for the server's host that keytool makes once into target/, and
 * that this JVM is set to trust. It answers the nine methods of Server.RemoteMethods from
 * stubs/news-data.json and serves the covers in stubs/covers/.
 */
public class NewsServer {
	private static final File KEYSTORE = new File("target/news-server.p12");
	private static final String HOST = "www.news-server.example", PASSWORD = "stand-in";
	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private final JsonObject data;
	/** The form fields of every request, oldest first. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Whether each of those requests came over HTTPS. */
	public final List<Boolean> overHttps = Collections.synchronizedList(new ArrayList<Boolean>());
	/** The cover paths served, oldest first. */
	public final List<String> coversServed = Collections.synchronizedList(new ArrayList<String>());

	public NewsServer(File dir) throws IOException {
		try (Reader r = Files.newBufferedReader(new File(dir, "news-data.json").toPath(), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		final File covers = new File(dir, "covers");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		HttpHandler handler = exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.startsWith("/covers/")) {
					coversServed.add(path);
					File f = new File(covers, path.substring("/covers/".length()));
					send(exchange, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
				} else {
					Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					requests.add(params);
					overHttps.add(exchange instanceof HttpsExchange);
					answer(exchange, params);
				}
			} catch (RuntimeException e) {
				send(exchange, 500, "application/json", new Gson().toJson(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
			}
		};
		http.createContext("/", handler);
		https.createContext("/", handler);
	}

	/** Starts it and points this JVM's proxies at it. */
	public NewsServer start() {
		http.start();
		https.start();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignored) {
		}
	}

	/** Answers a CONNECT request and then passes bytes both ways between the client and the HTTPS side. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, lineEnds = 0; lineEnds < 4 && (b = in.read()) != -1; ) lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> {
				try {
					server.getInputStream().transferTo(c.getOutputStream());
					c.shutdownOutput();
				} catch (IOException ignored) {
				}
			});
			back.start();
			in.transferTo(server.getOutputStream());
			server.shutdownOutput();
			back.join();
		} catch (IOException | InterruptedException ignored) {
		}
	}

	/** The host's key and certificate, made once by the JDK's keytool, and trusted before any TLS starts. */
	private static synchronized SSLContext sslContext() throws IOException {
		try {
			if (!KEYSTORE.isFile()) {
				KEYSTORE.getParentFile().mkdirs();
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", HOST, "-keyalg", "RSA",
					"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650").inheritIO().start();
				if (keytool.waitFor() != 0) throw new IOException("keytool failed");
			}
			System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> res = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			res.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return res;
	}

	private void answer(HttpExchange exchange, Map<String, String> p) throws IOException {
		String method = String.valueOf(p.get("method"));
		JsonObject res = new JsonObject();
		switch (method) {
			case "getLastIssue": {
				JsonObject issue = issues().get(0).getAsJsonObject();
				res.add("issue", issue);
				res.add("articles", list(articles("issueNumber", issue.get("issueNumber").getAsString(), null)));
				break;
			}
			case "listAllIssues":
				res.add("issues", list(issues()));
				break;
			case "listArticlesForIssueNumber":
				res.add("articles", list(articles("issueNumber", p.get("issueNumber"), null)));
				break;
			case "listArticlesForCategory":
				res.add("articles", list(articles("category_id", p.get("category_id"), null)));
				break;
			case "searchArticles":
				res.add("articles", list(articles(null, null, p.get("query"))));
				break;
			case "getArticle": {
				JsonObject article = findArticle(p.get("article_id"));
				if (article == null) {
					error(exchange, 404, "No article " + p.get("article_id"));
					return;
				}
				res.add("article", toArticle(article, true));
				break;
			}
			case "listCommentsForArticle":
				res.add("comments", list(comments(p.get("article_id"), false)));
				break;
			case "listLatestComments":
				res.add("comments", list(comments(null, true)));
				break;
			case "insertComment":
				insertComment(p, res);
				break;
			default:
				error(exchange, 400, "Unknown method " + method);
				return;
		}
		send(exchange, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void error(HttpExchange exchange, int code, String message) throws IOException {
		// a JSON string, where the app expects an object: the app sees it as a failure
		send(exchange, code, "application/json", new JsonPrimitive(message).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Newest first. */
	private List<JsonElement> issues() {
		List<JsonElement> res = new ArrayList<>();
		data.getAsJsonArray("issues").forEach(res::add);
		res.sort(Comparator.comparing((JsonElement e) -> Integer.parseInt(e.getAsJsonObject().get("issueNumber").getAsString())).reversed());
		return res;
	}

	private static JsonObject list(List<JsonElement> items) {
		JsonObject res = new JsonObject();
		res.addProperty("total", items.size());
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		res.add("items", array);
		return res;
	}

	private JsonObject findArticle(String id) {
		for (JsonElement e : data.getAsJsonArray("articles")) {
			if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	/** Articles whose field equals value, or, with a query, whose title or body holds every word of it. */
	private List<JsonElement> articles(String field, String value, String query) {
		List<JsonElement> res = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("articles")) {
			JsonObject a = e.getAsJsonObject();
			boolean match;
			if (query != null) {
				String text = (a.get("title").getAsString() + " " + a.get("body").getAsString()).toLowerCase(Locale.ROOT);
				match = !query.trim().isEmpty();
				for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) match &= text.contains(word);
			} else {
				match = a.get(field).getAsString().equals(value);
			}
			if (match) res.add(toArticle(a, false));
		}
		return res;
	}

	/** The app's Article shape: category as an object, authors as a list of titles; lists leave the body out. */
	private JsonObject toArticle(JsonObject a, boolean withBody) {
		JsonObject res = new JsonObject();
		for (String key : new String[] {"_id", "name", "title", "createTime", "snippet", "url"}) res.add(key, a.get(key));
		if (withBody) res.add("body", a.get("body"));
		res.add("category", data.getAsJsonObject("categories").get(a.get("category_id").getAsString()));
		res.add("tags", new JsonArray());
		JsonArray authors = new JsonArray();
		for (JsonElement name : a.getAsJsonArray("authors")) {
			JsonObject author = new JsonObject();
			author.add("title", name);
			authors.add(author);
		}
		res.add("authors", list(authors.asList()));
		return res;
	}

	/** Approved comments: of one article oldest first, or the latest ones of all newest first. */
	private List<JsonElement> comments(String articleId, boolean latest) {
		List<JsonElement> res = new ArrayList<>();
		synchronized (data) {
			for (JsonElement e : data.getAsJsonArray("comments")) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("status").getAsString().equals("approved") && (articleId == null || c.get("article_id").getAsString().equals(articleId))) res.add(c);
			}
		}
		Comparator<JsonElement> byTime = Comparator.comparingLong(e -> e.getAsJsonObject().get("createTime").getAsLong());
		res.sort(latest ? byTime.reversed() : byTime);
		return latest && res.size() > 20 ? res.subList(0, 20) : res;
	}

	private void insertComment(Map<String, String> p, JsonObject res) {
		String message = null;
		if (findArticle(p.get("article_id")) == null) message = "Artikel tidak ditemukan.";
		else if (isBlank(p.get("senderName")) || isBlank(p.get("senderCity")) || isBlank(p.get("body"))) message = "Nama, kota dan tanggapan harus diisi.";
		else if (p.get("senderEmail") == null || !p.get("senderEmail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) message = "Alamat imel tidak valid.";
		res.addProperty("ok", message == null);
		if (message != null) {
			res.addProperty("message", message);
			return;
		}
		synchronized (data) {
			JsonArray comments = data.getAsJsonArray("comments");
			long id = 0;
			for (JsonElement e : comments) id = Math.max(id, e.getAsJsonObject().get("_id").getAsLong());
			JsonObject c = new JsonObject();
			c.addProperty("_id", id + 1);
			c.addProperty("article_id", Long.parseLong(p.get("article_id")));
			for (String key : new String[] {"senderName", "senderCity", "senderEmail", "body"}) c.addProperty(key, p.get(key));
			c.addProperty("createTime", System.currentTimeMillis() / 1000);
			c.addProperty("status", "unapproved");
			comments.add(c);
			res.addProperty("comment_id", id + 1);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
