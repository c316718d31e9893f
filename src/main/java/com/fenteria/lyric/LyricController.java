/*
 * Drives lyric playback off the UI thread. setCurrentLyric parses a file into a Lyric.
 * setIsStop(false) starts a java.util.Timer whose task asks the listener for the time and calls
 * updateByTime, which gives the lyric and the time to each registered LyricRender. Renders get
 * rend(null) when no usable lyric is loaded and when they are removed. The static checkLyric
 * splits sentences too wide for a view, and DoubleLinesLyricView calls it before display.
 */
package com.fenteria.lyric;

import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@ LyricController}不做UI处理，不停的把数据发布给{@ LyricRender}进行显示
 */
public final class LyricController {
    private final Set<LyricRender> mRenders = new HashSet<>();
    private Lyric mLyric;//当前正在播放的歌词
    private boolean mIsAvaliable = false;//歌词是否可以播放

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Starts true, so nothing ticks until setIsStop(false).
     */
    private boolean isStop = true;
    private final LyricControllerListener lyricControllerListener;
    public interface LyricControllerListener {
        /**
         * 获取播放的时间
         *
         * @return 如果返回时间小于0则本次不更新歌词
         */
        public long onGetCurrentTime();
        /**
         * Returning false skips that tick's rendering.
         */
        public boolean onUpdateTime(long currentTime);
    }

    public LyricController(LyricControllerListener lyricControllerListener) {
        this.lyricControllerListener = lyricControllerListener;
    }

    /**
	 * 增加一个{@ LyricRender}接口，LyricController会不停的把数据发布给LyricRender接口
     * @param render
     */
    public synchronized void addRender(LyricRender render) {
        mRenders.add(render);
    }

    /**
     * remove之前，必须把render传个null以释放
     */
    public synchronized void removeRender(LyricRender render) {
        if (render != null) {
            render.rend(null);
        }
        mRenders.remove(render);
    }
    
    /**
     * A null listener lets every tick through. The lyric is resent with every time, and renders
     * that compare it with the previous instance, as DoubleLinesLyricView does, skip the repeat.
     */
    public synchronized void updateByTime(long time) {
        if (lyricControllerListener == null || lyricControllerListener.onUpdateTime(time)) {
            if (mRenders.size() != 0) {
                if (mLyric != null && isAvaliable()) {
                    for (LyricRender render : mRenders) {
                        render.rend(mLyric);
                        render.setCurrentTime(time);
                    }
                } else {
                    for (LyricRender render : mRenders) {
                        render.rend(null);
                    }
                }
            }
        }
    }
    
    /**
     * 获取当前歌词
     *
     * @return
     */
    public Lyric getCurrentLyric() {
        return mLyric;
    }

    /**
     * 检查歌词是否有效，如果有效则返回true
     *
     * @return
     */
    public boolean isAvaliable() {
        return mIsAvaliable;
    }

    /**
     * 设置当前歌词
     * 注意：如果歌词文件不存在，则会把所有的{@link LyricRender}置空，然后返回false。
     */
    public synchronized boolean setCurrentLyric(File lyricFile) {
        // Cleared first, so any failure below returns false and makes later ticks send null to the
        // renders.
        this.mIsAvaliable = false;
        if (lyricFile == null
                || !lyricFile.exists()) {
            
            for (LyricRender render : mRenders) {
                render.rend(null);
            }
            return mIsAvaliable;
        }
        // The path is lower-cased, so extension matching ignores case: ksc or txt goes to
        // ParserKsc, trc to ParserTrc, and anything else to Parser.
        final String lyricName = lyricFile.getPath().toLowerCase();
        if (lyricName.endsWith("ksc")
                || lyricName.endsWith("txt")) {
            //先判断为KSC歌词格式
            this.mLyric = new ParserKsc().parseLyricFile(lyricFile);
        } else if (lyricName.toLowerCase().endsWith("trc")) {
            this.mLyric = new ParserTrc().parseLyricFile(lyricFile);
        } else {
            //默认是Lyrc歌词格式
            this.mLyric = new Parser().parseLyricFile(lyricFile);
        }
        // Success needs at least one parsed sentence; a parsed lyric with no sentences is kept but
        // marked unusable.
        if (mLyric != null && mLyric.getSentences() != null
                && mLyric.getSentences().size() > 0) {
            mIsAvaliable = true;
            return mIsAvaliable;
        }
        return mIsAvaliable;
    }
    
    /**
     * Stopping cancels both the task and the timer. Starting does nothing while a task exists. The
     * first run is immediate, and the period is 75 ms if a lyric was loaded at start, otherwise
     * 1000 ms, fixed until the next restart.
     */
    public void setIsStop(boolean isStop) {
        this.isStop = isStop;
        synchronized (this) {
            if (isStop) {
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } else {
                if (timerTask == null) {
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (LyricController.this) {
                                // Checked again under the lock so that a stop arriving between
                                // runs ends the task; the task cancels only itself here, leaving
                                // the timer alive.
                                if (LyricController.this.isStop) {
                                    if (timerTask != null) {
                                        timerTask.cancel();
                                        timerTask = null;
                                    }
                                    return;
                                }
                                long time = lyricControllerListener.onGetCurrentTime();
                                if (time >= 0) {
                                    updateByTime(time);
                                }
                            }
                        }
                    };
                    // A timer can outlive its task after the self-cancel above, so it is cancelled
                    // before a new one is made.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(timerTask, 0, mLyric == null ? 1000 : 75);
                }
            }
        }
    }

    /**
     *
     * 1. 过滤掉空的句子
     * 2. 如果句子的长度超过了view的长度，则分断句子
     * 3. 重新设定所有句子以及分断后每个word的idx
     * 
     * @param lyric
     * @param parent
     */
    public static void checkLyric(Lyric lyric, Paint paint, View parent) {
        // The width is the view's inner width. Sentences with no words are dropped, and sentences
        // that fit keep their object and only get a new index.
        if (lyric == null) {
            return;
        }
        float lyricWidht = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        List<Sentence> newSentences = new ArrayList<Sentence>();
        for (Sentence sentence : lyric.getSentences()) {
            List<Word> oldWords = sentence.getWords();
            if (oldWords == null
                    || oldWords.isEmpty()) {
                //不接受空的句子
                continue;
            }
            //句子超出宽度时才需要分断
            float wordWidth = paint.measureText(sentence.getContent());
            if (wordWidth > lyricWidht) {
                //先分断句子
                while (!oldWords.isEmpty()) {
                    StringBuilder builder = new StringBuilder(32);
                    List<Word> words = new ArrayList<Word>();
                    int sentenceWidth = 0;
                    while (!oldWords.isEmpty()) {
                        Word word = oldWords.get(0);
                        sentenceWidth += paint.measureText(word.getContent());
                        float widthPercent = sentenceWidth / lyricWidht;
                        if (widthPercent < 0.9f) {
                            word.setIndex(words.size());
                            words.add(word);
                            builder.append(word.getContent());
                            // Words are removed from the original sentence's list as they are
                            // moved, which is what ends both loops.
                            oldWords.remove(0);
                            if (!word.getContent().contains(" ")) {
                                //优先在空格处断句
                                continue;
                            }
                            if (widthPercent > 0.75f) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // A word that alone reaches 90% becomes a one-word piece, so each pass takes
                    // at least one word.
                    if (words.isEmpty()) {
                        Word word = oldWords.remove(0);
                        word.setIndex(words.size());
                        words.add(word);
                        builder.append(word.getContent());
                    }
                    Word firstWord = words.get(0);
                    Word lastWord = words.get(words.size() - 1);
                    long firstTimestamp = firstWord.getTimestamp();
                    Sentence newSentence = new Sentence();
                    newSentence.setContent(builder.toString());
                    newSentence.setIndex(newSentences.size());
                    // The piece starts at the sentence start plus its first word's offset, and its
                    // word timestamps are rebased to that start. Example: a sentence at 10000 ms
                    // with words at 0, 400 and 900 that splits after the second word gives a
                    // second piece at 10900 ms whose word starts at 0.
                    newSentence.setTimespan(lastWord.getTimeEnd() - firstTimestamp);
                    newSentence.setTimestamp(sentence.getTimestamp() + firstTimestamp);
                    for (Word word : words) {
                        word.setTimestamp(word.getTimestamp() - firstTimestamp);
                    }
                    newSentence.setWords(words);
                    newSentences.add(newSentence);
                }
            } else {
                sentence.setIndex(newSentences.size());
                newSentences.add(sentence);
            }
        }
        // setSentences also appends the end-time marker to the new list.
        lyric.setSentences(newSentences);
    }
}
