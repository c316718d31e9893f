// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// like ReportThread, for a caught exception (report type 11) reported without waiting.
package com.testin.agent.crash;

import com.testin.agent.report.CrashReport;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.ReportUtils;

class AsyncReportThread extends Thread {

	private final CrashHandler crashHandler;
	private final int level;
	private final String title;
	private final String detail;

	AsyncReportThread(CrashHandler crashHandler, int level, String title, String detail) {
		this.crashHandler = crashHandler;
		this.level = level;
		this.title = title;
		this.detail = detail;
	}

	@Override
	public void run() {
		CrashReport report = ReportUtils.createReport(crashHandler.context, level, 11, "", title, detail);
		if (ConfigUtils.getReportMode(crashHandler.context) == 0) {
			crashHandler.report(report);
		} else {
			ReportUtils.saveReport(crashHandler.context, report);
		}
	}
}
