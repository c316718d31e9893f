/*
 * Lays out the library's list, grid, index bar and image widgets as an activity's content and
 * drives them with synthetic touches, frame steps and direct callback calls. show sets a view as
 * full-size content and drains the looper so the view is measured. frames advances the clock in 16
 * ms steps and draws the window each step so scroll animations run. render draws one view into a
 * fresh bitmap for pixel checks, and drag sends a finger down, moves it 20 px at a time, and lifts
 * it.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.library.TestApp;
import com.obtazo.library.abs.AbsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's list, index and image widgets, laid out in an activity and driven by touches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObtazoWidgetsTest {
	/**
	 * A fresh resumed activity per test hosts whichever widget that test shows.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void pullingTheListDownRefreshesAndItSpringsBackWhenDone() {
		ReFreshOverScrollListView list = new ReFreshOverScrollListView(activity);
		List<String> refreshed = new ArrayList<>();
		list.setOnRefreshListener(view -> refreshed.add("refresh"));
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		show(list);

		// A 400 px pull, from 50 to 450, is long enough to start exactly one refresh by the time
		// the finger lifts.
		drag(list, 50, 450);
		assertEquals(Arrays.asList("refresh"), refreshed);
		frames(500);
		// the header stays open while refreshing
		assertTrue(list.scrollY < 0);
		// refreshComplete returns true only while a refresh is in progress; once it has closed the
		// refresh, a second call returns false.
		assertTrue(list.refreshComplete());
		assertFalse("only once", list.refreshComplete());
		frames(500);
		assertEquals(0, list.scrollY, 0);

		// A short pull only springs back
		drag(list, 50, 120);
		frames(500);
		// A 70 px pull, from 50 to 120, is too short to refresh: the count stays 1 and the list
		// scrolls back to 0.
		assertEquals(1, refreshed.size());
		assertEquals(0, list.scrollY, 0);
	}

	@Test
	public void gridDrawsItsProgressSpinner() { // MyProgressBar
		OverScrollGridView grid = new OverScrollGridView(activity);
		show(grid);
		// The baseline is rendered before the spinner is shown, so the comparison isolates what
		// the spinner draws.
		Bitmap before = render(grid);
		grid.showProgress();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(before.sameAs(render(grid)));
		grid.hideProgress();
		// After hideProgress the render matches the baseline exactly, so the spinner leaves
		// nothing drawn behind.
		assertTrue(before.sameAs(render(grid)));
	}

	@Test
	public void gridAsksForMoreAtItsEndOnceAtATime() {
		LoadMoreGridView grid = new LoadMoreGridView(activity);
		grid.setNumColumns(2);
		// Each cell is 100 px tall in two columns, so four items make two rows that fit on screen,
		// and the first layout already reaches the end and asks for more with a count of 4.
		AbsAdapter<String> adapter = new AbsAdapter<String>(new ArrayList<>(Arrays.asList("1", "2", "3", "4"))) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = new TextView(activity);
				text.setText(getItem(position));
				text.setHeight(100);
				return text;
			}
		};
		List<Integer> asked = new ArrayList<>();
		grid.setHasMore(true);
		// The listener records how many items the adapter held at the moment it was asked.
		grid.setOnLoadMoreListener(view -> asked.add(adapter.getCount()));
		grid.setAdapter(adapter);
		show(grid);
		assertEquals(Arrays.asList(4), asked);

		// The next page arrives; all of it fits, so the grid asks again
		adapter.addAll(Arrays.asList("5", "6"));
		// loadMoreComplete allows the next request; the six items still fit on screen, so after
		// idling the grid asks again at 6.
		grid.loadMoreComplete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(4, 6), asked);
		grid.loadMoreComplete();
		// With hasMore false, adding item 7 triggers no further request, and the list stays 4, 6.
		grid.setHasMore(false);
		adapter.addAll(Arrays.asList("7"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(4, 6), asked);

		// A listener that is done at once (nothing came) is asked again at the next scroll
		grid.setHasMore(true);
		grid.setOnLoadMoreListener(view -> {
			asked.add(adapter.getCount());
			view.loadMoreComplete();
		});
		// The arguments are first visible 0, visible count 7 and total 7, so the last row is
		// showing. Because this listener calls loadMoreComplete itself, each scroll asks again,
		// adding 7 twice.
		grid.onScroll(grid, 0, 7, 7);
		grid.onScroll(grid, 0, 7, 7);
		assertEquals(Arrays.asList(4, 6, 7, 7), asked);
	}

	@Test
	public void listShowsItsEmptyViewOnlyWithoutRows() {
		OverScrollListView list = new OverScrollListView(activity);
		ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a")));
		list.setAdapter(rows);
		list.setEmptyView(new TextView(activity));
		show(list);
		// No looper idle happens between the data changes, so the empty view's state follows the
		// adapter's changes synchronously.
		assertFalse(list.isEmptyViewShown);
		rows.add("b");
		assertFalse(list.isEmptyViewShown);
		rows.clear();
		assertTrue(list.isEmptyViewShown);
	}

	@Test
	public void indexBarReportsTheLetterUnderTheFinger() {
		FastScrollIndexView index = new FastScrollIndexView(activity);
		index.setIndexes(new ArrayList<>(Arrays.asList("A", "C")));
		List<String> pressed = new ArrayList<>();
		index.setOnIndexPressedListener(new FastScrollIndexView.OnIndexPressedListener() {
			public void onIndexPressed(String letter, int position) { pressed.add(letter + position); }
			public void onIndexPressedStart() { pressed.add("start"); }
			public void onIndexPressedEnd() { pressed.add("end"); }
		});
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(index, new FrameLayout.LayoutParams(280, 40));
		show(frame);

		// 28 letters on 280 px: 10 px each, "#", "&", "A", "B", "C"...
		long t = SystemClock.uptimeMillis();
		// At x = 15 the finger is in slot 1, "&", which is not among the set indexes, so the down
		// reports only "start"; x = 25 falls on slot 2, "A", at list position 0, and x = 45 on
		// slot 4, "C", at position 1.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 15, 20, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 25, 20, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 45, 20, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 45, 20, 0));
		assertEquals(Arrays.asList("start", "A0", "C1", "end"), pressed);
		// Child 4 is the "C" slot, left selected where the finger lifted.
		assertTrue(index.getChildAt(4).isSelected());
	}

	@Test
	public void roundImageIsCutToACircleUnderItsForeground() {
		RoundImageView round = new RoundImageView(activity);
		// 0x80000000 is black at about half alpha, so it darkens the image without hiding it.
		round.setForegroundColor(0x80000000);
		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		round.setImageBitmap(red);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(round, new FrameLayout.LayoutParams(100, 100));
		show(frame);

		Bitmap cut = ((BitmapDrawable) round.getDrawable()).getBitmap();
		// The drawable's own bitmap is cut: the corner pixel is fully transparent and the centre
		// keeps the original red.
		assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
		assertEquals(Color.RED, cut.getPixel(50, 50));
		// The foreground darkens the image where it is drawn
		Bitmap shown = render(round);
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		// A red channel below 200 at the centre shows the half-alpha black overlay; full red
		// blended at half alpha is about 127.
		assertTrue(Color.red(shown.getPixel(50, 50)) < 200);
	}

	@Test
	public void foregroundIsDrawnOverTheImage() {
		ForegroundImageView view = new ForegroundImageView(activity);
		Bitmap white = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		view.setImageBitmap(white);
		view.setForegroundColor(Color.BLUE);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view, new FrameLayout.LayoutParams(50, 50));
		show(frame);
		// An opaque blue foreground covers the white image entirely, so the centre pixel is pure
		// blue.
		assertEquals(Color.BLUE, render(view).getPixel(25, 25));
	}

	private void show(View view) {
		// -1 is MATCH_PARENT in both directions, so the view fills the window.
		activity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Frames of the display for ms: the window is drawn, which runs the scroll animations
	private void frames(int ms) {
		View decor = activity.getWindow().getDecorView();
		// One screen-sized bitmap is reused for every frame, since only the drawing's side effects
		// matter.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Steps t = 0, 16 and so on up to 496 for 500 ms, which is 32 frames.
		for (int t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(new Canvas(screen));
		}
	}

	private static Bitmap render(View view) {
		// The view must already be laid out, because Bitmap.createBitmap throws for a width or
		// height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// A finger moving down from y0 to y1 in 20 px steps, then lifted
	private static void drag(View view, int y0, int y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		// From 50 to 450 there are 20 moves, at 70 through 450; from 50 to 120 there are moves at
		// 70, 90 and 110, and the finger lifts at 120 with no move there.
		for (int y = y0 + 20; y <= y1; y += 20) {
			t += 16;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame: the header is laid out
		}
		// The up event reuses the last move's time, so no extra time passes before the release.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y1, 0));
	}
}
