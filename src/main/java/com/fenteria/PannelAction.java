package com.fenteria;

/**
 * The console's remote-control panel: select a button, then play() presses it.
 */
public class PannelAction extends KFunAction {
	private String mButton;

	public PannelAction(String ip) {
		super(ip);
	}

	public void nextSong() {
		mButton = "next";
	}

	/** Toggles mute. */
	public void mute() {
		mButton = "mute";
	}

	/** Toggles pause and resume. */
	public void pause() {
		mButton = "pause";
	}

	public void replay() {
		mButton = "replay";
	}

	public void setMusicVolumeUp() {
		mButton = "musicup";
	}

	public void setMusicVolumeDown() {
		mButton = "musicdown";
	}

	@Override
	protected String getCommand() {
		return "/pannel?button=" + mButton;
	}
}
