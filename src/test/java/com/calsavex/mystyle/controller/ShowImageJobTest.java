/*
 * Sends two group pictures from the phone to a started app and checks that the blinds view shows
 * them one after the other, not together. The first appears with the sender's name, stays put for
 * at least 3 s, and is then replaced by the second.
 */
package com.calsavex.mystyle.controller;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.over;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.widget.BlindsView;
import com.fenteria.lib.chat.message.media.ChatMediaImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageJobTest {

	@Test
	public void groupPicturesShowOneAtATimeInTheBlindsView() throws Exception {
		StartedApp app = new StartedApp();
		try {
			// Found by type among the views over the main activity; it starts hidden.
			BlindsView blinds = (BlindsView) over(app.main, v -> v instanceof BlindsView);
			assertEquals(View.GONE, blinds.getVisibility());
			ChatMediaImageInfo picture = new ChatMediaImageInfo();
			picture.setWidth(64);
			picture.setHeight(64);
			// Both messages share this one info object with size and dimensions set.
			picture.setFileSize("200");
			app.phone().sendGroupMessage(app.boxAccount, "g1", "carousel/pic1.png", picture);
			app.phone().sendGroupMessage(app.boxAccount, "g1", "carousel/pic2.png", picture);

			assertTrue("first picture", app.host.runUntil(() -> blinds.getVisibility() == View.VISIBLE
					&& blinds.getImageView().getDrawable() != null, 15000));
			assertEquals("phone", blinds.getTextView().getText().toString());
			android.graphics.drawable.Drawable first = blinds.getImageView().getDrawable();
			// Three seconds of host time must not be enough for the second picture; the check
			// compares the same Drawable object by identity.
			app.host.runFor(3000);
			assertTrue("the second waits", blinds.getImageView().getDrawable() == first);
			assertTrue("then shows", app.host.runUntil(() -> blinds.getVisibility() == View.VISIBLE && blinds.getImageView().getDrawable() != first, 10000));
		} finally {
			app.close();
		}
	}
}
