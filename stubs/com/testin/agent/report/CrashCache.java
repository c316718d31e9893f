// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// reports that could not be sent, kept in a file of the app; handed back as one "cached" payload.
package com.testin.agent.report;

import android.content.Context;

import com.testin.agent.model.Payload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CrashCache {

	private final File file;

	public CrashCache(Context context) {
		file = new File(context.getFilesDir(), "testin_crash_cache.json");
	}

	/** The cached reports as one payload, or null when there are none. */
	public Payload getCached() {
		JSONArray reports = read();
		if (reports.length() == 0) {
			return null;
		}
		Payload payload = new Payload();
		payload.setAction("cached");
		try {
			payload.setData(new JSONObject().put("reports", reports));
		} catch (Exception e) {
			return null;
		}
		return payload;
	}

	/** Drops the cached report at index, or all of them for -1. */
	public void clearCached(int index) {
		JSONArray reports = read();
		if (index >= 0) {
			reports.remove(index);
		} else {
			reports = new JSONArray();
		}
		write(reports);
	}

	/** Counts a failed send on the cached report at index, or on all of them for -1. */
	public void markCachedFailed(int index) {
		JSONArray reports = read();
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.optJSONObject(i);
			if (report != null && (index < 0 || index == i)) {
				try {
					report.put("failed", report.optInt("failed") + 1);
				} catch (Exception e) {
				}
			}
		}
		write(reports);
	}

	/** Keeps a report for the next send. */
	public synchronized void save(CrashReport report) {
		write(read().put(report.toJson()));
	}

	private synchronized JSONArray read() {
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				in.read(data);
			} finally {
				in.close();
			}
			return new JSONArray(new String(data, "UTF-8"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private synchronized void write(JSONArray reports) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(reports.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
