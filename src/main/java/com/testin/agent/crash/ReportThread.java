/*
 * Worker started by CrashHandler.reportSync that builds a CrashReport from level, title and detail
 * with the fixed value 10. It then sends the report or saves it according to the configured report
 * mode.
 */
package com.testin.agent.crash;

import com.testin.agent.report.CrashReport;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.ReportUtils;

class ReportThread extends Thread {
	final int type;
	final String message;
	final String extra;
	final CrashHandler crashHandler;


	ReportThread(CrashHandler crashHandler,int level, String title, String detail) {
		this.crashHandler = crashHandler;
		this.type = level;
		this.message = title;
		this.extra = detail;
	}

	@Override
	public void run() {

		CrashReport report = ReportUtils.createReport(crashHandler.context, type, 10, "", message,
				extra);
		// Mode 0 reports online, and report() sets done; mode 1 saves locally and sets done in
		// finally.
		switch (ConfigUtils.getReportMode(crashHandler.context)) {
		case 0:// 在线模式，立即上报
			crashHandler.report(report);
			break;
		case 1:// 离线模式，crash写本地
			try {
				ReportUtils.saveReport(crashHandler.context, report);
			} catch (Exception e) {
				CrashHandler.logException(e);
			} finally {
				crashHandler.done = true;
			}
			break;
		}
		super.run();
	}

}
