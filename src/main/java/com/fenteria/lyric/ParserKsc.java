/*
 * Turns a karaoke script, read as UTF-8 lines, into a Lyric of timed sentences and words.
 * parseLyricFile reads every line and hands the list to parseLyrics. parseLyrics keeps only
 * trimmed lines starting with karaoke.add and turns each into a Sentence through processSentence.
 * It then orders the sentences by start time and trims each span so it ends no later than the next
 * sentence begins. processSentence pulls four quoted fields from inside the outer parentheses
 * (start time, end time, text, comma-separated word spans), and word timestamps are offsets from
 * the sentence start.
 */
package com.fenteria.lyric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserKsc {
	/**
	 * One character: a digit, ASCII letter or underscore here starts a word that runs to the next
	 * space.
	 */
	private static final String englishWordPattern="[0-9A-Za-z_]";
	
	/**
	 * Captures four single-quoted fields separated by commas with optional spaces: start time, end
	 * time, text and the list of word spans.
	 */
	private static final Pattern chunkPattern=Pattern.compile(
			"'(.+)'\\s*,\\s*" +
			"'(.+)'\\s*,\\s*" +
			"'(.+)'\\s*,\\s*" +
			"'(.+)'");
	
	/**
	 * Returns null when the file cannot be read or holds no usable karaoke.add line; read errors
	 * are printed, not thrown.
	 */
	public Lyric parseLyricFile(File file){
		Lyric lyric=null;
		FileInputStream fs = null;
		InputStreamReader isr = null;
		BufferedReader bfr = null;
		try {
			ArrayList<String> lineList = new ArrayList<String>();
			fs = new FileInputStream(file.getPath());
			isr = new InputStreamReader(fs, "utf-8");
			bfr = new BufferedReader(isr, 1024);
			String str = null;

			while ((str = bfr.readLine()) != null) {
				lineList.add(str);
			}
			lyric=parseLyrics(lineList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs whether or not reading failed; each handle is checked for null because opening may
		// have stopped partway.
		try {
			if(bfr!=null){
				bfr.close();
			}
			if(isr!=null){
				isr.close();
			}
			if(fs!=null){
				fs.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lyric;
	}

	
	private Lyric parseLyrics(List<String> lineList) {
		Lyric lyric;
		if (lineList == null || lineList.size() <= 0) {
			lyric = null;
		} else {
			lyric = new Lyric();
			List<Sentence> lyricsSentenceList = new ArrayList<Sentence>();
			for (int lineOfFile = 0; lineOfFile < lineList.size(); lineOfFile++) {
				String line = lineList.get(lineOfFile).trim();
				if ((line != null && line.length() != 0) && line.startsWith("karaoke.add")) {
					Sentence sentence = processSentence(line);
					if (sentence != null) {
						lyricsSentenceList.add(sentence);
					}
				}
			}
			List<Sentence> sortedSentenceList = new ArrayList<Sentence>();
			for (Sentence aSentence : lyricsSentenceList) {
				if (sortedSentenceList.size() == 0) {
					sortedSentenceList.add(aSentence);
				} else {
					int position = 0;
					// Insertion sort: a new sentence goes before the first one whose start is not
					// earlier, so equal starts end up in reverse input order; starts 5, 3, 5
					// become 3, second 5, first 5.
					while (position < sortedSentenceList.size() && sortedSentenceList.get(position).getTimestamp() < aSentence.getTimestamp()) {
						position++;
					}
					sortedSentenceList.add(position, aSentence);
				}
			}

			if (sortedSentenceList.size() == 0) {
				lyric = null;
			} else {
				for (int j = 0; j < sortedSentenceList.size() - 1; j++) {
					Sentence thisSentence = sortedSentenceList.get(j);
					int sentenceTimespan = (int) (sortedSentenceList.get(j + 1).getTimestamp() - thisSentence.getTimestamp());
					// Only shortens: a sentence at 1000 ms spanning 3000 ms, followed by one at
					// 2500 ms, gets 1500; a shorter span is kept.
					if (thisSentence.getTimespan() > sentenceTimespan) {
						thisSentence.setTimespan(sentenceTimespan);
					}
					thisSentence.setIndex(j);
				}
				// The last sentence keeps its own span, so the lyric's total is its start plus
				// that span.
				Sentence lastSentence = sortedSentenceList.get(sortedSentenceList.size() - 1);
				lastSentence.setIndex(sortedSentenceList.size() - 1);
				lyric.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence.getTimespan()));
				lyric.setSentences(sortedSentenceList);
			}
		}
		return lyric;
	}
	
	private Sentence processSentence(String oneLineLyricStr) {
		Sentence newSentence;
		// First '(' and last ')' are used, so parentheses inside the quoted fields stay in the
		// captured part.
		int startPos = oneLineLyricStr.indexOf('(');
		int endPos = oneLineLyricStr.lastIndexOf(')');

		if (startPos < 0 || endPos < 0) {
			newSentence = null;
		} else {
			String valuableStr=oneLineLyricStr.substring(startPos+1, endPos);
			Matcher matcher=chunkPattern.matcher(valuableStr);
			if(!matcher.find()||matcher.groupCount()<4){
				newSentence=null;
			}else{
				long startTs=parseTime(matcher.group(1));
				long endTs=parseTime(matcher.group(2));
				// parseTime gives -1 on a bad number, so a failed start time, or an end before the
				// start, drops the line.
				if(endTs<startTs||startTs<0){
					newSentence=null;
				}else{
					newSentence=new Sentence();
					newSentence.setTimestamp(startTs);
					newSentence.setTimespan((int)(endTs-startTs));
					String content=matcher.group(3);
					
					// A parenthesized piece in the text is cut out and later put in front of the
					// word found at its old position: 'ab(x)c' leaves content 'abc', and the word
					// starting at index 2 becomes '(x)c'.
					int startIndex = content.indexOf('(');
					int endIndex = content.lastIndexOf(')');
					String addWord="";
					boolean hasAddWord=false;
					if( startIndex>=0 && endIndex>startIndex){
						hasAddWord=true;
						addWord=content.substring(startIndex, endIndex+1);
						content=content.replace(addWord, "");
					}
					// '[ ]' in the text stands for a space.
					content=content.replace("[ ]", " ");
					boolean hasSpace=content.contains(" ");
					StringBuilder newContent=new StringBuilder();
					// Each entry is one word's span in ms; the loop stops when these run out, so
					// extra characters are dropped, and an entry that is not an integer gives a
					// span of 0.
					String[] tspans=matcher.group(4).split("\\s*,\\s*");
					
					int wordCount=0;
					long totalwordTspan=0;
					List<Word> wordList=new ArrayList<Word>();
					for(int i=0;i<content.length()&&wordCount<tspans.length;i++){
						String wordContent=content.substring(i, i+1);
						int wordStart=i;
						// A '[...]' group is one word without its brackets; an unclosed '[' stays
						// a one-character word.
						if(wordContent.compareTo("[")==0){
							int wordEnd=content.indexOf("]", i);
							if(wordEnd>0){
								wordContent=content.substring(i+1, wordEnd);
								i=wordEnd;
							}
						}else if(wordContent.matches(englishWordPattern)){
							int wordEnd=content.indexOf(" ",i);
							if(wordEnd<0){
								wordEnd=content.length();
								wordContent=content.substring(i, wordEnd);
							}else {
								wordContent=content.substring(i, wordEnd+1);
							}
							i=wordEnd;
						}else if(hasSpace){
							int wordEnd=content.indexOf(" ",i);
							if(wordEnd==i+1){
								wordContent=content.substring(i, wordEnd+1);
								i=wordEnd;
							}
						}
						
						
						Word newWord=new Word();
						int wordTspan=0;
						try{
							wordTspan=Integer.valueOf(tspans[wordCount]);
						}catch (NumberFormatException e) {};

						// The prefix attaches to the word that starts at startIndex, or to the word
						// whose advanced index i equals startIndex.
						if(hasAddWord && (wordStart==startIndex || i==startIndex)){
							wordContent=addWord+wordContent;
						}
						// totalwordTspan holds the sum of earlier spans, so spans 200 and 300 give
						// words at 0 and 200.
						newWord.setTimestamp(totalwordTspan);
						newWord.setTimespan(wordTspan);
						newWord.setIndex(wordCount);
						newWord.setContent(wordContent);
						wordList.add(newWord);
						wordCount++;
						totalwordTspan+=wordTspan;
						newContent.append(wordContent);
					}
					newSentence.setWords(wordList);
					newSentence.setContent(newContent.toString());
				}
			}
		}
		return newSentence;
	}
	private long parseTime(String timeStr) {
		// Reads m:ss or m:ss.f with one to three fraction digits; '01:23.45' gives (60 + 23) *
		// 1000 + 450 = 83450. Text without ':' gives 0, four or more fraction digits drop the
		// fraction, and any bad number gives -1.
		int secondSeparatorIndex = timeStr.indexOf(":");
		try {
			int minutes = 0;
			int seconds = 0;
			int milliSeconds = 0;
			if (secondSeparatorIndex != -1) {
				minutes = Integer.parseInt(timeStr.substring(0,secondSeparatorIndex));
				int msSeparatorIndex = timeStr.indexOf(".");
				if(msSeparatorIndex!=-1){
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
				}else {
					seconds = Integer.parseInt(timeStr.substring(secondSeparatorIndex + 1));
				}
			}
			return (minutes * 60 + seconds) * 1000 + milliSeconds;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
