/*
 * Collects the info objects of one run together with the run's overall severity.
 */
package com.lorvalio.ysmplayer.test;

/**
 * Result of one TestMain run. Severity: 0 ok, 1 warning, 2 error; the worst stage result wins.
 */
public class TestResult {
	private OsBuildInfo osBuildInfo;
	private SystemInfo systemInfo;
	private AudioInfo audioInfo;
	private VideoInfo videoInfo;
	private int severity = 0;

	/**
	 * Only ever raises the value. After 1 then 0 it stays 1, and a later 2 makes it 2; a negative
	 * argument never changes the starting 0.
	 */
	public void upgradeSeverity(int severity) {
		if (severity > this.severity) {
			this.severity = severity;
		}
	}

	public void setOsBuildInfo(OsBuildInfo osBuildInfo) {
		this.osBuildInfo = osBuildInfo;
	}

	public void setSystemInfo(SystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public void setAudioInfo(AudioInfo audioInfo) {
		this.audioInfo = audioInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}
}
