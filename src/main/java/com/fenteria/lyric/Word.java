/*
 * One timed word of a lyric line, whose end time is kept equal to timestamp plus timespan. Its
 * width is filled in by Sentence.setWords.
 */
package com.fenteria.lyric;

import java.io.Serializable;

/**
 * 类(LRC)的一个字（歌词）
 */
public final class Word implements Serializable {
	private String mContent;
    private int mIndex;
    private long mTimeEnd;
    private long mTimespan;
    private long mTimestamp;
    private float width;


    public String getContent() {
        return mContent;
    }

    public int getIndex() {
        return mIndex;
    }

    public long getTimespan() {
        return mTimespan;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    public long getTimeEnd() {
    	return mTimeEnd;
    }


    public void setContent(String content) {
        mContent = content;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setTimespan(long timespan) {
        mTimespan = timespan;
    	// Both setters recompute the end, so order does not matter: timestamp 300 and timespan 200
    	// give 500.
    	mTimeEnd = mTimestamp+mTimespan;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    	mTimeEnd = mTimestamp+mTimespan;
    }
    
    public float getWidth() {
    	return width;
    }
    
    public void setWidth(float width) {
    	this.width = width;
    }
}
