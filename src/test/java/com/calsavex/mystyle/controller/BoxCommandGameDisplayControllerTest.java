/*
 * Feeds game display commands, parsed from JSON with Gson, to the singleton controller bound to a
 * WebView in a plain activity. It then checks the WebView's last load, size and visibility.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calsavex.mystyle.controller.model.BoxCommandBodyForGameDisplay;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxCommandGameDisplayControllerTest {

	private WebView game;

	private static void display(String body) {
		BoxCommandGameDisplayController.getInstance().display(new Gson().fromJson(body, BoxCommandBodyForGameDisplay.class));
	}

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		game = new WebView(activity);
		// Starts invisible, so the checks below see only what the commands change.
		game.setVisibility(View.INVISIBLE);
		((FrameLayout) activity.getWindow().getDecorView()).addView(game);
		BoxCommandGameDisplayController.getInstance().init(game);
	}

	@Test
	public void aGameOnScreenIsOnlyMovedByTheNextCommand() {
		// After position 1 and then position 5, the WebView still holds the first URL at full
		// width.
		display("{\"position\":\"1\",\"url\":\"http://127.0.0.1/a\"}");
		display("{\"position\":\"5\",\"url\":\"http://127.0.0.1/b\"}");
		assertEquals("http://127.0.0.1/a", shadowOf(game).getLastLoadedUrl());
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, game.getLayoutParams().width);
	}

	@Test
	public void anUnknownPositionClosesTheGame() {
		display("{\"position\":\"3\",\"url\":\"http://127.0.0.1/a\"}");
		// Position 9 with no URL hides the view and loads about:blank in place of the game.
		display("{\"position\":\"9\"}");
		assertEquals(View.INVISIBLE, game.getVisibility());
		assertEquals("about:blank", shadowOf(game).getLastLoadedUrl());
	}
}
