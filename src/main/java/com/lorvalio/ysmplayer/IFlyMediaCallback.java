package com.lorvalio.ysmplayer;

/**
 * Status callback of the players, file recorders and mixers, called on the owner's Looper thread.
 */
public interface IFlyMediaCallback {

	void engineStart();

	void engineStop();

	void enginePause();

	void engineResume();

	void engineFirstDataArrived();

	void engineError(int errCode, String errString);
}
