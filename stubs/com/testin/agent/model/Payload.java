// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// one packet of the report upload: an action and its data.
package com.testin.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Payload {

	private String action;
	private JSONObject data;

	public void setAction(String action) {
		this.action = action;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			json.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
