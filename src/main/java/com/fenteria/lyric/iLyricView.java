package com.fenteria.lyric;

/**
 * Operations for a view that shows one lyric Sentence, driven by the current time, with a scale,
 * position and draw-on-top flag.
 */
public interface iLyricView {
	boolean isSentenceEnd();
    LyricDrawController getDrawController();
    int getPosition();
    boolean isSentenceEnd(Sentence nextSentence);
    void setCurrentTime(long now);
    float getScale();
    int getTop();
	void setIsDrawOnTop(boolean draw);
	void setScale(float scale);
	void setPosition(int i);
	void setSentence(Sentence sen);
}
