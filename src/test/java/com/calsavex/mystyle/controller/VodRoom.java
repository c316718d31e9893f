package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

import standin.backend.BackendServer;

/** For the VOD job tests: song files at the backend stand-in, the box bound to a group, orders from the phone. */
final class VodRoom {
	static final String KSC = "karaoke.add('00:00.500','00:03.000','春江花月','500,600,700,700');\n";

	private VodRoom() {
	}

	/** A phone user scans the box's QR code to bind it to a group whose mode is the one given. */
	static void bind(StartedApp app, BoxCommandBodyForModeType mode) throws Exception {
		app.backend.setMode(app.deviceId(), mode.getValue());
		BackendServer.Verification v = app.backend.bindGroup(app.deviceId(), "g1", "房间群", "g1", null, "owner1", true);
		Field f = app.main.getClass().getDeclaredField("initQRCode");
		f.setAccessible(true);
		JsonObject body = new JsonObject();
		body.addProperty("type", 1);
		body.addProperty("requestId", v.requestId);
		body.addProperty("QRCode", ((QRCode) f.get(app.main)).getStringFromQRCode());
		body.addProperty("groupId", "g1");
		body.addProperty("groupGuid", "g1");
		body.addProperty("groupName", "房间群");
		body.addProperty("deviceId", app.deviceId());
		app.command(TVBoxMessageType.VALID_QR_CODE, body.toString());
		assertTrue("bound, in mode " + mode, app.host.runUntil(() -> app.main.getBoxMode() == mode, 20000));
	}

	/** Puts a song (a WAV of the given length) and its lyric at the backend and on the box's list; returns the entry. */
	static BackendServer.Entry put(StartedApp app, String name, int seconds, String lyricExt, String lyric) throws Exception {
		File dir = new File(app.backend.mediaDir(), "songs");
		dir.mkdirs();
		Files.write(new File(dir, name + ".wav").toPath(), wav(seconds));
		Files.write(new File(dir, name + "." + lyricExt).toPath(), lyric.getBytes(StandardCharsets.UTF_8));
		String uid = app.backend.orderSong(app.deviceId(), "s-" + name, name, "歌手", "p1", "小明", "head.png",
				"songs/" + name + ".wav", "songs/" + name + "." + lyricExt);
		for (BackendServer.Entry e : app.backend.device(app.deviceId()).queue) {
			if (e.uid.equals(uid)) {
				return e;
			}
		}
		throw new AssertionError(uid);
	}

	/** The phone sends an operation (OPERATOR_CMD) with or without a song. */
	static void operate(StartedApp app, int type, BackendServer.Entry item) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("type", type);
		if (item != null) {
			body.add("item", new Gson().toJsonTree(item));
		}
		app.command(TVBoxMessageType.OPERATOR_CMD, body.toString());
	}

	/** The box's song-request controller. */
	static RequestMusicController music(StartedApp app) throws Exception {
		Field f = app.main.getClass().getDeclaredField("requestMusicController");
		f.setAccessible(true);
		return (RequestMusicController) f.get(null);
	}

	/** Waits for a danmaku line with this text to run over the screen. */
	static boolean danmaku(StartedApp app, String text) throws Exception {
		Field f = DanmakuView.class.getDeclaredField("items");
		f.setAccessible(true);
		List<?> items = (List<?>) f.get(app.main.findViewById(R.id.sv_danmaku));
		java.util.Set<String> seen = new java.util.LinkedHashSet<>();
		if (app.host.runUntil(() -> {
			synchronized (items) {
				items.forEach(d -> seen.add(((BaseDanmaku) d).text));
			}
			return seen.contains(text);
		}, 20000)) {
			return true;
		}
		throw new AssertionError("no danmaku " + text + " in " + seen);
	}

	/** 8 kHz mono 8-bit silence. */
	static byte[] wav(int seconds) throws Exception {
		int n = 8000 * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		out.write(h.array());
		byte[] pcm = new byte[n];
		java.util.Arrays.fill(pcm, (byte) 128);
		out.write(pcm);
		return out.toByteArray();
	}
}
