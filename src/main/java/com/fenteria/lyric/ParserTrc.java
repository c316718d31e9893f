/*
 * Parses timed lyric text into a Lyric in one of two modes held in mIsLycx. In word-tagged mode
 * each sentence's text carries '<ms>' spans per word; in plain mode words are made by splitting
 * the text and sharing the sentence's time evenly. readLyricsFile picks the mode from the file
 * name, reads UTF-8 lines and passes them to parseLyrics, and parseLyric does the same for a
 * string. parseLyrics skips tag lines, reads [offset] and sends other lines to processLyrics,
 * which makes one Sentence per bracketed time through insertLyrics. Sentences are then sorted,
 * given spans from the gaps between them, and their word spans are adjusted.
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
import java.util.regex.Pattern;

public final class ParserTrc {
	private static final String TAG = "LyriceParser";
	

	/**
	 * Accepts bracket text made only of digits, ':', '.', '-' or '|'; an empty string also
	 * matches.
	 */
	public static final Pattern pattern=Pattern.compile("([0-9|\\:|\\.|\\-])*");
	/**
	 * Set true by parseLyrics for each line it keeps and reset to false after each line read by
	 * readLyricsFile.
	 */
	private boolean isRealLrcx=false;
	/**
	 * True selects word-tagged parsing in insertLyrics and parseLyrics; readLyricsFile sets it
	 * from the file name.
	 */
	private boolean mIsLycx = true;


	/**
	 * 计算句子中所有词的 timespan 之和
	 */
	private int getLyrixSentenceTime(Sentence sentence) {
		int total = 0;
		List<Word> words = sentence.getWords();
		for (Word w : words) {
			total = (int) (total + w.getTimespan());
		}
		return total;
	}
	
	private Sentence insertLyrics(String sentenceString, int tsBegin, int tsEnd) {
		Sentence sentence = null;
		// Returns null when a bracket position is missing or reversed, or when ']' is the line's
		// last character so no text follows.
		if (tsBegin < 0 || tsEnd < 0 || tsEnd < tsBegin || tsEnd >= sentenceString.length()) {
			return sentence;
		}

		String timeStr = sentenceString.substring(tsBegin, tsEnd);
		if (!pattern.matcher(timeStr).matches()) {
			return sentence;
		}

		sentence = new Sentence();
		sentence.setTimestamp(Long.valueOf(parseTime(timeStr)));
		String contentString;
		int nextTsStart = tsBegin;
		int nextTsEnd = tsEnd;
		// Walks forward over brackets that follow each other directly or with only whitespace
		// between, so '[00:01.00][00:05.00]text' gives 'text' to both times when processLyrics
		// calls this once per '['.
		while (nextTsEnd != -1 && nextTsStart != -1) {
			nextTsStart = sentenceString.indexOf("[", nextTsEnd);
			if (nextTsStart == -1) {// 最后一个 ] 之后的内容
				contentString = sentenceString.substring(nextTsEnd + 1);
				if (contentString != null) {
					if (mIsLycx) {
						insertWord(contentString, sentence);
					} else {
						sentence.setContent(contentString);
					}
				}
				break;
			} else if (nextTsStart == nextTsEnd + 1) {// [a][c]
				nextTsEnd = sentenceString.indexOf("]", nextTsStart);
			} else {
				// Text stops at the next '[', so '[00:01.00]a[00:02.00]b' gives 'a' here; the
				// second time gets 'b' on its own call.
				contentString = sentenceString.substring(nextTsEnd + 1, nextTsStart);
				if (contentString.trim().length() == 0) {// [a] [b][c] : []
					nextTsEnd = sentenceString.indexOf("]", nextTsStart);// []处理
					continue;
				}
				if (mIsLycx) {
					insertWord(contentString, sentence);
				} else {
					sentence.setContent(contentString);
				}
				break;
			}
		}

		return sentence;
	}
	/**
	 * 将复制歌词字符串转化为词信息
	 */

	private void insertWord(String sentenceContentStr, Sentence outSentence) {
		// Each '<n>' starts a word lasting n ms whose text runs to the next '<': '<300>Hel<200>lo'
		// gives 'Hel' at 0 for 300, 'lo' at 300 for 200, and sentence text 'Hello'. Text before
		// the first '<' stays in the sentence text but in no word, and a non-numeric span ends the
		// loop, keeping the words made so far.
		int startIndex = sentenceContentStr.indexOf("<");
		int lastStartIndex = sentenceContentStr.lastIndexOf("<");
		if (startIndex != -1) {
			ArrayList<Word> wordList = new ArrayList<Word>();// 句子中所有的词信息
			int tsStart = 0;
			String sentenceContentStrWoTime = sentenceContentStr;
			try {
				while (startIndex != -1 && startIndex <= lastStartIndex) {
					StringBuffer contentBuffer = new StringBuffer();
					int endIndex = sentenceContentStr.indexOf(">", startIndex);
					String replaceStr = sentenceContentStr.substring(startIndex, endIndex + 1);
					sentenceContentStrWoTime = sentenceContentStrWoTime.replace(replaceStr, "");
					try {
						int tspan = Integer.valueOf(sentenceContentStr.substring(startIndex + 1, endIndex));

						Word word = new Word();
						word.setTimestamp(Long.valueOf(tsStart));
						word.setTimespan(tspan);

						int nextStartIndex = sentenceContentStr.indexOf("<", endIndex);
						if (nextStartIndex == -1) {
							contentBuffer.append(sentenceContentStr.substring(endIndex + 1));
						} else {
							contentBuffer.append(sentenceContentStr.substring(endIndex + 1, nextStartIndex));
						}

						word.setContent(contentBuffer.toString());
						word.setIndex(wordList.size());
						wordList.add(word);// 词列表

						startIndex = nextStartIndex;
						tsStart = tsStart + tspan;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}

				}
				outSentence.setWords(wordList);
				outSentence.setContent(sentenceContentStrWoTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 将歌词字符串按字符平均分配时间，转化为词信息
	 */

	private void insertWordLyric(String contentString, Sentence outSentence) {
		if (isEmpty(contentString)) {
			return;
		}
		ArrayList<Word> wordList = new ArrayList<Word>();// 句子中所有的词信息
		int len = contentString.length();
		// Sentence span divided by character count, truncated: a 600 ms sentence 'Hi you' gives
		// 100 ms per character; empty text returned early, so len is never 0.
		long avgTimespan = outSentence.getTimespan() / len;
		try {
			char[] charArray = contentString.toCharArray();
			int k;
			for (int j = 0; j < charArray.length; j += k) {
				k = 1;
				// A run of letters and hyphens becomes one word, taking one following whitespace
				// character if present; any other character is a word alone. For 'Hi you' this
				// gives 'Hi ' at 0 for 300 ms and 'you' at 300 for 300 ms.
				if (isLetter(charArray[j])) {
					for (int m = j + 1; m < charArray.length; m++) {
						if (isLetter(charArray[m])) {
							k++;
						} else {
							if (Character.isWhitespace(charArray[m]))
								k++;
							break;
						}
					}
				}
				if (j + k > contentString.length()) {
					k = 1;
				}// 防止越界

				Word word = new Word();
				// Timestamps are offsets from the sentence start, based on character position.
				word.setTimestamp(Long.valueOf(j * avgTimespan));
				word.setTimespan(k * avgTimespan);
				word.setContent(contentString.substring(j, j + k));
				word.setIndex(wordList.size());
				wordList.add(word);
			}
			outSentence.setWords(wordList);
			outSentence.setContent(contentString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isEmpty(CharSequence str) {
		return (str == null || str.length() == 0);
	}

	public static boolean isLetter(char ch) {
		// a-z, A-Z, -
		return Pattern.matches("[a-zA-Z\\-]", ch + "");
	}
	/**
	 * 解析lyrics集合，包括句子，词
	 */

	private Lyric parseLyrics(List<String> lineList) {
		Lyric lyric;
		if (lineList == null || lineList.size() <= 0) {
			lyric = null;
		} else {
			lyric = new Lyric();
			List<Sentence> lyricsSentenceList = new ArrayList<Sentence>();// 存放每句的歌词
			String line;
			
			// Lines not starting with '[' are ignored as well as the tag lines.
			for (int lineOfFile = 0; lineOfFile < lineList.size(); lineOfFile++) {
				line = lineList.get(lineOfFile);
				// skip tag lines
				if (line != null && line.length() != 0 && line.startsWith("[")
						&& !line.startsWith("[ti") && !line.startsWith("[ar")
						&& !line.startsWith("[al") && !line.startsWith("[ly")
						&& !line.startsWith("[mu") && !line.startsWith("[ma")
						&& !line.startsWith("[pu") && !line.startsWith("[by")
						&& !line.startsWith("[total")) {
					
					isRealLrcx=true;
					// '[offset:500]' sets the lyric offset to 500; a value that is not an integer
					// is printed and ignored.
					if (line.startsWith("[offset")) {
						try {
							int colonIndex = line.indexOf(":");
							int bracketIndex = line.indexOf("]");
							int offset = Integer.valueOf(line.substring(colonIndex + 1, bracketIndex));
							lyric.setOffset(offset);
							Log.i(TAG, "offset: " + offset);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (!mIsLycx || isRealLrcx) {
						String[] contentLines = line.split("\n");
						for (int lineNum = 0; lineNum < contentLines.length; lineNum++) {
							Collection<Sentence> sentences = processLyrics(contentLines[lineNum]);
							if (sentences != null) {
								lyricsSentenceList.addAll(sentences);
							}
						}
					}
				}
			}

			// sort sentence list by ts
			List<Sentence> sortedSentenceList = new ArrayList<Sentence>();
			for (Sentence aSentence : lyricsSentenceList) {
				if (sortedSentenceList.size() == 0) {
					sortedSentenceList.add(aSentence);
				} else {
					// Insertion sort by start: a new sentence goes before the first one not
					// earlier, so equal starts end up in reverse input order.
					int position = 0;
					while (position < sortedSentenceList.size() && sortedSentenceList.get(position).getTimestamp() < aSentence.getTimestamp()) {
						position++;
					}
					sortedSentenceList.add(position, aSentence);
				}
			}
			if (sortedSentenceList.size() == 0) {
				return null;
			}

			// Span is always replaced by the gap to the next sentence, and must be set before
			// insertWordLyric divides it among characters.
			for (int j = 0; j < sortedSentenceList.size() - 1; j++) {
				Sentence thisSentence = sortedSentenceList.get(j);
				thisSentence.setTimespan((int) (sortedSentenceList.get(j + 1).getTimestamp() - thisSentence.getTimestamp()));// 计算句子的显示持续时间
				thisSentence.setIndex(j);// 在lyric中的位置

				if (!mIsLycx) {
					insertWordLyric(thisSentence.getContent(), thisSentence);// 词间隔=保持时间/字符串长度,分割后的词存入sentence中，lrc需要设置sentence的显示持续时间，lycx采用原有数据，不需要设置
				}
			}
			Sentence lastSentence = sortedSentenceList.get(sortedSentenceList.size() - 1);
			lastSentence.setIndex(sortedSentenceList.size() - 1);
			// The last sentence has no successor, so it gets the fixed 4000 ms; in plain mode this
			// is spread over its characters, then replaced by the sum of word spans, which
			// truncation can make smaller: 7 characters give 571 each, 3997 in all.
			lastSentence.setTimespan(LAST_SENTENCE_TIMESPAN);
			
			if (!mIsLycx) {
				insertWordLyric(lastSentence.getContent(), lastSentence);
				lastSentence.setTimespan(getLyrixSentenceTime(lastSentence));
			}
			lyric.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence.getTimespan()));
			lyric.setSentences(sortedSentenceList);
			
			// 每个词的间隔取到下一个词开始的时间差
			for(int k=0;k<sortedSentenceList.size();k++){
				Sentence currentSentence = sortedSentenceList.get(k);
				List<Word> words = currentSentence.getWords();
				if (words != null && words.size() >= 1) {
					// Word timestamps were built by adding spans, so each gap equals the earlier
					// word's span in both modes; the last word of a sentence keeps its own span.
					for(int m = 0 ; m < words.size()-1 ;m++) {
						words.get(m).setTimespan((int) (words.get(m + 1).getTimestamp() - words.get(m).getTimestamp()));
					}
				}
			}
		}
		return lyric;
	}
	
	private long parseTime(String timeStr) {
		// Reads m:ss or m:ss.f with one to three fraction digits, '02:05.3' giving 125300; text
		// without ':' gives 0. On a bad number, parts parsed before the failure are kept, so
		// '01:xx' gives 60000.
		int secondSeparatorIndex = timeStr.indexOf(":");
		int minutes = 0;
		int seconds = 0;
		int milliSeconds = 0;
		if (secondSeparatorIndex != -1) {
			try {
				minutes = Integer.parseInt(timeStr.substring(0, secondSeparatorIndex));
				int msSeparatorIndex = timeStr.indexOf(".");
				if (msSeparatorIndex != -1) {
					seconds = Integer.parseInt(timeStr.substring(secondSeparatorIndex + 1, msSeparatorIndex));
					String msStr = timeStr.substring(msSeparatorIndex + 1);
					int msStrLen = msStr.length();
					switch (msStrLen) {
					case 1:
						milliSeconds = Integer.parseInt(msStr.substring(0, 1)) * 100;
						break;
					case 2:
						milliSeconds = Integer.parseInt(msStr.substring(0, 2)) * 10;
						break;
					case 3:
						milliSeconds = Integer.parseInt(msStr.substring(0, 3));
						break;
					default:
						milliSeconds = 0;
						break;
					}
				} else {
					seconds = Integer.parseInt(timeStr.substring(secondSeparatorIndex + 1));
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return (minutes * 60 + seconds) * 1000 + milliSeconds;
	}
	
	/**
	 * 解析一行歌词，返回其中的句子集合
	 */
	private Collection<Sentence> processLyrics(String oneLineLyricsStr) {
		Collection<Sentence> sentenceList;
		// No '[' gives null; a single '[' also gives null when its sentence is missing or has no
		// text, while a line with several gives a list that may be empty.
		int startIndex = oneLineLyricsStr.indexOf("[");
		int lastStartIndex = oneLineLyricsStr.lastIndexOf("[");
		if (startIndex == -1) {
			sentenceList = null;
		} else {
			sentenceList = new ArrayList<Sentence>();

			if (startIndex == lastStartIndex) {
				// only one [
				try {
					int begin = startIndex + 1;
					int end = oneLineLyricsStr.indexOf("]");
					Sentence sentence = insertLyrics(oneLineLyricsStr, begin, end);
					if (sentence != null && !isEmpty(sentence.getContent())) {
						sentenceList.add(sentence);
					} else {
						sentenceList = null;
					}
				} catch (Exception e) {
					Log.w(TAG, "lyrics invalid, parse failed");
					e.printStackTrace();
				}
			} else {// several [ in one line
				// Each '[' is tried as a time; a bracket holding anything else is rejected by
				// insertLyrics and skipped.
				while (startIndex != -1 && startIndex <= lastStartIndex) {
					int end = oneLineLyricsStr.indexOf("]", startIndex);
					Sentence sentence = insertLyrics(oneLineLyricsStr, startIndex + 1, end);
					if (sentence != null && !isEmpty(sentence.getContent())) {
						sentenceList.add(sentence);
					}
					startIndex = oneLineLyricsStr.indexOf("[", startIndex + 1);
				}
			}

		}
		return sentenceList;
	}
	
	/**
	 * Returns null on any exception, including a missing file, which readLyricsFile throws.
	 */
	public Lyric parseLyricFile(File file){
		Lyric lyric=null;
		try {
			lyric=readLyricsFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lyric;
	}
	
	public Lyric parseLyric(String trcStr){
		ArrayList<String> lineList = new ArrayList<String>();
		// Splits at "]\n" or "]\r\n", keeping that ']'. mIsLycx is not set here and keeps its
		// current value, true unless readLyricsFile changed it.
		String[] splits=trcStr.split("(?<=\\])\r?\n");
		for(int i=0;i<splits.length;i++){
			lineList.add(splits[i]);
		}
		return parseLyrics(lineList);
	}
	
	
	public Lyric readLyricsFile(String filePath) throws Exception {
		// Any path ending in "trc", in any case, selects word-tagged mode; everything else is
		// treated as plain LRC.
		mIsLycx = filePath.toLowerCase().endsWith("trc");
		// read file
		ArrayList<String> lineList = new ArrayList<String>();
		
		FileInputStream fs = null;
		InputStreamReader isr = null;
		BufferedReader bfr = null;
		String str=null;
		fs = new FileInputStream(filePath);
		isr = new InputStreamReader(fs, "utf-8");
		bfr = new BufferedReader(isr,1024);
		try {
			while ((str = bfr.readLine()) != null) {
				String[] splits=str.split("]\n");
				for(int i=0;i<splits.length;i++){
					lineList.add(splits[i]);
				}
				isRealLrcx=false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally{
			bfr.close();
			isr.close();
			fs.close();
		}
		Lyric lyric = parseLyrics(lineList);
		if (lyric != null) {
			// Records the mode on the result, so callers can tell whether word spans came from
			// '<n>' tags or from even splitting.
			lyric.setIsLycx(mIsLycx);
		}
		
		bfr.close();
		isr.close();
		fs.close();
		return lyric;
	}
	
	
	/**
	 * Display time in ms given to the last sentence, which has no next start to measure against.
	 */
	private static final int LAST_SENTENCE_TIMESPAN = 4000;

}
