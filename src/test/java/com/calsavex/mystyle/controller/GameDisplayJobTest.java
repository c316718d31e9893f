/*
 * Sends GAME_COMMAND messages to a started app and watches the WebView found in its main screen.
 * Position 2 with a URL shows the view, loads that URL and sets its layout gravity to exactly
 * Gravity.END. Position 0 then hides the view and loads about:blank.
 */
package com.calsavex.mystyle.controller;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.over;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calsavex.mystyle.StartedApp;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDisplayJobTest {

	@Test
	public void gameCommandShowsTheGameInACornerAndOffHidesIt() throws Exception {
		StartedApp app = new StartedApp();
		try {
			// The WebView is looked up once, so both commands are checked against the same view.
			WebView game = (WebView) over(app.main, v -> v instanceof WebView);
			String url = app.backend.mediaUrl() + "game/index.html";
			app.command(TVBoxMessageType.GAME_COMMAND, "{\"position\":\"2\",\"url\":\"" + url + "\"}");

			assertTrue("shown top right", app.host.runUntil(() -> game.getVisibility() == View.VISIBLE, 15000));
			assertEquals(url, shadowOf(game).getLastLoadedUrl());
			assertEquals(Gravity.END, ((FrameLayout.LayoutParams) game.getLayoutParams()).gravity);

			// No url is given with position 0, and the view still ends on about:blank.
			app.command(TVBoxMessageType.GAME_COMMAND, "{\"position\":\"0\"}");
			assertTrue("hidden", app.host.runUntil(() -> game.getVisibility() != View.VISIBLE, 15000));
			assertEquals("about:blank", shadowOf(game).getLastLoadedUrl());
		} finally {
			app.close();
		}
	}
}
