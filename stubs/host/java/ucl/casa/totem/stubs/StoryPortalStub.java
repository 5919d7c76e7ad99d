/*
 * Stand-in for the story-portal server and for YouTube, which can't be had here: a small HTTP
 * server on localhost, with the same answers over https on the login's port, that keeps
 * everything in memory. It registers users, logs them in with a token, finds things by tag id
 * and type, adds tales and creates things (both only when the request's signature matches the one
 * recomputed with the user's token), serves things' photos, takes YouTube logins and uploads and
 * serves a thumbnail for each video.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=ucl.casa.totem.stubs.StoryPortalStub [-Dexec.arguments=things.json]
 * The optional JSON file holds {"things": [...answers with tag_id, tag_type, tag_issuer...],
 * "youtube_accounts": {"name": "password"}, "videos": ["11-char id", ...]}.
 */
package ucl.casa.totem.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryPortalStub {
	/** The ports of the app's server URL strings: plain http, and the https login's. */
	public static final int PORT = 8089;
	public static final int HTTPS_PORT = 8443;

	private static StoryPortalStub running;
	private static HttpsServer secure;
	private static ServerSocket intercepting;
	private static Thread interceptor;

	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<Integer, JSONObject> things = new HashMap<>();
	private final Map<Integer, byte[]> photos = new HashMap<>();
	private final Map<String, String> youtubeAccounts = new HashMap<>();
	private final Set<String> videos = new HashSet<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private int nextId = 1;
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? new File(args[0]) : null);
		System.out.println("Story-portal and YouTube stand-in listening on http://localhost:" + PORT
				+ " and https://localhost:" + HTTPS_PORT);
		Thread.currentThread().join();
	}

	/**
	 * Starts the stand-in, or empties the one already running in this JVM, and loads the things
	 * of the seed file if one is given.
	 */
	public static synchronized StoryPortalStub start(File seed) throws IOException, JSONException, GeneralSecurityException, InterruptedException {
		if (running == null) {
			running = new StoryPortalStub();
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/", exchange -> running.serve(exchange));
			server.start();
		}
		if (intercepting != null) {
			// the port is free once the thread that answers on it has ended
			intercepting.close();
			interceptor.join();
			intercepting = null;
			secure = null;
		}
		if (secure == null) {
			secure = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
			secure.createContext("/", exchange -> running.serve(exchange));
			secure.start();
		}
		synchronized (running) {
			running.users.clear();
			running.tokens.clear();
			running.things.clear();
			running.photos.clear();
			running.youtubeAccounts.clear();
			running.videos.clear();
			running.uploads.clear();
			if (seed != null) {
				running.load(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
			}
		}
		return running;
	}

	/**
	 * Until the next start, the https login's port answers the TLS handshake with a plain HTTP
	 * answer, as a network that intercepts it would, so the client's handshake fails.
	 */
	public static synchronized void interceptTls() throws IOException {
		secure.stop(0);
		intercepting = new ServerSocket(HTTPS_PORT, 50, InetAddress.getLoopbackAddress());
		ServerSocket socket = intercepting;
		interceptor = new Thread(() -> {
			while (true) {
				try (Socket client = socket.accept()) {
					client.getInputStream().read(new byte[16384]);
					client.getOutputStream().write(utf8("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n"));
				} catch (IOException e) {
					return;
				}
			}
		}, "https-port");
		interceptor.setDaemon(true);
		interceptor.start();
	}

	/**
	 * The TLS key of the https login's port: the key pair that the build makes with keytool, whose
	 * certificate the tests' JVM trusts (pom.xml).
	 */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/portal.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void load(JSONObject seed) throws JSONException {
		JSONArray seedThings = seed.optJSONArray("things");
		for (int i = 0; seedThings != null && i < seedThings.length(); i++) {
			JSONObject thing = seedThings.getJSONObject(i);
			things.put(thing.getInt("id"), thing);
			nextId = Math.max(nextId, thing.getInt("id") + 1);
			JSONArray tales = thing.getJSONArray("tales");
			for (int j = 0; j < tales.length(); j++) {
				nextId = Math.max(nextId, tales.getJSONObject(j).getInt("tale_id") + 1);
			}
		}
		JSONObject accounts = seed.optJSONObject("youtube_accounts");
		for (String name : accounts == null ? new HashSet<String>() : keys(accounts)) {
			youtubeAccounts.put(name, accounts.getString(name));
		}
		JSONArray seedVideos = seed.optJSONArray("videos");
		for (int i = 0; seedVideos != null && i < seedVideos.length(); i++) {
			videos.add(seedVideos.getString(i));
		}
	}

	public synchronized void addUser(String username, String password) throws JSONException {
		users.put(username, new JSONObject().put("username", username).put("password", password));
	}

	public synchronized void addYouTubeAccount(String username, String password) {
		youtubeAccounts.put(username, password);
	}

	/** The bytes of an uploaded video, as YouTube would keep them. */
	public synchronized byte[] video(String id) {
		return uploads.get(id);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		try {
			if (path.equals("/api/users")) {
				register(exchange, new JSONObject(utf8(body)));
			} else if (path.equals("/api/login")) {
				Map<String, String> form = form(utf8(body));
				JSONObject user = users.get(form.get("username"));
				if (user == null || !user.getString("password").equals(form.get("password"))) {
					respond(exchange, 400, "text/plain", utf8("Wrong username or password"));
				} else {
					String token = Long.toHexString(random.nextLong());
					tokens.put(form.get("username"), token);
					respond(exchange, 200, "text/plain", utf8(token));
				}
			} else if (path.equals("/api/tales")) {
				JSONObject request = new JSONObject(utf8(body));
				JSONObject thing = find(request.getString("tag_id"), request.getString("tag_type"));
				if (thing == null) {
					respondJSON(exchange, 404, new JSONObject().put("error", "No thing has this tag"));
				} else {
					respondJSON(exchange, 200, answer(thing, exchange));
				}
			} else if (path.matches("/api/things/\\d+/tales")) {
				if (signed(exchange)) {
					addTale(exchange, Integer.parseInt(path.split("/")[3]), new JSONObject(utf8(body)));
				}
			} else if (path.equals("/api/things")) {
				if (signed(exchange)) {
					createThing(exchange, body);
				}
			} else if (path.matches("/photos/\\d+") && photos.containsKey(Integer.parseInt(path.substring(8)))) {
				respond(exchange, 200, "image/jpeg", photos.get(Integer.parseInt(path.substring(8))));
			} else if (path.equals("/youtube/upload")) {
				upload(exchange, body);
			} else if (path.matches("/vi/[\\w-]{11}/default.jpg") && videos.contains(path.substring(4, 15))) {
				respond(exchange, 200, "image/png", thumbnail(path.substring(4, 15)));
			} else {
				respond(exchange, 404, "text/plain", utf8("Not found"));
			}
		} catch (JSONException | RuntimeException e) {
			respond(exchange, 400, "text/plain", utf8("Bad request: " + e));
		}
	}

	private void register(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
		String username = request.getString("username");
		String key = request.optString("developer_key");
		if (key.trim().isEmpty()) {
			respondJSON(exchange, 403, new JSONObject().put("error", "The key " + key + " is not a valid developer key."));
		} else if (users.containsKey(username)) {
			respondJSON(exchange, 200, new JSONObject().put("error", String.format("The user name %s is already taken", username)));
		} else {
			users.put(username, request);
			respondJSON(exchange, 201, new JSONObject().put("success", "The user " + username + " has been created"));
		}
	}

	private void addTale(HttpExchange exchange, int thingId, JSONObject request) throws IOException, JSONException {
		JSONObject thing = things.get(thingId);
		if (thing == null) {
			respondJSON(exchange, 404, new JSONObject().put("error", "No such thing"));
			return;
		}
		int taleId = nextId++;
		thing.getJSONArray("tales").put(tale(taleId, request.getString("title"), request));
		respondJSON(exchange, 201, new JSONObject().put("tale_id", taleId));
	}

	/**
	 * The multipart body of the app: a JSON part describing the thing and its first tale, then
	 * the photo (empty when the thing has none). The tag travels in the URL.
	 */
	private void createThing(HttpExchange exchange, byte[] body) throws IOException, JSONException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String[] parts = text.substring(text.indexOf(delimiter)).split(java.util.regex.Pattern.quote(delimiter));
		String jsonPart = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim();
		String photoPart = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
		byte[] photo = photoPart.substring(0, photoPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		JSONObject request = new JSONObject(new String(jsonPart.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));

		int thingId = nextId++;
		int taleId = nextId++;
		JSONObject thing = new JSONObject();
		thing.put("id", thingId);
		thing.put("name", request.getString("name"));
		thing.put("description", request.getString("story"));
		thing.put("tag_id", query.get("tag_id"));
		thing.put("tag_type", query.get("tag_type"));
		thing.put("creation_year", request.optInt("creation_year"));
		thing.put("ownership_year", request.optInt("ownership_year"));
		thing.put("private", request.optBoolean("private"));
		thing.put("tales", new JSONArray().put(tale(taleId, request.getString("name"), request)));
		things.put(thingId, thing);
		if (photo.length > 0) {
			photos.put(thingId, photo);
		}
		respondJSON(exchange, 201, new JSONObject().put("id", thingId).put("tale_id", taleId));
	}

	private JSONObject tale(int id, String title, JSONObject request) throws JSONException {
		return new JSONObject().put("tale_id", id).put("title", title)
				.put("story", request.getString("story"))
				.put("keywords", request.optString("keywords"))
				.put("media", request.optJSONArray("media") == null ? new JSONArray() : request.getJSONArray("media"))
				.put("created", System.currentTimeMillis());
	}

	private void upload(HttpExchange exchange, byte[] video) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] login = authorization == null ? new String[0]
				: new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (login.length != 2 || !login[1].equals(youtubeAccounts.get(login[0]))) {
			respond(exchange, 403, "text/plain", utf8("Login refused"));
		} else if (video.length == 0) {
			respond(exchange, 400, "text/plain", utf8("No video"));
		} else {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
			StringBuilder id = new StringBuilder();
			while (id.length() < 11) {
				id.append(alphabet.charAt(random.nextInt(alphabet.length())));
			}
			videos.add(id.toString());
			uploads.put(id.toString(), video);
			respond(exchange, 201, "text/plain", utf8(id.toString()));
		}
	}

	/** A 120x90 image in a colour of the video's own. */
	private byte[] thumbnail(String videoId) throws IOException {
		// YouTube's default.jpg thumbnail is a JPEG still taken from the video. Here the same path
		// gives a PNG of one flat colour, sent as image/png.
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(videoId.hashCode() | 0x404040).getRGB();
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 90; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Checks Utilities.signature(username, token, url, timestamp) with the token issued. */
	private boolean signed(HttpExchange exchange) throws IOException {
		String username = exchange.getRequestHeaders().getFirst("X-Username");
		String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
		String signature = exchange.getRequestHeaders().getFirst("X-Signature");
		String token = username == null ? null : tokens.get(username);
		if (token != null && timestamp != null) {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
				byte[] expected = mac.doFinal((username + "\n" + token + "\n" + url + "\n" + timestamp)
						.getBytes(StandardCharsets.US_ASCII));
				if (Base64.getEncoder().encodeToString(expected).equals(signature)) {
					return true;
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		respond(exchange, 401, "text/plain", utf8("Signature refused"));
		return false;
	}

	private JSONObject find(String tagId, String tagType) throws JSONException {
		for (JSONObject thing : things.values()) {
			if (thing.getString("tag_id").equals(tagId) && thing.getString("tag_type").equals(tagType)) {
				return thing;
			}
		}
		return null;
	}

	private JSONObject answer(JSONObject thing, HttpExchange exchange) throws JSONException {
		JSONObject answer = new JSONObject(thing.toString());
		if (photos.containsKey(thing.getInt("id"))) {
			answer.put("photo", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photos/" + thing.getInt("id"));
		}
		return answer;
	}

	private static Set<String> keys(JSONObject object) {
		Set<String> keys = new HashSet<>();
		object.keys().forEachRemaining(keys::add);
		return keys;
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return values;
	}

	private static String utf8(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void respondJSON(HttpExchange exchange, int status, JSONObject json) throws IOException {
		respond(exchange, status, "application/json", utf8(json.toString()));
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
