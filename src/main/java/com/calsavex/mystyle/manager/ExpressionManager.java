/*
 * Turns text into a mix of plain strings and emoticon bitmaps loaded from the assets folder
 * "expression". The key set comes from listing that folder, and a single regex alternation of all
 * keys is built from it. parse, getBitmapByName and getFaces are synchronized on the class, and
 * each runs the listing itself if it has not happened yet. Bitmaps are decoded from assets on each
 * lookup; the map value is overwritten with the result, but it is never read back.
 */
package com.calsavex.mystyle.manager;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calsavex.mystyle.application.MApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExpressionManager {

	/**
	 * The map is filled with null values, so only its key set is meaningful for matching and
	 * listing.
	 */
	private static final Map<String, Bitmap> expressions_big = new HashMap<String, Bitmap>();
	private static final String dir = "expression";
	private static Pattern mPattern;

	public static void init() {
		// Lists the assets on a background thread. A parse() that comes before the pattern has
		// been built builds it itself.
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				initExperssions();
			}
		}.start();
	}

	private static synchronized void initExperssions() {

		AssetManager am = MApplication.getInstance().getAssets();
		try {
			String[] list = am.list(dir);
			for (String string : list) {
				// Each key is "/" plus the file name before its first dot, so "smile.png" becomes
				// "/smile".
				expressions_big.put("/" + string.split("\\.")[0], null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mPattern = buildPattern();
	}

	/**
	 * The result alternates text and Bitmap objects. For "hi/smile" it becomes ["hi", bitmap], and
	 * for "/smile" at the start it becomes ["", bitmap]. A match whose image fails to decode is
	 * left in place as text.
	 */
	public static synchronized List<Object> parse(String text) {
		if (mPattern == null) {
			initExperssions();
		}
		List<Object> list = new ArrayList<Object>();
		Matcher matcher = mPattern.matcher(text);
		int endIndex = 0;
		while (matcher.find()) {

			String key = matcher.group();
			final Bitmap bitmap = getBitmapByName(key);
			if (bitmap != null) {
				list.add(text.substring(endIndex, matcher.start()));
				list.add(bitmap);
				endIndex = matcher.end();
			}

		}
		// Trailing text is added only when something follows the last emoticon, so no empty string
		// ends the list.
		if (endIndex < text.length()) {
			list.add(text.substring(endIndex));
		}
		return list;
	}

	/**
	 * This returns null for unknown keys or on any load failure. For example, key "/smile" opens
	 * "expression/smile.png".
	 */
	public static synchronized Bitmap getBitmapByName(String key) {

		if ((expressions_big == null || expressions_big.isEmpty())) {
			initExperssions();
		}

		Bitmap result = null;
		if (expressions_big.containsKey(key)) {
			AssetManager am = MApplication.getInstance().getAssets();
			InputStream is = null;
			try {
				is = am.open(dir + key + ".png");
				result = BitmapFactory.decodeStream(is);
				expressions_big.put(key, result);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

		}

		return result;
	}

	/**
	 * Keys are quoted so characters such as "." or "(" in file names match literally inside the
	 * "(a|b|c)" group.
	 */
	private static Pattern buildPattern() {
		StringBuffer patternString = new StringBuffer(
				expressions_big.size() * 3);
		patternString.append('(');
		for (String key : expressions_big.keySet()) {
			patternString.append(Pattern.quote(key));
			patternString.append('|');
		}
		// This swaps the trailing "|" for the closing parenthesis.
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");
		return Pattern.compile(patternString.toString());
	}

	/**
	 * This returns a fresh copy of the keys, such as "/smile", so callers cannot change the map.
	 */
	public static synchronized List<String> getFaces() {

		if ((expressions_big == null || expressions_big.isEmpty())) {
			initExperssions();
		}
		return new ArrayList<String>(expressions_big.keySet());
	}

}
