// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// the app's hook, called after a crash has been reported.
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {

	void testinUncaughtException();
}
