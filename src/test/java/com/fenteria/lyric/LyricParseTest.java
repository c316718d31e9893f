/*
 * Writes small KSC, TRC, LRC and LRCX lyrics to a temporary folder and loads each through
 * LyricController. It compares every sentence's start and span, and each word's offset and span,
 * with expected strings. Sentence times are absolute in ms, while word timestamps count from their
 * sentence's start. For example, KSC word spans 500, 600, 700, 700 give word offsets 0, 500, 1100,
 * 1800.
 */
package com.fenteria.lyric;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** LyricController picks the parser by the file's extension. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LyricParseTest {
    private static final String KSC = "karaoke.add('00:01.000','00:03.500','春江花月','500,600,700,700');\n"
            + "karaoke.add('00:04.000','00:06.000','Hello world','1000,1000');\n";
    private static final String TRC = "[offset:300]\n[00:01.00]<500>春<600>江<700>花\n[00:04.00]<1000>Hi<500>you\n";
    private static final String LRCX = "[kuwo:017]\n[00:01.00]<704,0>春<680,167>江\n[00:03.00]<500,0>花\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns null when setCurrentLyric refuses the file, which makes the later sentence() call
     * throw.
     */
    private Lyric load(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        LyricController controller = new LyricController(null);
        return controller.setCurrentLyric(f) ? controller.getCurrentLyric() : null;
    }

    /** "text@start+span [word@start+span]..." of one sentence. */
    private static String sentence(Lyric lyric, int index) {
        Sentence s = lyric.getSentences().get(index);
        StringBuilder b = new StringBuilder(s.getContent() + "@" + s.getTimestamp() + "+" + s.getTimespan());
        for (Word w : s.getWords()) {
            b.append(" [").append(w.getContent()).append('@').append(w.getTimestamp()).append('+').append(w.getTimespan()).append(']');
        }
        return b.toString();
    }

    @Test
    public void kscAndTxtFilesGiveTheListedWordTimes() throws Exception {
        // The same KSC text under .txt must give the same sentences, so .txt is read with the KSC
        // parser.
        for (String name : new String[] {"a.ksc", "a.txt"}) {
            Lyric lyric = load(name, KSC);
            assertEquals("春江花月@1000+2500 [春@0+500] [江@500+600] [花@1100+700] [月@1800+700]", sentence(lyric, 0));
            // Words are split at spaces, and a word keeps its trailing space, so "Hello " is six
            // characters.
            assertEquals("Hello world@4000+2000 [Hello @0+1000] [world@1000+1000]", sentence(lyric, 1));
            assertEquals(3, lyric.getSentences().size()); // with the end marker
        }
        // A sentence is serializable, its words included
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(load("c.ksc", KSC).getSentences().get(0));
        Sentence copy = (Sentence) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Word 3 is the last one, so the whole word list survived the object stream.
        assertEquals("月", copy.getWords().get(3).getContent());
    }

    @Test
    public void trcFileGivesTaggedWordTimesWhateverTheExtensionCase() throws Exception {
        // The upper-case extension must pick the same parser as the lower-case one.
        for (String name : new String[] {"b.trc", "B.TRC"}) {
            Lyric lyric = load(name, TRC);
            // The sentence span runs to the next line's start, 4000 − 1000; the offset tag does
            // not shift the times asserted here.
            assertEquals("春江花@1000+3000 [春@0+500] [江@500+600] [花@1100+700]", sentence(lyric, 0));
            assertEquals("Hiyou@4000+4000 [Hi@0+1000] [you@1000+500]", sentence(lyric, 1));
        }
    }

    @Test
    public void lrcSpreadsEachLineOverItsWordsAndLrcxDecodesItsTags() throws Exception {
        Lyric lyric = load("d.lrc", "[ti:x]\n[00:01.00]春江花月\n[00:04.00]Hi you\n[00:08.00]end\n");
        // An LRC line without word tags is split into its characters over the span to the next
        // line: 3000 / 4 = 750 ms each.
        assertEquals("春江花月@1000+3000 [春@0+750] [江@750+750] [花@1500+750] [月@2250+750]", sentence(lyric, 0));
        // Words split at the space share the 4000 ms line from 4000 to 8000, and the second word
        // starts where the first ends.
        assertEquals("Hi you@4000+4000 [Hi @0+1998] [you@1998+1998]", sentence(lyric, 1));
        for (String name : new String[] {"e.lrcx", "E.LRCX"}) {
            assertEquals("春江@1000+2000 [春@352+71] [江@423+51]", sentence(load(name, LRCX), 0));
        }
    }

    @Test
    public void missingFileLeavesNoLyric() throws Exception {
        LyricController controller = new LyricController(null);
        // For a file that does not exist, setCurrentLyric returns false and the controller has no
        // lyric.
        assertFalse(controller.setCurrentLyric(new File(tmp.getRoot(), "none.lrc")));
        assertFalse(controller.isAvaliable());
    }
}
