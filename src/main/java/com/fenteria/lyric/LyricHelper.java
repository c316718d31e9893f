/*
 * Breaks lyric sentences into display lines that fit a pixel width, measuring with Paint and
 * avoiding breaks inside Latin words. getRealSentence is the entry point: it splits each sentence
 * recursively through installRealSentences, which uses getNextSentenceWordIndex to turn a
 * character break into a word break. It then rebalances the last two lines of each sentence and
 * numbers every line by its place in the flattened list. The other public methods search that list
 * by the original sentence index, which every line keeps: they return the lines of the current
 * sentence, count them, or find the line holding the current word. LyricSentence is a Sentence
 * that also records its place in that list.
 */
package com.fenteria.lyric;

import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <h1>LyricHelper</h1>
 * <p/>
 * 处理时间比较费，利用原有Paint方法获得布局后的歌词排列方式
 * <p/>
 */
public class LyricHelper {

    /**
     * 按显示宽度计算折行位置，若截断点落在英文单词中间，则向前退到单词开头
     *
     * @param str
     * @param dispWidth
     * @param paint
     * @return 折行位置，无法折行时返回-1
     */
    private int getLineBreakWordIndex(String str, int dispWidth, Paint paint) {
        // breakText gives how many characters fit (none for an empty line); if the text before the
        // last of them is narrower than the width, the break moves back one.
        int lineBreakWordIndex = paint.breakText(str, true, dispWidth, null);
        if (lineBreakWordIndex > 0 && paint.measureText(str.substring(0, lineBreakWordIndex - 1)) < dispWidth) {
            lineBreakWordIndex = lineBreakWordIndex - 1;
        } else if (lineBreakWordIndex > 0 && lineBreakWordIndex <= str.length()) {
            // If the shorter prefix does not fit, the code walks back over letters and hyphens to
            // the start of the Latin word. Example: "hello world" with a break count of 8 checks
            // 'o' and 'w', then stops at the space, index 5; it never goes below index 0.
            int i = lineBreakWordIndex - 1;
            char lastWord = str.charAt(i);
            while (isLetter(lastWord) && i > 0) {
                i--;
                lastWord = str.charAt(i);
            }
            lineBreakWordIndex = i;
        } else {
            // breakText fitted no characters, so the line cannot be broken.
            lineBreakWordIndex = -1;
        }
        return lineBreakWordIndex;
    }

    /**
     * 用[start, end)范围内的单词组成一个句子，范围为空时返回null
     *
     * @param wordList
     * @param start
     * @param end
     * @return LyricSentence
     */
    private LyricSentence getLyricSentence(List<Word> wordList, int start, int end) {
        // An empty range gives null, and callers check for it before using the result.
        if (start == end) {
            return null;
        }

        // subList is a view backed by wordList, so the new sentence shares its Word objects with
        // the source.
        List<Word> subList = wordList.subList(start, end);
        LyricSentence sentence = new LyricSentence();
        sentence.setWords(subList);
        // The content is the word contents joined, so summed word lengths line up with character
        // offsets in it.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < subList.size(); i++) {
            sb.append(subList.get(i).getContent());
        }
        sentence.setContent(sb.toString());
        return sentence;
    }

    /**
     * 根据显示宽度查找整句折行处最后一个单词的序号
     *
     * @param sentence
     * @param dispWidth
     * @param paint
     * @return 单词序号，无需折行时返回-1
     */
    private int getNextSentenceWordIndex(Sentence sentence, int dispWidth, Paint paint) {
        int lineBreakWordIndex = getLineBreakWordIndex(sentence.getContent(), dispWidth, paint);
        List<Word> wordList = sentence.getWords();
        if (lineBreakWordIndex > 0) {
            int lineBreakWordIndex2 = 0;
            // Adds up word lengths until the running end passes break + 1, then returns the word
            // before. Example: "ab", "cd", "ef" with break 3 reach 2, 4, then 6 > 4 at word 2, so
            // the result is 1. If no word passes, the result is -1.
            for (int i = 0; i < sentence.getWords().size(); i++) {
                lineBreakWordIndex2 += wordList.get(i).getContent().length();
                if (lineBreakWordIndex2 > lineBreakWordIndex + 1) {
                    return i - 1;
                }
            }
        }

        return -1;
    }

    private void installRealSentences(Sentence sentence, List<LyricSentence> lyricSentenceList, int dispWidth, Paint paint) {
        int realCount = getNextSentenceWordIndex(sentence, dispWidth, paint);
        // Results of 0 or below keep the sentence whole as one line.
        if (realCount > 0) {
            List<Word> wordList = sentence.getWords();
            LyricSentence subSentence = getLyricSentence(wordList, 0, realCount + 1);
            subSentence.setIndex(sentence.getIndex());
            if (subSentence != null && subSentence.getWords().size() > 0 && !TextUtils.isEmpty(subSentence.getContent())) {
                lyricSentenceList.add(subSentence);
            }
            // The rest after the break is split again recursively, and every line produced keeps
            // the original sentence index.
            subSentence = getLyricSentence(wordList, realCount + 1, wordList.size());
            if (subSentence != null && subSentence.getWords().size() > 0 && !TextUtils.isEmpty(subSentence.getContent())) {
                subSentence.setIndex(sentence.getIndex());
                installRealSentences(subSentence, lyricSentenceList, dispWidth, paint);
            }
        } else {
            // Wraps the unsplit sentence, sharing its words, content and index.
            lyricSentenceList.add(new LyricSentence(sentence));
        }
    }

    public static boolean isLetter(char c) {
        // Only ASCII letters and the hyphen count as word characters; the pattern is compiled
        // again on every call.
        String regex = "[a-zA-Z\\-]";
        return Pattern.matches(regex, c + "");
    }


    /**
     * 根据当前句子序号获取当前显示的句子清单
     *
     * @param lyric
     * @param lyricSentenceList
     * @return
     */
    public List<LyricSentence> getCurrentShowSentenceList(LyricData lyric, List<LyricSentence> lyricSentenceList) {
        // Keeps the list order, so the lines come back top to bottom.
        List<LyricSentence> nextList = new ArrayList<LyricSentence>();
        for (int i = 0; i < lyricSentenceList.size(); i++) {
            LyricSentence tmpSentence = lyricSentenceList.get(i);
            if (tmpSentence.getIndex() == lyric.getCurrentSentenceIndex()) {
                nextList.add(tmpSentence);

            }
        }

        return nextList;
    }

    /**
     * 按显示宽度将所有句子折行，并把每句最后两行的单词重新平均分配
     *
     * @param lyric
     * @param dispWidth
     * @param paint
     * @return List<LyricSentence>
     */
    public List<LyricSentence> getRealSentence(LyricData lyric, int dispWidth, Paint paint) {
        List<LyricSentence> result = new ArrayList<LyricHelper.LyricSentence>();
        Iterator<Sentence> iterator = lyric.getAllSentences().iterator();
        while (iterator.hasNext()) {
            Sentence originSentence = iterator.next();
            List<LyricSentence> rsList = new ArrayList<LyricSentence>();
            installRealSentences(originSentence, rsList, dispWidth, paint);

            // Merges the last two lines and splits them in half by word count, not by width.
            // Example: 7 and 2 words make 9, so the first line gets words 0 to 3 and the second
            // gets words 4 to 8.
            if (rsList.size() > 1) {
                LyricSentence s1 = rsList.remove(rsList.size() - 2);
                LyricSentence s2 = rsList.remove(rsList.size() - 1);
                List<Word> wordList = new ArrayList<Word>();
                wordList.addAll(s1.getWords());
                wordList.addAll(s2.getWords());
                LyricSentence first = getLyricSentence(wordList, 0, wordList.size() / 2);
                first.setIndex(s1.getIndex());
                LyricSentence second = getLyricSentence(wordList, wordList.size() / 2, wordList.size());
                second.setIndex(s2.getIndex());
                rsList.add(first);
                rsList.add(second);
            }

            result.addAll(rsList);
        }

        // realIndex is the line's position in the flattened result, which stays unique even when
        // several lines share one sentence index.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setRealindex(i);
        }

        return result;
    }

    /**
     * @param lyricSentenceList
     * @param index             句子id
     * @return int
     */
    public int getSentennceLineNum(List<LyricSentence> lyricSentenceList, int index) {
        // Counts how many display lines one sentence id was wrapped into.
        int lineNum = 0;

        for (int i = 0; i < lyricSentenceList.size(); i++) {
            LyricSentence tmpSentence = lyricSentenceList.get(i);
            if (tmpSentence.getIndex() == index) {
                lineNum++;
            }
        }

        return lineNum;
    }

    public LyricSentence getShowLyricSentence(LyricData lyric, List<LyricSentence> lyricSentenceList) {
        int showLyricSentenceIndex = getShowLyricSentenceIndex(lyric, lyricSentenceList);
        // A missing match gives null instead of a list lookup.
        return showLyricSentenceIndex < 0 ? null : lyricSentenceList.get(showLyricSentenceIndex);
    }


    /**
     * 根据当前句子和单词序号查找正在显示的行，找不到时返回-1
     *
     * @param lyric
     * @param lyricSentenceList
     * @return int
     */
    public int getShowLyricSentenceIndex(LyricData lyric, List<LyricSentence> lyricSentenceList) {
        int index = lyric.getCurrentSentenceIndex();
        int currentWordIndex = lyric.getCurrentWordIndex();
        // Counts the words on earlier lines of the same sentence, so a line matches when the
        // current word falls in its range. Example: lines of 4 and 5 words with current word 6:
        // the first line covers 0 to 3, then the second covers 4 to 8 and is returned.
        int lastWordIndex = 0;

        for (int i = 0; i < lyricSentenceList.size(); i++) {
            LyricSentence tmpSentence = lyricSentenceList.get(i);
            if (tmpSentence.getIndex() == index) {
                if ((lastWordIndex + tmpSentence.getWords().size() - 1) >= currentWordIndex) {
                    return i;
                } else {
                    lastWordIndex += tmpSentence.getWords().size();
                }
            }
        }

        return -1;
    }


    /**
     * <h1>LyricSentence</h1>
     */
    public static class LyricSentence extends Sentence {
        private static final long serialVersionUID = 9205978323489025534L;
        private int realIndex = 0;

        public LyricSentence() {
        }

        /**
         * Shares the source's word list, content and index; realIndex stays 0 until
         * getRealSentence assigns it.
         */
        public LyricSentence(Sentence sentence) {
            setIndex(sentence.getIndex());
            setWords(sentence.getWords());
            setContent(sentence.getContent());
        }

        public int getRealIndex() {
            return realIndex;
        }

        public void setRealindex(int realIndex) {
            this.realIndex = realIndex;
        }
    }
}
