package com.fenteria;

/**
 * Moves the queued song at a 0-based index to the top of the console's queue.
 */
public class PselectSongAction extends KFunAction {
	private final int mIndex;

	public PselectSongAction(String ip, int index) {
		super(ip);
		mIndex = index;
	}

	@Override
	protected String getCommand() {
		return "/pselectsong?index=" + mIndex;
	}
}
