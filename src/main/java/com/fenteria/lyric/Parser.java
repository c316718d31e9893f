/*
 * Turns timed lyric text into a Lyric of Sentences, each split into Words with start times and
 * spans. Lines come from a file or a string; header tags are skipped or read for an offset and a
 * numeric key, and each time tag in a line yields its own Sentence. Sentences are then sorted by
 * time and given spans from the gap to the next one. The mIsLycx mode, set from the file
 * extension, chooses between reading per-word <a,b> tags scaled by the key and spreading a
 * sentence's span evenly over its characters.
 */
package com.fenteria.lyric;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 加载歌词匹配文件
 */
public final class Parser {
	private static final String TAG = "LyriceParser";
	/**
	 * Span in ms given to the final sentence, which has no following sentence to measure a gap
	 * from.
	 */
	private static final int LAST_SENTENCE_TIMESPAN = 4000;
	/**
	 * Accepts a run of digits, ':', '.', '-' and '|' (literal inside the class), including the
	 * empty string; used to tell a time tag from any other bracket.
	 */
	public static final Pattern pattern = Pattern.compile("([0-9|\\:|\\.|\\-])*");

	/**
	 * Adds up the spans of the sentence's words in an int.
	 */
	private int getLyrixSentenceTime(Sentence curSentence) {
		int lastSentenceTime = 0;
		for (Word word : curSentence.getWords()) {
			long diff = word.getTimespan();
			lastSentenceTime += diff;
		}
		return lastSentenceTime;
	}

	/**
	 * Reads one time tag whose inner text is lrcTemp[beginIdx, endIdx) and finds the lyric text
	 * after it. Returns null if the tag is not a time or if ']' is the last character. From the
	 * ']', it skips directly adjacent tags and blank gaps, then takes the text up to the next '['
	 * or line end, so in "[00:01.00][00:05.00]Hi" both tags get "Hi".
	 */
	private Sentence insertLyrics(String lrcTemp, int beginIdx, int endIdx) {
		if (beginIdx < 0 || endIdx < 0 || endIdx < beginIdx
				|| endIdx >= lrcTemp.length()) {
			return null;
		}
		Sentence bean = null;
		String sTemp = lrcTemp.substring(beginIdx, endIdx);
		Matcher matcher = pattern.matcher(sTemp);
		if (matcher.matches()) {
			bean = new Sentence();
			long time = parseTime(sTemp);
			bean.setTimestamp(time);
		} else {
			return null;
		}

		int indexTemp = endIdx;
		int nextTemp = beginIdx;
		while (indexTemp != -1 && nextTemp != -1) {
			nextTemp = lrcTemp.indexOf("[", indexTemp);
			if (nextTemp == -1) {
				// 200632<704,0>春<680,167>江<2527,168>花<1745,167>月<1169,167>夜<49305,765>[07:55.00]
				// last case indexTemp state
				sTemp = lrcTemp.substring(indexTemp + 1);
				if (sTemp != null) {
					// In word mode the text must hold <a,b> tags, otherwise insertWord leaves
					// content unset and processLyrics drops the sentence.
					if (mIsLycx) {
						insertWord(sTemp, bean);
					} else {
						bean.setContent(sTemp);
					}
				}
				break;
			}
			if (nextTemp == indexTemp + 1) {
				// it means [[mm:ss.fff]
				indexTemp = lrcTemp.indexOf("]", nextTemp);
				continue;
			}
			sTemp = lrcTemp.substring(indexTemp + 1, nextTemp);
			// Whitespace between two tags is not lyric text; jump to the end of the next tag and
			// keep looking.
			if (sTemp.trim().length() == 0) {
				indexTemp = lrcTemp.indexOf("]", nextTemp);
				continue;
			}

			if (mIsLycx) {
				insertWord(sTemp, bean);
			} else {
				bean.setContent(sTemp);
			}

			break;
		}
		return bean;
	}

	/**
	 * //<startTindex,endTindex>
	 */
	private void insertWord(String lrcStr, Sentence bean) {
		// Each <a,b> tag starts a Word whose text runs to the next '<' or line end; the sentence
		// content becomes the input with the tags removed. Without any '<' nothing is set, not
		// even content.
		int nextTemp = lrcStr.indexOf("<");
		if (nextTemp == -1) {
			return;
		}
		int lastIndex = lrcStr.lastIndexOf("<");

		String sTemp;
		ArrayList<Word> elementList = new ArrayList<Word>();
		String rlt = lrcStr;
		try {
			while (nextTemp != -1 && nextTemp <= lastIndex) {
				StringBuffer sb = new StringBuffer();
				// find content
				int endTemp = lrcStr.indexOf(">", nextTemp);
				int temp = lrcStr.indexOf(",", nextTemp);

				sTemp = lrcStr.substring(nextTemp, endTemp + 1);
				// replace removes every copy of this exact tag text from rlt, not only this one.
				rlt = rlt.replace(sTemp, "");
				try {
					int startT = Integer.valueOf(lrcStr.substring(nextTemp + 1,
							temp));
					int endT = Integer.valueOf(lrcStr.substring(temp + 1,
							endTemp));

					long timestamp = 0;
					int fade = 0;
					// a and b give a start of (a+b)/(2*mKey1) and a span of (a-b)/(2*mKey2) by
					// integer division, e.g. keys 1 and 1 with <300,100> give 200 and 100; a zero
					// key leaves that value 0.
					if (mKey1 != 0) {
						timestamp = (startT + endT) / (mKey1 * 2);
					}
					if (mKey2 != 0) {
						fade = (startT - endT) / (mKey2 * 2);
					}

					Word element = new Word();
					element.setTimestamp(timestamp);

					element.setTimespan(fade);

					int nextStart = lrcStr.indexOf("<", endTemp);
					if (nextStart == -1) {
						sb.append(lrcStr.substring(endTemp + 1));
					} else {
						sb.append(lrcStr.substring(endTemp + 1, nextStart));
					}

					element.setContent(sb.toString());

					element.setIndex(elementList.size());
					elementList.add(element);

					nextTemp = nextStart;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			bean.setWords(elementList);
			bean.setContent(rlt);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void insertWordLyric(String lrcStr, Sentence bean) {
		if (isEmpty(lrcStr)) {
			return;
		}

		ArrayList<Word> elementList = new ArrayList<Word>();
		// Integer division per character; if the text is longer than the span in ms, span is 0 and
		// every word starts at 0.
		long span = bean.getTimespan() / lrcStr.length();

		int charNum = 1;
		try {
			char[] ch = lrcStr.toCharArray();
			int index = 0;
			while (index < ch.length) {
				charNum = 1;
				// A run of ASCII letters or '-' becomes one word together with one following
				// whitespace char, while other characters stand alone; e.g. "ab c" with span 1000
				// gives "ab " at 0 for 3000 and "c" at 3000 for 1000.
				if (isLetter(ch[index])) {
					int innerIndex = index + 1;
					while (innerIndex < ch.length) {
						if (isLetter(ch[innerIndex])) {
							// next char is also letter
							charNum++;
							innerIndex++;
						} else {
							if (Character.isWhitespace(ch[innerIndex])) {
								charNum++;
							}
							break;
						}
					}
				}
				if (index + charNum > lrcStr.length()) {
					charNum = 1;
				}
				Word element = new Word();
				long startTime = index * span;
				element.setTimestamp(startTime);

				element.setTimespan(charNum * span);

				element.setContent(lrcStr.substring(index, index + charNum));

				element.setIndex(elementList.size());
				elementList.add(element);

				index += charNum;
			}

			bean.setWords(elementList);
			bean.setContent(lrcStr);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static boolean isEmpty(CharSequence str) {
		return ((str == null) || (str.length() == 0));
	}

	public static boolean isLetter(char ch) {
		String regex = "[a-zA-Z\\-]";
		String input = "" + ch;
		return Pattern.matches(regex, input);
	}

	/**
	 * Tens and units digits of the key from the key header line, used as divisors in insertWord.
	 */
	private int mKey1;
	private int mKey2;
	/**
	 * Set once the key header line is seen; in word mode, timed lines before it are skipped.
	 */
	private boolean isRealLrcx = false;

	/**
	 * Processes lines in order, so the key and offset lines change state only for lines after
	 * them. Returns null for a null or empty list.
	 */
	private Lyric parseLyrics(List<String> resultList) {
		Lyric lyrics = null;
		if (resultList == null || resultList.size() <= 0) {
			return null;
		}

		lyrics = new Lyric();
		List<Sentence> lyricsList = new ArrayList<>();

		for (int i = 0; i < resultList.size(); i++) {
			String oneLineLyricsStr = resultList.get(i);
			if (oneLineLyricsStr == null || oneLineLyricsStr.length() == 0) {
				continue;
			}
			// Prefix matches, so any tag starting with these letters is skipped, as is any line
			// not starting with '['.
			if (!oneLineLyricsStr.startsWith("[")
					|| oneLineLyricsStr.startsWith("[ver")
					|| oneLineLyricsStr.startsWith("[ti")
					|| oneLineLyricsStr.startsWith("[ar")
					|| oneLineLyricsStr.startsWith("[al")
					|| oneLineLyricsStr.startsWith("[by")
					|| oneLineLyricsStr.startsWith("[t_time")) {
				continue;
			}
			if (oneLineLyricsStr.startsWith("[kuwo")) {
				try {
					int index = oneLineLyricsStr.indexOf(":");
					int last = oneLineLyricsStr.indexOf("]");
					// The key text is read as octal and split into digits, e.g. "12" is 10, so
					// mKey1 = 1 and mKey2 = 0.
					int key = Integer.valueOf(oneLineLyricsStr.substring(
							index + 1, last), 8);
					mKey1 = key / 10;
					mKey2 = key % 10;
					isRealLrcx = true;
					Log.i(TAG, oneLineLyricsStr + mKey1 + "|" + mKey2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (oneLineLyricsStr.startsWith("[offset")) {
				try {
					int i1 = oneLineLyricsStr.indexOf(":");
					int i2 = oneLineLyricsStr.indexOf("]");
					// The offset is stored on the Lyric as given; timestamps here are not shifted
					// by it.
					int offset = Integer.valueOf(oneLineLyricsStr.substring(
							i1 + 1, i2));
					lyrics.setOffset(offset);
					Log.i(TAG, "offset: " + offset);
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (mIsLycx && !isRealLrcx) {
				continue;
			}
			// An entry can still hold several lines when parseLyric did not split it, so it is
			// split again before the tags are read.
			String[] resultListArray = oneLineLyricsStr.split("\n");
			for (int k = 0; k < resultListArray.length; k++) {
				String wOneLineLyricsStr = resultListArray[k];
				Collection<Sentence> sentences = processLyrics(wOneLineLyricsStr);
				if (sentences != null) {
					lyricsList.addAll(sentences);
				}
			}
		}

		// Insertion sort by timestamp; a sentence goes before any already placed with an equal
		// time, so among duplicates the later one in the input comes first.
		List<Sentence> insertList = new ArrayList<>();
		for (Sentence sentence : lyricsList) {
			if (insertList.size() == 0) {
				insertList.add(sentence);
				continue;
			}
			int insertPosition = 0;
			while (insertPosition < insertList.size()
					&& insertList.get(insertPosition).getTimestamp() < sentence
							.getTimestamp()) {
				insertPosition++;
			}
			insertList.add(insertPosition, sentence);
		}
		// set end time
		for (int i = 0; i < insertList.size() - 1; i++) {
			Sentence thiz = insertList.get(i);
			// Each sentence lasts until the next starts, e.g. 1000 then 3500 gives 2500; in even
			// mode the words are built only after this span is known.
			thiz.setTimespan((int) (insertList.get(i + 1).getTimestamp() - thiz
					.getTimestamp()));
			thiz.setIndex(i);
			if (!mIsLycx) {
				insertWordLyric(thiz.getContent(), thiz);
			}
		}

		// With no timed sentences, an empty Lyric comes back without a total timespan.
		if (insertList.isEmpty()) {
			lyrics.setSentences(insertList);
			return lyrics;
		}
		Sentence lastSentence = insertList.get(insertList.size() - 1);
		lastSentence.setIndex(insertList.size() - 1);
		lastSentence.setTimespan(LAST_SENTENCE_TIMESPAN);

		// The last sentence first gets 4000 ms so its words can be spread, then takes the sum of
		// their spans, which integer division can leave short, e.g. "abc" gets 3 × 1333 = 3999.
		if (!mIsLycx) {
			insertWordLyric(lastSentence.getContent(), lastSentence);
			lastSentence.setTimespan(getLyrixSentenceTime(lastSentence));
		}
		lyrics.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence
				.getTimespan()));
		lyrics.setSentences(insertList);
		for (int i = 0; i < insertList.size(); i++) {
			Sentence sentenceCurrent = insertList.get(i);
			List<Word> elementList = sentenceCurrent.getWords();
			if (elementList == null) {
				continue;
			}
			int size = elementList.size();
			if (size < 1) {
				continue;
			}
			// Each word but the last gets the gap to the next word's start, replacing the span set
			// while parsing; the last keeps its parsed span.
			for (int j = 0; j < size - 1; j++) {
				Word curWord = elementList.get(j);
				curWord.setTimespan((int) (elementList.get(j + 1)
						.getTimestamp() - curWord.getTimestamp()));
			}
		}
		return lyrics;
	}

	/**
	 * Converts "mm:ss.fff" to ms, scaling a 1- or 2-digit fraction, e.g. "01:02.5" gives 62500 and
	 * "01:02.05" gives 62050; more than 3 fraction digits count as 0 ms, text with no ':' gives 0,
	 * and a bad number keeps the parts parsed before it.
	 */
	private long parseTime(String sTemp) {
		int timeMin = 0;
		int timeSecond = 0;
		int timeMillis = 0;
		int index = sTemp.indexOf(":");
		try {
			if (index != -1) {
				timeMin = Integer.parseInt(sTemp.substring(0, index));
				int indexMilli = sTemp.indexOf(".");
				if (indexMilli != -1) {
					timeSecond = Integer.parseInt(sTemp.substring(index + 1,
							indexMilli));
					String sMilli = sTemp.substring(indexMilli + 1);
					switch (sMilli.length()) {
					case 1:
						timeMillis = Integer.parseInt(sMilli.substring(0, 1)) * 100;
						break;
					case 2:
						timeMillis = Integer.parseInt(sMilli.substring(0, 2)) * 10;
						break;
					case 3:
						timeMillis = Integer.parseInt(sMilli.substring(0, 3));
						break;
					default:
						timeMillis = 0;
						break;
					}
				} else {
					timeSecond = Integer.parseInt(sTemp.substring(index + 1));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return (timeMin * 60 + timeSecond) * 1000 + timeMillis;
	}

	private boolean mIsLycx = true;

	/**
	 * Returns one Sentence per time tag with text in the line. With a single '[' a failed or empty
	 * result gives null rather than an empty list; with several, each '[' is tried left to right
	 * and an empty list may come back.
	 */
	private Collection<Sentence> processLyrics(String oneLineLyricsStr) {
		ArrayList<Sentence> lyricInfoList = null;
		int firstIdx = oneLineLyricsStr.indexOf("[");
		if (firstIdx == -1) {
			return null;
		}
		lyricInfoList = new ArrayList<Sentence>();

		int lastIdx = oneLineLyricsStr.lastIndexOf("[");
		if (firstIdx == lastIdx) {
			int beginIdx = firstIdx + 1;
			try {
				int endIdx = oneLineLyricsStr.indexOf("]");
				Sentence bean = insertLyrics(oneLineLyricsStr, beginIdx, endIdx);
				if (bean == null || isEmpty(bean.getContent())) {
					lyricInfoList = null;
				} else {
					lyricInfoList.add(bean);
				}
			} catch (Exception e) {
				Log.w(TAG, "lyrics invalid, parse failed");
				e.printStackTrace();
			}
		} else {
			while (firstIdx != -1 && firstIdx <= lastIdx) {
				int endIdx = oneLineLyricsStr.indexOf("]", firstIdx);
				Sentence bean = insertLyrics(oneLineLyricsStr, firstIdx + 1,
						endIdx);
				if (bean != null && !isEmpty(bean.getContent())) {
					lyricInfoList.add(bean);
				}
				firstIdx = oneLineLyricsStr.indexOf("[", firstIdx + 1);
			}
		}
		return lyricInfoList;
	}

	/**
	 * 读取歌词文件
	 */
	public Lyric parseLyricFile(File file) {
		// Returns null on any failure, including a missing file, since errors from readLyricsFile
		// are only printed.
		Lyric lyrics = null;
		try {
			lyrics = readLyricsFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lyrics;
	}

	/**
	 * 解析歌词文本
	 */
	public Lyric parseLyric(String lyric) {
		Lyric lyrics = null;
		List<String> resultList = new ArrayList<String>();

		// Splits only at newlines that follow ']', so a line not ending in ']' stays joined to the
		// next one until parseLyrics splits it again.
		String[] reader = lyric.split("(?<=\\])\r?\n");
		for (int i = 0; i < reader.length; i++) {
			String line = reader[i];
			resultList.add(line);
		}

		lyrics = parseLyrics(resultList);
		return lyrics;
	}

	/**
	 * 读取歌词文件
	 */
	public Lyric readLyricsFile(String path) throws Exception {
		Lyric lyrics = null;
		// Only paths ending in "lrcx" (any case) turn on word-tag parsing. parseLyric keeps the mode from the
		// last file read, which starts as true.
		mIsLycx = path.toLowerCase().endsWith("lrcx");
		// Read as UTF-8 one line at a time; readLine strips line endings, so each entry is one
		// line.
		List<String> resultList = new ArrayList<String>();
		File f = new File(path);
		FileInputStream inputStream = new FileInputStream(f);
		InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
		BufferedReader bufferedReader = new BufferedReader(reader, 1024);

		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				String[] lineList = line.split("]\n");
				for (int i = 0; i < lineList.length; i++) {
					String elem = lineList[i];
					resultList.add(elem);
				}
				// Cleared on every line read, so key state from an earlier parse does not carry
				// over; parseLyrics sets it again when it meets the key line.
				isRealLrcx = false;
			}

			lyrics = parseLyrics(resultList);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Readers are closed even when parsing throws; exceptions other than IOException reach
			// the caller.
			bufferedReader.close();
			reader.close();
			inputStream.close();
		}

		if (lyrics != null) {
			// Records on the Lyric which mode this parse used.
			lyrics.setIsLycx(mIsLycx);
		}
		return lyrics;
	}
}
