/*
 * Loads a two-sentence KSC file through LyricController and wraps its sentences with
 * LyricHelper.getRealSentence. The width used is the measured width of "one two three " at text
 * size 20. It then marks a word as sung and checks which display line, and which group of lines,
 * LyricHelper and LyricData report for it. Each display line carries its sentence index and its
 * own index in the wrapped list.
 */
package com.fenteria.lyric;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Wrapping a lyric's sentences to the display width and finding the line being sung. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void longSentencesWrapBetweenWordsAndTheSungWordPicksTheLine() throws Exception {
		File f = tmp.newFile("a.ksc");
		Files.write(f.toPath(), ("karaoke.add('00:01.000','00:02.000','Hi','1000');\n"
				+ "karaoke.add('00:03.000','00:09.000','one two three four five six','1000,1000,1000,1000,1000,1000');\n")
				.getBytes(StandardCharsets.UTF_8));
		LyricController controller = new LyricController(null);
		controller.setCurrentLyric(f);
		LyricData lyric = new LyricData(controller.getCurrentLyric());
		Paint paint = new Paint();
		paint.setTextSize(20);
		// This width fits exactly the first three words with their trailing space, so the six-word
		// sentence needs two lines.
		int width = (int) paint.measureText("one two three ");

		LyricHelper helper = new LyricHelper();
		List<LyricHelper.LyricSentence> lines = helper.getRealSentence(lyric, width, paint);
		List<String> texts = new ArrayList<>();
		for (LyricHelper.LyricSentence line : lines) {
			texts.add(line.getContent() + "|" + line.getIndex() + "|" + line.getRealIndex());
		}
		// Whole words on each line; the last two lines share their words evenly
		assertEquals(List.of("Hi|0|0", "one two three |1|1", "four five six|1|2"), texts.subList(0, 3));
		// Sentence 1 takes two display lines.
		assertEquals(2, helper.getSentennceLineNum(lines, 1));

		lyric.setCurrentSentenceIndex(1);
		lyric.setCurrentWordIndex(4); // "five"
		// Word index 4 counts from zero, and the word keeps its trailing space.
		assertEquals("five ", lyric.getCurrentWord().getContent());
		assertEquals(2, helper.getShowLyricSentenceIndex(lyric, lines));
		assertEquals(2, helper.getCurrentShowSentenceList(lyric, lines).size());
		assertEquals(lyric.getAllSentences().get(2), lyric.getPostSentences(3).get(0));
		// The current word's char index is the length of the text before it in the sentence: 4 + 4
		// + 6 + 5 = 19.
		assertEquals("one two three four ".length(), lyric.getWordCharIndex());
	}
}
