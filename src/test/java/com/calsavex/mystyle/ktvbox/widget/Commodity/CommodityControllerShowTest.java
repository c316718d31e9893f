package com.calsavex.mystyle.ktvbox.widget.Commodity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.mystyle.ktvbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class CommodityControllerShowTest {

	@Test
	public void kissGiftShowsTheBundledGifOverTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommodityControllerShow show = new CommodityControllerShow(activity);

		show.showKissGif("nick");
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View gifView = decor.getChildAt(decor.getChildCount() - 1).findViewById(R.id.imageView);
		assertTrue(gifView instanceof GifImageView);
		GifDrawable gif = (GifDrawable) ((GifImageView) gifView).getDrawable();
		assertTrue(gif.getIntrinsicWidth() > 0);
	}
}
