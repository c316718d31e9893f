/*
 * Holds a playback position within one Lyric: the current sentence and word indexes, the time, the
 * total time and progress fractions. All of these are set from outside and not computed here. The
 * indexes start at -1, and the getters turn them into the current sentence, the current word,
 * neighbouring sentences, or a character offset.
 */
package com.fenteria.lyric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LyricData {
	private long mCurrentTime = -1;
	private int mCurrentWordIndex = -1;
	private Lyric mLyric = null;
	private float mSentencePercent = 0.0F;
	private long mTotalTime = -1;
	private float mWordPercent = 0.0F;
	private int mCurrentSentenceIndex = -1;

	public LyricData(Lyric lyric) {
		this.mLyric = lyric;
	}

	public List<Sentence> getAllSentences() {
		return this.mLyric != null ? this.mLyric.getSentences() : null;
	}

	public Sentence getCurrentSentence() {
		// Returns null for any index outside the list, including the starting -1.
		if ((this.mLyric == null) || (this.mCurrentSentenceIndex < 0) ||
				(this.mCurrentSentenceIndex >= this.mLyric.getSentences().size())) {
			return null;
		}
		return (Sentence) ((ArrayList) this.mLyric.getSentences()).get(this.mCurrentSentenceIndex);
	}

	public int getCurrentSentenceIndex() {
		return this.mCurrentSentenceIndex;
	}

	public long getCurrentTime() {
		return this.mCurrentTime;
	}

	public Word getCurrentWord() {
        Word currentWord = null;
		if (this.mLyric != null) {
			Sentence currentSentence = getCurrentSentence();
			if (currentSentence != null) {
				List<Word> words = currentSentence.getWords();
				if ((this.mCurrentWordIndex >= 0) && (this.mCurrentWordIndex < words.size())) {
                    currentWord = words.get(this.mCurrentWordIndex);
				}
			}
		}
		return currentWord;
	}

	public int getCurrentWordIndex() {
		return this.mCurrentWordIndex;
	}

	/**
	 * Returns up to paramInt sentences after the current one, fewer near the end. With the index
	 * at -1 it starts from sentence 0.
	 */
	public List<Sentence> getPostSentences(int paramInt) {
		if (this.mLyric != null) {
			ArrayList<Sentence> sentences = (ArrayList) this.mLyric.getSentences();
            List<Sentence> postSentences = new ArrayList();
			for (int i = 1; (i <= paramInt) && (this.mCurrentSentenceIndex + i < sentences.size()); i++) {
                postSentences.add(sentences.get(this.mCurrentSentenceIndex + i));
            }
			return postSentences;
		}
		return null;
	}

	/**
	 * Collects up to preCount earlier sentences, nearest first; the loop condition keeps each
	 * index above 0.
	 */
	public List<Sentence> getPreSentences(int preCount) {
		if (this.mLyric != null) {
			ArrayList<Sentence> sentences = (ArrayList) this.mLyric.getSentences();
            List<Sentence> preSentences = new ArrayList();
			for (int i = 1; (i <= preCount) && (this.mCurrentSentenceIndex - i > 0); i++) {
                preSentences.add(sentences.get(this.mCurrentSentenceIndex - i));
            }
			return preSentences;
		}
		return null;
	}

	public int getSentenceCount() {
		return ((this.mLyric == null) || (this.mLyric.getSentences() == null)) ? 0 : this.mLyric.getSentences().size();
	}

	public float getSentencePercent() {
		return this.mSentencePercent;
	}

	public long getTotalTime() {
		return this.mTotalTime;
	}

	/**
	 * Adds up the content lengths of the words before the current word. Words "ab", "cde" and "f"
	 * with word index 2 give 5. A current sentence must exist.
	 */
	public int getWordCharIndex() {
		int wordCharIndex = 0;
		Iterator<Word> localIterator = getCurrentSentence().getWords().iterator();
		for (int i = 0; localIterator.hasNext() && i < this.mCurrentWordIndex; i++) {
			Word localWord = localIterator.next();
			wordCharIndex = wordCharIndex + localWord.getContent().length();
		}
		return wordCharIndex;
	}

	public float getWordPercent() {
		return this.mWordPercent;
	}
	
	public void setCurrentSentenceIndex(int sentenceIndex) {
		mCurrentSentenceIndex = sentenceIndex;
	}

	public void setCurrentTime(long currentPosition) {
		this.mCurrentTime = currentPosition;
	}

	public void setCurrentWordIndex(int wordIndex) {
		mCurrentWordIndex = wordIndex;
	}
	
	public void setSentencePercent(float percent) {
		this.mSentencePercent = percent;
	}
	
	public void setTotalTime(long totalTime) {
		this.mTotalTime = totalTime;
	}
	
	public void setWordPercent(float percent) {
		this.mWordPercent = percent;
	}
}
