/*
 * Builds a six-line KSC lyric and shows it in a LyricListView set as an activity's content. It
 * then moves the LyricController's time by hand to check which list row is scrolled to the top,
 * both forward and after going back. The qualifiers fix the screen size, so the layout does not
 * depend on a device.
 */
package com.fenteria.lyric;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The list view scrolls to the line being sung, forward and after a backward seek. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp")
public class LyricListViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int firstLineAt(LyricController controller, LyricListView view, long time) {
        // The render is given the new time, then the main looper is drained so the pending scroll
        // and layout run before the first visible row is read.
        controller.updateByTime(time);
        shadowOf(Looper.getMainLooper()).idle();
        return view.getFirstVisiblePosition();
    }

    @Test
    public void listFollowsTheTimeAndSeeksBack() throws Exception {
        StringBuilder ksc = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            // Line i runs from second i to second i+1 as one word of 1000 ms; for example line1
            // runs from 00:01 to 00:02.
            ksc.append("karaoke.add('00:0").append(i).append(".000','00:0").append(i + 1)
                    .append(".000','line").append(i).append("','1000');\n");
        }
        File file = tmp.newFile("song.ksc");
        Files.write(file.toPath(), ksc.toString().getBytes(StandardCharsets.UTF_8));
        // No listener is given, so the time comes only from updateByTime.
        LyricController controller = new LyricController(null);
        controller.setCurrentLyric(file);
        Activity activity = Robolectric.setupActivity(Activity.class);
        LyricListView view = new LyricListView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 300));
        // Idling lays the view out before the controller gets it as a render.
        shadowOf(Looper.getMainLooper()).idle();
        controller.addRender(view);

        assertEquals(0, firstLineAt(controller, view, 0));
        assertEquals(4, firstLineAt(controller, view, 5500)); // lines 0-3 are over: jump to line 4
        assertEquals(0, firstLineAt(controller, view, 1500)); // seek back into line 0
    }
}
