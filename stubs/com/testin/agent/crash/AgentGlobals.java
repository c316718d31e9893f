// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// the agent's settings and context (the SDK's init would set context).
package com.testin.agent.crash;

import android.content.Context;

public class AgentGlobals {

	public static Config config = new Config();
	public static Context context;

	public static class Config {

		private boolean reportOnlyWifi;

		public boolean isReportOnlyWifi() {
			return reportOnlyWifi;
		}
	}
}
