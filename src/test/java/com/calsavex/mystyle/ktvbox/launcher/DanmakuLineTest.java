package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calsavex.mystyle.ktvbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DanmakuLineTest {

	@After
	public void tearDown() {
		System.clearProperty("ktvbox.requestUrl");
		System.clearProperty("ktvbox.hostIp");
	}

	private static int paintedPixels(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int painted = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				painted += bitmap.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		return painted;
	}

	@Test
	public void groupMessageScrollsAcrossTheDanmakuView() {
		// No backend: the main screen's own requests fail locally; interface addresses are this machine's.
		System.setProperty("ktvbox.requestUrl", "http://127.0.0.1:1");
		System.setProperty("ktvbox.hostIp", "127.0.0.1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View danmaku = activity.findViewById(R.id.sv_danmaku);
		assertEquals(0, paintedPixels(danmaku));

		activity.handleGroupMessage("hello room");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertTrue(paintedPixels(danmaku) > 0);
	}
}
