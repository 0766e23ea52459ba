/*
 * Stand-in for the app's backend (https://backend.example), which cannot be had here: a small
 * HTTP server on 127.0.0.1, written from the app's own calls, that keeps users, sessions and
 * relatives in memory and serves the ingredient list from stubs/ingredients.json. Tests start it
 * and point the app at it through the "backend-url" preference.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

	private static final Pattern USER_RELATIVE = Pattern.compile("/user/(\\d+)/relative");
	private static final Pattern RELATIVE = Pattern.compile("/relative/(\\d+)");
	private static final Pattern SESSION_COOKIE = Pattern.compile("session=([^;\\s]+)");

	private final HttpServer server;
	private final String ingredients;
	private final String etag;
	private final Map<String, JSONObject> usersByEmail = new HashMap<String, JSONObject>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** Each relative with the id of the user it belongs to, under "user". */
	private final Map<Integer, JSONObject> relatives = new LinkedHashMap<Integer, JSONObject>();
	private int lastId = 0;

	public BackendStub() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get("stubs", "ingredients.json"));
		ingredients = new String(data, StandardCharsets.UTF_8);
		StringBuilder hash = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hash.append(String.format("%02x", b));
		}
		etag = hash.append('"').toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL to store as the app's "backend-url". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher userRelative = USER_RELATIVE.matcher(path);
			Matcher relative = RELATIVE.matcher(path);
			if (method.equals("GET") && path.equals("/ingredient")) {
				getIngredients(exchange);
			} else if (method.equals("POST") && path.equals("/user")) {
				createUser(exchange, new JSONObject(body));
			} else if (method.equals("POST") && path.equals("/session")) {
				createSession(exchange, new JSONObject(body));
			} else if (method.equals("POST") && userRelative.matches()) {
				createRelative(exchange, Integer.parseInt(userRelative.group(1)), new JSONObject(body));
			} else if (method.equals("PUT") && relative.matches()) {
				updateRelative(exchange, Integer.parseInt(relative.group(1)), new JSONObject(body));
			} else if (method.equals("DELETE") && relative.matches()) {
				deleteRelative(exchange, Integer.parseInt(relative.group(1)));
			} else {
				send(exchange, 404, "");
			}
		} catch (JSONException e) {
			send(exchange, 400, e.getMessage());
		}
	}

	private void getIngredients(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
		} else {
			send(exchange, 200, ingredients);
		}
	}

	private void createUser(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
		String email = request.optString("email");
		String password = request.optString("password");
		if (email.isEmpty() || password.isEmpty()) {
			send(exchange, 400, "{\"error\": \"email and password are required\"}");
		} else if (usersByEmail.containsKey(email)) {
			send(exchange, 409, "{\"error\": \"email already registered\"}");
		} else {
			JSONObject user = new JSONObject().put("id", ++lastId).put("email", email).put("password", password);
			usersByEmail.put(email, user);
			send(exchange, 200, new JSONObject().put("id", user.getInt("id")).toString());
		}
	}

	private void createSession(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
		JSONObject user = usersByEmail.get(request.optString("email"));
		if (user == null || !user.getString("password").equals(request.optString("password"))) {
			send(exchange, 401, "{\"error\": \"wrong email or password\"}");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user.getInt("id"));
		JSONArray family = new JSONArray();
		for (JSONObject r : relatives.values()) {
			if (r.getInt("user") == user.getInt("id")) {
				family.put(new JSONObject().put("id", r.getInt("id")).put("name", r.getString("name"))
						.put("ingredients", r.getJSONArray("ingredients")));
			}
		}
		exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
		send(exchange, 200, new JSONObject().put("id", user.getInt("id")).put("relatives", family).toString());
	}

	private void createRelative(HttpExchange exchange, int userId, JSONObject request)
			throws IOException, JSONException {
		Integer sessionUser = sessionUser(exchange);
		if (sessionUser == null) {
			send(exchange, 401, "");
		} else if (sessionUser != userId) {
			send(exchange, 403, "");
		} else {
			JSONObject r = new JSONObject().put("id", ++lastId).put("name", request.getString("name"))
					.put("ingredients", new JSONArray()).put("user", userId);
			relatives.put(r.getInt("id"), r);
			send(exchange, 200, new JSONObject().put("id", r.getInt("id")).put("name", r.getString("name")).toString());
		}
	}

	/** Relative.toJSON sends "ingredients" as one object for one ingredient and as an array for more. */
	private void updateRelative(HttpExchange exchange, int id, JSONObject request) throws IOException, JSONException {
		JSONObject r = ownRelative(exchange, id);
		if (r == null) {
			return;
		}
		Object sent = request.opt("ingredients");
		JSONArray ingredients = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray();
		if (sent instanceof JSONObject) {
			ingredients.put(sent);
		}
		r.put("name", request.optString("name", r.getString("name"))).put("ingredients", ingredients);
		send(exchange, 200, "");
	}

	private void deleteRelative(HttpExchange exchange, int id) throws IOException, JSONException {
		if (ownRelative(exchange, id) != null) {
			relatives.remove(id);
			send(exchange, 200, "");
		}
	}

	/** Answers 401, 403 or 404 and returns null unless the session's user owns the relative. */
	private JSONObject ownRelative(HttpExchange exchange, int id) throws IOException, JSONException {
		Integer sessionUser = sessionUser(exchange);
		JSONObject r = relatives.get(id);
		if (sessionUser == null) {
			send(exchange, 401, "");
		} else if (r == null) {
			send(exchange, 404, "");
		} else if (r.getInt("user") != sessionUser) {
			send(exchange, 403, "");
		} else {
			return r;
		}
		return null;
	}

	private Integer sessionUser(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
		return m.find() ? sessions.get(m.group(1)) : null;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
