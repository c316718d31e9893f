/*
 * Writes each message to logcat at the matching priority and keeps a tagged copy in memory so it
 * can be filtered by level later.
 */
package com.lorvalio.ysmplayer.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs to logcat and keeps the lines in memory. Levels: 0 info, 1 warn, 2 error.
 */
public class SimpleLogUtil {

	private final String tag;
	/**
	 * lines and levels are parallel lists in which index i describes the same message. Both change
	 * only inside synchronized add, so they always have the same length.
	 */
	private final List<String> lines = new ArrayList<String>();
	private final List<Integer> levels = new ArrayList<Integer>();

	public SimpleLogUtil(String tag) {
		this.tag = tag;
	}

	public void info(String fmt, Object... args) {
		add(0, fmt, args);
	}

	public void warn(String fmt, Object... args) {
		add(1, fmt, args);
	}

	public void error(String fmt, Object... args) {
		add(2, fmt, args);
	}

	// Lines at or above level
	public synchronized List<String> getLogs(int level) {
		// Example: getLogs(1) returns warnings and errors, and getLogs(0) returns everything.
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < lines.size(); i++) {
			if (levels.get(i) >= level) {
				result.add(lines.get(i));
			}
		}
		return result;
	}

	private synchronized void add(int level, String fmt, Object... args) {
		// Without arguments fmt is used as it is, so a message containing % never goes through
		// String.format.
		String text = (args == null || args.length == 0) ? fmt : String.format(fmt, args);
		// Any level other than 1 or 2 goes to logcat as info but is stored with its own number.
		if (level == 2) {
			Log.e(tag, text);
		} else if (level == 1) {
			Log.w(tag, text);
		} else {
			Log.i(tag, text);
		}
		lines.add(tag + ": " + text);
		levels.add(level);
	}
}
