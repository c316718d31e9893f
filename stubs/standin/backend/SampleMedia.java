/*
 * Part of the backend stand-in: the media host's sample files and the catalogues that name them,
 * made at start (nothing is fetched). Group-gift templates temp/<count>.zip and temp/edge.zip, a GIF
 * gift, an HTML5 zip gift, the free gift's GIF, a stage-effect prop with its GIF, sounds (WAV) and
 * carousel pictures (PNG).
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class SampleMedia {
	static final int[] GROUP_COUNTS = {50, 99, 100, 300, 520, 999, 1314};
	/** Effect 1 lights light 1 for 300 units; its frame on the serial line is 55 AA 00 06 00 01 01 01 2C 2B. */
	static final String EFFECT_CHARSET = "[{\"type\":1,\"detail\":{\"lightIndex\":1,\"seconds\":300}}]";

	private SampleMedia() {
	}

	/** Writes the sample files missing under mediaDir. */
	static void write(File dir) throws IOException {
		zip(new File(dir, "temp/edge.zip"), "edge/edge.js", "");
		for (int n : GROUP_COUNTS)
			zip(new File(dir, "temp/" + n + ".zip"), "temp" + n + "/index.html",
					"<html><body><img src=\"images/gift.png\"/>" + n + "</body></html>", "temp" + n + "/images/");
		image(new File(dir, "commodity/rose.gif"), "gif", Color.RED);
		image(new File(dir, "commodity/rose_min.png"), "png", Color.RED);
		zip(new File(dir, "commodity/1398843746424_heart.zip"), "heart/index.html", "<html><body>heart</body></html>");
		image(new File(dir, "commodity/kiss.gif"), "gif", Color.PINK);
		image(new File(dir, "prop/bubble.gif"), "gif", Color.CYAN);
		wav(new File(dir, "sound/gift.wav"));
		wav(new File(dir, "sound/kiss.wav"));
		wav(new File(dir, "sound/prop.wav"));
		image(new File(dir, "carousel/pic1.png"), "png", Color.BLUE);
		image(new File(dir, "carousel/pic2.png"), "png", Color.GREEN);
	}

	/** The catalogues: commoditys (GIF gift 101, HTML5 gift 102), the free gift and the stage effect. */
	static JsonObject catalogue() {
		JsonArray commoditys = new JsonArray();
		commoditys.add(commodity("101", "rose", "commodity/rose.gif", "commodity/rose_min.png"));
		commoditys.add(commodity("102", "heart", "commodity/1398843746424_heart.zip", "commodity/rose_min.png"));
		JsonObject free = new JsonObject();
		free.addProperty("uid", "0");
		free.addProperty("name", "kiss");
		free.addProperty("imagePath", "commodity/kiss.gif");
		free.addProperty("androidResourcePath", "commodity/kiss.gif");
		free.addProperty("soundsResourcePath", "sound/kiss.wav");
		JsonObject effect = new JsonObject();
		effect.addProperty("uid", "201");
		effect.addProperty("name", "bubble");
		effect.addProperty("tag", "!");
		effect.addProperty("resource", "prop/bubble.gif");
		effect.addProperty("sounds", "sound/prop.wav");
		effect.addProperty("charset", EFFECT_CHARSET);
		JsonArray effects = new JsonArray();
		effects.add(effect);
		JsonObject c = new JsonObject();
		c.add("commoditys", commoditys);
		c.add("freeGift", free);
		c.add("effects", effects);
		return c;
	}

	private static JsonObject commodity(String uid, String name, String resource, String imageMin) {
		return JsonParser.parseString("{\"uid\":\"" + uid + "\",\"shortName\":\"" + name + "\",\"fullName\":\"" + name
				+ "\",\"imageMin\":\"" + imageMin + "\",\"imageAndResource\":\"" + resource
				+ "\",\"soundsResource\":\"sound/gift.wav\"}").getAsJsonObject();
	}

	private static void zip(File f, String name, String text, String... dirs) throws IOException {
		if (f.exists())
			return;
		f.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String d : dirs)
				out.putNextEntry(new ZipEntry(d));
			out.putNextEntry(new ZipEntry(name));
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void image(File f, String format, Color color) throws IOException {
		if (f.exists())
			return;
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, color.getRGB());
		ImageIO.write(img, format, f);
	}

	/** 0.1 s of silence, 8 kHz mono 16-bit PCM. */
	private static void wav(File f) throws IOException {
		if (f.exists())
			return;
		f.getParentFile().mkdirs();
		int data = 1600;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(b, 36 + data, 4);
		b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		le(b, 16000, 4);
		le(b, 2, 2);
		le(b, 16, 2);
		b.write("data".getBytes(StandardCharsets.US_ASCII));
		le(b, data, 4);
		b.write(new byte[data]);
		Files.write(f.toPath(), b.toByteArray());
	}

	private static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++)
			b.write(v >> (8 * i));
	}
}
