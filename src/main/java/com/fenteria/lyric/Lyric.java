/*
 * Holds a parsed lyric: its sentence list, an offset, a total timespan that stays -1 until it is
 * set, a flag, and the start time of its first sentence.
 */
package com.fenteria.lyric;

import java.util.List;

public class Lyric {
	private boolean mIsLycx;
	private int mOffset;
	private List<Sentence> mSentences;
	private long mTimestamp;
	private int mTotalTimespan = -1;

	public boolean getIsLycx() {
		return mIsLycx;
	}

	public List<Sentence> getSentences() {
		return mSentences;
	}

	public int getTotalTimespan() {
		return mTotalTimespan;
	}

    public void setIsLycx(boolean isLycx) {
        mIsLycx = isLycx;
    }

	/**
	 * Appends to the caller's list a blank Sentence stamped with the last sentence's end time, so
	 * the list ends in a marker that carries only that time. A null or empty list sets the
	 * timestamp to 0 and gets no marker.
	 */
	public void setSentences(List<Sentence> sentences) {
        mSentences = sentences;
        if (sentences == null || sentences.isEmpty()) {
            mTimestamp = 0;
            return;
        }
		mTimestamp = sentences.get(0).getTimestamp();
        Sentence endSentence = new Sentence();
        endSentence.setTimestamp(sentences.get(sentences.size() - 1).getTimeEnd());
        mSentences.add(endSentence);
	}
	
	public void setTotalTimespan(int totalTimespan) {
		mTotalTimespan = totalTimespan;
	}
	
	public int getOffset() {
		return mOffset;
	}
	
	public void setOffset(int offset) {
		mOffset = offset;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
