// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// builds reports and their upload data, and keeps unsent ones in CrashCache.
package com.testin.agent.util;

import android.content.Context;
import android.os.Build;

import com.testin.agent.report.CrashCache;
import com.testin.agent.report.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {

	public static CrashReport createReport(Context context, int level, int type, String tag, String title, String detail) {
		JSONObject json = new JSONObject();
		try {
			json.put("level", level).put("type", type).put("tag", tag).put("title", title).put("detail", detail)
					.put("time", System.currentTimeMillis()).put("pkg", context.getPackageName())
					.put("model", Build.MODEL).put("os", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new CrashReport(json);
	}

	public static JSONObject buildSubmitData(CrashReport report) {
		return report.toJson();
	}

	public static JSONObject buildExceptionData(CrashReport report) {
		return report.toJson();
	}

	public static void saveReport(Context context, CrashReport report) {
		new CrashCache(context).save(report);
	}
}
