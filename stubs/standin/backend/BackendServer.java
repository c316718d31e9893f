/*
 * Stand-in for the box's backend server (the remote "/box", "/vod", "/song" API, the app server's
 * "/groupHandler", "/propHandler", "/tokenHandler", "/commodityHandler" handlers, the media host,
 * the photo upload host, the app update service "/update" and the crash report server
 * "/cpi/crash"). It keeps its state in memory and answers from it. Admin hooks under
 * /admin/... (and the public methods of the same names) do what the phone app and the admin do.
 * Listens on 127.0.0.1:18000; run alone with: java standin.backend.BackendServer [port] [mediaDir].
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer implements HttpHandler {

	public static final int PORT = 18000;
	public static final String XMPP_HOST = "127.0.0.1";
	public static final int XMPP_PORT = 5222;
	public static final String XMPP_DOMAIN = "localhost";
	public static final String RTMP_PREFIX = "rtmp://127.0.0.1/live/";

	/** Error codes the app reads: 12 no group bound, 20 another room of the group is live. */
	public static final int E_NO_STORE = 11, E_NO_GROUP = 12, E_UNKNOWN_GROUP = 13, E_LIVE_TAKEN = 20,
			E_NO_LIVE = 21, E_XMPP = 30;

	private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();

	public static final class Store {
		public String uid, name, pinyin;
	}

	public static final class Entry {
		public String uid, songId, songName, singerName, playerId, nickName, headPath, filePath, lyricPath;
		public String isDown = "0", state = "queued";
	}

	public static final class Device {
		public String deviceId, uid, userAccount, password, storeId, roomNo, roomName, ip, wifiIP, wifiSSID, groupId;
		public int mode, kfunLinked;
		public String songDbVersion = "", lastCommand;
		public final List<Entry> queue = new ArrayList<>();
		public final List<String> kfunQueue = new ArrayList<>();
		public final List<JsonObject> videos = new ArrayList<>();
		public final Map<String, String> effects = new LinkedHashMap<>();
		public final Map<String, Integer> popular = new LinkedHashMap<>();
	}

	public static final class Live {
		public String uid, otherId, otherName, groupId, appPlayUrl, cover;
		public long startTime, lastBeat;
		public int online = 1;
		transient RoomStream stream; // the room's stream the backend publishes (startLive)
	}

	public static final class Group {
		public String uid, guid, name, head, ownerId;
		public int inviteCount, applyCount;
		public Live live;
	}

	public static final class Verification {
		public String requestId, deviceId, groupId, status = "pending";
		public boolean bind;
	}

	public static final class UploadToken {
		public String token, requestId, fileName;
		public boolean received;
	}

	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public final Map<String, Store> stores = new LinkedHashMap<>();
	public final Map<String, Device> devices = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Map<String, Verification> verifications = new LinkedHashMap<>();
	public final Map<String, UploadToken> tokens = new LinkedHashMap<>();
	private final Map<String, String[]> players = new HashMap<>();
	private JsonArray commoditys = new JsonArray(), effects = new JsonArray(), levels = new JsonArray();
	private JsonObject freeGift = new JsonObject();
	public String homeStoreId = "1001";
	/** The group live's RTMP addresses (getConfigForGroupLive): where rooms publish and phones play. */
	public String liveUploadUrl = RTMP_PREFIX, livePlayUrl = RTMP_PREFIX;
	/** The latest app version the update agent offers (setLatestVersion; 0: none), its apk a path under the media folder. */
	public int latestVersionCode;
	public String latestVersionName, latestApk;
	/** What the crash SDK posted to /cpi/crash: the report payloads, or its own error objects. */
	private final JsonArray crashReports = new JsonArray();

	private final HttpServer http;
	private final int port;
	private final String base;
	private final File mediaDir;
	private final Gson gson = new Gson();

	private BackendServer(int port, File mediaDir) throws IOException {
		this.port = port;
		this.base = "http://127.0.0.1:" + port;
		this.mediaDir = mediaDir;
		mediaDir.mkdirs();
		SampleMedia.write(mediaDir);
		config(SampleMedia.catalogue());
		Store home = new Store();
		home.uid = homeStoreId;
		home.name = "Local KTV";
		home.pinyin = "localktv";
		stores.put(home.uid, home);
		int[] values = {0, 500, 1000, 2000, 4000, 6000, 8000, 10000};
		for (int i = 0; i < values.length; i++) {
			JsonObject l = new JsonObject();
			l.addProperty("uid", String.valueOf(1001 + i));
			l.addProperty("level", i + 1);
			l.addProperty("name", "level " + (i + 1));
			l.addProperty("value", values[i]);
			levels.add(l);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts the server on the port, or returns the one this class already runs there. */
	public static synchronized BackendServer start(int port) throws IOException {
		BackendServer running = running(port);
		return running != null ? running : start(port, Files.createTempDirectory("backend-media").toFile());
	}

	public static synchronized BackendServer start(int port, File mediaDir) throws IOException {
		BackendServer running = running(port);
		if (running != null)
			return running;
		// A server left by another class loader of this JVM (another Robolectric sandbox) gives way.
		Object other = System.getProperties().get("standin.backend.http." + port);
		if (other instanceof HttpServer)
			((HttpServer) other).stop(0);
		BackendServer s;
		try {
			s = new BackendServer(port, mediaDir);
		} catch (BindException e) {
			throw new IOException("port " + port + " is taken by another process", e);
		}
		System.getProperties().put("standin.backend.http." + port, s.http);
		RUNNING.put(port, s);
		return s;
	}

	private static BackendServer running(int port) {
		BackendServer s = RUNNING.get(port);
		return s != null && System.getProperties().get("standin.backend.http." + port) == s.http ? s : null;
	}

	public synchronized void stop() {
		http.stop(0);
		synchronized (BackendServer.class) {
			RUNNING.remove(port);
			System.getProperties().remove("standin.backend.http." + port, http);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		BackendServer s = args.length > 1 ? start(port, new File(args[1])) : start(port);
		System.out.println("backend stand-in on " + s.base + ", media in " + s.mediaDir);
	}

	public File mediaDir() {
		return mediaDir;
	}

	public String mediaUrl() {
		return base + "/media/";
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			File media = path.startsWith("/media/") ? new File(mediaDir, path.substring(7)) : null;
			if (media != null && media.isFile()) {
				serveFile(ex, media);
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/cpi/crash")) { // the crash SDK's server answers en 0 (kept) or 1 (refused)
				send(ex, 200, "{\"en\":" + crashReport(new String(body, StandardCharsets.UTF_8)) + "}");
				return;
			}
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ctype.contains("multipart/form-data"))
				parseMultipart(body, ctype, p, files);
			else if (!path.startsWith("/admin/config") && !path.startsWith("/admin/media/"))
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			JsonObject reply = new JsonObject();
			try {
				JsonElement items;
				synchronized (this) {
					items = route(path.startsWith("/app/") ? path.substring(4) : path, p, files, body);
				}
				if (items == null) {
					send(ex, 404, "{\"result\":\"fail\",\"errorCode\":404,\"errMsg\":\"no such path\"}");
					return;
				}
				reply.addProperty("result", "success");
				reply.addProperty("errorCode", 0);
				reply.addProperty("errMsg", "");
				reply.add("items", items);
			} catch (Fail f) {
				reply.addProperty("result", "fail");
				reply.addProperty("errorCode", f.code);
				reply.addProperty("errMsg", f.getMessage());
				if (path.equals("/upload")) { // the upload host rejects with an HTTP status
					send(ex, f.code, reply.toString());
					return;
				}
			}
			send(ex, 200, reply.toString());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"result\":\"fail\",\"errorCode\":500,\"errMsg\":\"" + e + "\"}");
		}
	}

	private JsonElement route(String path, Map<String, String> p, Map<String, byte[]> files, byte[] body) throws Exception {
		Device d;
		Group g;
		switch (path) {
		// ---- box ----
		case "/box/getServerParameters":
			return serverParameters();
		case "/box/getHomeStore":
			return obj("store", gson.toJsonTree(stores.get(homeStoreId)));
		case "/box/getStoresList":
			return obj("storesList", gson.toJsonTree(stores.values()));
		case "/box/getStoresListByPinyin": {
			JsonArray list = new JsonArray();
			String py = p.getOrDefault("pinyin", "");
			for (Store s : stores.values())
				if (s.pinyin.startsWith(py))
					list.add(gson.toJsonTree(s));
			return obj("storesList", page(list, p));
		}
		case "/box/init":
			return init(p);
		case "/box/destroy":
			devices.remove(p.get("deviceId"));
			return new JsonObject();
		case "/box/unbinding":
			d = dev(p.get("deviceId"));
			d.groupId = null;
			d.mode = 0;
			d.queue.clear();
			return new JsonObject();
		case "/box/setIPByDeviceId":
			d = dev(p.get("deviceId"));
			d.ip = p.get("ip");
			d.wifiIP = p.get("wifiIP");
			d.wifiSSID = p.get("wifiSSID");
			return new JsonObject();
		case "/box/getModeByDeviceId":
			return obj("mode", grouped(p.get("deviceId")).mode);
		case "/box/switchModeByDeviceId":
			d = dev(p.get("deviceId"));
			if (d.groupId != null)
				d.mode = Integer.parseInt(p.get("type"));
			return obj("status", d.groupId != null ? "1" : "0");
		case "/box/notifyVerifyResult": {
			Verification v = verifications.get(p.get("requestId"));
			boolean flag = v != null && v.status.equals("pending") && "1".equals(p.get("status"));
			if (v != null && v.status.equals("pending"))
				v.status = flag ? "ok" : "failed";
			if (flag && v.bind)
				dev(v.deviceId).groupId = v.groupId;
			return obj("flag", flag);
		}
		case "/box/getCarouselPics": {
			JsonArray pics = new JsonArray();
			String[] names = new File(mediaDir, "carousel").list();
			if (names != null) {
				Arrays.sort(names);
				for (String n : names)
					pics.add(mediaUrl() + "carousel/" + n);
			}
			return obj("picUrl", pics);
		}
		// ---- vod ----
		case "/vod/getPopularConfig":
			return obj("level", levels);
		case "/vod/getVodListByDeviceId": {
			d = grouped(p.get("deviceId"));
			JsonArray list = new JsonArray();
			for (Entry e : d.queue) {
				JsonObject o = gson.toJsonTree(e).getAsJsonObject();
				o.addProperty("popular", d.popular.getOrDefault(e.playerId, 0));
				list.add(o);
			}
			return obj("list", page(list, p));
		}
		case "/vod/getPopularByRoom":
		case "/vod/getPopularByKtv": {
			d = dev(p.get("deviceId"));
			Map<String, Integer> sum = new HashMap<>();
			for (Device o : devices.values())
				if (o == d || (path.endsWith("Ktv") && o.storeId != null && o.storeId.equals(d.storeId)))
					o.popular.forEach((k, n) -> sum.merge(k, n, Integer::sum));
			JsonArray list = new JsonArray();
			sum.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
				String[] pl = players.getOrDefault(e.getKey(), new String[] {e.getKey(), ""});
				JsonObject o = new JsonObject();
				o.addProperty("guid", e.getKey());
				o.addProperty("playerId", e.getKey());
				o.addProperty("nickName", pl[0]);
				o.addProperty("headPath", pl[1]);
				o.addProperty("popular", e.getValue());
				list.add(o);
			});
			return obj("list", page(list, p));
		}
		case "/vod/receiveBoxMsgBySong":
			return obj("status", songEvent(dev(p.get("deviceId")), p) ? "1" : "0");
		case "/vod/receiveBoxVideo": {
			d = dev(p.get("deviceId"));
			JsonObject v = new JsonObject();
			for (String k : new String[] {"name", "path", "size", "time", "author"})
				v.addProperty(k, p.get(k));
			v.addProperty("url", "http://" + d.ip + ":8080" + p.get("path"));
			d.videos.add(v);
			return obj("status", "1");
		}
		case "/vod/applyPlaySong":
			d = dev(p.get("deviceId"));
			return d.queue.isEmpty() ? new JsonObject() : obj("uid", d.queue.get(0).uid);
		case "/vod/vod":
			if ((d = box(p.get("boxId"))) == null)
				return obj("status", 0);
			d.kfunQueue.add(p.get("songId"));
			return obj("status", 1);
		case "/vod/operaCommand": {
			if ((d = box(p.get("boxId"))) == null)
				return obj("status", 0);
			String type = p.get("type"), songId = p.get("songId");
			d.lastCommand = type + ":" + songId;
			if (type.equals("1") && !d.kfunQueue.isEmpty())
				d.kfunQueue.remove(0); // next
			else if (type.equals("4") && d.kfunQueue.remove(songId))
				d.kfunQueue.add(Math.min(1, d.kfunQueue.size()), songId); // top: after the current song
			else if (type.equals("5"))
				d.kfunQueue.remove(songId); // delete
			return obj("status", 1);
		}
		case "/vod/synchronizeVodList":
			if ((d = box(p.get("boxId"))) != null) {
				d.kfunQueue.clear();
				String ids = p.getOrDefault("songIds", "");
				if (!ids.isEmpty())
					d.kfunQueue.addAll(Arrays.asList(ids.split(",")));
			}
			return new JsonObject();
		// ---- song (KFun) ----
		case "/song/getLatestSongFileVersion": {
			d = box(p.get("boxId"));
			String v = d == null ? "" : d.songDbVersion;
			JsonObject o = obj("fileVersion", v);
			o.addProperty("version", v);
			return o;
		}
		case "/song/uploadVodSongFile": {
			d = box(p.get("boxId"));
			if (d == null || !files.containsKey("file"))
				throw new Fail(E_NO_STORE, "unknown box or no file");
			File f = new File(mediaDir, "songdb/" + d.uid + ".db");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), files.get("file"));
			d.songDbVersion = dbVersion(f);
			return new JsonObject();
		}
		case "/song/setBoxLinkVODStatus":
			if ((d = box(p.get("boxId"))) != null)
				d.kfunLinked = Integer.parseInt(p.get("status"));
			return new JsonObject();
		// ---- app server handlers ----
		case "/groupHandler/checkGroupLive": {
			g = group(p.get("groupid"));
			JsonObject o = obj("status", g.live != null ? "1" : "0");
			o.add("liveMessage", gson.toJsonTree(g.live));
			return o;
		}
		case "/groupHandler/getConfigForGroupLive": {
			JsonObject o = obj("uploadVideoUrl", liveUploadUrl);
			o.addProperty("playVideoUrl", livePlayUrl);
			o.addProperty("uploadVideoUrl4H5", RTMP_PREFIX);
			return o;
		}
		case "/groupHandler/getGroupCheckCount": {
			g = group(p.get("groupId"));
			JsonObject o = obj("inviteCount", g.inviteCount);
			o.addProperty("applyCount", g.applyCount);
			o.addProperty("totalCount", g.inviteCount + g.applyCount);
			return o;
		}
		case "/groupHandler/startLiveForGroup": {
			Live l = startLive(p.get("groupid"), p.get("otherId"), p.get("otherName"), false);
			JsonObject o = obj("status", "0");
			o.add("liveMessage", gson.toJsonTree(l));
			return o;
		}
		case "/groupHandler/endLiveForGroup": {
			g = group(p.get("groupid"));
			boolean ended = g.live != null && g.live.uid.equals(p.get("liveid"));
			if (ended)
				endLive(p.get("groupid"));
			return obj("status", ended ? "0" : "1");
		}
		case "/groupHandler/noticeGroupLiving":
			for (Group o : groups.values())
				if (o.live != null && o.live.uid.equals(p.get("liveid")) && o.live.otherId.equals(p.get("otherId"))) {
					o.live.lastBeat = System.currentTimeMillis();
					return obj("status", "0");
				}
			throw new Fail(E_NO_LIVE, "直播不存在");
		case "/groupHandler/updateGroupLiveFrontCover": {
			String cover = null;
			for (UploadToken t : tokens.values())
				if (t.requestId.equals(p.get("requestId")) && t.fileName.equals(p.get("fileName")) && t.received)
					cover = mediaUrl() + "upload/" + t.fileName;
			for (Group o : groups.values())
				if (cover != null && String.valueOf(p.get("status")).startsWith("200") && o.live != null
						&& o.live.uid.equals(p.get("liveId")))
					o.live.cover = cover;
			return obj("cover", cover);
		}
		case "/tokenHandler/getUploadPhotosToken": {
			String requestId = UUID.randomUUID().toString();
			JsonArray list = new JsonArray();
			String[] exts = p.getOrDefault("imageExts", "jpg").split(",");
			for (int i = 0; i < exts.length; i++) {
				UploadToken t = new UploadToken();
				t.token = UUID.randomUUID().toString();
				t.requestId = requestId;
				t.fileName = requestId + "_" + i + "." + exts[i];
				tokens.put(t.token, t);
				JsonObject o = obj("type", Integer.parseInt(p.getOrDefault("type", "0")));
				o.addProperty("token", t.token);
				o.addProperty("fileName", t.fileName);
				o.addProperty("uploadUrl", base + "/upload");
				list.add(o);
			}
			JsonObject o = obj("status", 1);
			o.addProperty("requestId", requestId);
			o.add("tokens", list);
			return o;
		}
		case "/upload": {
			UploadToken t = tokens.get(p.get("token"));
			if (t == null || !files.containsKey("file"))
				throw new Fail(403, "bad token");
			File f = new File(mediaDir, "upload/" + t.fileName);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), files.get("file"));
			t.received = true;
			return obj("url", mediaUrl() + "upload/" + t.fileName);
		}
		case "/propHandler/getAllStageEffective": {
			JsonArray list = new JsonArray();
			for (JsonElement e : effects)
				if (!e.getAsJsonObject().has("storeId") || e.getAsJsonObject().get("storeId").getAsString().equals(p.get("storeId")))
					list.add(e);
			return list;
		}
		case "/propHandler/receiveStageEffectiveFromBox": {
			d = box(p.get("boxId"));
			boolean ok = false;
			for (JsonElement e : effects) {
				JsonObject o = e.getAsJsonObject();
				ok |= d != null && o.get("uid").getAsString().equals(p.get("effectiveId"))
						&& (!o.has("storeId") || o.get("storeId").getAsString().equals(d.storeId));
			}
			if (ok)
				d.effects.put(p.get("effectiveId"), p.get("charset"));
			return obj("status", ok ? "1" : "0");
		}
		case "/commodityHandler/getVirtualCommodityList":
			return obj("commoditys", commoditys);
		case "/commodityHandler/getFreeGiftConfig":
			return freeGift;
		case "/media/temp/temp.json":
			return groupModel();
		case "/update/getLatestVersion": {
			if (latestVersionCode == 0)
				return new JsonObject();
			JsonObject o = obj("versionCode", latestVersionCode);
			o.addProperty("versionName", latestVersionName);
			o.addProperty("path", mediaUrl() + latestApk);
			return o;
		}
		// ---- admin: what the phone app and the admin do ----
		case "/admin/orderSong":
			return obj("uid", orderSong(p.get("deviceId"), p.get("songId"), p.get("songName"), p.get("singerName"),
					p.get("playerId"), p.get("nickName"), p.get("headPath"), p.get("filePath"), p.get("lyricPath")));
		case "/admin/topSong":
			topSong(p.get("deviceId"), p.get("uid"));
			return new JsonObject();
		case "/admin/deleteSong":
			deleteSong(p.get("deviceId"), p.get("uid"));
			return new JsonObject();
		case "/admin/setMode":
			setMode(p.get("deviceId"), Integer.parseInt(p.get("mode")));
			return new JsonObject();
		case "/admin/bindGroup":
			return gson.toJsonTree(bindGroup(p.get("deviceId"), p.get("groupId"), p.get("groupName"), p.get("groupGuid"),
					p.get("groupHead"), p.get("groupOwnerId"), !"2".equals(p.get("type"))));
		case "/admin/startLive":
			return gson.toJsonTree(startLive(p.get("groupId"), p.get("otherId"), p.get("otherName")));
		case "/admin/endLive":
			endLive(p.get("groupId"));
			return new JsonObject();
		case "/admin/applyToGroup":
			applyToGroup(p.get("groupId"), "invite".equals(p.get("kind")));
			return new JsonObject();
		case "/admin/addPopular":
			addPopular(p.get("deviceId"), p.get("playerId"), Integer.parseInt(p.getOrDefault("n", "1")));
			return new JsonObject();
		case "/admin/config":
			config(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			return new JsonObject();
		case "/admin/setLatestVersion":
			setLatestVersion(Integer.parseInt(p.get("versionCode")), p.get("versionName"), p.get("apk"));
			return new JsonObject();
		case "/admin/state":
			return state();
		default:
			if (path.startsWith("/admin/media/")) {
				File f = new File(mediaDir, path.substring(13));
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), body);
				return obj("url", mediaUrl() + path.substring(13));
			}
			return null;
		}
	}

	private JsonObject serverParameters() {
		JsonObject o = obj("appServer", base + "/app");
		o.addProperty("mediaUrl", mediaUrl());
		o.addProperty("downloadAppUrl", base + "/app/download");
		o.addProperty("chatServerUrl", XMPP_HOST);
		o.addProperty("chatServerPort", String.valueOf(XMPP_PORT));
		o.addProperty("chatServerDomain", XMPP_DOMAIN);
		o.addProperty("livePublishUrl", RTMP_PREFIX);
		o.addProperty("liveSubscribeUrl", RTMP_PREFIX);
		o.addProperty("uploadUrl", base + "/upload");
		return o;
	}

	/** Binds the box to a store and room, creating its XMPP account on first init. */
	private JsonObject init(Map<String, String> p) throws Exception {
		if (!stores.containsKey(p.get("storeId")))
			throw new Fail(E_NO_STORE, "门店不存在");
		Device d = dev(p.get("deviceId"));
		if (d.uid == null) {
			String uid = "box" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			String password = UUID.randomUUID().toString().substring(0, 8);
			try {
				registerXmpp(uid, password);
			} catch (Exception e) {
				throw new Fail(E_XMPP, "聊天账号创建失败: " + e);
			}
			d.uid = d.userAccount = uid;
			d.password = password;
		}
		d.storeId = p.get("storeId");
		d.roomNo = p.get("roomNo");
		d.roomName = p.get("roomName");
		JsonObject o = obj("uid", d.uid);
		o.addProperty("userAccount", d.userAccount);
		o.addProperty("password", d.password);
		return o;
	}

	private static void registerXmpp(String user, String password) throws Exception {
		ConnectionConfiguration cfg = new ConnectionConfiguration(XMPP_HOST, XMPP_PORT, XMPP_DOMAIN);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection c = new XMPPTCPConnection(cfg);
		try {
			c.connect();
			AccountManager.getInstance(c).createAccount(user, password);
		} finally {
			if (c.isConnected())
				c.disconnect();
		}
	}

	/** Applies a song event the box reports: 1 downloaded, 2 playing, 3 played, 4 recorded. */
	private boolean songEvent(Device d, Map<String, String> p) {
		String songId = p.get("songId"), type = p.get("type");
		if ("2".equals(p.get("source"))) { // KFun ids
			if (type.equals("3"))
				d.kfunQueue.remove(songId);
			return true;
		}
		for (Entry e : d.queue)
			if (e.uid.equals(songId)) {
				if (type.equals("1"))
					e.isDown = "1";
				else if (type.equals("2"))
					e.state = "playing";
				else if (type.equals("3")) {
					d.queue.remove(e);
					d.popular.merge(e.playerId, 1, Integer::sum);
				}
				return true;
			}
		return false;
	}

	/** temp.json built from the files under media/temp/ when no such file was put there. */
	private JsonObject groupModel() {
		JsonObject temp = new JsonObject();
		String edge = null;
		String[] names = new File(mediaDir, "temp").list();
		for (String n : names == null ? new String[0] : names) {
			String stem = n.contains(".") ? n.substring(0, n.indexOf('.')) : n;
			if (stem.equals("edge"))
				edge = "temp/" + n;
			else if (stem.matches("\\d+"))
				temp.addProperty(stem, "temp/" + n);
		}
		JsonObject o = obj("edge", edge);
		o.add("temp", temp);
		return o;
	}

	/** The first value of the first row of the song DB's "version" table, or "" when unreadable. */
	private static String dbVersion(File f) {
		try {
			android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getPath(), null,
					android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
			try (android.database.Cursor c = db.rawQuery("SELECT * FROM version", null)) {
				return c.moveToFirst() ? c.getString(0) : "";
			} finally {
				db.close();
			}
		} catch (Throwable e) { // no Android SQLite outside Robolectric
			return "";
		}
	}

	// ---- admin hooks ----

	/** The phone app puts a song on the box's request list; returns the entry uid. */
	public synchronized String orderSong(String deviceId, String songId, String songName, String singerName, String playerId,
			String nickName, String headPath, String filePath, String lyricPath) {
		Entry e = new Entry();
		e.uid = UUID.randomUUID().toString().replace("-", "");
		e.songId = songId;
		e.songName = songName;
		e.singerName = singerName;
		e.playerId = playerId;
		e.nickName = nickName;
		e.headPath = headPath;
		e.filePath = absolute(filePath);
		e.lyricPath = absolute(lyricPath);
		if (playerId != null)
			players.put(playerId, new String[] {nickName, headPath});
		dev(deviceId).queue.add(e);
		return e.uid;
	}

	/** The phone app tops a queued song: it comes next, after the song playing. */
	public synchronized void topSong(String deviceId, String uid) {
		List<Entry> q = dev(deviceId).queue;
		for (Entry e : q)
			if (e.uid.equals(uid)) {
				q.remove(e);
				int next = 0;
				while (next < q.size() && "playing".equals(q.get(next).state))
					next++;
				q.add(next, e);
				return;
			}
	}

	/** The phone app takes a song off the box's request list. */
	public synchronized void deleteSong(String deviceId, String uid) {
		dev(deviceId).queue.removeIf(e -> e.uid.equals(uid));
	}

	/** The phone app changes the box's mode (the box learns it from the XMPP command or its next query). */
	public synchronized void setMode(String deviceId, int mode) {
		dev(deviceId).mode = mode;
	}

	/**
	 * A phone user scans the box's QR code to bind it to a group (bind) or only to check it. Returns
	 * the pending verification whose requestId the VALID_QR_CODE box command carries; the box's
	 * /box/notifyVerifyResult completes it.
	 */
	public synchronized Verification bindGroup(String deviceId, String groupId, String name, String guid, String head,
			String ownerId, boolean bind) {
		Group g = groups.get(groupId);
		if (g == null) {
			g = new Group();
			g.uid = groupId;
			groups.put(groupId, g);
		}
		g.guid = guid != null ? guid : g.guid != null ? g.guid : groupId;
		g.name = name != null ? name : g.name;
		g.head = head != null ? head : g.head;
		g.ownerId = ownerId != null ? ownerId : g.ownerId;
		Verification v = new Verification();
		v.requestId = UUID.randomUUID().toString();
		v.deviceId = deviceId;
		v.groupId = groupId;
		v.bind = bind;
		verifications.put(v.requestId, v);
		return v;
	}

	/** Another room of the group starts a live, and the backend publishes that room's stream (RoomStream). */
	public Live startLive(String groupId, String otherId, String otherName) {
		return startLive(groupId, otherId, otherName, true);
	}

	/** Someone of the group (a box or a phone) starts a live; fails with 20 while another one is on. */
	private synchronized Live startLive(String groupId, String otherId, String otherName, boolean publish) {
		Group g = group(groupId);
		if (g.live != null && !g.live.otherId.equals(otherId))
			throw new Fail(E_LIVE_TAKEN, "已经有包房在直播了");
		Live l = new Live();
		l.uid = UUID.randomUUID().toString().replace("-", "");
		l.otherId = otherId;
		l.otherName = otherName;
		l.groupId = groupId;
		l.startTime = l.lastBeat = System.currentTimeMillis();
		l.appPlayUrl = livePlayUrl + otherId;
		endLive(groupId);
		l.stream = publish ? RoomStream.start(l.appPlayUrl) : null;
		return g.live = l;
	}

	/** Ends the group's live and the stream the backend publishes for it. */
	public synchronized void endLive(String groupId) {
		Group g = group(groupId);
		if (g.live != null && g.live.stream != null)
			g.live.stream.end();
		g.live = null;
	}

	public synchronized void applyToGroup(String groupId, boolean invite) {
		Group g = group(groupId);
		if (invite)
			g.inviteCount++;
		else
			g.applyCount++;
	}

	public synchronized void addPopular(String deviceId, String playerId, int n) {
		dev(deviceId).popular.merge(playerId, n, Integer::sum);
	}

	/** The admin publishes a new app version; apk is its file's path under the media folder. */
	public synchronized void setLatestVersion(int versionCode, String versionName, String apk) {
		if (!new File(mediaDir, apk).isFile())
			throw new Fail(404, "no such apk: " + apk);
		latestVersionCode = versionCode;
		latestVersionName = versionName;
		latestApk = apk;
	}

	/** Keeps a crash SDK post (a JSON array of payloads or one object): 0, or 1 for anything else. */
	private synchronized int crashReport(String body) {
		JsonElement e;
		try {
			e = JsonParser.parseString(body);
		} catch (RuntimeException notJson) {
			return 1;
		}
		if (e.isJsonArray())
			crashReports.addAll(e.getAsJsonArray());
		else if (e.isJsonObject())
			crashReports.add(e);
		else
			return 1;
		return 0;
	}

	/** Replaces the catalogues given: "commoditys", "freeGift", "effects" (each may name a storeId), "levels". */
	public synchronized void config(JsonObject c) {
		if (c.has("commoditys"))
			commoditys = c.getAsJsonArray("commoditys");
		if (c.has("freeGift"))
			freeGift = c.getAsJsonObject("freeGift");
		if (c.has("effects"))
			effects = c.getAsJsonArray("effects");
		if (c.has("levels"))
			levels = c.getAsJsonArray("levels");
	}

	public synchronized JsonObject state() {
		JsonObject o = new JsonObject();
		o.add("stores", gson.toJsonTree(stores));
		o.add("devices", gson.toJsonTree(devices));
		o.add("groups", gson.toJsonTree(groups));
		o.add("verifications", gson.toJsonTree(verifications));
		o.add("tokens", gson.toJsonTree(tokens));
		o.add("crashReports", crashReports.deepCopy());
		o.addProperty("latestVersionCode", latestVersionCode);
		return o;
	}

	public synchronized Device device(String deviceId) {
		return devices.get(deviceId);
	}

	// ---- helpers ----

	private Device dev(String deviceId) {
		return devices.computeIfAbsent(String.valueOf(deviceId), k -> {
			Device d = new Device();
			d.deviceId = k;
			return d;
		});
	}

	private Device grouped(String deviceId) {
		Device d = dev(deviceId);
		if (d.groupId == null)
			throw new Fail(E_NO_GROUP, "设备未绑定群组");
		return d;
	}

	private Device box(String boxId) {
		for (Device d : devices.values())
			if (d.uid != null && d.uid.equals(boxId))
				return d;
		return null;
	}

	private Group group(String groupId) {
		Group g = groups.get(groupId);
		if (g == null)
			throw new Fail(E_UNKNOWN_GROUP, "群组不存在");
		return g;
	}

	private String absolute(String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? path : mediaUrl() + path;
	}

	private static JsonArray page(JsonArray all, Map<String, String> p) {
		int start = Integer.parseInt(p.getOrDefault("start", "0"));
		int count = Integer.parseInt(p.getOrDefault("count", String.valueOf(all.size())));
		JsonArray out = new JsonArray();
		for (int i = start; i < all.size() && i < start + count; i++)
			out.add(all.get(i));
		return out;
	}

	private JsonObject obj(String key, Object value) {
		JsonObject o = new JsonObject();
		o.add(key, gson.toJsonTree(value));
		return o;
	}

	private static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Text parts go to p; file parts go to files, with their file name in p. */
	private static void parseMultipart(byte[] body, String ctype, Map<String, String> p, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
		if (!bm.find())
			return;
		String b = "--" + bm.group(1), s = new String(body, StandardCharsets.ISO_8859_1);
		for (int i = s.indexOf(b); i >= 0 && !s.startsWith("--", i + b.length());) {
			int he = s.indexOf("\r\n\r\n", i), next = s.indexOf("\r\n" + b, he + 4);
			if (he < 0 || next < 0)
				break;
			String head = s.substring(i + b.length(), he);
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			byte[] data = Arrays.copyOfRange(body, he + 4, next);
			if (n.find()) {
				if (fn.find()) {
					files.put(n.group(1), data);
					p.put(n.group(1), fn.group(1));
				} else {
					p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			i = next + 2;
		}
	}

	private static void serveFile(HttpExchange ex, File f) throws IOException {
		long len = f.length(), from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6)
			from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
		String type = URLConnection.guessContentTypeFromName(f.getName());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		if (from >= len && from > 0) {
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return;
		}
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
			ex.sendResponseHeaders(206, len - from);
		} else {
			ex.sendResponseHeaders(200, len == 0 ? -1 : len);
		}
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skip(from);
			in.transferTo(out);
		}
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
