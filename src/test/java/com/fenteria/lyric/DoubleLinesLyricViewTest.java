/*
 * Drives a DoubleLinesLyricView from a LyricController whose listener reports a time the test sets
 * by hand. It then checks which sentence each of the view's two rows shows. The controller reads a
 * three-sentence KSC file, and the rows are updated off the test thread, so the test polls the
 * rows instead of asking for an update.
 */
package com.fenteria.lyric;

import android.app.Application;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;

/** The controller's timer drives the two-line view: each row moves on when its sentence is sung. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DoubleLinesLyricViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A row's position is the index of the sentence it shows; child 0 is the top row.
     */
    private static int position(DoubleLinesLyricView view, int row) {
        return ((iLyricView) view.getChildAt(row)).getPosition();
    }

    private static void awaitPositions(DoubleLinesLyricView view, int row1, int row2) throws InterruptedException {
        // Polls for up to 40 × 50 ms = 2 s; the assertion after the loop reports both rows at
        // once, such as "2/1", when they never settle.
        for (int i = 0; i < 40 && (position(view, 0) != row1 || position(view, 1) != row2); i++) {
            Thread.sleep(50);
        }
        assertEquals(row1 + "/" + row2, position(view, 0) + "/" + position(view, 1));
    }

    @Test
    public void rowsFollowThePlayerTime() throws Exception {
        File file = tmp.newFile("song.ksc");
        Files.write(file.toPath(), ("karaoke.add('00:01.000','00:02.000','one','1000');\n"
                + "karaoke.add('00:02.000','00:03.000','two','1000');\n"
                + "karaoke.add('00:03.000','00:04.000','three','1000');\n").getBytes(StandardCharsets.UTF_8));
        // An AtomicLong, because the controller reads the time from a thread other than the
        // test's.
        final AtomicLong playerTime = new AtomicLong(0);
        LyricController controller = new LyricController(new LyricController.LyricControllerListener() {
            @Override
            public long onGetCurrentTime() {
                return playerTime.get();
            }

            @Override
            public boolean onUpdateTime(long currentTime) {
                return true;
            }
        });
        DoubleLinesLyricView view = new DoubleLinesLyricView(RuntimeEnvironment.getApplication());
        // With no window to size it, the view gets a fixed 720×300 measure and layout before it
        // becomes a render.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 300);
        controller.addRender(view);
        controller.setCurrentLyric(file);
        // Updates start only here, after the render and the lyric are both in place.
        controller.setIsStop(false);
        try {
            // At time 0 no sentence has started: the top row holds sentence 0 and the bottom row
            // sentence 1.
            awaitPositions(view, 0, 1);
            playerTime.set(2500); // "one" is sung: the top row takes "three"
            // Sentence 1 ("two", 2000–3000) is now current in the bottom row, so only the top row
            // has moved on.
            awaitPositions(view, 2, 1);
        } finally {
            // Stopping in finally ends the controller's updates even when an assertion fails.
            controller.setIsStop(true);
        }
    }
}
