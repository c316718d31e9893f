package com.fenteria;

/**
 * Removes the queued song at a 0-based index from the console's queue.
 */
public class DeleteSongAction extends KFunAction {
	private final int mIndex;

	public DeleteSongAction(String ip, int index) {
		super(ip);
		mIndex = index;
	}

	@Override
	protected String getCommand() {
		return "/deletesong?index=" + mIndex;
	}
}
