package com.lorvalio.ysmplayer.test;

/**
 * Progress of TestMain; steps run from 1 to TestMain.getTotalTestSteps().
 */
public interface TestMainCallback {

	void onTestStart();

	void onTestProgress(int step);

	void onTestStop();
}
