/*
 * A stand-in for the app's backend API, for running and testing the app on this machine.
 * It answers the calls that com.cytalio.api.QbotApiClient makes, with the JSON shapes that it and
 * JSONConverter read. All state lives in memory, seeded from stubs/server/stub-data.json (or the
 * file named by the system property qbot.stub.data) when the server starts, and is lost when it
 * stops. In the data file, "{base}" stands for this server's base URL.
 */
package com.cytalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handle() serves requests under this object's lock, so they run one at a time alongside the
 * synchronized test accessors. GET logos/<id>.png draws a one-colour image, and GET pages/<name>
 * returns HTML from the loaded pages. Every other request goes to route(), which matches the
 * method and path segments with is() and builds JSON from the in-memory maps. Lookup helpers throw
 * Refusal for unknown members, listings or messages. handle() answers a Refusal with its status, a
 * non-numeric id with 404, a JSON parse or missing-field error with 400, and any other runtime
 * error with 500. start() loads the seed data before the server accepts requests and stops the
 * server if loading fails.
 */
public class StubServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** How far from a listing, in metres, beyond the reported accuracy, a scan still counts. */
	private static final double SCAN_RADIUS_METRES = 200;
	private static final String[] MARKET_FIELDS = { "id", "name", "state", "lat", "lon" };
	private static final String[] LISTING_FIELDS = { "id", "name", "market_id", "phone", "address", "city",
			"state", "zip", "lat", "lon", "email", "website", "logo", "keywords" };
	private static final String[] REWARD_FIELDS = { "id", "type", "irresistible", "title", "title_emphasis",
			"title_detail", "description", "terms", "scans_required", "max_uses" };

	/** A refused request: answered with this status and {"message": ...}. */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static class Member {
		int id;
		String email, password, firstName, lastName, phone, birthdate, gender;
		List<Integer> preferredCities = new ArrayList<Integer>();
		Set<Integer> loved = new HashSet<Integer>();
		Map<Integer, Integer> points = new HashMap<Integer, Integer>(); // listing id -> points
		Map<Integer, Integer> uses = new LinkedHashMap<Integer, Integer>(); // reward id -> uses
		Map<String, String> deviceTokens = new HashMap<String, String>();
	}

	private static class Message {
		int id, memberId, listingId;
		String text;
		boolean read;
	}

	private final HttpServer server;
	private final long startTime = System.currentTimeMillis();

	// Catalogue rows are kept as the data file's objects; listings also hold code, profile and ids.
	private final Map<Integer, JSONObject> markets = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> categories = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> rewards = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> listings = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, Long> updatedAt = new HashMap<Integer, Long>();
	private final Map<Integer, Long> removedAt = new LinkedHashMap<Integer, Long>();
	private final Map<Integer, Integer> views = new HashMap<Integer, Integer>();
	private final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	private final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
	private JSONArray levels;
	private JSONObject config;
	private JSONObject pages;
	private int nextMemberId = 1;

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
	}

	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer(port);
		try {
			stub.load(System.getProperty("qbot.stub.data", "stubs/server/stub-data.json"));
		} catch (IOException e) {
			stub.stop();
			throw e;
		}
		stub.server.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(stub.baseUrl());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	// ---- Accessors and catalogue changes for tests ----

	public synchronized int viewCount(int listingId) {
		Integer n = views.get(listingId);
		return n == null ? 0 : n;
	}

	public synchronized String deviceToken(int memberId, String deviceId) {
		Member m = members.get(memberId);
		return m == null ? null : m.deviceTokens.get(deviceId);
	}

	public synchronized String password(int memberId) {
		Member m = members.get(memberId);
		return m == null ? null : m.password;
	}

	public synchronized void removeListing(int listingId) {
		listing(listingId);
		listings.remove(listingId);
		updatedAt.remove(listingId);
		removedAt.put(listingId, System.currentTimeMillis());
	}

	public synchronized void renameListing(int listingId, String name) {
		try {
			listing(listingId).put("name", name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		updatedAt.put(listingId, System.currentTimeMillis());
	}

	// ---- Loading the seed data ----

	private void load(String path) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(path)), UTF8).replace("{base}", baseUrl());
		try {
			JSONObject data = new JSONObject(text);
			config = data.getJSONObject("config");
			pages = data.getJSONObject("pages");
			levels = data.getJSONArray("levels");
			index(data.getJSONArray("markets"), markets);
			index(data.getJSONArray("categories"), categories);
			index(data.getJSONArray("rewards"), rewards);
			index(data.getJSONArray("listings"), listings);
			for (Integer id : listings.keySet()) {
				updatedAt.put(id, startTime);
			}
			JSONArray ms = data.getJSONArray("members");
			for (int i = 0; i < ms.length(); i++) {
				JSONObject o = ms.getJSONObject(i);
				Member m = new Member();
				m.id = o.getInt("id");
				m.email = o.getString("email");
				m.password = o.getString("password");
				m.firstName = o.getString("first_name");
				m.lastName = o.getString("last_name");
				m.phone = o.getString("phone");
				m.birthdate = o.getString("birthdate");
				m.gender = o.getString("gender");
				m.preferredCities = ids(o.getJSONArray("preferred_cities"));
				members.put(m.id, m);
				nextMemberId = Math.max(nextMemberId, m.id + 1);
			}
			JSONArray msgs = data.getJSONArray("messages");
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject o = msgs.getJSONObject(i);
				Message msg = new Message();
				msg.id = o.getInt("id");
				msg.memberId = o.getInt("member_id");
				msg.text = o.getString("text");
				msg.listingId = o.getInt("listing_id");
				msg.read = o.getBoolean("read");
				messages.put(msg.id, msg);
			}
		} catch (JSONException e) {
			throw new IOException("Bad stub data in " + path + ": " + e.getMessage(), e);
		}
	}

	private static void index(JSONArray rows, Map<Integer, JSONObject> into) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			into.put(row.getInt("id"), row);
		}
	}

	private static List<Integer> ids(JSONArray array) throws JSONException {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getInt(i));
		}
		return result;
	}

	// ---- HTTP plumbing ----

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		String[] p = path.split("/");
		try {
			if (method.equals("GET") && p.length == 2 && p[0].equals("logos") && p[1].endsWith(".png")) {
				int id = Integer.parseInt(p[1].substring(0, p[1].length() - 4));
				send(ex, 200, "image/png", logo(id));
			} else if (method.equals("GET") && p.length == 2 && p[0].equals("pages") && pages.has(p[1])) {
				send(ex, 200, "text/html; charset=utf-8", pages.getString(p[1]).getBytes(UTF8));
			} else {
				Object result = route(method, p, body(ex));
				if (result == null) {
					throw new Refusal(404, "No such endpoint: " + method + " /" + path);
				}
				sendJson(ex, 200, result.toString());
			}
		} catch (Refusal r) {
			sendError(ex, r.status, r.getMessage());
		} catch (NumberFormatException e) {
			sendError(ex, 404, "Not found: /" + path);
		} catch (JSONException e) {
			sendError(ex, 400, "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendError(ex, 500, String.valueOf(e));
		}
	}

	private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		String text = new String(bytes.toByteArray(), UTF8).trim();
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	private static void sendError(HttpExchange ex, int status, String message) throws IOException {
		try {
			sendJson(ex, status, new JSONObject().put("message", message).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.getBytes(UTF8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** True when the request has this method and its path segments match the pattern ("*" = any). */
	private static boolean is(String method, String[] p, String wantMethod, String pattern) {
		String[] want = pattern.split("/");
		if (!method.equals(wantMethod) || p.length != want.length) {
			return false;
		}
		for (int i = 0; i < want.length; i++) {
			if (!want[i].equals("*") && !want[i].equals(p[i])) {
				return false;
			}
		}
		return true;
	}

	// ---- Endpoints ----

	/** Answers a JSON request, or returns null when no endpoint has this method and path. */
	private Object route(String method, String[] p, JSONObject body) throws JSONException {
		if (is(method, p, "GET", "markets")) {
			JSONArray result = new JSONArray();
			for (JSONObject market : markets.values()) {
				result.put(copy(market, MARKET_FIELDS));
			}
			return result;
		} else if (is(method, p, "GET", "categories")) {
			JSONArray result = new JSONArray();
			for (JSONObject category : categories.values()) {
				result.put(copy(category, "id", "name"));
			}
			return result;
		} else if (is(method, p, "GET", "app/config")) {
			return new JSONObject(config.toString());
		} else if (is(method, p, "POST", "auth/login")) {
			Member m = memberByEmail(body.optString("email"));
			if (m == null || m.password.isEmpty() || !m.password.equals(body.optString("password"))) {
				throw new Refusal(401, "The email or password is not correct.");
			}
			return userJson(m);
		} else if (is(method, p, "POST", "auth/new_user")) {
			return newUser(body);
		} else if (is(method, p, "POST", "auth/email")) {
			return emailLogin(body);
		} else if (is(method, p, "POST", "members/*")) {
			return updateUser(member(p[1]), body);
		} else if (is(method, p, "POST", "members/*/update_password")) {
			Member m = member(p[1]);
			if (!m.password.equals(body.optString("old_password"))) {
				throw new Refusal(403, "The current password is not correct.");
			}
			m.password = body.getString("new_password");
			return new JSONObject();
		} else if (is(method, p, "GET", "listings/updates-since/*/*/*/*")) {
			return updatesSince(p[2] + "/" + p[3] + "/" + p[4] + "/" + p[5]);
		} else if (is(method, p, "GET", "listings/*/profile")) {
			return new JSONObject().put("profile", listing(p[1]).getString("profile"));
		} else if (is(method, p, "POST", "listings/*/viewed")) {
			int id = listing(p[1]).getInt("id");
			views.put(id, viewCount(id) + 1);
			return new JSONObject();
		} else if (is(method, p, "GET", "members/*/vip")) {
			Member m = member(p[1]);
			JSONArray result = new JSONArray();
			for (JSONObject listing : listings.values()) {
				if (m.loved.contains(listing.getInt("id"))) {
					result.put(listingJson(listing));
				}
			}
			return result;
		} else if (is(method, p, "POST", "members/*/listings/*/vip")) {
			Member m = member(p[1]);
			int listingId = listing(p[3]).getInt("id");
			if (body.getBoolean("vip")) {
				m.loved.add(listingId);
			} else {
				m.loved.remove(listingId);
			}
			return new JSONObject();
		} else if (is(method, p, "POST", "members/*/scanpoint")) {
			return scan(member(p[1]), body);
		} else if (is(method, p, "GET", "members/*/loyalty")) {
			Member m = member(p[1]);
			JSONArray result = new JSONArray();
			for (JSONObject listing : listings.values()) {
				int points = points(m, listing.getInt("id"));
				if (points > 0) {
					result.put(listingJson(listing).put("points", points));
				}
			}
			return result;
		} else if (is(method, p, "GET", "members/*/listings/*/rewards/*/redeem")) {
			return redeem(member(p[1]), listing(p[3]), Integer.parseInt(p[5]));
		} else if (is(method, p, "GET", "members/*/redemptions")) {
			JSONObject result = new JSONObject();
			for (Map.Entry<Integer, Integer> e : member(p[1]).uses.entrySet()) {
				result.put(String.valueOf(e.getKey()), e.getValue().intValue());
			}
			return result;
		} else if (is(method, p, "GET", "members/*/savings")) {
			return savings(member(p[1]));
		} else if (is(method, p, "GET", "members/*/messages")) {
			int memberId = member(p[1]).id;
			JSONArray result = new JSONArray();
			for (Message msg : messages.values()) {
				if (msg.memberId == memberId) {
					result.put(new JSONObject().put("id", msg.id).put("text", msg.text)
							.put("listing_id", msg.listingId).put("read", msg.read));
				}
			}
			return result;
		} else if (is(method, p, "POST", "members/*/messages/*")) {
			Message msg = message(member(p[1]), p[3]);
			msg.read = body.getBoolean("read");
			return new JSONObject();
		} else if (is(method, p, "POST", "members/*/messages/*/delete")) {
			messages.remove(message(member(p[1]), p[3]).id);
			return new JSONObject();
		} else if (is(method, p, "POST", "members/*/devices/*")) {
			member(p[1]).deviceTokens.put(p[3], body.getString("token"));
			return new JSONObject();
		}
		return null;
	}

	private JSONObject newUser(JSONObject body) throws JSONException {
		String email = body.getString("email");
		if (memberByEmail(email) != null) {
			throw new Refusal(409, "An account with that email already exists.");
		}
		int city = body.getInt("preferred_city");
		if (!markets.containsKey(city)) {
			throw new Refusal(400, "Unknown city " + city + ".");
		}
		Member m = addMember(email, "", "", "", "", "");
		m.password = body.getString("password");
		m.preferredCities.add(city);
		return userJson(m);
	}

	private JSONObject emailLogin(JSONObject body) throws JSONException {
		String email = body.getString("email");
		Member m = memberByEmail(email);
		if (m == null) {
			m = addMember(email, body.optString("first_name"), body.optString("last_name"),
					body.optString("phone"), body.optString("birth_date"), body.optString("gender"));
		}
		return userJson(m);
	}

	private Member addMember(String email, String first, String last, String phone, String birthdate,
			String gender) {
		Member m = new Member();
		m.id = nextMemberId++;
		m.email = email;
		m.password = "";
		m.firstName = first;
		m.lastName = last;
		m.phone = phone;
		m.birthdate = birthdate;
		m.gender = gender;
		members.put(m.id, m);
		return m;
	}

	private JSONObject updateUser(Member m, JSONObject body) throws JSONException {
		m.email = body.optString("email", m.email);
		m.phone = body.optString("phone", m.phone);
		m.birthdate = body.optString("birthdate", m.birthdate);
		m.gender = body.optString("gender", m.gender);
		JSONArray cities = body.optJSONArray("preferred_cities");
		if (cities != null) {
			m.preferredCities = ids(cities);
		}
		return userJson(m);
	}

	private JSONObject updatesSince(String hour) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH");
		format.setLenient(false);
		long since;
		try {
			since = format.parse(hour).getTime();
		} catch (ParseException e) {
			throw new Refusal(400, "Expected a time as yyyy/MM/dd/HH, got " + hour + ".");
		}
		JSONArray updates = new JSONArray();
		for (JSONObject listing : listings.values()) {
			if (updatedAt.get(listing.getInt("id")) >= since) {
				updates.put(listingJson(listing));
			}
		}
		JSONArray removed = new JSONArray();
		for (Map.Entry<Integer, Long> e : removedAt.entrySet()) {
			if (e.getValue() >= since) {
				removed.put(e.getKey().intValue());
			}
		}
		return new JSONObject().put("updates", updates).put("removed", removed);
	}

	private JSONObject scan(Member m, JSONObject body) throws JSONException {
		String code = body.getString("code");
		JSONObject listing = null;
		for (JSONObject l : listings.values()) {
			if (l.getString("code").equals(code)) {
				listing = l;
			}
		}
		if (listing == null) {
			throw new Refusal(400, "That code does not belong to any listing.");
		}
		double metres = distance(body.getDouble("latitude"), body.getDouble("longitude"),
				listing.getDouble("lat"), listing.getDouble("lon"));
		if (metres > SCAN_RADIUS_METRES + body.optDouble("accuracy", 0)) {
			throw new Refusal(400, "You need to be at " + listing.getString("name") + " to scan its code.");
		}
		int id = listing.getInt("id");
		int points = points(m, id) + 1;
		m.points.put(id, points);
		return new JSONObject().put("listing_id", id).put("points", points);
	}

	private JSONObject redeem(Member m, JSONObject listing, int rewardId) throws JSONException {
		int listingId = listing.getInt("id");
		if (!ids(listing.getJSONArray("rewards")).contains(rewardId)) {
			throw new Refusal(404, "Listing " + listingId + " has no reward " + rewardId + ".");
		}
		JSONObject reward = rewards.get(rewardId);
		String type = reward.getString("type");
		int uses = uses(m, rewardId);
		int scansRequired = reward.getInt("scans_required");
		if (uses >= reward.getInt("max_uses")) {
			throw new Refusal(400, "You have already used this reward as often as it allows.");
		} else if (type.equals("VIP") && !m.loved.contains(listingId)) {
			throw new Refusal(400, "Love " + listing.getString("name") + " to use its VIP reward.");
		} else if (type.equals("Loyalty") && scansRequired > points(m, listingId)) {
			throw new Refusal(400, "You need " + (scansRequired - points(m, listingId)) + " more scans for this reward.");
		}
		m.uses.put(rewardId, uses + 1);
		if (type.equals("Loyalty")) {
			m.points.put(listingId, Math.max(0, points(m, listingId) - scansRequired));
		}
		return new JSONObject().put("redeemed", true);
	}

	private JSONObject savings(Member m) throws JSONException {
		double savings = 0;
		for (Map.Entry<Integer, Integer> e : m.uses.entrySet()) {
			savings += rewards.get(e.getKey()).getDouble("savings") * e.getValue();
		}
		int reached = 0;
		for (int i = 0; i < levels.length(); i++) {
			if (levels.getJSONObject(i).getDouble("threshold") <= savings) {
				reached = i;
			}
		}
		JSONArray next = new JSONArray();
		for (int i = reached + 1; i < levels.length(); i++) {
			next.put(levels.getJSONObject(i).getString("code"));
		}
		JSONObject level = levels.getJSONObject(reached);
		return new JSONObject().put("savings", savings).put("level", level.getString("name"))
				.put("level_code", level.getString("code")).put("next", next);
	}

	// ---- Lookups and JSON building ----

	private Member member(String id) {
		Member m = members.get(Integer.parseInt(id));
		if (m == null) {
			throw new Refusal(404, "No member " + id + ".");
		}
		return m;
	}

	private Member memberByEmail(String email) {
		for (Member m : members.values()) {
			if (m.email.equalsIgnoreCase(email.trim())) {
				return m;
			}
		}
		return null;
	}

	private JSONObject listing(String id) {
		return listing(Integer.parseInt(id));
	}

	private JSONObject listing(int id) {
		JSONObject listing = listings.get(id);
		if (listing == null) {
			throw new Refusal(404, "No listing " + id + ".");
		}
		return listing;
	}

	private Message message(Member m, String id) {
		Message msg = messages.get(Integer.parseInt(id));
		if (msg == null || msg.memberId != m.id) {
			throw new Refusal(404, "No message " + id + " for member " + m.id + ".");
		}
		return msg;
	}

	private static int points(Member m, int listingId) {
		Integer n = m.points.get(listingId);
		return n == null ? 0 : n;
	}

	private static int uses(Member m, int rewardId) {
		Integer n = m.uses.get(rewardId);
		return n == null ? 0 : n;
	}

	private JSONObject userJson(Member m) throws JSONException {
		JSONArray cities = new JSONArray();
		for (Integer id : m.preferredCities) {
			if (markets.containsKey(id)) {
				cities.put(copy(markets.get(id), MARKET_FIELDS));
			}
		}
		return new JSONObject().put("id", m.id).put("first_name", m.firstName).put("last_name", m.lastName)
				.put("email", m.email).put("phone", m.phone).put("birthdate", m.birthdate)
				.put("gender", m.gender).put("preferred_cities", cities);
	}

	private JSONObject listingJson(JSONObject listing) throws JSONException {
		JSONObject result = copy(listing, LISTING_FIELDS);
		JSONArray rewardsJson = new JSONArray();
		for (Integer id : ids(listing.getJSONArray("rewards"))) {
			rewardsJson.put(copy(rewards.get(id), REWARD_FIELDS));
		}
		JSONArray categoriesJson = new JSONArray();
		for (Integer id : ids(listing.getJSONArray("categories"))) {
			categoriesJson.put(copy(categories.get(id), "id", "name"));
		}
		return result.put("rewards", rewardsJson).put("categories", categoriesJson);
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject result = new JSONObject();
		for (String key : keys) {
			result.put(key, from.get(key));
		}
		return result;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** An 8x8 PNG of one colour, picked from the listing id. */
	private static byte[] logo(int id) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.17f) % 1f, 0.6f, 0.9f);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
