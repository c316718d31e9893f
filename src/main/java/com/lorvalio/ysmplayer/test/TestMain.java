/*
 * Runs a device test in three stages on a background AsyncTask and gathers the outcome in one
 * TestResult. The stages are, in order, build and system info, an audio encoding test, and a video
 * encoding test. Callers set the context, surface view, output path and callback before startTest,
 * and progress arrives as steps 1 to 7 through the callback. The volatile flags and stage objects
 * are shared between threads. stopTest clears testRunning and asks the running stage to stop, and
 * the task checks the flag between stages.
 */
package com.lorvalio.ysmplayer.test;

import android.content.Context;
import android.os.AsyncTask;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class TestMain {
	private Context context;
	private SurfaceView mSurfaceview = null;
	private TestMainCallback testCallback;
	private volatile VideoEncodingTest veTest;
	private volatile AudioEncodingTest aeTest;
	private TestResult result;
	private volatile boolean testRunning = false;
	private BackgroundTeskTask currentTask = null;
	private int totalTestSteps = 7;
	private String videoOutputPath = null;
	
	public TestMain(){
	}
	
	public void setTestCallback(TestMainCallback testCallback) {
		this.testCallback = testCallback;
	}
	
	public void setContext(Context mContext){
		context = mContext;
	}
	
	public void setSurfaceView(SurfaceView sView){
		mSurfaceview = sView;
	}
	
	public void setVideoOutputPath(String path){
		// path must not be null; a missing trailing slash is added, so "out" becomes "out/".
		if(!path.endsWith("/"))
			path += "/";
		this.videoOutputPath = path;
	}

	public boolean startTest(){
		// A second call while a run is active starts nothing and still returns true.
		if(testRunning == true)
			return true;

		testRunning = true;

		currentTask = new BackgroundTeskTask();
		currentTask.execute();
		
		return true;
	}
	
	public void stopTest(){
		if(testRunning){
			// The task only sees the cleared flag at its next check after the current stage, and
			// onTestStop still fires when it ends.
			testRunning = false;
			if(aeTest != null)
				aeTest.stopTest();
			if(veTest != null)
				veTest.stopTest();
		}
	}

	public int getTotalTestSteps(){
		return totalTestSteps;
	}
	
	/**
	 * Replaced at the start of each run and filled stage by stage, so a read during a run can
	 * return a partial result.
	 */
	public TestResult getTestResult(){
		return result;
	}
	
	/**
	 * Logs of the stages that have begun: veTest is assigned only when the video stage begins.
	 */
	public List<String> getTestLogs(int level){
		List<String> atLogs = aeTest != null ? aeTest.getLogger().getLogs(level) : new ArrayList<String>();
		List<String> veLogs = veTest != null ? veTest.getLogger().getLogs(level) : new ArrayList<String>();

		// Audio logs come first, then video logs.
		List<String> allLogs = new ArrayList(atLogs.size() + veLogs.size());
		allLogs.addAll(atLogs);
		allLogs.addAll(veLogs);
		
		return allLogs;
	}
	
	private class BackgroundTeskTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs on a worker thread, so onTestStart and onTestProgress are called off the main
		 * thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			if(testCallback != null)
				testCallback.onTestStart();
			
			result = new TestResult();
			reportStep(1);
			result.setOsBuildInfo(InfomationBuilder.getOsBuildInfo());
			reportStep(2);
			result.setSystemInfo(InfomationBuilder.getSystemInfo(context));
			reportStep(3);
			if(testRunning == false){
				return "cancelled";
			}

			aeTest = new AudioEncodingTest();
			int ret = aeTest.startTest();
			reportStep(4);
			
			// Each stage's return code is passed to the result through upgradeSeverity.
			result.upgradeSeverity(ret);
			result.setAudioInfo(aeTest.getAudioInfo());
			reportStep(5);
			if(testRunning == false){
				return "cancelled";
			}
			
			veTest = new VideoEncodingTest();
			veTest.setSurfaceView(mSurfaceview);
			veTest.setVideoOutputPath(videoOutputPath);
			ret = veTest.startTest();
			reportStep(6);
			result.upgradeSeverity(ret);
			result.setVideoInfo(veTest.getVideoInfo());
			reportStep(7);
			if(testRunning == false){
				return "cancelled";
			}
			
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			if(testCallback != null)
				testCallback.onTestStop();
			// Only the latest task may clear the flag: after stopTest and a new startTest, an
			// older task that ends late must not mark the newer run as stopped.
			if(currentTask == this)
				testRunning = false;
		}
	}

	private void reportStep(int step){
		if(testCallback != null)
			testCallback.onTestProgress(step);
	}
}
