package com.lorvalio.ysmplayer;

/**
 * Status callback of FlyRtmpRecorder2: encoder ready and the publish state.
 * Error codes: -21 no video frames, -22 camera start failed, -10 encoder error.
 */
public interface IFlyMediaCallback2 {

	void engineReady();

	void publishStart();

	void publishStop();

	void publishError(int errorCode, String errorMsg);
}
