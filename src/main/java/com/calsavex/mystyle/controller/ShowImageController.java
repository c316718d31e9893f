/*
 * Queues remote images with captions and shows them one at a time on a BlindsView, each with an
 * in-and-out animation. addImage appends to mDownloadImageInfo and calls showImage. showImage
 * displays the first queued entry whose bitmap is already cached, and asks AsyncImageManager to
 * download the uncached entries it passes on the way. A finished download reaches onLoadFinish,
 * which posts showImage to the view's thread. The end listener of each effect hides the view and
 * calls showImage again, so the queue drains in a chain, and while the view is VISIBLE showImage
 * does nothing.
 */
package com.calsavex.mystyle.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.calsavex.mystyle.ktvbox.widget.BlindsView;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShowImageController implements AsyncImageListener {
	private static final String TAG = "ShowImageController";

	/**
	 * Pairs an image URL with the caption text that the chosen effect puts on the view.
	 */
	public static class DownloadImageInfo {
		public String url;

		public String userName;

		public DownloadImageInfo(String url, String userName) {
			this.url = url;
			this.userName = userName;
		}
	}

	/**
	 * Pending images in arrival order. An entry is removed only once shown, so an uncached entry
	 * stays queued until a later pass finds it in the cache.
	 */
	private List<DownloadImageInfo> mDownloadImageInfo;

	private BlindsView mBv;

	/**
	 * Picks between the two effects; with a fixed seed the sequence of choices repeats on each
	 * run.
	 */
	private Random mPicRandom = new Random(22);

	private Context mContext;

	public ShowImageController(Context c, BlindsView bv) {

		mContext = c;
		mDownloadImageInfo = new ArrayList<DownloadImageInfo>();
		mBv = bv;

	}

	public synchronized void addImage(String imgUrl, String nickName) {
		mDownloadImageInfo.add(new DownloadImageInfo(imgUrl, nickName));
		showImage();
	}

	public synchronized void showImage() {
		if (stop)
			return;
		// An effect is already on screen; its end listener calls showImage again once the view
		// goes GONE.
		if (mBv.getVisibility() == View.VISIBLE) {
			return;
		}
		if (mDownloadImageInfo == null || mDownloadImageInfo.size() == 0) {
			return;
		}

		Iterator<DownloadImageInfo> it = mDownloadImageInfo.iterator();
		while (it.hasNext()) {
			DownloadImageInfo info = it.next();
			// Each entry ahead of the first cached one gets a download request on this pass;
			// entries after it are not looked at until the next call.
			Bitmap img = AsyncImageManager.loadImageFromCacheOrSdcard(info.url, 0, 0);
			if (img != null) {
				// mContext must be an Activity for this cast. Once the activity is finishing,
				// stopLoadImage latches stop, so no later call shows anything.
				if (((Activity) mContext).isFinishing()) {
					stopLoadImage();
					return;
				} else {
					// nextInt(2) returns only 0 or 1, so the default branch is never taken.
					switch (mPicRandom.nextInt(2)) {
					case 0:
						effectTranslate(img, info.userName);
						Log.e(TAG, "effect translate");
						break;
					case 1:
						effectScale(img, info.userName);
						Log.e(TAG, "effect scale");
						break;
					default:
						break;
					}
					// Removing through the iterator avoids a ConcurrentModificationException, and
					// the break limits each call to one image.
					it.remove();
					break;
				}
			} else {
				AsyncImageManager.downLoadAsync(info.url, this);
			}
		}

	}

	/**
	 * Once set by stopLoadImage, no method here sets it back to false.
	 */
	private boolean stop = false;

	public void stopLoadImage() {
		stop = true;
	}

	@Override
	public void onLoadBegin() {

	}

	@Override
	public void onLoadFinish(ImageView imageView, Bitmap bitmap) {
		// Posting runs showImage on the view's thread, where the effects touch the view, whatever
		// thread delivered the callback.
		mBv.post(new Runnable() {
			public void run() {
				showImage();
			}
		});
	}
	
	public void effectScale(Bitmap img, String desc) {
		effectScale(img, desc, 4000);
	}

	/**
	 * Grows the view from scale 0 to 1 while spinning it two full turns (0 to 720 degrees) over
	 * 500 ms, holds it for stopDelayed ms, then plays the reverse. On end the view is hidden and
	 * its scale and rotation are restored to 1, 1 and 0, so the next effect starts from a normal
	 * view.
	 */
	public void effectScale(final Bitmap img, String desc, final int stopDelayed) {
		mBv.setVisibility(View.VISIBLE);
		mBv.setImageBitmap(img);
		mBv.setText(desc);

		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.setDuration(500);
		
		ObjectAnimator appearX = ObjectAnimator.ofFloat(mBv, "scaleX", 0f, 1f);
		
		ObjectAnimator appearY = ObjectAnimator.ofFloat(mBv, "scaleY", 0f, 1f);
		
		ObjectAnimator appearRotation = ObjectAnimator.ofFloat(mBv, "rotation", 0f, 720f);
		
		animatorSet.playTogether(appearX, appearY, appearRotation);
		animatorSet.start();
		

		mBv.postDelayed(new Runnable() {
			public void run() {
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setInterpolator(new DecelerateInterpolator());
				animatorSet.setDuration(500);
				
				ObjectAnimator disappearX = ObjectAnimator.ofFloat(mBv, "scaleX", 1f, 0f);
				
				ObjectAnimator disappearY = ObjectAnimator.ofFloat(mBv, "scaleY", 1f, 0f);
				
				ObjectAnimator disappearRotation = ObjectAnimator.ofFloat(mBv, "rotation", 720f, 0f);
				
				animatorSet.playTogether(disappearX, disappearY, disappearRotation);
				animatorSet.start();
				animatorSet.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mBv.setVisibility(View.GONE);
						mBv.setImageBitmap(null);
						mBv.setScaleX(1);
						mBv.setScaleY(1);
						mBv.setRotation(0);
						showImage();

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});

			}
		}, stopDelayed);

	}

	public void effectTranslate(Bitmap img, String desc) {
		effectTranslate(img, desc, 4000);
	}

	/**
	 * Slides the view in from x = -width to 0, waits stopDelayed ms, then slides it out to x =
	 * width; a 300-pixel-wide view goes from -300 to 0 and then to 300. Resetting translationX on
	 * end puts the view back where layout placed it.
	 */
	public void effectTranslate(final Bitmap img, String desc, final int stopDelayed) {
		mBv.setVisibility(View.VISIBLE);
		mBv.setImageBitmap(img);
		mBv.setText(desc);

		ObjectAnimator appearAction = ObjectAnimator.ofFloat(mBv, "x", -mBv.getWidth(), 0f);
		appearAction.setInterpolator(new DecelerateInterpolator());
		appearAction.setDuration(500);
		appearAction.start();

		mBv.postDelayed(new Runnable() {
			public void run() {
				ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(mBv, "x", 0f, mBv.getWidth());
				disappearAnim.setInterpolator(new AccelerateInterpolator());
				disappearAnim.setDuration(500);
				disappearAnim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mBv.setVisibility(View.GONE);
						mBv.setTranslationX(0);
						mBv.setImageBitmap(null);
						showImage();

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				disappearAnim.start();

			}

		}, stopDelayed);

	}

	/**
	 * Alpha the view had when effectAlpha began; the fade-in ends at this value, and the end
	 * listener restores it after fading to 0.
	 */
	public float lastViewAlpha = 1.0f;

	public void effectAlpha(Bitmap img, String desc) {
		effectAlpha(img, desc, 4000);
	}

	public void effectAlpha(Bitmap img, String desc, final int stopDelayed) {
		mBv.setVisibility(View.VISIBLE);
		mBv.setImageBitmap(img);
		mBv.setText(desc);

		lastViewAlpha = mBv.getAlpha();

		ObjectAnimator aAnim = ObjectAnimator.ofFloat(mBv, "alpha", 0f, lastViewAlpha);
		aAnim.setDuration(250);
		aAnim.start();

		mBv.postDelayed(new Runnable() {
			public void run() {
				ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(mBv, "alpha", lastViewAlpha, 0f);
				disappearAnim.setDuration(250);
				disappearAnim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mBv.setVisibility(View.GONE);
						mBv.setImageBitmap(null);
						mBv.setAlpha(lastViewAlpha);
						showImage();

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				disappearAnim.start();

			}

		}, stopDelayed);

	}

}
