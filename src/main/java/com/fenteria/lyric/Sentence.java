/*
 * Holds one lyric line: its text, index, timing and timed words. Passing words to setWords
 * measures each word's text with one shared Paint, storing every word's width and their sum, and
 * the end time is derived from the start time plus the last word's end. setTimestamp and setWords
 * both recompute the end time, so they may be called in either order.
 */
package com.fenteria.lyric;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * 类(LRC)的一句（歌词）
 */
public class Sentence implements Serializable {
	private static final long serialVersionUID = 4615119349549151953L;
	private String mContent = "";
    private int mIndex;
    private long mTimeEnd;
    private long mTimespan;
    private long mTimestamp;
    private List<Word> mWords;
    /**
	* @Fields width ： 所有歌词的总宽度。
	*/
	
	private float width;
    /**
     * One Paint for all instances at text size 1, so the measured widths are per unit of text size
     * and must be multiplied by the size actually drawn.
     */
    private final static Paint paint = new Paint();
    static {
    	paint.setTextSize(1);
    }
    
    static class SentenceComp implements Comparator<Sentence> {
		@Override
		public int compare(Sentence lhs, Sentence rhs) {
			// Comparing rather than subtracting avoids overflow when narrowing long timestamps to
			// an int; sorting by this comparator orders lines by ascending start time.
			if (lhs.mTimestamp == rhs.mTimestamp) {
				return 0;
			}
			return lhs.mTimestamp < rhs.mTimestamp ? -1:1;
		}
    }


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

    public List<Word> getWords() {
        return mWords;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setTimespan(long timespan) {
        mTimespan = timespan;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
        setTimeEnd();
    }
    
    public void setWords(List<Word> words) {
    	mWords = words;
    	// Reset first so a null or empty list leaves the total width at 0 instead of an old sum.
    	width = 0;
    	if (words!= null && !words.isEmpty()) {
    		for(Word word : words) {
    			String content = word.getContent();
    			float w = paint.measureText(content);
    			word.setWidth(w);
    			width += w;
    		}
    		
    	}
    	setTimeEnd();
    }
    
    private void setTimeEnd() {
    	if (mWords != null && !mWords.isEmpty()) {
    		Word last = mWords.get(mWords.size()-1);
    		long lastEnd = last.getTimeEnd();
    		long start = mTimestamp;
    		// The last word's end is treated as an offset from the line start: timestamp 10000 and
    		// last word end 2500 give 12500. With no words, the previous end time is kept.
    		mTimeEnd = start+lastEnd;
    	}
    }
    
    public float getWordsWidth() {
    	return width;
    }
}
