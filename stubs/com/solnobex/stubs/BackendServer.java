// Stands in for the app's backend, which can't be had: sync server, API server, image hosts and web pages, in memory on 127.0.0.1.
package com.solnobex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Speaks what the client sends: multipart sync messages (field Message) to the sync URL, JSON API
 * calls, image URLs, the sign-up and login pages ending in a dialog: redirect, and the update check
 * at {@link #UPDATE_INFO}. Paths are read after the Local sync prefix or after "/", so the Local
 * and the production layouts both resolve here. Tests read the public fields.
 */
public class BackendServer {
	public static final String SYNC_PREFIX = "/~devuser/app_sync/app/comms/";
	public static final String UPDATE_INFO = "app_update_info.json";
	public static final int PAGE_SIZE = 50;

	public static class User {
		public long id;
		public String username, realName, password, apiKey, syncUuid;
		public boolean guest;
		public final Map<String, String> syndicationTokens = new HashMap<String, String>();
	}

	public static class Spike {
		public String uuid;
		public long owner, version, num;
		/** The entry as last uploaded (server keys added on output). */
		public JsonObject json;
		public final Set<Long> likes = new HashSet<Long>();
		public final List<JsonObject> comments = new ArrayList<JsonObject>();
		/** Uploaded photos by file name. */
		public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	}

	public static class Cohort {
		public String id;
		public long follower, followee;
		public boolean friend;
	}

	public static class Request {
		public String method, path, query;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<String, Spike> spikes = new LinkedHashMap<String, Spike>();
	public final Map<String, Cohort> cohorts = new LinkedHashMap<String, Cohort>();
	/** Short link code to spike uuid. */
	public final Map<String, String> links = new LinkedHashMap<String, String>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Sent as SyncData.MaxSyncImageSize; negative asks for the originals. */
	public int maxSyncImageSize = 1024;
	/** Offered by the update check; 0 offers nothing newer than any build. */
	public int latestBuild;

	private HttpServer mServer;
	private long mLastUserId, mVersion, mLastSpikeNum, mLastCohortId;
	private final Gson mGson = new Gson();

	public static BackendServer start(int port) throws IOException {
		final BackendServer backend = new BackendServer();
		backend.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		backend.mServer.createContext("/", ex -> {
			try {
				backend.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				backend.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		backend.mServer.start();
		return backend;
	}

	public static void main(String[] args) throws IOException {
		BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("pref_local_server=" + backend.getAddress());
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** host:port, the value of the pref_local_server setting. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public Request lastRequest() {
		synchronized (requests) {
			return requests.isEmpty() ? null : requests.get(requests.size() - 1);
		}
	}

	public synchronized User user(String username) {
		for (User u : users.values())
			if (u.username != null && u.username.equals(username))
				return u;
		return null;
	}

	public synchronized Spike spike(String uuid) {
		return spikes.get(uuid);
	}

	/** A registered account, or a guest one when username is null. */
	public synchronized User createUser(String username, String realName, String password, String syncUuid) {
		User u = new User();
		u.id = ++mLastUserId;
		u.guest = username == null;
		u.username = u.guest ? "guest" + u.id : username;
		u.realName = u.guest ? "Guest " + u.id : realName;
		u.password = password;
		u.apiKey = UUID.randomUUID().toString().replace("-", "");
		u.syncUuid = syncUuid != null ? syncUuid : UUID.randomUUID().toString();
		users.put(u.id, u);
		return u;
	}

	// ---------------------------------------------------------------- dispatch

	private synchronized void handle(HttpExchange ex) throws IOException {
		Request r = read(ex);
		requests.add(r);
		String rel = r.path.startsWith(SYNC_PREFIX) ? r.path.substring(SYNC_PREFIX.length()) : r.path.substring(1);
		String[] seg = rel.split("/");
		Matcher photo = Pattern.compile("(\\d+)/([^/]+)/(\\d+)x(\\d+)/(crop|fit)/\\d+$").matcher(rel);
		if (r.params.containsKey("Message")) {
			sync(ex, r);
		} else if (rel.equals("get_image")) {
			syncImage(ex, r);
		} else if (rel.startsWith("getimage.php") || photo.find() && photo.start() == 0) {
			photo(ex, rel.replaceFirst("^getimage\\.php", ""));
		} else if (rel.equals(UPDATE_INFO)) {
			JsonObject o = new JsonObject();
			o.addProperty("latest_build", latestBuild);
			o.addProperty("download_url", base() + "app-" + latestBuild + ".apk");
			json(ex, o);
		} else if (rel.endsWith(".apk")) {
			send(ex, 200, "application/vnd.android.package-archive", apk(rel));
		} else if (rel.equals("api_auth")) {
			login(ex, r);
		} else if (rel.endsWith(".json")) {
			api(ex, r, rel, seg);
		} else if (seg.length == 2 && seg[1].equals("avatar")) {
			User u = user(seg[0]);
			png(ex, u == null ? 404 : 200, 64, 64, Color.getHSBColor((seg[0].hashCode() & 255) / 255f, .5f, .8f), true);
		} else if (seg.length == 2 && seg[1].equals("flag_pole")) {
			User u = user(seg[0]);
			png(ex, u == null ? 404 : 200, 48, 32, Color.getHSBColor((seg[0].hashCode() & 255) / 255f, .9f, .9f), false);
		} else if (seg.length >= 5 && seg[0].equals("staticmap")) {
			String[] size = seg[4].split("x");
			png(ex, 200, Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0xC8DCB4), false);
		} else if (seg.length == 2 && seg[0].equals("s") && links.containsKey(seg[1])) {
			Spike s = spikes.get(links.get(seg[1]));
			redirect(ex, base() + users.get(s.owner).username + "/spike/" + s.num);
		} else if (seg.length == 3 && seg[1].equals("spike")) {
			Spike s = spikeByNum(seg[0], seg[2]);
			if (s == null || !visible(s, viewer(r)))
				html(ex, 404, "Not found", "No such spike.");
			else
				html(ex, 200, str(s.json, "title"), esc(str(s.json, "note")) + "<p>" + esc(users.get(s.owner).username) + "</p>");
		} else {
			page(ex, r, rel);
		}
	}

	private String base() {
		return "http://" + getAddress() + "/";
	}

	// ---------------------------------------------------------------- sync messages

	private void sync(HttpExchange ex, Request r) throws IOException {
		String msg = r.params.get("Message");
		User known = bySync(r.params.get("SyncUUID"));
		final User u = known != null ? known : createUser(null, null, null, r.params.get("SyncUUID"));
		JsonObject reply = new JsonObject();
		JsonObject data = new JsonObject();
		data.addProperty("Username", u.username);
		data.addProperty("RealName", u.realName);
		data.addProperty("HasProfile", !u.guest);
		data.addProperty("default_feed", "fresh");
		data.addProperty("MaxSyncImageSize", maxSyncImageSize);
		if ("SYNC_FROMIPHONE".equals(msg)) {
			JsonArray entries;
			if (r.files.containsKey("LogEntryData.gzip")) {
				GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(r.files.get("LogEntryData.gzip")));
				entries = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
			} else {
				entries = JsonParser.parseString(r.params.get("LogEntries")).getAsJsonArray();
			}
			JsonObject versions = new JsonObject();
			Spike last = null;
			for (JsonElement e : entries) {
				JsonObject entry = e.getAsJsonObject();
				Spike s = store(u, entry);
				if (s == null)
					continue;
				JsonObject v = new JsonObject();
				v.addProperty("id", s.version);
				v.add("local_mod", entry.get("local_mod"));
				v.addProperty("deleted", deleted(s));
				versions.add(s.uuid, v);
				last = s;
			}
			reply.add("ServerVersionData", versions);
			String mode = r.params.get("SyncMode");
			if ((mode.equals("SyncActionModeOneByOne") || mode.equals("SyncActionModeSingleEntry")) && last != null) {
				reply.add("SingleSpikeData", out(last));
				JsonObject args = new JsonObject();
				args.add("StoryMissingImages", missing(Collections.singletonList(last)));
				if ("true".equals(r.params.get("SyncShortenLink")))
					args.addProperty("SpikeLink", link(last));
				reply.add("ShareSyncArgs", args);
			}
		} else if ("SYNC_MISSINGIMAGES".equals(msg)) {
			data.add("MissingImages", missing(spikes.values().stream().filter(s -> s.owner == u.id && !deleted(s)).toList()));
		} else if ("SYNC_UPLOADIMAGE".equals(msg)) {
			Spike s = spikes.get(r.params.get("EntryUUID"));
			String name = r.params.get("Filename");
			if (s == null || s.owner != u.id || !r.files.containsKey(name)) {
				syncError(ex, "Unknown spike or image " + name);
				return;
			}
			s.images.put(name, r.files.get(name));
		} else if ("SYNC_TOIPHONE".equals(msg)) {
			long since = Long.parseLong(r.params.get("SyncLastVersion"));
			List<Spike> newer = new ArrayList<Spike>();
			for (Spike s : spikes.values())
				if (s.owner == u.id && s.version > since)
					newer.add(s);
			newer.sort(Comparator.comparingLong(s -> s.version));
			JsonArray page = new JsonArray();
			for (Spike s : newer.subList(0, Math.min(PAGE_SIZE, newer.size())))
				page.add(out(s));
			data.add("LogEntries", page);
			data.addProperty("ServerHasMoreSpikes", newer.size() > PAGE_SIZE);
			data.addProperty("CurrentSyncVersion", newer.isEmpty() ? Math.max(since, 0) : newer.get(page.size() - 1).version);
		} else {
			syncError(ex, "Unknown message " + msg);
			return;
		}
		reply.add("SyncData", data);
		JsonObject results = new JsonObject();
		results.addProperty("Status", "OK");
		results.addProperty("Message", "");
		reply.add("ServiceResults", results);
		json(ex, reply);
	}

	private void syncError(HttpExchange ex, String message) throws IOException {
		JsonObject results = new JsonObject();
		results.addProperty("Status", "ERROR");
		results.addProperty("Message", message);
		JsonObject reply = new JsonObject();
		reply.add("ServiceResults", results);
		json(ex, reply);
	}

	/** Stores a full entry, or returns the stored one for a header-only entry; null when not the user's. */
	private Spike store(User u, JsonObject entry) {
		String uuid = str(entry, "spike_uuid");
		Spike s = spikes.get(uuid);
		if (s != null && s.owner != u.id)
			return null;
		if (entry.has("HEADER_ONLY") && entry.get("HEADER_ONLY").getAsBoolean())
			return s;
		if (s == null) {
			s = new Spike();
			s.uuid = uuid;
			s.owner = u.id;
			s.num = ++mLastSpikeNum;
			spikes.put(uuid, s);
		}
		s.json = entry.deepCopy();
		s.version = ++mVersion;
		return s;
	}

	private JsonArray missing(List<Spike> list) {
		JsonArray missing = new JsonArray();
		for (Spike s : list) {
			JsonArray files = s.json.has("image_files") && s.json.get("image_files").isJsonArray() ? s.json.getAsJsonArray("image_files") : new JsonArray();
			for (int i = 0; i < files.size(); i++) {
				if (s.images.containsKey(files.get(i).getAsString()))
					continue;
				JsonObject meta = new JsonObject();
				meta.addProperty("spike_uuid", s.uuid);
				meta.addProperty("image_order", i);
				meta.addProperty("filename", files.get(i).getAsString());
				missing.add(meta);
			}
		}
		return missing;
	}

	private void syncImage(HttpExchange ex, Request r) throws IOException {
		User u = bySync(r.params.get("SyncUUID"));
		String name = r.params.get("ImageName");
		for (Spike s : spikes.values())
			if (u != null && s.owner == u.id && s.images.containsKey(name)) {
				byte[] b = s.images.get(name);
				send(ex, 200, b.length > 1 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
				return;
			}
		send(ex, 404, "text/plain", ("No image " + name).getBytes(StandardCharsets.UTF_8));
	}

	/** user_id/file/WxH/crop|fit/quality: the uploaded photo scaled to the box, cropped to fill it or fitted inside it. */
	private void photo(HttpExchange ex, String rel) throws IOException {
		String[] p = rel.split("/");
		long owner = Long.parseLong(p[0]);
		String[] size = p[2].split("x");
		int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
		for (Spike s : spikes.values()) {
			if (s.owner != owner || !s.images.containsKey(p[1]))
				continue;
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(s.images.get(p[1])));
			if (src == null)
				break;
			double scale = p[3].equals("crop") ? Math.max((double) w / src.getWidth(), (double) h / src.getHeight())
					: Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
			int sw = Math.max(1, (int) Math.round(src.getWidth() * scale)), sh = Math.max(1, (int) Math.round(src.getHeight() * scale));
			int ow = p[3].equals("crop") ? w : sw, oh = p[3].equals("crop") ? h : sh;
			BufferedImage img = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(src, (ow - sw) / 2, (oh - sh) / 2, sw, sh, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img, "jpeg", bytes);
			send(ex, 200, "image/jpeg", bytes.toByteArray());
			return;
		}
		send(ex, 404, "text/plain", ("No photo " + rel).getBytes(StandardCharsets.UTF_8));
	}

	/** A placeholder: one filled circle (round) or rectangle in the given colour on a transparent ground. */
	private void png(HttpExchange ex, int code, int w, int h, Color color, boolean round) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		if (round)
			g.fillOval(0, 0, w, h);
		else
			g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		send(ex, code, code == 200 ? "image/png" : "text/plain", code == 200 ? bytes.toByteArray() : "Unknown user".getBytes(StandardCharsets.UTF_8));
	}

	/** A zip that names the build it stands for. */
	private byte[] apk(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("build.txt"));
		zip.write(name.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- API

	private void login(HttpExchange ex, Request r) throws IOException {
		User u;
		if (r.params.containsKey("username")) {
			u = user(r.params.get("username"));
			if (u == null || u.guest || !u.password.equals(r.params.get("password"))) {
				failure(ex, "Wrong username or password.");
				return;
			}
		} else {
			u = bySync(r.params.get("sync_uuid"));
			if (u == null || !u.guest)
				u = createUser(null, null, null, u == null ? r.params.get("sync_uuid") : null);
		}
		JsonObject o = ok();
		o.add("user", userInfo(u, u));
		o.addProperty("user_api_key", u.apiKey);
		json(ex, o);
	}

	private void api(HttpExchange ex, Request r, String rel, String[] seg) throws IOException {
		User me = viewer(r);
		if (r.params.containsKey("user_api_key") && me == null) {
			failure(ex, "Invalid API key.");
			return;
		}
		JsonObject o = ok();
		if (rel.equals("fresh.json") || rel.equals("popular.json") || rel.equals("awesome.json") || rel.equals("global/feed.json")) {
			List<Spike> list = feed(null, me, true);
			if (rel.equals("popular.json"))
				list.sort(Comparator.comparingInt((Spike s) -> -s.likes.size()).thenComparingInt(s -> -s.comments.size()));
			else if (rel.equals("awesome.json"))
				list.sort(Comparator.comparingInt((Spike s) -> -field(s, 6)).thenComparingInt(s -> -s.likes.size()));
			else if (rel.equals("global/feed.json")) {
				String[] n = r.params.get("near").split(",");
				double lat = Double.parseDouble(n.length == 4 ? n[0] + "." + n[1] : n[0]);
				double lng = Double.parseDouble(n.length == 4 ? n[2] + "." + n[3] : n[1]);
				list.sort(Comparator.comparingDouble(s -> distance(lat, lng, num(s.json, "location_latitude"), num(s.json, "location_longitude"))));
			}
			o.add("spikes", page(list, r));
		} else if (rel.equals("cohort/feed.json") || rel.equals("you/feed.json")) {
			if (me == null) {
				failure(ex, "Please log in.");
				return;
			}
			List<Spike> list = new ArrayList<Spike>();
			if (rel.startsWith("you"))
				list = feed(me, me, false);
			else
				for (Cohort c : cohorts.values())
					if (c.follower == me.id)
						list.addAll(feed(users.get(c.followee), me, false));
			list.sort(Comparator.comparingLong((Spike s) -> -(long) num(s.json, "app_entry_creation_date")).thenComparingLong(s -> -s.version));
			o.add("spikes", page(list, r));
		} else if (seg.length == 2 && seg[1].equals("feed.json")) {
			User u = user(seg[0]);
			if (u == null) {
				failure(ex, "Unknown user " + seg[0]);
				return;
			}
			o.add("spikes", page(feed(u, me, false), r));
		} else if (rel.equals("landing/spikeoftheday.json")) {
			List<Spike> list = feed(null, me, true);
			list.sort(Comparator.comparingInt((Spike s) -> -s.likes.size() - s.comments.size()));
			if (list.isEmpty()) {
				failure(ex, "No spike of the day yet.");
				return;
			}
			o.add("spike", out(list.get(0)));
		} else if (seg.length == 2 && seg[1].equals("info.json")) {
			User u = user(seg[0]);
			if (u == null) {
				failure(ex, "Unknown user " + seg[0]);
				return;
			}
			o.add("user", userInfo(u, me));
		} else if (seg.length >= 4 && seg[1].equals("spike")) {
			Spike s = spikeByNum(seg[0], seg[2]);
			if (s == null || !visible(s, me)) {
				failure(ex, "Unknown spike.");
				return;
			}
			if (rel.endsWith("/comments.json")) {
				JsonArray comments = new JsonArray();
				s.comments.forEach(comments::add);
				send(ex, 200, "application/json; charset=utf-8", comments.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (me == null) {
				failure(ex, "Please log in.");
				return;
			}
			if (rel.endsWith("/comments/post.json")) {
				JsonObject c = new JsonObject();
				c.addProperty("user_id", String.valueOf(me.id));
				c.addProperty("author_name", me.username);
				c.addProperty("message", r.params.get("message"));
				s.comments.add(c);
				o.add("comment", c);
			} else if (rel.endsWith("/like.json")) {
				s.likes.add(me.id);
			} else if (rel.endsWith("/unlike.json")) {
				s.likes.remove(me.id);
			}
		} else if (rel.equals("spike/get_link.json")) {
			Spike s = null;
			for (Spike t : spikes.values())
				if (String.valueOf(t.num).equals(r.params.get("id")) && visible(t, me))
					s = t;
			if (s == null) {
				failure(ex, "Unknown spike.");
				return;
			}
			o.addProperty("link", link(s));
		} else if (me == null) {
			failure(ex, "Please log in.");
			return;
		} else if (rel.equals("user/cohorts/follow_user.json")) {
			long target = Long.parseLong(r.params.get("cohort_user_id"));
			if (!users.containsKey(target) || target == me.id) {
				failure(ex, "Cannot follow this user.");
				return;
			}
			Cohort c = cohort(me.id, target);
			if ("1".equals(r.params.get("follow"))) {
				if (c == null) {
					c = new Cohort();
					c.id = String.valueOf(++mLastCohortId);
					c.follower = me.id;
					c.followee = target;
					cohorts.put(c.id, c);
				}
				JsonObject co = new JsonObject();
				co.addProperty("id", c.id);
				co.addProperty("is_friend", c.friend);
				o.add("cohort", co);
			} else if (c != null) {
				cohorts.remove(c.id);
			}
		} else if (rel.equals("user/cohorts/set_friend_status.json")) {
			Cohort c = cohorts.get(r.params.get("cohort_id"));
			if (c == null || c.follower != me.id) {
				failure(ex, "Unknown cohort.");
				return;
			}
			c.friend = "1".equals(r.params.get("is_friend"));
		} else if (rel.equals("user/set_syndication_token.json")) {
			me.syndicationTokens.put(r.params.get("service"), r.params.get("token"));
		} else {
			send(ex, 404, "text/plain", ("No API " + rel).getBytes(StandardCharsets.UTF_8));
			return;
		}
		json(ex, o);
	}

	/** Live spikes: of one user (or all users when null) that the viewer may see, or only public ones. */
	private List<Spike> feed(User owner, User viewer, boolean publicOnly) {
		List<Spike> list = new ArrayList<Spike>();
		for (Spike s : spikes.values())
			if ((owner == null || s.owner == owner.id) && (publicOnly ? !deleted(s) && privacy(s).equals("Public") : visible(s, viewer)))
				list.add(s);
		list.sort(Comparator.comparingLong((Spike s) -> -(long) num(s.json, "app_entry_creation_date")).thenComparingLong(s -> -s.version));
		return list;
	}

	private JsonArray page(List<Spike> list, Request r) {
		int offset = r.params.containsKey("offset") ? Integer.parseInt(r.params.get("offset")) : 0;
		int limit = r.params.containsKey("limit") ? Integer.parseInt(r.params.get("limit")) : 20;
		JsonArray a = new JsonArray();
		for (int i = offset; i < Math.min(list.size(), offset + limit); i++)
			a.add(out(list.get(i)));
		return a;
	}

	private boolean visible(Spike s, User viewer) {
		if (deleted(s))
			return false;
		if (viewer != null && viewer.id == s.owner)
			return true;
		String p = privacy(s);
		if (p.equals("Friends")) {
			Cohort c = viewer == null ? null : cohort(s.owner, viewer.id);
			return c != null && c.friend;
		}
		return !p.equals("Private");
	}

	private String privacy(Spike s) {
		String p = fieldValue(s, 1);
		return p == null ? "Public" : p;
	}

	private int field(Spike s, int builtInType) {
		String v = fieldValue(s, builtInType);
		return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
	}

	/** data_dictionary.StringValue of the first data field of the given built_in_type. */
	private String fieldValue(Spike s, int builtInType) {
		if (!s.json.has("datafields") || !s.json.get("datafields").isJsonArray())
			return null;
		for (JsonElement e : s.json.getAsJsonArray("datafields")) {
			JsonObject f = e.getAsJsonObject();
			if (f.has("built_in_type") && f.get("built_in_type").getAsInt() == builtInType && f.has("data_dictionary")
					&& f.getAsJsonObject("data_dictionary").has("StringValue"))
				return f.getAsJsonObject("data_dictionary").get("StringValue").getAsString();
		}
		return null;
	}

	private static boolean deleted(Spike s) {
		String d = str(s.json, "deletion_status");
		return "deleted".equals(d) || "trashed".equals(d);
	}

	/** The stored entry with the server's keys. */
	private JsonObject out(Spike s) {
		JsonObject o = s.json.deepCopy();
		User u = users.get(s.owner);
		o.remove("HEADER_ONLY");
		o.addProperty("id", s.version);
		o.addProperty("spike_num", s.num);
		o.addProperty("user_id", u.id);
		o.addProperty("user_username", u.username);
		o.addProperty("comment_count", s.comments.size());
		o.addProperty("local_mod", 0);
		return o;
	}

	private JsonObject userInfo(User u, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(u.id));
		o.addProperty("username", u.username);
		o.addProperty("real_name", u.realName);
		o.addProperty("following", viewer != null && cohort(viewer.id, u.id) != null);
		int following = 0, followers = 0;
		for (Cohort c : cohorts.values()) {
			following += c.follower == u.id ? 1 : 0;
			followers += c.followee == u.id ? 1 : 0;
		}
		o.addProperty("following_count", following);
		o.addProperty("followers_count", followers);
		List<Spike> own = feed(u, u, false);
		o.addProperty("spike_count", own.size());
		// Fraction of the way round the world travelled from spike to spike, oldest first.
		double km = 0;
		for (int i = own.size() - 1; i > 0; i--)
			km += distance(num(own.get(i).json, "location_latitude"), num(own.get(i).json, "location_longitude"),
					num(own.get(i - 1).json, "location_latitude"), num(own.get(i - 1).json, "location_longitude"));
		o.addProperty("rtw", km / 40075.0);
		if (viewer == u)
			o.addProperty("sync_uuid", u.syncUuid);
		o.addProperty("max_privacy_level", u.guest ? "friends" : "private");
		return o;
	}

	private String link(Spike s) {
		String code = Long.toString(s.num, 36);
		links.put(code, s.uuid);
		return base() + "s/" + code;
	}

	private Cohort cohort(long follower, long followee) {
		for (Cohort c : cohorts.values())
			if (c.follower == follower && c.followee == followee)
				return c;
		return null;
	}

	private Spike spikeByNum(String username, String num) {
		User u = user(username);
		for (Spike s : spikes.values())
			if (u != null && s.owner == u.id && String.valueOf(s.num).equals(num))
				return s;
		return null;
	}

	private User bySync(String syncUuid) {
		for (User u : users.values())
			if (u.syncUuid.equals(syncUuid))
				return u;
		return null;
	}

	private User viewer(Request r) {
		User u = r.params.containsKey("user_id") ? users.get(Long.parseLong(r.params.get("user_id"))) : null;
		return u != null && u.apiKey.equals(r.params.get("user_api_key")) ? u : null;
	}

	private JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		return o;
	}

	private void failure(HttpExchange ex, String message) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("status", "failure");
		JsonObject details = new JsonObject();
		details.addProperty("message", message);
		o.add("details", details);
		json(ex, o);
	}

	// ---------------------------------------------------------------- web pages

	private void page(HttpExchange ex, Request r, String rel) throws IOException {
		Map<String, String> p = r.params;
		if (rel.equals("user/set_username") || rel.equals("user/device_login")) {
			boolean signUp = rel.endsWith("set_username");
			String error = null;
			if (p.containsKey("username")) {
				User u = user(p.get("username"));
				if (signUp && u != null && !u.guest || signUp && p.get("password").isEmpty())
					error = "This username is taken or the password is empty.";
				else if (!signUp && (u == null || u.guest || !u.password.equals(p.get("password"))))
					error = "Wrong username or password.";
				else {
					if (signUp) {
						u = bySync(p.get("SyncUUID"));
						if (u == null || !u.guest)
							u = createUser(p.get("username"), p.get("real_name"), p.get("password"), p.get("SyncUUID"));
						u.guest = false;
						u.username = p.get("username");
						u.realName = p.get("real_name");
						u.password = p.get("password");
					}
					redirect(ex, "dialog:" + (signUp ? "setusernamesuccess" : "loginsuccess") + "?username=" + enc(u.username)
							+ "&user_api_key=" + u.apiKey + "&user_id=" + u.id + (signUp ? "" : "&SyncUUID=" + u.syncUuid));
					return;
				}
			}
			StringBuilder form = new StringBuilder(error == null ? "" : "<p>" + esc(error) + "</p>");
			form.append("<form method=\"post\" action=\"").append(signUp ? "set_username" : "device_login").append("\">");
			for (String key : new String[] { "SyncUUID", "UDID", "DBUUID", "UserDeviceName", "URLScheme", "lang" })
				if (p.containsKey(key))
					form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(esc(p.get(key))).append("\">");
			form.append("<p>Username <input name=\"username\"></p>");
			if (signUp)
				form.append("<p>Real name <input name=\"real_name\"></p>");
			form.append("<p>Password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\"></p></form>");
			html(ex, 200, signUp ? "Create account" : "Log in", form.toString());
		} else if (rel.equals("forget_password")) {
			User u = p.containsKey("username") ? user(p.get("username")) : null;
			if (u != null && !p.get("password").isEmpty()) {
				u.password = p.get("password");
				html(ex, 200, "Password changed", "The new password for " + esc(u.username) + " is set.");
			} else
				html(ex, 200, "Forgot password", (p.containsKey("username") ? "<p>Unknown user.</p>" : "")
						+ "<form method=\"post\"><p>Username <input name=\"username\"></p><p>New password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\"></p></form>");
		} else if (rel.equals("user/myaccount_app")) {
			User me = viewer(r);
			if (me == null) {
				html(ex, 403, "My account", "Please log in.");
				return;
			}
			boolean following = "following".equals(p.get("section"));
			StringBuilder list = new StringBuilder("<ul>");
			for (Cohort c : cohorts.values())
				if ((following ? c.follower : c.followee) == me.id)
					list.append("<li>").append(esc(users.get(following ? c.followee : c.follower).username)).append("</li>");
			html(ex, 200, following ? "Following" : "Followers", list.append("</ul>").toString());
		} else {
			send(ex, 404, "text/plain", ("Not found: " + rel).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.query = ex.getRequestURI().getRawQuery();
		form(r.query, r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			form(new String(body, StandardCharsets.UTF_8), r.params);
		} else if (type != null && type.startsWith("multipart/form-data")) {
			byte[] boundary = ("\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			int at = indexOf(data, boundary, 0);
			while (at >= 0) {
				int start = at + boundary.length + 2;
				int next = indexOf(data, boundary, start);
				int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || headerEnd < 0)
					break;
				String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(data, headerEnd + 4, next);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				name.find();
				if (headers.contains("filename="))
					r.files.put(name.group(1), content);
				else
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				at = next;
			}
		}
		return r;
	}

	private static void form(String query, Map<String, String> into) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private void json(HttpExchange ex, JsonObject o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", mGson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private void html(HttpExchange ex, int code, String title, String body) throws IOException {
		send(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html; charset=utf-8", ("<a href=\"" + esc(location) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
	}

	/** Answers "Range: bytes=N-" with 206 and the rest of the body. */
	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
		OutputStream out = ex.getResponseBody();
		out.write(body, from, body.length - from);
		out.close();
	}

	// ---------------------------------------------------------------- small helpers

	private static String str(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
	}

	private static double num(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0;
	}

	/** Great-circle distance in km. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
