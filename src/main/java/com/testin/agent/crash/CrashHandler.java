/*
 * Singleton uncaught-exception handler that turns a crash into a report and posts it over HTTP
 * together with any earlier cached payload. When the network or the Wi-Fi-only setting forbids
 * sending, or the send fails, the report is saved locally instead. The done flag links the
 * threads: report() or ReportThread sets it when finished, reportSync waits on it, and
 * uncaughtException kills the process outright when it is already set. After reporting, control
 * passes to userHandler after a two-second pause if one is set, otherwise to the handler that was
 * the default when the singleton was built.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;
import com.testin.agent.model.Payload;
import com.testin.agent.report.CrashCache;
import com.testin.agent.report.CrashReport;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.NetUtils;
import com.testin.agent.util.ReportUtils;
import com.testin.agent.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Static; when set it takes the place of the previous default handler.
	 */
	public static TestinUncaughtExceptionHandler userHandler;
	Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	/**
	 * Set true when a send or save has finished, whatever the outcome.
	 */
	volatile boolean done = false;// 同步线程完成标记
	/**
	 * Checked only by reportAsync.
	 */
	boolean disabled = false;// 禁用handler标记

	private CrashHandler(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashHandler getInstance(Context context) {
		// Not synchronized, and the context from the first call is kept; later contexts are
		// ignored.
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}


	void report(CrashReport report) {
		// The payload stays empty if the report type is neither 10 nor 11.
		Payload payload = new Payload();
		CrashCache cacheManager = new CrashCache(context);
		Payload cached = cacheManager.getCached();
		if (NetUtils.isNetworkAvailable(context)
				&& (SystemUtils.isWifiConnected() || !AgentGlobals.config.isReportOnlyWifi())) {// 网络正常,且符合仅WIFI上报的条件
			// 获取本次crash的数据包
			switch (Integer.valueOf(report.getType())) {
			case 10:
				payload.setAction("submit");
				payload.setData(ReportUtils.buildSubmitData(report));
				break;
			case 11:
				payload.setAction("exception");
				payload.setData(ReportUtils.buildExceptionData(report));
				break;
			}
			// 获取有网情况下上次缓存的数据包
			JSONArray array = new JSONArray();
			// The new payload goes first and the cached one, if any, second, in a single request.
			array.put(payload.toJson());
			if (cached != null) {
				array.put(cached.toJson());
			}
			// 发送
			try {
				SystemUtils.markTime(null);
				int timeOut = ConfigUtils.getTimeout(context);
				String resp = HttpSender.post(NetUtils.getUrl("/cpi/crash"), array.toString(),
						"submore", timeOut);
				// An empty response counts as failure: the report is saved and the finally block
				// still sets done.
				if (TextUtils.isEmpty(resp)) {
					ReportUtils.saveReport(context, report);
					return;
				}
				// en 0 means accepted and the cache is cleared; any other value saves this report
				// and marks the cache failed.
				int en = new JSONObject(resp).getInt("en");
				switch (en) {
				case 0:
					if (cached != null) {
						cacheManager.clearCached(-1);
					}
					break;
				default:// 失败，缓存包
					ReportUtils.saveReport(context, report);
					if (cached != null) {
						cacheManager.markCachedFailed(-1);
					}
					break;
				}
			} catch (Exception e) {
				ReportUtils.saveReport(context, report);
				logException(e);
			} finally {
				// Runs even after the early return above, so a waiting reportSync is released on
				// every path.
				done = true;
			}
		} else {
			ReportUtils.saveReport(context, report);
			done = true;
		}
	}

	/**
	 * Posts the stack trace of an internal error under "sdkcatch" with a 30-second timeout, and
	 * swallows any failure so it can be called from catch blocks.
	 */
	public static void logException(Exception e) {
		try {
			// 根据用户配置判断是否发送错误报告
			if (SystemUtils.isWifiConnected() || !AgentGlobals.config.isReportOnlyWifi()) {
				String error = SystemUtils.getStackTrace(e);
				JSONObject json = new JSONObject();
				json.put("et", error);
				String data = json.toString();
				if (NetUtils.isNetworkAvailable(AgentGlobals.context)) {
					HttpSender.post(NetUtils.getUrl("/cpi/crash"), data, "sdkcatch", 30000);
				}
			}
		} catch (Exception exp) {
		}
	}

	/**
	 * With a null context nothing is started and the call returns at once.
	 */
	public void reportSync(int level, String title, String detail) {
		if (context == null) {
			Exception e = new Exception("mContext is null");
			logException(e);
		} else {
			SystemUtils.markTime(null);
			Thread thread = new ReportThread(this, level, title,detail);
			thread.start();

			// Polls every 1 ms until the report thread sets done.
			while (!done) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					logException(e);
				}
			}
		}
	}

	public void reportAsync(int level, String title, String detail) {
		// Does not wait on done, and the disabled flag is honoured only here.
		if (context != null&&!disabled) {
			SystemUtils.markTime(null);
			Thread thread = new AsyncReportThread(this, level, title, detail);
			thread.start();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// A crash that arrives once an earlier report has finished kills the process directly.
		if (done) {
			// 上报已完成，结束进程
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			String title = SystemUtils.getStackTrace(exception);
			reportSync(0, title, "");
		}
		
		// Sleeps two seconds before handing over to userHandler.
		if (userHandler != null) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				logException(e);
			}	
			userHandler.testinUncaughtException();
		}else if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, exception);
		}

	}


}
