/*
 * Player variant that initializes its receiver with the flag set to true and starts it through
 * startWithOutput with a local save path.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;

public class FlySoxPlayerWithOutput extends FlySoxPlayer {


	public FlySoxPlayerWithOutput(Activity mainActivity) {
		
		super(mainActivity);
	}

	public boolean initPlayer() {
		
		return audioReceiver.initReceiver(true);		
	}

	/**
	 * Always fails; starting needs the overload that takes a save path.
	 */
	public boolean start(String mediaPath, int audioMode ) {
		
		return false;
	}

	public boolean start(String mediaUrl, String localFileToSave, int audioMode) {		
			displayOn = true;
			this.playerMode = audioMode;
			playerRunning = audioReceiver.startWithOutput( mediaUrl, localFileToSave, audioMode);
		return playerRunning;
	}
}
