// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// one report (10 = crash, 11 = caught exception).
package com.testin.agent.report;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {

	final JSONObject json;

	public CrashReport(JSONObject json) {
		this.json = json;
	}

	public int getType() {
		return json.optInt("type");
	}

	public JSONObject toJson() {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
